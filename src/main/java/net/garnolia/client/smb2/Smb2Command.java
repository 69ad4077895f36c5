/*
 * Lists the SMB2 command codes as int constants and maps a code back to its name through an array
 * indexed by the code itself. That only works because the codes run from 0 without gaps.
 */
package net.garnolia.client.smb2;

/**
 * SMB2 command codes. SMB3 uses the same command set.
 */
public final class Smb2Command {

    private Smb2Command() {}

    public static final int NEGOTIATE       = 0x0000;
    public static final int SESSION_SETUP   = 0x0001;
    public static final int LOGOFF          = 0x0002;
    public static final int TREE_CONNECT    = 0x0003;
    public static final int TREE_DISCONNECT = 0x0004;
    public static final int CREATE          = 0x0005;
    public static final int CLOSE           = 0x0006;
    public static final int FLUSH           = 0x0007;
    public static final int READ            = 0x0008;
    public static final int WRITE           = 0x0009;
    public static final int LOCK            = 0x000A;
    public static final int IOCTL           = 0x000B;
    public static final int CANCEL          = 0x000C;
    public static final int ECHO            = 0x000D;
    public static final int QUERY_DIRECTORY = 0x000E;
    public static final int CHANGE_NOTIFY   = 0x000F;
    public static final int QUERY_INFO      = 0x0010;
    public static final int SET_INFO        = 0x0011;
    public static final int OPLOCK_BREAK    = 0x0012;

    /**
     * The index equals the command code, so these 19 entries must stay in the same order as the
     * constants from NEGOTIATE (0) to OPLOCK_BREAK (0x12).
     */
    private static final String[] NAMES = {
        "NEGOTIATE", "SESSION_SETUP", "LOGOFF", "TREE_CONNECT", "TREE_DISCONNECT",
        "CREATE", "CLOSE", "FLUSH", "READ", "WRITE", "LOCK", "IOCTL",
        "CANCEL", "ECHO", "QUERY_DIRECTORY", "CHANGE_NOTIFY",
        "QUERY_INFO", "SET_INFO", "OPLOCK_BREAK"
    };

    public static String name(int code) {
        // Example: name(0x0F) returns NAMES[15], which is CHANGE_NOTIFY. name(0x13) is past the
        // end and gives UNKNOWN(0x0013). A negative code prints its full unsigned hex, so -1 gives
        // UNKNOWN(0xFFFFFFFF).
        return code >= 0 && code < NAMES.length
                ? NAMES[code]
                : String.format("UNKNOWN(0x%04X)", code);
    }
}
