package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILE} {@code FileInternalInformation}
 * (MS-FSCC) -- the open file's {@code IndexNumber}, a 64-bit identifier
 * of the file within its volume.
 */
public final class FileInternalInformation {

    /** Bytes on the wire: IndexNumber. */
    public static final int SIZE = 8;

    /** Identifier of the file within the volume. */
    public long indexNumber;

    /**
     * Reads the 8-byte IndexNumber from the cursor after the length check; extra trailing bytes
     * are left unread.
     */
    public static FileInternalInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FileInternalInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FileInternalInformation info = new FileInternalInformation();
        info.indexNumber = in.readLong();
        return info;
    }

    public static FileInternalInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    @Override
    public String toString() {
        return "FileInternalInformation[indexNumber=" + indexNumber + "]";
    }
}
