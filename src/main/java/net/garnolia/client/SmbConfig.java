/*
 * Holds the settings an SMB client reads: dialect bounds, client identity, timeouts, signing and
 * encryption policy, buffer and pipeline sizes, DFS, authentication choices, TCP or QUIC
 * transport, the SMB 1.0 gate and socket options. Every instance starts from the field
 * initialisers, so each one gets its own random client GUID and a workstation name taken from the
 * local host name. defaults() and secure() build instances, the fluent setters change one setting
 * and return the same object, and copy() duplicates all fields. Some setters keep rules: the two
 * "required" setters also turn the matching "enabled" flag on, and the dialect setters reject
 * SMB_1.
 */
package net.garnolia.client;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;

import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.SmbTransportType;

/**
 * Tunables for an SMB client: buffer sizes, parallelism, signing / encryption
 * policy, DFS behaviour, SPNEGO preferences and timeouts.
 *
 * <p>Use {@link #defaults()} for a sensible starting point and the fluent
 * setters to override what needs to change. Each setter returns
 * {@code this} to support chaining.
 */
public final class SmbConfig {

    /**
     * One shared generator serves every instance; each construction draws fresh GUID bytes from
     * it, so two configs differ unless clientGuid is set or copy() is used.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // Dialect range
    private Smb2Dialect minDialect = Smb2Dialect.SMB_2_0_2;
    /**
     * The default range admits every SMB2/3 dialect from 2.0.2 up to 3.1.1; secure() only raises
     * the lower bound.
     */
    private Smb2Dialect maxDialect = Smb2Dialect.SMB_3_1_1;

    // Identity
    private byte[] clientGuid = randomGuid();
    /**
     * Both values are computed per instance at construction time, which includes a local host name
     * lookup for the workstation name.
     */
    private String workstationName = defaultWorkstation();

    // Transport
    private int connectTimeoutMs = 15_000;
    /**
     * Defaults are 15 s to connect and 60 s for socket reads and for a whole request.
     */
    private int socketTimeoutMs = 60_000;
    private int requestTimeoutMs = 60_000;

    // Security policy
    private boolean signingEnabled = true;
    private boolean signingRequired = false;
    /** Allow unsigned SessionSetup even when signing is required. */
    private boolean allowUnsignedSessionSetup = false;
    /**
     * Encryption is offered by default but not demanded; encryptionRequired(true) is the only
     * setter that changes both flags.
     */
    private boolean encryptionEnabled = true;
    private boolean encryptionRequired = false;

    // Buffer / pipelining sizes
    private int maxReadSize = 1024 * 1024;
    /**
     * Each size defaults to 1024 * 1024 = 1,048,576 bytes (1 MiB).
     */
    private int maxWriteSize = 1024 * 1024;
    private int transactBufferSize = 1024 * 1024;
    private int streamBufferSize = 1024 * 1024;
    /**
     * Defaults to 8; the setter refuses anything below 1.
     */
    private int pipelineDepth = 8;

    // DFS
    private boolean dfsEnabled = true;
    /**
     * 5 * 60_000 = 300,000 ms, i.e. five minutes.
     */
    private int dfsCacheTtlMs = 5 * 60_000;

    // Authentication
    private boolean useSpnego = true;
    private boolean kerberosEnabled = true;
    private boolean ntlmEnabled = true;
    /** Send the MIC in NTLM Authenticate. */
    private boolean sendNtlmMic = true;
    /** Send the SPNEGO mechListMIC. */
    private boolean sendMechListMic = true;
    /** Allow guest logins. */
    private boolean allowGuestLogin = true;

    // Transport: TCP vs. SMB over QUIC
    private SmbTransportType transport = SmbTransportType.TCP;
    /** QUIC TLS-certificate verification. Default {@code true}. */
    private boolean quicVerifyCertificate = true;
    /** Optional trust store used for QUIC TLS cert verification. */
    private java.security.KeyStore quicTrustStore = null;
    /** SNI / requested server name for QUIC TLS. */
    private String quicServerName = null;

    // Negotiation
    /** Whether SMB 1.0 is enabled. Default: false. */
    private boolean smb1 = false;

    // Socket options
    private boolean tcpNoDelay = true;
    /**
     * Both socket buffer sizes stay 0 unless a caller sets them.
     */
    private int soRcvBuf = 0;
    private int soSndBuf = 0;

    /**
     * Each call returns a new instance built from the field initialisers, so each carries a newly
     * drawn client GUID.
     */
    public static SmbConfig defaults() {
        return new SmbConfig();
    }

    /** @return an SMB 3.x preset with mandatory encryption + signing. */
    public static SmbConfig secure() {
        // The chain relies on signingRequired(true) and encryptionRequired(true) also switching
        // the enabled flags on; the dialect range becomes 3.0 to 3.1.1 and guest logins are
        // refused.
        return new SmbConfig()
                .minDialect(Smb2Dialect.SMB_3_0)
                .signingRequired(true)
                .encryptionRequired(true)
                .allowGuestLogin(false);
    }

    // -- helpers ----------------------------------------------------------

    private static byte[] randomGuid() {
        // A client GUID is 16 bytes; all of them are random.
        byte[] g = new byte[16];
        RANDOM.nextBytes(g);
        return g;
    }

    private static String defaultWorkstation() {
        try {
            // getLocalHost() can throw when the local name does not resolve; the catch below then
            // falls back to "JAVA".
            String host = InetAddress.getLocalHost().getHostName();
            if (host == null || host.isEmpty()) return "JAVA";
            int dot = host.indexOf('.');
            // Only the first label is kept: "ws01.lan" gives "ws01", then "WS01" after
            // upper-casing. dot > 0 means a name starting with a dot is kept whole.
            String base = dot > 0 ? host.substring(0, dot) : host;
            // Locale.ROOT keeps upper-casing independent of the default locale.
            return base.toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            return "JAVA";
        }
    }

    // -- accessors --------------------------------------------------------

    public Smb2Dialect minDialect() {
        return minDialect;
    }

    /**
     * SMB 1.0 is enabled only through smb1(true); null is not rejected here.
     */
    public SmbConfig minDialect(Smb2Dialect d) {
        // SMB 1.0 is not a valid SMB2 dialect bound; it is enabled via smb1(true).
        if (d == Smb2Dialect.SMB_1) {
            throw new IllegalArgumentException(
                    "SMB 1.0 is not an SMB2 dialect bound; use smb1(true)");
        }
        this.minDialect = d;
        return this;
    }

    public Smb2Dialect maxDialect() {
        return maxDialect;
    }

    public SmbConfig maxDialect(Smb2Dialect d) {
        if (d == Smb2Dialect.SMB_1) {
            throw new IllegalArgumentException(
                    "SMB 1.0 is not an SMB2 dialect bound; use smb1(true)");
        }
        this.maxDialect = d;
        return this;
    }

    /**
     * Returns the held array itself, not a copy, so changes made to it by the caller reach this
     * config.
     */
    public byte[] clientGuid() {
        return clientGuid;
    }

    public SmbConfig clientGuid(byte[] g) {
        // Anything but exactly 16 bytes is rejected; the clone means later edits to the caller's
        // array do not change this config.
        if (g == null || g.length != 16) throw new IllegalArgumentException("GUID must be 16 bytes");
        this.clientGuid = g.clone();
        return this;
    }

    public String workstationName() {
        return workstationName;
    }

    /**
     * No validation: null or an empty name is stored as given.
     */
    public SmbConfig workstationName(String w) {
        this.workstationName = w;
        return this;
    }

    public int connectTimeoutMs() {
        return connectTimeoutMs;
    }

    public SmbConfig connectTimeoutMs(int ms) {
        this.connectTimeoutMs = ms;
        return this;
    }

    public int socketTimeoutMs() {
        return socketTimeoutMs;
    }

    public SmbConfig socketTimeoutMs(int ms) {
        this.socketTimeoutMs = ms;
        return this;
    }

    public int requestTimeoutMs() {
        return requestTimeoutMs;
    }

    public SmbConfig requestTimeoutMs(int ms) {
        this.requestTimeoutMs = ms;
        return this;
    }

    public boolean signingEnabled() {
        return signingEnabled;
    }

    public SmbConfig signingEnabled(boolean b) {
        this.signingEnabled = b;
        return this;
    }

    public boolean signingRequired() {
        return signingRequired;
    }

    public SmbConfig signingRequired(boolean b) {
        this.signingRequired = b;
        // Requiring signing implies enabling it; passing false clears only the requirement and
        // leaves signingEnabled as it was.
        if (b) this.signingEnabled = true;
        return this;
    }

    public boolean allowUnsignedSessionSetup() {
        return allowUnsignedSessionSetup;
    }

    /** When {@code true}, session setup may be unsigned even if
     * {@code signingRequired} is {@code true}. Default {@code false}. */
    public SmbConfig allowUnsignedSessionSetup(boolean b) {
        // Only this flag changes; signingRequired is left alone.
        this.allowUnsignedSessionSetup = b;
        return this;
    }

    public boolean encryptionEnabled() { return encryptionEnabled; }

    public SmbConfig encryptionEnabled(boolean b) {
        this.encryptionEnabled = b;
        return this;
    }

    public boolean encryptionRequired() {
        return encryptionRequired;
    }

    public SmbConfig encryptionRequired(boolean b) {
        this.encryptionRequired = b;
        // Same rule as signing: true forces encryptionEnabled on, false leaves it unchanged.
        if (b) this.encryptionEnabled = true;
        return this;
    }

    public int maxReadSize() {
        return maxReadSize;
    }

    /**
     * No range check is made on this or the other buffer sizes; the value is stored as given.
     */
    public SmbConfig maxReadSize(int n) {
        this.maxReadSize = n;
        return this;
    }

    public int maxWriteSize() {
        return maxWriteSize;
    }

    public SmbConfig maxWriteSize(int n) {
        this.maxWriteSize = n;
        return this;
    }

    public int transactBufferSize() {
        return transactBufferSize;
    }

    public SmbConfig transactBufferSize(int n) {
        this.transactBufferSize = n;
        return this;
    }

    public int streamBufferSize() {
        return streamBufferSize;
    }

    public SmbConfig streamBufferSize(int n) {
        this.streamBufferSize = n;
        return this;
    }

    public int pipelineDepth() {
        return pipelineDepth;
    }

    public SmbConfig pipelineDepth(int n) {
        // Depth 0 or a negative value throws; 1 is the smallest accepted value.
        if (n < 1) throw new IllegalArgumentException("pipelineDepth must be >= 1: " + n);
        this.pipelineDepth = n;
        return this;
    }

    public boolean dfsEnabled() {
        return dfsEnabled;
    }

    public SmbConfig dfsEnabled(boolean b) {
        this.dfsEnabled = b;
        return this;
    }

    public int dfsCacheTtlMs() {
        return dfsCacheTtlMs;
    }

    /**
     * Milliseconds; any int, including zero or negative, is stored unchecked.
     */
    public SmbConfig dfsCacheTtlMs(int ms) {
        this.dfsCacheTtlMs = ms;
        return this;
    }

    public boolean useSpnego() {
        return useSpnego;
    }

    public SmbConfig useSpnego(boolean b) {
        this.useSpnego = b;
        return this;
    }

    public boolean kerberosEnabled() {
        return kerberosEnabled;
    }

    public SmbConfig kerberosEnabled(boolean b) {
        this.kerberosEnabled = b;
        return this;
    }

    public boolean ntlmEnabled() { return ntlmEnabled; }

    public SmbConfig ntlmEnabled(boolean b) {
        this.ntlmEnabled = b;
        return this;
    }

    public boolean sendNtlmMic() { return sendNtlmMic; }

    public SmbConfig sendNtlmMic(boolean b) {
        this.sendNtlmMic = b;
        return this;
    }

    public boolean sendMechListMic() { return sendMechListMic; }

    public SmbConfig sendMechListMic(boolean b) {
        this.sendMechListMic = b;
        return this;
    }

    public boolean allowGuestLogin() { return allowGuestLogin; }

    public SmbConfig allowGuestLogin(boolean b) {
        this.allowGuestLogin = b;
        return this;
    }

    public boolean tcpNoDelay() {
        return tcpNoDelay;
    }

    public SmbConfig tcpNoDelay(boolean b) {
        this.tcpNoDelay = b;
        return this;
    }

    public int soRcvBuf() {
        return soRcvBuf;
    }

    public SmbConfig soRcvBuf(int bytes) {
        this.soRcvBuf = bytes;
        return this;
    }

    public int soSndBuf() {
        return soSndBuf;
    }

    public SmbConfig soSndBuf(int bytes) {
        this.soSndBuf = bytes;
        return this;
    }

    public SmbConfig copy() {
        // The constructor draws a new GUID and looks up the host name again; every field is then
        // overwritten, so a field missing from this list would silently keep its default in
        // copies.
        SmbConfig c = new SmbConfig();
        c.minDialect = minDialect;
        c.maxDialect = maxDialect;
        // The GUID array is cloned so the copy and the original never share it; the trust store
        // below is copied by reference only.
        c.clientGuid = clientGuid.clone();
        c.workstationName = workstationName;
        c.connectTimeoutMs = connectTimeoutMs;
        c.socketTimeoutMs = socketTimeoutMs;
        c.requestTimeoutMs = requestTimeoutMs;
        c.signingEnabled = signingEnabled;
        c.signingRequired = signingRequired;
        c.allowUnsignedSessionSetup = allowUnsignedSessionSetup;
        c.encryptionEnabled = encryptionEnabled;
        c.encryptionRequired = encryptionRequired;
        c.maxReadSize = maxReadSize;
        c.maxWriteSize = maxWriteSize;
        c.transactBufferSize = transactBufferSize;
        c.streamBufferSize = streamBufferSize;
        c.pipelineDepth = pipelineDepth;
        c.dfsEnabled = dfsEnabled;
        c.dfsCacheTtlMs = dfsCacheTtlMs;
        c.useSpnego = useSpnego;
        c.kerberosEnabled = kerberosEnabled;
        c.ntlmEnabled = ntlmEnabled;
        c.sendNtlmMic = sendNtlmMic;
        c.sendMechListMic = sendMechListMic;
        c.allowGuestLogin = allowGuestLogin;
        c.transport = transport;
        c.quicVerifyCertificate = quicVerifyCertificate;
        c.quicTrustStore = quicTrustStore;
        c.quicServerName = quicServerName;
        c.smb1 = smb1;
        c.tcpNoDelay = tcpNoDelay;
        c.soRcvBuf = soRcvBuf;
        c.soSndBuf = soSndBuf;
        return c;
    }

    // -- accessors for SMB over QUIC -------------------------------------

    public SmbTransportType transport() { return transport; }

    public SmbConfig transport(SmbTransportType t) {
        // Null is refused, so transport() never returns null.
        if (t == null) throw new IllegalArgumentException("transport == null");
        this.transport = t;
        return this;
    }

    /** Whether to validate the server TLS certificate chain on a QUIC
     *  transport. Default: {@code true}. */
    public boolean quicVerifyCertificate() { return quicVerifyCertificate; }

    public SmbConfig quicVerifyCertificate(boolean b) {
        this.quicVerifyCertificate = b; return this;
    }

    /** Custom certificate trust store for QUIC TLS cert verification. */
    public KeyStore quicTrustStore() { return quicTrustStore; }

    public SmbConfig quicTrustStore(KeyStore ks) {
        this.quicTrustStore = ks; return this;
    }

    /** TLS server name for QUIC. */
    public String quicServerName() { return quicServerName; }

    public SmbConfig quicServerName(String name) {
        this.quicServerName = name; return this;
    }

    // -- SMB 1.0 negotiation gate -----------------------------------------

    /** Whether SMB 1.0 is enabled. Default {@code false}. */
    public boolean smb1() { return smb1; }

    /**
     * This flag is separate from the SMB2 dialect bounds; setting it does not alter minDialect or
     * maxDialect.
     */
    public SmbConfig smb1(boolean b) {
        this.smb1 = b; return this;
    }
}
