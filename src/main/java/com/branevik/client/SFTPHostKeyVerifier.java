package com.branevik.client;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

/**
 * Checks an SSH server's host key, for the synergy library (SFTPSynergyClient) and for the legacy
 * SSH API (the test program's OtpSftpLogin). The library sees the address it dialled, which may
 * be a local relay, so the real host name is given with setHost.
 *
 * With verify off every key is taken. With verify on the key must match the host's line
 * ("host algorithm SHA256:fingerprint") in the known_hosts file; an unknown host is added there
 * when add_new is on and refused otherwise. The last key seen is getHostKey().
 */
public class SFTPHostKeyVerifier implements com.sshtools.common.knownhosts.HostKeyVerification, com.sshtools.ssh.HostKeyVerification {
	String known_hosts = "";
	boolean verify = false;
	boolean add_new = false;
	String host = "";
	String host_key = "";

	public SFTPHostKeyVerifier(String known_hosts, boolean verify, boolean add_new) {
		this.known_hosts = known_hosts == null ? "" : known_hosts;
		this.verify = verify;
		this.add_new = add_new;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/** "algorithm SHA256:fingerprint" of the last key seen. */
	public String getHostKey() {
		return host_key;
	}

	public boolean verifyHost(String host, com.sshtools.common.ssh.components.SshPublicKey key) throws com.sshtools.common.ssh.SshException {
		return verify(key.getAlgorithm(), key.getEncoded());
	}

	public boolean verifyHost(String host, com.sshtools.ssh.components.SshPublicKey key) throws com.sshtools.ssh.SshException {
		return verify(key.getAlgorithm(), key.getEncoded());
	}

	/**
	 * Synchronized so that concurrent checks do not interleave their reads and appends of
	 * known_hosts or overwrite each other's host_key. Any exception gives false.
	 */
	synchronized boolean verify(String algorithm, byte[] encoded) {
		try {
			// The SHA-256 digest is 32 bytes, which becomes 43 base64 characters without padding,
			// so the fingerprint is "SHA256:" plus 43 characters.
			String fingerprint = "SHA256:" + java.util.Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(encoded));
			// Set before the verify check so that getHostKey reports the key even when verify is
			// off or the key is refused.
			host_key = algorithm + " " + fingerprint;
			Common.log("SSH_CLIENT", 1, "Host key of " + host + ": " + host_key);
			if (!verify)
				return true;
			File f = new File_U(known_hosts);
			List<String> lines = f.exists() ? Files.readAllLines(f.toPath()) : new java.util.ArrayList<String>();
			for (String line : lines) {
				String[] t = line.trim().split("\\s+");
				// Only the first line with this host (any case) and algorithm decides. Lines with
				// fewer than three fields are skipped. A host known only under another algorithm
				// counts as unknown.
				if (t.length >= 3 && t[0].equalsIgnoreCase(host) && t[1].equals(algorithm))
					return t[2].equals(fingerprint);
			}
			if (!add_new) {
				Common.log("SSH_CLIENT", 0, "Unknown host key refused for " + host + ": " + host_key);
				return false;
			}
			// Appended in the same "host algorithm fingerprint" form that the loop above matches.
			try (FileOutputStream out = new FileOutputStream(f, true)) {
				out.write((host + " " + host_key + "\n").getBytes("UTF8"));
			}
			return true;
		} catch (Exception e) {
			Common.log("SSH_CLIENT", 0, e);
			return false;
		}
	}
}
