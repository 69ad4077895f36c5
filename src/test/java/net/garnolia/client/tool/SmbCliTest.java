/*
 * Runs each command of the tool through Cli against one Samba peer started for the class. Files
 * are arranged directly in the peer's share folder on disk, and results are checked in the tool's
 * output and on that folder. Each test works in its own subfolder, while hello.txt is read from
 * the share root as provided by the peer. The expected exit codes are 0 for success, 1 with a
 * status on stderr, and 2 for a usage error.
 */
package net.garnolia.client.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.garnolia.client.SambaPeer;

/** Every smb3 command against Samba on 127.0.0.1, run as a user runs it. */
class SmbCliTest {

    private static SambaPeer peer;
    private static Path share;

    @TempDir
    Path local;

    @BeforeAll
    static void startSamba() {
        peer = SambaPeer.start();
        share = peer.shareDir();
    }

    private static String unc(String path) {
        return "//" + peer.host() + "/" + peer.share() + "/" + path;
    }

    private static void assertOk(Cli.Result r) {
        assertEquals(0, r.exit(), r::toString);
    }

    /**
     * Exit code 1 plus the named status on stderr is how the tool reports a server error.
     */
    private static void assertStatus(String status, Cli.Result r) {
        assertEquals(1, r.exit(), r::toString);
        assertTrue(r.err().contains(status), r::toString);
    }

    /**
     * Seeding with the size gives the same content for a given size on every run.
     */
    private static byte[] random(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    void lsListsNamesAndLongFormat() throws Exception {
        Files.createDirectories(share.resolve("ls/dir"));
        Files.writeString(share.resolve("ls/abc.txt"), "abc");

        Cli.Result r = Cli.run("ls", unc("ls"), "-u", peer.user());
        assertOk(r);
        // Compared as sets so listing order does not matter; directories carry a trailing
        // backslash in the short format.
        assertEquals(Set.of("abc.txt", "dir\\"), Set.of(r.out().split("\n")), r::toString);

        r = Cli.run("ls", unc("ls"), "-l", "-u", peer.user());
        assertOk(r);
        // Long format row for a file: a dash, the size 3, a yyyy-MM-dd HH:mm:ss time, then the
        // name.
        assertTrue(r.out().matches("(?s).*-\\s+3\\s+\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\s+abc\\.txt\n.*"), r::toString);
        // Directory rows start with D, and the name has no trailing backslash.
        assertTrue(r.out().matches("(?s).*D\\s+\\d+\\s+\\S+ \\S+\\s+dir\n.*"), r::toString);
    }

    @Test
    void getCopiesAFileByteForByteAndWritesStdout() throws Exception {
        // 5 MiB plus 17 bytes is 5,242,897 bytes, or 5.0000162 MiB, which prints as "5.00 MiB" on
        // stderr.
        byte[] data = random(5 * 1024 * 1024 + 17);
        Files.createDirectories(share.resolve("get"));
        Files.write(share.resolve("get/big.bin"), data);
        Path target = local.resolve("big.bin");

        Cli.Result r = Cli.run("get", unc("get/big.bin"), target.toString(), "-u", peer.user());
        assertOk(r);
        assertArrayEquals(data, Files.readAllBytes(target));
        assertTrue(r.err().contains("5.00 MiB"), r::toString);

        // A target of "-" sends the file to stdout.
        r = Cli.run("get", unc("hello.txt"), "-", "-u", peer.user());
        assertOk(r);
        assertEquals("hello\n", r.out());
    }

    @Test
    void putUploadsAFile() throws Exception {
        byte[] data = random(1024 * 1024 + 3);
        Path source = local.resolve("up.bin");
        Files.write(source, data);
        Files.createDirectories(share.resolve("put"));

        assertOk(Cli.run("put", source.toString(), unc("put/up.bin"), "-u", peer.user()));
        assertArrayEquals(data, Files.readAllBytes(share.resolve("put/up.bin")));
    }

    @Test
    void rmDeletesFilesAndEmptyDirectoriesOnly() throws Exception {
        Files.createDirectories(share.resolve("rm/full/inner"));
        Files.createDirectories(share.resolve("rm/empty"));
        Files.writeString(share.resolve("rm/file.txt"), "x");

        assertOk(Cli.run("rm", unc("rm/file.txt"), "-u", peer.user()));
        assertFalse(Files.exists(share.resolve("rm/file.txt")));
        assertOk(Cli.run("rm", unc("rm/empty"), "-u", peer.user()));
        assertFalse(Files.exists(share.resolve("rm/empty")));

        // rm removes only files and empty directories, so a non-empty one must fail and be left
        // intact.
        assertStatus("STATUS_DIRECTORY_NOT_EMPTY", Cli.run("rm", unc("rm/full"), "-u", peer.user()));
        assertTrue(Files.isDirectory(share.resolve("rm/full/inner")));
    }

    @Test
    void mkdirCreatesMissingParents() {
        // None of mk, a, b or c exists beforehand.
        assertOk(Cli.run("mkdir", unc("mk/a/b/c"), "-u", peer.user()));
        assertTrue(Files.isDirectory(share.resolve("mk/a/b/c")));
    }

    @Test
    void mvRenamesWithinTheShare() throws Exception {
        Files.createDirectories(share.resolve("mv"));
        Files.writeString(share.resolve("mv/old.txt"), "moved");

        assertOk(Cli.run("mv", unc("mv/old.txt"), unc("mv/new.txt"), "-u", peer.user()));
        assertFalse(Files.exists(share.resolve("mv/old.txt")));
        assertEquals("moved", Files.readString(share.resolve("mv/new.txt")));
    }

    @Test
    void statPrintsSizeAndTheFileId() throws Exception {
        Cli.Result r = Cli.run("stat", unc("hello.txt"), "-u", peer.user());
        assertOk(r);
        // The inode comes from the local filesystem; the fileId printed must equal it.
        long inode = (Long) Files.getAttribute(share.resolve("hello.txt"), "unix:ino");
        // hello.txt holds "hello\n", six bytes.
        assertTrue(r.out().contains("size           6 bytes\n"), r::toString);
        assertTrue(r.out().contains("directory      false\n"), r::toString);
        assertTrue(r.out().contains("fileId         " + inode + " ("), r::toString);
    }

    @Test
    void sharesListsTheServersSharesForAUserAndAnonymously() {
        // The same rows must appear for a logged-on user given a backslash host name and for a
        // bare host name without -u.
        for (Cli.Result r : new Cli.Result[] {
                Cli.run("shares", "\\\\" + peer.host(), "-u", peer.user()), Cli.run("shares", peer.host())}) {
            assertOk(r);
            assertTrue(r.out().matches("(?s)(.*\n)?share +disk +throw-away test share\n.*"), r::toString);
            // The IPC$ row must follow a newline, so it cannot be the first line.
            assertTrue(r.out().matches("(?s).*\nIPC\\$ +ipc .*"), r::toString);
        }
    }

    @Test
    void infoDescribesTheConnectionAndVolume() {
        Cli.Result r = Cli.run("info", unc(""), "-u", peer.user());
        assertOk(r);
        // No port in the UNC path, so 445 is expected.
        assertTrue(r.out().contains("server         127.0.0.1:445\n"), r::toString);
        assertTrue(r.out().contains("dialect        SMB 3.1.1\n"), r::toString);
        assertTrue(r.out().contains("signing        required by server\n"), r::toString);
        assertTrue(r.out().contains("guest          no\n"), r::toString);
        assertTrue(r.out().contains("share          \\\\127.0.0.1\\share\n"), r::toString);
    }

    @Test
    void aWrongPasswordIsALogonFailure() {
        // The -p value is expected to be used instead of the password set in SMB3_PASSWORD.
        assertStatus("STATUS_LOGON_FAILURE", Cli.run("ls", unc(""), "-u", peer.user(), "-p", "wrong"));
    }

    @Test
    void aMissingShareIsABadNetworkName() {
        assertStatus("STATUS_BAD_NETWORK_NAME", Cli.run("ls", "//" + peer.host() + "/nosuch", "-u", peer.user()));
    }

    @Test
    void noCommandIsAUsageError() {
        // No arguments at all is a usage error, with exit 2 and the message at the very start of
        // stderr.
        Cli.Result r = Cli.run();
        assertEquals(2, r.exit(), r::toString);
        assertTrue(r.err().startsWith("smb3: no command given\n"), r::toString);
    }
}
