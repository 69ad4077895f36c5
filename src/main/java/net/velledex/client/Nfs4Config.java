package net.velledex.client;

import net.velledex.rpc.RpcConfig;

/**
 * Tunables for an {@link Nfs4Client}. Every setter returns a modified copy, so a shared instance
 * never changes.
 */
public final class Nfs4Config {
    private int port = 2049;
    private RpcConfig rpc = RpcConfig.defaults();
    /**
     * 1 << 20 is 1,048,576 bytes. Nfs4Connection raises any value below 4096 to 4096.
     */
    private int maxReadSize = 1 << 20;
    private int maxWriteSize = 1 << 20;
    private int slotCount = 16;
    private String idDomain;
    private String clientOwnerId;

    private Nfs4Config() {
    }

    public static Nfs4Config defaults() {
        return new Nfs4Config();
    }

    /** Add any new field here too. */
    private Nfs4Config copy() {
        Nfs4Config c = new Nfs4Config();
        c.port = port;
        c.rpc = rpc;
        c.maxReadSize = maxReadSize;
        c.maxWriteSize = maxWriteSize;
        c.slotCount = slotCount;
        c.idDomain = idDomain;
        c.clientOwnerId = clientOwnerId;
        return c;
    }

    /** The server's TCP port. Default 2049. */
    public int port() {
        return port;
    }

    /**
     * No setter checks its value.
     */
    public Nfs4Config port(int port) {
        Nfs4Config c = copy();
        c.port = port;
        return c;
    }

    /** The RPC transport settings: timeouts, privileged source port. */
    public RpcConfig rpc() {
        return rpc;
    }

    public Nfs4Config rpc(RpcConfig rpc) {
        Nfs4Config c = copy();
        c.rpc = rpc;
        return c;
    }

    /** Largest READ asked for; the server's own limit may lower it. Default 1 MiB. */
    public int maxReadSize() {
        return maxReadSize;
    }

    public Nfs4Config maxReadSize(int bytes) {
        Nfs4Config c = copy();
        c.maxReadSize = bytes;
        return c;
    }

    /** Largest WRITE sent; the server's own limit may lower it. Default 1 MiB. */
    public int maxWriteSize() {
        return maxWriteSize;
    }

    public Nfs4Config maxWriteSize(int bytes) {
        Nfs4Config c = copy();
        c.maxWriteSize = bytes;
        return c;
    }

    /** Session slots asked for, the number of calls in flight at once. Default 16. */
    public int slotCount() {
        return slotCount;
    }

    /**
     * The session uses the smaller of this and the maxRequests the server grants.
     */
    public Nfs4Config slotCount(int slots) {
        Nfs4Config c = copy();
        c.slotCount = slots;
        return c;
    }

    /** The NFSv4 id domain owner names are qualified with ({@code user@domain}), or null. */
    public String idDomain() {
        return idDomain;
    }

    public Nfs4Config idDomain(String domain) {
        Nfs4Config c = copy();
        c.idDomain = domain;
        return c;
    }

    /**
     * The client owner sent in EXCHANGE_ID; it must stay the same across reconnects of one
     * client. Null picks one per {@link Nfs4Client}.
     */
    public String clientOwnerId() {
        return clientOwnerId;
    }

    /**
     * A non-null id also makes every Nfs4Client with the same id share one owner lock.
     */
    public Nfs4Config clientOwnerId(String id) {
        Nfs4Config c = copy();
        c.clientOwnerId = id;
        return c;
    }

    /** Paths whose file handles a mount keeps. */
    public int filehandleCacheSize() {
        // This and the values below are fixed, not fields, so copy need not carry them.
        return 4096;
    }

    /** READDIR dircount: bytes of names and cookies per reply. */
    public int readDirCount() {
        return 8192;
    }

    /** READDIR maxcount: bytes of a whole reply. */
    public int readDirMaxCount() {
        return 65536;
    }

    /** WRITEs an output stream keeps in flight. */
    public int writeBehind() {
        return 4;
    }

    /** Whether writes go UNSTABLE and are committed at close, rather than FILE_SYNC each. */
    public boolean unstableWrites() {
        return true;
    }
}
