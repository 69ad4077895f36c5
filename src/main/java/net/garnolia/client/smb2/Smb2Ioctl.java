package net.garnolia.client.smb2;

/**
 * Holds constants and a name lookup only; the private constructor blocks instantiation.
 */
public final class Smb2Ioctl {

    /** {@code SMB2_0_IOCTL_IS_FSCTL} — set in {@link Smb2IoctlRequest#flags} for an FSCTL. */
    public static final int SMB2_0_IOCTL_IS_FSCTL = 0x00000001;

    // ---- CtlCode values — [MS-FSCC] 2.3 / [MS-SMB2] 2.2.31 ----
    public static final int FSCTL_DFS_GET_REFERRALS         = 0x00060194;
    public static final int FSCTL_DFS_GET_REFERRALS_EX      = 0x000601B0;
    public static final int FSCTL_PIPE_TRANSCEIVE           = 0x0011C017;
    public static final int FSCTL_PIPE_PEEK                 = 0x0011400C;
    public static final int FSCTL_PIPE_WAIT                 = 0x00110018;
    public static final int FSCTL_SRV_REQUEST_RESUME_KEY    = 0x00140078;
    /**
     * The two copychunk codes differ only in required access; both are accepted by name().
     */
    public static final int FSCTL_SRV_COPYCHUNK_WRITE       = 0x001480F2;
    public static final int FSCTL_SRV_COPYCHUNK             = 0x001440F2;
    public static final int FSCTL_SRV_ENUMERATE_SNAPSHOTS   = 0x00144064;
    public static final int FSCTL_VALIDATE_NEGOTIATE_INFO   = 0x00140204;
    public static final int FSCTL_QUERY_NETWORK_INTERFACE_INFO = 0x001401FC;

    /** {@code FSCTL_GET_REPARSE_POINT} — fetch a reparse point's data buffer. */
    public static final int FSCTL_GET_REPARSE_POINT         = 0x000900A8;
    /** {@code FSCTL_SET_REPARSE_POINT} — attach (create) a reparse point, e.g. a junction or symlink. */
    public static final int FSCTL_SET_REPARSE_POINT         = 0x000900A4;
    /** {@code FSCTL_DELETE_REPARSE_POINT} — detach a reparse point. */
    public static final int FSCTL_DELETE_REPARSE_POINT      = 0x000900AC;
    /** {@code FSCTL_SET_SPARSE} — mark (or unmark) a file as sparse. */
    public static final int FSCTL_SET_SPARSE                = 0x000900C4;
    /** {@code FSCTL_SET_ZERO_DATA} — zero a {@code {FileOffset, BeyondFinalZero}} range of a file. */
    public static final int FSCTL_SET_ZERO_DATA             = 0x000980C8;
    /** {@code FSCTL_QUERY_ALLOCATED_RANGES} — list the allocated file ranges (offset/length pairs). */
    public static final int FSCTL_QUERY_ALLOCATED_RANGES    = 0x000940CF;

    /** Reparse tag for a junction / mount point ({@code IO_REPARSE_TAG_MOUNT_POINT}). */
    public static final int IO_REPARSE_TAG_MOUNT_POINT      = 0xA0000003;
    /** Reparse tag for an NTFS symbolic link ({@code IO_REPARSE_TAG_SYMLINK}). */
    public static final int IO_REPARSE_TAG_SYMLINK          = 0xA000000C;

    // ---- SRV_COPYCHUNK / COPYCHUNK_RESPONSE sizing — [MS-FSCC] 2.3.2 ----
    /** Maximum bytes per single SRV_COPYCHUNK entry. */
    public static final int COPYCHUNK_MAX_CHUNK_SIZE  = 0x00100000;
    /** Maximum SRV_COPYCHUNK entries in one request. */
    public static final int COPYCHUNK_MAX_CHUNKS       = 0x00000010;
    /** Maximum total bytes a single SRV_COPYCHUNK request may move (16 MiB). */
    public static final int COPYCHUNK_MAX_TOTAL_SIZE   = COPYCHUNK_MAX_CHUNK_SIZE * COPYCHUNK_MAX_CHUNKS;

    private Smb2Ioctl() {}

    /** Human-readable name for a CtlCode, for logs. */
    public static String name(int ctl) {
        switch (ctl) {
            case FSCTL_DFS_GET_REFERRALS:         return "FSCTL_DFS_GET_REFERRALS";
            case FSCTL_DFS_GET_REFERRALS_EX:      return "FSCTL_DFS_GET_REFERRALS_EX";
            case FSCTL_PIPE_TRANSCEIVE:           return "FSCTL_PIPE_TRANSCEIVE";
            case FSCTL_PIPE_PEEK:                 return "FSCTL_PIPE_PEEK";
            case FSCTL_PIPE_WAIT:                 return "FSCTL_PIPE_WAIT";
            case FSCTL_SRV_REQUEST_RESUME_KEY:    return "FSCTL_SRV_REQUEST_RESUME_KEY";
            case FSCTL_SRV_COPYCHUNK:             return "FSCTL_SRV_COPYCHUNK";
            case FSCTL_SRV_COPYCHUNK_WRITE:       return "FSCTL_SRV_COPYCHUNK_WRITE";
            case FSCTL_VALIDATE_NEGOTIATE_INFO:   return "FSCTL_VALIDATE_NEGOTIATE_INFO";
            case FSCTL_GET_REPARSE_POINT:         return "FSCTL_GET_REPARSE_POINT";
            case FSCTL_SET_REPARSE_POINT:         return "FSCTL_SET_REPARSE_POINT";
            // Codes without a case, e.g. FSCTL_SET_SPARSE, fall through to the hex form.
            default:                              return String.format("FSCTL(0x%08X)", ctl);
        }
    }
}
