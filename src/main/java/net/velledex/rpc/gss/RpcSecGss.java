package net.velledex.rpc.gss;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcClient;
import net.velledex.rpc.RpcConst;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The RPCSEC_GSS security flavour as an {@link RpcSecurity}: it establishes a GSS context, carries
 * every call as an RPCSEC_GSS data message, and wraps/protects the call body at the configured
 * level.
 *
 * <p>Create it with {@link #krb5(String, GssService, GssConfig, int, int)} (Kerberos V5) or
 * {@link #using(GssSession.Factory, GssService, int, int)} (any {@link GssSession.Factory}).
 * {@link #establish(RpcClient)} runs the context exchange; afterwards every call is protected at
 * the configured {@link GssService}. The {@link GssSession#peerName() server identity} is available
 * for logging.
 */
public final class RpcSecGss implements RpcSecurity {

    private final GssSession.Factory factory;
    private final GssService service;
    private final int program, version;
    private final AtomicLong sequence = new AtomicLong();

    // Set by establish(), then read concurrently by every caller; handle() hands out a copy.
    private volatile GssSession session;
    private volatile byte[] handle = Bytes.EMPTY;
    private volatile int seqWindow = 128;
    private volatile boolean established, expired;

    private RpcSecGss(GssSession.Factory factory, GssService service, int program, int version) {
        this.factory = factory;
        this.service = service;
        this.program = program;
        this.version = version;
    }

    // ---- factories ------------------------------------------------------------------------------

    /** A Kerberos V5 context to the named server principal. */
    public static RpcSecGss krb5(String serverPrincipal, GssService service, GssConfig cfg,
                                 int program, int version) throws IOException {
        return new RpcSecGss(JdkGssSession.Factory.forClient(serverPrincipal, cfg),
                service, program, version);
    }

    /** Convenience: Kerberos V5 to {@code nfs@host}, NFS program 100003 version 4. */
    public static RpcSecGss krb5ForNfs(String host, GssService service, GssConfig cfg) throws IOException {
        return krb5("nfs@" + host, service, cfg, RpcConst.NFS_PROGRAM, RpcConst.NFS_V4);
    }

    /** Over any {@link GssSession.Factory}. */
    public static RpcSecGss using(GssSession.Factory factory, GssService service, int program, int version) {
        return new RpcSecGss(factory, service, program, version);
    }

    @Override public int flavor() { return 6; }

    // ---- accessors (after establishment) --------------------------------------------------------

    public GssService service() { return service; }
    public byte[] handle() { return handle.clone(); }
    public int seqWindow() { return seqWindow; }
    public String serverName() { GssSession s = session; return s == null ? null : s.peerName(); }
    @Override public boolean isExpired() { return expired; }

    // ---- establishment (INIT loop) --------------------------------------------------------------

    @Override
    public synchronized void establish(RpcClient client) throws IOException {
        // Establishing twice is a no-op; the method is synchronized so concurrent callers cannot
        // run two exchanges.
        if (established) return;
        GssSession gss = factory.newInitiator();
        // Published before the exchange so serverName() can report the peer even while
        // establishment is still running.
        this.session = gss;

        byte[] outbound = gss.step(Bytes.EMPTY);            // first token
        byte[] ctxHandle = Bytes.EMPTY;

        // Each round sends one token and reads one reply; eight rounds bound a server that keeps
        // asking to continue, after which establishment fails.
        for (int round = 0; round < 8; round++) {
            Xdr args = new Xdr(outbound.length + 16);
            args.putBytes(outbound);                        // gss_token: XDR opaque<>

            // A fresh InitCall per round, because each captures its own reply verifier and carries
            // the handle from the previous reply.
            InitCall init = new InitCall(ctxHandle);
            Xdr reply = client.call(program, version, 0, args, init);
            RpcGssInitRes res = RpcGssInitRes.decode(reply);
            ctxHandle = res.handle();

            // Only a complete or continue status is accepted; any other status aborts with the GSS
            // major and minor codes so the cause can be diagnosed.
            if (!res.isComplete() && !res.needsContinue())
                throw new IOException("context establishment rejected: gss_major=" + res.gssMajor()
                        + " gss_minor=" + res.gssMinor());

            // An empty reply token means nothing more to feed the local context; outbound stays
            // empty, which is fatal below unless the reply also completes the context.
            outbound = res.token().length > 0 ? gss.step(res.token()) : Bytes.EMPTY;

            if (res.isComplete()) {
                // Both sides must agree the context is complete; a local context still wanting
                // tokens means mutual authentication did not finish.
                if (!gss.isEstablished())
                    throw new IOException("server reported the context complete but the local context is not "
                            + "established; the peer may not support mutual authentication as requested");
                // The final reply's verifier must be a MIC over the big-endian seq_window;
                // a missing or non-verifying MIC rejects the context.
                verifyInitReply(gss, init.replyVerifier, res.seqWindow());
                // The handle, window and established flag are written last, so a concurrent
                // beginCall sees established only after the handle is in place.
                this.handle = ctxHandle;
                // A zero or negative window from the server falls back to 128, the same value the
                // field starts with.
                this.seqWindow = res.seqWindow() > 0 ? res.seqWindow() : 128;
                this.established = true;
                NfsLog.debug("RPCSEC_GSS context established with %s as %s, handle %s, window %d",
                        gss.peerName(), service.label(), Hex.brief(ctxHandle, 12), this.seqWindow);
                return;
            }
            if (outbound.length == 0)
                throw new IOException("server asked to continue but there is no token to send");
        }
        throw new IOException("context establishment did not complete within 8 rounds");
    }

    /** Verify the {@code RPCSEC_GSS_INIT} reply's MIC over the big-endian {@code seq_window}. */
    private void verifyInitReply(GssSession gss, OpaqueAuth verifier, int window) throws IOException {
        if (verifier == null || verifier.flavor() != 6)
            throw new IOException("final context reply carried "
                    + (verifier == null ? "no verifier" : RpcConst.flavorName(verifier.flavor()))
                    + " instead of an RPCSEC_GSS MIC");
        // The MIC covers seq_window as a four-byte big-endian XDR int; for a window of 128 that is
        // 00 00 00 80.
        Xdr w = new Xdr(4); w.putInt(window);
        gss.verifyMic(verifier.body(), w.toByteArray());
    }

    // ---- per-call -------------------------------------------------------------------------------

    @Override
    public Call beginCall() throws IOException {
        GssSession gss = session;
        if (!established || gss == null)
            throw new IOException("RPCSEC_GSS context is not established");
        // Numbers start at 1, since incrementAndGet on a fresh counter yields 1, and are shared by
        // all threads, so each call gets a distinct one.
        long seq = sequence.incrementAndGet();
        // Once the counter reaches 2^31 the context is marked expired and every later call fails
        // too, because the counter keeps rising.
        if (seq >= 2147483648L) {                            // sequence numbers must stay below 2^31
            expired = true;
            throw new IOException("RPCSEC_GSS sequence number space exhausted; the context must be re-established");
        }
        // The handle array is passed without copying; it is never modified after establishment.
        return new DataCall(gss, handle, seq, service);
    }

    @Override
    public void close() {
        // Reads then clears the session before closing it, so a racing beginCall sees either the
        // old session or none; the factory is closed even when no session existed.
        GssSession s = session;
        session = null;
        established = false;
        if (s != null) s.close();
        factory.close();
    }

    @Override public String toString() {
        return "RPCSEC_GSS[" + service.label() + " handle=" + Hex.brief(handle, 12)
                + (established ? " established" : " pending") + "]";
    }

    // ---- the INIT call --------------------------------------------------------------------------

    /** Carries the INIT/CONTINUE_INIT GSS exchange; captures the reply's verifier for
     *  {@link #verifyInitReply}. */
    private final class InitCall implements Call {
        private final byte[] ctxHandle;
        private OpaqueAuth replyVerifier;
        InitCall(byte[] ctxHandle) { this.ctxHandle = ctxHandle; }
        @Override public OpaqueAuth credential() {
            // The credential carries the handle returned by the previous round, empty on the
            // first.
            return RpcGssCred.forInit(ctxHandle, service).toOpaqueAuth();
        }
        // The context-establishment call's verifier is AUTH_NONE.
        @Override public OpaqueAuth verifier(byte[] callHeader) { return OpaqueAuth.NONE; }
        /**
         * The INIT token is already encoded in the arguments, so the body passes through
         * unprotected in both directions.
         */
        @Override public byte[] wrapArgs(byte[] plain) { return plain; }
        @Override public byte[] unwrapResults(byte[] wire) { return wire; }
        // Only records the server's verifier; establish() validates it.
        @Override public void verifyReply(OpaqueAuth verifier) { this.replyVerifier = verifier; }
    }

    // ---- a DATA call ----------------------------------------------------------------------------

    /**
     * Protects a single data-phase call with the configured {@link GssService}. At
     * {@code INTEGRITY} the sequence number plus body is carried together with a MIC over it; at
     * {@code PRIVACY} the sequence number plus body is wrapped whole into one opaque. Replies are
     * checked to carry this call's sequence number.
     */
    private static final class DataCall implements Call {
        private final GssSession gss;
        private final byte[] ctxHandle;
        private final long seq;
        private final GssService service;

        DataCall(GssSession gss, byte[] ctxHandle, long seq, GssService service) {
            this.gss = gss;
            this.ctxHandle = ctxHandle;
            this.seq = seq;
            this.service = service;
        }

        @Override public OpaqueAuth credential() {
            return RpcGssCred.forData(ctxHandle, seq, service).toOpaqueAuth();
        }

        // The verifier is a MIC over the call header, whatever the service.
        @Override public OpaqueAuth verifier(byte[] callHeader) throws IOException {
            return new OpaqueAuth(6, gss.getMic(callHeader));
        }

        @Override public byte[] wrapArgs(byte[] plain) throws IOException {
            return switch (service) {
                case NONE -> plain;
                case INTEGRITY -> {
                    // The MIC covers the sequence number together with the body, so a body cannot
                    // be replayed under another call's number.
                    byte[] body = withSeq(plain);                       // rpc_gss_data
                    Xdr out = new Xdr(body.length + 64);
                    out.putBytes(body);                                 // data
                    out.putBytes(gss.getMic(body));                     // mic
                    yield out.toByteArray();
                }
                case PRIVACY -> {
                    Xdr out = new Xdr(plain.length + 128);
                    // Sequence number and body are wrapped as one token, then sent as a single XDR
                    // opaque.
                    out.putBytes(gss.wrap(withSeq(plain)));             // priv: the opaque<> holds gss_wrap
                    yield out.toByteArray();
                }
            };
        }

        @Override public byte[] unwrapResults(byte[] wire) throws IOException {
            return switch (service) {
                case NONE -> wire;
                case INTEGRITY -> {
                    Xdr in = new Xdr(wire);
                    byte[] body = in.getBytes();                        // data
                    byte[] checksum = in.getBytes();                    // mic
                    // The MIC is checked before the sequence number is looked at, so a tampered
                    // body never reaches stripSeq.
                    gss.verifyMic(checksum, body);
                    yield stripSeq(body);
                }
                case PRIVACY -> {
                    Xdr in = new Xdr(wire);
                    yield stripSeq(gss.unwrap(in.getBytes()));          // priv: opaque<> is the gss_wrap token
                }
            };
        }

        // The reply verifier is a MIC over the big-endian sequence number of this call.
        @Override public void verifyReply(OpaqueAuth verifier) throws IOException {
            // A reply with any other flavour is denied before any MIC check is attempted.
            if (verifier.flavor() != 6)
                throw new RpcException.Denied(1, 3,
                        "reply verifier is " + RpcConst.flavorName(verifier.flavor())
                                + ", not an RPCSEC_GSS MIC");
            Xdr s = new Xdr(4);
            // The reply MIC covers this call's number as an unsigned four-byte value; seq stays
            // below 2^31, so it always fits.
            s.putUnsigned(seq);
            gss.verifyMic(verifier.body(), s.toByteArray());
        }

        private byte[] withSeq(byte[] plain) {
            Xdr x = new Xdr(plain.length + 4);
            // The four-byte sequence number goes before the raw body, with no length prefix on the
            // body.
            x.putUnsigned(seq);
            x.putRaw(plain, 0, plain.length);
            return x.toByteArray();
        }

        /** Drop and verify the leading sequence number of a protected reply body. */
        private byte[] stripSeq(byte[] body) throws IOException {
            Xdr x = new Xdr(body);
            long got;
            try {
                got = x.getUnsigned();
            } catch (XdrException e) {
                throw new IOException("protected reply body is too short to hold a sequence number", e);
            }
            // A reply protected correctly but for another call is still refused, since its number
            // does not match.
            if (got != seq)
                throw new IOException("protected reply carries sequence number " + got
                        + " but this call used " + seq + "; the reply does not belong to it");
            // Everything after the four-byte number is the plain result body.
            return x.getRaw(x.remaining());
        }
    }
}
