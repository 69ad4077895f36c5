package com.branevik.test;

import com.branevik.client.SFTPHostKeyVerifier;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.PublicKeyAuthentication;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh.components.SshKeyPair;
import com.sshtools.ssh2.KBIAuthentication;
import com.sshtools.ssh2.KBIPrompt;
import com.sshtools.ssh2.KBIRequestHandler;
import com.sshtools.ssh2.Ssh2Client;
import com.sshtools.ssh2.Ssh2Context;
import com.sshtools.net.SocketWrapper;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.sftp.SftpClient;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.Vector;

/**
 *  A SFTP login done directly with the SSH library underneath.
 *
 *  It tries a public key, then a password, then the keyboard challenge, answering
 *  password prompts with the password and any other prompt with whatever code the
 *  caller can give, and goes no further into the server than listing the root folder.
 */
public class OtpSftpLogin {


	/**
	 *  Something that can hand over the one time code the login is waiting on.
	 */
	public interface Code {
		/**
		 *  The answer to the given prompt, or blank if there is none.
		 */
		String forPrompt(String prompt);
	}


	/**
	 *  Log in to a SFTP server, answer whatever it asks, and list its root
	 *  folder so we know the login actually went through.  Returns how many
	 *  entries were in it.  A login that the server turns down, or one it would
	 *  only have allowed with a code nobody can give it, is reported as a plain
	 *  exception.
	 */
	public static int login(String host, int port, String user, String password, String key_file, String key_pass, Code code, int timeout_ms, Vector<String> log) throws Exception {
		Ssh2Client session = null;
		Socket sock = null;
		final StringBuffer unanswered = new StringBuffer();
		try {
			// The library's connector has no security levels; its defaults also take the older
			// algorithms of older servers.
			SshConnector con = SshConnector.createInstance();
			con.setSoftwareVersionComments("BraneVikTest_java");
			Ssh2Context ctx = con.getContext();
			SFTPHostKeyVerifier hv = new SFTPHostKeyVerifier("", false, false);
			hv.setHost(host);
			ctx.setHostKeyVerification(hv);
			ctx.setSocketTimeout(timeout_ms);
			// The library takes seconds, so a timeout below 1000 ms sets an idle timeout of zero.
			ctx.setIdleConnectionTimeoutSeconds(timeout_ms / 1000);

			sock = new Socket(host, port);
			sock.setSoTimeout(timeout_ms);
			session = (Ssh2Client) con.connect(new SocketWrapper(sock), user);

			// public key first if we were given one
			if (key_file != null && !key_file.equals("")) {
				SshPrivateKeyFile pkfile = SshPrivateKeyFileFactory.parse(new FileInputStream(key_file));
				// A passphrase is only passed on when the file says it needs one.
				SshKeyPair pair = (pkfile.isPassphraseProtected() ? pkfile.toKeyPair(key_pass) : pkfile.toKeyPair(null));
				PublicKeyAuthentication pk = new PublicKeyAuthentication();
				pk.setUsername(user);
				pk.setPrivateKey(pair.getPrivateKey());
				pk.setPublicKey(pair.getPublicKey());
				session.authenticate(pk);
				log.addElement("public key offered, authenticated=" + session.isAuthenticated());
			}

			// plain password next
			if (!session.isAuthenticated() && password != null && !password.equals("")) {
				PasswordAuthentication pa = new PasswordAuthentication();
				pa.setUsername(user);
				pa.setPassword(password);
				session.authenticate(pa);
				log.addElement("password sent, authenticated=" + session.isAuthenticated());
			}

			// then the keyboard challenge, answering password prompts with the password and any other prompt with the code
			if (!session.isAuthenticated()) {
				final String the_password = password;
				final Code the_code = code;
				final Vector<String> the_log = log;
				KBIAuthentication kbi = new KBIAuthentication();
				kbi.setKBIRequestHandler(new KBIRequestHandler() {
					public boolean showPrompts(String name, String instruction, KBIPrompt[] prompts) {
						for (int x = 0; prompts != null && x < prompts.length; x++) {
							String prompt = prompts[x].getPrompt();
							// Any prompt naming a password, in any case, gets the password even if
							// it is null.
							if (prompt.toUpperCase().indexOf("PASSWORD") >= 0) {
								prompts[x].setResponse(the_password);
								the_log.addElement("keyboard interactive asked \"" + prompt + "\", answered with the password");
							} else {
								String answer = (the_code == null ? "" : the_code.forPrompt(prompt));
								// Giving up on the first prompt with no answer ends the round; the
								// first such prompt is kept for the error message.
								if (answer == null || answer.equals("")) {
									// nothing to send means nothing will log in, say so rather than stumbling on attempt after attempt
									if (unanswered.length() == 0)
										unanswered.append(prompt);
									return false;
								}
								prompts[x].setResponse(answer);
								the_log.addElement("keyboard interactive asked \"" + prompt + "\", answered with " + answer);
							}
						}
						return true;
					}
				});
				// up to three attempts, stopping as soon as a prompt could not be answered
				for (int round = 0; round < 3 && !session.isAuthenticated() && unanswered.length() == 0; round++)
					session.authenticate(kbi);
			}

			if (!session.isAuthenticated())
				throw new Exception(unanswered.length() > 0 ? "challenge_otp:" + unanswered : "SFTP login failed.");

			// prove we are really in by listing the root folder
			SftpClient sftp = new SftpClient(session);
			try {
				// Counting the root entries is what shows the login really reached the file
				// system; a listing that fails throws instead.
				return sftp.ls("/").length;
			} finally {
				try {
					sftp.quit();
				} catch (Exception ignore) {
				}
			}
		} finally {
			// Each close is wrapped on its own so a failing disconnect still lets the socket
			// close.
			try {
				if (session != null)
					session.disconnect();
			} catch (Exception ignore) {
			}
			try {
				if (sock != null)
					sock.close();
			} catch (Exception ignore) {
			}
		}
	}


}
