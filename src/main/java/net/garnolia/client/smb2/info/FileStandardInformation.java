package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILE} {@code FileStandardInformation}
 * (MS-FSCC) -- sizes, the link count and the directory flag.
 */
public final class FileStandardInformation {

    /** Bytes on the wire. */
    public static final int SIZE = 24;

    /** Bytes the file occupies, a multiple of the allocation unit. */
    public long allocationSize;
    /** Byte offset of the end of file. */
    public long endOfFile;
    /** Number of hard links. */
    public long numberOfLinks;
    /** True when a delete-on-close is pending. */
    public boolean deletePending;
    /** True when the file is a directory. */
    public boolean directory;

    public static FileStandardInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FileStandardInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FileStandardInformation info = new FileStandardInformation();
        info.allocationSize = in.readLong();
        info.endOfFile = in.readLong();
        // Unsigned 32-bit link count, kept in a long so it cannot go negative.
        info.numberOfLinks = in.readUInt();
        info.deletePending = in.readUByte() != 0;
        info.directory = in.readUByte() != 0;
        // Skips the 2 reserved bytes so the cursor ends 24 bytes on: 8 + 8 + 4 + 1 + 1 + 2.
        in.skip(2);
        return info;
    }

    public static FileStandardInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    @Override
    public String toString() {
        return "FileStandardInformation[size=" + endOfFile + " alloc=" + allocationSize
                + " links=" + numberOfLinks
                + (directory ? " dir" : "") + (deletePending ? " deletePending" : "") + "]";
    }
}
