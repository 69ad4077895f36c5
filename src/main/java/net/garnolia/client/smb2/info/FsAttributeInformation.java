package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILESYSTEM} {@code FileFsAttributeInformation}
 * (MS-FSCC) -- the file system's capabilities and its name: NTFS, ReFS,
 * exFAT, FAT32 and the like.
 */
public final class FsAttributeInformation {

    /** Bytes of the fixed part: FileSystemAttributes, MaximumComponentNameLength, FileSystemNameLength. */
    public static final int FIXED_SIZE = 12;

    /** Attribute bit set -- the {@code FILE_*} flags of FileFsAttributeInformation. */
    public int fileSystemAttributes;
    /** Longest name a path component may have. */
    public int maximumComponentNameLength;
    /** File system name length in bytes as reported, even if the returned name was truncated. */
    public long fileSystemNameLength;
    /** File system name: {@code NTFS}, {@code FAT32}, ... */
    public String fileSystemName = "";

    public static FsAttributeInformation decode(Buf in) {
        if (in.remaining() < FIXED_SIZE) {
            throw new Smb2DecodeException("FsAttributeInformation needs " + FIXED_SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FsAttributeInformation info = new FsAttributeInformation();
        info.fileSystemAttributes = in.readInt();
        info.maximumComponentNameLength = in.readInt();
        // Read as unsigned and capped below, so a huge length cannot go negative once cast.
        info.fileSystemNameLength = in.readUInt();
        // The name may be cut short of its reported length; read only what
        // remains. fileSystemNameLength is in BYTES and is capped to the int
        // range before it is compared.
        int present = (int) Math.min(
                info.fileSystemNameLength > Integer.MAX_VALUE
                        ? Integer.MAX_VALUE : info.fileSystemNameLength,
                in.remaining());
        // An odd count would split a UTF-16 code unit; it is rounded down to even.
        present &= ~1; // keep the UTF-16LE boundary even
        info.fileSystemName = present == 0 ? "" : in.readUnicode(present);
        return info;
    }

    public static FsAttributeInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /** True when the name was cut short of the reported length. */
    public boolean isTruncated() {
        // Counts two bytes per char: 4 chars against a reported 10 is truncated.
        return (long) fileSystemName.length() * 2 < fileSystemNameLength;
    }

    /** True when {@code bits} are all set in the attribute bit set. */
    public boolean has(int bits) {
        // Needs every requested bit set; has(0) is always true.
        return (fileSystemAttributes & bits) == bits;
    }

    /** True when file names are case sensitive (FILE_CASE_SENSITIVE_SEARCH). */
    public boolean isCaseSensitive() {
        // Each helper checks one FILE_* bit of FileSystemAttributes; the bit value follows the
        // name in the Javadoc above.
        return has(0x00000001);
    }

    /** True when the file system supports sparse files (FILE_SUPPORTS_SPARSE_FILES). */
    public boolean supportsSparseFiles() {
        return has(0x00000040);
    }

    /** True when the file system supports reparse points (FILE_SUPPORTS_REPARSE_POINTS). */
    public boolean supportsReparsePoints() {
        return has(0x00000080);
    }

    /** True when the volume is read-only (FILE_READ_ONLY_VOLUME). */
    public boolean isReadOnly() {
        return has(0x00080000);
    }

    @Override
    public String toString() {
        return "FsAttributeInformation[" + fileSystemName
                + " attr=0x" + Integer.toHexString(fileSystemAttributes)
                + " maxComponent=" + maximumComponentNameLength + "]";
    }
}
