package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import QualaLor.JobRun;
import com.branevik.client.SftpPeer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Copy jobs from file:// to sftp:// (SftpPeer) and back from a Find there, run through Start. */
class SftpJobsTest {

	@Test
	void copyFromFileToSftp(@TempDir Path dir) throws Exception {
		SftpPeer peer = SftpPeer.start();
		Files.createDirectories(peer.root().resolve("copied"));
		byte[][] data = { new byte[300000], "small".getBytes() };
		new Random(7).nextBytes(data[0]);
		Vector items = new Vector();
		for (int x = 0; x < data.length; x++) {
			File f = dir.resolve("f" + x + ".bin").toFile();
			Files.write(f.toPath(), data[x]);
			items.add(item("file://" + f.getPath(), "size", "" + data[x].length, "modified", "" + f.lastModified()));
		}
		JobRun r = JobRun.run(job("copy_sftp", task("Copy", "copy", "destPath", peer.url() + "copied/{name}", "threads", "2")), items);
		assertEquals("completed", r.status());
		for (int x = 0; x < data.length; x++)
			assertArrayEquals(data[x], Files.readAllBytes(peer.root().resolve("copied/f" + x + ".bin")));

		// the items Find lists log in again for the download
		Files.createDirectories(dir.resolve("down"));
		r = JobRun.run(job("find_sftp", task("Find", "find", "findUrl", peer.url() + "copied/", "findFilter", "*", "changing", "false"), task("Copy", "copy", "destPath", "file://" + dir + "/down/{name}", "threads", "1")), new Vector());
		assertEquals("completed", r.status());
		for (int x = 0; x < data.length; x++)
			assertArrayEquals(data[x], Files.readAllBytes(dir.resolve("down/f" + x + ".bin")));
	}
}
