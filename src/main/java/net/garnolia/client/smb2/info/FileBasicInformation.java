package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FileBasicInformation: the four timestamps plus the raw file attributes.
 *
 * The timestamps are FILETIMEs, carried as raw longs here; the caller converts them.
 *
 * Wire layout, 40 bytes, no padding:
 *
 *   offset  size  field
 *        0     8  creationTime    // FILETIME
 *        8     8  lastAccessTime  // FILETIME
 *       16     8  lastWriteTime   // FILETIME
 *       24     8  changeTime      // FILETIME
 *       32     4  fileAttributes  // FILE_ATTRIBUTE_*
 *       36     4  Reserved        // zero
 */
public final class FileBasicInformation
{
    /**
     * Four 8-byte FILETIMEs, 4 bytes of attributes and 4 reserved bytes: 32 + 4 + 4 = 40.
     */
    public static final int SIZE = 40;

    /** Creation time. */
    public long creationTime;

    /** Last access time. */
    public long lastAccessTime;

    /** Last write time. */
    public long lastWriteTime;

    /** Last change time. */
    public long changeTime;

    /** Current FileAttributes, e.g. FILE_ATTRIBUTE_DIRECTORY. */
    public int fileAttributes;

    // The four timestamps; the attributes stay zero.
    public static FileBasicInformation forTimes(long creationTime, long lastAccessTime, long lastWriteTime,
                                                long changeTime)
    {
        // Zero attributes and zero times are the field defaults here. Whether the receiving side
        // reads a zero as leave-unchanged is not decided by this class.
        FileBasicInformation info = new FileBasicInformation();

        info.creationTime = creationTime;
        info.lastAccessTime = lastAccessTime;
        info.lastWriteTime = lastWriteTime;
        info.changeTime = changeTime;

        return info;
    }

    // The attributes only; the four timestamps stay zero.
    public static FileBasicInformation forAttributes(int fileAttributes)
    {
        FileBasicInformation info = new FileBasicInformation();

        info.fileAttributes = fileAttributes;

        return info;
    }

    /** Parse the 40-byte fixed structure. Extra trailing bytes are ignored; fewer than 40 is malformed. */
    public static FileBasicInformation decode(Buf buf)
    {
        // The check covers all 40 bytes, including the Reserved tail, before anything is read.
        if (buf.remaining() < SIZE)
            throw new Smb2DecodeException("FileBasicInformation needs " + SIZE + " bytes but only " + buf.remaining() + " remain");

        FileBasicInformation info = new FileBasicInformation();

        info.creationTime = buf.readFileTime();
        info.lastAccessTime = buf.readFileTime();
        info.lastWriteTime = buf.readFileTime();
        info.changeTime = buf.readFileTime();

        info.fileAttributes = buf.readInt();

        // Reserved is skipped so that the position ends at 40 bytes. A caller such as
        // FileAllInformation relies on this to find the next block.
        buf.skip(4);                                                        // Reserved

        return info;
    }

    /** Parse a whole 40-byte buffer. */
    public static FileBasicInformation decode(byte[] bytes)
    {
        return decode(new Buf(bytes));
    }

    /** Write the 40-byte fixed structure. */
    public void encodeInto(Buf buf)
    {
        buf.writeFileTime(creationTime);
        buf.writeFileTime(lastAccessTime);
        buf.writeFileTime(lastWriteTime);
        buf.writeFileTime(changeTime);

        buf.writeInt(fileAttributes);
        // Always writes exactly 40 bytes, matching decode.
        buf.writeZero(4);                                                   // Reserved
    }

    /** Encode the 40-byte body. */
    public byte[] encode()
    {
        Buf buf = new Buf(SIZE);
        encodeInto(buf);
        return buf.toBytes();
    }

    /** True if {@link #fileAttributes} marks the file as a directory. */
    public boolean isDirectory()
    {
        return NtCreate.isDirectory(fileAttributes);
    }

    @Override
    public String toString()
    {
        return "FileBasicInformation[attr=0x" + Integer.toHexString(fileAttributes) +
                " created=" + creationTime + " accessed=" + lastAccessTime + " written=" + lastWriteTime +
                " changed=" + changeTime + "]";
    }
}
