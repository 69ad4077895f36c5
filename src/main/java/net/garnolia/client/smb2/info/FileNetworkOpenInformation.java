package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILE} {@code FileNetworkOpenInformation}
 * (MS-FSCC) -- all four timestamps, the allocated and end-of-file sizes,
 * and the attributes, in 56 bytes.
 */
public final class FileNetworkOpenInformation {

    /** Bytes on the wire. */
    public static final int SIZE = 56;

    public long creationTime;
    public long lastAccessTime;
    public long lastWriteTime;
    public long changeTime;
    public long allocationSize;
    public long endOfFile;
    /** Attribute bit set -- see {@link NtCreate}. */
    public int fileAttributes;
    // 4 reserved bytes on the wire, skipped.

    public static FileNetworkOpenInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FileNetworkOpenInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FileNetworkOpenInformation info = new FileNetworkOpenInformation();
        // Field order here is the wire order; moving a read shifts every later field. The four
        // timestamps come first, 8 bytes each.
        info.creationTime = in.readFileTime();
        info.lastAccessTime = in.readFileTime();
        info.lastWriteTime = in.readFileTime();
        info.changeTime = in.readFileTime();
        info.allocationSize = in.readLong();
        info.endOfFile = in.readLong();
        info.fileAttributes = in.readInt();
        // Skips the 4 reserved trailing bytes so the cursor ends exactly SIZE, 56, bytes on: 4*8 +
        // 2*8 + 4 + 4.
        in.skip(4);
        return info;
    }

    public static FileNetworkOpenInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /** True when the attribute bits mark a directory. */
    public boolean isDirectory() {
        // Judged from the attribute bits alone.
        return NtCreate.isDirectory(fileAttributes);
    }

    @Override
    public String toString() {
        return "FileNetworkOpenInformation[size=" + endOfFile
                + " alloc=" + allocationSize
                + " attr=" + NtCreate.describeAttributes(fileAttributes) + "]";
    }
}
