/*
 * Mounts a temp src folder through CrushFuseJNR on a background thread, then drives the mount with
 * real ls, cat, cp and rm and checks each effect on the backing folder. The test waits until the
 * mount point appears in /proc/mounts or the mount thread reports a failure. The finally block
 * always runs fusermount -u and removes the mount point. The final assertion expects the mount
 * thread to have ended once the volume is unmounted.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CrushFuseJNR mounting a file:// folder at its fixed mount point (/tmp/ + volume name, which the
 * mount makes); the mount is used with ls, cat, cp and rm and taken down with fusermount -u.
 * Needs /dev/fuse, Debian fuse and libfuse2, and root.
 */
class CrushFuseJNRTest {

    /**
     * Seeded with n, so the content is the same for a given size on every run.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * Stderr goes to the test's stderr, and stdout is read fully before waiting. The call fails if
     * the command takes over 30 s or exits nonzero.
     */
    static byte[] run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), String.join(" ", cmd));
        assertEquals(0, p.exitValue(), String.join(" ", cmd));
        return out;
    }

    static String ls(Path p) throws Exception {
        return new String(run("ls", "-1", p.toString()));
    }

    @Test
    void mountFileFolder(@TempDir Path dir) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/sub"));
        Files.writeString(dir.resolve("src/a.txt"), "hello");
        Files.write(src.resolve("b.bin"), bytes(200_000));
        Path local = Files.write(dir.resolve("c.bin"), bytes(300_001));
        // The pid in the volume name keeps concurrent test JVMs from sharing a /tmp mount point.
        String volname = "crushfuse-test-" + ProcessHandle.current().pid();
        Path mnt = Path.of("/tmp", volname);

        CrushFuseJNR fs = new CrushFuseJNR(false, "file://" + dir.resolve("src") + "/", volname, false);
        // A one-element array lets the lambda pass a mount failure back to the test thread.
        Throwable[] failed = { null };
        Thread t = new Thread(() -> {
            try {
                fs.mount();
            } catch (Throwable e) {
                failed[0] = e;
            }
        }, "fuse-mount");
        t.setDaemon(true);
        t.start();
        try {
            // Waits up to 100 × 200 ms, about 20 s. Mount points in /proc/mounts are surrounded by
            // spaces, which keeps a longer path from matching. The wait stops early if mount()
            // threw.
            for (int x = 0; x < 100 && !Files.readString(Path.of("/proc/mounts")).contains(" " + mnt + " ") && failed[0] == null; x++)
                Thread.sleep(200);
            assertTrue(Files.readString(Path.of("/proc/mounts")).contains(" " + mnt + " "), "not mounted: " + failed[0]);

            assertEquals(ls(dir.resolve("src")), ls(mnt));
            assertEquals(ls(src), ls(mnt.resolve("sub")));
            assertArrayEquals(Files.readAllBytes(src.resolve("b.bin")), run("cat", mnt.resolve("sub/b.bin").toString()));
            // The modification time must come through the mount to the millisecond.
            assertEquals(Files.getLastModifiedTime(src.resolve("b.bin")).toMillis(), Files.getLastModifiedTime(mnt.resolve("sub/b.bin")).toMillis());

            // A 300,001-byte write through the mount must land byte for byte in the backing
            // folder.
            run("cp", local.toString(), mnt.resolve("c.bin").toString());
            assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(dir.resolve("src/c.bin")));
            assertEquals(ls(dir.resolve("src")), ls(mnt));

            run("rm", mnt.resolve("a.txt").toString());
            assertFalse(Files.exists(dir.resolve("src/a.txt")));
            assertEquals(ls(dir.resolve("src")), ls(mnt));
        } finally {
            // Runs even when an assertion failed. It waits up to 30 s and does not check the exit
            // status.
            new ProcessBuilder("fusermount", "-u", mnt.toString()).inheritIO().start().waitFor(30, TimeUnit.SECONDS);
            t.join(10_000);
            // The mount created this directory, so the test removes it.
            Files.deleteIfExists(mnt);
        }
        assertFalse(t.isAlive());
    }
}
