/*
 * Holds the ONC-RPC wire numbers that the server reads and writes, grouped by the protocol field
 * they fill. It also turns status and flavor codes into readable names for log and error text, and
 * any unlisted value still gets a name that contains its number.
 */
package net.velledex.rpc;

/** ONC‑RPC (RFC 5531) constants used on the wire. */
public final class RpcConst {

    private RpcConst() {}

    /**
     * The server compares each call's rpcvers with this value; any other value gets MSG_DENIED
     * with RPC_MISMATCH, and both the low and high version in that reply are this value.
     */
    public static final int RPC_VERSION = 2;

    // msg_type
    public static final int CALL = 0;
    public static final int REPLY = 1;

    // reply_stat
    public static final int MSG_ACCEPTED = 0;
    public static final int MSG_DENIED = 1;

    // accept_stat
    public static final int SUCCESS = 0;
    public static final int PROG_UNAVAIL = 1;
    /**
     * A reply with this status carries two more ints, the lowest and highest supported version,
     * which the server encodes after the status.
     */
    public static final int PROG_MISMATCH = 2;
    public static final int PROC_UNAVAIL = 3;
    public static final int GARBAGE_ARGS = 4;
    /**
     * The server replies with this when a program's dispatch throws an IOException or a
     * RuntimeException.
     */
    public static final int SYSTEM_ERR = 5;

    // reject_stat
    public static final int RPC_MISMATCH = 0;
    public static final int AUTH_ERROR = 1;

    // auth_stat
    public static final int AUTH_OK = 0;
    public static final int AUTH_BADCRED = 1;
    public static final int AUTH_REJECTEDCRED = 2;
    public static final int AUTH_BADVERF = 3;
    public static final int AUTH_REJECTEDVERF = 4;
    public static final int AUTH_TOOWEAK = 5;
    public static final int AUTH_INVALIDRESP = 6;
    public static final int AUTH_FAILED = 7;
    public static final int AUTH_KERB_GENERIC = 8;
    public static final int AUTH_TIMEEXPIRE = 9;
    public static final int AUTH_TKT_FILE = 10;
    public static final int AUTH_DECODE = 11;
    public static final int AUTH_NET_ADDR = 12;
    /**
     * RpcException.Denied.isContextProblem returns true only for 13 and 14.
     */
    public static final int RPCSEC_GSS_CREDPROBLEM = 13;
    public static final int RPCSEC_GSS_CTXPROBLEM = 14;

    // auth flavors
    public static final int AUTH_NONE = 0;
    public static final int AUTH_SYS = 1;
    public static final int AUTH_SHORT = 2;
    public static final int AUTH_DH = 3;
    public static final int RPCSEC_GSS = 6;

    /** RFC 5531 caps an opaque_auth body at 400 bytes. */
    public static final int MAX_AUTH_BODY = 400;
    public static final int MAX_AUX_GIDS = 16;

    // NFSv4
    public static final int NFS_PROGRAM = 100003;
    public static final int NFS_V4 = 4;
    public static final int NFS_PORT = 2049;

    public static final int PMAP_PROGRAM = 100000;
    /**
     * The server answers procedure 0 with SUCCESS and an empty body without calling the program's
     * dispatch, but only after the program and version checks pass.
     */
    public static final int NULLPROC = 0;
    public static final int NFSPROC4_COMPOUND = 1;

    // Record-marking framing (RFC 5531 §11).
    public static final int LAST_FRAGMENT = 0x8000_0000;
    /**
     * In a record-marking header, the top bit marks the final fragment and the low 31 bits give
     * its length; for example, 0x8000_0010 is a final fragment of 16 bytes.
     */
    public static final int FRAGMENT_SIZE_MASK = 0x7FFF_FFFF;

    /**
     * Values outside 0 to 5 fall through to default, so 7 yields "accept_stat(7)" and logging
     * never fails on an unknown code.
     */
    public static String acceptStatName(int s) {
        return switch (s) {
            case SUCCESS -> "SUCCESS";
            case PROG_UNAVAIL -> "PROG_UNAVAIL";
            case PROG_MISMATCH -> "PROG_MISMATCH";
            case PROC_UNAVAIL -> "PROC_UNAVAIL";
            case GARBAGE_ARGS -> "GARBAGE_ARGS";
            case SYSTEM_ERR -> "SYSTEM_ERR";
            default -> "accept_stat(" + s + ")";
        };
    }

    public static String authStatName(int s) {
        return switch (s) {
            case AUTH_OK -> "AUTH_OK";
            case AUTH_BADCRED -> "AUTH_BADCRED";
            case AUTH_REJECTEDCRED -> "AUTH_REJECTEDCRED";
            case AUTH_BADVERF -> "AUTH_BADVERF";
            case AUTH_REJECTEDVERF -> "AUTH_REJECTEDVERF";
            case AUTH_TOOWEAK -> "AUTH_TOOWEAK";
            case AUTH_INVALIDRESP -> "AUTH_INVALIDRESP";
            case AUTH_FAILED -> "AUTH_FAILED";
            case AUTH_KERB_GENERIC -> "AUTH_KERB_GENERIC";
            case AUTH_TIMEEXPIRE -> "AUTH_TIMEEXPIRE";
            case AUTH_TKT_FILE -> "AUTH_TKT_FILE";
            case AUTH_DECODE -> "AUTH_DECODE";
            case AUTH_NET_ADDR -> "AUTH_NET_ADDR";
            case RPCSEC_GSS_CREDPROBLEM -> "RPCSEC_GSS_CREDPROBLEM";
            case RPCSEC_GSS_CTXPROBLEM -> "RPCSEC_GSS_CTXPROBLEM";
            default -> "auth_stat(" + s + ")";
        };
    }

    /**
     * Flavors 4 and 5 have no constant here, so they come out as "flavor(4)" and "flavor(5)".
     */
    public static String flavorName(int f) {
        return switch (f) {
            case AUTH_NONE -> "AUTH_NONE";
            case AUTH_SYS -> "AUTH_SYS";
            case AUTH_SHORT -> "AUTH_SHORT";
            case AUTH_DH -> "AUTH_DH";
            case RPCSEC_GSS -> "RPCSEC_GSS";
            default -> "flavor(" + f + ")";
        };
    }
}
