package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Email jobs through Start against GreenMail's SMTP on 127.0.0.1, and PopImap jobs refused by the licence gate. */
class MailJobsTest {
	static GreenMail smtp;

	@BeforeAll
	static void startSmtp() {
		// JobRun.port("smtp") is the port the Email task reaches when smtp_custom is not set, so
		// the first two tests give no server.
		smtp = new GreenMail(new ServerSetup(JobRun.port("smtp"), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterAll
	static void stopSmtp() {
		smtp.stop();
	}

	@Test
	void emailJobSendsTemplatedMessageWithAttachment(@TempDir Path dir) throws Exception {
		File f = dir.resolve("report.csv").toFile();
		byte[] data = "a,b\n1,2\n".getBytes("UTF8");
		Files.write(f.toPath(), data);
		// Four bytes including 0 and 255 check that a binary attachment from a non-file URL
		// arrives unchanged.
		byte[] remote = { 0, 1, 2, (byte) 255 };
		GenericClient c = Common.getClient("memory://mail/", "QualaLor7", null);
		c.makedirs("/in/");
		try (OutputStream out = c.upload("/in/data.bin", 0, true, true)) {
			out.write(remote);
		}
		JobRun r = JobRun.run(job("email", task("Email", "mail", "emailFrom", "jobs@example.com", "emailTo", "ops@example.com",
				"emailSubject", "Report {name}", "emailBody", "Attached: {name}", "attachFiles", "true")), items(item("file://" + f.getPath()), item("memory://mail/in/data.bin")));
		assertEquals("completed", r.status(), r.log());
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("Report report.csv", m.getSubject());
		assertEquals("ops@example.com", m.getAllRecipients()[0].toString());
		MimeMultipart parts = (MimeMultipart) m.getContent();
		// Part 0 is the text body, and parts 1 and 2 are the attachments in item order.
		assertEquals("Attached: report.csv", parts.getBodyPart(0).getContent());
		MimeBodyPart attachment = (MimeBodyPart) parts.getBodyPart(1);
		assertEquals("report.csv", attachment.getFileName());
		assertArrayEquals(data, attachment.getInputStream().readAllBytes());
		attachment = (MimeBodyPart) parts.getBodyPart(2);
		assertEquals("data.bin", attachment.getFileName());
		assertArrayEquals(remote, attachment.getInputStream().readAllBytes());
	}

	@Test
	void emailJobWithoutItemsSendsOneMessage() throws Exception {
		try {
			// start returns at once, and join(20000) waits up to 20 seconds. With no items and an
			// empty loop_items, exactly one message must still go out.
			JobRun r = JobRun.start(job("email_once", task("Email", "mail", "emailFrom", "jobs@example.com", "emailTo", "ops@example.com",
					"emailSubject", "Once", "emailBody", "no files", "attachFiles", "true", "loop_items", "")), items(), new Properties()).join(20000);
			assertEquals("completed", r.status(), r.log());
			// Counts by subject because messages from other tests may still be in the mailbox.
			int once = 0;
			for (MimeMessage m : smtp.getReceivedMessages())
				if (m.getSubject().equals("Once"))
					once++;
			assertEquals(1, once);
		} finally {
			smtp.purgeEmailFromAllMailboxes();
		}
	}

	@Test
	void emailJobFailsOnAClosedSmtpPort() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a port that was just free, with
		// nothing listening on it, so the connect is refused.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		Properties input = item("file:///in/a.txt");
		JobRun r = JobRun.run(job("email_refused", task("Email", "mail", "smtp_custom", "true", "smtp_server", "127.0.0.1:" + port,
				"emailFrom", "jobs@example.com", "emailTo", "ops@example.com", "emailSubject", "s", "delay", "0")), items(input));
		assertEquals("completed-errors", r.status());
		assertTrue(("" + r.info.get("last_error")).contains("Couldn't connect to host, port: 127.0.0.1, " + port), "" + r.info.get("last_error"));
		// A failed send still passes its input item on unchanged.
		assertEquals(items(input), r.newItems("mail"));
	}

	@Test
	void emailWithSslNeverFallsBackToPlainText() throws Exception {
		// GreenMail here speaks plain SMTP only, so with smtp_ssl set the task must fail rather
		// than send unencrypted.
		JobRun r = JobRun.run(job("email_ssl", task("Email", "mail", "smtp_custom", "true", "smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort(), "smtp_ssl", "true",
				"emailFrom", "jobs@example.com", "emailTo", "ops@example.com", "emailSubject", "s", "delay", "0")), items());
		assertEquals("completed-errors", r.status());
		assertTrue(("" + r.info.get("last_error")).contains("STARTTLS is required"), "" + r.info.get("last_error"));
	}

	@Test
	void popImapJobIsRefusedWithoutAnEnterpriseLicence() throws Exception {
		JobRun r = JobRun.run(job("popimap", task("PopImap", "read", "mail_host", "127.0.0.1", "mail_port", "" + smtp.getSmtp().getPort(),
				"mail_protocol", "imap", "mail_user", "u", "mail_pass", "", "mail_inbox", "INBOX")), items());
		assertEquals("completed-errors", r.status());
		assertEquals("This feature is only for Enterprise licenses.", ((Exception) r.info.get("last_error")).getMessage());
		// No connect message in the log shows the refusal came before any contact with the mail
		// server.
		assertTrue(r.log().indexOf("Connecting to server") < 0);
	}
}
