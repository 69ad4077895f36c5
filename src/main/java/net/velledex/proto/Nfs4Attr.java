package net.velledex.proto;

/**
 * NFSv4.1 attribute identifiers and their value types.
 *
 * <p>{@code fattr4} carries values <em>packed with no per-value length</em>. You
 * cannot decode one without knowing, for every bit set in the mask, how wide
 * that value is, which is what {@link #kindOf(int)} provides.</p>
 *
 * <p>The registry names attributes 0-76. Writability is recorded here too:
 * {@code size}, {@code owner}, {@code mimetype}, {@code system}, the
 * {@code time_*_set} attributes and {@code acl}/{@code dacl}/{@code sacl} are
 * writable while {@code type}, {@code filehandle}, {@code fileid},
 * {@code change} and {@code rawdev} are not, and the write-only ones cannot be
 * read back at all.</p>
 *
 * <p>Types are given in their wire layout, not semantic intent: a file id is a
 * {@code UINT64} here, time_backup is a {@code TIME}, and time_delta is a
 * {@code TIME} too. Attributes without an implemented layout, such as
 * {@code retention_get}, are {@link Kind#UNSUPPORTED}.</p>
 */
public final class Nfs4Attr {

    /** The layout of an attribute value on the wire. */
    public enum Kind {
        BOOL,
        UINT32,
        UINT64,

        /** {@code nfstime4}. */
        TIME,
        /** {@code settime4}. */
        SETTIME,
        /** {@code bitmap4}. */
        BITMAP,
        /** {@code fsid4}: two uint64s. */
        FSID,
        /** {@code specdata4}: two uint32s. */
        SPECDATA,
        /** Length-prefixed UTF-8 string. */
        UTF8,
        /** Length-prefixed {@code nfs_fh4}. */
        FILEHANDLE,
        /** Counted list of {@code nfsace4}. */
        ACL,
        /** {@code nfsacl41}: an {@code aclflag4}, then a counted list of {@code nfsace4}. */
        ACL41,
        /** Not decodable; a response containing it cannot be parsed. */
        UNSUPPORTED
    }

    private Nfs4Attr() {
    }

    /**
     * The {@link Kind} of an attribute's value.
     *
     * @return the layout, or {@link Kind#UNSUPPORTED} for ids without an
     *         implemented layout
     */
    public static Kind kindOf(int attrId) {
        // Any id not listed here, including any id above MAX_ATTR_ID, is UNSUPPORTED, which makes
        // Fattr4.decode reject the whole response.
        return switch (attrId) {
            case SUPPORTED_ATTRS, SUPPATTR_EXCLCREAT -> Kind.BITMAP;
            // TYPE is read as a UINT32; Fattr4.type() narrows it to an int.
            case TYPE -> Kind.UINT32;
            case FH_EXPIRE_TYPE, LEASE_TIME, RDATTR_ERROR, ACLSUPPORT, MAXLINK,
                    MAXNAME, MODE, NUMLINKS,
                    LAYOUT_BLKSIZE, LAYOUT_ALIGNMENT, FS_CHARSET_CAP -> Kind.UINT32;
            // These values are written as 64-bit longs, so a value of 2^63 or more reads back as a
            // negative Java long.
            case CHANGE, SIZE, FILEID, FILES_AVAIL, FILES_FREE, FILES_TOTAL,
                    MAXFILESIZE, MAXREAD, MAXWRITE, QUOTA_AVAIL_HARD, QUOTA_AVAIL_SOFT,
                    QUOTA_USED, SPACE_AVAIL, SPACE_FREE, SPACE_TOTAL, SPACE_USED,
                    MOUNTED_ON_FILEID -> Kind.UINT64;
            case LINK_SUPPORT, SYMLINK_SUPPORT, NAMED_ATTR, UNIQUE_HANDLES, ARCHIVE,
                    CANSETTIME, CASE_INSENSITIVE, CASE_PRESERVING, CHOWN_RESTRICTED,
                    HIDDEN, HOMOGENEOUS, NO_TRUNC, SYSTEM -> Kind.BOOL;
            // CHANGE_POLICY shares the two-uint64 layout of fsid4.
            case FSID, CHANGE_POLICY -> Kind.FSID;
            case RAWDEV -> Kind.SPECDATA;
            // TIME_DELTA shares the nfstime4 layout even though it holds a duration.
            case TIME_ACCESS, TIME_BACKUP, TIME_CREATE, TIME_DELTA,
                    TIME_METADATA, TIME_MODIFY, DIR_NOTIF_DELAY, DIRENT_NOTIF_DELAY -> Kind.TIME;
            // The SETTIME layout applies only to these two write-only ids; they are never expected
            // in a decoded reply.
            case TIME_ACCESS_SET, TIME_MODIFY_SET -> Kind.SETTIME;
            case MIMETYPE, OWNER, OWNER_GROUP -> Kind.UTF8;
            case FILEHANDLE -> Kind.FILEHANDLE;
            case ACL -> Kind.ACL;
            case DACL, SACL -> Kind.ACL41;
            // Ids that name() lists but this switch does not, such as FS_LOCATIONS, still read as
            // UNSUPPORTED.
            default -> Kind.UNSUPPORTED;
        };
    }

    /**
     * True if the attribute may be written by a {@code SETATTR}.
     */
    public static boolean isWritable(int attrId) {
        // Builder.set does not consult this list, so a SETATTR builder can still hold attributes
        // that are not writable.
        return switch (attrId) {
            case SIZE, ACL, ARCHIVE, HIDDEN, MIMETYPE, MODE, OWNER, OWNER_GROUP,
                    SYSTEM, TIME_ACCESS_SET, TIME_BACKUP, TIME_CREATE,
                    TIME_MODIFY_SET, DACL, SACL -> true;
            default -> false;
        };
    }

    /**
     * True if the attribute is write-only: it may be set but never read back.
     */
    public static boolean isWriteOnly(int attrId) {
        // These two ids carry the SETTIME layout that only the encoder uses.
        return attrId == TIME_ACCESS_SET || attrId == TIME_MODIFY_SET;
    }

    /** True if this library can decode the attribute. */
    public static boolean isSupported(int attrId) {
        return kindOf(attrId) != Kind.UNSUPPORTED;
    }

    /** A short, human-facing name for the id. */
    public static String name(int attrId) {
        return switch (attrId) {
            case SUPPORTED_ATTRS -> "supported_attrs";
            case TYPE -> "type";
            case FH_EXPIRE_TYPE -> "fh_expire_type";
            case CHANGE -> "change";
            case SIZE -> "size";
            case LINK_SUPPORT -> "link_support";
            case SYMLINK_SUPPORT -> "symlink_support";
            case NAMED_ATTR -> "named_attr";
            case FSID -> "fsid";
            case UNIQUE_HANDLES -> "unique_handles";
            case LEASE_TIME -> "lease_time";
            case RDATTR_ERROR -> "rdattr_error";
            case ACL -> "acl";
            case ACLSUPPORT -> "aclsupport";
            case ARCHIVE -> "archive";
            case CANSETTIME -> "cansettime";
            case CASE_INSENSITIVE -> "case_insensitive";
            case CASE_PRESERVING -> "case_preserving";
            case CHOWN_RESTRICTED -> "chown_restricted";
            case FILEHANDLE -> "filehandle";
            case FILEID -> "fileid";
            case FILES_AVAIL -> "files_avail";
            case FILES_FREE -> "files_free";
            case FILES_TOTAL -> "files_total";
            case FS_LOCATIONS -> "fs_locations";
            case HIDDEN -> "hidden";
            case HOMOGENEOUS -> "homogeneous";
            case MAXFILESIZE -> "maxfilesize";
            case MAXLINK -> "maxlink";
            case MAXNAME -> "maxname";
            case MAXREAD -> "maxread";
            case MAXWRITE -> "maxwrite";
            case MIMETYPE -> "mimetype";
            case MODE -> "mode";
            case NO_TRUNC -> "no_trunc";
            case NUMLINKS -> "numlinks";
            case OWNER -> "owner";
            case OWNER_GROUP -> "owner_group";
            case QUOTA_AVAIL_HARD -> "quota_avail_hard";
            case QUOTA_AVAIL_SOFT -> "quota_avail_soft";
            case QUOTA_USED -> "quota_used";
            case RAWDEV -> "rawdev";
            case SPACE_AVAIL -> "space_avail";
            case SPACE_FREE -> "space_free";
            case SPACE_TOTAL -> "space_total";
            case SPACE_USED -> "space_used";
            case SYSTEM -> "system";
            case TIME_ACCESS -> "time_access";
            case TIME_ACCESS_SET -> "time_access_set";
            case TIME_BACKUP -> "time_backup";
            case TIME_CREATE -> "time_create";
            case TIME_DELTA -> "time_delta";
            case TIME_METADATA -> "time_metadata";
            case TIME_MODIFY -> "time_modify";
            case TIME_MODIFY_SET -> "time_modify_set";
            case MOUNTED_ON_FILEID -> "mounted_on_fileid";
            case DIR_NOTIF_DELAY -> "dir_notif_delay";
            case DIRENT_NOTIF_DELAY -> "dirent_notif_delay";
            case DACL -> "dacl";
            case SACL -> "sacl";
            case CHANGE_POLICY -> "change_policy";
            case FS_STATUS -> "fs_status";
            case FS_LAYOUT_TYPES -> "fs_layout_types";
            case LAYOUT_HINT -> "layout_hint";
            case LAYOUT_TYPES -> "layout_types";
            case LAYOUT_BLKSIZE -> "layout_blksize";
            case LAYOUT_ALIGNMENT -> "layout_alignment";
            case FS_LOCATIONS_INFO -> "fs_locations_info";
            case MDSTHRESHOLD -> "mdsthreshold";
            case RETENTION_GET -> "retention_get";
            case RETENTION_SET -> "retention_set";
            case RETENTEVT_GET -> "retentevt_get";
            case RETENTEVT_SET -> "retentevt_set";
            case RETENTION_HOLD -> "retention_hold";
            case MODE_SET_MASKED -> "mode_set_masked";
            case SUPPATTR_EXCLCREAT -> "suppattr_exclcreat";
            case FS_CHARSET_CAP -> "fs_charset_cap";
            // An unknown id is printed with its number, so error messages still name it.
            default -> "attr(" + attrId + ")";
        };
    }

    // ------------------------------------------------------------------
    //  identifiers
    // ------------------------------------------------------------------

    public static final int SUPPORTED_ATTRS = 0;
    public static final int TYPE = 1;
    public static final int FH_EXPIRE_TYPE = 2;
    public static final int CHANGE = 3;
    public static final int SIZE = 4;
    public static final int LINK_SUPPORT = 5;
    public static final int SYMLINK_SUPPORT = 6;
    public static final int NAMED_ATTR = 7;
    public static final int FSID = 8;
    public static final int UNIQUE_HANDLES = 9;
    public static final int LEASE_TIME = 10;
    public static final int RDATTR_ERROR = 11;
    public static final int ACL = 12;
    public static final int ACLSUPPORT = 13;
    public static final int ARCHIVE = 14;
    public static final int CANSETTIME = 15;
    public static final int CASE_INSENSITIVE = 16;
    public static final int CASE_PRESERVING = 17;
    public static final int CHOWN_RESTRICTED = 18;
    public static final int FILEHANDLE = 19;
    public static final int FILEID = 20;
    public static final int FILES_AVAIL = 21;
    public static final int FILES_FREE = 22;
    public static final int FILES_TOTAL = 23;
    public static final int FS_LOCATIONS = 24;
    public static final int HIDDEN = 25;
    public static final int HOMOGENEOUS = 26;
    public static final int MAXFILESIZE = 27;
    public static final int MAXLINK = 28;
    public static final int MAXNAME = 29;
    public static final int MAXREAD = 30;
    public static final int MAXWRITE = 31;
    public static final int MIMETYPE = 32;
    public static final int MODE = 33;
    public static final int NO_TRUNC = 34;
    public static final int NUMLINKS = 35;
    public static final int OWNER = 36;
    public static final int OWNER_GROUP = 37;
    public static final int QUOTA_AVAIL_HARD = 38;
    public static final int QUOTA_AVAIL_SOFT = 39;
    public static final int QUOTA_USED = 40;
    public static final int RAWDEV = 41;
    public static final int SPACE_AVAIL = 42;
    public static final int SPACE_FREE = 43;
    public static final int SPACE_TOTAL = 44;
    public static final int SPACE_USED = 45;
    public static final int SYSTEM = 46;
    public static final int TIME_ACCESS = 47;
    public static final int TIME_ACCESS_SET = 48;
    public static final int TIME_BACKUP = 49;
    public static final int TIME_CREATE = 50;
    public static final int TIME_DELTA = 51;
    public static final int TIME_METADATA = 52;
    public static final int TIME_MODIFY = 53;
    public static final int TIME_MODIFY_SET = 54;
    public static final int MOUNTED_ON_FILEID = 55;
    public static final int DIR_NOTIF_DELAY = 56;
    public static final int DIRENT_NOTIF_DELAY = 57;
    public static final int DACL = 58;
    public static final int SACL = 59;
    public static final int CHANGE_POLICY = 60;
    public static final int FS_STATUS = 61;
    public static final int FS_LAYOUT_TYPES = 62;
    public static final int LAYOUT_HINT = 63;
    public static final int LAYOUT_TYPES = 64;
    public static final int LAYOUT_BLKSIZE = 65;
    public static final int LAYOUT_ALIGNMENT = 66;
    public static final int FS_LOCATIONS_INFO = 67;
    public static final int MDSTHRESHOLD = 68;
    public static final int RETENTION_GET = 69;
    public static final int RETENTION_SET = 70;
    public static final int RETENTEVT_GET = 71;
    public static final int RETENTEVT_SET = 72;
    public static final int RETENTION_HOLD = 73;
    public static final int MODE_SET_MASKED = 74;
    public static final int SUPPATTR_EXCLCREAT = 75;
    public static final int FS_CHARSET_CAP = 76;

    /** The highest defined attribute id. */
    public static final int MAX_ATTR_ID = FS_CHARSET_CAP;
}
