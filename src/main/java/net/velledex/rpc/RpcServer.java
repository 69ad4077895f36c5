package net.velledex.rpc;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.velledex.rpc.auth.ServerAuth;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * A multi-threaded ONC-RPC (RFC 5531) server over TCP with record marking.
 *
 * <h2>Concurrency model</h2>
 *
 * <ul>
 *   <li><b>One reader thread per connection.</b> It does nothing but read a message frame
 *       and hand it to the worker pool, then read the next. A slow procedure therefore never
 *       holds up the read side, and a client pipelining keeps the server's decoder fed.
 *   <li><b>A fixed, bounded pool of workers.</b> When the bounded queue behind it fills, the
 *       reader runs the call itself, its socket stops draining, and the kernel's own flow
 *       control pushes back at the client.
 *   <li><b>Replies are written from whichever thread finished the call.</b>
 * </ul>
 *
 * <h2>Idle policy</h2>
 *
 * <p>When an idle timeout is configured, the reader thread sets a {@code SO_TIMEOUT} and
 * treats firing as "the peer has been silent too long, drop the connection".
 *
 * <p>State lives on the {@link RpcConnection} (an attachment slot), never on the server, so
 * no shared map is consulted on the request path.
 */
public final class RpcServer implements Closeable {

    private final RpcServerConfig config;
    private final Map<Integer, RpcProgram> programs = new ConcurrentHashMap<>();
    private final Set<Conn> connections = ConcurrentHashMap.newKeySet();
    private final AtomicLong connectionIds = new AtomicLong();
    private final AtomicBoolean running = new AtomicBoolean();

    private ServerSocket listener;
    private Thread acceptThread;
    private ThreadPoolExecutor workers;

    public RpcServer(RpcServerConfig cfg) {
        this.config = cfg;
    }

    /**
     * Register a program. Must be called before {@link #start()}; a later registration at the
     * same program number replaces the earlier one.
     */
    public void register(RpcProgram program) {
        // The program map is read without locking on the request path, so it may not change after
        // start.
        if (running.get()) {
            throw new IllegalStateException("cannot register after start()");
        }
        programs.put(program.program(), program);
    }

    /** Bind the listener and start accepting. Returns immediately; the server runs in threads. */
    public void start() throws IOException {
        // Setting running first means a second start, or a register racing with it, fails instead
        // of binding twice.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("already started");
        }
        // Because running is already set, failing here leaves the server marked as running with no
        // listener, and register is refused from then on.
        if (programs.isEmpty()) {
            throw new IllegalStateException("no programs registered");
        }
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(config.bindAddress(), config.port()), config.backlog());

        workers = new ThreadPoolExecutor(
                config.workerThreads(),
                config.workerThreads(),
                60,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(config.workerQueueDepth()),
                namedFactory("nfs4-rpc-worker"),
                // CallerRunsPolicy: when the queue is full the submitting reader thread runs
                // the call itself, stalling only that connection's read side.
                new ThreadPoolExecutor.CallerRunsPolicy());
        // Core and maximum sizes are equal, so the pool stays at workerThreads threads and the 60
        // second keep-alive has no effect.
        workers.allowCoreThreadTimeOut(false);

        acceptThread = namedFactory("nfs4-rpc-accept").newThread(this::acceptLoop);
        acceptThread.start();

        NfsLog.info("RPC server listening on %s", listener.getLocalSocketAddress());
    }

    private ThreadFactory namedFactory(String name) {
        return r -> {
            Thread t = config.threadFactory().newThread(r);
            // The delegate factory's daemon and other settings are kept; only the name changes,
            // for example "nfs4-rpc-worker-42".
            t.setName(name + "-" + t.threadId());
            return t;
        };
    }

    /** Local port the listener is bound to; useful when configured with port 0. */
    public int boundPort() {
        ServerSocket s = listener;
        if (s == null) {
            throw new IllegalStateException("not started");
        }
        return s.getLocalPort();
    }

    public SocketAddress boundAddress() {
        ServerSocket s = listener;
        if (s == null) {
            throw new IllegalStateException("not started");
        }
        return s.getLocalSocketAddress();
    }

    public boolean isRunning() {
        return running.get() && listener != null && !listener.isClosed();
    }

    /** Number of connections currently being served. */
    public int connectionCount() {
        return connections.size();
    }

    private void acceptLoop() {
        // Also ends once the listener is closed, so close only has to close the socket to stop
        // this thread.
        while (isRunning()) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException e) {
                if (isRunning()) {
                    // An unexpected accept failure while still running is worth recording.
                    NfsLog.warn("accept failed: %s", e);
                    // Such failures may be transient, so keep accepting while still running.
                    continue;
                }
                // We were stopped (closing the socket throws).
                return;
            }
            try {
                admit(socket);
            } catch (IOException e) {
                // One bad connection must never take the listener down.
                NfsLog.warn("rejecting %s: %s", socket.getRemoteSocketAddress(), e.getMessage());
                closeQuietly(socket);
            }
        }
    }

    private void admit(Socket socket) throws IOException {
        // This check and the add in admit run on the single accept thread, so the count cannot
        // overshoot; a slot frees only once Conn.close runs.
        if (connections.size() >= config.maxConnections()) {
            throw new IOException("connection limit of " + config.maxConnections() + " reached");
        }
        // Only the peer's source port is checked; ports below 1024 pass.
        if (config.requirePrivilegedPort() && socket.getPort() >= 1024) {
            // A trusted export: refuse clients that connect from an unprivileged source port.
            throw new IOException("source port " + socket.getPort()
                    + " is not privileged and this export requires it");
        }
        socket.setTcpNoDelay(config.tcpNoDelay());
        if (config.idleTimeoutMs() > 0) {
            // The timeout applies to every blocking read, so a peer that stays silent between
            // messages for this long is dropped.
            socket.setSoTimeout(config.idleTimeoutMs());
        }

        // Added to the set before its reader starts, so close in another thread always sees this
        // connection.
        Conn conn = new Conn(connectionIds.incrementAndGet(), socket);
        connections.add(conn);
        conn.start();
        NfsLog.debug("connection %d accepted from %s", conn.id(), conn.remoteAddress());
    }

    @Override
    public void close() {
        // Makes close idempotent, and a server that was never started does nothing here.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        // Closing the listener unblocks accept(), which then sees running == false and exits.
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException e) {
            NfsLog.warn("closing the listener failed: %s", e);
        }
        // Closing the channels ends each reader's blocking read; connections removes itself under
        // this iteration, which the concurrent set permits.
        for (Conn c : connections) {
            c.close();
        }
        connections.clear();
        if (workers != null) {
            // Interrupts running calls and drops queued ones; queued calls never get a reply.
            workers.shutdownNow();
        }
        // Programs shut down before the auth policy is released.
        for (RpcProgram p : programs.values()) {
            try {
                p.shutdown();
            } catch (RuntimeException e) {
                NfsLog.error(e, "program %d failed to shut down", p.program());
            }
        }
        try {
            config.auth().close();
        } catch (RuntimeException e) {
            NfsLog.warn("closing the auth policy failed: %s", e);
        }
        NfsLog.info("RPC server stopped");
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // Already failing on another path; a second close failure adds nothing.
        }
    }

    // --------------------------------------------------------------------- connection

    /**
     * One client connection. A dedicated thread reads and dispatches call messages
     * ({@link #readLoop()}); replies are written from the thread that ran the call.
     */
    private final class Conn implements RpcConnection {

        private final long id;
        private final RecordChannel channel;
        private final ServerAuth.Context authContext;
        private final Thread readerThread;
        private volatile Object attachment;
        private volatile boolean open = true;

        Conn(long id, Socket socket) throws IOException {
            this.id = id;
            this.channel = new RecordChannel(socket, config.maxMessageBytes());
            this.authContext = config.auth().newContext(socket.getRemoteSocketAddress());
            this.readerThread = namedFactory("nfs4-rpc-conn").newThread(this::readLoop);
        }

        void start() {
            readerThread.start();
        }

        private void readLoop() {
            try {
                // open is volatile so that a close from a worker or from the server stops this
                // loop.
                while (open) {
                    byte[] message = channel.readMessage();
                    // May run handle on this thread when the queue is full; after shutdownNow the
                    // CallerRunsPolicy drops the task silently.
                    workers.execute(() -> handle(message));
                }
            } catch (EOFException e) {
                NfsLog.debug("connection %d closed by peer", id);
            } catch (SocketTimeoutException e) {
                NfsLog.debug("connection %d idle for %d ms, dropping", id, config.idleTimeoutMs());
            } catch (IOException e) {
                if (open) {
                    NfsLog.debug("connection %d read failed: %s", id, e.getMessage());
                }
            } catch (RuntimeException e) {
                // The stream is no longer at a known message boundary, so there is nothing to
                // do but drop it.
                NfsLog.error(e, "connection %d reader failed", id);
            } finally {
                // Whatever ended the loop, the connection is torn down and its slot is freed.
                close();
            }
        }

        /** Decode one call, run it, and (unless it is not a CALL) write the reply. */
        private void handle(byte[] message) {
            Xdr x = new Xdr(message);
            int xid;
            try {
                // The xid comes first so that every later failure can still be answered against
                // the right call.
                xid = x.getInt();
            } catch (XdrException e) {
                // Not even a transaction id. There is no one to reply to, so the connection is
                // not salvageable.
                NfsLog.warn("connection %d sent a %d byte message with no xid; dropping", id, message.length);
                close();
                return;
            }
            try {
                // Concurrent workers write replies on the same channel, so writeMessage must keep
                // each reply whole.
                byte[] reply = process(xid, x);
                if (reply != null) {
                    channel.writeMessage(reply);
                }
            } catch (RpcException.Denied d) {
                writeQuietly(deniedReply(xid, d.rejectStat(), d.authStat()));
            } catch (RpcException.Accept a) {
                writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, a.acceptStat(),
                        a.acceptStat() == RpcConst.PROG_MISMATCH
                                ? versions(a.lowVersion(), a.highVersion()) : null));
            } catch (XdrException e) {
                NfsLog.debug("connection %d sent undecodable arguments: %s", id, e.getMessage());
                writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, RpcConst.GARBAGE_ARGS, null));
            } catch (IOException e) {
                NfsLog.debug("connection %d failed on xid %08x: %s", id, xid, e.getMessage());
                writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, RpcConst.SYSTEM_ERR, null));
            } catch (RuntimeException e) {
                NfsLog.error(e, "connection %d: unhandled failure on xid %08x", id, xid);
                writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, RpcConst.SYSTEM_ERR, null));
            }
        }

        /**
         * Decode a call after its xid, build its reply. Returns null when the message is not
         * a CALL, which gets no reply.
         */
        private byte[] process(int xid, Xdr x) throws IOException {
            int mtype = x.getInt();
            // A REPLY or any other type sent to a server gets no response, and the connection
            // stays open.
            if (mtype != RpcConst.CALL) {
                NfsLog.debug("connection %d sent message type %d, not a CALL", id, mtype);
                return null;
            }
            int rpcvers = x.getInt();
            // Checked before the remaining header is read, so a call in another version's layout
            // gets only the denial.
            if (rpcvers != RpcConst.RPC_VERSION) {
                return mismatchReply(xid);
            }
            int prog = x.getInt();
            int vers = x.getInt();
            int proc = x.getInt();

            OpaqueAuth cred = OpaqueAuth.decode(x);
            // Covers the header from the xid through the credential, the span that an RPCSEC_GSS
            // verifier signs, so it must be captured before the verifier is decoded.
            byte[] callHeader = x.toByteArray(0, x.position());
            OpaqueAuth verf = OpaqueAuth.decode(x);
            Xdr args = x.sliceRemaining();

            ServerAuth.AuthVerdict verdict = authContext.verify(new ServerAuth.CallInfo(prog, vers, proc, cred, verf,
                    callHeader, args, remoteAddress()));
            // The auth layer answered the call itself, for example during context setup, so no
            // program is consulted.
            if (verdict instanceof ServerAuth.AuthVerdict.Handled handled) {
                return acceptedReply(xid, handled.replyVerifier(), RpcConst.SUCCESS, handled.replyBody());
            }

            // Any verdict other than Handled is assumed to be Proceed; a new verdict type would
            // fail here with a ClassCastException.
            ServerAuth.AuthVerdict.Proceed go = (ServerAuth.AuthVerdict.Proceed) verdict;
            // Authentication runs before the program lookup, so an unknown program is reported
            // only to callers that pass auth.
            RpcProgram program = programs.get(prog);
            if (program == null) {
                return acceptedReply(xid, go.replyVerifier(), RpcConst.PROG_UNAVAIL, null);
            }
            int low = program.lowVersion();
            int high = program.highVersion();
            if (vers < low || vers > high) {
                return acceptedReply(xid, go.replyVerifier(), RpcConst.PROG_MISMATCH, versions(low, high));
            }
            if (proc == RpcConst.NULLPROC) {
                // NULL is the ping of the RPC world: success with an empty body.
                return acceptedReply(xid, go.replyVerifier(), RpcConst.SUCCESS,
                        go.resultWrapper().wrap(new byte[0]));
            }
            // The buffer size is a starting capacity, not a limit on the size of the results.
            Xdr results = new Xdr(1024);
            // The program reads the arguments the auth layer returned, which may be unwrapped, not
            // the raw slice.
            RpcRequest request = new RpcRequest(prog, vers, proc, xid, go.args(), go.principal(), this);
            program.dispatch(request, results);
            // Results are buffered so the result wrapper sees the complete body.
            return acceptedReply(xid, go.replyVerifier(), RpcConst.SUCCESS,
                    go.resultWrapper().wrap(results.toByteArray()));
        }

        private void writeQuietly(byte[] reply) {
            try {
                channel.writeMessage(reply);
            } catch (IOException e) {
                // The peer is gone.
                NfsLog.debug("connection %d could not send an error reply: %s", id, e.getMessage());
                close();
            }
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public java.net.SocketAddress remoteAddress() {
            return channel.remoteAddress();
        }

        @Override
        public java.net.SocketAddress localAddress() {
            return channel.localAddress();
        }

        @Override
        public Object attachment() {
            return attachment;
        }

        @Override
        public void attach(Object state) {
            this.attachment = state;
        }

        @Override
        public boolean isOpen() {
            return open && channel.isOpen();
        }

        @Override
        public void close() {
            // This check and set are not atomic, so two threads closing at once may both run the
            // teardown; the channel, auth context and attachment then each see a second close.
            if (!open) {
                return;
            }
            open = false;
            connections.remove(this);
            channel.close();
            try {
                authContext.close();
            } catch (RuntimeException e) {
                NfsLog.debug("connection %d auth context close failed: %s", id, e.getMessage());
            }
            // Release whatever state a program attached to this connection.
            Object a = attachment;
            if (a instanceof AutoCloseable c) {
                try {
                    c.close();
                } catch (Exception e) {
                    NfsLog.debug("connection %d attachment close failed: %s", id, e.getMessage());
                }
            }
        }

        @Override
        public String toString() {
            return "Conn[" + id + " " + remoteAddress() + "]";
        }
    }

    // -------------------------------------------------------------------- reply encoding

    private static byte[] versions(int low, int high) {
        Xdr x = new Xdr(8);
        x.putInt(low);
        x.putInt(high);
        return x.toByteArray();
    }

    /** rpc_msg with {@code reply_stat = MSG_ACCEPTED}, followed by the result body when present. */
    private static byte[] acceptedReply(int xid, OpaqueAuth verf, int acceptStat, byte[] body) {
        // 64 bytes of headroom covers the fixed reply fields plus a verifier of ordinary size; the
        // buffer may still grow past it.
        Xdr x = new Xdr(64 + (body == null ? 0 : body.length));
        x.putInt(xid);
        x.putInt(RpcConst.REPLY);
        x.putInt(RpcConst.MSG_ACCEPTED);
        verf.encode(x);
        x.putInt(acceptStat);
        if (body != null) {
            x.putRaw(body, 0, body.length);
        }
        return x.toByteArray();
    }

    /** rpc_msg with {@code reply_stat = MSG_DENIED}. */
    private static byte[] deniedReply(int xid, int rejectStat, int authStat) {
        Xdr x = new Xdr(32);
        x.putInt(xid);
        x.putInt(RpcConst.REPLY);
        x.putInt(RpcConst.MSG_DENIED);
        x.putInt(rejectStat);
        // RPC_MISMATCH carries the supported low and high versions, both 2; every other rejectStat
        // carries an auth_stat.
        if (rejectStat == RpcConst.RPC_MISMATCH) {
            x.putInt(RpcConst.RPC_VERSION);
            x.putInt(RpcConst.RPC_VERSION);
        } else {
            x.putInt(authStat);
        }
        return x.toByteArray();
    }

    private static byte[] mismatchReply(int xid) {
        return deniedReply(xid, RpcConst.RPC_MISMATCH, 0);
    }
}
