package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sftp:// client, reached through Common.getClient as tasks reach it, against SftpPeer. */
class SFTPSynergyClientTest {

    static byte[] bytes(int n) {
        // The Random is seeded with n, so a given size always gives the same bytes.
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    static byte[] get(GenericClient c, String path, long start, long end) throws Exception {
        // try-with-resources closes the download stream after it has been read to its end.
        try (InputStream in = c.download(path, start, end, true)) {
            return in.readAllBytes();
        }
    }

    static void put(GenericClient c, String path, long start, boolean truncate, byte[] b) throws Exception {
        // Close is called after the write so the upload handle is released before the test reads
        // the file on the server side.
        OutputStream out = c.upload(path, start, truncate, true);
        out.write(b);
        out.close();
    }

    @Test
    void passwordLoginListTransferRenameDelete() throws Exception {
        SftpPeer peer = SftpPeer.start();
        // The URL has a file path; the client is chosen by its scheme.
        GenericClient c = Common.getClient(peer.url() + "in/a.bin", "test", new Vector());
        assertTrue(c instanceof SFTPClient);
        c.login(SftpPeer.USER, SftpPeer.PASSWORD, "test");
        try {
            // Login records the server's identification, the host key with its SHA256 fingerprint,
            // and the key exchange and cipher in use.
            assertTrue(c.getConfig("sftp_server_info", "").startsWith("SSH-2.0-"), c.getConfig("sftp_server_info", ""));
            assertTrue(c.getConfig("sftp_host_key", "").contains(" SHA256:"), c.getConfig("sftp_host_key", ""));
            assertFalse(c.getConfig("sftp_kex", "").isEmpty());
            assertFalse(c.getConfig("sftp_cipher", "").isEmpty());

            assertTrue(c.makedirs("/pw/sub/"));
            // 3*1024*1024 is 96 times 32768, so this size ends 17 bytes past a write-chunk
            // boundary.
            byte[] data = bytes(3 * 1024 * 1024 + 17);
            put(c, "/pw/sub/a.bin", 0, true, data);
            assertArrayEquals(data, Files.readAllBytes(peer.root().resolve("pw/sub/a.bin")));
            assertArrayEquals(data, get(c, "/pw/sub/a.bin", 0, -1));
            // The range end is exclusive: (1000, 5000) gives 4000 bytes.
            assertArrayEquals(Arrays.copyOfRange(data, 1000, 5000), get(c, "/pw/sub/a.bin", 1000, 5000));

            // resume: cut at 10 bytes and write the rest from there
            put(c, "/pw/sub/a.bin", 10, true, Arrays.copyOfRange(data, 10, 20));
            // The first 10 bytes stay, the next 10 are rewritten, and everything after them is
            // gone, so the file is exactly 20 bytes.
            assertArrayEquals(Arrays.copyOfRange(data, 0, 20), Files.readAllBytes(peer.root().resolve("pw/sub/a.bin")));

            Vector list = c.list("/pw/sub/", new Vector());
            assertEquals(1, list.size());
            Properties item = (Properties) list.get(0);
            assertEquals("a.bin", item.getProperty("name"));
            assertEquals("FILE", item.getProperty("type"));
            assertEquals("20", item.getProperty("size"));
            assertEquals("/pw/sub/a.bin", new VRL(item.getProperty("url")).getPath());
            assertEquals("DIR", c.stat("/pw/sub/").getProperty("type"));

            assertTrue(c.mdtm("/pw/sub/a.bin", 1_500_000_000_000L));
            assertEquals(1_500_000_000_000L, Files.getLastModifiedTime(peer.root().resolve("pw/sub/a.bin")).toMillis());

            put(c, "/pw/b.bin", 0, true, bytes(5));
            // The two-argument rename refuses to replace an existing target; with overwrite true
            // it replaces b.bin.
            assertFalse(c.rename("/pw/sub/a.bin", "/pw/b.bin"));
            assertTrue(c.rename("/pw/sub/a.bin", "/pw/b.bin", true));
            assertArrayEquals(Arrays.copyOfRange(data, 0, 20), Files.readAllBytes(peer.root().resolve("pw/b.bin")));
            assertNull(c.stat("/pw/sub/a.bin"));

            // The whole pw tree, sub folder included, goes in one call; a second delete finds
            // nothing and gives false.
            assertTrue(c.delete("/pw/"));
            assertFalse(Files.exists(peer.root().resolve("pw")));
            assertFalse(c.delete("/pw/"));
        } finally {
            c.logout();
        }
    }

    @Test
    void keyLogin() throws Exception {
        SftpPeer peer = SftpPeer.start();
        Files.writeString(peer.root().resolve("key.txt"), "by key");
        GenericClient c = Common.getClient("sftp://127.0.0.1:" + peer.port() + "/", "test", null);
        c.setConfig("ssh_private_key", peer.keyFile().toString());
        c.setConfig("ssh_private_key_pass", SftpPeer.KEY_PASS);
        // The password is empty, so only the key can log this user in.
        c.login(SftpPeer.USER, "", "test");
        try {
            assertArrayEquals("by key".getBytes(), get(c, "/key.txt", 0, -1));
        } finally {
            c.logout();
        }
    }

    @Test
    void refusedLogins() throws Exception {
        SftpPeer peer = SftpPeer.start();
        GenericClient c = Common.getClient(peer.url(), "test", null);
        // A wrong password with no key configured is refused.
        assertThrows(Exception.class, () -> c.login(SftpPeer.USER, "wrong", "test"));
        // the key with a wrong passphrase, and no password, fails too
        c.setConfig("ssh_private_key", peer.keyFile().toString());
        c.setConfig("ssh_private_key_pass", "not the passphrase");
        assertThrows(Exception.class, () -> c.login(SftpPeer.USER, "", "test"));
    }

    @Test
    void hostKeyNotInTheConfiguredKnownHostsIsRefused(@TempDir Path dir) throws Exception {
        SftpPeer peer = SftpPeer.start();
        GenericClient c = Common.getClient(peer.url(), "test", null);
        c.setConfig("verifyHost", "true");
        // With checking on and an empty known-hosts file, no host key can match, so login throws.
        c.setConfig("knownHostFile", Files.writeString(dir.resolve("known_hosts"), "").toString());
        assertThrows(Exception.class, () -> c.login(SftpPeer.USER, SftpPeer.PASSWORD, "test"));
    }
}
