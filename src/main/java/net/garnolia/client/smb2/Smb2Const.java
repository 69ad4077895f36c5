package net.garnolia.client.smb2;

/** Numeric protocol constants shared across the SMB2/3 message classes. */
public final class Smb2Const {

    /**
     * Constants holder only; the private constructor keeps it from being instantiated.
     */
    private Smb2Const() { }

    // --- NEGOTIATE / SESSION_SETUP SecurityMode -----------------------------------------------

    /** The sender enables signing (not necessarily required unless {@link #SIGNING_REQUIRED}). */
    public static final int SIGNING_ENABLED = 1;
    /** The sender requires signing for every authenticated message. */
    public static final int SIGNING_REQUIRED = 2;

    // --- Capabilities (NEGOTIATE response) ----------------------------------------------------

    public static final int CAP_DFS = 0x00000001;
    /**
     * Capability bits are single-bit flags and may be ORed together and tested with a mask.
     */
    public static final int CAP_LEASING = 0x00000002;
    public static final int CAP_LARGE_MTU = 0x00000004;
    public static final int CAP_MULTI_CHANNEL = 0x00000008;
    public static final int CAP_PERSISTENT_HANDLES = 0x00000010;
    public static final int CAP_DIRECTORY_LEASING = 0x00000020;
    public static final int CAP_ENCRYPTION = 0x00000040;

    // --- Negotiate context types (SMB 3.1.1) --------------------------------------------------

    public static final int CONTEXT_PREAUTH_INTEGRITY_CAPABILITIES = 0x0001;
    /**
     * Context type 0x0004 is not defined here, so a received context of that type matches none of
     * these constants.
     */
    public static final int CONTEXT_ENCRYPTION_CAPABILITIES = 0x0002;
    public static final int CONTEXT_COMPRESSION_CAPABILITIES = 0x0003;
    public static final int CONTEXT_NETNAME_NEGOTIATE_CONTEXT_ID = 0x0005;
    public static final int CONTEXT_TRANSPORT_CAPABILITIES = 0x0006;
    public static final int CONTEXT_RDMA_TRANSFORM_CAPABILITIES = 0x0007;
    public static final int CONTEXT_SIGNING_CAPABILITIES = 0x0008;

    /** SMB2_ACCEPT_TRANSPORT_LEVEL_SECURITY transport capability flag. */
    public static final int SMB2_ACCEPT_TRANSPORT_LEVEL_SECURITY = 0x0001;

    /** SMB2_HASH_ALGORITHM_SHA_512 pre-auth integrity hash algorithm id. */
    public static final int HASH_ALGORITHM_SHA512 = 0x0001;
    /** Length in bytes of the pre-auth integrity hash value. */
    public static final int PREAUTH_HASH_LENGTH = 64; // SHA-512

    // --- SMB2_SIGNING_CAPABILITIES SigningAlgorithms ------------------------------------------

    public static final int SIGNING_HMAC_SHA256 = 0x0000;
    /**
     * These ids are 16-bit values listed in the signing-capabilities context; HMAC-SHA256 is id 0,
     * so a zeroed field means that algorithm, not "none".
     */
    public static final int SIGNING_AES_CMAC = 0x0001;
    public static final int SIGNING_AES_GMAC = 0x0002;

    // --- SESSION_SETUP SessionFlags (response) ------------------------------------------------

    public static final int SESSION_FLAG_IS_GUEST = 0x0001;
    /**
     * Guest and null session flags are separate bits; a response may set either without the other.
     */
    public static final int SESSION_FLAG_IS_NULL = 0x0002;
    public static final int SESSION_FLAG_ENCRYPT_DATA = 0x0004;

    // --- SESSION_SETUP Flags (request) --------------------------------------------------------

    public static final int SESSION_FLAG_BINDING = 0x01;

    // --- TREE_CONNECT ShareType ---------------------------------------------------------------

    public static final int SHARE_TYPE_DISK = 0x01;
    /**
     * Share types are an enumeration, not bit flags; compare with equality.
     */
    public static final int SHARE_TYPE_PIPE = 0x02;
    public static final int SHARE_TYPE_PRINT = 0x03;

    // --- TREE_CONNECT ShareFlags (response) ---------------------------------------------------

    public static final int SHAREFLAG_MANUAL_CACHING = 0x00000000;
    /**
     * The caching values share the two-bit field 0x30 and are not independent flags; mask with
     * 0x30 before comparing, since manual caching is 0 and cannot be tested with a bitwise AND.
     */
    public static final int SHAREFLAG_AUTO_CACHING = 0x00000010;
    public static final int SHAREFLAG_VDO_CACHING = 0x00000020;
    public static final int SHAREFLAG_NO_CACHING = 0x00000030;
    /**
     * From here on the share flags are independent single bits outside the 0x30 caching field.
     */
    public static final int SHAREFLAG_DFS = 0x00000001;
    public static final int SHAREFLAG_DFS_ROOT = 0x00000002;
    public static final int SHAREFLAG_RESTRICT_EXCLUSIVE_OPENS = 0x00000100;
    public static final int SHAREFLAG_FORCE_SHARED_DELETE = 0x00000200;
    public static final int SHAREFLAG_ALLOW_NAMESPACE_CACHING = 0x00000400;
    public static final int SHAREFLAG_ACCESS_BASED_DIRECTORY_ENUM = 0x00000800;
    public static final int SHAREFLAG_FORCE_LEVELII_OPLOCK = 0x00001000;
    public static final int SHAREFLAG_ENABLE_HASH_V1 = 0x00002000;
    public static final int SHAREFLAG_ENABLE_HASH_V2 = 0x00004000;
    public static final int SHAREFLAG_ENCRYPT_DATA = 0x00008000;
    public static final int SHAREFLAG_IDENTITY_REMOTING = 0x00040000;
    public static final int SHAREFLAG_COMPRESS_DATA = 0x00100000;

    // --- TREE_CONNECT ShareCapabilities -------------------------------------------------------

    public static final int SHARE_CAP_DFS = 0x00000008;
    /**
     * Share capability bits start at 0x08; lower bits are not defined here.
     */
    public static final int SHARE_CAP_CONTINUOUS_AVAILABILITY = 0x00000010;
    public static final int SHARE_CAP_SCALEOUT = 0x00000020;
    public static final int SHARE_CAP_CLUSTER = 0x00000040;
    public static final int SHARE_CAP_ASYMMETRIC = 0x00000080;
    public static final int SHARE_CAP_REDIRECT_TO_OWNER = 0x00000100;

    // --- TREE_CONNECT Flags (request) ---------------------------------------------------------

    public static final int TREE_CONNECT_FLAG_CLUSTER_RECONNECT = 0x0001;
    /**
     * Request flags are independent bits and may be combined.
     */
    public static final int TREE_CONNECT_FLAG_REDIRECT_TO_OWNER = 0x0002;
    public static final int TREE_CONNECT_FLAG_EXTENSION_PRESENT = 0x0004;

    // --- General sentinels --------------------------------------------------------------------

    /** SMB2 TreeId in the synchronous header for messages that are not tree-bound. */
    public static final int NO_TREE_ID = 0;
    /** SMB2 SessionId in the synchronous header for pre-authentication messages. */
    public static final long NO_SESSION_ID = 0L;
}
