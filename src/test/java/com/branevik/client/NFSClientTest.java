package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import net.velledex.client.GaneshaPeer;

import org.junit.jupiter.api.Test;

/** NFSClient reached through Common.getClient("nfs://...") against the ganesha export of the NFS tests. */
class NFSClientTest {

    @Test
    void listUploadDownloadDelete() throws Exception {
        // The export's backing folder lets the test check uploaded bytes directly on disk.
        GaneshaPeer.Export export = GaneshaPeer.start();
        GenericClient c = Common.getClient("nfs://0:0@" + export.host() + ":" + export.port() + "/", "QualaLor7", new Vector());
        assertTrue(c instanceof NFSClient);
        Properties prefs = new Properties();
        prefs.put("security", "sys");
        // The client does not need a local port below 1024, which would require root.
        prefs.put("privileged_port", "false");
        prefs.put("timeout", "20000");
        // Settings are applied before login.
        c.setupConfig(prefs, null);
        c.login("0", "0", "test");

        byte[] b = new byte[300000];
        new Random(7).nextBytes(b);
        assertTrue(c.makedirs("/core/d/"));
        // The upload is complete only once the stream is closed, before the backing file is read.
        try (OutputStream out = c.upload("/core/d/f.bin", 0, true, true)) {
            out.write(b);
        }
        assertArrayEquals(b, Files.readAllBytes(export.folder().resolve("core/d/f.bin")));
        Vector list = c.list("/core/d/", new Vector());
        assertEquals(1, list.size());
        assertEquals("f.bin", ((Properties) list.get(0)).getProperty("name"));
        // Listing a file path gives a single entry for that file.
        Vector single = c.list("/core/d/f.bin", new Vector());
        assertEquals(1, single.size());
        String singleUrl = ((Properties) single.get(0)).getProperty("url");
        assertTrue(singleUrl.endsWith("/core/d/f.bin"), singleUrl);
        assertEquals("300000", c.stat("/core/d/f.bin").getProperty("size"));
        try (InputStream in = c.download("/core/d/f.bin", 0, -1, true)) {
            assertArrayEquals(b, in.readAllBytes());
        }
        // The end is exclusive: bytes 1000 to 1999, 1000 in all.
        try (InputStream in = c.download("/core/d/f.bin", 1000, 2000, true)) {
            assertArrayEquals(Arrays.copyOfRange(b, 1000, 2000), in.readAllBytes());
        }
        assertTrue(c.rename("/core/d/f.bin", "/core/d/g.bin"));
        // Deleting /core/ removes the whole tree below it.
        assertTrue(c.delete("/core/"));
        assertNull(c.stat("/core/d/g.bin"));
        c.logout();
    }
}
