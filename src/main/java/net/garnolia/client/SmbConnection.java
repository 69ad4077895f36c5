package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.auth.Authenticator;
import net.garnolia.client.auth.Authenticators;
import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.PreauthIntegrity;
import net.garnolia.client.crypto.Smb2Signing;
import net.garnolia.client.crypto.Smb3Ciphers;
import net.garnolia.client.crypto.Smb3Keys;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CancelRequest;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2ErrorResponse;
import net.garnolia.client.smb2.Smb2Header;
import net.garnolia.client.smb2.Smb2LogoffRequest;
import net.garnolia.client.smb2.Smb2NegotiateContext;
import net.garnolia.client.smb2.Smb2NegotiateRequest;
import net.garnolia.client.smb2.Smb2NegotiateResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SessionSetupRequest;
import net.garnolia.client.smb2.Smb2SessionSetupResponse;
import net.garnolia.client.smb2.Smb2TransformHeader;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.SmbTransportType;
import net.garnolia.client.transport.SmbTransports;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;

/**
 * A negotiated connection to an SMB server, carrying one or more {@link SmbSession}s. Everything that touches
 * the wire at the PDU level funnels through here: credit accounting, signing, encryption and SMB 3.1.1
 * pre-authentication integrity.
 *
 * <p>A reader thread owns the wire. It hands each PDU to {@link #receive}, which matches it to a pending request
 * by MessageId, while callers block on their own {@link Pending}. {@link #idLock} keeps MessageId assignment
 * contiguous, which matters when a request spans several credits.
 *
 * <p>The pre-authentication hash of the connection is held in {@link #connectionPreauth}; each SESSION_SETUP
 * works on a copy of it and extends that copy leg by leg, and the resulting hash seeds the per-session key
 * derivation.
 */
public final class SmbConnection implements Closeable {

    private static final SmbLog LOG = SmbLog.of(SmbConnection.class);

    /** The credit window the client asks the server to keep open. */
    private static final int MAX_CREDITS = 512;
    /** Credits held back when sizing a pipeline of multi-credit operations. */
    private static final int CREDIT_RESERVE = 32;
    /** The ceiling on a PDU without {@code /LARGEMTU}. */
    private static final int SMALL_MTU_LIMIT = 64 * 1024;
    /** The most SESSION_SETUP legs any mechanism runs before one is declared non-convergent. */
    private static final int MAX_SESSION_SETUP_LEGS = 16;
    /** The bound on a LOGOFF sent while discarding a session or tearing the connection down. */
    private static final long LOGOFF_TIMEOUT_MS = 5_000;
    /**
     * The outcome of checking one response's signature against the key this session holds.
     */
    enum SignatureVerdict {
        /** The response verifies, or it did not have to be signed. */
        OK,
        /** The response is signed and does not verify. */
        MISMATCH,
        /** The response was not signed although this session requires signing. */
        UNSIGNED,
        /** The response is signed but there is no key to verify it with. */
        UNVERIFIABLE
    }


    /** MessageId reserved for unsolicited server notifications. */
    static final long OPLOCK_BREAK_MESSAGE_ID = 0xFFFFFFFFFFFFFFFFL;

    private final SmbConfig config;
    private final String host;
    private final int port;
    private final SmbTransport transport;
    /** True when the server accepted transport level security on a QUIC connection. */
    private boolean transportLevelSecurity;

    /**
     * The SMB1 engine, or null when this connection speaks SMB2. Set before negotiation when
     * {@link SmbConfig#smb1()} is enabled, and every wire path here branches on it.
     */
    private volatile Smb1Engine smb1;

    private final ConcurrentHashMap<Long, Pending> pending = new ConcurrentHashMap<>();
    /** Keyed by session id. The Reader consults this to decrypt an inbound transform whose header names the session. */
    private final ConcurrentHashMap<Long, SessionState> sessions = new ConcurrentHashMap<>();

    private final Object idLock = new Object();
    /** Credit permits. One is held for a single-credit operation; a multi-credit one holds CreditCharge permits. */
    private final Semaphore credits = new Semaphore(1);
    /**
     * The most credits ever seen available at once after a grant. {@code pipelineDepth} reads it to size a
     * pipeline.
     */
    private volatile int creditHighWater = 1;
    private long nextMessageId;

    private final AtomicBoolean closing = new AtomicBoolean();
    private volatile boolean dead;
    private volatile Throwable deadCause;
    private volatile boolean negotiated;

    // Set by negotiation.
    private volatile Smb2Dialect dialect;
    /**
     * This holds zeros until negotiation fills it in.
     */
    private volatile byte[] serverGuid = new byte[16];
    private volatile int serverCapabilities;
    private volatile boolean serverSigningEnabled;
    private volatile boolean serverSigningRequired;
    private volatile int cipherId;
    private volatile int maxReadSize = SMALL_MTU_LIMIT;
    private volatile int maxWriteSize = SMALL_MTU_LIMIT;
    private volatile int maxTransactSize = SMALL_MTU_LIMIT;
    /** The server's negotiation buffer, fed to the {@link Authenticator} on the first SESSION_SETUP leg. */
    private volatile byte[] negotiateToken = new byte[0];
    /** The running pre-authentication hash of the connection; copied, never mutated, by each SESSION_SETUP. */
    private volatile PreauthIntegrity connectionPreauth;

    SmbConnection(String host, int port, SmbConfig config) throws IOException {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("host is required");
        }
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        this.host = host;
        this.port = port;
        this.config = config;
        this.transport = SmbTransports.create(host, port, config);
    }

    /** Connects and negotiates, leaving the connection ready for {@link #authenticate}. */
    static SmbConnection open(String host, int port, SmbConfig config) throws IOException {
        SmbConnection c = new SmbConnection(host, port, config);
        c.connect();
        return c;
    }

    // ------------------------------------------------------------- facts about the negotiated connection

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    /** The selected dialect, or {@code null} before negotiation. */
    public Smb2Dialect dialect() {
        return dialect;
    }

    public byte[] serverGuid() {
        return serverGuid.clone();
    }

    public boolean serverSigningRequired() {
        return serverSigningRequired;
    }

    boolean serverSigningEnabled() {
        return serverSigningEnabled;
    }

    /** Whether a cipher was negotiated. */
    public boolean serverSupportsEncryption() {
        return cipherId != 0;
    }

    /** Whether the server advertised {@code SMB2_GLOBAL_CAP_DFS}. */
    public boolean serverSupportsDfs() {
        return (serverCapabilities & 1) != 0;
    }

    public int maxReadSize() {
        return maxReadSize;
    }

    public int maxWriteSize() {
        return maxWriteSize;
    }

    public int maxTransactSize() {
        return maxTransactSize;
    }

    public boolean isConnected() {
        return !dead && negotiated && transport.isConnected();
    }

    SmbConfig config() {
        return config;
    }

    /** The negotiated cipher id, or 0 for none. */
    int cipherId() {
        return cipherId;
    }

    // --------------------------------------------------------------------- connecting and negotiating

    void connect() throws IOException {
        if (negotiated) {
            throw new SmbException("already connected to " + host + ':' + port);
        }
        if (config.smb1()) {
            if (config.transport() == SmbTransportType.QUIC) {
                // QUIC is defined for SMB 3.1.1 only, so SMB1 cannot be carried over it.
                throw new SmbException("SMB1 cannot run over QUIC, which MS-SMB2 2.1 defines for SMB 3.1.1 only");
            }
            smb1 = new Smb1Engine(this, config, transport, host, port);
        }
        // The Reader is attached before negotiation because the NEGOTIATE response arrives through
        // receive.
        transport.connect(new Reader());
        boolean ok = false;
        try {
            if (smb1 != null) smb1.negotiate(); else negotiate();
            ok = true;
        } finally {
            // A failed negotiation leaves the connection unusable: it is marked dead and the
            // transport closed, so no reader outlives the failure.
            if (!ok) {
                dead = true;
                transport.close();
            }
        }
    }

    private void negotiate() throws IOException {
        // SIGNING_ENABLED, plus SIGNING_REQUIRED when the configuration asks for it
        int securityMode = 1 | (config.signingRequired() ? 2 : 0);

        // SMB2_GLOBAL_CAP_DFS | SMB2_GLOBAL_CAP_LARGE_MTU
        int capabilities = 5;
        Smb2Dialect offeredMax = config.maxDialect();
        if (config.encryptionEnabled() && offeredMax.isSmb3()) {
            // SMB2_GLOBAL_CAP_ENCRYPTION, offered only when an SMB3 dialect is.
            capabilities |= 0x40;
        }
        int[] dialects = Smb2NegotiateRequest.dialectRange(config.minDialect(), offeredMax);

        Smb2NegotiateRequest req = new Smb2NegotiateRequest(dialects, securityMode, capabilities, config.clientGuid());

        PreauthIntegrity preauth = null;
        int[] offeredCiphers = new int[0];
        // The contexts are added only when 3.1.1 is among the offered dialects. preauth stays null
        // otherwise, and every later hash step is then skipped.
        if (req.offersDialect(Smb2Dialect.SMB_3_1_1.value())) {
            // SMB 3.1.1 requires the pre-auth integrity context.
            req.contexts.add(Smb2NegotiateContext.preauthIntegrity(Crypto.random(32)));
            if (config.encryptionEnabled()) {
                // The full preference list, not one cipher.
                offeredCiphers = Smb3Ciphers.preferred();
                req.contexts.add(Smb2NegotiateContext.encryption(offeredCiphers));
            }
            if (config.transport() == SmbTransportType.QUIC) {
                // ACCEPT_TRANSPORT_LEVEL_SECURITY
                req.contexts.add(Smb2NegotiateContext.transportCapabilities(1));
            }
            preauth = new PreauthIntegrity();
        }

        Smb2NegotiateResponse resp = (Smb2NegotiateResponse) transceive(
                req, 0, 0, null, null, preauth, "NEGOTIATE", config.requestTimeoutMs());
        // The NEGOTIATE response is hashed after the request, which transceive hashed before
        // sending. The chain order is request, then response, which both sides need to derive the
        // same keys.
        if (preauth != null) {
            preauth.update(resp.raw, 0, resp.raw.length);
        }

        Smb2Dialect selected = validateDialect(req, resp);

        if (config.transport() == SmbTransportType.QUIC) {
            // QUIC is defined for SMB 3.1.1 only; the server may accept or decline transport level security.
            if (selected != Smb2Dialect.SMB_3_1_1) {
                throw new SmbException(host + " selected dialect " + selected + " over QUIC, but QUIC is "
                        + "defined for SMB 3.1.1 only");
            }
            transportLevelSecurity = resp.acceptsTransportLevelSecurity();
            LOG.debug("QUIC transport level security was {0} by {1}",
                    transportLevelSecurity ? "accepted" : "declined", host);
        }

        applySecurityResult(selected, resp, offeredCiphers, preauth);
        applySizeLimits(selected, resp);

        serverGuid = resp.serverGuid.clone();
        serverCapabilities = resp.capabilities;
        serverSigningEnabled = resp.signingEnabled();
        serverSigningRequired = resp.signingRequired();
        negotiateToken = resp.securityBuffer.clone();
        dialect = selected;
        negotiated = true;

        LOG.debug("negotiated {0} with {1}:{2} guid={3} cipher={4} maxRead={5} maxWrite={6}",
                selected, host, port, Hex.guid(serverGuid), Smb3Ciphers.name(cipherId), maxReadSize, maxWriteSize);
    }

    /** The selected dialect must be one we offered and must be a known dialect, never the wildcard. */
    private Smb2Dialect validateDialect(Smb2NegotiateRequest req, Smb2NegotiateResponse resp) throws SmbException {
        int revision = resp.dialectRevision;
        // 0x02FF is rejected before the offered-dialect check so that it gets its own message.
        if (revision == Smb2Dialect.SMB_2_WILDCARD.value()) {
            throw new SmbProtocolException(host + " answered with the multi-protocol wildcard dialect 0x02FF; "
                    + "this client only speaks SMB2 and cannot renegotiate");
        }
        if (!req.offersDialect(revision)) {
            throw new SmbProtocolException(String.format(
                    "%s selected dialect 0x%04X, which was not among the %d dialects offered",
                    host, revision, req.dialects.length));
        }
        Smb2Dialect selected = Smb2Dialect.of(revision);
        if (selected == null) {
            throw new SmbProtocolException(String.format("%s selected unknown dialect 0x%04X", host, revision));
        }
        return selected;
    }

    /**
     * Interprets the NEGOTIATE response: the pre-auth algorithm for SMB 3.1.1 and the cipher, which rides in one
     * of two places depending on dialect, then enforces the configured signing and encryption requirements.
     */
    private void applySecurityResult(Smb2Dialect selected, Smb2NegotiateResponse resp,
                                     int[] offeredCiphers, PreauthIntegrity preauth) throws SmbException {
        if (selected.supportsNegotiateContexts()) {
            int hash = resp.hashAlgorithm();
            // 1 = SHA-512
            if (hash != 1) {
                throw new SmbProtocolException(String.format(
                        "%s selected SMB 3.1.1 but named pre-auth hash algorithm 0x%04X; only SHA-512 is "
                                + "defined, and without an agreed hash the derived keys cannot match",
                        host, hash));
            }
            // This chain has absorbed exactly the request and the response. Each SESSION_SETUP
            // copies it, so sessions never affect one another's hash.
            connectionPreauth = preauth;

            int chosen = resp.cipherId();
            if (chosen != 0) {
                // The cipher must come from the list we sent.
                if (!contains(offeredCiphers, chosen)) {
                    throw new SmbProtocolException(String.format(
                            "%s selected cipher %s, which was not offered", host, Smb3Ciphers.name(chosen)));
                }
                if (Smb3Ciphers.forId(chosen) == null) {
                    throw new SmbProtocolException(host + " selected unsupported cipher " + Smb3Ciphers.name(chosen));
                }
                cipherId = chosen;
            }
        } else {
            // SMB 3.0 / 3.0.2 carry encryption support in the Capabilities word and imply AES-128-CCM.
            connectionPreauth = null;
            if (selected.isSmb3() && config.encryptionEnabled()
                    && resp.supportsEncryptionCapability()) {
                // Under 3.0 and 3.0.2, cipher id 1 is the implied AES-128-CCM.
                cipherId = 1;
            }
        }

        // The connection is failed if a mandatory feature was not negotiated.
        if (config.signingRequired() && !resp.signingEnabled() && !resp.signingRequired()) {
            throw new SmbException("signing is required by this configuration but " + host
                    + " did not advertise SIGNING_ENABLED");
        }
        if (config.encryptionRequired() && cipherId == 0) {
            throw new SmbException("encryption is required by this configuration but " + host
                    + " negotiated no cipher on " + selected);
        }
    }

    /**
     * Takes the returned limits, capped by what the client asked for and, without {@code /LARGEMTU}, by the
     * 64KB ceiling.
     */
    private void applySizeLimits(Smb2Dialect selected, Smb2NegotiateResponse resp) {
        // Large MTU only counts on a dialect that supports multi-credit operations.
        boolean largeMtu = selected.supportsMultiCredit() && resp.supportsLargeMtu();
        int ceiling = largeMtu ? Integer.MAX_VALUE : SMALL_MTU_LIMIT;
        maxReadSize = clamp(resp.maxReadSize, Math.min(config.maxReadSize(), ceiling));
        maxWriteSize = clamp(resp.maxWriteSize, Math.min(config.maxWriteSize(), ceiling));
        maxTransactSize = clamp(resp.maxTransactSize, Math.min(config.transactBufferSize(), ceiling));
    }

    private static int clamp(long serverValue, int configValue) {
        long v = Math.min(serverValue, configValue);
        // A zero or negative server value falls back to 64KB. For example, a server maxRead of 0
        // with a configured value of 1MB gives 65536.
        if (v <= 0) {
            // Zero would stall every transfer; fall back to the small-MTU size.
            return SMALL_MTU_LIMIT;
        }
        // With large MTU the ceiling is Integer.MAX_VALUE, so a server value near the 32-bit limit
        // is capped rather than wrapping negative.
        return (int) Math.min(v, Integer.MAX_VALUE);
    }

    private static boolean contains(int[] values, int wanted) {
        for (int v : values) {
            if (v == wanted) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------------- authentication

    /**
     * Authenticates a new session. Several may be authenticated on one connection; each keeps its own keys and
     * its own signing and encryption decisions.
     *
     * <p>A guest or anonymous session granted instead of the requested logon is refused unless the caller opted
     * in via {@link SmbConfig#allowGuestLogin()}, and a named user is never allowed to fall back to one (see
     * {@link #fallbackRefused}). When such a session is accepted, signing and encryption are forced off. See
     * {@link #deriveSession} and {@link #finishSession}.
     */
    public SmbSession authenticate(SmbCredentials credentials) throws IOException {
        if (credentials == null) {
            throw new IllegalArgumentException("credentials == null");
        }
        requireNegotiated();
        // An anonymous logon has nothing to sign with, so it cannot satisfy a signing requirement.
        if (config.signingRequired() && unsignableIdentity(credentials)) {
            throw new SmbAuthException("signing is required but " + describe(credentials)
                    + " is an anonymous logon, which has no shared secret either side could sign with; "
                    + "supply real credentials or clear signingRequired");
        }
        if (smb1 != null) {
            return smb1.authenticate(credentials);
        }
        Authenticator auth = Authenticators.create(config, credentials, host, negotiateToken);
        try {
            return authenticate(credentials, auth);
        } finally {
            auth.close();
        }
    }

    private SmbSession authenticate(SmbCredentials credentials, Authenticator auth) throws IOException {
        // Each session extends its own copy of the connection's pre-auth hash.
        PreauthIntegrity chain = connectionPreauth == null ? null : connectionPreauth.copy();

        // SIGNING_ENABLED, plus SIGNING_REQUIRED when the configuration asks for it
        int sessionSecurityMode = 1 | (config.signingRequired() ? 2 : 0);
        // SMB2_SESSION_CAP_DFS
        int sessionCapabilities = config.dfsEnabled() && serverSupportsDfs() ? 1 : 0;

        byte[] serverToken = null;
        long sessionId = 0;

        // A mechanism that is complete but has nothing more to send gets one empty leg; a second in a row means
        // the exchange has not in fact finished.
        boolean sentEmptyLeg = false;

        for (int leg = 1; leg <= MAX_SESSION_SETUP_LEGS; leg++) {
            byte[] token = auth.nextToken(serverToken);
            if (token == null) {
                // An empty token is allowed only once in a row. After it, a mechanism that again
                // has nothing to send counts as not converging, not as finished.
                if (auth.isComplete() && !sentEmptyLeg) {
                    token = new byte[0];
                    sentEmptyLeg = true;
                } else {
                    throw new SmbAuthException(auth.mechanismName() + " produced no token on leg " + leg
                            + " but the exchange with " + host + " is not finished");
                }
            }

            Smb2SessionSetupRequest req = new Smb2SessionSetupRequest(token, sessionSecurityMode, sessionCapabilities);
            // Unsigned: the session key that verifies it does not exist until the exchange completes.
            Smb2SessionSetupResponse resp = (Smb2SessionSetupResponse) transceive(
                    req, sessionId, 0, null, null, chain, "SESSION_SETUP", config.requestTimeoutMs());

            // The server assigns the SessionId on the first response. Later legs must carry it,
            // and a zero in a later header does not overwrite the known id.
            if (resp.header.sessionId != 0) {
                sessionId = resp.header.sessionId;
            }

            // STATUS_MORE_PROCESSING_REQUIRED
            if (resp.status() == 0xC0000016) {
                // The final response is deliberately left out of the hash: the keys are derived
                // from the chain as it stood after the last request.
                if (chain != null) {
                    // Every response before the final one is hashed into the chain.
                    chain.update(resp.raw, 0, resp.raw.length);
                }
                serverToken = resp.securityBuffer;
                continue;
            }

            // Some mechanisms carry a final token in the success response. It is consumed so that
            // isComplete and sessionKey reflect the whole exchange.
            if (resp.securityBuffer != null && resp.securityBuffer.length > 0) {
                // The final response may still carry a token for the mechanism.
                auth.nextToken(resp.securityBuffer);
            }
            if (!auth.isComplete()) {
                throw new SmbAuthException(host + " completed SESSION_SETUP before "
                        + auth.mechanismName() + " had produced a session key");
            }
            if (sessionId == 0) {
                throw new SmbProtocolException(host + " returned a successful SESSION_SETUP with a zero SessionId");
            }

            SessionState state = deriveSession(auth, chain == null ? null : chain.value(), sessionId);
            state.sessionId = sessionId;

            // The session is not put in sessions until finishSession passes. Until then, the
            // Reader neither decrypts nor verifies traffic for it.
            try {
                finishSession(state, resp, credentials);
            } catch (IOException | RuntimeException e) {
                // The server already holds this session, so log it off before reporting the failure.
                discardSession(state);
                throw e;
            }
            sessions.put(sessionId, state);
            LOG.debug("session 0x{0} on {1}:{2} via {3}{4}{5}",
                    Long.toHexString(sessionId), host, port, auth.mechanismName(),
                    state.signing ? (state.signingRequired ? " signed (required)" : " signed") : "",
                    state.encrypt ? " encrypted" : "");
            return new SmbSession(this, sessionId, resp.sessionFlags);
        }

        throw new SmbAuthException(auth.mechanismName() + " did not converge after "
                + MAX_SESSION_SETUP_LEGS + " SESSION_SETUP exchanges with " + host);
    }

    /**
     * Derives a session's keys from the mechanism's session key, truncated to 16 bytes, and the pre-auth hash
     * {@code frozenHash} (null when the dialect uses none).
     *
     * <p>Keys are derived before it is known whether the session ends up guest or anonymous; that decision is
     * made afterwards in {@link #finishSession}.
     */
    private SessionState deriveSession(Authenticator auth, byte[] frozenHash, long sessionId) throws SmbException {
        byte[] gss = auth.sessionKey();
        if (gss == null || gss.length == 0) {
            throw new SmbAuthException(auth.mechanismName() + " completed without a session key");
        }
        // Keys shorter than 16 bytes are zero-padded by copyOf. Longer ones are cut to 16 bytes,
        // and the full key is passed separately for ciphers that need it.
        byte[] sessionKey = Arrays.copyOf(gss, 16);
        byte[] fullKey = auth.fullSessionKey();
        SessionState st = new SessionState(dialect, sessionId);
        st.sessionKey = sessionKey;
        st.cipherId = cipherId;
        st.keys = Smb3Keys.derive(dialect, sessionKey, fullKey, frozenHash, cipherId);
        st.preauthHash = frozenHash;
        return st;
    }

    /**
     * Evaluates the {@code SMB2_SESSION_FLAG_IS_GUEST} / {@code IS_NULL} response flags, applies the
     * {@code allowGuestLogin} rules to a fallback (gated by {@link #fallbackRefused}), checks the final response's
     * signature for an authenticated session, and sets up encryption.
     *
     * <p>On the fallback path signing and encryption are forced off, since a guest or anonymous session has no
     * key to protect traffic with.
     *
     * @throws SmbAuthException when a fallback session is not allowed, or when signing or encryption are required
     *                          on one
     * @throws SmbException     when encryption is required yet unavailable
     */
    private void finishSession(SessionState st, Smb2SessionSetupResponse resp, SmbCredentials credentials)
            throws IOException {
        st.guest = resp.isGuest();
        st.anonymous = resp.isNull();

        // A fallback session is checked against three rules in order: a named user is always
        // refused, then allowGuestLogin must be set, then no signing or encryption requirement may
        // be present.
        if (st.guest || st.anonymous) {
            SmbAuthException refused = fallbackRefused(credentials, st.guest, st.anonymous, host);
            if (refused != null) {
                throw refused;
            }
            // This is reached only by credentials that name no user, such as guest or anonymous
            // logons.
            if (!config.allowGuestLogin()) {
                throw new SmbAuthException(host + " downgraded the logon for " + describe(credentials)
                        + " to " + (st.guest ? "guest" : "anonymous") + ", which this configuration does not allow");
            }
            // A caller who required signing or encryption must not get a weaker session than it asked for.
            if (config.signingRequired()) {
                throw new SmbAuthException("signing is required but " + host
                        + " established a " + (st.guest ? "guest" : "anonymous")
                        + " session, which cannot be signed");
            }
            if (config.encryptionRequired()) {
                throw new SmbAuthException("encryption is required but " + host
                        + " established a " + (st.guest ? "guest" : "anonymous")
                        + " session, which cannot be encrypted");
            }
            st.signing = false;
            st.signingRequired = false;
            st.encrypt = false;
            st.cipher = null;
            st.established = true;
            LOG.warn("{0} mapped {1} to a {2} session; it will be neither signed nor encrypted",
                    host, describe(credentials), st.guest ? "guest" : "null");
            return;
        }

        st.signing = signingInForce(credentials);
        st.signingRequired = signingRequiredFor(credentials);

        // The final response must be signed when the configuration requires signing, or when the session does
        // and the caller has not set allowUnsignedSessionSetup. A signature that is present is always verified.
        boolean mustBeSigned = config.signingRequired()
                || (st.signingRequired && !config.allowUnsignedSessionSetup());
        SignatureVerdict verdict = checkSignature(
                dialect, st.signingKey(), mustBeSigned,
                resp.header.isSigned(), resp.raw, 0, resp.raw.length);
        switch (verdict) {
            case MISMATCH -> throw new SmbProtocolException(
                    "the final SESSION_SETUP response from " + host + " carries a signature that does not verify");
            case UNSIGNED -> throw new SmbProtocolException(
                    "the final SESSION_SETUP response from " + host + " was not signed; an authenticated "
                    + "session must be established with a signature the client can verify");
            case UNVERIFIABLE -> throw new SmbProtocolException(
                    "the final SESSION_SETUP response from " + host + " is signed with a key this client could "
                    + "not derive, so the signature cannot be verified");
            default -> {
            }
        }
        // The verdict was OK, so an unsigned response reaching here was allowed to be unsigned. It
        // is logged, not refused.
        if (!resp.header.isSigned()) {
            if (st.signingRequired && config.allowUnsignedSessionSetup()) {
                LOG.warn("{0} requires signing yet left the final SESSION_SETUP response unsigned, which "
                        + "MS-SMB2 3.3.5.5.3 obliges it to sign; allowUnsignedSessionSetup is set, so the "
                        + "session continues" + (dialect == Smb2Dialect.SMB_3_1_1
                                ? " with its pre-authentication integrity chain unvalidated and a dialect or "
                                        + "cipher downgrade undetectable" : ""), host);
            }
            warnUnsignedSession();
        }

        st.cipher = st.cipherId == 0 ? null : Smb3Ciphers.forId(st.cipherId);
        boolean canEncrypt = st.cipher != null
                && st.keys != null
                && st.keys.encryptionKey != null
                && st.keys.decryptionKey != null;

        // With transport level security the message cipher is not used.
        st.encrypt = canEncrypt
                && config.encryptionEnabled()
                && !transportLevelSecurity
                && (resp.encryptData() || config.encryptionRequired());

        if (config.encryptionRequired() && !st.encrypt && !transportLevelSecurity) {
            throw new SmbException("encryption is required but no usable cipher was established for the session on "
                    + host);
        }
        // A server that sets EncryptData rejects plaintext requests, so going on without
        // encryption would fail on every later request.
        if (resp.encryptData() && !st.encrypt && !transportLevelSecurity) {
            // The server will not accept unencrypted requests on this session.
            throw new SmbException(host + " requires this session to be encrypted but no usable cipher was "
                    + "established" + (config.encryptionEnabled() ? "" : "; encryption is disabled in this configuration"));
        }
        st.established = true;
    }

    /**
     * Logs off a session whose final SESSION_SETUP has already been sent but which is being rejected. The LOGOFF
     * is signed with the session's key unless the session is guest or anonymous; failures are only logged.
     */
    private void discardSession(SessionState st) {
        if (st.sessionId == 0 || !transport.isConnected()) {
            return;
        }
        try {
            byte[] key = !st.guest && !st.anonymous ? st.signingKey() : null;
            transceive(new Smb2LogoffRequest(), st.sessionId, 0, key, null, null, "LOGOFF", LOGOFF_TIMEOUT_MS);
        } catch (IOException | RuntimeException e) {
            LOG.debug("could not log off the rejected session 0x{0} on {1}: {2}",
                    Long.toHexString(st.sessionId), host, String.valueOf(e));
        }
    }

    /**
     * Whether this session signs. An anonymous logon has nothing to sign with. Otherwise signing is on when the
     * configuration enables it or the server requires it.
     */
    private boolean signingInForce(SmbCredentials credentials) {
        if (unsignableIdentity(credentials)) {
            return false;
        }
        if (config.signingEnabled()) {
            return true;
        }
        if (!serverSigningRequired) {
            return false;
        }
        LOG.warn("{0} requires signing, so it is enabled for this session even though the configuration "
                + "asked for it to be off", host);
        return true;
    }

    /**
     * Whether signing is required on this session: the configuration asked for it, or the server mandated it.
     * Never for an anonymous logon.
     */
    private boolean signingRequiredFor(SmbCredentials credentials) {
        if (unsignableIdentity(credentials)) {
            return false;
        }
        return config.signingRequired() || serverSigningRequired;
    }

    /**
     * Verifies one response's signature against the session's signing key and reports what it found.
     *
     * <p>A signed response is verified whenever a key is held. Otherwise the response is accepted unless signing
     * is required, in which case it is reported as unsigned or, when signed without a key, as unverifiable.
     */
    static SignatureVerdict checkSignature(Smb2Dialect dialect, byte[] key, boolean required,
                                           boolean signed, byte[] pdu, int off, int len) {
        // With no signature or no key, only a signing requirement decides the verdict. A present
        // signature with a key is always verified, whether or not signing is required.
        if (!signed || key == null) {
            if (!required) {
                return SignatureVerdict.OK;
            }
            return signed ? SignatureVerdict.UNVERIFIABLE : SignatureVerdict.UNSIGNED;
        }
        return Smb2Signing.verify(dialect, key, pdu, off, len)
                ? SignatureVerdict.OK : SignatureVerdict.MISMATCH;
    }

    /**
     * Warns that the final SESSION_SETUP response was unsigned, so nothing authenticated the NEGOTIATE exchange.
     */
    private void warnUnsignedSession() {
        String remedy = " Set signingRequired(true) on the SmbConfig to refuse such a session.";
        if (dialect != null && dialect.supportsNegotiateContexts()) {
            LOG.warn("{0} left the final SESSION_SETUP response unsigned, and neither this configuration nor the "
                    + "server requires signing, so the SMB 3.1.1 pre-authentication "
                    + "integrity hash was never validated: the NEGOTIATE exchange that chose the dialect and "
                    + "the cipher is unauthenticated, and a downgrade of either would go undetected." + remedy, host);
        } else {
            LOG.warn("{0} left the final SESSION_SETUP response unsigned, and neither this configuration nor the "
                    + "server requires signing, so nothing authenticates the "
                    + "NEGOTIATE exchange that chose the dialect." + remedy, host);
        }
    }

    /** Whether this logon has no secret to sign with: an anonymous identity. */
    private static boolean unsignableIdentity(SmbCredentials c) {
        return c.isAnonymous();
    }

    /**
     * Whether the credentials name a real user: not anonymous, not the guest type, and a non-empty user name
     * other than "guest".
     */
    static boolean namesAUser(SmbCredentials c) {
        if (c == null || c.isAnonymous() || c.type() == SmbCredentials.Type.GUEST) {
            return false;
        }
        String user = c.username();
        return user != null && !user.isEmpty() && !user.equalsIgnoreCase("guest");
    }

    /**
     * The refusal for a guest or null session granted to credentials that name a user, or {@code null} when the
     * session is neither or the credentials name no user.
     */
    static SmbAuthException fallbackRefused(SmbCredentials c, boolean guest, boolean nullSession, String host) {
        // && binds tighter than ||: the condition means "neither guest nor null", or "the
        // credentials name no user".
        if (!guest && !nullSession || !namesAUser(c)) {
            return null;
        }
        return new SmbAuthException(host + " did not log " + describe(c) + " on: it gave a "
                + (guest ? "guest" : "null") + " session instead, which a named user is never allowed to fall "
                + "back to. Check the user name and password; on Samba, 'map to guest = Bad User' maps an unknown "
                + "user name to guest, and on Windows XP 'simple file sharing' maps every network logon to Guest");
    }

    /** How the requested logon is identified in a message that reports what was granted instead. */
    static String describe(SmbCredentials c) {
        String user = (c.username() == null || c.username().isEmpty()) ? "<anonymous>" : c.username();
        return (c.domain() == null || c.domain().isEmpty()) ? user : c.domain() + "/" + user;
    }

    // ----------------------------------------------------------------- exchanging with the server

    /**
     * Sends a request on a session, signed or encrypted as the session requires, and waits for its response.
     */
    Smb2Response send(Smb2Request req, SmbSession session, int treeId) throws IOException {
        return send(req, session, treeId, Smb2Command.name(req.header.command));
    }

    Smb2Response send(Smb2Request req, SmbSession session, int treeId, String operation) throws IOException {
        return send(req, session, treeId, operation, config.requestTimeoutMs());
    }

    Smb2Response send(Smb2Request req, SmbSession session, int treeId, String operation, long timeoutMs)
            throws IOException {
        return sendAsync(req, session, treeId, operation, timeoutMs).await();
    }

    /**
     * The asynchronous form: sends and returns before the response arrives, so a caller may keep several
     * requests in flight. Everything synchronous above is this and an {@link Exchange#await await}.
     */
    Exchange sendAsync(Smb2Request req, SmbSession session, int treeId, String operation) throws IOException {
        return sendAsync(req, session, treeId, operation, config.requestTimeoutMs());
    }

    Exchange sendAsync(Smb2Request req, SmbSession session, int treeId, String operation, long timeoutMs)
            throws IOException {
        requireNegotiated();
        // 12 = CANCEL
        if (req.header.command == 12) {
            throw new IllegalArgumentException("CANCEL has no response; use cancel(messageId)");
        }
        if (smb1 != null) {
            return smb1.sendAsync(req, session, treeId, operation, timeoutMs);
        }
        SessionState st = session == null ? null : sessions.get(session.sessionId());
        // A session object whose state was removed, for example after logoff, is reported as
        // STATUS_USER_SESSION_DELETED. The request is not sent unsigned.
        if (session != null && st == null) {
            // STATUS_USER_SESSION_DELETED
            throw new SmbSessionExpiredException(0xC0000203,
                    operation + " on a session that is no longer valid");
        }
        // Encrypted when the session encrypts everything or the tree requires it.
        boolean encrypt = st != null && st.canEncrypt()
                && (st.encrypt || st.encryptedTrees.contains(treeId));
        // An encrypted request is not signed as well.
        byte[] signingKey = encrypt || st == null || !st.signing ? null : st.signingKey();
        long sessionId = st == null ? 0 : st.sessionId;
        return transceiveAsync(req, sessionId, treeId, signingKey, encrypt ? st : null, null, operation, timeoutMs);
    }

    /**
     * How many chunks of {@code chunkSize} bytes can be kept in flight within the credit window, capped at
     * {@code configuredDepth}. Always at least 1.
     */
    int pipelineDepth(int configuredDepth, int chunkSize) {
        if (smb1 != null) return smb1.pipelineDepth(configuredDepth);
        int depth = Math.max(1, configuredDepth);
        if (depth == 1 || chunkSize <= 0) {
            return 1;
        }
        // This is the number of 64KB credit units one chunk needs, rounded up. A 65536-byte chunk
        // needs 1 and a 65537-byte chunk needs 2.
        int creditsPerChunk = (chunkSize - 1) / (64 * 1024) + 1;
        // Only credits beyond CREDIT_RESERVE go to the pipeline. With a high water of 512 and 1MB
        // chunks (16 credits each), usable is (512 - 32) / 16 = 30. Before the window grows, this
        // is zero or negative, and the result below falls back to 1.
        int usable = (creditHighWater - CREDIT_RESERVE) / creditsPerChunk;
        return Math.max(1, Math.min(depth, usable));
    }

    /** Sends and waits without a session, signing or encryption. */
    Smb2Response sendUnauthenticated(Smb2Request req) throws IOException {
        if (smb1 != null) {
            throw new SmbException(Smb2Command.name(req.header.command) + " has no SMB1 form");
        }
        // 12 = CANCEL
        if (req.header.command == 12) {
            throw new IllegalArgumentException("CANCEL has no response; use cancel(messageId)");
        }
        return transceive(req, 0, 0, null, null, null, Smb2Command.name(req.header.command),
                config.requestTimeoutMs());
    }

    private Smb2Response transceive(Smb2Request req, long sessionId, int treeId, byte[] signingKey,
                                    SessionState encryptWith, PreauthIntegrity preauth,
                                    String operation, long timeoutMs) throws IOException {
        return transceiveAsync(req, sessionId, treeId, signingKey, encryptWith, preauth,
                operation, timeoutMs).await();
    }

    /**
     * Assigns message ids and credits, registers the pending exchange, signs, hashes, encrypts and sends - and
     * returns before the response arrives.
     */
    private Exchange transceiveAsync(Smb2Request req, long sessionId, int treeId, byte[] signingKey,
                                     SessionState encryptWith, PreauthIntegrity preauth,
                                     String operation, long timeoutMs) throws IOException {
        checkAlive(operation);

        Smb2Header h = req.header;
        h.sessionId = sessionId;
        h.treeId = treeId;
        h.status = 0;
        h.flags &= ~8;       // clear SMB2_FLAGS_SIGNED
        Arrays.fill(h.signature, (byte) 0);
        if (req.isDfsOperation()) {
            // SMB2_FLAGS_DFS_OPERATIONS
            h.flags |= 0x10000000;
        }

        // CreditCharge is only used once the selected dialect supports multi-credit operations.
        Smb2Dialect d = dialect;
        int charge = d != null && d.supportsMultiCredit() ? req.creditCharge() : 0;
        // A dialect without multi-credit support sends CreditCharge 0, but the request still
        // consumes one MessageId and one permit. This keeps the id arithmetic and the permit count
        // in step.
        int units = Math.max(1, charge);
        acquireCredits(units, operation, timeoutMs);

        long messageId;
        Pending p;
        boolean sent = false;
        synchronized (idLock) {
            messageId = nextMessageId;
            // MessageIds advance by the number of credits charged, so a request charging 3 credits
            // at id 10 takes ids 10, 11 and 12 and the next request starts at 13. The increment
            // and the pending registration happen under idLock, so no other sender can take an id
            // inside that range.
            nextMessageId += units;
            h.creditCharge = charge;
            // Ask for enough credits to refill the window, and at least what this request costs.
            h.credits = Math.max(units, MAX_CREDITS - credits.availablePermits());
            h.messageId = messageId;
            p = new Pending(messageId, req, operation);
            pending.put(messageId, p);
        }

        try {
            Buf b = req.encode();
            byte[] wire = b.array();
            int len = b.limit();

            if (signingKey != null) {
                Smb2Signing.sign(d, signingKey, wire, 0, len);
            }
            if (preauth != null) {
                preauth.update(wire, 0, len);
            }
            if (SmbLog.traceEnabled()) {
                LOG.trace(">> {0} {1}{2}\n{3}", Smb2Command.name(req.header.command), h,
                        encryptWith != null ? " [encrypted]" : "", Hex.dump(wire, 0, len, 512));
            }

            if (encryptWith != null) {
                byte[] wrapped = encrypt(encryptWith, wire, len);
                transport.send(wrapped, 0, wrapped.length);
            } else {
                transport.send(wire, 0, len);
            }
            sent = true;
        } finally {
            // If encoding, signing or sending throws, the MessageId stays consumed but the credits
            // go back. The pending entry is removed so teardown does not fail a request that was
            // never sent.
            if (!sent) {
                // Nothing went out, so undo the registration and return the credits.
                pending.remove(messageId);
                credits.release(units);
            }
        }

        return new Exchange(this, p, timeoutMs);
    }

    private void acquireCredits(int units, String operation, long timeoutMs) throws IOException {
        try {
            if (!credits.tryAcquire(units, timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new SmbTimeoutException(operation + " waited " + timeoutMs
                        + " ms for " + units + " credit(s) from " + host + ':' + port
                        + "; only " + credits.availablePermits() + " are available");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SmbException("interrupted while waiting for credits to send " + operation, e);
        }
    }

    /**
     * Wraps an already-signed PDU in an SMB2_TRANSFORM_HEADER. The nonce is taken from the session's counter,
     * so each PDU gets a new one.
     */
    private byte[] encrypt(SessionState st, byte[] plaintext, int len) throws IOException {
        AeadCipher cipher = st.cipher;
        // Each encrypted PDU of a session takes a distinct counter value. Reusing a nonce under
        // the same key would break the AEAD cipher, so the counter must never be reset while the
        // keys live.
        long counter = st.nonceCounter.getAndIncrement();

        Smb2TransformHeader th = new Smb2TransformHeader();
        th.sessionId = st.sessionId;
        th.flags = 1;   // Encrypted
        th.originalMessageSize = len;
        th.nonce = new byte[16];
        // The counter goes into the first 8 nonce bytes in little-endian order. For example,
        // counter 1 gives nonce bytes 01 00 00 00 00 00 00 00 and zeros after that. It is then cut
        // to the cipher's own nonce length.
        for (int i = 0; i < 8; i++) {
            th.nonce[i] = (byte) (counter >>> (8 * i));
        }

        // The transform header is 52 bytes.
        byte[] out = new byte[52 + len];
        Buf hb = new Buf(52);
        th.encode(hb);
        System.arraycopy(hb.array(), 0, out, 0, 52);

        // The protocol id and signature (bytes 0..20) are outside the authenticated data.
        byte[] aad = Arrays.copyOfRange(out, 20, 52);
        byte[] nonce = Arrays.copyOf(th.nonce, cipher.nonceLength());
        byte[] tag = new byte[16];
        try {
            byte[] ciphertext = cipher.encrypt(st.keys.encryptionKey, nonce, aad, plaintext, 0, len, tag);
            System.arraycopy(ciphertext, 0, out, 52, len);
        } catch (GeneralSecurityException e) {
            throw new SmbException("failed to encrypt a PDU for " + host + " with " + cipher.name(), e);
        }
        // The tag goes into the Signature field at bytes 4 to 20, after the AAD was copied. It
        // therefore never covers itself.
        System.arraycopy(tag, 0, out, 4, tag.length);
        return out;
    }

    /**
     * Sends CANCEL for {@code messageId} and leaves the original request registered, since the server still
     * answers it. Over SMB1 the wait is abandoned instead.
     */
    void cancel(long messageId) throws IOException {
        Pending p = pending.get(messageId);
        if (p == null) {
            return; // Already answered; there is nothing left to cancel.
        }
        if (smb1 != null) {
            smb1.abandon(p);
            return;
        }
        sendCancel(p);
    }

    /** Builds and sends one CANCEL for {@code p}. */
    private void sendCancel(Pending p) throws IOException {
        SessionState st = sessions.get(p.request.header.sessionId);

        Smb2CancelRequest cancel = new Smb2CancelRequest();
        Smb2Header h = cancel.header;
        h.messageId = p.messageId;
        h.sessionId = p.request.header.sessionId;
        // CANCEL uses the cancelled request's MessageId, consumes no credits and gets no response.
        // That is why it bypasses transceiveAsync and acquires no permits.
        h.creditCharge = 0;
        h.credits = 0;
        // Once an interim has supplied an AsyncId, the CANCEL must target it by AsyncId. Before
        // that, it is matched by MessageId and TreeId.
        long asyncId = p.asyncId();
        if (asyncId != 0) {
            // Identified by AsyncId (SMB2_FLAGS_ASYNC_COMMAND); the TreeId is not set because the two share a field.
            h.flags |= 2;
            h.asyncId = asyncId;
        } else {
            h.treeId = p.request.header.treeId;
        }

        boolean encrypt = st != null && st.canEncrypt()
                && (st.encrypt || st.encryptedTrees.contains(p.request.header.treeId));

        Buf b = cancel.encode();
        byte[] wire = b.array();
        int len = b.limit();
        if (!encrypt && st != null && st.signing && st.signingKey() != null) {
            Smb2Signing.sign(dialect, st.signingKey(), wire, 0, len);
        }
        if (encrypt) {
            byte[] wrapped = encrypt(st, wire, len);
            transport.send(wrapped, 0, wrapped.length);
        } else {
            transport.send(wire, 0, len);
        }
    }

    /**
     * Cancels a request the caller has stopped waiting for, logging rather than throwing any failure.
     */
    private void cancelQuietly(Pending p) {
        if (smb1 != null) {
            smb1.abandon(p);
            return;
        }
        if (!transport.isConnected()) {
            return;
        }
        try {
            sendCancel(p);
        } catch (IOException | RuntimeException e) {
            LOG.debug("could not cancel {0} on {1}:{2}: {3}", p.operation, host, port, String.valueOf(e));
        }
    }

    // --------------------------------------------------------------------------------------- receiving

    /**
     * Handles one inbound PDU: decrypts a transform, checks it is SMB2 and protected as required, matches it to
     * its request, grants its credits, and completes the waiter.
     */
    private void receive(byte[] pdu) throws IOException {
        boolean wasEncrypted = Smb2TransformHeader.isTransformed(pdu);
        byte[] plain = wasEncrypted ? decrypt(pdu) : pdu;
        // A null result means the frame was for a session that is already gone. It is dropped
        // without failing the connection.
        if (plain == null) {
            return;
        }
        if (!Smb2Header.looksLikeSmb2(plain)) {
            throw new SmbProtocolException("received a " + plain.length + "-byte frame from " + host
                    + " that is neither an SMB2 header nor a transform header");
        }

        Buf b = new Buf(plain);
        Smb2Header h = Smb2Header.decode(b);
        if (SmbLog.traceEnabled()) {
            LOG.trace("<< {0} {1}{2}\n{3}", Smb2Command.name(h.command), h,
                    wasEncrypted ? " [was encrypted]" : "", Hex.dump(plain, 0, plain.length, 512));
        }

        // Checked against the session the response names, not whichever request is pending.
        checkProtection(h, plain, wasEncrypted);

        // Checked after checkProtection, so an unsolicited notification that names a session still
        // has to meet that session's protection rules.
        if (h.messageId == OPLOCK_BREAK_MESSAGE_ID) {
            // Unsolicited notifications are not handled.
            LOG.debug("ignoring an unsolicited {0} notification from {1}:{2}", Smb2Command.name(h.command), host, port);
            return;
        }

        // An async interim (STATUS_PENDING with an AsyncId) is not the response: the same MessageId stays
        // outstanding until the final one arrives.
        boolean interim = h.status == 0x103 && h.isAsync();
        // Only a final response removes the entry. An interim leaves it in place so the final
        // response, which carries the same MessageId, can still be matched to it.
        Pending p = interim ? pending.get(h.messageId) : pending.remove(h.messageId);
        // Credits are granted whether or not anything is waiting, interim responses included.
        grantCredits(h.credits, p != null);
        if (p == null) {
            LOG.debug("dropping an unmatched {0} response from {1}:{2} for message id {3}",
                    Smb2Command.name(h.command), host, port, h.messageId);
            return;
        }
        if (interim) {
            p.interim(h.asyncId);
            return;
        }
        deliver(p, h, plain, b);
    }

    /**
     * Enforces encryption and signing on an inbound response for an established session.
     *
     * <ul>
     *   <li>A response for a session or tree that encrypts must arrive encrypted, unless its status is one of
     *       the exempt ones.</li>
     *   <li>An unencrypted response for an authenticated (not guest or anonymous) session has its signature
     *       checked, except for an async interim response.</li>
     * </ul>
     */
    private void checkProtection(Smb2Header h, byte[] plain, boolean wasEncrypted) throws SmbException {
        if (h.sessionId == 0 || h.messageId == OPLOCK_BREAK_MESSAGE_ID) {
            return;
        }
        // Exempt statuses are skipped before the session lookup. The session or share they report
        // may no longer be able to protect its replies.
        if (unprotectedStatus(h.status)) {
            return;
        }
        SessionState st = sessions.get(h.sessionId);
        // A session that is still in setup is not yet established, so responses to its
        // SESSION_SETUP legs pass through here unchecked. finishSession checks the final one
        // itself.
        if (st == null || !st.established) {
            // Unknown session: nothing to enforce, and nothing to verify against anyway.
            return;
        }

        // An encrypted session or tree that answers in plaintext is treated as a protocol error,
        // because it could be a stripped or injected response.
        if (!wasEncrypted && (st.encrypt || st.encryptedTrees.contains(h.treeId))) {
            throw new SmbProtocolException(String.format(
                    "%s sent a plaintext %s response on session 0x%016X, which requires encryption",
                    host, Smb2Command.name(h.command), h.sessionId));
        }

        // A decrypted response was already authenticated by its AEAD tag, and fallback sessions
        // hold no key, so neither is checked for a signature.
        if (wasEncrypted || st.guest || st.anonymous) {
            return;
        }
        // STATUS_PENDING on an async interim
        if (h.status == 0x103 && h.isAsync()) {
            return;
        }

        switch (checkSignature(dialect, st.signingKey(), st.signingRequired, h.isSigned(), plain, 0, plain.length)) {
            case MISMATCH -> throw new SmbProtocolException(String.format(
                    "signature mismatch on a %s response from %s (message id %d, session 0x%016X)",
                    Smb2Command.name(h.command), host, h.messageId, h.sessionId));
            case UNSIGNED -> throw new SmbProtocolException(String.format(
                    "%s sent an unsigned %s response on session 0x%016X, which requires signing (message id %d)",
                    host, Smb2Command.name(h.command), h.sessionId, h.messageId));
            case UNVERIFIABLE -> throw new SmbProtocolException(String.format(
                    "%s signed a %s response on session 0x%016X with a key this client does not hold (message id %d)",
                    host, Smb2Command.name(h.command), h.sessionId, h.messageId));
            default -> {
            }
        }
    }

    /**
     * Whether a status is exempt from the protection checks: the session or share is already gone, so the
     * server may no longer be able to protect the response.
     */
    private static boolean unprotectedStatus(int status) {
        return status == 0xC0000203       // STATUS_USER_SESSION_DELETED
                || status == 0xC00000C9   // STATUS_NETWORK_NAME_DELETED
                || status == 0xC000035C;  // STATUS_NETWORK_SESSION_EXPIRED
    }

    /**
     * Adds the granted credits to the connection's window. A grant of zero is legitimate; it is only warned
     * about when a matched response leaves no credits at all.
     */
    private void grantCredits(int granted, boolean matched) {
        if (granted <= 0) {
            if (matched && credits.availablePermits() == 0) {
                LOG.warn("{0}:{1} granted 0 credits while none were left; the send window is stalled until "
                        + "the server grants more", host, port);
            }
            return;
        }
        credits.release(granted);
        int now = credits.availablePermits();
        if (now > creditHighWater) {
            creditHighWater = now;
        }
    }

    /**
     * Completes a request from its response. A non-zero status fails the request unless the response type
     * decodes its body on that status; otherwise the error body is read for logging only.
     */
    private void deliver(Pending p, Smb2Header h, byte[] plain, Buf b) {
        int status = h.status;
        Smb2Response resp = p.request.createResponse();
        if (resp == null) {
            LOG.warn("{0} expects no response but one arrived from {1}", p.operation, host);
            return;
        }
        copyHeader(h, resp.header);
        resp.raw = plain;

        if (status != 0 && !resp.decodesOnStatus(status)) {
            Smb2ErrorResponse error = new Smb2ErrorResponse(h.command);
            copyHeader(h, error.header);
            error.raw = plain;
            try {
                b.position(64);   // past the SMB2 header
                error.decodeBody(b);
                if (error.errorData.length > 0) {
                    LOG.debug("{0} failed on {1} with {2} and {3} bytes of error data",
                            p.operation, host, NtStatus.name(status), error.errorData.length);
                }
            } catch (RuntimeException e) {
                // The header already says what happened; do not lose that to a body we could not read.
                LOG.debug("ignoring an undecodable ERROR body from {0}: {1}", host, String.valueOf(e));
            }
            p.fail(SmbException.forStatus(status, p.operation));
            return;
        }

        try {
            b.position(64);   // past the SMB2 header
            resp.decodeBody(b);
        } catch (RuntimeException e) {
            p.fail(new SmbProtocolException("could not decode the " + p.operation + " response from " + host, e));
            return;
        }
        p.complete(resp);
    }

    /** Copies every field of a decoded header into a response's header. */
    private static void copyHeader(Smb2Header from, Smb2Header to) {
        to.creditCharge = from.creditCharge;
        to.status = from.status;
        to.command = from.command;
        to.credits = from.credits;
        to.flags = from.flags;
        to.nextCommand = from.nextCommand;
        to.messageId = from.messageId;
        to.asyncId = from.asyncId;
        to.treeId = from.treeId;
        to.sessionId = from.sessionId;
        to.signature = from.signature;
    }

    /**
     * Decrypts an SMB2_TRANSFORM_HEADER frame. Returns {@code null} when the session is already gone, so that a
     * late frame for a closed session does not tear the connection down.
     */
    private byte[] decrypt(byte[] pdu) throws IOException {
        // The transform header is 52 bytes.
        if (pdu.length < 52) {
            throw new SmbProtocolException("truncated transform header from " + host + ": " + pdu.length + " bytes");
        }
        Smb2TransformHeader th = Smb2TransformHeader.decode(new Buf(pdu));

        SessionState st = sessions.get(th.sessionId);
        if (st == null) {
            LOG.debug("discarding an encrypted PDU from {0}:{1} for session 0x{2}, which is gone",
                    host, port, Long.toHexString(th.sessionId));
            return null;
        }
        if (!st.canEncrypt()) {
            throw new SmbProtocolException(String.format(
                    "%s sent an encrypted PDU for session 0x%016X, which negotiated no cipher",
                    host, th.sessionId));
        }

        // The frame is at least 52 bytes, so the ciphertext length is never negative. It may be
        // zero.
        int cipherTextLength = pdu.length - 52;
        byte[] aad = Arrays.copyOfRange(pdu, 20, 52);
        byte[] nonce = Arrays.copyOf(th.nonce, st.cipher.nonceLength());
        byte[] plain;
        try {
            plain = st.cipher.decrypt(st.keys.decryptionKey, nonce, aad,
                    pdu, 52, cipherTextLength, th.signature);
        } catch (GeneralSecurityException e) {
            throw new SmbProtocolException("the authentication tag on an encrypted PDU from " + host + " did not verify", e);
        }
        // The declared size is checked after authentication succeeds. A mismatch means the header
        // and the payload disagree, even though both were authenticated.
        if (th.originalMessageSize != plain.length) {
            throw new SmbProtocolException(host + " declared an OriginalMessageSize of " + th.originalMessageSize
                    + " but the plaintext is " + plain.length + " bytes");
        }
        return plain;
    }

    // --------------------------------------------------------------------- tree bookkeeping for encryption

    /** Records whether a tree of a session requires encryption. */
    void treeEncryption(long sessionId, int treeId, boolean required) {
        SessionState st = sessions.get(sessionId);
        if (st == null) {
            return;
        }
        if (required) {
            st.encryptedTrees.add(treeId);
        } else {
            st.encryptedTrees.remove(treeId);
        }
    }

    void treeDisconnected(long sessionId, int treeId) {
        SessionState st = sessions.get(sessionId);
        if (st != null) {
            st.encryptedTrees.remove(treeId);
        }
    }

    /** Whether a session has the key material to encrypt at all. */
    boolean sessionCanEncrypt(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.canEncrypt();
    }

    void sessionClosed(long sessionId) {
        sessions.remove(sessionId);
    }

    /** Whether a session encrypts all its traffic. */
    boolean sessionEncrypts(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.encrypt;
    }

    /** Whether a session signs its traffic. */
    boolean sessionSigns(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.signing;
    }

    /** Whether a session fell back to guest - {@code SMB2_SESSION_FLAG_IS_GUEST}. */
    boolean sessionIsGuest(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.guest;
    }

    /** Whether a session fell back to anonymous - {@code SMB2_SESSION_FLAG_IS_NULL}. */
    boolean sessionIsAnonymous(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.anonymous;
    }

    /** A copy of a session's application key, or null when there is none. */
    byte[] sessionApplicationKey(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st == null || st.keys == null || st.keys.applicationKey == null
                ? null : st.keys.applicationKey.clone();
    }

    // ----------------------------------------------------------------------- the SMB1 engine's seams

    /**
     * {@link Smb1Engine} shares this class's MessageId, pending-request and teardown machinery rather than
     * duplicating it; these package-private methods are how it reaches them.
     */
    long smb1NextMessageId() {
        synchronized (idLock) {
            // SMB1 takes one id per request with no credit charge, under the same lock as the SMB2
            // path.
            return nextMessageId++;
        }
    }

    /** Creates an exchange, registering it in the pending map only when {@code tracked}. */
    Pending smb1Pending(long messageId, Smb2Request req, String operation, boolean tracked) {
        Pending p = new Pending(messageId, req, operation);
        if (tracked) {
            pending.put(messageId, p);
        }
        return p;
    }

    void smb1Forget(long messageId) {
        pending.remove(messageId);
    }

    Exchange smb1Exchange(Pending p, long timeoutMs) {
        return new Exchange(this, p, timeoutMs);
    }

    void smb1CheckAlive(String operation) throws IOException {
        checkAlive(operation);
    }

    /** Whether this connection holds the given session. */
    boolean hasSession(long sessionId) {
        return sessions.containsKey(sessionId);
    }

    /**
     * Records the result of an SMB1 negotiation in this connection's SMB2-shaped state.
     */
    void smb1Negotiated(byte[] guid, int smb2Capabilities, boolean signingEnabled, boolean signingRequired,
                        int readSize, int writeSize, int transactSize, byte[] securityBlob) {
        dialect = Smb2Dialect.SMB_1;
        serverGuid = guid.clone();
        serverCapabilities = smb2Capabilities;
        serverSigningEnabled = signingEnabled;
        serverSigningRequired = signingRequired;
        cipherId = 0;

        maxReadSize = readSize;
        maxWriteSize = writeSize;
        maxTransactSize = transactSize;

        negotiateToken = securityBlob == null ? new byte[0] : securityBlob.clone();
        negotiated = true;
    }

    /** Registers a session the SMB1 engine established. */
    SmbSession smb1SessionEstablished(SessionState st, int sessionFlags) {
        // SMB1 sessions are entered without passing finishSession here, so their protection flags
        // come from the SMB1 engine.
        sessions.put(st.sessionId, st);
        return new SmbSession(this, st.sessionId, sessionFlags);
    }

    /** Logs every live session off, best-effort, then closes the connection and fails anything still pending. */
    @Override
    public void close() {
        if (!closing.compareAndSet(false, true)) {
            return;
        }
        logoffAll();
        dead = true;
        transport.close();
        failAll(null);
        sessions.clear();
    }

    /**
     * Best-effort LOGOFF for every live session before the connection drops. Each LOGOFF is bounded by
     * {@link #LOGOFF_TIMEOUT_MS}, and a failure is only logged.
     */
    private void logoffAll() {
        // A connection already dead or disconnected skips logoff. failAll and the transport close
        // in close still run.
        if (dead || !transport.isConnected()) {
            return;
        }
        if (smb1 != null) {
            for (SessionState st : new ArrayList<>(sessions.values())) {
                smb1.logoffQuietly(st.sessionId);
                // A session is removed whether or not its logoff succeeded.
                sessions.remove(st.sessionId);
            }
            return;
        }
        List<SessionState> live = new ArrayList<>(sessions.values());
        for (SessionState st : live) {
            try {
                // Encrypted when the session encrypts everything, otherwise signed when it signs.
                boolean encrypt = st.canEncrypt() && st.encrypt;
                byte[] key = !encrypt && st.signing ? st.signingKey() : null;
                transceive(new Smb2LogoffRequest(), st.sessionId, 0, key,
                        encrypt ? st : null, null, "LOGOFF", LOGOFF_TIMEOUT_MS);
            } catch (IOException | RuntimeException e) {
                LOG.debug("LOGOFF of session 0x{0} on {1} failed during teardown: {2}",
                        Long.toHexString(st.sessionId), host, String.valueOf(e));
            }
            sessions.remove(st.sessionId);
        }
    }

    /** The bound on a LOGOFF sent during teardown. */
    static long teardownTimeoutMs() {
        return LOGOFF_TIMEOUT_MS;
    }

    /**
     * Marks the connection dead after a teardown operation timed out, so the remaining teardown steps do not
     * each wait out their own timeout.
     */
    void teardownTimedOut(String operation, SmbTimeoutException cause) {
        if (dead) {
            return;
        }
        LOG.warn("{0} to {1}:{2} timed out; treating the connection as dead so the remaining teardown does not "
                + "stall as well", operation, host, port);
        // dead is set before failAll, so threads woken by the released credits see it in
        // checkAlive.
        dead = true;
        deadCause = cause;
        failAll(cause);
        transport.close();
    }

    /** The transport went down: mark the connection dead and fail every waiter. */
    private void transportDown(Throwable cause) {
        dead = true;
        if (cause != null) {
            deadCause = cause;
        }
        failAll(cause);
    }

    /**
     * A receive failure leaves the PDU stream unusable, so the connection is torn down and every waiter failed.
     */
    private void fatal(Throwable cause) {
        // Only the first fatal error is logged and recorded. Later errors from the same broken
        // stream return early.
        if (dead) {
            return;
        }
        LOG.error("tearing down the connection to " + host + ':' + port, cause);
        dead = true;
        deadCause = cause;
        failAll(cause);
        transport.close();
    }

    private void failAll(Throwable cause) {
        for (Long id : new ArrayList<>(pending.keySet())) {
            Pending p = pending.remove(id);
            if (p != null) {
                p.fail(disconnected(p.operation, cause));
            }
        }
        // Unblock anyone waiting on credits, so they fail through checkAlive instead of sitting out a timeout.
        credits.release(MAX_CREDITS);
        Smb1Engine engine = smb1;
        if (engine != null) {
            engine.connectionFailed(cause);
        }
    }

    /** The error a pending operation meets when the connection under it goes away. */
    private IOException disconnected(String operation, Throwable cause) {
        String base = operation + " failed: the connection to " + host + ':' + port + " closed";
        return cause == null ? new SmbException(base) : new SmbException(base, cause);
    }

    private void requireNegotiated() throws IOException {
        if (!negotiated) {
            throw new SmbException("the connection to " + host + ':' + port + " has not negotiated yet");
        }
        checkAlive("request");
    }

    private void checkAlive(String operation) throws IOException {
        if (dead) {
            throw disconnected(operation, deadCause);
        }
    }

    @Override
    public String toString() {
        Smb2Dialect d = dialect;
        return "SmbConnection[" + host + ':' + port
                + (d == null ? " unnegotiated" : " " + d)
                + (dead ? " closed" : "")
                + " sessions=" + sessions.size()
                + " credits=" + credits.availablePermits() + "]";
    }

    // ----------------------------------------------------------------------------------- inner types

    /** Per-session keys, dialect and how the session's traffic is protected. */
    static final class SessionState {
        final Smb2Dialect dialect;
        volatile long sessionId;
        /** The session key, truncated to 16 bytes; the signing key for dialects before SMB 3. */
        byte[] sessionKey;
        /** The keys derived from the session key. */
        Smb3Keys keys;
        AeadCipher cipher;
        int cipherId;
        /** The pre-auth hash the keys were derived with, or null. */
        byte[] preauthHash;
        /** Trees whose traffic must be encrypted. */
        final Set<Integer> encryptedTrees = ConcurrentHashMap.newKeySet();

        volatile boolean signing;
        /** Signing is mandatory on this session. */
        volatile boolean signingRequired;
        volatile boolean encrypt;
        volatile boolean established;
        /** Guest and anonymous sessions are neither signed nor encrypted. */
        volatile boolean guest;
        volatile boolean anonymous;

        /** Supplies the first 8 bytes of each transform nonce; the rest stays zero. */
        final AtomicLong nonceCounter = new AtomicLong();

        SessionState(Smb2Dialect dialect, long sessionId) {
            this.dialect = dialect;
            this.sessionId = sessionId;
        }

        /**
         * The key a PDU signs with: the derived signing key under SMB 3, the session key before it.
         */
        byte[] signingKey() {
            // Before SMB 3 the truncated session key signs directly. Under SMB 3, a session
            // without derived keys has no signing key, and null means unsigned.
            return dialect == null || !dialect.isSmb3() ? sessionKey : keys == null ? null : keys.signingKey;
        }

        /** Whether there is enough key material to encrypt at all. Whether to is a separate decision. */
        boolean canEncrypt() {
            return cipher != null && keys != null && keys.encryptionKey != null && keys.decryptionKey != null;
        }
    }

    /** Forwards what the transport reports to the connection's receive and teardown paths. */
    private final class Reader implements SmbTransport.Listener {
        @Override
        public void onPacket(byte[] pdu) {
            try {
                Smb1Engine engine = smb1;
                if (engine != null) engine.receive(pdu); else receive(pdu);
            } catch (Throwable t) {
                // Any exception from receive, including a protocol error, tears down the whole
                // connection, because the stream position is no longer trusted.
                fatal(t);
            }
        }

        @Override
        public void onDisconnect(Throwable cause) {
            transportDown(cause);
        }
    }

    /** One outstanding request, completed by the reader or failed by connection teardown. */
    static final class Pending {
        final long messageId;
        final Smb2Request request;
        final String operation;

        private final Object monitor = new Object();
        private Smb2Response response;
        private IOException failure;
        private boolean done;
        /** Interim responses received; each restarts the wait. */
        private int interims;
        /** The AsyncId of the latest interim, which names this operation for CANCEL. */
        private long asyncId;

        Pending(long messageId, Smb2Request request, String operation) {
            this.messageId = messageId;
            this.request = request;
            this.operation = operation;
        }

        /** The server-assigned AsyncId, or 0 until an interim response arrives. */
        long asyncId() {
            synchronized (monitor) {
                return asyncId;
            }
        }

        void complete(Smb2Response r) {
            synchronized (monitor) {
                // complete and fail are first-wins. A teardown that races a late response can
                // leave only one outcome.
                if (done) {
                    return;
                }
                response = r;
                done = true;
                monitor.notifyAll();
            }
        }

        void fail(IOException e) {
            synchronized (monitor) {
                if (done) {
                    return; // The first outcome wins
                }
                failure = e;
                done = true;
                monitor.notifyAll();
            }
        }

        /**
         * Records an interim STATUS_PENDING and restarts the caller's deadline.
         */
        void interim(long asyncId) {
            synchronized (monitor) {
                if (done) {
                    return;
                }
                this.asyncId = asyncId;
                interims++;
                monitor.notifyAll();
            }
        }

        /**
         * Waits for the final response, with {@code timeoutMs} of patience from now and from the arrival of every
         * interim response. Returns null on timeout.
         */
        Smb2Response await(long timeoutMs) throws IOException {
            synchronized (monitor) {
                long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
                int seen = interims;
                while (!done) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0) {
                        return null;
                    }
                    try {
                        // The wait is at least 1 ms. Between 0 and 999,999 ns remaining would
                        // otherwise give wait(0), which blocks with no time limit.
                        monitor.wait(Math.max(1, left / 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new SmbException("interrupted while waiting for " + operation, e);
                    }
                    // Each interim resets the deadline to a full timeoutMs from the moment this
                    // thread notices it. A long operation can therefore wait as long as the server
                    // keeps sending interims.
                    if (interims != seen) {
                        seen = interims;
                        deadline = System.nanoTime() + timeoutMs * 1_000_000L;
                    }
                }
                if (failure != null) {
                    throw failure;
                }
                return response;
            }
        }
    }

    /**
     * An in-flight request whose response has not been collected yet, returned by {@link #sendAsync}.
     *
     * <p>{@link #await} may be called any number of times and returns the same outcome every time - including
     * the same exception, thrown again - rather than waiting again.
     */
    static final class Exchange {
        private final SmbConnection connection;
        private final Pending pending;
        private final long timeoutMs;
        private Smb2Response response;
        private Throwable failure;
        private boolean collected;

        Exchange(SmbConnection connection, Pending pending, long timeoutMs) {
            this.connection = connection;
            this.pending = pending;
            this.timeoutMs = timeoutMs;
        }

        /**
         * The outcome is cached, so a second await does not wait again or send a second CANCEL
         * after a timeout.
         */
        Smb2Response await() throws IOException {
            if (!collected) {
                collected = true;
                try {
                    response = collect();
                } catch (IOException | RuntimeException e) {
                    failure = e;
                }
            }
            if (failure instanceof IOException ioe) {
                throw ioe;
            }
            if (failure instanceof RuntimeException re) {
                throw re;
            }
            return response;
        }

        private Smb2Response collect() throws IOException {
            Smb2Response resp = pending.await(timeoutMs);
            if (resp != null) {
                return resp;
            }
            // Timed out: stop tracking the request and ask the server to cancel it.
            connection.pending.remove(pending.messageId);
            connection.cancelQuietly(pending);
            throw new SmbTimeoutException(pending.operation + " to " + connection.host + ':' + connection.port
                    + " did not complete within " + timeoutMs + " ms");
        }
    }
}
