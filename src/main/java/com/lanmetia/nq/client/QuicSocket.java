package com.lanmetia.nq.client;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The QuicSocket class provides access to the inet address and local port of a
 * QUIC session. Since QUIC connections are inherently connectionless, the Socket
 * instance is simulated using a DatagramSocket
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class QuicSocket {
	DatagramSocket quicDatagramSocket;
	/**
	 * When set, this address takes precedence over the one reported by the datagram socket.
	 */
	InetAddress quicAddress;
	
	public QuicSocket(DatagramSocket datagramSocket) {
		quicDatagramSocket = datagramSocket;
	}
	
	public InetAddress getInetAddress() {
		if (null != quicAddress) {
			return quicAddress;
		} else {
			// An unconnected datagram socket has no remote address, so the local address stands in
			// for it.
			if (null == quicDatagramSocket.getInetAddress()) {
				return quicDatagramSocket.getLocalAddress();
			} else {
				return quicDatagramSocket.getInetAddress();
			}
		}
	}
	
	public void setInetAddress(InetAddress quicAddress) {
		this.quicAddress = quicAddress;
	}
	
	public InetAddress getLocalAddress() {
		InetAddress localAddress = quicDatagramSocket.getLocalAddress();
		if (null != localAddress 
				&& localAddress.getHostAddress().equals("0.0.0.0")) {
			try {
				localAddress = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				// We can ignore this.
			}
		}
		return localAddress;
	}
	
	public int getLocalPort() {
		return quicDatagramSocket.getLocalPort();
	}
	
	public void close() {
		quicDatagramSocket.close();
	}
	
	public boolean isClosed() {
		return quicDatagramSocket.isClosed();
	}
	
	public boolean isBound() {
		return quicDatagramSocket.isBound();
	}
	
	public boolean isConnected() {
		return quicDatagramSocket.isConnected();
	}
}
