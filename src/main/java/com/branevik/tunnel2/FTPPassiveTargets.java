/*
 * Watches both directions of an FTP control connection and records each data-connection target
 * that a passive-mode reply announces. Targets go into a shared Properties map, keyed by prefix
 * plus host:port, with the time they were added. sent() queues one flag per client command saying
 * whether it was PASV or EPSV. received() splits server replies into lines for replyLine(), which
 * pairs each final reply with the oldest queued flag. consume() later removes a key and accepts it
 * only if it is still fresh.
 */
package com.branevik.tunnel2;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class FTPPassiveTargets {
	/**
	 * Five minutes in milliseconds: consume() rejects entries older than this and add() purges
	 * them.
	 */
	static final long TARGET_LIFE = 300000;
	static final int MAX_TARGETS = 1000;
	static final int MAX_LINE = 8192;
	static final int MAX_AWAITING = 1000;

	Properties targets = null;
	String key_prefix = "";
	String dest_ip = "";
	InetAddress peer = null;
	StringBuffer command_line = new StringBuffer();
	StringBuffer reply_line = new StringBuffer();
	Vector awaiting = new Vector();
	String multiline_code = null;

	public FTPPassiveTargets(Properties targets, String key_prefix, String dest_ip, InetAddress peer) {
	this.targets = targets;
	this.key_prefix = key_prefix;
	this.dest_ip = dest_ip;
	this.peer = peer;
	}

	/**
	 * An unparsable localPort counts as 0. Example: localPort 4443 gives "4443", which starts with
	 * "444", so the result is true.
	 */
	public static boolean magicTunnel(Properties tunnel) {
	int bindport = 0;

	try {
		bindport = Integer.parseInt(tunnel.getProperty("localPort", "0"));
	}
	catch (NumberFormatException ignore) {
	}

	String destPort = tunnel.getProperty("destPort", "");

	if (!("" + bindport).startsWith("444") &&
		bindport != 55555 &&
		!destPort.equals("55555") &&
		!destPort.equals("55580") &&
		!destPort.equals("55521") &&
		!destPort.equals("0")) {
		return false;
	}

	return true;
	}

	public static boolean magicTarget(Properties tunnel, String host, int port) {
	if (!magicTunnel(tunnel)) {
		return false;
	}

	if (!tunnel.getProperty("destIp", "").equals(host)) {
		return false;
	}

	if (port == 55521 || port == 55580) {
		return true;
	}

	return false;
	}

	/**
	 * Example for a non-magic tunnel: localPort 2121, destPort "21" and port 21 give true.
	 */
	public static boolean ftpControlTarget(Properties tunnel, int port) {
	if (magicTunnel(tunnel)) {
		if (port == 55521) {
		return true;
		}

		return false;
	}

	int bindport = 0;

	try {
		bindport = Integer.parseInt(tunnel.getProperty("localPort", "0"));
	}
	catch (NumberFormatException ignore) {
	}

	if (("" + bindport).endsWith("21") && tunnel.getProperty("destPort", "").equals("" + port)) {
		return true;
	}

	return false;
	}

	/**
	 * The key is removed before the age check, so it works at most once even when expired.
	 */
	public static boolean consume(Properties targets, String key) {
	synchronized (targets) {
		String added = (String)targets.remove(key);

		if (added == null || System.currentTimeMillis() - Long.parseLong(added) > TARGET_LIFE) {
		return false;
		}

		return true;
	}
	}

	public synchronized void sent(byte[] b, int off, int len) {
	for (int x = off; x < off + len; x++) {
		if (b[x] == '\n') {
		String line = command_line.toString().trim();
		command_line.setLength(0);

		// See if PASV or EPSV
		if (line.equals("")) {
			continue;
		}

		String verb = line;

		if (line.indexOf(" ") > 0) {
			verb = line.substring(0, line.indexOf(" "));
		}

		// Clearing drops every pending flag, which bounds memory at MAX_AWAITING.
		if (awaiting.size() >= MAX_AWAITING) {
			awaiting.removeAllElements();
		}

		// One flag per nonblank command, in order, because replies are matched first-in first-out.
		awaiting.addElement(new Boolean(verb.equalsIgnoreCase("PASV") || verb.equalsIgnoreCase("EPSV")));
		}
		else if (command_line.length() < MAX_LINE) {
		command_line.append((char)(b[x] & 0xFF));
		}
	}
	}

	public synchronized void received(byte[] b, int off, int len) {
	for (int x = off; x < off + len; x++) {
		if (b[x] == '\n') {
		String line = reply_line.toString();
		reply_line.setLength(0);

		// Stripping CR lets a bare code such as "226" match exactly.
		if (line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}

		replyLine(line);
		}
		else if (reply_line.length() < MAX_LINE) {
		reply_line.append((char)(b[x] & 0xFF));
		}
	}
	}

	void replyLine(String line) {
	// Lines inside a multiline reply are skipped until the closing line with the same code.
	if (multiline_code != null) {
		if (line.startsWith(multiline_code + " ") || line.equals(multiline_code)) {
		multiline_code = null;
		}
		else {
		return;
		}
	}
	else if (line.length() < 3 || !Character.isDigit(line.charAt(0)) || !Character.isDigit(line.charAt(1)) || !Character.isDigit(line.charAt(2))) {
		return;
	}
	else {
		if (line.length() > 3 && line.charAt(3) == '-') {
		multiline_code = line.substring(0, 3);
		return;
		}
		else if (line.length() > 3 && line.charAt(3) != ' ') {
		return;
		}
	}

	// 1xx preliminary replies leave the queue alone, since a final reply follows.
	if (line.charAt(0) == '1') {
		return;
	}

	if (awaiting.size() == 0) {
		return;
	}

	boolean passive = ((Boolean)awaiting.remove(0)).booleanValue();

	if (!passive) {
		return;
	}

	// Malformed replies throw and land in the empty catch, so nothing is recorded.
	try {
		if (line.startsWith("227 ")) {
		String pasvIpTmp = line.substring(line.lastIndexOf("(") + 1, line.lastIndexOf(")"));
		int pasvPort = Integer.parseInt(pasvIpTmp.split(",")[4].trim()) * 256 + Integer.parseInt(pasvIpTmp.split(",")[5].trim());
		pasvIpTmp = pasvIpTmp.substring(0, pasvIpTmp.lastIndexOf(","));
		pasvIpTmp = pasvIpTmp.substring(0, pasvIpTmp.lastIndexOf(","));
		String pasvIp = pasvIpTmp.replace(',', '.').trim();
		String[] octets = pasvIp.split("\\.");

		if (octets.length != 4) {
			return;
		}

		for (int x = 0; x < octets.length; x++) {
			int octet = Integer.parseInt(octets[x]);

			if (octet < 0 || octet > 255) {
			return;
			}
		}

		if (pasvIp.equals(dest_ip)) {
			add(pasvIp, pasvPort);
			return;
		}

		// See if it is a third party PASV set
		if (peer == null) {
			return;
		}

		// The announced address is compared with the peer; both being loopback also counts as a
		// match.
		InetAddress announced = InetAddress.getByName(pasvIp);

		if (announced.equals(peer) || (announced.isLoopbackAddress() && peer.isLoopbackAddress())) {
			add(pasvIp, pasvPort);
			return;
		}
		}
		else if (line.startsWith("229 ")) {
		String epsv = line.substring(line.lastIndexOf("(") + 1, line.lastIndexOf(")"));
		// "(|||6446|)" splits on "|" into "", "", "", "6446", so index 3 is the port. EPSV gives
		// no address, so dest_ip is used.
		add(dest_ip, Integer.parseInt(epsv.split("\\|")[3]));
		}
	}
	catch (Exception ignore) {
	}
	}

	void add(String host, int port) {
	if (host.equals("") || port < 1 || port > 65535) {
		return;
	}

	// Expired keys are purged first; if the map is still full it is cleared. The stored value is
	// the time in milliseconds as text, which consume() parses.
	synchronized (targets) {
		long now = System.currentTimeMillis();
		Vector expired = new Vector();
		Enumeration keys = targets.keys();

		while (keys.hasMoreElements()) {
		String key = keys.nextElement().toString();

		if (now - Long.parseLong(targets.getProperty(key)) > TARGET_LIFE) {
			expired.addElement(key);
		}
		}

		for (int x = 0; x < expired.size(); x++) {
		targets.remove(expired.elementAt(x));
		}

		if (targets.size() >= MAX_TARGETS) {
		targets.clear();
		}

		targets.put(key_prefix + host + ":" + port, "" + now);
	}
	}
}
