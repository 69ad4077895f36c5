package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the SMB client engine's server object (absent from this tree): a named server with
 * its transport, activity time and lock, holding only what the transports and the subnet scan
 * call. No SMB session is kept; disconnect only drops the transport.
 */
public class Server implements Transport.ConnectionBrokenCallback {
	public ClientSmb smb;
	public Transport transport;
	public volatile boolean connectionBroke = false;
	public volatile boolean isReconnecting = false;

	private final String name;
	private final ReentrantLock lock = new ReentrantLock();
	private volatile long ttl = 0;

	public Server(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Time to wait for an SMB response, in milliseconds. */
	public long getSmbTimeout() {
		return 15000;
	}

	/** Time of the last send, in milliseconds; 0 before any. */
	public long getTtl() {
		return ttl;
	}

	public void updateTtl() {
		ttl = System.currentTimeMillis();
	}

	public boolean isFindable() {
		return true;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public void leaseDetach(Lease lease, Object context) {
	}

	public void disconnect(Object context, boolean graceful, Boolean hard) throws NqException {
		Transport current = transport;
		transport = null;
		if (null != current) {
			current.disconnect();
		}
	}

	@Override
	public void connectionBroken(Transport broken) {
		connectionBroke = true;
	}

	/**
	 * True if something accepts a TCP connection on port 445 of the address within the time
	 * (milliseconds).
	 */
	public static boolean isSmbSupported(String address, int timeout) throws NqException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, Transport.PORT_IPV4), timeout);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void lock(Server server) {
		server.lock.lock();
	}

	public static void releaseLock(Server server) {
		if (server.lock.isHeldByCurrentThread()) {
			server.lock.unlock();
		}
	}
}
