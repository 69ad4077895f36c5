package net.velledex.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.ClientOwner;
import net.velledex.proto.Fattr4;
import net.velledex.proto.Nfs4Attr;
import net.velledex.proto.Nfs4Const;
import net.velledex.proto.Nfs4Errors;
import net.velledex.proto.SessionId;
import net.velledex.proto.Verifier;
import net.velledex.proto.op.Compound;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.NfsOpRes;
import net.velledex.rpc.RpcClient;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;

/**
 * One NFSv4.1 session to a server over one RPC connection.
 *
 * <p>Opening runs EXCHANGE_ID, CREATE_SESSION, RECLAIM_COMPLETE and reads the lease time and
 * the server's READ/WRITE limits. Each {@link #compound} then travels on a session slot behind a
 * SEQUENCE, which also renews the lease; when the connection is idle for a third of the lease a
 * SEQUENCE-only compound keeps it alive.
 */
public final class Nfs4Connection implements Closeable {
    private static final int NFS_PROGRAM = 100003;
    private static final int NFS_V4 = 4;
    private static final int NFSPROC4_COMPOUND = 1;
    /** Room for the RPC and COMPOUND framing around READ/WRITE data. */
    private static final int OVERHEAD = 4096;

    private final Nfs4Client owner;
    private final Nfs4Config config;
    private final String host;
    private final RpcSecurity security;
    private final RpcClient rpc;
    private final long clientId;
    private final SessionId sessionId;
    private final ChannelAttrs foreChannel;
    private final SlotTable slots;
    private final int leaseSeconds;
    private final int maxRead;
    private final int maxWrite;
    private final ScheduledExecutorService renewer;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile boolean sessionLost;
    /**
     * Starts at construction, so the renewer measures idleness from the moment of opening.
     */
    private volatile long lastCallNanos = System.nanoTime();

    Nfs4Connection(Nfs4Client owner, Nfs4Config config, String host, RpcSecurity security,
            String ownerId, Verifier bootVerifier) throws IOException {
        this.owner = owner;
        this.config = config;
        this.host = host;
        this.security = security;
        this.rpc = new RpcClient(host, config.port(), security, config.rpc());
        // Any failure while opening closes the transport before rethrowing, so a failed
        // constructor leaves no open socket.
        try {
            // Uses send, not compound: there is no session id or slot table yet for a SEQUENCE.
            Compound.Res res = send("exchange_id", List.of(
                    new NfsOpArg.ExchangeId(ClientOwner.of(ownerId, bootVerifier), 0, null)));
            require(res, "EXCHANGE_ID with " + host);
            NfsOpRes.ExchangeId ex = (NfsOpRes.ExchangeId) res.at(0);
            this.clientId = ex.clientId();

            // The fore channel's request room fits the largest WRITE and its response room the
            // largest READ. limit later reads them back as maxRequestSize and maxResponseSize.
            ChannelAttrs fore = ChannelAttrs.of(config.maxWriteSize() + OVERHEAD,
                    config.maxReadSize() + OVERHEAD, OVERHEAD, 64, config.slotCount());
            ChannelAttrs back = ChannelAttrs.of(4096, 4096, 0, 2, 1);
            // CREATE_SESSION carries the sequence id returned by EXCHANGE_ID.
            res = send("create_session", List.of(
                    new NfsOpArg.CreateSession(clientId, ex.sequenceId(), 0, fore, back, 0x40000000)));
            require(res, "CREATE_SESSION with " + host);
            NfsOpRes.CreateSession cs = (NfsOpRes.CreateSession) res.at(0);
            this.sessionId = cs.sessionId();
            this.foreChannel = cs.foreChannel();
            // Slots are the smaller of those asked and the server's maxRequests. The min with an
            // int keeps the cast exact.
            this.slots = new SlotTable((int) Math.min(config.slotCount(), foreChannel.maxRequests()));

            // The first call that goes through compound. sessionId and slots must be assigned
            // above it.
            res = compound("reclaim_complete", List.of(new NfsOpArg.ReclaimComplete(false)));
            // A session opened again for the same client has already completed its reclaim.
            if (res.status() != Nfs4Errors.NFS4ERR_COMPLETE_ALREADY) {
                require(res, "RECLAIM_COMPLETE");
            }

            // SEQUENCE is stripped from the result, so PUTROOTFH is at 0 and GETATTR at 1.
            res = compound("lease", List.of(NfsOpArg.PutRootFh.INSTANCE,
                    new NfsOpArg.GetAttr(Bitmap4.of(Nfs4Attr.LEASE_TIME, Nfs4Attr.MAXREAD, Nfs4Attr.MAXWRITE))));
            require(res, "GETATTR lease_time");
            Fattr4 attrs = ((NfsOpRes.GetAttr) res.at(1)).attrs();
            // A server that omits lease_time is taken as 90 seconds.
            this.leaseSeconds = (int) attrs.uint(Nfs4Attr.LEASE_TIME, 90L);
            // A missing MAXREAD/MAXWRITE reads as 0, which limit treats as no server limit.
            this.maxRead = limit(config.maxReadSize(), attrs.uint(Nfs4Attr.MAXREAD, 0L), foreChannel.maxResponseSize());
            this.maxWrite = limit(config.maxWriteSize(), attrs.uint(Nfs4Attr.MAXWRITE, 0L), foreChannel.maxRequestSize());
        } catch (IOException | RuntimeException e) {
            rpc.close();
            throw e;
        }
        // A third of the lease: 90 s gives 30,000 ms. The floor of 1 keeps a lease of 0 from
        // scheduling a zero period.
        long period = Math.max(1, leaseSeconds * 1000L / 3);
        // A daemon thread, so a connection left unclosed does not keep the JVM running.
        this.renewer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "nfs4-lease-" + host);
            t.setDaemon(true);
            return t;
        });
        // Fixed delay, so a slow renew never queues another behind it.
        renewer.scheduleWithFixedDelay(this::renewIfIdle, period, period, TimeUnit.MILLISECONDS);
        NfsLog.debug("session %s with %s: client id %x, lease %ds, %d slots, read %d write %d",
                sessionId, host, clientId, leaseSeconds, slots.size(), maxRead, maxWrite);
    }

    /** The smallest of what we asked, what the server allows (0 = no limit) and the channel's room. */
    private static int limit(int asked, long server, long channel) {
        // Asked 1 MiB with channel room 1,052,672 gives 1,048,576; a server MAXREAD of 65,536 then
        // gives 65,536. n never exceeds asked, so the int cast holds. A channel smaller than
        // OVERHEAD still yields 4096.
        long n = Math.min(asked, channel - OVERHEAD);
        if (server > 0) {
            n = Math.min(n, server);
        }
        return (int) Math.max(4096, n);
    }

    // --- calls --------------------------------------------------------------------

    /** Sends one COMPOUND as it is, with no SEQUENCE: for the operations that open a session. */
    private Compound.Res send(String tag, List<NfsOpArg> ops) throws IOException {
        Xdr args = new Xdr(256);
        Compound.Args.of(tag, ops).encode(args);
        Xdr reply = rpc.call(NFS_PROGRAM, NFS_V4, NFSPROC4_COMPOUND, args);
        // Set on every reply, session setup and keep-alives included, so any traffic postpones the
        // renew.
        lastCallNanos = System.nanoTime();
        return Compound.Res.decode(reply);
    }

    /**
     * Sends {@code ops} behind a SEQUENCE on a free slot and returns the result with the
     * SEQUENCE result removed, so index 0 is the caller's first operation. An NFS status is
     * returned, not thrown (see {@link #require}); NFS4ERR_DELAY and NFS4ERR_GRACE are retried
     * with back-off until the call timeout, and a session the server no longer knows throws
     * {@link Nfs4SessionExpiredException}.
     */
    public Compound.Res compound(String tag, List<? extends NfsOpArg> ops) throws IOException {
        // One deadline for the whole call, all retries and slot waits included.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(config.rpc().callTimeoutMs());
        long backoffMs = 50;
        while (true) {
            checkOpen();
            Compound.Res res;
            // Waits up to the call timeout for a free slot.
            SlotTable.Slot slot = slots.acquire(config.rpc().callTimeoutMs());
            try {
                List<NfsOpArg> all = new ArrayList<>(ops.size() + 1);
                all.add(new NfsOpArg.Sequence(sessionId, slot.sequenceId(), slot.id(), slots.highestSlotId(), false));
                all.addAll(ops);
                try {
                    res = send(tag, all);
                } catch (RpcException.Timeout e) {
                    // The server may still run the request, so the slot moves on; if it never got
                    // it, the next SEQUENCE gets NFS4ERR_SEQ_MISORDERED and steps back (RFC 8881 2.10.6).
                    slot.advance();
                    // Marks the slot, so a later NFS4ERR_SEQ_MISORDERED on it is taken as the lost
                    // request, not a failure.
                    slot.unanswered = true;
                    throw e;
                }
                if (res.at(0) instanceof NfsOpRes.Sequence seq && seq.isOk()) {
                    // The server consumed this sequence id; the slot moves on to the next.
                    slot.advance();
                    // Only a successful SEQUENCE advances the slot and clears the mark.
                    slot.unanswered = false;
                    slots.applyTargetHighest(seq.targetHighestSlotId());
                } else if (slot.unanswered && res.status() == Nfs4Errors.NFS4ERR_SEQ_MISORDERED) {
                    // Retries at once on the same deadline, with no back-off.
                    slot.stepBack();
                    slot.unanswered = false;
                    continue;
                }
            } finally {
                // Released on every path, so a throw never keeps a slot.
                slots.release(slot);
            }
            NfsOpRes first = res.at(0);
            int status = res.status();
            if (first == null || !first.isOk()) {
                switch (status) {
                    case Nfs4Errors.NFS4ERR_BADSESSION, Nfs4Errors.NFS4ERR_DEADSESSION,
                            Nfs4Errors.NFS4ERR_STALE_CLIENTID, Nfs4Errors.NFS4ERR_EXPIRED -> {
                        sessionLost = true;
                        // Setting sessionLost first makes checkOpen fail every later call right
                        // away.
                        throw new Nfs4SessionExpiredException(status, Nfs4Const.OP_SEQUENCE,
                                "the session with " + host + " is gone");
                    }
                    // A busy SEQUENCE falls through to the back-off below.
                    case Nfs4Errors.NFS4ERR_DELAY -> { }
                    default -> throw new Nfs4Exception(status, Nfs4Const.OP_SEQUENCE, "SEQUENCE for " + tag);
                }
            } else if (status != Nfs4Errors.NFS4ERR_DELAY && status != Nfs4Errors.NFS4ERR_GRACE) {
                // SEQUENCE succeeded and the status is not DELAY or GRACE: the result is returned,
                // failing or not, without the SEQUENCE entry.
                return new Compound.Res(status, res.tag(), res.results().subList(1, res.results().size()));
            }
            // Gives up when the next sleep would pass the deadline. Sleeps go 50, 100, 200 … ms,
            // capped at 2000.
            if (System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(backoffMs) > deadline) {
                NfsOpRes failed = res.failedOp();
                throw new Nfs4Exception(status, failed == null ? 0 : failed.opcode(),
                        tag + ": the server stayed busy for " + config.rpc().callTimeoutMs() + " ms");
            }
            NfsLog.debug("%s: %s, retrying in %d ms", tag, Nfs4Errors.name(status), backoffMs);
            try {
                Thread.sleep(backoffMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning it into an IOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted waiting to retry " + tag);
            }
            backoffMs = Math.min(backoffMs * 2, 2000);
        }
    }

    /** Throws the exception matching the failing status of {@code res}; returns when it succeeded. */
    public void require(Compound.Res res, String what) throws Nfs4Exception {
        if (res.isOk()) {
            return;
        }
        int status = res.status();
        NfsOpRes failed = res.failedOp();
        int op = failed == null ? 0 : failed.opcode();
        String message = what + " failed on " + host;
        throw switch (status) {
            case Nfs4Errors.NFS4ERR_NOENT -> new Nfs4NoSuchFileException(status, op, message);
            case Nfs4Errors.NFS4ERR_NOTEMPTY -> new Nfs4NotEmptyException(status, op, message);
            case Nfs4Errors.NFS4ERR_NOSPC, Nfs4Errors.NFS4ERR_DQUOT -> new Nfs4OutOfSpaceException(status, op, message);
            case Nfs4Errors.NFS4ERR_STALE, Nfs4Errors.NFS4ERR_FHEXPIRED, Nfs4Errors.NFS4ERR_BADHANDLE ->
                    new Nfs4StaleHandleException(status, op, message);
            case Nfs4Errors.NFS4ERR_NOTDIR, Nfs4Errors.NFS4ERR_ISDIR, Nfs4Errors.NFS4ERR_WRONG_TYPE,
                    Nfs4Errors.NFS4ERR_SYMLINK -> new Nfs4WrongTypeException(status, op, message);
            case Nfs4Errors.NFS4ERR_ACCESS, Nfs4Errors.NFS4ERR_PERM -> new Nfs4AccessDeniedException(status, op, message);
            case Nfs4Errors.NFS4ERR_EXIST -> new Nfs4FileExistsException(status, op, message);
            case Nfs4Errors.NFS4ERR_LOCKED, Nfs4Errors.NFS4ERR_DENIED, Nfs4Errors.NFS4ERR_SHARE_DENIED ->
                    new Nfs4LockedException(status, op, message);
            case Nfs4Errors.NFS4ERR_BADSESSION, Nfs4Errors.NFS4ERR_DEADSESSION, Nfs4Errors.NFS4ERR_STALE_CLIENTID ->
                    new Nfs4SessionExpiredException(status, op, message);
            default -> new Nfs4Exception(status, op, message);
        };
    }

    /** A SEQUENCE-only compound when nothing else has renewed the lease for a third of it. */
    private void renewIfIdle() {
        // Runs every third of the lease. A call just under a third ago defers renewal to the next
        // run, so up to about two thirds of the lease can pass idle.
        if (!isOpen() || System.nanoTime() - lastCallNanos < TimeUnit.SECONDS.toNanos(leaseSeconds) / 3) {
            return;
        }
        try {
            // An empty list sends a SEQUENCE-only compound.
            compound("renew", List.of());
        } catch (IOException e) {
            // Only logged; a lost session has already been marked by compound.
            NfsLog.warn("renewing the lease with %s failed: %s", host, e.getMessage());
        }
    }

    private void checkOpen() throws IOException {
        if (closed.get()) {
            throw new IOException("the NFS connection to " + host + " is closed");
        }
        if (sessionLost) {
            throw new Nfs4SessionExpiredException(Nfs4Errors.NFS4ERR_BADSESSION, Nfs4Const.OP_SEQUENCE,
                    "the session with " + host + " is gone");
        }
    }

    // --- mount --------------------------------------------------------------------

    /** Mounts {@code path} of the server's namespace ("/" for its root). */
    public Nfs4Mount mount(String path) throws IOException {
        return new Nfs4Mount(this, path);
    }

    // --- accessors ----------------------------------------------------------------

    public Nfs4Config config() {
        return config;
    }

    public String host() {
        return host;
    }

    public long clientId() {
        return clientId;
    }

    public SessionId sessionId() {
        return sessionId;
    }

    public int leaseSeconds() {
        return leaseSeconds;
    }

    /** The fore channel as the server granted it. */
    public ChannelAttrs foreChannel() {
        return foreChannel;
    }

    /** Largest READ this connection sends. */
    public int maxRead() {
        return maxRead;
    }

    /** Largest WRITE this connection sends. */
    public int maxWrite() {
        return maxWrite;
    }

    /** False once closed, once the transport died, the session was lost or the GSS context expired. */
    public boolean isOpen() {
        // Unlike checkOpen, this also reports a dead transport and an expired security context.
        return !closed.get() && !sessionLost && rpc.isOpen() && !security.isExpired();
    }

    /** Destroys the session and the client id (best effort) and closes the transport. Idempotent. */
    @Override
    public void close() {
        // Only the first close proceeds, even when calls race.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // The renewer stops first, so it sends nothing on a session being destroyed.
        renewer.shutdownNow();
        if (rpc.isOpen() && !sessionLost) {
            // Under the owner's lock, so no other session of the owner is being created meanwhile.
            try {
                synchronized (owner.ownerLock()) {
                    // Uses send because compound would refuse: closed is already set.
                    send("destroy_session", List.of(new NfsOpArg.DestroySession(sessionId)));
                    send("destroy_clientid", List.of(new NfsOpArg.DestroyClientId(clientId)));
                }
            } catch (IOException e) {
                NfsLog.debug("closing the session with %s: %s", host, e.getMessage());
            }
        }
        rpc.close();
        // The client stops tracking this connection.
        owner.closed(this);
    }

    @Override
    public String toString() {
        return "Nfs4Connection[" + host + " " + sessionId + "]";
    }
}
