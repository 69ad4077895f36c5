package com.lanmetia.nq.client;

import java.net.InetAddress;

/**
 * Settings given for one mount; each overrides the library's configuration when set. Numbers are
 * -1 and objects null when not set.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class MountParams {
	/** Transports to try, in the form of the TRANSPORT setting. */
	public String transports = null;
	/** Port of the TCP transports. */
	public int port = -1;
	/** Time to wait for a transport to connect, in milliseconds. */
	public int transportTimeout = -1;
	/** Time to wait for one socket connect, in milliseconds. */
	public int connectionTimeout = -1;
	/** DNS servers, "ip[:port];..." as in the DNS setting. */
	public String dns = null;
	public int retryCount = -1;
	public Boolean dfsenable = null;
	/** Range of authentication security levels (see Authentications). */
	public int minSecurityLevel = -1;
	public int maxSecurityLevel = -1;

	public MountParams() {
	}

	/**
	 * Checks the values that were set: port and levels in range, no negative time other than
	 * -1, and each DNS server a numeric address with an optional port.
	 */
	public boolean valid() {
		// -1 means unset; any other value must be a TCP port from 1 to 65535.
		if (port != -1 && (port < 1 || port > 65535)) {
			return false;
		}
		if (transportTimeout < -1 || connectionTimeout < -1 || retryCount < -1) {
			return false;
		}
		if (minSecurityLevel < -1 || maxSecurityLevel < -1
				|| (minSecurityLevel != -1 && maxSecurityLevel != -1 && minSecurityLevel > maxSecurityLevel)) {
			return false;
		}
		if (null != dns) {
			for (String server : dns.split(";")) {
				String address = server.trim();
				int colon = address.lastIndexOf(':');
				if (colon > 0 && address.indexOf(':') == colon) {
					try {
						int dnsPort = Integer.parseInt(address.substring(colon + 1));
						if (dnsPort < 1 || dnsPort > 65535) {
							return false;
						}
					} catch (NumberFormatException e) {
						return false;
					}
					address = address.substring(0, colon);
				}
				// Only characters found in numeric IPv4 and IPv6 text are allowed; an empty entry
				// between two separators fails here.
				if (address.isEmpty() || !address.matches("[0-9a-fA-F.:\\[\\]]+")) {
					return false;
				}
				try {
					InetAddress.getByName(address);
				} catch (java.net.UnknownHostException e) {
					return false;
				}
			}
		}
		return true;
	}
}
