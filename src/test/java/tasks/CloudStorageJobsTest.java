package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import aws.glacier.GlacierEndpoint;
import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3Peer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that write to and read from S3 (s3rver, S3Peer) and read a Glacier vault's inventory (the Glacier stand-in), run through Start. */
class CloudStorageJobsTest {

	@Test
	void copyFromFileToS3(@TempDir Path dir) throws Exception {
		String s3 = S3Peer.url();
		GenericClient c = Common.getClient(s3, "QualaLor7", null);
		c.setConfig("acceptAnyCert", "true");
		c.login("S3RVER", "S3RVER", "/");
		c.makedirs("/bucket2/");
		byte[][] data = { new byte[150000], "small".getBytes() };
		new Random(3).nextBytes(data[0]);
		Vector items = new Vector();
		for (int x = 0; x < data.length; x++) {
			File f = dir.resolve("f" + x + ".bin").toFile();
			Files.write(f.toPath(), data[x]);
			items.add(item("file://" + f.getPath(), "size", "" + data[x].length, "modified", "" + f.lastModified()));
		}
		JobRun r = JobRun.run(job("copy_s3", task("Copy", "copy", "destPath", s3 + "bucket2/out/{name}", "threads", "1", "acceptAnyCert", "true")), items);
		assertEquals("completed", r.status());
		for (int x = 0; x < data.length; x++) {
			try (InputStream in = c.download("/bucket2/out/f" + x + ".bin", 0, -1, true)) {
				assertArrayEquals(data[x], in.readAllBytes());
			}
		}

		// the items Find lists log in again for the download
		Files.createDirectories(dir.resolve("down"));
		r = JobRun.run(job("find_s3", task("Find", "find", "findUrl", s3 + "bucket2/out/", "findFilter", "*", "changing", "false", "acceptAnyCert", "true"), task("Copy", "copy", "destPath", "file://" + dir + "/down/{name}", "threads", "1", "acceptAnyCert", "true")), new Vector());
		assertEquals("completed", r.status());
		for (int x = 0; x < data.length; x++)
			assertArrayEquals(data[x], Files.readAllBytes(dir.resolve("down/f" + x + ".bin")));
	}

	@Test
	void glacierInventoryBecomesItems(@TempDir Path root) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(S3Peer.serverContext()));
		GlacierEndpoint glacier = GlacierEndpoint.start(server, "AKGLACIER", "glacier/secret");
		System.setProperty("branevik.glacier_root", root + "/");
		try {
			glacier.addArchive("vault1", "docs/a.txt", 1234, new Date(1700000000000L));
			glacier.addArchive("vault1", "<m><v>4</v><p>" + java.util.Base64.getEncoder().encodeToString("reports/b.csv".getBytes("UTF8")) + "</p></m>", 99, new Date(1700000000000L));
			glacier.addArchive("vault1", "empty/", 0, new Date(1700000000000L));
			String url = "glacier://AKGLACIER:glacier%2Fsecret@127.0.0.1:" + server.getAddress().getPort() + "/vault1/";
			JobRun r = JobRun.run(job("glacier_inventory", task("Glacier", "inventory", "url", url, "acceptAnyCert", "true")), new Vector());
			assertEquals("completed", r.status());
			TreeSet got = new TreeSet();
			for (Object o : r.newItems("inventory"))
				got.add(((Properties) o).getProperty("url") + " " + ((Properties) o).getProperty("size"));
			String prefix = url.substring(0, url.indexOf("/vault1/") + 1);
			assertEquals("[" + prefix + "vault1/docs/a.txt 1234, " + prefix + "vault1/reports/b.csv 99]", got.toString());
			assertTrue(new File(root.toFile(), "vault1/empty").isDirectory());
			assertTrue(r.tracker().getProperty("amazon_job_id").length() > 0);

			// waiting for the inventory job, which the endpoint finishes at once
			r = JobRun.run(job("glacier_wait", task("Glacier", "inventory", "url", url, "acceptAnyCert", "true", "wait_till_complete", "true")), new Vector());
			assertEquals("completed", r.status());
			assertEquals(2, r.newItems("inventory").size());

			// a wrong secret key is refused by the endpoint
			r = JobRun.run(job("glacier_refused", task("Glacier", "inventory", "url", url.replace("glacier%2Fsecret", "wrong"), "acceptAnyCert", "true")), new Vector());
			assertEquals("completed-errors", r.status());
			assertTrue(("" + r.info.get("last_error")).contains("403"), "" + r.info.get("last_error"));
		} finally {
			System.clearProperty("branevik.glacier_root");
			glacier.stop();
		}
	}
}
