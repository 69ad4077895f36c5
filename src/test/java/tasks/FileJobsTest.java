package tasks;

import static QualaLor.JobRun.edge;
import static QualaLor.JobRun.graph;
import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.branevik.client.SftpPeer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of the file tasks (Move, Delete, Rename, MakeDirectory, WriteFile, FileParser, FindCache) on file:// folders, run through Start. */
class FileJobsTest {

	/** A file with this text, as an item with its size and modified time. */
	static Properties file(Path dir, String name, String text) throws Exception {
		File f = dir.resolve(name).toFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF8"));
		return item("file://" + f.getPath(), "size", "" + f.length(), "modified", "" + f.lastModified());
	}

	static String text(Path p) throws Exception {
		return new String(Files.readAllBytes(p), "UTF8");
	}

	@Test
	void moveRenamesOnOneStoreAndCopiesAcrossStores(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("out"));
		// same store: a rename; the moved item goes into the cache the FindCache task writes (find_cache_write)
		Properties move = task("Move", "move", "destPath", "file://" + dir + "/out/{name}", "threads", "1", "cache_name", "moved", "find_cache_write", "cw");
		Properties cw = task("FindCache", "cw", "cache_mode", "write", "cache_folder", "file://" + dir + "/", "cache_name", "moved");
		JobRun r = JobRun.run(graph("move_local", move, cw), items(file(dir, "in/a.txt", "aaa")));
		assertEquals("completed", r.status());
		assertEquals("aaa", text(dir.resolve("out/a.txt")));
		assertFalse(dir.resolve("in/a.txt").toFile().exists());
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir.resolve("moved").toFile()))) {
			assertEquals("a.txt", ((Properties) ((Vector) in.readObject()).elementAt(0)).getProperty("name"));
		}

		// another store: copy, then delete the source
		SftpPeer peer = SftpPeer.start();
		Files.createDirectories(peer.root().resolve("moved"));
		r = JobRun.run(job("move_sftp", task("Move", "move", "destPath", peer.url() + "moved/{name}", "threads", "1")), items(file(dir, "in/b.txt", "bbb")));
		assertEquals("completed", r.status());
		assertEquals("bbb", text(peer.root().resolve("moved/b.txt")));
		assertFalse(dir.resolve("in/b.txt").toFile().exists());
	}

	@Test
	void copyUnderATempNameToAUniqueNameThenRenamesTheSource(@TempDir Path dir) throws Exception {
		Properties a = file(dir, "in/a.txt", "new");
		file(dir, "out/a.txt", "old");
		Properties copy = task("Copy", "copy", "destPath", "file://" + dir + "/out/{name}", "threads", "1", "temp_name", "{name}.part",
				"copyUnique", "true", "copyUniqueName", "!{counter}_{name}", "rename_after_copy", "{name}.done");
		JobRun r = JobRun.run(job("copy_options", copy), items(a));
		assertEquals("completed", r.status());
		assertEquals("old", text(dir.resolve("out/a.txt")));
		assertEquals("new", text(dir.resolve("out/1_a.txt")));
		assertEquals("[1_a.txt, a.txt]", new TreeSet(Arrays.asList(dir.resolve("out").toFile().list())).toString());
		assertEquals("[a.txt.done]", Arrays.asList(dir.resolve("in").toFile().list()).toString());
		assertEquals("22af645d1859cb5ca6da0c484f1f37ea", ((Properties) r.newItems("copy").elementAt(0)).getProperty("the_file_md5"));
	}

	@Test
	void copyRetriesThenFails(@TempDir Path dir) throws Exception {
		JobRun r = JobRun.run(job("copy_retry", task("Copy", "copy", "destPath", "file://" + dir + "/missing/{name}", "threads", "1", "retry", "1")), items(file(dir, "a.txt", "a")));
		assertEquals("completed-errors", r.status());
		assertTrue(r.log().contains("attempting copy (2)") && !r.log().contains("attempting copy (3)"), r.log());
	}

	@Test
	void makeDirectoryRenameAndDelete(@TempDir Path dir) throws Exception {
		Properties job = job("make_rename_delete", task("MakeDirectory", "mkdir", "destPath", "file://" + dir + "/made/{name}.d/"),
				task("Rename", "rename", "newName", "r{item_num}_{name}"), task("Delete", "delete", "sourceFilter", "*r2_*"));
		JobRun r = JobRun.run(job, items(file(dir, "x.txt", "x"), file(dir, "y.txt", "y")));
		assertEquals("completed", r.status());
		assertTrue(dir.resolve("made/x.txt.d").toFile().isDirectory() && dir.resolve("made/y.txt.d").toFile().isDirectory());
		assertEquals("x", text(dir.resolve("r1_x.txt")));
		assertEquals("[made, r1_x.txt]", new TreeSet(Arrays.asList(dir.toFile().list())).toString());
	}

	@Test
	void deleteOfAFolderLeavesWhatItsLinksPointAt(@TempDir Path dir) throws Exception {
		file(dir, "keep/k.txt", "k");
		file(dir, "tree/t.txt", "t");
		Files.createSymbolicLink(dir.resolve("tree/link"), dir.resolve("keep"));
		JobRun r = JobRun.run(job("delete_links", task("Delete", "delete")), items(item("file://" + dir + "/tree/", "type", "DIR")));
		assertEquals("completed", r.status());
		assertFalse(dir.resolve("tree").toFile().exists());
		assertEquals("k", text(dir.resolve("keep/k.txt")));
	}

	@Test
	void writeFileFromATemplateThenAppendsPerItem(@TempDir Path dir) throws Exception {
		String out = "file://" + dir + "/list.txt";
		Properties job = job("write_file", task("WriteFile", "write", "filePath", out, "fileContents", "files:{line_start}{name},{line_end}"),
				task("WriteFile", "append", "filePath", out, "loop_items", "true", "appender", "true", "afterContent", "+{name}"));
		JobRun r = JobRun.run(job, items(file(dir, "a.txt", "1"), file(dir, "b.txt", "22")));
		assertEquals("completed", r.status());
		assertEquals("files:a.txt,b.txt,+a.txt+b.txt", text(dir.resolve("list.txt")));
	}

	@Test
	void fileParserIsRefusedWithoutALicence(@TempDir Path dir) throws Exception {
		JobRun r = JobRun.run(job("file_parser", task("FileParser", "parse")), items(file(dir, "rows.csv", "a,b\n1,2\n")));
		assertEquals("completed-errors", r.status());
		assertTrue(("" + r.info.get("last_error")).contains("only for Enterprise licenses"), "" + r.info.get("last_error"));
	}

	@Test
	void aSecondCopyWithTheCacheSkipsWhatTheFirstCopied(@TempDir Path dir) throws Exception {
		Properties a = file(dir, "in/a.txt", "aaa");
		Files.createDirectories(dir.resolve("out"));
		for (int run = 1; run <= 2; run++) {
			Properties read = task("FindCache", "cr", "cache_folder", "file://" + dir + "/", "cache_name", "copied");
			Properties copy = task("Copy", "copy", "destPath", "file://" + dir + "/out/{name}", "threads", "1", "cache_name", "copied", "find_cache_write", "cw");
			Properties job = graph("find_cache", read, copy, task("FindCache", "cw", "cache_mode", "write", "cache_folder", "file://" + dir + "/", "cache_name", "copied"));
			edge(read, "success", copy);
			Vector items = run == 1 ? items(a) : items((Properties) a.clone(), file(dir, "in/b.txt", "bbb"));
			assertEquals("completed", JobRun.run(job, items).status());
			if (run == 1)
				assertTrue(dir.resolve("out/a.txt").toFile().delete());
		}
		assertFalse(dir.resolve("out/a.txt").toFile().exists());
		assertEquals("bbb", text(dir.resolve("out/b.txt")));
	}
}
