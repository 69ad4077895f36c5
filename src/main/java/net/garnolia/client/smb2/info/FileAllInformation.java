package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.util.Buf;

/**
 * FileAllInformation: one object's BASIC + STANDARD + INTERNAL + EA + ACCESS + POSITION + MODE +
 * ALIGNMENT blocks back to back, with NAME last (the one block that is not fixed size).
 *
 * Wire layout, FIXED_SIZE (96) bytes then the NAME block:
 *
 *   offset  size  field
 *        0    40  basic     FileBasicInformation
 *       40    24  standard  FileStandardInformation
 *       64     8  internal  FileInternalInformation
 *       72     4  ea        FileEaInformation
 *       76     4  access    FileAccessInformation
 *       80     8  position  FilePositionInformation
 *       88     4  mode      FileModeInformation
 *       92     4  alignment FileAlignmentInformation
 *       96   var  name      FileNameInformation
 */
public final class FileAllInformation
{
    /** The fixed blocks, excluding the variable-length NAME block. */
    public static final int FIXED_SIZE = 96;

    //--- blocks, in wire order -----------------------------------------------

    // The timestamps and raw attributes.
    public FileBasicInformation basic;

    // Sizes and the standard flags.
    public FileStandardInformation standard;

    // The file's IndexNumber.
    public FileInternalInformation internal;

    // The EaSize.
    public FileEaInformation ea;

    // The handle's granted-access mask.
    public FileAccessInformation access;

    // The current byte offset.
    public FilePositionInformation position;

    // The mode flags.
    public FileModeInformation mode;

    // The AlignmentRequirement.
    public FileAlignmentInformation alignment;

    // The file's name.
    public FileNameInformation name;

    /** Parse one FileAllInformation record, blocks in wire order. */
    public static FileAllInformation decode(Buf buf)
    {
        // Each block reads its own fixed size from the shared position, so this call order must
        // match the wire offsets. Reordering any call shifts every block after it.
        FileAllInformation info = new FileAllInformation();

        info.basic = FileBasicInformation.decode(buf);
        info.standard = FileStandardInformation.decode(buf);
        info.internal = FileInternalInformation.decode(buf);
        info.ea = FileEaInformation.decode(buf);
        info.access = FileAccessInformation.decode(buf);
        info.position = FilePositionInformation.decode(buf);
        info.mode = FileModeInformation.decode(buf);
        info.alignment = FileAlignmentInformation.decode(buf);
        // NAME is read last because it is the only block whose length is not fixed.
        info.name = FileNameInformation.decode(buf);

        return info;
    }

    /** Parse a whole record held in {@code bytes}. */
    public static FileAllInformation decode(byte[] bytes)
    {
        return decode(new Buf(bytes));
    }

    //--- convenience ---------------------------------------------------------

    /** The file's name: {@code name.fileName}. */
    public String fileName()
    {
        // This and the accessors below assume decode filled every block. On a default-constructed
        // instance they throw NullPointerException.
        return name.fileName;
    }

    /** {@code standard.endOfFile}. */
    public long size()
    {
        return standard.endOfFile;
    }

    /** {@code standard.allocationSize}. */
    public long allocationSize()
    {
        return standard.allocationSize;
    }

    /** {@code basic.fileAttributes}. */
    public int attributes()
    {
        return basic.fileAttributes;
    }

    /** {@link NtCreate#isDirectory} of {@link #attributes()}. */
    public boolean isDirectory()
    {
        return NtCreate.isDirectory(basic.fileAttributes);
    }

    /** {@code basic.creationTime} (FILETIME). */
    public long creationTime()
    {
        return basic.creationTime;
    }

    /** {@code basic.lastAccessTime} (FILETIME). */
    public long lastAccessTime()
    {
        return basic.lastAccessTime;
    }

    /** {@code basic.lastWriteTime} (FILETIME). */
    public long lastWriteTime()
    {
        return basic.lastWriteTime;
    }

    /** {@code basic.changeTime} (FILETIME). */
    public long changeTime()
    {
        return basic.changeTime;
    }

    /** {@code internal.indexNumber}. */
    public long indexNumber()
    {
        return internal.indexNumber;
    }

    @Override
    public String toString()
    {
        // Like the accessors, this needs name, standard and basic to be set.
        return "FileAllInformation[" + name.fileName + " " + standard + " " + basic + "]";
    }
}
