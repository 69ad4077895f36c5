package net.garnolia.client.smb2;

/**
 * Constants and helpers for the [MS-SMB2] Create request: the desired-access mask, share access,
 * create disposition, create options, file attributes, impersonation level, oplock level and
 * the response's create action. Building a desired-access mask means OR-ing the individual bits
 * below, or using one of the common masks.
 */
public final class NtCreate {
    /**
     * This is a holder for constants and static helpers; no instances are made.
     */
    private NtCreate() {}

    /* ------------------------------------------------------------------ desired access (file) */

    /** Read file data or list directory contents. */
    public static final int FILE_READ_DATA = 0x00000001;

    /** Write data or add a file to a directory. */
    public static final int FILE_WRITE_DATA = 0x00000002;

    /** Append data only (write beyond EOF) or create a subdirectory. */
    public static final int FILE_APPEND_DATA = 0x00000004;

    /** Read extended attributes. */
    public static final int FILE_READ_EA = 0x00000008;

    /** Write extended attributes. */
    public static final int FILE_WRITE_EA = 0x00000010;

    /** Execute a file. */
    public static final int FILE_EXECUTE = 0x00000020;

    /** Delete a directory's children. */
    public static final int FILE_DELETE_CHILD = 0x00000040;

    /** Read file attributes. */
    public static final int FILE_READ_ATTRIBUTES = 0x00000080;

    /** Write file attributes. */
    public static final int FILE_WRITE_ATTRIBUTES = 0x00000100;

    /* ------------------------------------------------------------------ desired access (directory) */

    /** List directory contents (alias of {@link #FILE_READ_DATA}). */
    public static final int FILE_LIST_DIRECTORY = 0x00000001;

    /** Add a file to a directory (alias of {@link #FILE_WRITE_DATA}). */
    public static final int FILE_ADD_FILE = 0x00000002;

    /** Create a subdirectory in this directory. */
    public static final int FILE_ADD_SUBDIRECTORY = 0x00000004;

    /** Traverse the directory (execute permission). */
    public static final int FILE_TRAVERSE = 0x00000020;

    /* ------------------------------------------------------------------ desired access (standard + generic) */

    /** Delete the file. */
    public static final int DELETE = 0x00010000;

    /** Read the security descriptor, excluding the SACL. */
    public static final int READ_CONTROL = 0x00020000;

    /** Modify the DACL portion of the security descriptor. */
    public static final int WRITE_DAC = 0x00040000;

    /** Set the owner in the security descriptor. */
    public static final int WRITE_OWNER = 0x00080000;

    /** Use the handle for synchronization. */
    public static final int SYNCHRONIZE = 0x00100000;

    /** Read or write the SACL (audit policy). */
    public static final int ACCESS_SYSTEM_SECURITY = 0x01000000;

    /** Ask for the maximum access the caller is allowed. */
    public static final int MAXIMUM_ALLOWED = 0x02000000;

    /** Generic all access. */
    public static final int GENERIC_ALL = 0x10000000;

    /** Generic execute access. */
    public static final int GENERIC_EXECUTE = 0x20000000;

    /** Generic write access. */
    public static final int GENERIC_WRITE = 0x40000000;

    /** Generic read access. */
    public static final int GENERIC_READ = 0x80000000;

    /* ------------------------------------------------------------------ common access masks */

    /**
     * Read file data or list directory contents, read extended attributes, read file attributes,
     * read the security descriptor, and synchronise.
     */
    public static final int ACCESS_READ =
        FILE_READ_DATA | FILE_READ_EA | FILE_READ_ATTRIBUTES | READ_CONTROL | SYNCHRONIZE;

    /**
     * Write/append data or create subdirectories, write extended attributes, write file
     * attributes, read the security descriptor, and synchronise.
     */
    public static final int ACCESS_WRITE =
        FILE_WRITE_DATA | FILE_APPEND_DATA | FILE_WRITE_EA | FILE_WRITE_ATTRIBUTES | READ_CONTROL | SYNCHRONIZE;

    /** {@link #ACCESS_READ} and {@link #ACCESS_WRITE} combined. */
    public static final int ACCESS_READ_WRITE = ACCESS_READ | ACCESS_WRITE;

    /** Read attributes + synchronise, without data access. */
    public static final int ACCESS_ATTRIBUTES =
        FILE_READ_ATTRIBUTES | SYNCHRONIZE;

    /** Delete + read attributes + synchronise. */
    public static final int ACCESS_DELETE = DELETE | ACCESS_ATTRIBUTES;

    /** List directory contents + read attributes + synchronise. */
    public static final int ACCESS_LIST_DIRECTORY =
        FILE_LIST_DIRECTORY | FILE_READ_ATTRIBUTES | SYNCHRONIZE;

    /* ------------------------------------------------------------------ share access (ShareAccess) */

    /** No sharing. */
    public static final int FILE_SHARE_NONE = 0x00000000;

    /** Read shared. */
    public static final int FILE_SHARE_READ = 0x00000001;

    /** Write shared. */
    public static final int FILE_SHARE_WRITE = 0x00000002;

    /** Delete shared. */
    public static final int FILE_SHARE_DELETE = 0x00000004;

    /** Read + write + delete shared. */
    public static final int FILE_SHARE_ALL =
        FILE_SHARE_READ | FILE_SHARE_WRITE | FILE_SHARE_DELETE;

    /* ------------------------------------------------------------------ create disposition (CreateDisposition) */

    /** Replace if exists, otherwise create. May delete and recreate the existing file. */
    public static final int FILE_SUPERSEDE = 0x00000000;

    /** Open if exists, otherwise fail. */
    public static final int FILE_OPEN = 0x00000001;

    /** Create if not exists, otherwise fail. */
    public static final int FILE_CREATE = 0x00000002;

    /** Open if exists, otherwise create. */
    public static final int FILE_OPEN_IF = 0x00000003;

    /** Open and truncate if exists, otherwise fail. */
    public static final int FILE_OVERWRITE = 0x00000004;

    /** Open and truncate if exists, otherwise create. */
    public static final int FILE_OVERWRITE_IF = 0x00000005;

    /* ------------------------------------------------------------------ create options (CreateOptions) */

    /** Create or open a directory. */
    public static final int FILE_DIRECTORY_FILE = 0x00000001;

    /** Write through to storage instead of caching writes. */
    public static final int FILE_WRITE_THROUGH = 0x00000002;

    /** Sequential access only — the server may read ahead. */
    public static final int FILE_SEQUENTIAL_ONLY = 0x00000004;

    /** No intermediate buffering. */
    public static final int FILE_NO_INTERMEDIATE_BUFFERING = 0x00000008;

    /** Synchronous I/O, alertable. */
    public static final int FILE_SYNCHRONOUS_IO_ALERT = 0x00000010;

    /** Synchronous I/O, non-alertable. */
    public static final int FILE_SYNCHRONOUS_IO_NONALERT = 0x00000020;

    /** Create or open a file, not a directory. */
    public static final int FILE_NON_DIRECTORY_FILE = 0x00000040;

    /** Complete the request if it would trigger an oplock break. */
    public static final int FILE_COMPLETE_IF_OPLOCKED = 0x00000100;

    /** The caller acknowledges it has no extended-attribute knowledge. */
    public static final int FILE_NO_EA_KNOWLEDGE = 0x00000200;

    /** Random access. */
    public static final int FILE_RANDOM_ACCESS = 0x00000800;

    /** Delete the file when the last handle closes. */
    public static final int FILE_DELETE_ON_CLOSE = 0x00001000;

    /** Open by file ID — the name field carries a file ID, not a name. */
    public static final int FILE_OPEN_BY_FILE_ID = 0x00002000;

    /** The open is for backup; access checks are bypassed if the caller is privileged. */
    public static final int FILE_OPEN_FOR_BACKUP_INTENT = 0x00004000;

    /** The file is not compressed. */
    public static final int FILE_NO_COMPRESSION = 0x00008000;

    /** Open a remote instance. */
    public static final int FILE_OPEN_REMOTE_INSTANCE = 0x00000400;

    /** The open requires an oplock. */
    public static final int FILE_OPEN_REQUIRING_OPLOCK = 0x00010000;

    /** Disallow exclusive access. */
    public static final int FILE_DISALLOW_EXCLUSIVE = 0x00020000;

    /** Reserve a filter oplock. */
    public static final int FILE_RESERVE_OPFILTER = 0x00100000;

    /** Open the reparse point itself, not the file it points to. */
    public static final int FILE_OPEN_REPARSE_POINT = 0x00200000;

    /** Open without recalling the file from secondary storage (HSM). */
    public static final int FILE_OPEN_NO_RECALL = 0x00400000;

    /** Open for a free-space query. */
    public static final int FILE_OPEN_FOR_FREE_SPACE_QUERY = 0x00800000;

    /* ------------------------------------------------------------------ file attributes (FileAttributes) */

    /** No attributes — only valid alone. */
    public static final int FILE_ATTRIBUTE_NONE = 0x00000000;

    /** File is read-only. */
    public static final int FILE_ATTRIBUTE_READONLY = 0x00000001;

    /** File is hidden. */
    public static final int FILE_ATTRIBUTE_HIDDEN = 0x00000002;

    /** File is a system file. */
    public static final int FILE_ATTRIBUTE_SYSTEM = 0x00000004;

    /** File is a directory (the {@link #isDirectory} test). */
    public static final int FILE_ATTRIBUTE_DIRECTORY = 0x00000010;

    /** File is archived. */
    public static final int FILE_ATTRIBUTE_ARCHIVE = 0x00000020;

    /** Valid only alone. */
    public static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;

    /** File is being used for temporary storage. */
    public static final int FILE_ATTRIBUTE_TEMPORARY = 0x00000100;

    /** File is sparse. */
    public static final int FILE_ATTRIBUTE_SPARSE_FILE = 0x00000200;

    /** File has an associated reparse point. */
    public static final int FILE_ATTRIBUTE_REPARSE_POINT = 0x00000400;

    /** File is compressed. */
    public static final int FILE_ATTRIBUTE_COMPRESSED = 0x00000800;

    /** Data is not immediately available (offline storage). */
    public static final int FILE_ATTRIBUTE_OFFLINE = 0x00001000;

    /** File will not be indexed by the content indexing service. */
    public static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x00002000;

    /** File or directory is encrypted. */
    public static final int FILE_ATTRIBUTE_ENCRYPTED = 0x00004000;

    /** (ReFS) The integrity stream is enabled. */
    public static final int FILE_ATTRIBUTE_INTEGRITY_STREAM = 0x00008000;

    /** (ReFS) Scrubbing is disabled for this file. */
    public static final int FILE_ATTRIBUTE_NO_SCRUB_DATA = 0x00020000;

    /** Recall the file from secondary storage on open (HSM). */
    public static final int FILE_ATTRIBUTE_RECALL_ON_OPEN = 0x00040000;

    /** Recall the file from secondary storage on data access (HSM). */
    public static final int FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS = 0x00400000;

    /* ------------------------------------------------------------------ impersonation level (ImpersonationLevel) */

    /** The server cannot impersonate the client at all. */
    public static final int IMPERSONATION_ANONYMOUS = 0x00000000;

    /** The server may obtain the client's identity but not impersonate. */
    public static final int IMPERSONATION_IDENTIFICATION = 0x00000001;

    /** The server may impersonate the client on the local system. */
    public static final int IMPERSONATION_IMPERSONATION = 0x00000002;

    /** The server may impersonate the client on remote systems. */
    public static final int IMPERSONATION_DELEGATE = 0x00000003;

    /* ------------------------------------------------------------------ requested oplock level */

    /** No oplock requested. */
    public static final int OPLOCK_LEVEL_NONE = 0x00;

    /** Level II oplock. */
    public static final int OPLOCK_LEVEL_II = 0x01;

    /** Exclusive oplock. */
    public static final int OPLOCK_LEVEL_EXCLUSIVE = 0x08;

    /** Batch oplock. */
    public static final int OPLOCK_LEVEL_BATCH = 0x09;

    /** Lease. */
    public static final int OPLOCK_LEVEL_LEASE = 0xFF;

    /* ------------------------------------------------------------------ create action (CreateAction in the response) */

    /** The file existed and was superseded. */
    public static final int ACTION_SUPERSEDED = 0x00000000;

    /** The file existed and was opened. */
    public static final int ACTION_OPENED = 0x00000001;

    /** The file did not exist and was created. */
    public static final int ACTION_CREATED = 0x00000002;

    /** The file existed and was overwritten. */
    public static final int ACTION_OVERWRITTEN = 0x00000003;

    /* ------------------------------------------------------------------ query methods */

    /** {@code true} if {@code fileAttributes} describes a directory (has {@link #FILE_ATTRIBUTE_DIRECTORY} set). */
    public static boolean isDirectory(final int fileAttributes) {
        // Only the directory bit is tested; every other attribute bit is ignored.
        return (fileAttributes & FILE_ATTRIBUTE_DIRECTORY) != 0;
    }

    /**
     * Return a short human-readable string for a {@code FileAttributes} mask, one letter per set
     * attribute: {@code D} directory, {@code R} read-only, {@code H} hidden, {@code S} system,
     * {@code A} archive, {@code L} reparse point, {@code C} compressed, {@code E} encrypted,
     * {@code P} sparse; {@code -} when none of these is set.
     */
    public static String describeAttributes(final int attrs) {
        // Letters are appended in a fixed order: D R H S A L C E P. For example, 0x31 (directory,
        // read-only, archive) gives "DRA".
        final StringBuilder sb = new StringBuilder();
        if ((attrs & FILE_ATTRIBUTE_DIRECTORY) != 0)
            sb.append("D");
        if ((attrs & FILE_ATTRIBUTE_READONLY) != 0)
            sb.append("R");
        if ((attrs & FILE_ATTRIBUTE_HIDDEN) != 0)
            sb.append("H");
        if ((attrs & FILE_ATTRIBUTE_SYSTEM) != 0)
            sb.append("S");
        if ((attrs & FILE_ATTRIBUTE_ARCHIVE) != 0)
            sb.append("A");
        if ((attrs & FILE_ATTRIBUTE_REPARSE_POINT) != 0)
            sb.append("L");
        if ((attrs & FILE_ATTRIBUTE_COMPRESSED) != 0)
            sb.append("C");
        if ((attrs & FILE_ATTRIBUTE_ENCRYPTED) != 0)
            sb.append("E");
        if ((attrs & FILE_ATTRIBUTE_SPARSE_FILE) != 0)
            sb.append("P");
        // "-" also covers masks whose set bits are all unlisted, such as FILE_ATTRIBUTE_NORMAL
        // (0x80) alone.
        return sb.length() == 0 ? "-" : sb.toString();
    }
}
