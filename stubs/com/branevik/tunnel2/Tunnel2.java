package com.branevik.tunnel2;

import branevik.server.ServerStatus;

import com.branevik.client.Worker;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the product's tunnel client (it speaks the tunnel protocol of the product's own
 * server, which is not here). Tunnel definitions come from the stand-in server's settings
 * (ServerStatus "tunnels": Properties with name, localPort, destIP, destPort, tunnel_version); a
 * started tunnel forwards each connection to 127.0.0.1:localPort to destIP:destPort and counts
 * the bytes each way. Only the members the tasks call.
 */
public class Tunnel2 {
	String url;
	String username;
	String password;
	String auth = "";
	Properties tunnel = null;
	ServerSocket server = null;
	Vector sockets = new Vector();
	boolean active = false;
	long sends = 0;
	long gets = 0;

	public Tunnel2(String url, String username, String password, boolean gui) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/** The session the client logged in with. */
	public void setAuth(String auth) {
		this.auth = auth;
	}

	/** The server's definition of the named tunnel, or null when it has none. */
	public Properties getTunnelItem(String name) {
		Vector tunnels = ServerStatus.VG("tunnels");
		for (int x = 0; x < tunnels.size(); x++) {
			Properties p = (Properties) tunnels.elementAt(x);
			if (p.getProperty("name", "").equals(name))
				return (Properties) p.clone();
		}
		return null;
	}

	public void setTunnel(Properties tunnel) {
		this.tunnel = tunnel;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/** Listens on 127.0.0.1:localPort and forwards each connection to destIP:destPort. */
	public void startThreads() throws Exception {
		server = new ServerSocket(Integer.parseInt(tunnel.getProperty("localPort")), 50, InetAddress.getByName("127.0.0.1"));
		active = true;
		Worker.startWorker(new Runnable() {
			public void run() {
				try {
					while (active) {
						Socket in = server.accept();
						Socket out = new Socket(tunnel.getProperty("destIP", "127.0.0.1"), Integer.parseInt(tunnel.getProperty("destPort")));
						sockets.addElement(in);
						sockets.addElement(out);
						pump(in, out, true);
						pump(out, in, false);
					}
				} catch (Exception e) {
				}
			}
		}, "Tunnel2:" + tunnel.getProperty("name"));
	}

	void pump(final Socket from, final Socket to, final boolean send) throws Exception {
		Worker.startWorker(new Runnable() {
			public void run() {
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					byte[] b = new byte[32768];
					int bytes = 0;
					while ((bytes = in.read(b)) >= 0) {
						out.write(b, 0, bytes);
						out.flush();
						synchronized (Tunnel2.this) {
							if (send)
								sends += bytes;
							else
								gets += bytes;
						}
					}
					to.shutdownOutput();
				} catch (Exception e) {
				}
			}
		});
	}

	/** Stops listening and closes the tunnel's connections. */
	public void stopThisTunnel() {
		active = false;
		try {
			if (server != null)
				server.close();
		} catch (Exception e) {
		}
		while (sockets.size() > 0) {
			try {
				((Socket) sockets.remove(0)).close();
			} catch (Exception e) {
			}
		}
	}

	public synchronized long getSends() {
		return sends;
	}

	public synchronized long getGets() {
		return gets;
	}
}
