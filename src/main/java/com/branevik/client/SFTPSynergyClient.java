/*
 * Opens the TCP socket itself, hands it to the SSH library through a loopback relay, logs in by
 * key and then by password, and wraps the session in an SftpClient. Every file operation reaches
 * that client through sftp(), which refuses with "Not logged in" until login2 has succeeded.
 * logout closes sftp, ssh and relay and clears all three, so a later login2 starts from nothing.
 * Paths pass through bare before they reach the server, and item turns server attributes into the
 * listing rows that stat and list return. Uploads write through a raw file handle at an offset the
 * returned stream keeps itself.
 */
package com.branevik.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.attribute.FileTime;
import java.util.Properties;
import java.util.Vector;

import com.sshtools.client.KeyPairAuthenticator;
import com.sshtools.client.PasswordAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.client.sftp.SftpChannel;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.client.sftp.SftpFile;
import com.sshtools.client.sftp.SftpHandle;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.sftp.SftpFileAttributes;
import com.sshtools.common.sftp.SftpFileAttributes.SftpFileAttributesBuilder;
import com.sshtools.common.sftp.SftpStatusException;

/**
 * The client for sftp:// urls, on the maverick synergy SSH library (set up by SFTPSynergyBC).
 *
 * The TCP connection is made here and handed to the library through a loopback SFTPSynergyRelay.
 * Login tries the private key file in ssh_private_key (passphrase ssh_private_key_pass) first,
 * then the password. Once logged in the session is described in the config: sftp_server_info,
 * sftp_host_key, sftp_kex, sftp_cipher and sftp_mac. "timeout" (ms) bounds the connect.
 * With verifyHost "true" the server's host key must be on the host's line in the file knownHostFile
 * (SFTPHostKeyVerifier); by default any host key is taken.
 */
public class SFTPSynergyClient extends GenericClient implements SFTPClient {
	/**
	 * Set by login2 and cleared by logout; a non-null sftp is what sftp() takes as being logged
	 * in.
	 */
	SFTPSynergyRelay relay = null;
	SshClient ssh = null;
	SftpClient sftp = null;

	public SFTPSynergyClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "sftp");
	}

	public String login2(String username, String password, String clientid) throws Exception {
		// A null username or password becomes "" so the equals("") tests further down can run on
		// it.
		username = VRL.vrlDecode(username == null ? "" : username);
		password = VRL.vrlDecode(password == null ? "" : password);
		super.login2(username, password, clientid);
		SFTPSynergyBC.init();
		VRL u = new VRL(url);
		// The value is trimmed before parsing; a value that is not a number throws here, before
		// any socket is opened and outside the try, so logout is not called for it.
		int timeout = Integer.parseInt(config.getProperty("timeout", "30000").trim());
		try {
			Socket sock = new Socket();
			// The timeout bounds this TCP connect and is also passed to the library's connect and
			// to each authenticate call below.
			sock.connect(new InetSocketAddress(u.getHost(), u.getPort()), timeout);
			sock.setTcpNoDelay(true);
			relay = new SFTPSynergyRelay(sock);
			// Only "true" in any letter case turns host checking on; an empty or absent setting
			// leaves it off.
			SFTPHostKeyVerifier verifier = new SFTPHostKeyVerifier(config.getProperty("knownHostFile", ""), config.getProperty("verifyHost", "false").equalsIgnoreCase("true"), false);
			verifier.setHost(u.getHost());
			SshClientContext ctx = new SshClientContext();
			ctx.setHostKeyVerification(verifier);
			// The relay is told which thread is connecting. If stopConnecting reports true,
			// Thread.interrupted() clears that thread's interrupt flag and an IOException naming
			// host:port is thrown. Because that throw is inside finally, it replaces any exception
			// the SshClient constructor threw.
			relay.startConnecting(Thread.currentThread());
			try {
				// The library connects to the relay's loopback port rather than to the real host;
				// the relay carries the bytes over the socket opened above.
				ssh = new SshClient("127.0.0.1", relay.getPort(), username, ctx, timeout);
			} finally {
				if (relay.stopConnecting()) {
					Thread.interrupted();
					throw new IOException("The connection to " + u.getHost() + ":" + u.getPort() + " closed while connecting.");
				}
			}
			String key_file = config.getProperty("ssh_private_key", "");
			// The key is tried only when ssh_private_key is set, with an empty passphrase by
			// default.
			if (!key_file.equals(""))
				ssh.authenticate(new KeyPairAuthenticator(SshKeyUtils.getPrivateKey(new File_U(key_file), config.getProperty("ssh_private_key_pass", ""))), timeout);
			// The password is tried only if the key did not log in and the password is not empty.
			// With no key and an empty password nothing is tried, and the check below fails.
			if (!ssh.isAuthenticated() && !password.equals(""))
				ssh.authenticate(new PasswordAuthenticator(password), timeout);
			if (!ssh.isAuthenticated())
				throw new IOException("Authentication failed for " + username + " at " + u.getHost() + ":" + u.getPort());
			sftp = new SftpClient(ssh);
			// The session details are recorded only after login and after the SFTP client has been
			// created.
			config.put("sftp_server_info", ssh.getRemoteIdentification());
			config.put("sftp_host_key", verifier.getHostKey());
			config.put("sftp_kex", ssh.getConnection().getKeyExchangeInUse());
			config.put("sftp_cipher", ssh.getConnection().getCipherInUseCS());
			config.put("sftp_mac", ssh.getConnection().getMacInUseCS());
			return "";
		} catch (Exception e) {
			// Any failure after the socket step closes whatever was opened, through logout, and
			// then rethrows the original exception.
			logout();
			throw e;
		}
	}

	public void logout() throws Exception {
		try {
			// GenericClient's close runs first; the finally block tears down the SSH side even if
			// close throws.
			close();
		} finally {
			try {
				// Errors from quit are swallowed so that ssh and relay are still closed.
				if (sftp != null)
					sftp.quit();
			} catch (Exception e) {
			}
			if (ssh != null)
				ssh.close();
			if (relay != null)
				relay.close();
			sftp = null;
			ssh = null;
			relay = null;
		}
	}

	SftpClient sftp() throws IOException {
		if (sftp == null)
			throw new IOException("Not logged in: " + new VRL(url).safe());
		return sftp;
	}

	/** The path without a trailing "/" (but "/" itself). */
	static String bare(String path) {
		// For example, "/pw/sub/" gives "/pw/sub". Only one trailing slash is removed, and "/" and
		// "" come back unchanged.
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	static boolean missing(SftpStatusException e) {
		// Both "no such file" and "no such path" count as absent; stat turns either one into null.
		return e.getStatus() == SftpStatusException.SSH_FX_NO_SUCH_FILE || e.getStatus() == SftpStatusException.SSH_FX_NO_SUCH_PATH;
	}

	Properties item(String path, SftpFileAttributes a) throws Exception {
		path = bare(path);
		// For a link, the path is stat'ed again so that type, size and time describe the target.
		// If that fails with a status error, the link's own attributes are kept. "link" still
		// records that the entry was a link.
		boolean link = a.isLink();
		if (link) {
			try {
				a = sftp().stat(path);
			} catch (SftpStatusException e) {
				// a dangling link is listed as the link itself
			}
		}
		boolean dir = a.isDirectory();
		// The root is named after the URL's host; any other path is named by its last part.
		String name = path.equals("/") ? new VRL(url).getHost() : Common.last(path);
		// The url is loginUrl() plus the path without its leading slash, and folders other than
		// the root get a trailing slash. For example, "/pw/sub/" becomes loginUrl()+"pw/sub/".
		Properties item = makeItem(name, dir, a.getSize().longValue(), a.getModifiedDateTime().getTime(), loginUrl() + path.substring(1) + (dir && !path.equals("/") ? "/" : ""), Common.all_but_last(path));
		// The first permission character is replaced by d or -, so a link to a folder shows as a
		// folder.
		item.put("permissions", (dir ? "d" : "-") + a.getPermissionsString().substring(1));
		item.put("link", "" + link);
		if (a.hasUID())
			item.put("owner", a.getUID());
		if (a.hasGID())
			item.put("group", a.getGID());
		return item;
	}

	public Properties stat(String path) throws Exception {
		try {
			// A missing path gives null; any other status error is thrown to the caller.
			return item(path, sftp().stat(bare(path)));
		} catch (SftpStatusException e) {
			if (missing(e))
				return null;
			throw e;
		}
	}

	public Vector list(String path, Vector list) throws Exception {
		// Unlike stat, a missing path throws here instead of giving null.
		SftpFileAttributes a = sftp().stat(bare(path));
		if (!a.isDirectory()) {
			// A path that is not a folder adds one row for itself, so list works on files too.
			list.addElement(item(path, a));
			return list;
		}
		// The prefix for child paths: at the root it is "/", so a child becomes "/a" and not
		// "//a".
		String dir = bare(path).equals("/") ? "/" : bare(path) + "/";
		SftpFile[] files = sftp().ls(bare(path));
		for (int x = 0; x < files.length; x++) {
			String name = files[x].getFilename();
			// Rows are appended to the caller's vector, and "." and ".." are skipped.
			if (!name.equals(".") && !name.equals(".."))
				list.addElement(item(dir + name, files[x].attributes()));
		}
		return list;
	}

	protected InputStream download3(String path, long start, long end, boolean binary) throws Exception {
		// A negative start is read from 0. When end > 0 the stream is limited to the bytes from
		// start up to end; the test reads (1000, 5000) as 4000 bytes. When end <= 0 the stream
		// runs to the end of the file.
		InputStream sin = sftp().getInputStream(path, Math.max(0, start));
		return end > 0 ? getLimitedInputStream(sin, start, end) : sin;
	}

	protected OutputStream upload3(String path, long start, boolean truncate, boolean binary) throws Exception {
		start = Math.max(0, start);
		// With truncate at offset 0 the open flag empties the file. With truncate at offset start
		// > 0 the size is set to start, so the first start bytes stay. Resuming at 10 and writing
		// 10 bytes leaves a 20-byte file. Without truncate, bytes past the written range stay as
		// they were.
		final SftpHandle handle = sftp().openFile(path, SftpChannel.OPEN_WRITE | SftpChannel.OPEN_CREATE | (truncate && start == 0 ? SftpChannel.OPEN_TRUNCATE : 0));
		if (truncate && start > 0)
			handle.setAttributes(SftpFileAttributesBuilder.create().withSize(start).build());
		// A one-element array lets the anonymous stream advance the write offset; each write goes
		// to pos[0] and does not depend on any file pointer on the server.
		final long[] pos = { start };
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				try {
					while (len > 0) {
						// Large writes are split into chunks of at most 32768 bytes. For example,
						// 100000 bytes go out as 32768, 32768, 32768 and 1696.
						int n = Math.min(len, 32768);
						handle.write(pos[0], b, off, n);
						pos[0] += n;
						off += n;
						len -= n;
					}
				} catch (Exception e) {
					// Library errors are wrapped because OutputStream.write may only throw
					// IOException.
					throw new IOException(e);
				}
			}

			public void close() throws IOException {
				// Each write has already gone to the handle, so closing the handle is all that is
				// needed.
				handle.close();
			}
		};
	}

	/** Folders are deleted with everything in them. */
	public boolean delete(String path) throws Exception {
		// A missing path gives false. Otherwise the path is removed, a folder with everything in
		// it, as the test's delete("/pw/") shows.
		if (stat(path) == null)
			return false;
		sftp().rm(bare(path), true, true);
		return true;
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		// The call fails with false if the source is missing, or if the target exists and
		// overwrite is false. With overwrite, the target is deleted first, a whole folder tree if
		// it is one, and then the rename runs.
		if (stat(from) == null)
			return false;
		Properties t = stat(to);
		if (t != null) {
			if (!overwrite)
				return false;
			delete(to);
		}
		sftp().rename(bare(from), bare(to));
		return true;
	}

	public boolean makedir(String path) throws Exception {
		try {
			sftp().mkdir(bare(path));
			return true;
		} catch (SftpStatusException e) {
			// Status errors, such as an existing folder, are logged and give false; other
			// exceptions go to the caller.
			log("makedir " + path + ":" + e);
			return false;
		}
	}

	public boolean mdtm(String path, long modified) throws Exception {
		// Access time and modified time are both set to the same millisecond value. The method
		// gives true whenever no exception is thrown.
		FileTime t = FileTime.fromMillis(modified);
		sftp().setAttributes(bare(path), SftpFileAttributesBuilder.create().withLastAccessTime(t).withLastModifiedTime(t).build());
		return true;
	}
}
