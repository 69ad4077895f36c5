/*
 * Exercises the NFSv4 client end to end against one server export, which is started once for the
 * whole class. connect() builds a client, opens a session-backed connection and mounts the export,
 * and every test then shares that one mount. Results are checked through the mount and, for most
 * writes, directly in the export's local folder as well. Each test works under its own path names,
 * so no test depends on another's files. close() releases the mount, the connection and the client
 * in that order.
 */
package net.velledex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.velledex.rpc.RpcConfig;
import net.velledex.rpc.RpcException;

/** The library against nfs-ganesha, as a caller uses it: client, connection, mount. */
class Nfs4ClientTest {
    /**
     * Describes the running server: its host, port, export path, local folder and process id, all
     * of which are used below.
     */
    private static GaneshaPeer.Export export;
    private static Nfs4Client client;
    private static Nfs4Connection connection;
    private static Nfs4Mount mount;

    @BeforeAll
    static void connect() throws Exception {
        export = GaneshaPeer.start();
        // Sets a 20 000 ms call timeout and 8 session slots, with the port taken from the started
        // export; manyConcurrentCallsFinish pushes 400 calls through this connection.
        client = new Nfs4Client(Nfs4Config.defaults().port(export.port())
                .rpc(RpcConfig.defaults().callTimeoutMs(20_000)).slotCount(8));
        connection = client.connect(export.host(), Nfs4Credentials.sys("test", 0, 0, new int[0]));
        mount = connection.mount(export.exportPath());
    }

    @AfterAll
    static void close() {
        // Released in reverse order of creation: the mount first, then the connection it runs on,
        // then the client.
        mount.close();
        connection.close();
        client.close();
        // Checks that closing leaves the connection reporting itself closed.
        assertFalse(connection.isOpen());
    }

    /**
     * Reads the whole file at path through the shared mount; try-with-resources closes the stream
     * even when readAllBytes throws.
     */
    private static byte[] read(String path) throws Exception {
        try (InputStream in = mount.read(path)) {
            return in.readAllBytes();
        }
    }

    /**
     * Writes text as UTF-8 through mount.write; the stream is closed before returning, so callers
     * check the file only after the write has ended.
     */
    private static void write(String path, String text) throws Exception {
        try (OutputStream out = mount.write(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void sessionIsOpenAndStatFindsRootButNotMissingPaths() throws Exception {
        assertNotNull(connection.sessionId());
        // Expects the server to grant a 30-second lease on the session.
        assertEquals(30, connection.leaseSeconds());
        assertTrue(connection.foreChannel().maxRequests() >= 1);
        // The empty path names the export root itself.
        assertTrue(mount.stat("").isDirectory());
        // A missing path makes stat throw a typed exception, while exists answers false instead of
        // throwing.
        assertThrows(Nfs4NoSuchFileException.class, () -> mount.stat("no/such/file"));
        assertFalse(mount.exists("nosuch"));
    }

    @Test
    void listsADirectoryOfSeveralEntries() throws Exception {
        // A single mkdirs call creates both list and list/sub.
        mount.mkdirs("list/sub");
        for (int i = 0; i < 5; i++) {
            // File fi holds i bytes, so f0 is empty and f3 is 3 bytes, which is checked below.
            write("list/f" + i, "x".repeat(i));
        }
        List<Nfs4FileInfo> entries = mount.list("list");
        // The names are sorted because the order of the server's listing is not asserted.
        List<String> names = entries.stream().map(Nfs4FileInfo::name).sorted().toList();
        assertEquals(List.of("f0", "f1", "f2", "f3", "f4", "sub"), names);
        Nfs4FileInfo f3 = entries.stream().filter(e -> e.name().equals("f3")).findFirst().orElseThrow();
        assertEquals(3, f3.size());
        // Only the prefix of the owner string is checked; the rest is not fixed by this test.
        assertTrue(f3.owner().startsWith("root"));
        assertTrue(entries.stream().filter(e -> e.name().equals("sub")).findFirst().orElseThrow().isDirectory());
    }

    @Test
    void multiMegabyteFileRoundTripsByteIdentical() throws Exception {
        // 5 MiB plus 123 bytes, so the size is not a multiple of any power-of-two chunk and the
        // last chunk is partial.
        byte[] data = new byte[5 * 1024 * 1024 + 123];
        // The fixed seed 7 gives the same data on every run.
        new Random(7).nextBytes(data);
        try (OutputStream out = mount.write("big.bin")) {
            out.write(data);
        }
        // Compared first with the file on disk in the export folder, then with a read back through
        // NFS.
        assertArrayEquals(data, Files.readAllBytes(export.folder().resolve("big.bin")));
        assertArrayEquals(data, read("big.bin"));
        assertEquals(data.length, mount.stat("big.bin").size());
        // Reading from offset length - 10 starts 10 bytes before the end, so the stream yields
        // exactly the last 10 bytes.
        try (InputStream in = mount.read("big.bin", data.length - 10)) {
            assertArrayEquals(java.util.Arrays.copyOfRange(data, data.length - 10, data.length), in.readAllBytes());
        }
    }

    @Test
    void overwritesAtAnOffsetAndAppends() throws Exception {
        write("edit.txt", "0123456789");
        // Overwrites from offset 4 without cutting the file: "ab" replaces "45", giving
        // 0123ab6789.
        try (OutputStream out = mount.write("edit.txt", 4, false, 0644)) {
            out.write("ab".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("0123ab6789", new String(read("edit.txt"), StandardCharsets.UTF_8));
        // With the flag set to true, the file ends after the written bytes: XY lands at offsets 6
        // and 7 and "89" is dropped, giving 0123abXY.
        try (OutputStream out = mount.write("edit.txt", 6, true, 0644)) {
            out.write("XY".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("0123abXY", new String(read("edit.txt"), StandardCharsets.UTF_8));
        // append writes at the current end, after the 8 bytes left by the previous step.
        try (OutputStream out = mount.append("edit.txt")) {
            out.write("!".getBytes(StandardCharsets.UTF_8));
        }
        // Read straight from disk to confirm the server's file, not just the client's view of it.
        assertEquals("0123abXY!", Files.readString(export.folder().resolve("edit.txt")));
    }

    @Test
    void renamedDirectoryChildrenNoLongerResolveUnderTheOldName() throws Exception {
        mount.mkdirs("ren/a");
        write("ren/a/x.txt", "moved");
        assertTrue(mount.exists("ren/a/x.txt")); // caches ren/a and ren/a/x.txt
        // The old path must miss after the rename even though it was resolved just before, so
        // rename has to drop cached entries under ren/a.
        mount.rename("ren/a", "ren/c");
        assertFalse(mount.exists("ren/a/x.txt"));
        assertEquals("moved", new String(read("ren/c/x.txt"), StandardCharsets.UTF_8));
        assertTrue(Files.exists(export.folder().resolve("ren/c/x.txt")));
    }

    @Test
    void mkdirsDeleteAndNotEmpty() throws Exception {
        // A second mkdirs on the same path must succeed, since existing directories are not an
        // error.
        mount.mkdirs("tree/b/c");
        mount.mkdirs("tree/b/c");
        assertTrue(Files.isDirectory(export.folder().resolve("tree/b/c")));
        write("tree/b/c/f", "f");
        // delete removes only an empty entry; tree/b still holds c/f, so it fails with
        // Nfs4NotEmptyException.
        assertThrows(Nfs4NotEmptyException.class, () -> mount.delete("tree/b"));
        // createExclusive refuses a name that already exists.
        assertThrows(Nfs4FileExistsException.class, () -> mount.createExclusive("tree/b/c/f", 0644));
        // deleteRecursive clears tree and everything beneath it, which the disk check confirms.
        mount.deleteRecursive("tree");
        assertFalse(Files.exists(export.folder().resolve("tree")));
        // Deleting the tree once it is gone reports no such file instead of succeeding.
        assertThrows(Nfs4NoSuchFileException.class, () -> mount.delete("tree"));
    }

    @Test
    void symlinkAndReadlink() throws Exception {
        write("target.txt", "t");
        // The first argument is the new link's name and the second is the target text stored in
        // it.
        mount.symlink("link", "target.txt");
        assertEquals("target.txt", mount.readlink("link"));
        assertTrue(mount.stat("link").isSymbolicLink());
        // Confirms on disk that the target is stored exactly as given, as a relative path.
        assertEquals("target.txt", Files.readSymbolicLink(export.folder().resolve("link")).toString());
    }

    @Test
    void manyConcurrentCallsFinish() throws Exception {
        mount.mkdirs("conc");
        write("conc/f", "abc");
        // 400 calls run on 16 threads, and each clears the cache first, so every stat goes to the
        // server and the calls overlap on the connection's 8 slots.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        try {
            List<Future<Long>> results = new ArrayList<>();
            for (int i = 0; i < 400; i++) {
                results.add(pool.submit(() -> {
                    mount.clearCache();
                    return mount.stat("conc/f").size();
                }));
            }
            for (Future<Long> f : results) {
                assertEquals(3L, f.get());
            }
        } finally {
            // shutdownNow also runs when an assertion fails, so no pool threads are left running.
            pool.shutdownNow();
        }
    }

    @Test
    void callAfterATimedOutCallSucceeds() throws Exception {
        // A separate client with a 1000 ms call timeout, so the timeout below comes quickly and
        // the shared connection is left alone.
        try (Nfs4Client other = new Nfs4Client(Nfs4Config.defaults().port(export.port())
                .rpc(RpcConfig.defaults().callTimeoutMs(1000)))) {
            Nfs4Mount m = other.connect(export.host(), Nfs4Credentials.sys("test", 0, 0, new int[0])).mount("/");
            // SIGSTOP freezes the server process, so the next call gets no reply within the
            // timeout.
            signal("STOP");
            try {
                assertThrows(RpcException.Timeout.class, () -> m.stat(""));
            } finally {
                // Resumed in finally, so the server runs again even if the assertion fails, which
                // the other tests need.
                signal("CONT");
            }
            // The same mount must work again after a timed-out call on its connection.
            assertTrue(m.stat("").isDirectory());
        }
    }

    /**
     * Sends the named signal to the server process with the kill command and requires exit status
     * 0.
     */
    private static void signal(String name) throws Exception {
        assertEquals(0, new ProcessBuilder("kill", "-" + name, Long.toString(export.pid())).start().waitFor());
    }
}
