/*
 * Holds the NFSv4.1 operation numbers as int constants, plus three EXCHANGE_ID and SEQUENCE flag
 * bits, and turns an operation number back into its name as text. opName switches on these same
 * constants, so a constant added without a matching case still gets a name, but only the numeric
 * fallback.
 */
package net.velledex.proto;

/**
 * NFSv4.1 operation numbers and protocol flags (RFC 8881 §18 and §16.2).
 */
public final class Nfs4Const {
    /**
     * Private and empty, so the class is never instantiated; every member is static.
     */
    private Nfs4Const() {
    }

    /**
     * The operation numbers run from 3 to 58 without a gap, and OP_ILLEGAL sits far outside that
     * range. No constant is below 3, so opName gives such numbers its fallback text.
     */
    public static final int OP_ACCESS = 3;
    public static final int OP_CLOSE = 4;
    public static final int OP_COMMIT = 5;
    public static final int OP_CREATE = 6;
    public static final int OP_DELEGPURGE = 7;
    public static final int OP_DELEGRETURN = 8;
    public static final int OP_GETATTR = 9;
    public static final int OP_GETFH = 10;
    public static final int OP_LINK = 11;
    public static final int OP_LOCK = 12;
    public static final int OP_LOCKT = 13;
    public static final int OP_LOCKU = 14;
    public static final int OP_LOOKUP = 15;
    public static final int OP_LOOKUPP = 16;
    public static final int OP_NVERIFY = 17;
    public static final int OP_OPEN = 18;
    public static final int OP_OPENATTR = 19;
    /**
     * OPEN_CONFIRM, RENEW, SETCLIENTID and SETCLIENTID_CONFIRM belong to NFSv4.0 and are not used
     * on NFSv4.1 sessions; they still have constants here, and opName names them like any other.
     */
    public static final int OP_OPEN_CONFIRM = 20;
    public static final int OP_OPEN_DOWNGRADE = 21;
    public static final int OP_PUTFH = 22;
    public static final int OP_PUTPUBFH = 23;
    public static final int OP_PUTROOTFH = 24;
    public static final int OP_READ = 25;
    public static final int OP_READDIR = 26;
    public static final int OP_READLINK = 27;
    public static final int OP_REMOVE = 28;
    public static final int OP_RENAME = 29;
    public static final int OP_RENEW = 30;
    public static final int OP_RESTOREFH = 31;
    public static final int OP_SAVEFH = 32;
    public static final int OP_SECINFO = 33;
    public static final int OP_SETATTR = 34;
    public static final int OP_SETCLIENTID = 35;
    public static final int OP_SETCLIENTID_CONFIRM = 36;
    public static final int OP_VERIFY = 37;
    public static final int OP_WRITE = 38;
    public static final int OP_RELEASE_LOCKOWNER = 39;
    /**
     * The operations from BACKCHANNEL_CTL (40) to RECLAIM_COMPLETE (58) are the ones NFSv4.1 added
     * to the NFSv4.0 set.
     */
    public static final int OP_BACKCHANNEL_CTL = 40;
    public static final int OP_BIND_CONN_TO_SESSION = 41;
    public static final int OP_EXCHANGE_ID = 42;
    public static final int OP_CREATE_SESSION = 43;
    public static final int OP_DESTROY_SESSION = 44;
    public static final int OP_FREE_STATEID = 45;
    public static final int OP_GET_DIR_DELEGATION = 46;
    public static final int OP_GETDEVICEINFO = 47;
    public static final int OP_GETDEVICELIST = 48;
    public static final int OP_LAYOUTCOMMIT = 49;
    public static final int OP_LAYOUTGET = 50;
    public static final int OP_LAYOUTRETURN = 51;
    public static final int OP_SECINFO_NO_NAME = 52;
    /**
     * On an NFSv4.1 session a compound must start with SEQUENCE, apart from the few operations
     * that are allowed without a session.
     */
    public static final int OP_SEQUENCE = 53;
    public static final int OP_SET_SSV = 54;
    public static final int OP_TEST_STATEID = 55;
    public static final int OP_WANT_DELEGATION = 56;
    public static final int OP_DESTROY_CLIENTID = 57;
    public static final int OP_RECLAIM_COMPLETE = 58;
    /**
     * NFSv4 puts this value in the reply to an operation number the server does not know; at 10044
     * it lies well clear of the numbered range.
     */
    public static final int OP_ILLEGAL = 10044;

    /** EXCHANGE_ID: the server has confirmed this client record (eir_flags). */
    public static final int EXCHGID4_FLAG_CONFIRMED_R = 0x80000000;
    /** EXCHANGE_ID: the client wants a plain non-pNFS, non-metadata server role. */
    public static final int EXCHGID4_FLAG_USE_NON_PNFS = 0x00010000;
    /** SEQUENCE: bit of sr_status_flags telling that no callback path is up. */
    public static final int SEQ4_STATUS_CB_PATH_DOWN = 0x00000001;

    /** The name of an operation number, e.g. {@code OP_READ} for 25. */
    public static String opName(int opcode) {
        // A switch expression over the int constants, in which each case yields the name without
        // its OP_ prefix, so 25 gives "READ" and 53 gives "SEQUENCE". There is no null or
        // exception path: every int reaches a result.
        return switch (opcode) {
            case OP_ACCESS -> "ACCESS";
            case OP_CLOSE -> "CLOSE";
            case OP_COMMIT -> "COMMIT";
            case OP_CREATE -> "CREATE";
            case OP_DELEGPURGE -> "DELEGPURGE";
            case OP_DELEGRETURN -> "DELEGRETURN";
            case OP_GETATTR -> "GETATTR";
            case OP_GETFH -> "GETFH";
            case OP_LINK -> "LINK";
            case OP_LOCK -> "LOCK";
            case OP_LOCKT -> "LOCKT";
            case OP_LOCKU -> "LOCKU";
            case OP_LOOKUP -> "LOOKUP";
            case OP_LOOKUPP -> "LOOKUPP";
            case OP_NVERIFY -> "NVERIFY";
            case OP_OPEN -> "OPEN";
            case OP_OPENATTR -> "OPENATTR";
            case OP_OPEN_CONFIRM -> "OPEN_CONFIRM";
            case OP_OPEN_DOWNGRADE -> "OPEN_DOWNGRADE";
            case OP_PUTFH -> "PUTFH";
            case OP_PUTPUBFH -> "PUTPUBFH";
            case OP_PUTROOTFH -> "PUTROOTFH";
            case OP_READ -> "READ";
            case OP_READDIR -> "READDIR";
            case OP_READLINK -> "READLINK";
            case OP_REMOVE -> "REMOVE";
            case OP_RENAME -> "RENAME";
            case OP_RENEW -> "RENEW";
            case OP_RESTOREFH -> "RESTOREFH";
            case OP_SAVEFH -> "SAVEFH";
            case OP_SECINFO -> "SECINFO";
            case OP_SETATTR -> "SETATTR";
            case OP_SETCLIENTID -> "SETCLIENTID";
            case OP_SETCLIENTID_CONFIRM -> "SETCLIENTID_CONFIRM";
            case OP_VERIFY -> "VERIFY";
            case OP_WRITE -> "WRITE";
            case OP_RELEASE_LOCKOWNER -> "RELEASE_LOCKOWNER";
            case OP_BACKCHANNEL_CTL -> "BACKCHANNEL_CTL";
            case OP_BIND_CONN_TO_SESSION -> "BIND_CONN_TO_SESSION";
            case OP_EXCHANGE_ID -> "EXCHANGE_ID";
            case OP_CREATE_SESSION -> "CREATE_SESSION";
            case OP_DESTROY_SESSION -> "DESTROY_SESSION";
            case OP_FREE_STATEID -> "FREE_STATEID";
            case OP_GET_DIR_DELEGATION -> "GET_DIR_DELEGATION";
            case OP_GETDEVICEINFO -> "GETDEVICEINFO";
            case OP_GETDEVICELIST -> "GETDEVICELIST";
            case OP_LAYOUTCOMMIT -> "LAYOUTCOMMIT";
            case OP_LAYOUTGET -> "LAYOUTGET";
            case OP_LAYOUTRETURN -> "LAYOUTRETURN";
            case OP_SECINFO_NO_NAME -> "SECINFO_NO_NAME";
            case OP_SEQUENCE -> "SEQUENCE";
            case OP_SET_SSV -> "SET_SSV";
            case OP_TEST_STATEID -> "TEST_STATEID";
            case OP_WANT_DELEGATION -> "WANT_DELEGATION";
            case OP_DESTROY_CLIENTID -> "DESTROY_CLIENTID";
            case OP_RECLAIM_COMPLETE -> "RECLAIM_COMPLETE";
            case OP_ILLEGAL -> "ILLEGAL";
            // Any other number, negative ones included, becomes "OP_" followed by its decimal
            // value, so 59 gives "OP_59" and -1 gives "OP_-1", and an unknown code still shows its
            // number.
            default -> "OP_" + opcode;
        };
    }
}
