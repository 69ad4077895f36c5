/*
 * Connects one TCP socket, optionally from a reserved local port, and runs ONC RPC version 2 calls
 * over it, matching replies to calls by XID. Each call registers a Pending entry under a fresh XID
 * before writing and then waits on that entry's latch. A single reader thread reads every reply
 * and completes the matching entry, or fails every waiting entry when the connection breaks. The
 * security context is established once in the constructor, after the reader is running, and each
 * call's credential, verifier and argument and result wrapping come from an RpcSecurity.Call.
 */
package net.velledex.rpc;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * Multiplexes ONC RPC v2 calls over a single TCP connection.
 *
 * <p>A dedicated reader thread owns all reads and dispatches replies by XID, so a call
 * blocked on the network does not prevent another from being written, and replies are
 * matched by XID rather than order.
 *
 * <p>Callers authenticate themselves by passing an {@link RpcSecurity.Call} per call.
 * The client itself only establishes the security context once, through
 * {@link RpcSecurity#establish}.
 */
public final class RpcClient implements Closeable {
    /** Reserved local ports handed out to privileged connections. */
    private static final int PRIV_PORT_LOW = 665;
    /**
     * Together with PRIV_PORT_LOW this gives the inclusive range 665..1023, 359 ports for
     * tryPrivilegedBind to try.
     */
    private static final int PRIV_PORT_HIGH = 1023;

    /**
     * Shared random source for the first XID and for the port where the reserved-port search
     * starts.
     */
    private static final SecureRandom SEED = new SecureRandom();

    private final RpcConfig config;
    private final RecordChannel channel;
    private final RpcSecurity security;
    /**
     * Starts at a random value; incrementAndGet wraps from Integer.MAX_VALUE to Integer.MIN_VALUE,
     * which is still a usable XID.
     */
    private final AtomicInteger xidCounter = new AtomicInteger(SEED.nextInt());
    /**
     * Maps XID to waiting call. Entries are added by call before the request is written and
     * removed in its finally block; the reader only looks them up.
     */
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    private final Thread reader;
    /**
     * Set by failAll; once non-null, checkOpen refuses new calls and reports it as the cause.
     */
    private volatile IOException fatal;
    private volatile boolean closed;

    /**
     * Connects to {@code host:port} and performs {@link RpcSecurity#establish establishment}
     * for this connection's security context.
     */
    public RpcClient(String host, int port, RpcSecurity security, RpcConfig cfg) throws IOException {
        this.config = cfg;
        this.security = security;
        this.channel = new RecordChannel(openSocket(host, port, cfg), cfg.maxMessageBytes());
        // The reader is started before establish, since any call establish makes through this
        // client waits for a reply that only the reader delivers.
        this.reader = cfg.threadFactory().newThread(this::readLoop);
        this.reader.start();
        try {
            security.establish(this);
        } catch (IOException | RuntimeException e) {
            // If establishment fails, closing releases the socket and the reader before the
            // exception is rethrown unchanged.
            close();
            throw e;
        }
    }

    // --- connection ---------------------------------------------------------------

    private static Socket openSocket(String host, int port, RpcConfig cfg) throws IOException {
        InetSocketAddress remote = new InetSocketAddress(host, port);
        if (remote.isUnresolved()) {
            throw new IOException("cannot resolve " + host);
        }
        Socket socket = null;
        if (cfg.privilegedPort()) {
            socket = tryPrivilegedBind();
            if (socket == null) {
                NfsLog.warn("could not bind a reserved local port; falling back to an ephemeral one. "
                    + "A server exporting with the 'secure' option will refuse this connection.");
            }
        }
        if (socket == null) {
            socket = new Socket();
        }
        // Options are applied before connecting; a buffer size of zero or less leaves the socket's
        // own setting in place.
        try {
            socket.setTcpNoDelay(cfg.tcpNoDelay());
            socket.setKeepAlive(cfg.keepAlive());
            if (cfg.receiveBufferSize() > 0) {
                socket.setReceiveBufferSize(cfg.receiveBufferSize());
            }
            if (cfg.sendBufferSize() > 0) {
                socket.setSendBufferSize(cfg.sendBufferSize());
            }
            socket.connect(remote, cfg.connectTimeoutMs());
            return socket;
        } catch (IOException e) {
            // Closes the socket, which may already be bound to a reserved port, before the failure
            // propagates.
            closeQuietly(socket);
            throw e;
        }
    }

    private static Socket tryPrivilegedBind() {
        int span = PRIV_PORT_HIGH - PRIV_PORT_LOW + 1;
        // Searching from a random offset spreads connections over the range, and each port is
        // tried once. Example: start 300 and i 100 give (300 + 100) % 359 = 41, so port 706.
        int start = SEED.nextInt(span);
        for (int i = 0; i < span; i++) {
            int port = PRIV_PORT_LOW + (start + i) % span;
            Socket s = new Socket();
            try {
                s.bind(new InetSocketAddress(port));
                return s;
            } catch (BindException e) {
                closeQuietly(s); // this port could not be bound: try the next one
            } catch (IOException e) {
                closeQuietly(s);
                return null; // any other failure: give up on reserved ports
            }
        }
        return null;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // best effort
        }
    }

    // --- call ---------------------------------------------------------------------

    /** Sends a call authenticated with this connection's default context. */
    public Xdr call(int prog, int vers, int proc, Xdr args) throws IOException {
        return call(prog, vers, proc, args, security.beginCall());
    }

    /**
     * Sends {@code prog/vers.proc} with {@code args} and returns the already-unwrapped
     * result body, positioned at the start of the procedure's results.
     *
     * @param sec an authenticating context, normally obtained from {@link RpcSecurity#beginCall}.
     */
    public Xdr call(int prog, int vers, int proc, Xdr args, RpcSecurity.Call sec) throws IOException {
        checkOpen();
        int xid = xidCounter.incrementAndGet();
        byte[] message = buildCall(xid, prog, vers, proc, args, sec);
        Pending p = new Pending();
        // Registered before the write, so a reply that arrives before awaitReply starts is still
        // matched.
        pending.put(xid, p);
        try {
            channel.writeMessage(message);
            byte[] reply = awaitReply(xid, p);
            return parseReply(reply, xid, sec, prog, vers, proc);
        } finally {
            // Removing the entry on every exit, timeout included, makes the reader drop any late
            // reply for this XID.
            pending.remove(xid);
        }
    }

    private byte[] buildCall(int xid, int prog, int vers, int proc, Xdr args, RpcSecurity.Call sec)
            throws IOException {
        // Sizes the buffer with 128 bytes beyond the arguments, leaving room for the header,
        // credential and verifier.
        Xdr msg = new Xdr(Math.max(128, args.limit() + 128));
        msg.putInt(xid);
        msg.putInt(0); // CALL
        msg.putInt(2); // RPC version
        msg.putInt(prog);
        msg.putInt(vers);
        msg.putInt(proc);
        sec.credential().encode(msg);
        // The verifier is computed over the header written so far, credential included.
        byte[] header = msg.toByteArray(0, msg.position());
        sec.verifier(header).encode(msg);

        // Wrap the arguments in the security flavour's framing.
        byte[] body = sec.wrapArgs(args.toByteArray());
        msg.putRaw(body, 0, body.length);
        return msg.toByteArray();
    }

    private byte[] awaitReply(int xid, Pending p) throws IOException {
        boolean got;
        try {
            // Waits at most callTimeoutMs; the latch is released either by the reader with a reply
            // or by failAll with a failure.
            got = p.done.await(config.callTimeoutMs(), java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted waiting for xid " + xid);
        }
        if (!got) {
            throw new RpcException.Timeout("no reply to xid " + xid + " within "
                + config.callTimeoutMs() + " ms from " + channel.remoteAddress());
        }
        // A failure set by failAll is checked before the reply, because failAll counts the latch
        // down without storing one.
        if (p.failure != null) {
            throw p.failure;
        }
        return p.reply;
    }

    private Xdr parseReply(byte[] raw, int expectedXid, RpcSecurity.Call sec, int prog, int vers, int proc)
            throws IOException {
        Xdr x = new Xdr(raw);
        int xid = x.getInt();
        if (xid != expectedXid) {
            // Cannot happen: the reader dispatches by XID. Kept as a defense in depth check.
            throw new RpcException("reply xid " + xid + " does not match call xid " + expectedXid);
        }
        int mtype = x.getInt();
        if (mtype != 1) {
            throw new RpcException("expected a REPLY but the message type is " + mtype);
        }
        // reply_stat 0 is an accepted reply and 1 a denied one; any other value is rejected as
        // unknown.
        int replyStat = x.getInt();
        if (replyStat == 1) {
            throw denied(x);
        }
        if (replyStat != 0) {
            throw new RpcException("unknown reply_stat " + replyStat);
        }
        // The reply verifier comes before accept_stat on the wire, so it is decoded even when the
        // call then fails.
        OpaqueAuth verf = OpaqueAuth.decode(x);
        int acceptStat = x.getInt();
        if (acceptStat != 0) {
            throw accepted(acceptStat, x, prog, vers, proc);
        }
        // The verifier is checked only for a successful reply; error replies have already thrown
        // above.
        sec.verifyReply(verf);
        // Everything after accept_stat is the procedure's results, which the security context
        // unwraps before they are returned.
        byte[] results = x.getRaw(x.remaining());
        return new Xdr(sec.unwrapResults(results));
    }

    private static RpcException denied(Xdr x) throws XdrException {
        int rejectStat = x.getInt();
        // reject_stat 0 is an RPC version mismatch carrying the server's lowest and highest
        // versions; 1 is an authentication error carrying an auth_stat.
        if (rejectStat == 0) {
            long low = x.getUnsigned();
            long high = x.getUnsigned();
            return new RpcException.Denied(rejectStat, 0,
                "server speaks RPC versions " + low + ".." + high + ", not 2");
        }
        if (rejectStat == 1) {
            int authStat = x.getInt();
            return new RpcException.Denied(rejectStat, authStat,
                "call rejected: " + RpcConst.authStatName(authStat));
        }
        return new RpcException.Denied(rejectStat, 0, "unknown reject_stat " + rejectStat);
    }

    private static RpcException accepted(int stat, Xdr x, int prog, int vers, int proc)
            throws XdrException {
        // accept_stat 2 carries the program's lowest and highest supported versions; other
        // non-zero statuses carry no extra data here.
        if (stat == 2) {
            int low = x.getInt();
            int high = x.getInt();
            return new RpcException.Accept(stat, low, high,
                "program " + prog + " is exported at versions " + low + ".." + high + ", not " + vers);
        }
        return new RpcException.Accept(stat,
            RpcConst.acceptStatName(stat) + " for program " + prog + " version " + vers
                + " procedure " + proc);
    }

    // --- reader -------------------------------------------------------------------

    private void readLoop() {
        try {
            // Any exception that ends the loop goes to failAll, so waiting calls are released at
            // once instead of waiting out their timeouts.
            while (!closed) {
                byte[] message = channel.readMessage();
                // Only the first four bytes, the XID, are read here; the calling thread parses the
                // rest in parseReply.
                if (message.length < 4) {
                    throw new RpcException("reply of " + message.length + " bytes has no xid");
                }
                // Decodes the XID big-endian, the XDR byte order; bytes 00 00 01 02 give 258.
                int xid = (message[0] & 0xFF) << 24
                    | (message[1] & 0xFF) << 16
                    | (message[2] & 0xFF) << 8
                    | (message[3] & 0xFF);
                Pending p = pending.get(xid);
                if (p == null) {
                    // A reply for a call nobody is waiting on any more: it timed out or was
                    // cancelled. Drop it; this is normal, not an error.
                    NfsLog.trace("dropping reply for unknown xid %08x", xid);
                    continue;
                }
                // The reply is stored before countDown, so the thread returning from await sees
                // it.
                p.reply = message;
                p.done.countDown();
            }
        } catch (EOFException e) {
            // An EOF after a local close is reported as a local close rather than as the server
            // hanging up.
            failAll(closed ? new IOException("connection closed locally")
                : new IOException("server closed the connection", e));
        } catch (IOException e) {
            failAll(e);
        } catch (RuntimeException e) {
            failAll(new IOException("RPC reader failed", e));
        }
    }

    private void failAll(IOException cause) {
        fatal = cause;
        closed = true;
        // Every call waiting now gets the same cause and is woken; each call's own finally block
        // removes its entry.
        for (Map.Entry<Integer, Pending> e : pending.entrySet()) {
            Pending p = e.getValue();
            p.failure = cause;
            p.done.countDown();
        }
        channel.close();
    }

    private void checkOpen() throws IOException {
        if (fatal != null) {
            throw new IOException("connection is dead", fatal);
        }
        if (closed || !channel.isOpen()) {
            throw new IOException("connection is closed");
        }
    }

    // --- accessors ----------------------------------------------------------------

    public boolean isOpen() {
        return !closed && fatal == null && channel.isOpen();
    }

    public SocketAddress remoteAddress() {
        return channel.remoteAddress();
    }

    public RpcConfig config() {
        return config;
    }

    @Override
    public void close() {
        // Returns at once if already closed, whether by an earlier close or by failAll.
        if (closed) {
            return;
        }
        closed = true;
        // Closes the security context first and then the socket; closing the socket makes the
        // reader's blocked read fail.
        security.close();
        channel.close();
        // Wakes every call still waiting, with a connection-closed failure.
        failAll(new IOException("connection closed"));
        reader.interrupt();
    }

    // --- per-call state -----------------------------------------------------------

    private static final class Pending {
        /**
         * Released by the reader with a reply or by failAll with a failure; a second countDown has
         * no effect.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile byte[] reply;
        volatile IOException failure;
    }
}
