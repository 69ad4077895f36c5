package net.garnolia.client.smb1;

/**
 * The SMB1 wire constants this client uses.
 *
 * <p>Multi-byte header and field values are little-endian. The SMB1 header is fixed
 * at 32 bytes and the command's parameter block follows it:</p>
 * <pre>
 *   0    ProtocolId          4   ("\xFFSMB")
 *   4    Command             1   (SMB_COM_*)
 *   5    Status              4   (DWORD NTSTATUS)
 *   9    Flags               1   (SMB_FLAGS_*)
 *  10    Flags2              2   (SMB_FLAGS2_*)
 *  12    PIDHigh             2
 *  14    SecurityFeatures    8   (the signature lives here)
 *  22    Reserved            2
 *  24    TID                 2
 *  26    PID                 2
 *  28    UID                 2
 *  30    MID                 2
 *  32    ParameterCount      1   (WordCount)
 *  33    Parameters          2 * WordCount
 *        ByteCount           2
 *        Data                ByteCount
 * </pre>
 *
 * <p><b>Strings.</b> With {@link #FLAGS2_UNICODE} set, strings in the Data block are
 * UTF-16LE. When a string would start at an odd offset, a single alignment byte
 * comes first.</p>
 */
public final class Smb1 {

    /** {@code 0xFF 'S' 'M' 'B'} read as a little-endian int. */
    public static final int PROTOCOL_ID = 0x424D53FF;

    /** The fixed SMB1 header length that precedes the parameter block. */
    public static final int HEADER_SIZE = 32;

    /** The byte offset of the 8-byte SecurityFeatures field, where a signature sits. */
    public static final int SIGNATURE_OFFSET = 14;

    /** The dialect name placed in an SMB1 Negotiate request. */
    public static final String DIALECT_NT_LM_012 = "NT LM 0.12";

    /** MID of an oplock break notification from the server. */
    public static final int OPLOCK_BREAK_MID = 0xFFFF;

    /** AndXCommand value meaning no further command is chained. */
    public static final int NO_ANDX = 0xFF;

    // ---------------------------------------------------------------------------------------
    // Commands.
    // ---------------------------------------------------------------------------------------

    public static final int COM_CLOSE = 0x04;
    /**
     * Command codes go in the one-byte Command field at header offset 4.
     */
    public static final int COM_FLUSH = 0x05;
    public static final int COM_RENAME = 0x07;
    public static final int COM_TRANSACTION = 0x25;
    public static final int COM_ECHO = 0x2B;
    public static final int COM_READ_ANDX = 0x2E;
    public static final int COM_WRITE_ANDX = 0x2F;
    public static final int COM_TRANSACTION2 = 0x32;
    public static final int COM_FIND_CLOSE2 = 0x34;
    public static final int COM_TREE_DISCONNECT = 0x71;
    public static final int COM_NEGOTIATE = 0x72;
    public static final int COM_SESSION_SETUP_ANDX = 0x73;
    public static final int COM_LOGOFF_ANDX = 0x74;
    public static final int COM_TREE_CONNECT_ANDX = 0x75;
    public static final int COM_NT_TRANSACT = 0xA0;
    public static final int COM_NT_CREATE_ANDX = 0xA2;

    // ---------------------------------------------------------------------------------------
    // Flags, Flags2 and Capabilities.
    // ---------------------------------------------------------------------------------------

    // SMB_FLAGS (one byte).
    public static final int FLAGS_CASE_INSENSITIVE = 0x08;
    public static final int FLAGS_CANONICALIZED_PATHS = 0x10;
    /**
     * Set by the server in responses; requests leave it clear.
     */
    public static final int FLAGS_REPLY = 0x80;

    // SMB_FLAGS2 (two bytes).
    public static final int FLAGS2_LONG_NAMES = 0x0001;
    public static final int FLAGS2_EAS = 0x0002;
    /**
     * With this set, the 8 bytes at SIGNATURE_OFFSET carry the message signature.
     */
    public static final int FLAGS2_SMB_SECURITY_SIGNATURE = 0x0004;
    public static final int FLAGS2_IS_LONG_NAME = 0x0040;
    /**
     * Security blobs in SessionSetupAndX instead of raw challenge-response fields; the server must
     * also advertise CAP_EXTENDED_SECURITY.
     */
    public static final int FLAGS2_EXTENDED_SECURITY = 0x0800;
    public static final int FLAGS2_DFS = 0x1000;
    /** Error status is a packed NTSTATUS rather than an SMB errno triple. */
    public static final int FLAGS2_NT_STATUS = 0x4000;
    /**
     * Data-block strings become UTF-16LE, which is what Smb1Builder.unicodeZ writes after
     * alignment.
     */
    public static final int FLAGS2_UNICODE = 0x8000;

    // Capabilities (a DWORD).
    public static final int CAP_UNICODE = 0x00000004;
    public static final int CAP_LARGE_FILES = 0x00000008;
    public static final int CAP_NT_SMBS = 0x00000010;
    public static final int CAP_RPC_REMOTE_APIS = 0x00000020;
    /**
     * Lets the server report errors as NTSTATUS; it goes with FLAGS2_NT_STATUS in requests.
     */
    public static final int CAP_STATUS32 = 0x00000040;
    public static final int CAP_NT_FIND = 0x00000200;
    public static final int CAP_DFS = 0x00001000;
    public static final int CAP_INFOLEVEL_PASSTHRU = 0x00002000;
    /**
     * Permits ReadAndX replies longer than the negotiated buffer size; CAP_LARGE_WRITEX does the
     * same for writes.
     */
    public static final int CAP_LARGE_READX = 0x00004000;
    public static final int CAP_LARGE_WRITEX = 0x00008000;
    /**
     * This is the sign bit of the int, so compare it with a mask test, not with a greater-than.
     */
    public static final int CAP_EXTENDED_SECURITY = 0x80000000;

    // ---------------------------------------------------------------------------------------
    // Negotiate / SessionSetupAndX response fields.
    // ---------------------------------------------------------------------------------------

    /** 0 = share security, 1 = user security. */
    public static final int SECMODE_USER_SECURITY = 0x01;
    public static final int SECMODE_SIGNATURES_ENABLED = 0x04;
    /**
     * When the server sets this, every message must be signed; SIGNATURES_ENABLED alone only
     * allows signing.
     */
    public static final int SECMODE_SIGNATURES_REQUIRED = 0x08;

    /** SessionSetupAndX Action: logged on as GUEST. */
    public static final int ACTION_GUEST = 0x0001;

    // ---------------------------------------------------------------------------------------
    // TreeConnectAndX.
    // ---------------------------------------------------------------------------------------

    public static final int TREE_CONNECT_EXTENDED_RESPONSE = 0x0008;

    /** Optional support bit: the share is in DFS. */
    public static final int SHARE_IS_IN_DFS = 0x0002;

    // ---------------------------------------------------------------------------------------
    // Transaction sub-commands.
    // ---------------------------------------------------------------------------------------

    /** The named pipe {@code Transaction} sub-command. */
    public static final int TRANS_TRANSACT_NMPIPE = 0x0026;

    /** {@code Transaction2} sub-commands. */
    public static final int TRANS2_FIND_FIRST2 = 1;
    public static final int TRANS2_FIND_NEXT2 = 2;
    public static final int TRANS2_QUERY_FS_INFORMATION = 3;
    public static final int TRANS2_QUERY_FILE_INFORMATION = 7;
    public static final int TRANS2_SET_FILE_INFORMATION = 8;
    public static final int TRANS2_GET_DFS_REFERRAL = 0x10;

    // ---------------------------------------------------------------------------------------
    // NtTransact.
    // ---------------------------------------------------------------------------------------

    /** The {@code NtTransact} IOCTL sub-command. */
    public static final int NT_TRANSACT_IOCTL = 0x0002;

    // ---------------------------------------------------------------------------------------
    // Transaction2 FIND_FIRST2 / FIND_NEXT2.
    // ---------------------------------------------------------------------------------------

    /** FIND_FIRST2 {@code Flags}: close the search as soon as it reaches end-of-search, so no
     *  FIND_CLOSE2 is needed. */
    public static final int FIND_CLOSE_AT_EOS = 0x0002;
    /**
     * Resumes FIND_NEXT2 from where the last batch ended, instead of from a resume key or file
     * name.
     */
    public static final int FIND_CONTINUE_FROM_LAST = 0x0008;

    /** {@code SearchAttributes} that include hidden, system and directory entries. */
    public static final int SEARCH_ATTRIBUTES_ALL = 0x0016;

    // FIND_FIRST2 InformationLevels.
    public static final int FIND_FILE_DIRECTORY_INFO = 0x0101;
    /**
     * These levels share their numbers with the QUERY_FILE and SET_FILE levels below, so a value
     * is only meaningful with its sub-command.
     */
    public static final int FIND_FILE_FULL_DIRECTORY_INFO = 0x0102;
    public static final int FIND_FILE_NAMES_INFO = 0x0103;
    public static final int FIND_FILE_BOTH_DIRECTORY_INFO = 0x0104;
    public static final int FIND_FILE_ID_FULL_DIRECTORY_INFO = 0x0105;
    public static final int FIND_FILE_ID_BOTH_DIRECTORY_INFO = 0x0106;

    // ---------------------------------------------------------------------------------------
    // Transaction2 QUERY_FILE_INFORMATION InformationLevels.
    // ---------------------------------------------------------------------------------------

    public static final int QUERY_FILE_BASIC_INFO = 0x0101;          // FILE_BASIC_INFO
    public static final int QUERY_FILE_STANDARD_INFO = 0x0102;       // FILE_STANDARD_INFO
    /**
     * Smb1InfoLevels.fromAllInfo rebuilds several SMB2 classes from this one reply.
     */
    public static final int QUERY_FILE_ALL_INFO = 0x0107;            // FILE_ALL_INFO

    /** The {@code SMB_QUERY_FS_INFORMATION} levels. */
    public static final int QUERY_FS_VOLUME_INFO = 0x0102;           // FILE_FS_VOLUME_INFORMATION
    public static final int QUERY_FS_SIZE_INFO = 0x0103;             // FILE_FS_SIZE_INFORMATION
    public static final int QUERY_FS_DEVICE_INFO = 0x0104;           // FILE_FS_DEVICE_INFORMATION
    public static final int QUERY_FS_ATTRIBUTE_INFO = 0x0105;        // FILE_FS_ATTRIBUTE_INFORMATION

    /** The {@code SMB_SET_FILE_INFORMATION} levels. */
    public static final int SET_FILE_BASIC_INFO = 0x0101;            // SMB_FILE_BASIC_INFO
    public static final int SET_FILE_DISPOSITION_INFO = 0x0102;      // SMB_FILE_DISPOSITION_INFO
    public static final int SET_FILE_ALLOCATION_INFO = 0x0103;       // SMB_FILE_ALLOCATION_INFO
    public static final int SET_FILE_END_OF_FILE_INFO = 0x0104;      // SMB_FILE_END_OF_FILE_INFO

    /** The InformationLevel that selects SMB_INFO_PASSTHROUGH. */
    public static final int INFO_PASSTHROUGH = 0x03E8;

    /** The service string that means "any service". */
    public static final String SERVICE_ANY = "?????";

    /** Close's LastTimeModified value that leaves the file's time unchanged. */
    public static final int CLOSE_LEAVE_TIME = -1;

    /**
     * A holder of constants only; it is never instantiated.
     */
    private Smb1() {
    }
}
