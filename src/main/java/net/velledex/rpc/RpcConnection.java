package net.velledex.rpc;

import java.net.SocketAddress;

/**
 * One accepted RPC client connection on a server.
 */
public interface RpcConnection {
    /** Stable identifier for this connection. */
    long id();

    /**
     * Peer address of the accepted connection.
     */
    SocketAddress remoteAddress();

    SocketAddress localAddress();

    /**
     * Application-owned state attached to this connection.
     */
    Object attachment();

    /**
     * Replaces any previously attached object.
     */
    void attach(Object attachment);

    boolean isOpen();

    void close();
}
