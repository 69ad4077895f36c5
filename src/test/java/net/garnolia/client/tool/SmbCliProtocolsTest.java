/*
 * Exercises protocol options end to end through Cli against a Samba peer started once for the
 * class: SMB1 commands, port 139, a minimum dialect above a second server's maximum, a share
 * requiring encryption, and DFS links. Failures are expected to exit with 1 and name a status or
 * message on stderr.
 */
package net.garnolia.client.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.garnolia.client.SambaPeer;

/** SMB1, the NetBIOS session service, dialect limits, encryption and DFS, through smb3 against Samba. */
class SmbCliProtocolsTest {

    private static SambaPeer peer;

    @TempDir
    Path local;

    @BeforeAll
    static void startSamba() {
        peer = SambaPeer.start();
    }

    private static void assertOk(Cli.Result r) {
        assertEquals(0, r.exit(), r::toString);
    }

    /**
     * Requires exit code 1 and the given text somewhere in stderr; the whole result is printed if
     * either check fails.
     */
    private static void assertFails(String message, Cli.Result r) {
        assertEquals(1, r.exit(), r::toString);
        assertTrue(r.err().contains(message), r::toString);
    }

    @Test
    void smb1ListsGetsPutsAndEnumeratesShares() throws Exception {
        String share = "//127.0.0.1/share/";
        Cli.Result r = Cli.run("info", share, "--smb1", "-u", peer.user());
        assertOk(r);
        assertTrue(r.out().contains("dialect        SMB 1.0\n"), r::toString);

        r = Cli.run("ls", share, "--smb1", "-u", peer.user());
        assertOk(r);
        assertTrue(r.out().contains("hello.txt\n") && r.out().contains("sub\\\n"), r::toString);

        r = Cli.run("get", share + "hello.txt", "-", "--smb1", "-u", peer.user());
        assertOk(r);
        assertEquals("hello\n", r.out());

        // Seeded so every run uploads the same 300,000 bytes; the upload is compared with the file
        // Samba wrote on disk.
        byte[] data = new byte[300_000];
        new Random(1).nextBytes(data);
        Path source = local.resolve("smb1.bin");
        Files.write(source, data);
        assertOk(Cli.run("put", source.toString(), share + "smb1.bin", "--smb1", "-u", peer.user()));
        assertArrayEquals(data, Files.readAllBytes(peer.shareDir().resolve("smb1.bin")));

        r = Cli.run("shares", "127.0.0.1", "--smb1", "-u", peer.user());
        assertOk(r);
        // (?s) lets . cross newlines, and (.*\n)? forces the share row to start a line, with
        // columns separated by runs of spaces.
        assertTrue(r.out().matches("(?s)(.*\n)?share +disk +throw-away test share\n.*"), r::toString);
    }

    @Test
    void port139UsesTheNetbiosSessionService() {
        // Naming port 139 in the UNC path is what selects the NetBIOS session service.
        Cli.Result r = Cli.run("ls", "//127.0.0.1:139/share", "-u", peer.user());
        assertOk(r);
        assertTrue(r.out().contains("hello.txt\n"), r::toString);
    }

    @Test
    void aMinimumDialectAboveTheServersIsNotSupported() {
        // A second server on 4452 is capped at SMB 2.1. info first confirms it negotiates 2.1,
        // then a minimum of 3.0 must fail with STATUS_NOT_SUPPORTED.
        SambaPeer smb21 = SambaPeer.start(4452, "server max protocol = SMB2_10");
        String share = "//127.0.0.1:" + smb21.port() + "/share";
        Cli.Result r = Cli.run("info", share, "-u", smb21.user());
        assertOk(r);
        assertTrue(r.out().contains("dialect        SMB 2.1\n"), r::toString);

        assertFails("STATUS_NOT_SUPPORTED", Cli.run("ls", share, "--min-dialect", "3.0", "-u", smb21.user()));
    }

    @Test
    void aShareRequiringEncryptionIsEncryptedAndRefusedWithout() {
        // Against the secure share, info must report encryption in force and server-required
        // signing.
        Cli.Result r = Cli.run("info", "//127.0.0.1/secure", "-u", peer.user());
        assertOk(r);
        assertTrue(r.out().contains("encryption     in force on this share\n"), r::toString);
        assertTrue(r.out().contains("signing        required by server\n"), r::toString);

        // Turning encryption off must be refused by the server.
        assertFails("STATUS_ACCESS_DENIED", Cli.run("ls", "//127.0.0.1/secure", "--no-encrypt", "-u", peer.user()));
    }

    @Test
    void aDfsLinkIsFollowedOnlyWithinItsShare() {
        // link2 resolves inside the dfs share, so the file behind it is read.
        Cli.Result r = Cli.run("get", "//127.0.0.1/dfs/link2/r.txt", "-", "-u", peer.user());
        assertOk(r);
        assertEquals("behind the link\n", r.out());

        // link1 points at another share. The error names both paths, written with backslashes, and
        // points to the target share.
        assertFails("\\\\127.0.0.1\\dfs\\link1\\t.txt is a DFS link to \\\\127.0.0.1\\target\\t.txt, which is not on"
                + " this tree connect; open \\\\127.0.0.1\\target directly",
                Cli.run("get", "//127.0.0.1/dfs/link1/t.txt", "-", "-u", peer.user()));
    }
}
