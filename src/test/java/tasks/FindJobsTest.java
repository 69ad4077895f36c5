package tasks;

import static QualaLor.JobRun.edge;
import static QualaLor.JobRun.graph;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.branevik.client.Common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

import net.velledex.client.GaneshaPeer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Find jobs on a file:// tree, and a Find feeding a Copy (from file:// and from nfs://), run through Start. */
class FindJobsTest {

	/** in/a.txt, in/b.log, in/old.txt (three days old), in/sub/c.txt, in/sub/deep/d.txt */
	static String tree(Path dir) throws Exception {
		String[] names = { "a.txt", "b.log", "old.txt", "sub/c.txt", "sub/deep/d.txt" };
		for (String name : names) {
			File f = dir.resolve("in/" + name).toFile();
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), name.getBytes());
		}
		// Backdates old.txt by 3 * 24 * 3600000 ms, which is 259,200,000 ms or three days, so a
		// one-day age filter drops it.
		dir.resolve("in/old.txt").toFile().setLastModified(System.currentTimeMillis() - 3 * 24 * 3600000L);
		// The returned URL ends in a slash, and Find's paths are relative to it, such as /a.txt or
		// /sub/c.txt.
		return "file://" + dir + "/in/";
	}

	static String paths(Vector items) {
		// A TreeSet sorts and merges duplicates, so the string is the same whatever order Find
		// returns its items in.
		TreeSet s = new TreeSet();
		for (int x = 0; x < items.size(); x++)
			s.add(((Properties) items.elementAt(x)).getProperty("path"));
		return s.toString();
	}

	@Test
	void findByDepthFilterAgeAndMaxItems(@TempDir Path dir) throws Exception {
		String in = tree(dir);
		// With depth 2, filter *.txt and newer than one day, b.log fails the filter, old.txt fails
		// the age check and sub/deep/d.txt lies too deep, which leaves the two paths asserted
		// below.
		JobRun r = JobRun.run(job("find", task("Find", "find", "findUrl", in, "depth", "2", "findFilter", "*.txt", "days", "1", "modified_comparison", "new", "delay_check_interval", "0")), new Vector());
		assertEquals("completed", r.status());
		assertEquals("[/a.txt, /sub/c.txt]", paths(r.newItems("find")));

		// max_items 1 caps the output at one item, although more than one file matches *.txt.
		r = JobRun.run(job("find_max", task("Find", "find", "findUrl", in, "findFilter", "*.txt", "max_items", "1", "changing", "false")), new Vector());
		assertEquals(1, r.newItems("find").size());
	}

	@Test
	void findThenCopy(@TempDir Path dir) throws Exception {
		String in = tree(dir);
		Properties find = task("Find", "find", "findUrl", in, "depth", "3", "findFilter", "*", "changing", "false");
		// {path} is filled from each item's relative path, so /sub/deep/d.txt is written to
		// out/sub/deep/d.txt.
		Properties copy = task("Copy", "copy", "destPath", "file://" + dir + "/out{path}", "threads", "2");
		Properties job = graph("find_copy", find, copy);
		edge(find, "success", copy);
		// The job is saved before the run, so the saved jobs/find_copy/job.XML exists for the
		// check on last_success_times at the end.
		JobRun.save(job);
		JobRun r = JobRun.run(job, new Vector());
		assertEquals("completed", r.status());
		for (String name : new String[] { "a.txt", "b.log", "old.txt", "sub/c.txt", "sub/deep/d.txt" })
			assertEquals(name, new String(Files.readAllBytes(dir.resolve("out/" + name))));
		assertTrue(new File(r.tracker().getProperty("history_obj_path")).isFile());
		// START must appear after position 0, and STOP must come after START.
		assertTrue(r.log().indexOf("|START:") > 0 && r.log().indexOf("|STOP:") > r.log().indexOf("|START:"));
		// the first Find records its success time in the saved job
		Properties saved = (Properties) Common.readXMLObject(new File(JobRun.base(), "jobs/find_copy/job.XML"));
		assertTrue(((Properties) ((Vector) saved.get("tasks")).elementAt(0)).getProperty("last_success_times", "").matches("\\d+"));
	}

	@Test
	void findOnNfsThenCopyOnTwoThreads(@TempDir Path dir) throws Exception {
		GaneshaPeer.Export export = GaneshaPeer.start();
		// Eight files of 100000 bytes each, filled from a Random seeded with the file's index, so
		// the expected content can be reproduced.
		byte[][] data = new byte[8][100000];
		Files.createDirectories(export.folder().resolve("in8"));
		for (int i = 0; i < 8; i++) {
			new Random(i).nextBytes(data[i]);
			Files.write(export.folder().resolve("in8/f" + i), data[i]);
		}
		Properties find = task("Find", "find", "findUrl", "nfs://0:0@" + export.host() + ":" + export.port() + "/in8/", "findFilter", "*", "changing", "false");
		// Find lists the export's in8 folder, so {path} is /f0 to /f7 and each copy is written
		// straight under dir.
		Properties copy = task("Copy", "copy", "destPath", "file://" + dir + "{path}", "threads", "2");
		Properties job = graph("nfs_copy", find, copy);
		edge(find, "success", copy);
		assertEquals("completed", JobRun.run(job, new Vector()).status());
		for (int i = 0; i < 8; i++)
			assertArrayEquals(data[i], Files.readAllBytes(dir.resolve("f" + i)));
	}
}
