package com.branevik.client;

import java.util.Properties;

/**
 * A URL of any store the clients reach: protocol://user:password@host:port/path.
 *
 * User and password stay as written (vrlEncode'd where they hold ":", "@", "/" ...); the clients
 * vrlDecode them at login. The path keeps any query. A file URL has no host: "file:///tmp/a" and
 * "file://tmp/a" both name /tmp/a. A connection profile, "{connect_start}URL?key=value&...{connect_end}",
 * carries its settings (url-decoded) in getConfig().
 */
public class VRL {
	String url = "";
	String protocol = "";
	String user_info = null;
	String username = "";
	String password = "";
	String host = "";
	int port = -1;
	String path = "/";
	Properties config = new Properties();

	public VRL(String s) {
		if (s == null)
			s = "";
		s = s.trim();
		if (s.startsWith("{connect_start}") && s.endsWith("{connect_end}")) {
			s = s.substring("{connect_start}".length(), s.length() - "{connect_end}".length()).trim();
			if (s.indexOf('?') >= 0) {
				String[] pairs = s.substring(s.indexOf('?') + 1).split("&");
				s = s.substring(0, s.indexOf('?'));
				for (int x = 0; x < pairs.length; x++) {
					int eq = pairs[x].indexOf('=');
					if (eq > 0)
						config.put(Common.url_decode(pairs[x].substring(0, eq)), Common.url_decode(pairs[x].substring(eq + 1)));
				}
			}
		}
		url = s;
		int scheme = s.indexOf(":/");
		if (scheme <= 1 || s.substring(0, scheme).matches(".*[^A-Za-z0-9+.-].*")) {
			protocol = "file";
			path = s;
			return;
		}
		protocol = s.substring(0, scheme);
		String rest = s.substring(scheme + 1);
		if (protocol.equalsIgnoreCase("FILE")) {
			while (rest.startsWith("//"))
				rest = rest.substring(1);
			path = rest;
			return;
		}
		rest = rest.startsWith("//") ? rest.substring(2) : rest.substring(1);
		int slash = rest.indexOf('/');
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		path = slash < 0 ? "/" : rest.substring(slash);
		int at = authority.lastIndexOf('@');
		if (at >= 0) {
			user_info = authority.substring(0, at);
			authority = authority.substring(at + 1);
			int colon = user_info.indexOf(':');
			username = colon < 0 ? user_info : user_info.substring(0, colon);
			password = colon < 0 ? "" : user_info.substring(colon + 1);
		}
		int colon = authority.lastIndexOf(':');
		if (colon >= 0 && authority.indexOf(']', colon) < 0) {
			host = authority.substring(0, colon);
			try {
				port = Integer.parseInt(authority.substring(colon + 1));
			} catch (NumberFormatException e) {
				port = -1;
			}
		} else {
			host = authority;
		}
		if (port < 0)
			port = defaultPort(protocol);
	}

	static int defaultPort(String protocol) {
		String p = protocol.toUpperCase();
		if (p.equals("FTP"))
			return 21;
		if (p.equals("SFTP"))
			return 22;
		if (p.equals("HTTP"))
			return 80;
		if (p.equals("HTTPS") || p.equals("S3") || p.equals("GLACIER"))
			return 443;
		if (p.equals("NFS"))
			return 2049;
		return -1;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUserInfo() {
		return user_info;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	/** The port written, else the protocol's default (21 ftp, 22 sftp, 80 http, 443 https/s3/glacier, 2049 nfs), else -1. */
	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	/** The last part of the path, without a trailing "/". */
	public String getName() {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return Common.last(p);
	}

	public Properties getConfig() {
		return config;
	}

	public String toString() {
		return url;
	}

	/** The URL with its password hidden, for logs. */
	public String safe() {
		if (user_info == null || password.equals(""))
			return url;
		return Common.replace_str(url, user_info + "@", username + ":********@");
	}

	/** The item's url with its password hidden. */
	public static String safe(Properties item) {
		return new VRL(item.getProperty("url", "")).safe();
	}

	/** Encodes the characters that would end a user name or password inside a URL. */
	public static String vrlEncode(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if ("%:@/\\?#&+ ".indexOf(c) >= 0)
				sb.append(Common.url_encode("" + c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String vrlDecode(String s) {
		return Common.url_decode(s);
	}
}
