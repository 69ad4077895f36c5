/*
 * Exercises GenericClient implementations chosen by URL scheme through Common.getClient.
 * FileClient is tested on a temp folder: uploads and downloads with offsets and ranges, stat,
 * list, rename, mdtm, delete, and the errors a missing path gives. MemoryClient's contents are
 * seen by a second client got with the same arguments. getClientReplication returns a
 * GenericClientMulti that repeats writes, renames and deletes on a configured mirror. The helpers
 * wrap the upload and download streams and reduce listings to sorted "name:type" strings.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file://, memory:// and replicating clients, reached through Common.getClient as tasks reach them. */
class FileClientsTest {

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * upload returns a stream positioned at start. With truncate false the existing bytes stay;
     * closing the stream finishes the write.
     */
    static void put(GenericClient c, String path, long start, boolean truncate, byte[] b) throws Exception {
        OutputStream out = c.upload(path, start, truncate, true);
        out.write(b);
        out.close();
    }

    /**
     * An end of -1 reads to the end of the file. The range end is exclusive: (10, 20) returns 10
     * bytes.
     */
    static byte[] get(GenericClient c, String path, long start, long end) throws Exception {
        try (InputStream in = c.download(path, start, end, true)) {
            return in.readAllBytes();
        }
    }

    /**
     * Sorted, so the result does not depend on the order the listing returns.
     */
    static Vector names(GenericClient c, String path) throws Exception {
        Vector names = new Vector();
        for (Object o : c.list(path, new Vector()))
            names.add(((Properties) o).getProperty("name") + ":" + ((Properties) o).getProperty("type"));
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    void fileClient(@TempDir Path dir) throws Exception {
        Vector log = new Vector();
        GenericClient c = Common.getClient("file://" + dir + "/in/a.bin", "QualaLor7", log);
        assertTrue(c instanceof FileClient);
        c.login("", "", "test");
        String d = dir + "/in/sub/";
        assertTrue(c.makedirs(d));
        byte[] b = bytes(100000);
        put(c, d + "a.bin", 0, true, b);
        // getLastMd5 is compared with BigInteger's hex form, which drops leading zeros, so the
        // client's digest must drop them too.
        assertEquals(new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)).toString(16), c.getLastMd5());
        assertArrayEquals(b, get(c, d + "a.bin", 0, -1));
        assertArrayEquals(b, Files.readAllBytes(Path.of(d + "a.bin")));

        // resume: the rest from an offset, a range, and an upload that continues a partial file
        assertArrayEquals(Arrays.copyOfRange(b, 60000, 100000), get(c, d + "a.bin", 60000, -1));
        assertArrayEquals(Arrays.copyOfRange(b, 10, 20), get(c, d + "a.bin", 10, 20));
        put(c, d + "part.bin", 0, true, Arrays.copyOf(b, 30000));
        // Resumes at the current length, 30000, without truncating, so the remaining 70000 bytes
        // are appended and the whole file matches b.
        put(c, d + "part.bin", c.getLength(d + "part.bin"), false, Arrays.copyOfRange(b, 30000, 100000));
        assertArrayEquals(b, get(c, d + "part.bin", 0, -1));

        Properties st = c.stat(d + "a.bin");
        assertEquals("FILE", st.getProperty("type"));
        assertEquals("100000", st.getProperty("size"));
        assertEquals("file://" + d + "a.bin", st.getProperty("url"));
        assertEquals("DIR", c.stat(d).getProperty("type"));
        assertEquals("[a.bin:FILE, part.bin:FILE]", names(c, d).toString());
        assertEquals("[sub:DIR]", names(c, dir + "/in/").toString());

        // Sets the modification time in epoch milliseconds, and it is read back exactly.
        assertTrue(c.mdtm(d + "a.bin", 1577880000000L));
        assertEquals(1577880000000L, c.getLastModified(d + "a.bin"));
        // Renaming onto an existing file with overwrite false fails. The two-argument rename that
        // follows succeeds, and the three-argument form with true replaces part.bin.
        assertFalse(c.rename(d + "a.bin", d + "part.bin", false));
        assertTrue(c.rename(d + "a.bin", d + "b.bin"));
        assertNull(c.stat(d + "a.bin"));
        assertTrue(c.rename(d + "b.bin", d + "part.bin", true));
        assertArrayEquals(b, get(c, d + "part.bin", 0, -1));
        // sub still holds part.bin, so deleting it removes a folder that has contents.
        assertTrue(c.delete(dir + "/in/sub/"));
        assertNull(c.stat(d));

        // a missing path
        assertNull(c.stat(d + "none"));
        assertFalse(c.delete(d + "none"));
        // The message is this fixed text followed by the path, whatever the operating system.
        assertEquals("The system cannot find the file specified:" + d + "none",
                assertThrows(FileNotFoundException.class, () -> c.download(d + "none", 0, -1, true)).getMessage());
        // Listing a missing folder throws instead of returning an empty list.
        assertThrows(FileNotFoundException.class, () -> c.list(d, new Vector()));
        c.logout();
    }

    @Test
    void memoryKeepsWhatWasUploaded() throws Exception {
        GenericClient c = Common.getClient("memory:///", "ds_store_memory", null);
        assertTrue(c instanceof MemoryClient);
        assertTrue(c.makedirs("/m/d/"));
        put(c, "/m/d/.DS_Store", 0, true, "abcdef".getBytes());
        // Writing at offset 2 without truncating overwrites in place: "abcdef" becomes "abXYef"
        // and the size stays 6.
        put(c, "/m/d/.DS_Store", 2, false, "XY".getBytes());
        c.upload_0_byte("/m/empty");
        // Uploading under a folder that does not exist throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> c.upload("/m/none/x", 0, true, true));

        GenericClient c2 = Common.getClient("memory:///", "ds_store_memory", null);
        assertEquals("abXYef", new String(get(c2, "/m/d/.DS_Store", 0, -1)));
        // The range 2 to 5 (end exclusive) gives "XYe".
        assertEquals("XYe", new String(get(c2, "/m/d/.DS_Store", 2, 5)));
        assertEquals("[d:DIR, empty:FILE]", names(c2, "/m/").toString());
        assertEquals("6", c2.stat("/m/d/.DS_Store").getProperty("size"));
        // Renaming a folder moves what it holds, and the first client sees the new path.
        assertTrue(c2.rename("/m/d/", "/m/e/"));
        assertEquals("abXYef", new String(get(c, "/m/e/.DS_Store", 0, -1)));
        assertTrue(c2.delete("/m/"));
        assertNull(c.stat("/m/e/.DS_Store"));
        // An unknown scheme yields null rather than an exception.
        assertNull(Common.getClient("nosuch://h/", "x", null));
    }

    @Test
    void replicationWritesToBothDestinations(@TempDir Path dir) throws Exception {
        Properties replication = new Properties();
        Vector replicas = new Vector();
        replicas.add("file://" + dir + "/mirror/");
        replication.put("copy to both", replicas);
        // Common.System2's "replication" map links a label to a list of extra destination URLs.
        // The finally block removes it so other tests do not replicate.
        Common.System2.put("replication", replication);
        try {
            Files.createDirectories(dir.resolve("mirror"));
            // The label "copy to both" selects the mirror folder as the extra destination.
            GenericClient c = Common.getClientReplication("file://" + dir + "/out/a.txt", "QualaLor7", new Vector(), "copy to both");
            assertTrue(c instanceof GenericClientMulti);
            c.login("", "", "CopyTask");
            c.makedirs(dir + "/out/");
            put(c, dir + "/out/a.txt", 0, true, "hello".getBytes());
            assertEquals("hello", Files.readString(dir.resolve("out/a.txt")));
            assertEquals("hello", Files.readString(dir.resolve("mirror/a.txt")));
            // The rename and the delete after it are repeated on the mirror copy.
            assertTrue(c.rename(dir + "/out/a.txt", dir + "/out/b.txt", false));
            assertTrue(Files.exists(dir.resolve("mirror/b.txt")));
            assertTrue(c.delete(dir + "/out/b.txt"));
            assertFalse(Files.exists(dir.resolve("mirror/b.txt")));
            c.logout();
            // A label that is not in the map gives a plain FileClient.
            assertTrue(Common.getClientReplication("file://" + dir + "/out/a.txt", "QualaLor7", null, "other task") instanceof FileClient);
        } finally {
            Common.System2.remove("replication");
        }
    }
}
