package com.branevik.tunnel3;

import com.branevik.tunnel2.Tunnel2;

import java.util.Properties;

/**
 * Stand-in for the product's version 3 tunnel client (it speaks the protocol of the product's own
 * server, which is not here): the same port forward as the Tunnel2 stand-in, which it runs. Only
 * the members the tasks call.
 */
public class StreamController {
	/** The forward this tunnel runs (read by the GUI's info lines). */
	public Tunnel2 tunnel;

	public StreamController(String url, String username, String password, Object gui) {
		tunnel = new Tunnel2(url, username, password, false);
	}

	public void setTunnel(Properties tunnel) {
		this.tunnel.setTunnel(tunnel);
	}

	public void setAuth(String auth) {
		tunnel.setAuth(auth);
	}

	public void startThreads() throws Exception {
		tunnel.startThreads();
	}

	/** Starts the tunnel again, or stops it. */
	public void startStopTunnel(boolean start) throws Exception {
		if (start)
			tunnel.startThreads();
		else
			tunnel.stopThisTunnel();
	}

	public boolean isActive() {
		return tunnel.isActive();
	}
}
