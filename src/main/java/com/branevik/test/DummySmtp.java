package com.branevik.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 *  A tiny, throwaway mail server that listens on its own port and remembers
 *  everything it is handed.  It relays nothing anywhere and everything is kept in memory.
 */
public class DummySmtp {

	ServerSocket server = null;
	Thread accepter = null;
	volatile boolean running = false;
	Vector<Properties> messages = new Vector<Properties>(); // who sent it, who it was for, what it said and when
	int port = 0;

	public int port() {
		return port;
	}


	/**
	 *  Start listening for mail.  Port zero means the system hands one out, and it comes back out of port() once we are going.
	 */
	public void start(int wanted) throws Exception {
		server = new ServerSocket(wanted);
		port = server.getLocalPort();
		running = true;
		accepter = new Thread(new Runnable() {
			public void run() {
				// The loop only leaves once stop() has cleared running and closed the socket,
				// which makes accept() throw; that exception is then not logged because running is
				// already false.
				while (running) {
					try {
						Socket sock = server.accept();
						// Each connection gets its own daemon thread, so one slow client never
						// holds up the next accept and no open conversation keeps the JVM alive.
						Thread t = new Thread(new Runnable() {
							public void run() {
								serve(sock);
							}
						}, "DummySmtp " + sock.getInetAddress());
						t.setDaemon(true);
						t.start();
					} catch (Exception e) {
						if (running)
							Log.msg("Dummy SMTP: " + e);
					}
				}
			}
		}, "DummySmtp accept");
		accepter.setDaemon(true);
		accepter.start();
		Log.msg("Dummy SMTP listening on port " + port + ". It answers EHLO, MAIL, RCPT, DATA and QUIT, keeps everything in memory and relays nothing.");
	}


	/**
	 *  Stop listening.  Messages already taken stay in the table until clear() is called.
	 */
	public void stop() {
		running = false;
		try {
			if (server != null)
				server.close();
		} catch (Exception e) {
		}
	}


	/**
	 *  Have one conversation with a mail client, from the greeting to the QUIT.
	 */
	void serve(Socket sock) {
		try {
			// A client that goes quiet for a minute makes readLine throw, which ends the
			// conversation and closes the socket in the finally block.
			sock.setSoTimeout(60000);
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF8"));
			OutputStream out = sock.getOutputStream();
			say(out, "220 BraneVikTestUI dummy SMTP ready");
			String from = "", to = "", line = null;
			while ((line = in.readLine()) != null) {
				String up = line.trim().toUpperCase();
				if (up.startsWith("EHLO")) {
					say(out, "250-BraneVikTestUI");
					say(out, "250 8BITMIME");
				} else if (up.startsWith("HELO")) {
					say(out, "250 BraneVikTestUI");
				} else if (up.startsWith("MAIL FROM")) {
					from = address(line);
					say(out, "250 OK");
				} else if (up.startsWith("RCPT TO")) {
					// Several RCPT TO lines pile up as one comma separated list, so a later match
					// by substring in newest() finds any of the recipients.
					to = to + (to.equals("") ? "" : ",") + address(line);
					say(out, "250 OK");
				} else if (up.equals("DATA")) {
					say(out, "354 End with <CRLF>.<CRLF>");
					StringBuffer data = new StringBuffer();
					String d = null;
					// collect the message until the single period line or the end of the stream
					while ((d = in.readLine()) != null && !d.equals(".")) {
						// a line starting with two periods had one dropped off the front
						if (d.startsWith(".."))
							d = d.substring(1);
						data.append(d).append("\n");
					}
					Properties mail = new Properties();
					mail.put("from", from);
					mail.put("to", to);
					mail.put("data", data.toString());
					mail.put("time", "" + System.currentTimeMillis());
					synchronized (messages) {
						messages.addElement(mail);
					}
					Log.msg("Dummy SMTP took a message for " + to + " (" + data.length() + " bytes).");
					say(out, "250 OK");
					// Sender and recipients are reset after every message so a second transaction
					// on the same connection does not inherit the first one's addresses.
					from = "";
					to = "";
				} else if (up.equals("RSET")) {
					from = "";
					to = "";
					say(out, "250 OK");
				} else if (up.equals("QUIT")) {
					say(out, "221 Bye");
					break;
				} else if (up.startsWith("AUTH")) {
					say(out, "504 No authentication here");
				} else {
					// Anything not recognised, NOOP included, gets a plain 250 so clients never
					// stall on an unexpected reply.
					say(out, "250 OK");
				}
			}
		} catch (Exception e) {
			Log.msg("Dummy SMTP conversation ended: " + e);
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}


	void say(OutputStream out, String s) throws IOException {
		out.write((s + "\r\n").getBytes("UTF8"));
		out.flush();
	}


	/**
	 *  Pull just the email address out of a MAIL FROM: or RCPT TO: line, dropping any angle brackets or extra words.
	 */
	static String address(String line) {
		String s = line;
		if (s.indexOf("<") >= 0 && s.indexOf(">") > s.indexOf("<"))
			s = s.substring(s.indexOf("<") + 1, s.indexOf(">"));
		else if (s.indexOf(":") >= 0)
			s = s.substring(s.indexOf(":") + 1);
		return s.trim();
	}


	/**
	 *  How many messages have been delivered to us, so a test can note where it was and look only at the ones that arrived after that point.
	 */
	public int count() {
		synchronized (messages) {
			return messages.size();
		}
	}


	/**
	 *  Poll for the newest message delivered at or after the given position.
	 *  It does not hand back the first one found: it waits until the newest match has stayed the same for a moment,
	 *  so a message arriving shortly after another is not missed.  Gives back the last match, or null, once the wait is over.
	 */
	public Properties waitFor(String to, int since, long ms) throws Exception {
		long until = System.currentTimeMillis() + ms;
		Properties found = null;
		long settle = 0;
		while (System.currentTimeMillis() < until) {
			Properties newest = newest(to, since);
			if (newest != null) {
				// Compared by identity, since each delivery is a new Properties object even when
				// two carry the same text.
				if (found != newest) { // a new one is still arriving, keep waiting
					found = newest;
					// Each newer match pushes the deadline another 600 ms out, but the overall
					// limit still wins, so with ms of 1000 a match first seen at 700 ms is
					// returned unsettled when time runs out.
					settle = System.currentTimeMillis() + 600;
				} else if (System.currentTimeMillis() > settle) { // unchanged for the settle time and no newer one came
					return found;
				}
			}
			Thread.sleep(50);
		}
		return found;
	}


	Properties newest(String to, int since) {
		synchronized (messages) {
			// Walks from the newest entry back to since, so the most recent match is the one
			// returned; a negative since is treated as zero.
			for (int x = messages.size() - 1; x >= Math.max(0, since); x--) {
				Properties p = messages.elementAt(x);
				// A null or empty recipient matches any message; otherwise it is a case
				// insensitive substring of the stored to list.
				if (to == null || to.equals("") || p.getProperty("to", "").toLowerCase().indexOf(to.toLowerCase()) >= 0)
					return p;
			}
		}
		return null;
	}


	/**
	 *  Forget everything delivered so far.
	 */
	public void clear() {
		synchronized (messages) {
			messages.removeAllElements();
		}
	}


	/**
	 *  Dig a one time code out of a body of text.
	 *  A token following the "OTP password :" marker is taken as it is.  Otherwise the last run of the wanted length
	 *  is taken, made of digits only when numeric, or of digits and upper case letters when not.
	 */
	public static String code(String body, boolean numeric, int length) {
		if (body == null)
			return "";
		// the word right after the marker is the code
		String marker = "OTP password :";
		int i = body.indexOf(marker);
		if (i >= 0) {
			String rest = body.substring(i + marker.length()).trim();
			int end = 0;
			while (end < rest.length() && !Character.isWhitespace(rest.charAt(end)))
				end++;
			String token = rest.substring(0, end).trim();
			if (!token.equals(""))
				return token;
		}
		if (length < 1)
			length = 4;
		String found = "";
		StringBuffer run = new StringBuffer();
		// The trailing space makes sure a run that ends the body is still checked against the
		// length.
		String text = body + " ";
		for (int x = 0; x < text.length(); x++) {
			char c = text.charAt(x);
			// Lower case letters break a run in the non numeric mode, so "ab12CD" only yields the
			// run "12CD".
			boolean part = numeric ? (c >= '0' && c <= '9') : ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'));
			if (part) {
				run.append(c);
			} else {
				// Only a run of exactly the wanted length counts and later ones overwrite earlier
				// ones, so "1234 56789 4321" with length 4 gives "4321"; no match gives an empty
				// string.
				if (run.length() == length)
					found = run.toString();
				run.setLength(0);
			}
		}
		return found;
	}


	/**
	 *  Work out which address of this machine can actually reach the given host.
	 *
	 *  Aiming a UDP socket at the destination makes the operating system pick the
	 *  same interface it would pick for that destination, and nothing is sent.
	 *  When nothing can be worked out that way the first IPv4 address of a real interface
	 *  is taken instead, and loopback when there is none.
	 */
	public static String reachableAddress(String node_host) {
		try {
			if (node_host == null)
				node_host = "";
			String host = node_host.trim().toLowerCase();
			if (host.equals("") || host.equals("localhost") || host.equals("127.0.0.1") || host.equals("::1"))
				return "127.0.0.1";
			DatagramSocket probe = new DatagramSocket();
			try {
				// Connecting a datagram socket only fixes the route locally, so port 9 is never
				// sent to; an unresolvable host throws and ends up at the loopback answer.
				probe.connect(InetAddress.getByName(node_host), 9);
				String local = probe.getLocalAddress().getHostAddress();
				// A wildcard or zero address means no route was chosen, so the interface scan runs
				// instead.
				if (local != null && !local.equals("0.0.0.0") && !local.startsWith("0."))
					return local;
			} finally {
				probe.close();
			}
			// the operating system had nothing to offer, take the first real interface rather than guessing loopback
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
		}
		return "127.0.0.1";
	}


}
