package net.velledex.rpc.gss;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcConst;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.rpc.auth.ServerAuth;
import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * A {@link ServerAuth} that accepts RPCSEC_GSS (flavor 6): the server side of the protocol.
 *
 * <h2>What a call looks like</h2>
 *
 * <ol>
 *   <li>the opaque credential body is a {@link RpcGssCred} naming the GSS procedure, the service level,
 *       the context handle and a sequence number;</li>
 *   <li>the call verifier is a MIC over the call header, and a mismatch is rejected before the body is
 *       touched;</li>
 *   <li>the call's arguments arrive in inner form: under {@link GssService#INTEGRITY} as a
 *       {@code (args, MIC)} pair, under {@link GssService#PRIVACY} as one sealed blob.</li>
 * </ol>
 *
 * <h2>Security level</h2>
 *
 * The service is chosen by the client. {@link #minimumService} is the floor: a call offering less is
 * denied. Left at {@link GssService#NONE} the server accepts whatever the client asks.
 *
 * <h2>Contexts</h2>
 *
 * One context is created per accepted {@code INIT}, is visible only to the connection that created it, and is
 * closed with that connection's {@link Context}. A context that is still establishing cannot be used for data
 * or destroy calls.
 */
public final class GssServerAuth implements ServerAuth {

    /** Length of a server-chosen random context handle. */
    private static final int HANDLE_BYTES = 16;

    /**
     * Every field is final and each setter returns a new instance, so one instance can be shared
     * across connections.
     */
    private final GssSession.Factory factory;
    private final int seqWindow;
    private final GssService minimumService;

    private GssServerAuth(GssSession.Factory factory, int seqWindow, GssService minimumService) {
        this.factory = factory;
        this.seqWindow = seqWindow;
        this.minimumService = minimumService;
    }

    /** Accept Kerberos tickets presented for {@code servicePrincipal} ({@code nfs/host@REALM}). */
    public static GssServerAuth krb5(String servicePrincipal, GssConfig cfg) throws IOException {
        return new GssServerAuth(JdkGssSession.Factory.forServer(servicePrincipal, cfg),
                GssConst.DEFAULT_SEQ_WINDOW, GssService.NONE);
    }

    /** Accepts contexts created by the given session factory. */
    public static GssServerAuth using(GssSession.Factory factory) {
        return new GssServerAuth(factory, GssConst.DEFAULT_SEQ_WINDOW, GssService.NONE);
    }

    /** Deny any call that offers less protection than {@code service}. */
    public GssServerAuth minimumService(GssService service) {
        // Returns a copy; the receiver keeps its old floor, so callers must use the result.
        return new GssServerAuth(factory, seqWindow, service);
    }

    /** Sets the replay window width. */
    public GssServerAuth seqWindow(int width) {
        return new GssServerAuth(factory, width, minimumService);
    }

    @Override
    public int[] flavors() {
        // Flavor 6 is RPCSEC_GSS, the only flavor this class accepts; verify rejects every other
        // flavor.
        return new int[]{6};
    }

    @Override
    public Context newContext(SocketAddress peer) {
        return new PerConnection(peer);
    }

    @Override
    public void close() {
        factory.close();
    }

    @Override
    public String toString() {
        return "GssServerAuth[minimum=" + minimumService.label() + " window=" + seqWindow + "]";
    }

    /** One established (or establishing) context on one connection. */
    private static final class Entry {
        final GssSession session;
        final SequenceWindow window;
        /**
         * Volatile because it is written during establishment and read by lookup, possibly on
         * another thread.
         */
        volatile boolean established;

        Entry(GssSession session, int window) {
            this.session = session;
            this.window = new SequenceWindow(window);
        }
    }

    /** All contexts of one connection; closing it closes them all. */
    private final class PerConnection implements Context {

        private final SocketAddress peer;
        /**
         * The handle is wrapped in Bytes.Key so lookups compare array contents rather than
         * identity.
         */
        private final Map<Bytes.Key, Entry> contexts = new ConcurrentHashMap<>();

        PerConnection(SocketAddress peer) {
            this.peer = peer;
        }

        @Override
        public AuthVerdict verify(CallInfo call) throws IOException {
            // This check comes before decoding, because a non-GSS body has no RpcGssCred to read.
            if (call.credential().flavor() != 6) {
                // We advertise only RPCSEC_GSS, so this is a client that was never told the rules.
                throw new RpcException.Denied(1, 5, "this export requires RPCSEC_GSS");
            }
            final RpcGssCred cred;
            try {
                cred = RpcGssCred.decode(call.credential().body());
            } catch (XdrException e) {
                // Decode errors become an auth denial, not an I/O failure, so the connection stays
                // up.
                throw new RpcException.Denied(1, 1, "malformed RPCSEC_GSS credential: " + e.getMessage());
            }
            if (cred.version() != GssConst.RPCSEC_GSS_VERS_1) {
                throw new RpcException.Denied(1, 1, "RPCSEC_GSS version " + cred.version() + " is not supported");
            }
            return switch (cred.gssProc()) {
                case GssConst.RPCSEC_GSS_DATA -> data(call, cred);
                case GssConst.RPCSEC_GSS_INIT, GssConst.RPCSEC_GSS_CONTINUE_INIT -> establish(call, cred);
                case GssConst.RPCSEC_GSS_DESTROY -> destroy(call, cred);
                default -> throw new RpcException.Denied(1, 1,
                        "unknown rpc_gss_proc " + cred.gssProc());
            };
        }

        /** The establishment exchange (INIT and each CONTINUE_INIT). */
        private AuthVerdict establish(CallInfo call, RpcGssCred cred) throws IOException {
            // Establishment tokens travel as procedure-0 arguments, so any other procedure is
            // refused before a context is made.
            if (call.proc() != 0) {
                throw new RpcException.Denied(1, 1,
                        "context establishment must use procedure 0, not " + call.proc());
            }
            final Entry entry;
            final Bytes.Key key;
            if (cred.gssProc() == GssConst.RPCSEC_GSS_INIT) {
                if (cred.handle().length != 0) {
                    throw new RpcException.Denied(1, 1,
                            "an initial INIT must not quote a context handle");
                }
                entry = new Entry(factory.newAcceptor(), seqWindow);
                // The server chooses the handle; it never comes from the client, so a client
                // cannot pick or collide with another handle.
                key = new Bytes.Key(Bytes.random(HANDLE_BYTES));
                // The entry is stored before step() runs; each failure path below must remove it
                // again.
                contexts.put(key, entry);
            } else {
                key = new Bytes.Key(cred.handle());
                entry = contexts.get(key);
                if (entry == null) {
                    throw new RpcException.Denied(1, 13,
                            "no such context handle: " + Hex.brief(cred.handle(), 12));
                }
            }
            final byte[] in;
            try {
                in = call.args().getBytes();
            } catch (XdrException e) {
                // The just-created (or continuing) entry is dropped so that a broken exchange
                // leaves nothing behind.
                contexts.remove(key);
                throw new RpcException.Denied(1, 1,
                        "malformed rpc_gss_init_arg: " + e.getMessage());
            }
            final byte[] out;
            try {
                out = entry.session.step(in);
            } catch (IOException e) {
                contexts.remove(key);
                // Remove before close, so no concurrent call can find a closed session.
                entry.session.close();
                NfsLog.debug("GSS context establishment from %s failed: %s", peer, e.getMessage());
                throw new RpcException.Denied(1, 2,
                        "GSS context establishment failed: " + e.getMessage());
            }
            final boolean complete = entry.session.isEstablished();
            // The entry stays hidden from data and destroy calls until this is true.
            entry.established = complete;
            final RpcGssInitRes res = new RpcGssInitRes(key.value(),
                    complete ? GssConst.GSS_S_COMPLETE : GssConst.GSS_S_CONTINUE_NEEDED, 0, seqWindow, out);
            OpaqueAuth verifier = OpaqueAuth.NONE;
            if (complete) {
                // The final reply's verifier is a MIC of the sequence window.
                final Xdr w = new Xdr(4);
                w.putInt(seqWindow);
                // The MIC covers the 4-byte XDR encoding of the window, e.g. 128 is sent as 00 00
                // 00 80.
                verifier = new OpaqueAuth(6, entry.session.getMic(w.toByteArray()));
                NfsLog.debug("GSS context established for %s from %s, handle %s", entry.session.peerName(), peer, key);
            }
            return new AuthVerdict.Handled(res.encode(), verifier);
        }

        private AuthVerdict destroy(CallInfo call, RpcGssCred cred) throws IOException {
            final Entry entry = lookup(cred);
            // The header MIC is checked before the window, so forged calls cannot use up sequence
            // slots.
            checkHeaderMic(entry, call);
            if (!entry.window.accept(cred.seqNum())) {
                throw new RpcException.Denied(1, 14,
                        "sequence number " + cred.seqNum() + " is a replay or out of window");
            }
            // The reply verifier is computed before the session is closed, because closing may
            // release the keys it needs.
            final OpaqueAuth verifier = replyVerifier(entry, cred.seqNum());
            // Removal goes by the credential's handle, the same key lookup used.
            contexts.remove(new Bytes.Key(cred.handle()));
            entry.session.close();
            NfsLog.debug("GSS context %s destroyed by %s", Hex.brief(cred.handle(), 12), peer);
            return new AuthVerdict.Handled(Bytes.EMPTY, verifier);
        }

        private AuthVerdict data(CallInfo call, RpcGssCred cred) throws IOException {
            final Entry entry = lookup(cred);
            final GssService service = cred.serviceEnum();
            if (service == null) {
                throw new RpcException.Denied(1, 1,
                        "unknown rpc_gss_service " + cred.service());
            }
            // This compares by ordinal, so the declaration order NONE < INTEGRITY < PRIVACY in
            // GssService is what sets the floor.
            if (service.ordinal() < minimumService.ordinal()) {
                throw new RpcException.Denied(1, 5,
                        "this export requires at least " + minimumService.label() + " but the call offered " + service.label());
            }
            checkHeaderMic(entry, call);
            // accept() is called only after the MIC verifies, so a window slot is used up only by
            // authentic calls.
            if (!entry.window.accept(cred.seqNum())) {
                throw new RpcException.Denied(1, 14,
                        "sequence number " + cred.seqNum() + " is a replay or out of window");
            }
            // Arguments are unwrapped before the verifier is built; an unwrap failure denies the
            // call with no reply MIC made.
            final Xdr args = unwrapArgs(entry, call.args(), cred.seqNum(), service);
            final OpaqueAuth verifier = replyVerifier(entry, cred.seqNum());
            final RpcPrincipal principal = RpcPrincipal.ofGss(entry.session.peerName(), service.wireValue(), peer);
            return new AuthVerdict.Proceed(principal, args, verifier, wrapperFor(entry, cred.seqNum(), service));
        }

        /** Resolves the credential's context; a call must not address one still establishing. */
        private Entry lookup(RpcGssCred cred) throws RpcException {
            final Entry entry = contexts.get(new Bytes.Key(cred.handle()));
            // A handle still in CONTINUE_INIT is refused as if unknown.
            if (entry == null || !entry.established) {
                throw new RpcException.Denied(1, 13,
                        "no established context for handle " + Hex.brief(cred.handle(), 12));
            }
            return entry;
        }

        private void checkHeaderMic(Entry entry, CallInfo call) throws IOException {
            final OpaqueAuth verifier = call.verifier();
            if (verifier.flavor() != 6) {
                throw new RpcException.Denied(1, 3,
                        "call verifier is " + RpcConst.flavorName(verifier.flavor()) + ", not an RPCSEC_GSS MIC");
            }
            try {
                // The MIC covers the call header up to the credential, so it binds xid, program,
                // procedure and credential together.
                entry.session.verifyMic(verifier.body(), call.callHeader());
            } catch (IOException e) {
                throw new RpcException.Denied(1, 14,
                        "the call header checksum does not verify: " + e.getMessage());
            }
        }

        /** The reply verifier, in every data or destroy reply: a MIC of the sequence number. */
        private OpaqueAuth replyVerifier(Entry entry, long seq) throws IOException {
            final Xdr s = new Xdr(4);
            // The sequence number is written as an unsigned 32-bit value; sequence numbers go up
            // to MAXSEQ (2^31).
            s.putUnsigned(seq);
            return new OpaqueAuth(6, entry.session.getMic(s.toByteArray()));
        }

        // ---- inner-form argument handling -------------------------------------------------------

        /**
         * Peels the inner form down to the application's own argument stream.
         *
         * <p>The sequence number is matched against the credential before being discarded: an argument body
         * that sequences differently from its own credential is not a call that was verified as a whole.
         */
        private Xdr unwrapArgs(Entry entry, Xdr wire, long seq, GssService service) throws IOException {
            return switch (service) {
                // At NONE the stream passes through untouched, with no embedded sequence number.
                case NONE -> wire;
                case INTEGRITY -> {
                    // Both opaques are read before verifying; a truncated stream throws
                    // XdrException here.
                    final byte[] body = wire.getBytes();   // opaque databody
                    final byte[] checksum = wire.getBytes();
                    try {
                        entry.session.verifyMic(checksum, body);
                    } catch (IOException e) {
                        throw new RpcException.Denied(1, 14,
                                "the argument checksum does not verify: " + e.getMessage());
                    }
                    yield stripSeq(body, seq);
                }
                case PRIVACY -> {
                    final byte[] sealed = wire.getBytes();
                    final byte[] plain;
                    try {
                        plain = entry.session.unwrap(sealed);
                    } catch (IOException e) {
                        throw new RpcException.Denied(1, 14,
                                "the sealed arguments do not unwrap: " + e.getMessage());
                    }
                    yield stripSeq(plain, seq);
                }
                default -> throw new RpcException.Denied(1, 1, "unhandled service " + service);
            };
        }

        private Xdr stripSeq(byte[] body, long expected) throws IOException {
            final Xdr x = new Xdr(body);
            // The first four bytes of the protected body must repeat the credential's sequence
            // number.
            final long got = x.getUnsigned();
            if (got != expected) {
                throw new RpcException.Denied(1, 14,
                        "the protected body carries sequence number " + got + " but the credential says " + expected);
            }
            // Only the bytes after the sequence number reach the application.
            return x.sliceRemaining();
        }

        /** Builds the {@link ResultWrapper} that puts the results back into the negotiated inner form. */
        private ResultWrapper wrapperFor(Entry entry, long seq, GssService service) {
            return switch (service) {
                case NONE -> ResultWrapper.IDENTITY;
                case INTEGRITY -> plain -> {
                    final byte[] body = withSeq(plain, seq);
                    // The extra 64 bytes are only a starting capacity for the MIC and length
                    // prefixes.
                    final Xdr out = new Xdr(body.length + 64);
                    out.putBytes(body);                        // databody_integ
                    out.putBytes(entry.session.getMic(body));  // its MIC
                    return out.toByteArray();
                };
                case PRIVACY -> plain -> {
                    final Xdr out = new Xdr(plain.length + 128);
                    // The sequence number is sealed inside the wrap token, matching what stripSeq
                    // expects on the way in.
                    out.putBytes(entry.session.wrap(withSeq(plain, seq))); // databody_priv
                    return out.toByteArray();
                };
            };
        }

        private static byte[] withSeq(byte[] plain, long seq) {
            // Produces seq || plain; for seq 5 the first bytes are 00 00 00 05.
            final Xdr x = new Xdr(plain.length + 4);
            x.putUnsigned(seq);
            x.putRaw(plain, 0, plain.length);
            return x.toByteArray();
        }

        @Override
        public void close() {
            // Every session of this connection is closed with it, including ones still
            // establishing.
            for (Entry e : contexts.values()) {
                e.session.close();
            }
            contexts.clear();
        }
    }
}
