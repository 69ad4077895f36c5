/*
 * Runs AS2 send jobs through JobRun against the local AS2 peer and checks the outcomes: the job
 * status and log, what the peer received, the MDN file written beside the source, and the items
 * handed on. The as2 helper builds one task with fixed signing and encryption settings, and
 * callers override single keys. Each test's file and job name are its own, so received can find
 * that test's content in the peer's shared inbox. Tests that change static state (the task bridge,
 * the class loader, server settings) restore it in finally so later tests see the defaults.
 */
package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.branevik.client.Common;
import com.branevik.client.SftpPeer;
import com.branevik.client.Worker;
import com.branevik.job.JobBroker;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AS2 jobs through Start against as2-lib's server (As2Peer): both engines, sync and async MDNs, refusals. */
class As2TaskTest {

	/** An As2 task from OpenAS2A to the peer's OpenAS2B: SHA-256 signature, AES-128, signed MDN; passwords stored as the task keeps them. */
	static Properties as2(String... more) throws Exception {
		String certs = As2Peer.certs().getPath(), pw = Common.encryptDecrypt("test", true);
		Properties t = task("As2", "as2", "as2RecipientUrl", As2Peer.url(), "as2FromPartner", "OpenAS2A", "as2ToPartner", "OpenAS2B", "as2SignType", "sha256", "as2EncryptType",
				"aes128", "as2SignKeystoreFormat", "PKCS12", "as2SignKeystorePath", certs, "as2SignKeystorePassword", pw, "as2SignKeyPassword", pw, "as2SignKeyAlias",
				"openas2a_alias", "as2EncryptKeystoreFormat", "PKCS12", "as2EncryptKeystorePath", certs, "as2EncryptKeystorePassword", pw, "as2EncryptKeyAlias", "openas2b_alias",
				"mdnWaitSeconds", "30");
		// Pairs are read as key then value and put after the defaults, so they replace them;
		// as2("as2_engine", "v2") sets one key, and an odd trailing argument is ignored because x
		// + 1 < length fails for it.
		for (int x = 0; x + 1 < more.length; x += 2)
			t.put(more[x], more[x + 1]);
		return t;
	}

	static Vector file(Path dir, String name, String text) throws Exception {
		File f = dir.resolve(name).toFile();
		Files.writeString(f.toPath(), text);
		// The item's size is the byte length just written, so "v1 async" gives "8".
		return items(item("file://" + f.getPath(), "size", "" + f.length()));
	}

	/**
	 * Compares each inbox file's whole content with the text and stops at the first exact match;
	 * false when none match or the inbox is empty.
	 */
	static boolean received(String text) throws Exception {
		for (File f : As2Peer.inbox())
			if (Files.readString(f.toPath()).equals(text))
				return true;
		return false;
	}

	static File mdnFile(Path dir) {
		// Returns the file only when exactly one name ends in ".mdn"; none or several give null,
		// so the callers' checks fail instead of picking one.
		File[] f = dir.toFile().listFiles((d, n) -> n.endsWith(".mdn"));
		return f.length == 1 ? f[0] : null;
	}

	@Test
	void v1SignedEncryptedSyncMdn(@TempDir Path dir) throws Exception {
		// No as2_engine key is given, so this exercises the engine the task uses by default.
		JobRun r = JobRun.run(job("as2_v1", as2()), file(dir, "order.edi", "UNA:+.? 'v1 sync'"));
		assertEquals("completed", r.status(), r.log());
		assertTrue(r.log().contains("MDN received and verified."), r.log());
		assertTrue(received("UNA:+.? 'v1 sync'"));
		assertTrue(mdnFile(dir) != null && Files.readString(mdnFile(dir).toPath()).contains("processed"));
		// Three new items on the as2 task, and the first one's mdn_result must be the empty
		// string.
		Vector out = r.newItems("as2");
		assertEquals(3, out.size());
		assertEquals("", ((Properties) out.elementAt(0)).getProperty("mdn_result"));
	}

	@Test
	void v1SyncMdnBesideAnSftpSource() throws Exception {
		SftpPeer peer = SftpPeer.start();
		Path in = Files.createDirectories(peer.root().resolve("as2out"));
		Files.writeString(in.resolve("remote.edi"), "v1 sftp");
		// The source is an SFTP URL; the MDN check below looks in the folder the peer serves, so
		// the receipt is expected next to the remote source.
		JobRun r = JobRun.run(job("as2_v1_sftp", as2()), items(item(peer.url() + "as2out/remote.edi")));
		assertEquals("completed", r.status(), r.log());
		assertTrue(received("v1 sftp"));
		assertTrue(mdnFile(in) != null && Files.readString(mdnFile(in).toPath()).contains("processed"));
	}

	@Test
	void v1AsyncMdnReachesTheTask(@TempDir Path dir) throws Exception {
		// The response URL points at the local receipt endpoint on the port JobRun reports for
		// "as2", so the asynchronous MDN comes back into this process.
		JobRun r = JobRun.run(job("as2_v1_async", as2("as2AsyncMdn", "true", "as2ResponseUrl", "http://127.0.0.1:" + JobRun.port("as2") + "/as2v2/mdn/")), file(dir, "async.edi", "v1 async"));
		assertEquals("completed", r.status(), r.log());
		assertTrue(r.log().contains("MDN received and verified."), r.log());
		assertTrue(received("v1 async"));
		// The MDN is the last new item, named with ".mdn" and with an empty mdn_result.
		Properties mdn = (Properties) r.newItems("as2").lastElement();
		assertTrue(mdn.getProperty("name").endsWith(".mdn") && mdn.getProperty("mdn_result").equals(""), "" + mdn);
	}

	@Test
	void v2SyncDelivered(@TempDir Path dir) throws Exception {
		JobRun r = JobRun.run(job("as2_v2", as2("as2_engine", "v2")), file(dir, "v2.edi", "v2 sync"));
		assertEquals("completed", r.status(), r.log());
		assertTrue(r.log().contains("POST completed for file://" + dir + "/v2.edi (AS2 v2 DELIVERED)"), r.log());
		assertTrue(received("v2 sync"));
		assertTrue(Files.readString(mdnFile(dir).toPath()).contains("Disposition: automatic-action/MDN-sent-automatically; processed"));
		assertEquals(3, r.newItems("as2").size());
	}

	@Test
	void v2AsyncSettles(@TempDir Path dir) throws Exception {
		// Adds compression to the asynchronous case; the log must show the pending state, the wait
		// for one MDN and its verification.
		JobRun r = JobRun.run(job("as2_v2_async", as2("as2_engine", "v2", "as2AsyncMdn", "true", "as2ResponseUrl", "http://127.0.0.1:" + JobRun.port("as2") + "/as2v2/mdn/", "as2Compress", "true")), file(dir, "v2a.edi", "v2 async"));
		assertEquals("completed", r.status(), r.log());
		assertTrue(r.log().contains("(AS2 v2 ASYNC_PENDING)") && r.log().contains("Waiting for 1 MDN responses.") && r.log().contains("MDN received and verified."), r.log());
		assertTrue(received("v2 async") && mdnFile(dir) != null);
	}

	/** The peer does not know the AS2-To: an unsigned error MDN, REJECTED when unsigned MDNs are read, else MDN_INVALID. */
	@Test
	void v2UnknownRecipient(@TempDir Path dir) throws Exception {
		JobRun r = JobRun.run(job("as2_v2_nobody", as2("as2_engine", "v2", "as2ToPartner", "Nobody")), file(dir, "a.edi", "nobody"));
		assertEquals("completed-errors", r.status());
		assertTrue(r.log().contains("MDN_INVALID") && r.log().contains("the MDN is not signed"), r.log());
		// The second run adds as2_accept_unsigned_mdn, with its own job name and file, so the same
		// refusal is read instead of discarded.
		r = JobRun.run(job("as2_v2_nobody2", as2("as2_engine", "v2", "as2ToPartner", "Nobody", "as2_accept_unsigned_mdn", "true")), file(dir, "b.edi", "nobody"));
		assertEquals("completed-errors", r.status());
		assertTrue(r.log().contains("AS2 v2: the message ended as REJECTED") && r.log().contains("authentication-failed"), r.log());
	}

	@Test
	void v2PeerDownRetriesThenFails(@TempDir Path dir) throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so every POST is refused.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		JobRun r = JobRun.run(job("as2_v2_down", as2("as2_engine", "v2", "as2RecipientUrl", "http://127.0.0.1:" + port + "/")), file(dir, "c.edi", "down"));
		assertEquals("completed-errors", r.status());
		// Retry 1 and 5 appear and 6 does not, so exactly five retries run before the item fails.
		assertTrue(r.log().contains("Retrying (1) AS2 POST") && r.log().contains("Retrying (5) AS2 POST") && !r.log().contains("Retrying (6)"), r.log());
		// last_error must mark the failure as RETRYABLE and name the ConnectException.
		assertTrue(("" + r.info.get("last_error")).contains("RETRYABLE") && ("" + r.info.get("last_error")).contains("ConnectException"), "" + r.info.get("last_error"));
	}

	@Test
	void v2WithoutTaskBridgeFailsClosed(@TempDir Path dir) throws Exception {
		// Both statics are saved first because the finally block restores them for the tests that
		// follow.
		Object bridge = JobBroker.task_bridge;
		ClassLoader loader = Common.common_classLoader;
		JobBroker.task_bridge = null;
		// A loader with a null parent delegates only to the bootstrap loader, so application
		// classes cannot be loaded through it either.
		Common.common_classLoader = new ClassLoader(null) {
		};
		try {
			// With neither the bridge nor a way to load it, the task must fail the item with the
			// message below rather than fall back.
			JobRun r = JobRun.run(job("as2_v2_nobridge", as2("as2_engine", "v2")), file(dir, "d.edi", "no bridge"));
			assertEquals("completed-errors", r.status());
			assertTrue(r.log().contains("AS2 v2 not available: AS2 v2 tasks need the BraneVik server (no TaskBridge in this process)"), r.log());
		} finally {
			JobBroker.task_bridge = bridge;
			Common.common_classLoader = loader;
		}
	}

	@Test
	void v2PolicyFloorRefusesLegacy(@TempDir Path dir) throws Exception {
		// the host's settings file first, so that ServerStatus, loaded here, starts the receipt endpoint from it
		JobRun.base();
		// The floor is "modern" while the task signs with sha1, so the settings are refused before
		// sending; the key is removed afterwards so other tests run without it.
		branevik.server.ServerStatus.server_settings.put("as2v2_task_policy_floor", "modern");
		try {
			JobRun r = JobRun.run(job("as2_v2_floor", as2("as2_engine", "v2", "as2SignType", "sha1")), file(dir, "e.edi", "floor"));
			assertEquals("completed-errors", r.status());
			assertTrue(r.log().contains("AS2 v2 cannot use the task settings: as2v2_task_policy_floor is modern, but the task signs with SHA-1"), r.log());
		} finally {
			branevik.server.ServerStatus.server_settings.remove("as2v2_task_policy_floor");
		}
	}
}
