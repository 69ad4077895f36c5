/*
 * Holds the numeric codes that an SMB2 QUERY_INFO, SET_INFO or QUERY_DIRECTORY request puts on the
 * wire. These are the InfoType that picks a category, the information-class numbers within each
 * category, query-directory flag bits, security-information bits and file-system attribute bits.
 * The class only groups constants and has no state, so callers use the fields statically and
 * combine the flag groups with bitwise OR.
 */
package net.garnolia.client.smb2;

public final class Smb2InfoClass {
    // InfoType
    public static final int INFO_FILE = 0x01, INFO_FILESYSTEM = 0x02, INFO_SECURITY = 0x03, INFO_QUOTA = 0x04;

    // FileInformationClass ([MS-FSCC] 2.4)
    public static final int FILE_DIRECTORY_INFORMATION = 1;
    public static final int FILE_FULL_DIRECTORY_INFORMATION = 2;
    public static final int FILE_BOTH_DIRECTORY_INFORMATION = 3;
    public static final int FILE_BASIC_INFORMATION = 4;
    public static final int FILE_STANDARD_INFORMATION = 5;
    public static final int FILE_INTERNAL_INFORMATION = 6;
    public static final int FILE_EA_INFORMATION = 7;
    public static final int FILE_ACCESS_INFORMATION = 8;
    public static final int FILE_NAME_INFORMATION = 9;
    public static final int FILE_RENAME_INFORMATION = 10;
    public static final int FILE_LINK_INFORMATION = 11;
    public static final int FILE_NAMES_INFORMATION = 12;
    public static final int FILE_DISPOSITION_INFORMATION = 13;
    public static final int FILE_POSITION_INFORMATION = 14;
    public static final int FILE_FULL_EA_INFORMATION = 15;
    public static final int FILE_MODE_INFORMATION = 16;
    public static final int FILE_ALIGNMENT_INFORMATION = 17;
    public static final int FILE_ALL_INFORMATION = 18;
    public static final int FILE_ALLOCATION_INFORMATION = 19;
    public static final int FILE_END_OF_FILE_INFORMATION = 20;
    public static final int FILE_ALTERNATE_NAME_INFORMATION = 21;
    public static final int FILE_STREAM_INFORMATION = 22;
    public static final int FILE_PIPE_INFORMATION = 23;
    public static final int FILE_PIPE_LOCAL_INFORMATION = 24;
    public static final int FILE_PIPE_REMOTE_INFORMATION = 25;
    /**
     * The numbering skips 26 and 27, and later entries jump further (28, 34, 35, 37 onward), so
     * code must not assume a contiguous range or index an array by these values.
     */
    public static final int FILE_COMPRESSION_INFORMATION = 28;
    public static final int FILE_NETWORK_OPEN_INFORMATION = 34;
    public static final int FILE_ATTRIBUTE_TAG_INFORMATION = 35;
    public static final int FILE_ID_BOTH_DIRECTORY_INFORMATION = 37;
    public static final int FILE_ID_FULL_DIRECTORY_INFORMATION = 38;
    public static final int FILE_VALID_DATA_LENGTH_INFORMATION = 39;
    public static final int FILE_SHORT_NAME_INFORMATION = 40;
    public static final int FILE_NORMALIZED_NAME_INFORMATION = 48;
    public static final int FILE_ID_INFORMATION = 59;

    // FsInformationClass ([MS-FSCC] 2.5)
    public static final int FS_VOLUME_INFORMATION = 1;
    /**
     * The file-system classes restart at 1, so the same number means different things in different
     * categories. For example, 1 is FILE_DIRECTORY_INFORMATION with INFO_FILE but
     * FS_VOLUME_INFORMATION with INFO_FILESYSTEM, and the InfoType sent alongside decides which
     * applies.
     */
    public static final int FS_LABEL_INFORMATION = 2;
    public static final int FS_SIZE_INFORMATION = 3;
    public static final int FS_DEVICE_INFORMATION = 4;
    public static final int FS_ATTRIBUTE_INFORMATION = 5;
    public static final int FS_CONTROL_INFORMATION = 6;
    public static final int FS_FULL_SIZE_INFORMATION = 7;
    public static final int FS_OBJECT_ID_INFORMATION = 8;
    public static final int FS_SECTOR_SIZE_INFORMATION = 11;

    // QUERY_DIRECTORY flags
    public static final int RESTART_SCANS = 0x01, RETURN_SINGLE_ENTRY = 0x02, INDEX_SPECIFIED = 0x04, REOPEN = 0x10;

    // SecurityInformation flags ([MS-DTYP] 2.4.7 SECURITY_INFORMATION) — which ACL metadata an SMB2
    // QUERY_INFO/SET_INFO against INFO_SECURITY targets.
    public static final int OWNER_SECURITY_INFORMATION = 0x00000001;
    /**
     * Each security value is a single bit, so a request for owner and DACL together sends
     * OWNER_SECURITY_INFORMATION | DACL_SECURITY_INFORMATION = 0x5.
     */
    public static final int GROUP_SECURITY_INFORMATION = 0x00000002;
    public static final int DACL_SECURITY_INFORMATION  = 0x00000004;
    public static final int SACL_SECURITY_INFORMATION  = 0x00000008;

    // FileSystemAttributes for FS_ATTRIBUTE_INFORMATION (subset)
    public static final int FS_CASE_SENSITIVE_SEARCH = 0x00000001;
    /**
     * The attribute values are single bits tested with AND against the reported mask; a mask of
     * 0x3, for example, means case-sensitive search and case-preserved names.
     */
    public static final int FS_CASE_PRESERVED_NAMES  = 0x00000002;
    public static final int FS_UNICODE_ON_DISK       = 0x00000004;
    public static final int FS_PERSISTENT_ACLS       = 0x00000008;
    public static final int FS_FILE_COMPRESSION      = 0x00000010;
    public static final int FS_VOLUME_QUOTAS         = 0x00000020;
    public static final int FS_SUPPORTS_SPARSE_FILES     = 0x00000040;
    public static final int FS_SUPPORTS_REPARSE_POINTS   = 0x00000080;
    /**
     * The bits above 0x80 are not contiguous, and only the listed ones are named here, so other
     * set bits in a mask have no constant.
     */
    public static final int FS_VOLUME_IS_COMPRESSED      = 0x00008000;
    public static final int FS_SUPPORTS_ENCRYPTION       = 0x00020000;
    public static final int FS_READ_ONLY_VOLUME          = 0x00080000;

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private Smb2InfoClass() {}
}
