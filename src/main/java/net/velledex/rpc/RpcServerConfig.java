package net.velledex.rpc;

import java.net.InetAddress;
import java.util.concurrent.ThreadFactory;

import net.velledex.rpc.auth.ServerAuth;
import net.velledex.rpc.auth.SysServerAuth;

/**
 * Tunables for {@link RpcServer}.
 *
 * <p>Each setter returns a modified copy and leaves this instance unchanged.
 */
public final class RpcServerConfig {

    /**
     * Each field is copied in copy(); a new field missing there would silently fall back to its
     * default on every setter.
     */
    private InetAddress bindAddress;
    private int port = RpcConst.NFS_PORT;
    private int backlog = 128;
    /**
     * 8 << 20 is 8 MiB.
     */
    private int maxMessageBytes = 8 << 20;
    /**
     * Twice the processor count but never fewer than 4, so 1 processor gives 4 workers and 8
     * processors give 16.
     */
    private int workerThreads = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);
    /**
     * Must be at least 1, because ArrayBlockingQueue rejects a capacity of zero when the server
     * starts.
     */
    private int workerQueueDepth = 256;
    private int maxConnections = 256;
    private int idleTimeoutMs = 0;
    private boolean tcpNoDelay = true;
    private boolean requirePrivilegedPort = false;
    /**
     * Every server built from this config shares one auth instance, and stopping any such server
     * closes it.
     */
    private ServerAuth auth = SysServerAuth.defaults();
    /**
     * Daemon threads, so a running server alone does not keep the JVM alive.
     */
    private ThreadFactory threadFactory = r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    };

    private RpcServerConfig() {
    }

    public static RpcServerConfig defaults() {
        return new RpcServerConfig();
    }

    /**
     * A shallow copy: the auth, the thread factory and the address are shared with the copy, not
     * cloned.
     */
    private RpcServerConfig copy() {
        RpcServerConfig c = new RpcServerConfig();
        c.bindAddress = bindAddress;
        c.port = port;
        c.backlog = backlog;
        c.maxMessageBytes = maxMessageBytes;
        c.workerThreads = workerThreads;
        c.workerQueueDepth = workerQueueDepth;
        c.maxConnections = maxConnections;
        c.idleTimeoutMs = idleTimeoutMs;
        c.tcpNoDelay = tcpNoDelay;
        c.requirePrivilegedPort = requirePrivilegedPort;
        c.auth = auth;
        c.threadFactory = threadFactory;
        return c;
    }

    /** Address to bind; {@code null} binds the wildcard address. */
    public InetAddress bindAddress() {
        return bindAddress;
    }

    public RpcServerConfig bindAddress(InetAddress a) {
        RpcServerConfig c = copy();
        c.bindAddress = a;
        return c;
    }

    /** 0 chooses an ephemeral port. */
    public int port() {
        return port;
    }

    /**
     * No validation happens here; a value out of range fails only when start binds.
     */
    public RpcServerConfig port(int p) {
        RpcServerConfig c = copy();
        c.port = p;
        return c;
    }

    public int backlog() {
        return backlog;
    }

    public RpcServerConfig backlog(int b) {
        RpcServerConfig c = copy();
        c.backlog = b;
        return c;
    }

    /** Largest record-marked message a peer may send. */
    public int maxMessageBytes() {
        return maxMessageBytes;
    }

    public RpcServerConfig maxMessageBytes(int n) {
        RpcServerConfig c = copy();
        c.maxMessageBytes = n;
        return c;
    }

    /** Size of the worker pool that executes call bodies. */
    public int workerThreads() {
        return workerThreads;
    }

    public RpcServerConfig workerThreads(int n) {
        RpcServerConfig c = copy();
        c.workerThreads = n;
        return c;
    }

    /**
     * Bound on calls waiting for a worker. When full the reader thread runs the call itself,
     * which in turn stops draining its socket and lets the kernel push back on the client.
     */
    public int workerQueueDepth() {
        return workerQueueDepth;
    }

    public RpcServerConfig workerQueueDepth(int n) {
        RpcServerConfig c = copy();
        c.workerQueueDepth = n;
        return c;
    }

    /** Connections beyond this are closed on arrival. */
    public int maxConnections() {
        return maxConnections;
    }

    public RpcServerConfig maxConnections(int n) {
        RpcServerConfig c = copy();
        c.maxConnections = n;
        return c;
    }

    /** Milliseconds a connection may sit silent before it is dropped; 0 leaves it open. */
    public int idleTimeoutMs() {
        return idleTimeoutMs;
    }

    /**
     * Any value at or below 0 disables the timeout, because the server sets it only when it is
     * positive.
     */
    public RpcServerConfig idleTimeoutMs(int ms) {
        RpcServerConfig c = copy();
        c.idleTimeoutMs = ms;
        return c;
    }

    public boolean tcpNoDelay() {
        return tcpNoDelay;
    }

    public RpcServerConfig tcpNoDelay(boolean on) {
        RpcServerConfig c = copy();
        c.tcpNoDelay = on;
        return c;
    }

    /** When set, connections from an unprivileged source port (≥ 1024) are refused. */
    public boolean requirePrivilegedPort() {
        return requirePrivilegedPort;
    }

    public RpcServerConfig requirePrivilegedPort(boolean on) {
        RpcServerConfig c = copy();
        c.requirePrivilegedPort = on;
        return c;
    }

    public ServerAuth auth() {
        return auth;
    }

    public RpcServerConfig auth(ServerAuth a) {
        RpcServerConfig c = copy();
        c.auth = a;
        return c;
    }

    public ThreadFactory threadFactory() {
        return threadFactory;
    }

    public RpcServerConfig threadFactory(ThreadFactory tf) {
        RpcServerConfig c = copy();
        c.threadFactory = tf;
        return c;
    }
}
