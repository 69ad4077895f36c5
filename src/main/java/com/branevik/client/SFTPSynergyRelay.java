package com.branevik.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

// A single-connection loopback relay: accepts one local connection and
// shuttles bytes between it and the real socket on two worker threads.
public class SFTPSynergyRelay {
	Socket real = null;
	volatile Socket local = null;
	ServerSocket ss = null;
	volatile boolean closed = false;
	Thread connecting = null;
	boolean interrupted_connecting = false;

	public SFTPSynergyRelay(Socket real) throws IOException {
		this.real = real;
		ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Bound the accept() so the relay thread doesn't wait forever.
		ss.setSoTimeout(30000);
		boolean started = Worker.startWorker(new Runnable() {
			public void run() {
				accept();
			}
		}, "SFTPSynergyRelay:" + ss.getLocalPort());
		if (!started) {
			close();
			throw new IOException("No thread available for the SFTP relay.");
		}
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	// Remembers the connecting thread so close() can interrupt it.
	synchronized void startConnecting(Thread t) {
		connecting = t;
		interrupted_connecting = false;
		// If close() already ran, it found no thread to interrupt, so the new thread is
		// interrupted straight away.
		if (closed) {
			interruptConnecting();
		}
	}

	// Returns true if the connecting thread was interrupted.
	synchronized boolean stopConnecting() {
		connecting = null;
		boolean b = interrupted_connecting;
		interrupted_connecting = false;
		return b;
	}

	synchronized void interruptConnecting() {
		// interrupted_connecting keeps a thread from being interrupted twice before stopConnecting
		// clears the flag and reports it.
		if (connecting != null && !interrupted_connecting) {
			interrupted_connecting = true;
			connecting.interrupt();
		}
	}

	void accept() {
		try {
			local = ss.accept();
			local.setTcpNoDelay(true);
			pump(real.getInputStream(), local.getOutputStream(), "in");
			pump(local.getInputStream(), real.getOutputStream(), "out");
		} catch (Exception e) {
			// If closed is already set, the exception comes from close() shutting the listener or
			// sockets, so it is not logged.
			if (!closed) {
				Common.log("SSH_CLIENT", 1, e);
			}
			close();
		} finally {
			try {
				ss.close();
			} catch (IOException e) {}
		}
	}

	void pump(final InputStream in, final OutputStream out, String direction) throws IOException {
		boolean started = Worker.startWorker(new Runnable() {
			public void run() {
				try {
					byte[] b = new byte[65536];
					while (!closed) {
						int x = 0;
						try {
							x = in.read(b);
						}catch(SocketTimeoutException e) {
							// A read timeout is not an end of stream; the loop goes round again
							// and rechecks closed.
							continue;
						}
						if (x < 0) {
							break;
						}
						out.write(b, 0, x);
						out.flush();
					}
				} catch (Exception e) {
					if (!closed) {
						Common.log("SSH_CLIENT", 2, e);
					}
				} finally {
					// Either pump ending closes the whole relay, and closing its sockets also ends
					// the other pump.
					close();
				}
			}
		}, "SFTPSynergyRelay:" + direction + ":" + ss.getLocalPort());
		if (!started) {
			throw new IOException("No thread available for the SFTP relay.");
		}
	}

	public void close() {
		closed = true;
		try {
			ss.close();
		} catch (Exception e) {}
		try {
			if (local != null) {
				local.close();
			}
		} catch (Exception e) {}
		try {
			if (real != null) {
				real.close();
			}
		} catch (Exception e) {}
		interruptConnecting();
	}
}
