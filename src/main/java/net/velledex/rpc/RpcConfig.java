package net.velledex.rpc;

import java.util.concurrent.ThreadFactory;

/**
 * Tunables for an {@link RpcClient} connection. Builder-style so the defaults stay
 * sensible and call sites stay readable.
 */
public final class RpcConfig {
    private int connectTimeoutMs = 15_000;
    private int callTimeoutMs = 60_000;
    /**
     * Default is 8 MiB (8 * 1024 * 1024).
     */
    private int maxMessageBytes = 8_388_608;
    private boolean tcpNoDelay = true;
    private boolean keepAlive = true;
    private int receiveBufferSize;
    private int sendBufferSize;
    private boolean privilegedPort = true;
    /**
     * Daemon reader threads do not keep the JVM alive.
     */
    private java.util.concurrent.ThreadFactory threadFactory =
        r -> {
            Thread t = new Thread(r, "nfs4-rpc-reader");
            t.setDaemon(true);
            return t;
        };

    private RpcConfig() {
    }

    public static RpcConfig defaults() {
        return new RpcConfig();
    }

    /**
     * Every setter returns a modified copy, so a shared RpcConfig instance never changes. Add any
     * new field here too.
     */
    private RpcConfig copy() {
        RpcConfig c = new RpcConfig();
        c.connectTimeoutMs = connectTimeoutMs;
        c.callTimeoutMs = callTimeoutMs;
        c.maxMessageBytes = maxMessageBytes;
        c.tcpNoDelay = tcpNoDelay;
        c.keepAlive = keepAlive;
        c.receiveBufferSize = receiveBufferSize;
        c.sendBufferSize = sendBufferSize;
        c.privilegedPort = privilegedPort;
        // The factory itself is shared between copies, not duplicated.
        c.threadFactory = threadFactory;
        return c;
    }

    /** TCP connect timeout. Default 15s. */
    public int connectTimeoutMs() {
        return connectTimeoutMs;
    }

    public RpcConfig connectTimeoutMs(int ms) {
        RpcConfig c = copy();
        c.connectTimeoutMs = ms;
        return c;
    }

    /** How long a single call waits for its reply before failing with {@link RpcException.Timeout}. */
    public int callTimeoutMs() {
        return callTimeoutMs;
    }

    public RpcConfig callTimeoutMs(int ms) {
        RpcConfig c = copy();
        c.callTimeoutMs = ms;
        return c;
    }

    /** Upper bound on a reassembled RPC message. Guards against a hostile length prefix. */
    public int maxMessageBytes() {
        return maxMessageBytes;
    }

    public RpcConfig maxMessageBytes(int bytes) {
        RpcConfig c = copy();
        c.maxMessageBytes = bytes;
        return c;
    }

    public boolean tcpNoDelay() {
        return tcpNoDelay;
    }

    public RpcConfig tcpNoDelay(boolean on) {
        RpcConfig c = copy();
        c.tcpNoDelay = on;
        return c;
    }

    public boolean keepAlive() {
        return keepAlive;
    }

    public RpcConfig keepAlive(boolean on) {
        RpcConfig c = copy();
        c.keepAlive = on;
        return c;
    }

    /** 0 means "kernel default". */
    public int receiveBufferSize() {
        return receiveBufferSize;
    }

    public RpcConfig receiveBufferSize(int bytes) {
        RpcConfig c = copy();
        c.receiveBufferSize = bytes;
        return c;
    }

    /**
     * 0 means kernel default; only positive values are applied to the socket.
     */
    public int sendBufferSize() {
        return sendBufferSize;
    }

    public RpcConfig sendBufferSize(int bytes) {
        RpcConfig c = copy();
        c.sendBufferSize = bytes;
        return c;
    }

    /**
     * If true, {@code RpcClient} binds a port in the reserved range before connecting,
     * for servers that export with {@code secure}. Falls back to an ephemeral port if no
     * reserved port can be bound. Default true.
     */
    public boolean privilegedPort() {
        return privilegedPort;
    }

    public RpcConfig privilegedPort(boolean on) {
        RpcConfig c = copy();
        c.privilegedPort = on;
        return c;
    }

    public java.util.concurrent.ThreadFactory threadFactory() {
        return threadFactory;
    }

    public RpcConfig threadFactory(java.util.concurrent.ThreadFactory factory) {
        RpcConfig c = copy();
        c.threadFactory = factory;
        return c;
    }
}
