package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FileAttributeTagInformation: the file's attributes and its {@code ReparseTag}.
 *
 * Wire layout, 8 bytes, no padding:
 *
 *   offset  size  field
 *        0     4  fileAttributes  // FILE_ATTRIBUTE_*
 *        4     4  reparseTag      // IO_REPARSE_TAG_*
 */
public final class FileAttributeTagInformation
{
    /**
     * Two 4-byte fields.
     */
    public static final int SIZE = 8;

    //--- known ReparseTag values ---------------------------------------------

    /** Mount point (junction). */
    public static final int IO_REPARSE_TAG_MOUNT_POINT = 0xA0000003;

    /** Symbolic link. */
    public static final int IO_REPARSE_TAG_SYMLINK = 0xA000000C;

    /** NFS reparse point. */
    public static final int IO_REPARSE_TAG_NFS = 0x80000014;

    /** LX symbolic link. */
    public static final int IO_REPARSE_TAG_LX_SYMLINK = 0xA000001D;

    /** Cloud files placeholder. */
    public static final int IO_REPARSE_TAG_CLOUD = 0x9000001A;

    /** Deduplicated file. */
    public static final int IO_REPARSE_TAG_DEDUP = 0x80000013;

    /** Current FileAttributes of the file. */
    public int fileAttributes;

    /** The IO_REPARSE_TAG_* value. */
    public int reparseTag;

    /** Parse the 8-byte fixed structure. Extra trailing bytes are ignored; fewer than 8 is malformed. */
    public static FileAttributeTagInformation decode(Buf buf)
    {
        if (buf.remaining() < SIZE)
            throw new Smb2DecodeException("FileAttributeTagInformation needs " + SIZE + " bytes but only " + buf.remaining() + " remain");

        FileAttributeTagInformation info = new FileAttributeTagInformation();

        info.fileAttributes = buf.readInt();
        info.reparseTag = buf.readInt();

        return info;
    }

    /** Parse a whole 8-byte buffer. */
    public static FileAttributeTagInformation decode(byte[] bytes)
    {
        return decode(new Buf(bytes));
    }

    /** True if {@link #fileAttributes} has FILE_ATTRIBUTE_REPARSE_POINT (0x400) set. */
    public boolean isReparsePoint()
    {
        // The directory-style tags only count when this attribute bit is present. A tag without
        // the bit is not treated as a link.
        return (fileAttributes & 0x400) != 0;
    }

    /**
     * True if the file is a reparse point whose tag is one of the link-like tags:
     * {@link #IO_REPARSE_TAG_SYMLINK}, {@link #IO_REPARSE_TAG_MOUNT_POINT}, {@link #IO_REPARSE_TAG_NFS},
     * {@link #IO_REPARSE_TAG_LX_SYMLINK}.
     */
    public boolean isSymlink()
    {
        // The CLOUD and DEDUP tags are deliberately not link-like, so those reparse points return
        // false.
        return isReparsePoint() && (reparseTag == IO_REPARSE_TAG_SYMLINK ||
                reparseTag == IO_REPARSE_TAG_MOUNT_POINT || reparseTag == IO_REPARSE_TAG_NFS ||
                reparseTag == IO_REPARSE_TAG_LX_SYMLINK);
    }

    @Override
    public String toString()
    {
        return "FileAttributeTagInformation[attr=" + NtCreate.describeAttributes(fileAttributes) +
                " tag=0x" + Integer.toHexString(reparseTag) + "]";
    }
}
