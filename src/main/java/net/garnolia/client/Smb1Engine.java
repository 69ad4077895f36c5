package net.garnolia.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.auth.Authenticator;
import net.garnolia.client.auth.Authenticators;
import net.garnolia.client.smb1.Smb1Builder;
import net.garnolia.client.smb1.Smb1Exception;
import net.garnolia.client.smb1.Smb1InfoLevels;
import net.garnolia.client.smb1.Smb1Reply;
import net.garnolia.client.smb1.Smb1Signing;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2FlushRequest;
import net.garnolia.client.smb2.Smb2Header;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2QueryDirectoryRequest;
import net.garnolia.client.smb2.Smb2QueryDirectoryResponse;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2QueryInfoResponse;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2TreeConnectRequest;
import net.garnolia.client.smb2.Smb2TreeConnectResponse;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.smb2.Smb2WriteResponse;
import net.garnolia.client.smb2.info.FileDirectoryEntry;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.FileTimes;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;

/**
 * Drives one connection to an SMB1/CIFS server, and presents the result to
 * the rest of the library as SMB2 request and response objects.
 *
 * <p>Every request is translated into its SMB1 counterpart, sent under a MID
 * of its own, signed if the session signs, and its reply converted back into
 * the SMB2-shaped response the caller expects. The number of requests in
 * flight is held to the server's MaxMpxCount.
 */
final class Smb1Engine {

    private static final SmbLog LOG = SmbLog.of(Smb1Engine.class);

    /** Maximum bytes in one large {@code READ_ANDX}/{@code WRITE_ANDX} data block. */
    static final int LARGE_IO_CHUNK = 0xF000;

    /** The largest buffer size this client deals in. */
    private static final int CLIENT_MAX_BUFFER = 0xFFFF;

    /**
     * Taken off {@code MaxBufferSize} to leave room for the header and the
     * fixed part of a message.
     */
    private static final int MESSAGE_OVERHEAD = 512;

    /**
     * A defensive cap on the round trips within one SESSION_SETUP_ANDX
     * conversation.
     */
    private static final int MAX_SESSION_SETUP_LEGS = 16;

    /** Entries requested per FIND_FIRST2 or FIND_NEXT2. */
    private static final int FIND_SEARCH_COUNT = 1024;

    /** FILE_ALL_ACCESS, the MaximalAccess reported when the server gives none. */
    private static final int FULL_ACCESS = 0x001F01FF;

    /** The write mode for named pipes: {@code SMB_WMODE_MESSAGE_START}. */
    private static final int WRITE_MODE_MESSAGE_START = 0x0008;

    private final SmbConnection conn;

    private final SmbConfig config;

    private final SmbTransport transport;

    private final String host;

    private final int port;

    /** The random PID every message carries. */
    private final int pid;

    private final ConcurrentHashMap<Integer, Call> calls = new ConcurrentHashMap<>();

    private final AtomicInteger midCounter = new AtomicInteger(1);

    /** Serialises a signed sending with the assignment of its sequence. */
    private final Object sendLock = new Object();

    /** The signing key, once the final SESSION_SETUP_ANDX leg has verified. */
    private volatile byte[] signingKey;

    /** The next sending sequence; the sequence of a response is one above it. */
    private long nextSendSequence;

    /**
     * Outstanding request slots. Acquired in {@link #open} before a MID is
     * assigned, so the server's MaxMpxCount is never exceeded.
     */
    private volatile Semaphore mpx = new Semaphore(1);

    private volatile int maxMpx = 1;

    private volatile int capabilities;

    private volatile int securityMode;

    private volatile long serverMaxBuffer;

    private volatile long negotiateSessionKey;

    private volatile byte[] securityBlob = new byte[0];

    private volatile int readChunk = 4096;

    private volatile int writeChunk = 4096;

    private volatile int transactChunk = 4096;

    private final ConcurrentHashMap<Long, Handle> handles = new ConcurrentHashMap<>();

    private final AtomicLong handleSerial = new AtomicLong(1);

    Smb1Engine(SmbConnection conn, SmbConfig config, SmbTransport transport,
            String host, int port) {
        this.conn = conn;
        this.config = config;
        this.transport = transport;
        this.host = host;
        this.port = port;
        // The PID is random and lies between 1 and 65,534, so it is never 0 and never 0xFFFF.
        this.pid = 1 + new SecureRandom().nextInt(0xFFFE);
    }

    /**
     * Perform the SMB1 negotiation: offer only {@code NT LM 0.12}, and take
     * the server's request limit, buffer sizes, capabilities and signing mode.
     */
    void negotiate() throws IOException {
        if (config.encryptionRequired()) {
            throw new SmbException("encryption is required, but SMB1 has no encryption; " +
                    "SMB1 can only be used with encryption not required");
        }

        Smb1Reply r = call("NEGOTIATE",
                config.requestTimeoutMs(),
                mid -> {
                    Smb1Builder b = builder(0x72, 0, 0, mid, 0);
                    b.beginBytes();
                    b.buf().writeByte(0x02);
                    b.asciiZ("NT LM 0.12");
                    return b.finish();
                });

        if (!r.succeeded()) {
            throw SmbException.forStatus(r.status, "NEGOTIATE with " + host);
        }
        // In a one-word reply, the value 0xFFFF as the dialect index means that none of the
        // offered dialects was accepted.
        if (r.wordCount == 1 && r.word(0) == 0xFFFF) {
            throw new SmbException(host + " refused the NT LM 0.12" +
                    " dialect, the only SMB1 dialect this client speaks");
        }
        if (r.wordCount != 17) {
            throw new SmbProtocolException(host + " answered NEGOTIATE with " +
                    r.wordCount + " parameter words; NT LM 0.12 has 17");
        }

        int w = r.wordsOffset;
        this.securityMode = r.readUByte(w + 2);
        // A MaxMpxCount of zero is raised to one, so the semaphore always has at least one permit.
        this.maxMpx = Math.max(1, r.readUShort(w + 3));
        this.serverMaxBuffer = r.readUInt(w + 7);
        this.negotiateSessionKey = r.readUInt(w + 15);
        this.capabilities = (int) r.readUInt(w + 19);

        // SESSION_SETUP_ANDX is only sent in its extended-security form.
        if ((capabilities & 0x80000000) == 0) {
            throw new SmbException(host + " does not support SMB1 extended security, " +
                    "which this client needs to authenticate with NTLMv2 or Kerberos");
        }
        // NT SMBs (0x10) and Unicode (0x04) are both needed.
        if ((capabilities & 0x10) == 0
                || (capabilities & 4) == 0) {
            throw new SmbException(host + " does not offer NT SMBs with Unicode, " +
                    "which this client needs for NT_CREATE_ANDX and long file names");
        }
        if (r.byteCount < 16) {
            throw new SmbProtocolException(host + " sent an extended-security NEGOTIATE " +
                    "response without a server GUID");
        }

        // In the extended-security form, the byte block is the 16-byte server GUID followed by the
        // security blob. That is why there must be at least 16 bytes.
        byte[] guid = r.slice(r.bytesOffset, 16);
        this.securityBlob = r.slice(r.bytesOffset + 16, r.byteCount - 16);

        boolean largeRead = (capabilities & 0x4000) != 0;
        boolean largeWrite = (capabilities & 0x8000) != 0;

        // Worked example: a MaxBufferSize of 16,644 gives 16,644 - 512 = 16,132. Any value above
        // 65,535 is first limited to 65,535, giving 65,023. The result is never less than 1,024,
        // even for a tiny or zero buffer.
        int plain = (int) Math.max(1024,
                Math.min(serverMaxBuffer, CLIENT_MAX_BUFFER) - MESSAGE_OVERHEAD);
        // With the large READ_ANDX capability, a chunk can be up to 0xF000 (61,440) bytes whatever
        // MaxBufferSize says. Without it, a chunk must fit inside one buffer.
        this.readChunk = clamp(config.maxReadSize(), largeRead ? LARGE_IO_CHUNK : plain);
        this.writeChunk = clamp(config.maxWriteSize(), largeWrite ? LARGE_IO_CHUNK : plain);
        this.transactChunk = clamp(config.transactBufferSize(), plain);

        // The semaphore is replaced rather than resized. Permits still held on the earlier
        // one-permit semaphore are released there, and each Call looks up the current semaphore
        // through the volatile field.
        this.mpx = new Semaphore(maxMpx);

        boolean signingEnabled = (securityMode & 4) != 0;
        boolean signingRequired = (securityMode & 8) != 0;

        // The request is refused only when the server neither enables nor requires signing. If the
        // server merely enables it, signing can still go ahead.
        if (config.signingRequired() && !signingEnabled && !signingRequired) {
            throw new SmbException("signing is required but " + host +
                    " does not sign SMB1");
        }
        boolean sign = signingEnabled || signingRequired;

        // The server's DFS capability is passed on as the SMB2 DFS capability.
        boolean dfs = (capabilities & 0x1000) != 0;

        conn.smb1Negotiated(guid, dfs ? 1 : 0, sign, signingRequired,
                readChunk, writeChunk, transactChunk, securityBlob);

        LOG.debug("SMB1 NT LM 0.12 with {0}:{1}: MaxMpxCount {2}, MaxBufferSize {3}, " +
                        "capabilities 0x{4}, signing {5}",
                host, port, maxMpx, serverMaxBuffer,
                Integer.toHexString(capabilities),
                signingRequired ? "required" : signingEnabled ? "enabled" : "off");
    }

    private static int clamp(int configured, int limit) {
        // A configured value of zero or less means "use the limit". Any result is forced into the
        // range 1,024 to limit.
        int c = configured <= 0 ? limit : configured;
        return Math.max(1024, Math.min(c, limit));
    }

    /**
     * The pipeline depth commands should use: the server's MaxMpxCount minus
     * two slots, so that a pipeline leaves MIDs for other callers.
     */
    int pipelineDepth(int configuredDepth) {
        // Worked example: with MaxMpxCount 50 and a requested depth of 64, the result is 48. With
        // MaxMpxCount 2 or less, the result is 1. A requested depth of zero or less counts as 1.
        return Math.max(1, Math.min(Math.max(1, configuredDepth), maxMpx - 2));
    }

    /**
     * The SMB1 logon: one SESSION_SETUP_ANDX per authentication leg, followed
     * by signing activation where the session is to be signed.
     */
    SmbSession authenticate(SmbCredentials credentials) throws IOException {
        // Security-mode bit 0 clear means share-level security, in which a user name has no
        // effect.
        if ((securityMode & 1) == 0
                && SmbConnection.namesAUser(credentials)) {
            throw new SmbAuthException(host + " uses SMB1 share-level security, which " +
                    "ignores user names, so it cannot log " +
                    SmbConnection.describe(credentials) + " on");
        }

        boolean anonymous = credentials.isAnonymous();
        boolean serverRequires = (securityMode & 8) != 0;
        // Signing is only requested when it is required, either by this configuration or by the
        // server. An anonymous logon never asks for it.
        boolean intendToSign = !anonymous && (config.signingRequired() || serverRequires);

        Authenticator auth = Authenticators.create(config, credentials, host, securityBlob);
        try {
            byte[] serverToken = null;
            int uid = 0;
            boolean sentEmptyLeg = false;

            // One iteration per authentication leg, until the server stops
            // asking for more processing.
            Smb1Reply r;
            for (int leg = 1; ; leg++) {
                if (leg > MAX_SESSION_SETUP_LEGS) {
                    throw new SmbAuthException(auth.mechanismName() +
                            " did not converge after " + MAX_SESSION_SETUP_LEGS +
                            " SESSION_SETUP_ANDX exchanges with " + host);
                }

                byte[] token = auth.nextToken(serverToken);
                // A mechanism that has nothing left to send is given a single empty leg, so the
                // server can finish its side of the exchange. A second empty leg, or an empty leg
                // before the mechanism is complete, fails at once instead of looping.
                if (token == null) {
                    if (!auth.isComplete() || sentEmptyLeg) {
                        throw new SmbAuthException(auth.mechanismName() +
                                " produced no token on leg " + leg +
                                " but the exchange with " + host + " is not finished");
                    }
                    token = new byte[0];
                    sentEmptyLeg = true;
                }
                final byte[] blob = token;
                final int legUid = uid;

                r = call("SESSION_SETUP_ANDX",
                        config.requestTimeoutMs(),
                        mid -> {
                            int flags2 = baseFlags2() |
                                    (intendToSign ? 4 : 0);
                            Smb1Builder b = new Smb1Builder(0x73,
                                    baseFlags(), flags2, 0, pid, legUid, mid);
                            Buf w = b.buf();
                            andx(w);
                            w.writeShort(0xFFFF);                  // MaxBufferSize
                            w.writeShort(Math.min(maxMpx, 0xFFFF));
                            w.writeShort(1);                       // VcNumber
                            w.writeUInt(negotiateSessionKey);
                            w.writeShort(blob.length);             // SecurityBlobLength
                            w.writeInt(0);                         // Reserved
                            w.writeInt(clientCapabilities());

                            b.beginBytes();
                            b.bytes(blob);
                            b.unicodeZ("Java");
                            b.unicodeZ("smb3-client");
                            return b.finish();
                        });

                // The UID is only replaced by a non-zero value, so an interim reply that carries a
                // UID keeps it for the following legs.
                if (r.uid != 0) {
                    uid = r.uid;
                }
                // STATUS_MORE_PROCESSING_REQUIRED
                if (r.status != 0xC0000016) {
                    break;
                }
                serverToken = sessionSetupBlob(r);
            }

            if (!r.succeeded()) {
                throw SmbException.forStatus(r.status, "SESSION_SETUP_ANDX");
            }

            byte[] last = sessionSetupBlob(r);
            if (last.length > 0) {
                // The blob in the final response, if there is one, is given to the mechanism so it
                // can finish. Its return value is not used.
                auth.nextToken(last);
            }
            if (!auth.isComplete()) {
                throw new SmbAuthException(host + " completed SESSION_SETUP_ANDX before " +
                        auth.mechanismName() + " had produced a session key");
            }
            if (uid == 0) {
                throw new SmbProtocolException(host + " completed SESSION_SETUP_ANDX with UID 0");
            }

            // Action bit 0: the server logged the user on as guest.
            boolean guest = r.wordCount >= 3 && (r.word(2) & 1) != 0;

            // The UID this exchange assigned is logged off on every path that
            // refuses the session below.
            SmbConnection.SessionState st = new SmbConnection.SessionState(Smb2Dialect.SMB_1, uid);
            st.guest = guest;
            st.anonymous = anonymous;

            SmbAuthException refused = SmbConnection.fallbackRefused(credentials, guest, false, host);
            if (refused != null) {
                // The server has already assigned a UID, so that UID is logged off before the
                // refusal is thrown.
                logoffQuietly(uid);
                throw refused;
            }

            if (guest || anonymous) {
                if (!config.allowGuestLogin()) {
                    logoffQuietly(uid);
                    throw new SmbAuthException(host + " logged " + SmbConnection.describe(credentials) +
                            " on as " + (guest ? "guest" : "anonymous") +
                            ", which this configuration does not allow");
                }
                if (config.signingRequired()) {
                    logoffQuietly(uid);
                    throw new SmbAuthException("signing is required but " + host +
                            " established a " + (guest ? "guest" : "anonymous") +
                            " session, which cannot be signed");
                }
                LOG.warn("{0} mapped {1} to {2} SMB1 session; it will not be signed",
                        host, SmbConnection.describe(credentials),
                        guest ? "a guest" : "an anonymous");
            } else if (intendToSign && signingKey == null) {
                // The response to the final leg is the first signed message.
                activateSigning(auth, r, uid);
            }

            // A session counts as signed only if a key was actually installed. When signing is in
            // use, it is also required for the whole session.
            st.signing = signingKey != null && !guest && !anonymous;
            st.signingRequired = st.signing;
            st.established = true;

            LOG.debug("SMB1 session UID {0} on {1}:{2} via {3}{4}",
                    uid, host, port, auth.mechanismName(), st.signing ? " signed" : "");
            // Bit 0: guest, bit 1: anonymous.
            int flags = (guest ? 1 : 0) |
                    (anonymous ? 2 : 0);
            return conn.smb1SessionEstablished(st, flags);
        } finally {
            auth.close();
        }
    }

    private void activateSigning(Authenticator auth, Smb1Reply r, int uid) throws IOException {
        byte[] key = auth.sessionKey();
        if (key == null || key.length == 0) {
            logoffQuietly(uid);
            throw new SmbAuthException(auth.mechanismName() + " completed without a session key, " +
                    "so the SMB1 session with " + host + " cannot be signed");
        }
        if (!r.isSigned()) {
            logoffQuietly(uid);
            throw new SmbProtocolException(host + " did not sign the final SESSION_SETUP_ANDX " +
                    "response, so SMB1 signing could not be established");
        }
        // The response is the receive at sequence 1.
        if (!Smb1Signing.verify(r.raw, r.raw.length, key, 1)) {
            throw new SmbProtocolException("the final SESSION_SETUP_ANDX response from " + host +
                    " carries a signature that does not verify");
        }
        synchronized (sendLock) {
            // The key is stored together with the sequence, under the send lock, so that transmit
            // never sees a key without its starting sequence.
            signingKey = key.clone();
            // The final SESSION_SETUP_ANDX exchange uses sequence 0 for the request and 1 for the
            // response. The first message signed by this client is therefore sent at 2.
            nextSendSequence = 2; // the next send is signed at 2, its response at 3
        }
    }

    private static byte[] sessionSetupBlob(Smb1Reply r) {
        if (r.wordCount < 4) {
            return new byte[0];
        }
        int length = r.word(3);
        // The blob's length is checked against ByteCount before slicing, so a blob that claims to
        // be longer than the byte block is rejected.
        if (length > r.byteCount) {
            throw new Smb1Exception("SESSION_SETUP_ANDX SecurityBlobLength " + length +
                    " exceeds ByteCount " + r.byteCount);
        }
        return r.slice(r.bytesOffset, length);
    }

    private int clientCapabilities() {
        // Extended security, large WRITE_ANDX and READ_ANDX, NT find,
        // NT status codes, NT SMBs, large files and Unicode.
        int caps = 0x8000C25C;
        if (config.dfsEnabled()) {
            caps |= 0x1000;
        }
        return caps;
    }

    /**
     * Log a session off, best-effort, on the teardown timeout, and forget its
     * handles whatever the outcome.
     */
    void logoffQuietly(long uid) {
        try {
            call("LOGOFF_ANDX",
                    SmbConnection.teardownTimeoutMs(),
                    mid -> {
                        Smb1Builder b = builder(0x74, 0, (int) uid, mid, 0);
                        andx(b.buf());
                        return b.finish();
                    });
        } catch (IOException | RuntimeException e) {
            LOG.debug("SMB1 LOGOFF_ANDX of UID {0} on {1} failed: {2}", uid, host, String.valueOf(e));
        }
        // Handles under this UID are forgotten even if the logoff fails, because after this call
        // they cannot be used any more.
        dropHandles(h -> h.uid == (int) uid);
    }

    // ---- the response contract --------------------------------------------

    /**
     * Translate {@code req} into SMB1, transmit it, and return an
     * {@link SmbConnection.Exchange} that converges on the decoded SMB2-shaped
     * response. The request's {@code command} selects the translation.
     */
    SmbConnection.Exchange sendAsync(Smb2Request req, SmbSession session, int treeId,
            String operation, long timeoutMs) throws IOException {
        int uid = session == null ? 0 : (int) session.sessionId();
        if (session != null && !conn.hasSession(session.sessionId())) {
            // STATUS_USER_SESSION_DELETED
            throw new SmbSessionExpiredException(0xC0000203,
                    operation + " on a session that is no longer valid");
        }

        // Every request takes an SMB2-style message id here, whatever MID it is later sent under.
        long id = conn.smb1NextMessageId();
        switch (req.header.command) {
            case 8: // READ
                // Reads and writes return while their message is still in flight. Everything else
                // completes before an exchange is returned.
                return startRead((Smb2ReadRequest) req, uid, treeId, operation, timeoutMs, id);

            case 9: // WRITE
                return startWrite((Smb2WriteRequest) req, uid, treeId, operation, timeoutMs, id);

            default: {
                // Every other command is carried out here and its answer
                // delivered to the pending before the exchange is returned.
                SmbConnection.Pending p = conn.smb1Pending(id, req, operation, false);
                try {
                    Smb2Response resp = execute(req, uid, treeId, operation, timeoutMs, id);
                    deliver(p, resp);
                } catch (IOException e) {
                    p.fail(e);
                } catch (RuntimeException e) {
                    // An unchecked failure while translating is wrapped, so the caller always sees
                    // an IOException.
                    p.fail(new SmbProtocolException(operation + " to " + host + " failed: " + e, e));
                }
                return conn.smb1Exchange(p, timeoutMs);
            }
        }
    }

    private static void deliver(SmbConnection.Pending p, Smb2Response resp) {
        int status = resp.header.status;
        // Some responses, such as one carrying STATUS_BUFFER_OVERFLOW, still decode with a
        // non-zero status. Any other status fails the exchange.
        if (status == 0 || resp.decodesOnStatus(status)) {
            p.complete(resp);
        } else {
            p.fail(SmbException.forStatus(status, p.operation));
        }
    }

    private Smb2Response execute(Smb2Request req, int uid, int tid,
                                 String operation, long timeoutMs,
                                 long id) throws IOException {
        switch (req.header.command) {
            case 3: // TREE_CONNECT
                return treeConnect((Smb2TreeConnectRequest) req, uid, timeoutMs, id);

            case 4: // TREE_DISCONNECT
                return simple(req, uid, tid, id, timeoutMs, "TREE_DISCONNECT",
                        mid -> {
                            Smb1Builder b = builder(0x71, tid, uid, mid, 0);
                            // The word and byte counts are already zero.
                            return b.finish();
                        },
                        // Tearing down a tree tears down everything in it.
                        () -> dropHandles(h -> h.uid == uid && h.tid == tid));

            case 2: // LOGOFF
                return simple(req, uid, tid, id, timeoutMs, "LOGOFF_ANDX",
                        mid -> {
                            Smb1Builder b = builder(0x74, 0, uid, mid, 0);
                            andx(b.buf());
                            return b.finish();
                        },
                        () -> dropHandles(h -> h.uid == uid));

            case 13: // ECHO
                return simple(req, uid, tid, id, timeoutMs, "ECHO",
                        mid -> {
                            Smb1Builder b = builder(0x2B, 0, 0, mid, 0);
                            b.buf().writeShort(1); // EchoCount, one round trip
                            b.beginBytes();
                            b.buf().writeByte(0);  // one byte of echo data
                            return b.finish();
                        },
                        null);

            case 5: // CREATE
                return create((Smb2CreateRequest) req, uid, tid, operation, timeoutMs, id);

            case 6: // CLOSE
                return close((Smb2CloseRequest) req, uid, tid, operation, timeoutMs, id);

            case 7: // FLUSH
                return flush((Smb2FlushRequest) req, uid, tid, operation, timeoutMs, id);

            case 14: // QUERY_DIRECTORY
                return queryDirectory((Smb2QueryDirectoryRequest) req, uid, tid, operation, timeoutMs, id);

            case 16: // QUERY_INFO
                return queryInfo((Smb2QueryInfoRequest) req, uid, tid, operation, timeoutMs, id);

            case 17: // SET_INFO
                return setInfo((Smb2SetInfoRequest) req, uid, tid, operation, timeoutMs, id);

            case 11: // IOCTL
                return ioctl((Smb2IoctlRequest) req, uid, tid, operation, timeoutMs, id);

            default:
                // Commands with no SMB1 counterpart: STATUS_NOT_SUPPORTED.
                LOG.debug("{0} has no SMB1 equivalent", Smb2Command.name(req.header.command));
                return respond(req, 0xC00000BB, uid, tid, id);
        }
    }

    /** A response carrying only {@code status}, addressed as {@code req}. */
    private static Smb2Response respond(Smb2Request req, int status, int uid, int tid, long id) {
        Smb2Response r = req.createResponse();
        Smb2Header h = r.header;
        h.command = req.header.command;
        h.status = status;
        // Flags bit 0 marks the header as a response.
        h.flags |= 1; // server to redirector
        h.messageId = id;
        // The SMB1 UID is used as the SMB2 session id, and the TID as the tree id.
        h.sessionId = uid;
        h.treeId = tid;
        r.raw = new byte[0];
        return r;
    }

    /** An exchange whose whole answer is its status, with an optional action
     *  on success. */
    private Smb2Response simple(Smb2Request req, int uid, int tid, long id,
                                long timeoutMs, String operation, MessageWriter w,
                                Then onSuccess) throws IOException {
        Smb1Reply r = call(operation, timeoutMs, w);
        if (r.succeeded() && onSuccess != null) {
            onSuccess.run();
        }
        return respond(req, r.status, uid, tid, id);
    }

    // ---- Tree_Connect ------------------------------------------------------

    private Smb2Response treeConnect(Smb2TreeConnectRequest req, int uid,
                                     long timeoutMs, long id) throws IOException {
        Smb1Reply r = call("TREE_CONNECT_ANDX " + req.path,
                timeoutMs,
                mid -> {
                    Smb1Builder b = builder(0x75, 0, uid, mid, 0);
                    Buf w = b.buf();
                    andx(w);
                    w.writeShort(0x0008); // extended responses
                    w.writeShort(1);      // PasswordLength

                    b.beginBytes();
                    w.writeByte(0);                 // password
                    b.unicodeZ(req.path);
                    b.asciiZ("?????");
                    return b.finish();
                });

        if (!r.succeeded()) {
            // On a failed tree connect the TID is reported as 0, because no tree was created.
            return respond(req, r.status, uid, 0, id);
        }

        int optionalSupport = r.wordCount >= 3 ? r.word(2) : 0;
        // A reply with fewer than five words has no maximal-access field, so full access is
        // reported in its place.
        int maximal = r.wordCount >= 5 ? (int) r.dword(3) : FULL_ACCESS;
        String service = readOem(r, r.bytesOffset, r.bytesOffset + r.byteCount);

        Smb2TreeConnectResponse t = (Smb2TreeConnectResponse) respond(req, 0, uid, r.tid, id);

        // SMB2 share types: 1 disk, 2 pipe, 3 print.
        if (service.startsWith("IPC")) {
            t.shareType = 2;
        } else if (service.startsWith("A:")) {
            t.shareType = 1;
        } else {
            t.shareType = 3;
        }
        // SMB_SHARE_IS_IN_DFS
        boolean dfs = (optionalSupport & 2) != 0;
        t.shareFlags = dfs ? 1 : 0;
        t.capabilities = dfs ? 8 : 0;
        t.maximalAccess = maximal;
        return t;
    }

    /** OEM text up to the first NUL, which is how SMB1 writes service names. */
    private static String readOem(Smb1Reply r, int at, int limit) {
        int end = Math.min(limit, r.raw.length);
        int p = at;
        while (p < end && r.raw[p] != 0) {
            p++;
        }
        return new String(r.raw, at, Math.max(0, p - at), StandardCharsets.ISO_8859_1);
    }

    // ---- Create ------------------------------------------------------------

    private Smb2Response create(Smb2CreateRequest req, int uid, int tid,
                                String operation, long timeoutMs, long id) throws IOException {
        String path = smb1Path(req.name, req.dfsOperation);
        int flags2 = baseFlags2() | (req.dfsOperation ? 0x1000 : 0);

        Smb1Reply r = call(operation,
                timeoutMs,
                mid -> {
                    Smb1Builder b = new Smb1Builder(0xA2,
                            baseFlags(), flags2, tid, pid, uid, mid);
                    Buf w = b.buf();
                    andx(w);
                    w.writeByte(0);
                    int nameLengthAt = w.position();
                    w.writeShort(0); // NameLength in bytes, without the NUL

                    w.writeInt(0);   // Flags: nothing requested
                    w.writeInt(0);   // RootDirectoryFid
                    w.writeInt(req.desiredAccess);
                    w.writeLong(0);  // AllocationSize
                    w.writeInt(req.fileAttributes);
                    w.writeInt(req.shareAccess);
                    w.writeInt(req.createDisposition);
                    w.writeInt(req.createOptions);
                    w.writeInt(req.impersonationLevel);
                    w.writeByte(0);  // SecurityFlags

                    b.beginBytes();
                    // The name has to start on an even offset because it is UTF-16.
                    b.alignUnicode();
                    int nameStart = b.position();
                    w.writeUnicode(path);
                    int nameBytes = b.position() - nameStart;
                    w.writeShort(0); // the NUL after Name
                    // NameLength is filled in after the name is written, and counts the name bytes
                    // without the trailing NUL.
                    b.patchShort(nameLengthAt, nameBytes);
                    return b.finish();
                });

        if (!r.succeeded()) {
            return respond(req, r.status, uid, tid, id);
        }
        // NT_CREATE_ANDX carries at least 34 parameter words. Fewer words would put the fields
        // read below outside the reply.
        if (r.wordCount < 34) {
            throw new Smb1Exception("NT_CREATE_ANDX response has " + r.wordCount +
                    " parameter words; at least 34 are needed");
        }

        int w = r.wordsOffset;
        int fid = r.readUShort(w + 5);

        // FileType 1 and 2 are named pipes.
        Handle h = new Handle(handleSerial.getAndIncrement(),
                fid,
                uid,
                tid,
                stripLeading(path),
                r.readUByte(w + 67) != 0,
                r.readUShort(w + 63) == 1 ||
                        r.readUShort(w + 63) == 2);
        handles.put(h.serial, h);

        Smb2CreateResponse c = (Smb2CreateResponse) respond(req, 0, uid, tid, id);
        // No oplock is requested, so none is reported.
        c.oplockLevel = 0;
        c.createAction = (int) r.readUInt(w + 7);
        c.creationTime = FileTimes.toEpochMillis(r.readLong(w + 11));
        c.lastAccessTime = FileTimes.toEpochMillis(r.readLong(w + 19));
        c.lastWriteTime = FileTimes.toEpochMillis(r.readLong(w + 27));
        c.changeTime = FileTimes.toEpochMillis(r.readLong(w + 35));
        c.fileAttributes = (int) r.readUInt(w + 43);
        c.allocationSize = r.readLong(w + 47);
        c.endOfFile = r.readLong(w + 55);
        // The 16-byte file id holds the local serial as well as the FID. A FID the server reuses
        // after a close therefore cannot be confused with the old handle.
        c.fileId = h.fileId();
        return c;
    }

    private static String smb1Path(String name, boolean dfs) {
        String n = name == null ? "" : name.replace('/', '\\');
        // A DFS path that already starts with a backslash is kept as it is.
        if (dfs && n.startsWith("\\")) {
            return n;
        }
        return n.startsWith("\\") ? n : "\\" + n;
    }

    private static String stripLeading(String path) {
        String p = path;
        while (p.startsWith("\\")) {
            p = p.substring(1);
        }
        return p;
    }

    // ---- Close, Flush ------------------------------------------------------

    private Smb2Response close(Smb2CloseRequest req, int uid, int tid,
                               String operation, long timeoutMs, long id) throws IOException {
        // The handle is removed before anything is sent, so a second close of the same id gets
        // STATUS_FILE_CLOSED.
        Handle h = handles.remove(serialOf(req.fileId));
        if (h == null) {
            return respond(req, 0xC0000128, uid, tid, id); // STATUS_FILE_CLOSED
        }
        // An open search is closed before the handle it belongs to.
        endSearch(h, timeoutMs);
        // A handle that was already closed on the server before a rename is not closed again,
        // because its FID may already belong to another open.
        if (h.closedByRename) {
            // Already closed on the server before the rename.
            return respond(req, 0, uid, tid, id);
        }
        Smb1Reply r = call(operation, timeoutMs, mid -> closeMessage(h, mid));
        return respond(req, r.status, uid, tid, id);
    }

    private byte[] closeMessage(Handle h, int mid) {
        Smb1Builder b = builder(0x04, h.tid, h.uid, mid, 0);
        b.buf().writeShort(h.fid);
        b.buf().writeInt(0xFFFFFFFF); // LastTimeModified: left to the server
        return b.finish();
    }

    private Smb2Response flush(Smb2FlushRequest req, int uid, int tid,
                               String operation, long timeoutMs, long id) throws IOException {
        Handle h = handles.get(serialOf(req.fileId));
        if (h == null) {
            return respond(req, 0xC0000128, uid, tid, id); // STATUS_FILE_CLOSED
        }
        Smb1Reply r = call(operation,
                timeoutMs,
                mid -> {
                    Smb1Builder b = builder(0x05, h.tid, h.uid, mid, 0);
                    b.buf().writeShort(h.fid);
                    return b.finish();
                });
        return respond(req, r.status, uid, tid, id);
    }

    // ---- Read, Write: pipelined up to MaxMpxCount --------------------------

    /**
     * Transmit a READ_ANDX and return an exchange that completes when its
     * reply is decoded. Returning with the message still on its way lets
     * {@link SmbPipeline} issue a window of these before awaiting any of them.
     */
    private SmbConnection.Exchange startRead(Smb2ReadRequest req, int uid, int tid,
                                             String operation, long timeoutMs,
                                             long id) throws IOException {
        Handle h = handles.get(serialOf(req.fileId));
        // The pending exchange is registered before the handle check. A missing handle is then
        // reported through the exchange and not thrown.
        SmbConnection.Pending p = conn.smb1Pending(id, req, operation, true);
        if (h == null) {
            conn.smb1Forget(id);
            p.fail(SmbException.forStatus(0xC0000128, operation)); // STATUS_FILE_CLOSED
            return conn.smb1Exchange(p, timeoutMs);
        }
        // A read asks for at most the negotiated chunk, so the caller may get fewer bytes than it
        // asked for.
        int want = Math.min(req.length, readChunk);
        boolean large = (capabilities & 0x4000) != 0;

        Call c = open(operation, timeoutMs, p, reply -> {
            Smb2ReadResponse rr = (Smb2ReadResponse) respond(req, reply.status, uid, tid, id);
            // STATUS_BUFFER_OVERFLOW still carries data.
            if ((reply.succeeded() || reply.status == 0x80000005) && reply.wordCount >= 12) {
                // With large reads, word 7 holds the upper 16 bits of the data length.
                int length = reply.word(5) | (large ? reply.word(7) << 16 : 0);
                int offset = reply.word(6);
                if (length > 0) {
                    // The data cannot start inside the 32-byte SMB1 header.
                    if (offset < 32 || (long) offset + length > reply.raw.length) {
                        throw new Smb1Exception("READ_ANDX data " + offset + "+" + length +
                                " is outside the " + reply.raw.length + "-byte message");
                    }
                    rr.setData(reply.raw, offset, length);
                }
            }
            return rr;
        });
        // The MID is assigned in open, so the message is built only after open has returned.
        transmit(c, buildRead(h, req.offset, want, c.mid));
        return conn.smb1Exchange(p, timeoutMs);
    }

    private byte[] buildRead(Handle h, long offset, int length, int mid) {
        Smb1Builder b = builder(0x2E, h.tid, h.uid, mid, 0);
        Buf w = b.buf();
        andx(w);
        w.writeShort(h.fid);
        // The file offset is split across two fields: the low 32 bits go here and the high 32 bits
        // go in OffsetHigh.
        w.writeInt((int) offset);
        w.writeShort(length & 0xFFFF);        // MaxCount
        w.writeShort(length & 0xFFFF);        // MinCount
        // Worked example: a length of 0x1F000 is sent as 0xF000 in MaxCount and 1 in MaxCountHigh.
        w.writeInt((length >>> 16) & 0xFFFF); // MaxCountHigh
        w.writeShort(0);                      // Remaining
        w.writeInt((int) (offset >>> 32));    // OffsetHigh
        return b.finish();
    }

    /**
     * Transmit a WRITE_ANDX and return an exchange which completes once the
     * server has acknowledged the chunk. Returning with the message still on
     * its way lets {@link SmbPipeline} put a window of them in flight.
     */
    private SmbConnection.Exchange startWrite(Smb2WriteRequest req, int uid, int tid,
                                              String operation, long timeoutMs,
                                              long id) throws IOException {
        Handle h = handles.get(serialOf(req.fileId));
        SmbConnection.Pending p = conn.smb1Pending(id, req, operation, true);
        if (h == null) {
            conn.smb1Forget(id);
            p.fail(SmbException.forStatus(0xC0000128, operation)); // STATUS_FILE_CLOSED
            return conn.smb1Exchange(p, timeoutMs);
        }
        // A write larger than one chunk is refused, not split.
        if (req.dataLength > writeChunk) {
            // The caller is expected to chunk writes to the negotiated size.
            conn.smb1Forget(id);
            p.fail(new SmbException(operation + ": a " + req.dataLength +
                    "-byte write exceeds the " + writeChunk + "-byte SMB1 limit for " + host));
            return conn.smb1Exchange(p, timeoutMs);
        }
        boolean large = (capabilities & 0x8000) != 0;

        Call c = open(operation, timeoutMs, p, reply -> {
            Smb2WriteResponse wr = (Smb2WriteResponse) respond(req, reply.status, uid, tid, id);
            if (reply.succeeded() && reply.wordCount >= 6) {
                // With large writes, word 4 holds the upper 16 bits of the count.
                wr.count = reply.word(2) | (large && reply.wordCount >= 5 ? (long) reply.word(4) << 16 : 0);
            }
            return wr;
        });
        transmit(c, buildWrite(h, req.offset, req.data, req.dataOffset, req.dataLength, c.mid));
        return conn.smb1Exchange(p, timeoutMs);
    }

    private byte[] buildWrite(Handle h, long offset, byte[] data, int off, int len, int mid) {
        Smb1Builder b = builder(0x2F, h.tid, h.uid, mid, 0);
        Buf w = b.buf();
        andx(w);
        w.writeShort(h.fid);
        w.writeInt((int) offset);
        w.writeInt(0);                       // Reserved
        // On a pipe, each write is sent as the start of a message, and Remaining gives its length.
        w.writeShort(h.pipe ? WRITE_MODE_MESSAGE_START : 0); // WriteMode
        w.writeShort(h.pipe ? Math.min(len, 0xFFFF) : 0);    // Remaining
        w.writeShort((len >>> 16) & 0xFFFF); // DataLengthHigh
        w.writeShort(len & 0xFFFF);          // DataLengthLow
        int dataOffsetAt = w.position();
        w.writeShort(0);                     // DataOffset
        w.writeInt((int) (offset >>> 32));   // OffsetHigh

        b.beginBytes();
        b.align(4);
        // DataOffset is patched after alignment, so it points at where the data actually starts.
        b.patchShort(dataOffsetAt, b.position());
        b.bytes(data, off, len);
        return b.finish();
    }

    // ---- QueryDirectory: TRANSACTION2 FIND_FIRST2 / FIND_NEXT2 -------------
    //
    // The search id from FIND_FIRST2 is kept on the handle, together with the
    // last name seen, from which FIND_NEXT2 continues.

    private Smb2Response queryDirectory(Smb2QueryDirectoryRequest req, int uid, int tid,
                                        String operation, long timeoutMs,
                                        long id) throws IOException {
        Handle h = handles.get(serialOf(req.fileId));
        if (h == null) {
            return respond(req, 0xC0000128, uid, tid, id); // STATUS_FILE_CLOSED
        }

        int infoClass = req.fileInformationClass;
        int level = Smb1InfoLevels.findLevel(infoClass);
        if (level < 0) {
            return respond(req, 0xC0000003, uid, tid, id); // STATUS_INVALID_INFO_CLASS
        }

        // RESTART_SCANS or REOPEN start a new search.
        boolean restart = (req.flags & 0x11) != 0;
        // RETURN_SINGLE_ENTRY
        int searchCount = (req.flags & 2) != 0
                ? 1 : FIND_SEARCH_COUNT;
        // The size requested is at least 1,024 bytes and at most the transaction chunk.
        int maxData = Math.max(1024, Math.min(req.outputBufferLength, transactChunk));

        TransResult t;
        int count;
        boolean endOfSearch;

        // The first query on a handle, or a restart, always starts a new FIND_FIRST2.
        if (restart || h.search == null) {
            // A new search replaces the old one.
            endSearch(h, timeoutMs);
            String pattern = req.searchPattern == null || req.searchPattern.isEmpty()
                    ? "*" : req.searchPattern;
            // The pattern is joined to the directory's path. The root directory has an empty path.
            String path = h.path.isEmpty() ? "\\" + pattern : "\\" + h.path + "\\" + pattern;

            // FIND_FIRST2: SearchAttributes, SearchCount, Flags, Level, Storage, name
            Buf params = new Buf(64);
            params.writeShort(0x16); // hidden, system and directories
            params.writeShort(searchCount);
            params.writeShort(2);    // close at end of search
            params.writeShort(level);
            params.writeInt(0);
            params.writeUnicodeZ(path);

            t = transact2(operation, timeoutMs, h.tid, h.uid,
                    1, params.toBytes(), new byte[0],
                    10, maxData);

            if (t.failed()) {
                return respond(req, findFailure(t.status, level, true), uid, tid, id);
            }
            if (t.params.length < 10) {
                throw new Smb1Exception("FIND_FIRST2 returned " + t.params.length + " parameter bytes");
            }

            Buf pb = new Buf(t.params);
            Search s = new Search(pb.readUShortAt(0), level);
            count = pb.readUShortAt(2);
            endOfSearch = pb.readUShortAt(4) != 0;
            h.search = s;
        } else {
            Search s = h.search;
            if (s.ended) {
                return respond(req, 0x80000006, uid, tid, id); // STATUS_NO_MORE_FILES
            }

            // FIND_NEXT2: Sid, SearchCount, InformationLevel, ResumeKey,
            // Flags, then the name to continue from.
            Buf params = new Buf(64);
            params.writeShort(s.sid);
            params.writeShort(searchCount);
            params.writeShort(s.level);
            params.writeInt(0);
            // Flag 10 combines close at end of search with continuing from the name given, so the
            // search resumes after the last name already returned.
            params.writeShort(10);   // close at end of search, continue from last
            params.writeUnicodeZ(s.lastName == null ? "" : s.lastName);

            t = transact2(operation, timeoutMs, h.tid, h.uid,
                    2, params.toBytes(), new byte[0],
                    8, maxData);

            if (t.failed()) {
                if (t.status == 0x80000006) {
                    // The server has already closed the search, so endSearch will not send
                    // FIND_CLOSE2 for it.
                    s.ended = true; // the server closed it at the end
                }
                return respond(req, findFailure(t.status, s.level, false), uid, tid, id);
            }
            if (t.params.length < 8) {
                throw new Smb1Exception("FIND_NEXT2 returned " + t.params.length + " parameter bytes");
            }

            Buf pb = new Buf(t.params);
            count = pb.readUShortAt(0);
            endOfSearch = pb.readUShortAt(2) != 0;
            // Entries from FIND_NEXT2 are decoded using the level the search started with, not the
            // class in this request.
            infoClass = classOfLevel(s.level, infoClass);
        }

        Search s = h.search;
        if (endOfSearch) {
            s.ended = true;
        }
        // A reply with no entries ends the search, whatever end-of-search flag it carries.
        if (count == 0) {
            s.ended = true;
            return respond(req, 0x80000006, uid, tid, id); // STATUS_NO_MORE_FILES
        }

        byte[] buffer = Smb1InfoLevels.normaliseFind(t.data, count, infoClass);
        List<FileDirectoryEntry> entries = FileDirectoryEntry.decodeAll(buffer, infoClass);
        if (!entries.isEmpty()) {
            // The last decoded name is where the next FIND_NEXT2 continues from.
            s.lastName = entries.get(entries.size() - 1).name;
        }

        Smb2QueryDirectoryResponse q = (Smb2QueryDirectoryResponse) respond(req, 0, uid, tid, id);
        q.buffer = buffer;
        q.outputBufferLength = buffer.length;
        q.outputBufferOffset = 72;
        return q;
    }

    /** The information class a FIND level's entries are laid out in. */
    private static int classOfLevel(int level, int fallback) {
        switch (level) {
            case 257: return 1;
            case 258: return 2;
            case 259: return 12;
            case 260: return 3;
            case 261: return 38;
            case 262: return 37;
            default: return fallback;
        }
    }

    /**
     * Map a FIND failure onto the status an SMB2 server would give: an ID
     * level the server does not know becomes STATUS_INVALID_INFO_CLASS, and a
     * first search that finds no match STATUS_NO_SUCH_FILE.
     */
    private static int findFailure(int status, int level, boolean first) {
        boolean idLevel = level == 262
                || level == 261;
        // Servers reject ID levels they do not know in several different ways. All of these are
        // mapped to the single status an SMB2 server would give.
        if (idLevel && (status == 0xC0000148      // STATUS_INVALID_LEVEL
                || status == 0xC00000BB           // STATUS_NOT_SUPPORTED
                || status == 0xC000000D           // STATUS_INVALID_PARAMETER
                || status == 0xC0000002)) {       // STATUS_NOT_IMPLEMENTED
            return 0xC0000003;                    // STATUS_INVALID_INFO_CLASS
        }
        if (first && status == 0xC0000034) {      // STATUS_OBJECT_NAME_NOT_FOUND
            return 0xC000000F;                    // STATUS_NO_SUCH_FILE
        }
        return status;
    }

    /**
     * Best-effort close of an unfinished search; a failure is only logged.
     */
    private void endSearch(Handle h, long timeoutMs) {
        Search s = h.search;
        // The search is detached first, so it is not used again even if FIND_CLOSE2 fails.
        h.search = null;
        if (s == null || s.ended) {
            return;
        }
        try {
            call("FIND_CLOSE2",
                    Math.min(timeoutMs, SmbConnection.teardownTimeoutMs()),
                    mid -> {
                        Smb1Builder b = builder(0x34, h.tid, h.uid, mid, 0);
                        b.buf().writeShort(s.sid);
                        return b.finish();
                    });
        } catch (IOException | RuntimeException e) {
            LOG.debug("FIND_CLOSE2 of search {0} on {1} failed: {2}", s.sid, host, String.valueOf(e));
        }
    }

    // ---- QueryInfo ---------------------------------------------------------

    private Smb2Response queryInfo(Smb2QueryInfoRequest req, int uid, int tid,
                                   String operation, long timeoutMs,
                                   long id) throws IOException {
        int status;
        byte[] answer;

        if (req.infoType == 1) { // file
            Handle h = handles.get(serialOf(req.fileId));
            if (h == null) {
                return respond(req, 0xC0000128, uid, tid, id); // STATUS_FILE_CLOSED
            }
            TransResult t = queryFile(h, req.fileInfoClass, operation, timeoutMs);
            status = t.status;
            answer = t.data;
        } else if (req.infoType == 2) { // file system
            int level = Smb1InfoLevels.fsLevel(req.fileInfoClass);
            if (level < 0) {
                if (!passthrough()) {
                    return respond(req, 0xC0000003, uid, tid, id); // STATUS_INVALID_INFO_CLASS
                }
                // Pass-through levels are the class plus 1000.
                level = 1000 + req.fileInfoClass;
            }
            Buf params = new Buf(2).writeShort(level);
            TransResult t = transact2(operation, timeoutMs, tid, uid,
                    3, params.toBytes(), new byte[0],
                    0, transactChunk);
            status = t.status;
            answer = t.failed() ? new byte[0]
                    : Smb1InfoLevels.fsAnswer(req.fileInfoClass, t.data);
        } else {
            // Other information types are not supported over SMB1.
            return respond(req, 0xC00000BB, uid, tid, id);
        }

        if (status != 0 && status != NtStatus.BUFFER_OVERFLOW) {
            return respond(req, status, uid, tid, id);
        }

        Smb2QueryInfoResponse q = (Smb2QueryInfoResponse) respond(req, status, uid, tid, id);
        // The length is read as unsigned, so a requested length above 2^31 is not taken as
        // negative.
        long limit = req.outputBufferLength & 0xFFFFFFFFL;
        if (answer.length > limit) {
            // An answer longer than the caller's buffer is cut to fit, and reported as
            // STATUS_BUFFER_OVERFLOW, as SMB2 does.
            answer = Arrays.copyOf(answer, (int) limit);
            q.header.status = 0x80000005; // STATUS_BUFFER_OVERFLOW
        }
        q.buffer = answer;
        q.outputBufferLength = answer.length;
        q.outputBufferOffset = 72;
        return q;
    }

    private TransResult queryFile(Handle h, int fsccClass, String operation,
                                  long timeoutMs) throws IOException {
        int nativeLevel = Smb1InfoLevels.nativeQueryLevel(fsccClass);
        if (nativeLevel >= 0) {
            TransResult t = queryFileLevel(h, nativeLevel, operation, timeoutMs);
            // Padded to the SMB2 layout on success only.
            if (!t.failed()) {
                t.data = Smb1InfoLevels.padNative(fsccClass, t.data);
            }
            return t;
        }
        if (Smb1InfoLevels.derivableFromAllInfo(fsccClass)) {
            TransResult t = queryFileLevel(h, 263, operation, timeoutMs);
            if (!t.failed()) {
                t.data = Smb1InfoLevels.fromAllInfo(t.data, fsccClass);
                return t;
            }
            // Only an error meaning "unknown level" leads to the basic-plus-standard fallback. Any
            // other failure is returned as it is.
            if (!unknownLevel(t.status)) {
                return t;
            }
            // The server does not know the all-information level; build the
            // answer from the basic and standard levels instead.
            TransResult basic = queryFileLevel(h, 257, operation, timeoutMs);
            if (basic.failed()) {
                return basic;
            }
            TransResult standard = queryFileLevel(h, 258, operation, timeoutMs);
            if (standard.failed()) {
                return standard;
            }
            basic.data = Smb1InfoLevels.composeFromBasicAndStandard(basic.data, standard.data, fsccClass);
            return basic;
        }
        if (!passthrough()) {
            return TransResult.status(0xC0000003); // STATUS_INVALID_INFO_CLASS
        }
        // Pass-through levels are the information class plus 1000.
        return queryFileLevel(h, 1000 + fsccClass, operation, timeoutMs);
    }

    private TransResult queryFileLevel(Handle h, int level, String operation,
                                       long timeoutMs) throws IOException {
        Buf params = new Buf(4).writeShort(h.fid).writeShort(level);
        return transact2(operation, timeoutMs, h.tid, h.uid,
                7, params.toBytes(), new byte[0],
                2, transactChunk);
    }

    /** Whether a status says the server does not know the requested level. */
    private static boolean unknownLevel(int status) {
        return status == 0xC0000148 || status == 0xC00000BB
                || status == 0xC000000D || status == 0xC0000002;
    }

    /** Whether the server takes pass-through information levels. */
    private boolean passthrough() {
        return (capabilities & 0x2000) != 0;
    }

    // ---- SetInfo -----------------------------------------------------------

    private Smb2Response setInfo(Smb2SetInfoRequest req, int uid, int tid,
                                 String operation, long timeoutMs,
                                 long id) throws IOException {
        if (req.infoType != 1) {
            // Only file information can be set over SMB1.
            return respond(req, 0xC00000BB, uid, tid, id);
        }
        Handle h = handles.get(serialOf(req.fileId));
        if (h == null) {
            return respond(req, 0xC0000128, uid, tid, id); // STATUS_FILE_CLOSED
        }

        if (req.fileInfoClass == 10) { // FileRenameInformation
            return respond(req, rename(h, req.buffer, operation, timeoutMs), uid, tid, id);
        }

        int level = Smb1InfoLevels.setLevel(req.fileInfoClass);
        if (level < 0) {
            if (!passthrough()) {
                return respond(req, 0xC0000003, uid, tid, id); // STATUS_INVALID_INFO_CLASS
            }
            level = 1000 + req.fileInfoClass;
        }
        Buf params = new Buf(6).writeShort(h.fid).writeShort(level).writeShort(0);
        TransResult t = transact2(operation, timeoutMs, h.tid, h.uid,
                8, params.toBytes(),
                req.buffer == null ? new byte[0] : req.buffer,
                2, 0);
        return respond(req, t.status, uid, tid, id);
    }

    /**
     * Rename the file an open handle refers to, as described by the
     * FILE_RENAME_INFORMATION in {@code info}, and return the NT status.
     *
     * <p>A rename that replaces its target is only possible through the
     * pass-through rename level, within one directory; otherwise the handle
     * is closed and SMB_COM_RENAME moves the file.
     */
    private int rename(Handle h, byte[] info, String operation, long timeoutMs) throws IOException {
        if (info == null || info.length < 20) {
            return 0xC000000D; // STATUS_INVALID_PARAMETER
        }
        Buf in = new Buf(info);
        // In FILE_RENAME_INFORMATION, byte 0 is the replace flag.
        boolean replace = in.readUByteAt(0) != 0;
        // The name length at 16, the name at 20.
        long nameLength = in.readUIntAt(16);
        // The length is compared against the bytes left after the 20-byte fixed header, as a long,
        // so a huge 32-bit length is refused rather than wrapped.
        if (nameLength > info.length - 20) {
            return 0xC000000D; // STATUS_INVALID_PARAMETER
        }
        String target = new String(info, 20, (int) nameLength, StandardCharsets.UTF_16LE);
        String targetPath = stripLeading(target.replace('/', '\\'));

        if (replace) {
            String sourceDir = parentOf(h.path);
            // A replacing rename uses the pass-through rename, which only works within the
            // source's own directory. Anything else is refused instead of risking a rename that is
            // not atomic.
            if (!passthrough() || !sourceDir.equals(parentOf(targetPath))) {
                LOG.debug("SMB1 cannot replace {0} with {1} atomically on {2}",
                        targetPath, h.path, host);
                return 0xC00000BB; // STATUS_NOT_SUPPORTED
            }
            // Only the leaf name is sent. For a source in the root directory, the whole target
            // path is the leaf.
            String leaf = targetPath.substring(sourceDir.isEmpty() ? 0 : sourceDir.length() + 1);
            byte[] leafBytes = leaf.getBytes(StandardCharsets.UTF_16LE);

            Buf data = new Buf(12 + leafBytes.length);
            data.writeByte(0x01).writeZero(3);            // ReplaceIfExists
            data.writeInt(0);                             // RootDirectory
            data.writeInt(leafBytes.length);              // FileNameLength
            data.writeBytes(leafBytes);

            // Pass-through FileRenameInformation.
            Buf params = new Buf(6).writeShort(h.fid).writeShort(1010).writeShort(0);
            return transact2(operation, timeoutMs, h.tid, h.uid,
                    8, params.toBytes(), data.toBytes(),
                    2, 0).status;
        }

        // The file is closed before the rename; our own handle must not be
        // closed again.
        Smb1Reply closed = call("CLOSE before rename",
                timeoutMs,
                mid -> closeMessage(h, mid));
        // The handle is marked as closed even if the close failed, so a later close of this id
        // sends nothing.
        h.closedByRename = true;
        if (!closed.succeeded()) {
            LOG.debug("CLOSE of {0} before rename failed on {1}: {2}",
                    h.path, host, NtStatus.name(closed.status));
        }

        String from = "\\" + h.path;
        String to = "\\" + targetPath;
        Smb1Reply r = call(operation,
                timeoutMs,
                mid -> {
                    Smb1Builder b = builder(0x07, h.tid, h.uid, mid, 0);
                    b.buf().writeShort(0x16); // hidden, system and directories
                    b.beginBytes();
                    b.buf().writeByte(0x04);
                    b.unicodeZ(from);
                    b.buf().writeByte(0x04);
                    b.unicodeZ(to);
                    return b.finish();
                });
        return r.status;
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('\\');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    // ---- Ioctl -------------------------------------------------------------

    private Smb2Response ioctl(Smb2IoctlRequest req, int uid, int tid,
                               String operation, long timeoutMs,
                               long id) throws IOException {
        // The output size asked for is at least 1,024 bytes and at most the transaction chunk.
        int maxOut = Math.max(1024, Math.min(req.maxOutputResponse, transactChunk));
        byte[] input = req.input == null ? new byte[0] : req.input;

        TransResult t;
        switch (req.ctlCode) {
            case 0x00060194: // FSCTL_DFS_GET_REFERRALS
                // Sent as TRANS2_GET_DFS_REFERRAL, the input as its parameters.
                t = transact2(operation, timeoutMs, tid, uid, 16, input, new byte[0], 0, maxOut);
                break;

            case 0x000601B0: // FSCTL_DFS_GET_REFERRALS_EX
            case 0x00110018: // FSCTL_PIPE_WAIT
                return respond(req, 0xC00000BB, uid, tid, id); // STATUS_NOT_SUPPORTED

            case 0x0011C017: { // FSCTL_PIPE_TRANSCEIVE
                Handle h = handles.get(serialOf(req.fileId));
                if (h == null) {
                    return respond(req, 0xC0000128, uid, tid, id); // STATUS_FILE_CLOSED
                }
                t = transactNmPipe(operation, timeoutMs, h, input, maxOut);
                break;
            }

            default: {
                Handle h = handles.get(serialOf(req.fileId));
                if (h == null) {
                    return respond(req, 0xC0000128, uid, tid, id); // STATUS_FILE_CLOSED
                }
                t = ntIoctl(operation, timeoutMs, h, req.ctlCode, input, maxOut);
                break;
            }
        }

        Smb2IoctlResponse r = (Smb2IoctlResponse) respond(req, t.status, uid, tid, id);
        r.ctlCode = req.ctlCode;
        // A missing file id is reported as sixteen zero bytes.
        r.fileId = req.fileId == null ? new byte[16] : req.fileId.clone();
        r.output = t.data == null ? new byte[0] : t.data;
        return r;
    }

    /** The outcome and both halves of a transaction, put together. */
    static final class TransResult {
        int status;
        byte[] params = new byte[0];
        byte[] data = new byte[0];

        static TransResult status(int status) {
            TransResult t = new TransResult();
            t.status = status;
            return t;
        }

        /** Anything but success or STATUS_BUFFER_OVERFLOW. */
        boolean failed() {
            // STATUS_BUFFER_OVERFLOW counts as success, because its data is still valid.
            return status != 0 && status != 0x80000005;
        }
    }

    /**
     * One transaction's answer: each reply's pieces filed where they are
     * claimed to be, done when both halves have arrived in full.
     */
    private static final class Trans {
        final boolean nt;
        TransResult result = new TransResult();
        int totalParams = -1;
        int totalData = -1;
        private int gotParams;
        private int gotData;

        Trans(boolean nt) {
            this.nt = nt;
        }

        /** @return true once the transaction is complete */
        boolean add(Smb1Reply r) {
            // Each piece overwrites the status, so the call reports the status of the last piece
            // received.
            result.status = r.status;

            int minWords = nt ? 18 : 10;
            // A reply too short to hold the transaction words ends the transaction at once, with
            // only its status recorded. This is how an error reply that carries no body still
            // completes the call.
            if (r.wordCount < minWords) {
                // An error with no transaction body to parse.
                return true;
            }

            int w = r.wordsOffset;
            int tp, td, pc, po, pd, dc, doff, dd;
            if (nt) {
                tp = (int) r.readUInt(w + 3);
                td = (int) r.readUInt(w + 7);
                pc = (int) r.readUInt(w + 11);
                po = (int) r.readUInt(w + 15);
                pd = (int) r.readUInt(w + 19);
                dc = (int) r.readUInt(w + 23);
                doff = (int) r.readUInt(w + 27);
                dd = (int) r.readUInt(w + 31);
            } else {
                tp = r.word(0);
                td = r.word(1);
                pc = r.word(3);
                po = r.word(4);
                pd = r.word(5);
                dc = r.word(6);
                doff = r.word(7);
                dd = r.word(8);
            }
            // The NT form reads 32-bit counts that are cast to int, so a value of 2^31 or more
            // shows up here as negative and is refused.
            if (tp < 0 || td < 0 || pc < 0 || dc < 0) {
                throw new Smb1Exception("negative transaction count");
            }

            // A later piece may lower the totals.
            if (totalParams < 0 || tp < totalParams) {
                totalParams = tp;
                result.params = Arrays.copyOf(result.params, tp);
            }
            if (totalData < 0 || td < totalData) {
                totalData = td;
                result.data = Arrays.copyOf(result.data, td);
            }
            // Both checks are done in long arithmetic, so a displacement near Integer.MAX_VALUE
            // plus a count cannot wrap to a negative sum and slip past the totals. A piece that
            // reaches past the totals is rejected before anything is copied.
            if ((long) pd + pc > totalParams || (long) dd + dc > totalData) {
                throw new Smb1Exception("transaction piece runs past its declared totals");
            }
            if (pc > 0) {
                System.arraycopy(r.slice(po, pc), 0, result.params, pd, pc);
            }
            if (dc > 0) {
                System.arraycopy(r.slice(doff, dc), 0, result.data, dd, dc);
            }
            gotParams += pc;
            gotData += dc;
            // Completion is judged by the bytes counted so far, not by which ranges were filled.
            // For example, a total of 100 parameter bytes is met by pieces of 60 and 40, and the
            // lowered totals are what the counts are compared against.
            return gotParams >= totalParams && gotData >= totalData;
        }
    }

    /**
     * Send one transaction request and wait until every piece of its answer
     * has arrived under its MID.
     */
    private TransResult transaction(String operation, long timeoutMs, boolean nt,
                                    MessageWriter initial) throws IOException {
        Call c = open(operation, timeoutMs, null, null);
        c.trans = new Trans(nt);
        transmit(c, initial.build(c.mid));
        // Only the first message is sent. Any further pieces of the answer arrive under the same
        // MID and are collected in receive.
        return (TransResult) c.await(timeoutMs);
    }

    /** A TRANSACTION2 request with one setup word, its subcommand. */
    private TransResult transact2(String operation, long timeoutMs, int tid, int uid,
                                  int subcommand, byte[] params, byte[] data,
                                  int maxParams, int maxData) throws IOException {
        return transaction(operation, timeoutMs, false,
                mid -> {
                    Smb1Builder b = builder(0x32, tid, uid, mid, 0);
                    int[] at = transactionWords(b, params.length, data.length, maxParams, maxData,
                            new int[]{subcommand});
                    b.beginBytes();
                    b.buf().writeByte(0); // Name: TRANS2 has none
                    transactionBody(b, at, params, data);
                    return b.finish();
                });
    }

    /** A named-pipe transceive sent as TRANSACTION TransactNmPipe. */
    private TransResult transactNmPipe(String operation, long timeoutMs, Handle h,
                                       byte[] data, int maxData) throws IOException {
        return transaction(operation, timeoutMs, false,
                mid -> {
                    Smb1Builder b = builder(0x25, h.tid, h.uid, mid, 0);
                    // Setup: TransactNmPipe, FID
                    int[] at = transactionWords(b, 0, data.length, 0, maxData,
                            new int[]{0x26, h.fid});
                    b.beginBytes();
                    b.unicodeZ("\\PIPE\\");
                    transactionBody(b, at, new byte[0], data);
                    return b.finish();
                });
    }

    /** An FSCTL sent as NT_TRANSACT_IOCTL. */
    private TransResult ntIoctl(String operation, long timeoutMs, Handle h,
                                int ctlCode, byte[] data, int maxData) throws IOException {
        return transaction(operation, timeoutMs, true,
                mid -> {
                    Smb1Builder b = builder(0xA0, h.tid, h.uid, mid, 0);
                    Buf w = b.buf();
                    w.writeByte(0);        // MaxSetupCount
                    w.writeShort(0);       // Reserved1
                    w.writeInt(0);         // TotalParameterCount
                    w.writeInt(data.length);
                    w.writeInt(0);         // MaxParameterCount
                    w.writeInt(maxData);
                    w.writeInt(0);         // ParameterCount
                    int paramOffsetAt = w.position();
                    w.writeInt(0);
                    w.writeInt(data.length);
                    int dataOffsetAt = w.position();
                    w.writeInt(0);
                    w.writeByte(4);        // SetupCount

                    w.writeShort(2);       // Function: NT_TRANSACT_IOCTL
                    w.writeInt(ctlCode);
                    w.writeShort(h.fid);
                    w.writeByte(1);        // IsFsctl
                    w.writeByte(0);        // IsFlags

                    b.beginBytes();
                    b.align(4);
                    // The parameter offset is patched too, even though there are no parameters.
                    b.patchInt(paramOffsetAt, b.position());
                    b.align(4);
                    b.patchInt(dataOffsetAt, b.position());
                    b.bytes(data);
                    return b.finish();
                });
    }

    /** The word block common to both transaction commands. */
    private static int[] transactionWords(Smb1Builder b, int paramCount, int dataCount,
                                          int maxParams, int maxData,
                                          int[] setup) {
        Buf w = b.buf();
        w.writeShort(paramCount); // TotalParameterCount
        w.writeShort(dataCount);  // TotalDataCount
        w.writeShort(maxParams);  // MaxParameterCount
        // MaxDataCount is a 16-bit field, so larger values are limited to 65,535.
        w.writeShort(Math.min(maxData, 0xFFFF)); // MaxDataCount
        w.writeByte(0);           // MaxSetupCount
        w.writeByte(0);           // Reserved1
        w.writeShort(0);          // Flags
        w.writeInt(0);            // Timeout
        w.writeShort(0);          // Reserved2
        w.writeShort(paramCount);
        int paramOffsetAt = w.position();
        w.writeShort(0);          // ParameterOffset
        w.writeShort(dataCount);
        int dataOffsetAt = w.position();
        w.writeShort(0);          // DataOffset
        w.writeByte(setup.length); // Setup count, then Reserved3

        // Reserved3 comes after the setup count, and the setup words follow it.
        w.writeByte(0);
        for (int s : setup) {
            w.writeShort(s);
        }
        return new int[]{paramOffsetAt, dataOffsetAt};
    }

    /** Parameters to the next aligned offset, then data, and the offsets. */
    private static void transactionBody(Smb1Builder b, int[] at,
                                        byte[] params, byte[] data) {
        b.align(4);
        b.patchShort(at[0], b.position());
        b.bytes(params);
        b.align(4);
        b.patchShort(at[1], b.position());
        b.bytes(data);
    }

    // ---- the waiting mechanism ---------------------------------------------

    /** One in-flight SMB1 message and how its reply should be handled. */
    private final class Call {
        int mid;
        final String operation;
        final SmbConnection.Pending pending;
        final Completion completion;
        Trans trans;

        /** The sequence its response will be verified against, or -1. */
        volatile long responseSequence = -1;

        private final AtomicBoolean permit = new AtomicBoolean(true);
        private final Object monitor = new Object();
        private Object result;
        private IOException failure;
        private boolean done;

        Call(String operation, SmbConnection.Pending pending, Completion completion) {
            this.operation = operation;
            this.pending = pending;
            this.completion = completion;
        }

        /** Return this call's MPX slot exactly once. */
        void releasePermit() {
            // The compare-and-set makes this release happen at most once. The receive, abandon,
            // send-failure and connection-failure paths can all reach it, and without the guard
            // one call could release several slots.
            if (permit.compareAndSet(true, false)) {
                mpx.release();
            }
        }

        void complete(Object r) {
            synchronized (monitor) {
                // The first outcome wins. A timeout or a connection failure that races with a
                // reply cannot overwrite the result that was delivered first.
                if (done) {
                    return;
                }
                result = r;
                done = true;
                monitor.notifyAll();
            }
        }

        void fail(IOException e) {
            synchronized (monitor) {
                if (done) {
                    return;
                }
                failure = e;
                done = true;
                monitor.notifyAll();
            }
        }

        /** Wait for the read thread to deliver; a timeout abandons the MID. */
        Object await(long timeoutMs) throws IOException {
            synchronized (monitor) {
                // A timeout of zero or less is treated as one millisecond, so that the wait always
                // has a deadline.
                long deadline = System.nanoTime() + Math.max(1, timeoutMs) * 1_000_000L;
                while (!done) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0) {
                        // A timed-out call releases its MID and its slot, so a reply that arrives
                        // later is dropped by receive.
                        abandon(this);
                        throw new SmbTimeoutException(operation + " to " + host + ":" +
                                port + " did not complete within " + timeoutMs + " ms");
                    }
                    try {
                        // The wait is rounded up to at least one millisecond, because wait(0)
                        // would block with no time limit.
                        monitor.wait(Math.max(1, left / 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        abandon(this);
                        throw new SmbException("interrupted while waiting for " + operation, e);
                    }
                }
                if (failure != null) {
                    throw failure;
                }
                return result;
            }
        }
    }

    /** Send one message and wait for the reply under its MID. */
    private Smb1Reply call(String operation, long timeoutMs,
                           MessageWriter w) throws IOException {
        Call c = open(operation, timeoutMs, null, null);
        transmit(c, w.build(c.mid));
        return (Smb1Reply) c.await(timeoutMs);
    }

    /**
     * Acquire an MPX slot, assign a MID and register the exchange. The slot
     * is released again if no MID can be assigned.
     */
    private Call open(String operation, long timeoutMs,
                      SmbConnection.Pending pending, Completion completion) throws IOException {
        // Checked before a slot is taken, so a failed connection holds none.
        conn.smb1CheckAlive(operation);

        try {
            // The slot is taken before a MID is assigned. This keeps the number of requests in
            // flight at or below MaxMpxCount, and a call that times out here holds nothing.
            if (!mpx.tryAcquire(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS)) {
                throw new SmbTimeoutException(operation + " waited " + timeoutMs +
                        " ms for one of the " + maxMpx + " request slots " + host + " allows");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SmbException("interrupted while waiting to send " + operation, e);
        }

        Call c = new Call(operation, pending, completion);
        // Take the next MID not already in use.
        for (int tries = 0; tries <= 0x10000; tries++) {
            // The counter wraps modulo 65,536, and the mask keeps the MID within 16 bits even
            // after the int counter itself overflows.
            int mid = midCounter.getAndIncrement() & 0xFFFF;
            // 0xFFFF is never used for a request.
            if (mid != 0xFFFF && calls.putIfAbsent(mid, c) == null) {
                c.mid = mid;
                return c;
            }
        }
        // The slot was taken above, so it must be returned here when no MID is free.
        c.releasePermit();
        throw new SmbException("no free SMB1 multiplex id for " + operation + " on " + host);
    }

    // ---- transmit: assign the sequence, sign, send -------------------------

    /** Send one built message, signing it if the session does. */
    private void transmit(Call c, byte[] msg) throws IOException {
        boolean sent = false;
        try {
            // The sequence number is assigned and the message sent under one lock. Without this,
            // two threads could put signed messages on the wire in the opposite order to their
            // sequence numbers, and the server would reject them.
            synchronized (sendLock) {
                byte[] key = signingKey;
                if (key != null) {
                    long seq = nextSendSequence;
                    // Sequence numbers go up in steps of two, because each request uses one number
                    // and its response uses the next. For example, sends at 2, 4 and 6 are
                    // answered at 3, 5 and 7.
                    nextSendSequence += 2; // its response is at seq + 1
                    c.responseSequence = seq + 1;
                    Smb1Signing.sign(msg, msg.length, key, seq);
                }
                if (SmbLog.traceEnabled()) {
                    LOG.trace(">> SMB1 {0} mid {1}\n{2}", c.operation, c.mid,
                            Hex.dump(msg, 0, msg.length, 512));
                }
                // Sent under the lock, so that signing order is wire order.
                transport.send(msg, 0, msg.length);
                sent = true;
            }
        } finally {
            // If the send did not happen, the MID and the slot are released and the pending
            // exchange is forgotten. Otherwise the caller would wait out its whole timeout.
            if (!sent) {
                // Nothing will ever answer it.
                calls.remove(c.mid, c);
                c.releasePermit();
                if (c.pending != null) {
                    conn.smb1Forget(c.pending.messageId);
                }
            }
        }
    }

    // ---- receive: dispatch -------------------------------------------------

    /**
     * Handle one response PDU: verify its signature where the session signs,
     * collect transaction pieces, and hand the result to whoever waits under
     * its MID.
     */
    void receive(byte[] pdu) throws IOException {
        Smb1Reply r = Smb1Reply.parse(pdu);
        if (SmbLog.traceEnabled()) {
            LOG.trace("<< SMB1 {0}\n{1}", r, Hex.dump(pdu, 0, pdu.length, 512));
        }

        // A reply under MID 0xFFFF is treated as unsolicited because open never assigns that MID
        // to a request.
        if (!r.isReply() || r.mid == 0xFFFF) {
            LOG.debug("ignoring an unsolicited SMB1 0x{0} from {1}",
                    Integer.toHexString(r.command), host);
            return;
        }

        Call c = calls.get(r.mid);
        // This happens when a call has timed out or been abandoned and its MID has been released,
        // so a late reply has no owner.
        if (c == null) {
            LOG.debug("dropping an SMB1 response for MID {0} nobody is waiting for", r.mid);
            return;
        }
        // The sequence is set only in transmit, and only while a key is held. A call sent before
        // signing started is therefore never checked, even if the key arrives while that call is
        // still waiting.
        if (c.responseSequence >= 0) {
            byte[] key = signingKey;
            if (key == null || !r.isSigned()
                    || !Smb1Signing.verify(pdu, pdu.length, key, c.responseSequence)) {
                // A signature failure is thrown to the read loop rather than given to the call.
                // The call stays registered until it is abandoned or the connection is failed.
                throw new SmbProtocolException(host + " sent an SMB1 " + c.operation + " response " +
                        (r.isSigned() ? "whose signature does not verify" : "without a signature") +
                        " on a signed connection");
            }
        }

        // Transaction pieces arrive under a single MID. The MID and its slot stay held until Trans
        // reports that every piece has arrived.
        if (c.trans != null && !c.trans.add(r)) {
            // More pieces will follow under the same MID.
            return;
        }

        // The two-argument remove only unregisters this call. If the MID has already been
        // abandoned and reused, the newer call keeps its entry.
        calls.remove(r.mid, c);
        c.releasePermit();

        if (c.pending != null) {
            conn.smb1Forget(c.pending.messageId);
            try {
                deliver(c.pending, c.completion.convert(r));
            } catch (IOException e) {
                c.pending.fail(e);
            } catch (RuntimeException e) {
                c.pending.fail(new SmbProtocolException(
                        "could not decode the SMB1 " + c.operation + " response from " + host, e));
            }
        } else {
            c.complete(c.trans != null ? c.trans.result : r);
        }
    }

    /** Stop waiting for a call and give back its MID and slot. */
    private void abandon(Call c) {
        calls.remove(c.mid, c);
        c.releasePermit();
    }

    /**
     * Abandon whatever this engine is sending on {@code p}'s behalf, for an
     * exchange that is being given up on.
     */
    void abandon(SmbConnection.Pending p) {
        // The values are copied before the loop, so that entries can be removed while it runs.
        // Only the first call found for the pending exchange is abandoned.
        for (Call c : new ArrayList<>(calls.values())) {
            if (c.pending == p) {
                abandon(c);
                return;
            }
        }
    }

    /** Fail every outstanding exchange; the connection has been abandoned. */
    void connectionFailed(Throwable cause) {
        for (Call c : new ArrayList<>(calls.values())) {
            // Each slot is released, so any thread still blocked in open can go on to fail fast on
            // its liveness check.
            calls.remove(Integer.valueOf(c.mid), c);
            c.releasePermit();
            String base = c.operation + " failed: the connection to " + host + ":" + port + " closed";
            c.fail(cause == null ? new SmbException(base) : new SmbException(base, cause));
        }
        // Handles are tied to this connection's UIDs and TIDs, so none of them stay valid after
        // the connection fails.
        handles.clear();
    }

    // ---- shared field construction -----------------------------------------

    /** Case-insensitive, canonicalized paths. */
    private static int baseFlags() {
        return 0x18;
    }

    /** Unicode, NT status, extended security, long names used and known. */
    private static int baseFlags2() {
        return 0xC841;
    }

    private Smb1Builder builder(int command, int tid, int uid, int mid, int extraFlags2) {
        return new Smb1Builder(command, baseFlags(), baseFlags2() | extraFlags2, tid, pid, uid, mid);
    }

    /** The {@code AndX} block of a message with no follow-up command. */
    private static void andx(Buf w) {
        w.writeByte(0xFF);
        w.writeByte(0);
        w.writeShort(0);
    }

    private static long serialOf(byte[] fileId) {
        if (fileId == null || fileId.length < 16) {
            return -1;
        }
        // Bytes 8 to 15 of a file id hold the serial, as written by fileId(). A null or short id
        // gives -1, which matches no handle.
        return new Buf(fileId).readLongAt(8);
    }

    /** An open file or directory handle. */
    private static final class Handle {
        final long serial;
        final int fid;
        final int uid;
        final int tid;
        final String path;
        final boolean directory;
        final boolean pipe;
        volatile Search search;
        volatile boolean closedByRename;

        Handle(long serial, int fid, int uid, int tid, String path,
               boolean directory, boolean pipe) {
            this.serial = serial;
            this.fid = fid;
            this.uid = uid;
            this.tid = tid;
            this.path = path;
            this.directory = directory;
            this.pipe = pipe;
        }

        /** The file id handed to callers: the FID, then the serial. */
        byte[] fileId() {
            Buf b = new Buf(16);
            b.writeShort(fid).writeZero(6).writeLong(serial);
            return b.toBytes();
        }
    }

    /** A live directory search and where it had reached. */
    private static final class Search {
        final int sid;
        final int level;
        volatile boolean ended;
        volatile String lastName;

        Search(int sid, int level) {
            this.sid = sid;
            this.level = level;
        }
    }

    private void dropHandles(HandleFilter f) {
        // The entries are copied before the loop, so they can be removed while iterating.
        for (Map.Entry<Long, Handle> e : new ArrayList<>(handles.entrySet())) {
            if (f.matches(e.getValue())) {
                handles.remove(e.getKey());
            }
        }
    }

    private interface HandleFilter {
        boolean matches(Handle h);
    }

    /** Builds the message to be sent under a freshly assigned MID. */
    interface MessageWriter {
        byte[] build(int mid) throws IOException;
    }

    /** Runs after a message succeeds. */
    private interface Then {
        void run();
    }

    /** Turns the reply into the SMB2-shaped response. */
    private interface Completion {
        Smb2Response convert(Smb1Reply r) throws IOException;
    }
}
