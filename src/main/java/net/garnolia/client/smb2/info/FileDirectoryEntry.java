package net.garnolia.client.smb2.info;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbPaths;

/**
 * One entry of a directory query result, FileInformationClass 1..3, 12, 37 and 38:
 * DIRECTORY_INFORMATION, FULL_DIRECTORY_INFORMATION, BOTH_DIRECTORY_INFORMATION,
 * FILE_NAMES_INFORMATION, ID_BOTH_DIRECTORY_INFORMATION and ID_FULL_DIRECTORY_INFORMATION. A query
 * response body is these entries chained back to back through {@link #nextEntryOffset}.
 *
 * The record timestamps are FILETIMEs (see FileBasicInformation).
 *
 * Wire layout, little-endian, one entry (all classes but 12):
 *
 *   offset  size  field
 *        0     4  nextEntryOffset  // offset to the next entry; 0 = no more entries
 *        4     4  fileIndex
 *        8     8  creationTime     // FILETIME
 *       16     8  lastAccessTime   // FILETIME
 *       24     8  lastWriteTime    // FILETIME
 *       32     8  changeTime       // FILETIME
 *       40     8  size             // end of file
 *       48     8  allocationSize
 *       56     4  attributes       // FILE_ATTRIBUTE_*
 *       60     4  nameLength       // bytes of the name
 *       64     -  class-specific fields, at levels 2, 3, 37, 38
 *        -     -  fileName         // UTF-16LE, nameLength bytes, after the fixed part
 *
 * Class 12 has only nextEntryOffset, fileIndex and nameLength before the name.
 */
public final class FileDirectoryEntry
{
    // @formatter:off

    /** Fixed part of a DirectoryInformation entry (class 1). */
    public static final int DIRECTORY_FIXED_SIZE = 64;

    /** Fixed part of a FullDirectoryInformation entry (class 2). */
    public static final int FULL_DIRECTORY_FIXED_SIZE = 68;

    /** Fixed part of a BothDirectoryInformation entry (class 3). */
    public static final int BOTH_DIRECTORY_FIXED_SIZE = 94;

    /** Fixed part of a NamesInformation entry (class 12). */
    public static final int NAMES_FIXED_SIZE = 12;

    /** Fixed part of an IdFullDirectoryInformation entry (class 38). */
    public static final int ID_FULL_DIRECTORY_FIXED_SIZE = 80;

    /** Fixed part of an IdBothDirectoryInformation entry (class 37). */
    public static final int ID_BOTH_DIRECTORY_FIXED_SIZE = 104;

    /** The ShortName field: 12 UTF-16 code units. */
    public static final int SHORT_NAME_FIELD_SIZE = 24;

    // @formatter:on

    /** Byte offset from this entry's start to the next one; 0 = last entry. */
    public int nextEntryOffset;

    /** File index within the parent directory. */
    public int fileIndex;

    /** The entry's file name. */
    public String name = "";

    /** FileInformationClass 3 / 37: the 8.3 short name, empty when the file has none. */
    public String shortName = "";

    /** File size in bytes. */
    public long size;

    /** Allocation size in bytes. */
    public long allocationSize;

    /** File attributes. */
    public int attributes;

    /** FILETIME. */
    public long creationTime;

    /** FILETIME. */
    public long lastAccessTime;

    /** FILETIME. */
    public long lastWriteTime;

    /** FILETIME. */
    public long changeTime;

    /** FileInformationClass 38 (ID_FULL_DIRECTORY) / 37 (ID_BOTH_DIRECTORY): the 8-byte file ID. */
    public long fileId;

    /** EA size, levels 2, 3, 37, 38 only; 0 otherwise. */
    public long eaSize;

    /**
     * Decode every entry of a query-response body, following the NextEntryOffset chain from offset
     * 0 until it ends. Every entry must fit in {@code bytes.length}, and an offset that is negative
     * or overlaps the entry it was measured from fails the decode.
     */
    public static List<FileDirectoryEntry> decodeAll(byte[] bytes, int infoClass)
    {
        // An empty or null body returns an empty list, but only after the info class has been
        // checked, so an unsupported class still throws.
        List<FileDirectoryEntry> out = new ArrayList<>();

        int fixedSize = fixedLength(infoClass);

        if (bytes == null || bytes.length == 0)
            return out;

        Buf buf = new Buf(bytes);
        int limit = bytes.length;
        int at = 0;

        for (;;)
        {
            // Each entry is read at its absolute offset from the start of the body, not from the
            // end of the previous entry.
            FileDirectoryEntry entry = decodeEntry(buf, infoClass, at, fixedSize, limit);

            out.add(entry);

            if (entry.nextEntryOffset == 0)
                return out;

            // A negative offset would step backwards and could loop forever.
            if (entry.nextEntryOffset < 0)
                throw new Smb2DecodeException("directory entry at " + at + " has a negative NextEntryOffset " + entry.nextEntryOffset);

            // An entry spans at least its fixed fields and its own name; a shorter step would
            // overlap it.
            long minEntryLength = fixedSize + (long) entry.name.length() * 2;

            if ((long) entry.nextEntryOffset < minEntryLength)
                throw new Smb2DecodeException("directory entry at " + at + " has NextEntryOffset " + entry.nextEntryOffset +
                        ", which overlaps its own " + minEntryLength + " bytes");

            // Computed in long so that at plus a large offset cannot wrap to a negative int.
            long next = (long) at + entry.nextEntryOffset;

            // @formatter:off

            // The next entry must hold at least its fixed fields inside the buffer.
            if (next + fixedSize > limit)
                throw new Smb2DecodeException("directory chain runs past the buffer: entry at " + next +
                        " needs " + fixedSize + " bytes, buffer is " + limit);

            // @formatter:on

            at = (int) next;
        }
    }

    // The fixed entry length of a directory information class; any other class is refused.
    public static int fixedLength(int infoClass)
    {
        // The sizes include the class-specific tail. For example, class 37 is 64 + EaSize 4 +
        // short name 1 + 1 + 24 + Reserved2 2 + FileId 8 = 104.
        switch (infoClass)
        {
            case 1:
                return DIRECTORY_FIXED_SIZE;

            case 2:
                return FULL_DIRECTORY_FIXED_SIZE;

            case 3:
                return BOTH_DIRECTORY_FIXED_SIZE;

            case 12:
                return NAMES_FIXED_SIZE;

            case 37:
                return ID_BOTH_DIRECTORY_FIXED_SIZE;

            case 38:
                return ID_FULL_DIRECTORY_FIXED_SIZE;

            default:
                throw new Smb2DecodeException("unsupported directory information class " + infoClass);
        }
    }

    /** @see #fixedLength(int) */
    public static boolean isSupportedClass(int infoClass)
    {
        // This must list the same classes as fixedLength. It is a non-throwing test for that
        // switch.
        switch (infoClass)
        {
            case 1:
            case 2:
            case 3:
            case 12:
            case 37:
            case 38:
                return true;

            default:
                return false;
        }
    }

    /** Decode the entry at {@code at}; every byte it occupies must lie below {@code limit}. */
    private static FileDirectoryEntry decodeEntry(Buf buf, int infoClass, int at, int fixedSize, int limit)
    {
        // Every fixed field is bounded before any read, so the positioned reads below stay inside
        // the buffer.
        if (at + fixedSize > limit)
            throw new Smb2DecodeException("directory entry at " + at + " needs " + fixedSize +
                    " bytes but only " + (limit - at) + " remain");

        buf.position(at);

        FileDirectoryEntry entry = new FileDirectoryEntry();

        entry.nextEntryOffset = buf.readInt();
        entry.fileIndex = buf.readInt();

        long nameLength;

        if (infoClass == 12)
        {
            // Class 12 has FileNameLength straight after fileIndex. Its 12 fixed bytes are 4 + 4 +
            // 4.
            nameLength = buf.readUInt();
        }
        else
        {
            entry.creationTime = buf.readFileTime();
            entry.lastAccessTime = buf.readFileTime();
            entry.lastWriteTime = buf.readFileTime();
            entry.changeTime = buf.readFileTime();
            entry.size = buf.readLong();                    // EndOfFile
            entry.allocationSize = buf.readLong();
            entry.attributes = buf.readInt();
            // Read as unsigned so a huge length cannot go negative and slip past the limit check.
            nameLength = buf.readUInt();

            switch (infoClass)
            {
                case 1:
                    break;                                  // no EA fields at this level

                case 2:
                    entry.eaSize = buf.readUInt();          // EaSize
                    break;

                case 3:
                    entry.eaSize = buf.readUInt();          // EaSize
                    entry.shortName = readShortName(buf);   // ShortNameLength + Reserved + ShortName
                    break;

                case 38:
                    entry.eaSize = buf.readUInt();          // EaSize
                    buf.skip(4);                            // Reserved
                    entry.fileId = buf.readLong();          // FileId
                    break;

                case 37:
                    entry.eaSize = buf.readUInt();          // EaSize
                    entry.shortName = readShortName(buf);   // ShortNameLength + Reserved1 + ShortName
                    buf.skip(2);                            // Reserved2
                    entry.fileId = buf.readLong();          // FileId
                    break;

                default:
                    throw new Smb2DecodeException("unsupported directory information class " + infoClass);
            }
        }

        // Checked in long because the unsigned 32-bit nameLength can be up to 4 GiB. Passing this
        // check also makes the (int) cast below safe.
        if ((long) at + fixedSize + nameLength > limit)
            throw new Smb2DecodeException("directory entry at " + at + " declares a " + nameLength +
                    "-byte name that runs past the buffer limit " + limit);

        // The name starts at the class's fixed size from the entry start, wherever the field reads
        // stopped. An odd nameLength is passed on to readUnicode as is.
        buf.position(at + fixedSize);

        entry.name = (nameLength == 0) ? "" : buf.readUnicode((int) nameLength);

        return entry;
    }

    /**
     * The one-byte ShortNameLength, a reserved byte, then the 24-byte ShortName field. The length is
     * clamped to the field and rounded down to whole UTF-16 code units.
     */
    private static String readShortName(Buf buf)
    {
        // ShortNameLength is one unsigned byte, so it can claim up to 255 even though the field
        // holds 24.
        int shortNameLength = buf.readUByte();
        buf.skip(1);                                        // Reserved

        // All 24 bytes are consumed regardless of the length, so the fields that follow stay
        // aligned.
        byte[] field = buf.readBytes(SHORT_NAME_FIELD_SIZE);

        if (shortNameLength > SHORT_NAME_FIELD_SIZE)
            shortNameLength = SHORT_NAME_FIELD_SIZE;

        // For example, a length of 7 becomes 6, which is three UTF-16 code units.
        int length = shortNameLength & ~1;                  // drop a dangling half code unit

        return (length == 0) ? "" : new String(field, 0, length, StandardCharsets.UTF_16LE);
    }

    //--- accessors -----------------------------------------------------------

    /** True if {@link #attributes} carries FILE_ATTRIBUTE_DIRECTORY. */
    public boolean isDirectory()
    {
        return NtCreate.isDirectory(attributes);
    }

    /** True for the "." and ".." entries. */
    public boolean isDotEntry()
    {
        return SmbPaths.isDot(name);
    }

    @Override
    public String toString()
    {
        return "FileDirectoryEntry[" + name + " " + NtCreate.describeAttributes(attributes) + " size=" + size +
                (shortName.isEmpty() ? "" : " short=" + shortName) + "]";
    }
}
