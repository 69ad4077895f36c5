package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILE} {@code FileModeInformation}
 * (MS-FSCC) -- the mode bits of an open file. It can also be encoded for a
 * {@code SetInfo} request.
 */
public final class FileModeInformation {

    /** Bytes on the wire: Mode. */
    public static final int SIZE = 4;

    /** The mode bit set. */
    public int mode;

    public FileModeInformation() {
    }

    public FileModeInformation(int mode) {
        this.mode = mode;
    }

    public static FileModeInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FileModeInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        // Throws on fewer than 4 bytes rather than reading a partial mode.
        return new FileModeInformation(in.readInt());
    }

    public static FileModeInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /** This structure on the wire, for a {@code SetInfo} request. */
    public byte[] encode() {
        // Always gives exactly 4 bytes, the mode as one int.
        return new Buf(SIZE).writeInt(mode).toBytes();
    }

    /** Whether FILE_WRITE_THROUGH (0x2) is set. */
    public boolean isWriteThrough() {
        // Tests only bit 0x2; other mode bits do not affect the result.
        return (mode & 2) != 0;
    }

    @Override
    public String toString() {
        return "FileModeInformation[mode=0x" + Integer.toHexString(mode) + "]";
    }
}
