package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILE} {@code FilePositionInformation}
 * (MS-FSCC) -- the open's current byte offset. It can also be encoded for
 * a {@code SetInfo} request.
 */
public final class FilePositionInformation {

    /** Bytes on the wire. */
    public static final int SIZE = 8;

    /** Byte offset from the beginning of the file. */
    public long currentByteOffset;

    public FilePositionInformation() {
    }

    public FilePositionInformation(long currentByteOffset) {
        this.currentByteOffset = currentByteOffset;
    }

    public static FilePositionInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FilePositionInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        // Throws on fewer than 8 bytes rather than reading a partial offset.
        return new FilePositionInformation(in.readLong());
    }

    public static FilePositionInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /** This structure on the wire, for a {@code SetInfo} request. */
    public byte[] encode() {
        // Always gives exactly 8 bytes, the offset as one long.
        return new Buf(SIZE).writeLong(currentByteOffset).toBytes();
    }

    @Override
    public String toString() {
        return "FilePositionInformation[currentByteOffset=" + currentByteOffset + "]";
    }
}
