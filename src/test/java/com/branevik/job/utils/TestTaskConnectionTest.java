/*
 * Drives TestTaskConnection, the back end of the "Test" button, with requests shaped as the admin
 * page sends them: every value is url-encoded by request(...). The reply is a commandResult XML,
 * which response(...) checks and url-decodes. The tests cover JMS and Kafka against local brokers,
 * a refused JMS connection, a '+' that survives decoding, the licence check for POP/IMAP, and a
 * Microsoft mail sign-in against OAuthPeer.
 */
package com.branevik.job.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.client.Common;
import com.branevik.client.OAuthPeer;
import com.branevik.job.utils.jms.ArtemisPeer;

import java.util.Properties;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The "Test" button's back end: settings as the admin page sends them (url-encoded values). */
class TestTaskConnectionTest {

	static Properties request(String... keys) {
		Properties p = new Properties();
		// Values are url-encoded and keys are not; an odd last key is dropped.
		for (int x = 0; x + 1 < keys.length; x += 2)
			p.put(keys[x], Common.url_encode(keys[x + 1]));
		return p;
	}

	static String response(String xml) {
		assertTrue(xml.startsWith("<commandResult><response>") && xml.endsWith("</response></commandResult>"), xml);
		// The text between the fixed wrapper tags is url-decoded.
		return Common.url_decode(xml.substring("<commandResult><response>".length(), xml.length() - "</response></commandResult>".length()));
	}

	@Test
	void jmsAndKafkaSettingsReachTheirBrokers() throws Exception {
		String stomp = "url=stomp://127.0.0.1:" + ArtemisPeer.port() + "\nusername=u\npassword=p";
		assertEquals("Success!", response(TestTaskConnection.test(request("type", "JMS", "jms_config_data", stomp, "jms_destination", "/queue/q_test"))));
		assertEquals("Success!", response(TestTaskConnection.test(request("type", "Kafka", "kafka_host", "127.0.0.1", "kafka_port", "" + KafkaPeer.port(), "kafka_topic_name", "t_test"))));

		// Loopback port 9 is expected to refuse, which gives the "could not connect" error with
		// the socket's refusal text.
		String refused = response(TestTaskConnection.test(request("type", "JMS", "jms_destination", "q", "jms_config_data",
				"java.naming.factory.initial=org.apache.qpid.jms.jndi.JmsInitialContextFactory\nconnectionfactory.qpidConnectionfactory=amqp://127.0.0.1:9\nqueue.q=q")));
		assertTrue(refused.startsWith("ERROR: Error: could not connect.") && refused.contains("Connection refused"), refused);
	}

	/** A stored password (base64, so it may hold '+') sent url-encoded comes back as it was. */
	@Test
	void anEncodedPlusStaysAPlus() throws Exception {
		// A '+' decoded as form data would turn into a space; the value must come back byte for
		// byte.
		String stored = "q+Ab/9x+Zw==";
		assertEquals(stored, TestTaskConnection.normalizeRequestConfig(request("kafka_keystore_pass", stored)).getProperty("kafka_keystore_pass"));
	}

	@Test
	void popImapIsRefusedWithoutAnEnterpriseLicence() {
		// The check throws with the licence message.
		Exception e = assertThrows(Exception.class, () -> TestTaskConnection.testPopImapTask(request("mail_server", "127.0.0.1", "mail_protocol", "imap")));
		assertEquals("This feature is only for Enterprise licenses.", e.getMessage());
	}

	@Test
	@Tag("hosts-file")
	void microsoftMailsSignsInAndListsTheFolder() throws Exception {
		OAuthPeer peer = OAuthPeer.start();
		peer.reset();
		peer.secrets.put("test-app", "test-secret");
		// The client secret is passed through Common.encryptDecrypt(..., true), as a stored
		// setting would be.
		String result = response(TestTaskConnection.test(request("type", "MicrosoftMails", "ms_mails_client_id", "test-app", "ms_mails_client_secret",
				Common.encryptDecrypt("test-secret", true), "ms_mails_tenant", "T1", "ms_mails_user", OAuthPeer.USER, "ms_mails_folder_name", "Inbox",
				"ms_mails_filter", "[TM][SQ]subject: April")));
		assertTrue(result.startsWith("Authentication : Success!\n\nTest search and filter query:\nEmails:\n"), result);
		assertTrue(result.contains("[mail_subject = Report March]") && result.contains("[mail_subject = Report April]"), result);
		// the query went to Graph without its [TM] tag
		String listed = peer.requests("GET", "/v1.0/users/" + OAuthPeer.USER + "/mailFolders/F1/messages").get(0)[2];
		assertTrue(listed.contains("April") && !listed.contains("TM"), listed);
	}
}
