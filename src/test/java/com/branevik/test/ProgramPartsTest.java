/*
 * Checks the program parts that a test step depends on. The log folder is moved to a temp folder
 * and seeded with two older logs, to show that the first use of Log shifts them down one slot.
 * DummySmtp is fed a raw SMTP session and must find the code in the mail. OtpSftpLogin answers a
 * MINA SSHD keyboard-interactive challenge with the password and a code, and fails naming the
 * prompt when no code callback is given. Utils.getElements is checked on an empty container.
 */
package com.branevik.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's parts a step leans on: the dummy SMTP server the OTP step points the server at,
 * the SFTP login by keyboard-interactive against MINA SSHD, and the reply parser.
 */
class ProgramPartsTest {

	static Path log_dir;

	@BeforeAll
	static void logs() throws Exception {
		// Log writes to branevik.test.log_dir from its first use on.
		log_dir = Files.createTempDirectory(new java.io.File("target").toPath().toAbsolutePath(), "harness-log-");
		// The path is given with a trailing "/".
		System.setProperty("branevik.test.log_dir", log_dir + "/");
		// the logs of two earlier runs, which that first use moves one slot down
		Files.createDirectories(log_dir.resolve("log"));
		Files.writeString(log_dir.resolve("BraneVikTest.log"), "last run");
		Files.writeString(log_dir.resolve("log/BraneVikTest_0.log"), "run before");
	}

	@Test
	void logStartKeepsTheEarlierLogs() throws Exception {
		// The first use of Log moves BraneVikTest.log to slot 0 and the old slot 0 to slot 1.
		Log.getLogSection();
		assertEquals("last run", Files.readString(log_dir.resolve("log/BraneVikTest_0.log")));
		assertEquals("run before", Files.readString(log_dir.resolve("log/BraneVikTest_1.log")));
	}

	@Test
	void dummySmtpTakesAMessageAndFindsItsCode() throws Exception {
		DummySmtp smtp = new DummySmtp();
		smtp.start(0);
		try (Socket s = new Socket("127.0.0.1", smtp.port())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
			OutputStream out = s.getOutputStream();
			// The fourth entry carries the headers, a blank line, the body and the "." that ends
			// DATA in one write, so it gets one reply like the other lines.
			String[] lines = { "EHLO test", "MAIL FROM:<server@test.invalid>", "RCPT TO:<otp_user@test.invalid>", "DATA", "Subject: code\r\n\r\nYour code: AB12\r\n.", "QUIT" };
			assertTrue(in.readLine().startsWith("220"));
			for (String line : lines) {
				out.write((line + "\r\n").getBytes("UTF8"));
				String reply = in.readLine();
				// EHLO answers with "250-" continuation lines; they are skipped so that each sent
				// line is paired with its final reply.
				while (reply.startsWith("250-"))
					reply = in.readLine();
				assertFalse(reply.startsWith("5"), line + " -> " + reply);
			}
		} finally {
			smtp.stop();
		}
		Properties mail = smtp.waitFor("otp_user@test.invalid", 0, 3000);
		assertNotNull(mail);
		assertEquals("server@test.invalid", mail.getProperty("from"));
		assertEquals("AB12", DummySmtp.code(mail.getProperty("data"), false, 4));
	}

	@Test
	void sftpLoginAnswersTheKeyboardChallengeWithPasswordAndCode() throws Exception {
		Path dir = Files.createTempDirectory("harness-otp-");
		Files.createDirectories(dir.resolve("home/a"));
		Files.createDirectories(dir.resolve("home/b"));
		Files.writeString(dir.resolve("home/c.txt"), "c");
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
		// No password method: the password has to go with the code through the challenge.
		sshd.setKeyboardInteractiveAuthenticator(new KeyboardInteractiveAuthenticator() {
			public InteractiveChallenge generateChallenge(ServerSession session, String username, String lang, String subMethods) {
				InteractiveChallenge c = new InteractiveChallenge();
				// The password prompt does not echo and the code prompt does, so both answers
				// travel through this one challenge.
				c.addPrompt("Password: ", false);
				c.addPrompt("OTP code: ", true);
				return c;
			}

			public boolean authenticate(ServerSession session, String username, List<String> responses) {
				// The answers must be exactly the password and then the code, in that order.
				return username.equals("otp_user") && responses.equals(Arrays.asList("pw1234", "AB12"));
			}
		});
		// The SFTP root is the home folder, which holds a, b and c.txt.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("home")));
		sshd.setSubsystemFactories(Arrays.asList(new SftpSubsystemFactory()));
		sshd.start();
		try {
			Vector<String> log = new Vector<String>();
			// The callback answers every prompt with AB12, and login gives at least the three
			// entries in the root.
			int entries = OtpSftpLogin.login("127.0.0.1", sshd.getPort(), "otp_user", "pw1234", null, null, new OtpSftpLogin.Code() {
				public String forPrompt(String prompt) {
					return "AB12";
				}
			}, 10000, log);
			assertTrue(entries >= 3, "" + entries);
			assertTrue(log.contains("keyboard interactive asked \"OTP code: \", answered with AB12"), log.toString());

			// With no code callback, login fails with "challenge_otp:" followed by the prompt it
			// could not answer.
			Exception e = assertThrows(Exception.class, () -> OtpSftpLogin.login("127.0.0.1", sshd.getPort(), "otp_user", "pw1234", null, null, null, 10000, new Vector<String>()));
			assertEquals("challenge_otp:OTP code: ", e.getMessage());
		} finally {
			sshd.stop(true);
			com.branevik.client.Common.recurseDelete_U(dir.toString(), false);
		}
	}

	@Test
	void replyParserLeavesOutAnEmptyContainer() throws Exception {
		Properties p = Utils.getElements("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><response_status>OK</response_status><response_data type=\"vector\"></response_data></result>");
		assertEquals("OK", p.getProperty("response_status"));
		// The empty response_data element is left out of the result, not stored as an empty value.
		assertFalse(p.containsKey("response_data"));
	}
}
