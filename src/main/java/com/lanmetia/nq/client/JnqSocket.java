/*
 * Gives one interface over a blocking Socket or a JnqSocketChannel. Exactly one of the two is set
 * by the constructor, and every method checks which.
 */
package com.lanmetia.nq.client;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The connection of a transport: a TCP socket, or an asynchronous channel for the NIO transport.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class JnqSocket {
	/**
	 * Exactly one of socket and channel is non-null for the life of the object.
	 */
	private final Socket socket;
	private final JnqSocketChannel channel;

	public JnqSocket(Socket socket) {
		this.socket = socket;
		this.channel = null;
	}

	public JnqSocket(JnqSocketChannel channel) {
		this.socket = null;
		this.channel = channel;
	}

	/**
	 * The endpoint under this connection: the Socket, or the channel of the NIO transport.
	 */
	public Closeable getTcpSocket() {
		return null != socket ? socket : channel;
	}

	public InetAddress getInetAddress() {
		// For a channel, null is returned when the address cannot be read, for example before
		// connecting.
		return null != socket ? socket.getInetAddress() : address(channel.getRemoteAddress());
	}

	public InetAddress getLocalAddress() {
		return null != socket ? socket.getLocalAddress() : address(channel.getLocalAddress());
	}

	public int getLocalPort() {
		if (null != socket) {
			return socket.getLocalPort();
		}
		InetSocketAddress local = channel.getLocalAddress();
		// An unbound or failed channel reports port -1.
		return null == local ? -1 : local.getPort();
	}

	private static InetAddress address(InetSocketAddress socketAddress) {
		return null == socketAddress ? null : socketAddress.getAddress();
	}

	public boolean isConnected() {
		// A channel counts as connected when it has a remote address.
		return null != socket ? socket.isConnected() : null != channel.getRemoteAddress();
	}

	public boolean isClosed() {
		// A channel has no half-close, so closed, input shut down and output shut down all mean
		// the channel is no longer open.
		return null != socket ? socket.isClosed() : !channel.get().isOpen();
	}

	public boolean isInputShutdown() {
		return null != socket ? socket.isInputShutdown() : !channel.get().isOpen();
	}

	public boolean isOutputShutdown() {
		return null != socket ? socket.isOutputShutdown() : !channel.get().isOpen();
	}

	/**
	 * Sets the read timeout in milliseconds (0 waits without limit).
	 */
	public void setTimeout(int timeout) throws SocketException {
		if (null != socket) {
			socket.setSoTimeout(timeout);
		} else {
			// The channel stores the timeout, and its input stream applies it to each read.
			channel.setTimeout(timeout);
		}
	}

	public void close() throws IOException {
		// Closes whichever of the two is set.
		getTcpSocket().close();
	}

	@Override
	public String toString() {
		return "JnqSocket [" + (null != socket ? socket : channel) + "]";
	}
}
