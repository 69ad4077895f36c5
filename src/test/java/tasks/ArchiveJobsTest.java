package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import QualaLor.JobRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of Zip/Unzip and Compress/Decompress on file:// folders, run through Start; the archives are checked with the platform's tools. */
class ArchiveJobsTest {

	static byte[] data = new byte[70000];
	static {
		new Random(5).nextBytes(data);
	}

	static int run(Path dir, String... command) throws Exception {
		return new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor();
	}

	static Vector files(Path dir) throws Exception {
		Files.createDirectories(dir.resolve("in/sub"));
		Files.write(dir.resolve("in/a.bin"), data);
		Files.write(dir.resolve("in/sub/b.txt"), "bee".getBytes());
		Vector v = new Vector();
		for (String name : new String[] { "in/a.bin", "in/sub/b.txt" }) {
			File f = dir.resolve(name).toFile();
			v.addElement(item("file://" + f.getPath(), "size", "" + f.length(), "modified", "" + f.lastModified()));
		}
		return v;
	}

	static void assertUnpacked(Path to) throws Exception {
		assertArrayEquals(data, Files.readAllBytes(to.resolve("a.bin")));
		assertEquals("bee", new String(Files.readAllBytes(to.resolve("sub/b.txt"))));
	}

	@Test
	void zipSevenZipAndTarThenUnzip(@TempDir Path dir) throws Exception {
		String d = "file://" + dir + "/";
		JobRun r = JobRun.run(job("zip_unzip", task("Zip", "zip", "filePath", d + "out.zip", "internal_zip", "true", "sourceFilter", "*/in/*"),
				task("Zip", "7z", "filePath", d + "out.7z", "internal_zip", "true", "sourceFilter", "*/in/*"),
				task("Zip", "tgz", "filePath", d + "out.tar.gz", "internal_zip", "true", "sourceFilter", "*/in/*"),
				task("Zip", "tar", "filePath", d + "out.tar", "internal_zip", "true", "sourceFilter", "*/in/*"),
				task("Unzip", "unzip", "destPath", d + "zx/", "unzip_in_folder", "false", "sourceFilter", "*.zip"),
				task("Unzip", "untgz", "destPath", d + "tx/", "unzip_in_folder", "false", "sourceFilter", "*.tar.gz"),
				task("Unzip", "untar", "destPath", d + "ux/", "unzip_in_folder", "false", "sourceFilter", "*.tar"),
				task("Zip", "zip_external", "filePath", dir + "/ext.zip", "external_zip", "true", "sourceFilter", "*/in/*")), files(dir));
		assertEquals("completed", r.status());
		assertEquals(0, run(dir, "unzip", "-tq", "out.zip"));
		assertEquals(0, run(dir, "unzip", "-tq", "ext.zip"));
		assertEquals(0, run(dir, "tar", "-tzf", "out.tar.gz"));
		assertEquals(0, run(dir, "tar", "-tf", "out.tar"));
		assertUnpacked(dir.resolve("zx"));
		assertUnpacked(dir.resolve("tx"));
		assertUnpacked(dir.resolve("ux"));
		TreeSet names = new TreeSet();
		try (SevenZFile z = SevenZFile.builder().setFile(dir.resolve("out.7z").toFile()).get()) {
			for (SevenZArchiveEntry e = z.getNextEntry(); e != null; e = z.getNextEntry())
				if (!e.isDirectory())
					names.add(e.getName() + " " + e.getSize());
		}
		assertEquals("[a.bin 70000, sub/b.txt 3]", names.toString());

		// the external unzip: the platform's unzip, next to the archive
		Files.createDirectories(dir.resolve("ext"));
		Files.copy(dir.resolve("out.zip"), dir.resolve("ext/out.zip"));
		r = JobRun.run(job("unzip_external", task("Unzip", "unzip", "external_zip", "true")), items(item(d + "ext/out.zip")));
		assertEquals("completed", r.status());
		assertUnpacked(dir.resolve("ext"));
	}

	@Test
	void compressThenDecompressEachFormat(@TempDir Path dir) throws Exception {
		String[][] formats = { { "GZ", "gz", "gzip" }, { "BZ2", "bz2", "bzip2" }, { "XZ", "xz", "xz" }, { "LZMA", "lzma", "xz --format=lzma" } };
		files(dir);
		String a = "file://" + dir + "/in/a.bin";
		for (String[] f : formats) {
			JobRun r = JobRun.run(job("compress_" + f[1], task("Compress", "compress", "filePath", a + "." + f[1], "compression_type", f[0], "delete_original", "true"),
					task("Decompress", "decompress", "filePath", a, "compression_type", f[0])), items(item(a, "size", "" + data.length)));
			assertEquals("completed", r.status(), f[0]);
			assertEquals(0, run(dir, "sh", "-c", f[2] + " -t in/a.bin." + f[1]), f[0]);
			assertArrayEquals(data, Files.readAllBytes(dir.resolve("in/a.bin")), f[0]);
		}
	}

	@Test
	void deleteOriginalKeepsTheSourceWhenTheTarCannotBeClosed(@TempDir Path dir) throws Exception {
		// the item's size is from a listing taken before the file shrank, so the tar entry cannot be closed
		files(dir);
		String a = "file://" + dir + "/in/a.bin";
		JobRun r = JobRun.run(job("compress_tar", task("Compress", "compress", "filePath", a + ".tar", "compression_type", "TAR", "delete_original", "true")), items(item(a, "size", "" + (data.length + 1))));
		assertNotEquals("completed", r.status());
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("in/a.bin")));
		r = JobRun.run(job("zip_tar", task("Zip", "tar", "filePath", "file://" + dir + "/out.tar", "internal_zip", "true", "delete_original", "true")), items(item(a, "size", "" + (data.length + 1))));
		assertNotEquals("completed", r.status());
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("in/a.bin")));
	}
}
