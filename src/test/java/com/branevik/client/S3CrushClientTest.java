package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** s3:// through Common.getClient against s3rver on loopback (S3Peer). */
class S3CrushClientTest {

    static GenericClient login(String url) throws Exception {
        GenericClient c = Common.getClient(url, "QualaLor7", new Vector());
        c.setConfig("acceptAnyCert", "true");
        VRL v = new VRL(url);
        c.login(v.getUsername(), v.getPassword(), Common.all_but_last(v.getPath()));
        return c;
    }

    static Vector names(GenericClient c, String path) throws Exception {
        Vector names = new Vector();
        for (Object o : c.list(path, new Vector()))
            names.add(((Properties) o).getProperty("name") + ":" + ((Properties) o).getProperty("type") + ":" + ((Properties) o).getProperty("size"));
        Collections.sort(names);
        return names;
    }

    @Test
    void uploadListDownloadDelete() throws Exception {
        String base = S3Peer.url();
        GenericClient c = login(base + "bucket1/in/");
        assertTrue(c instanceof S3CrushClient);
        assertTrue(c.makedirs("/bucket1/in/sub dir/"));
        byte[] b = new byte[300000];
        new Random(1).nextBytes(b);
        String path = "/bucket1/in/sub dir/a+b (1).bin";
        try (OutputStream out = c.upload(path, 0, true, true)) {
            out.write(b);
        }
        assertEquals(new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(b)).toString(16), c.getLastMd5());
        try (OutputStream out = c.upload("/bucket1/in/top.txt", 0, true, true)) {
            out.write("top".getBytes());
        }

        assertEquals("[sub dir:DIR:1, top.txt:FILE:3]", names(c, "/bucket1/in/").toString());
        assertEquals("[a+b (1).bin:FILE:300000]", names(c, "/bucket1/in/sub dir/").toString());
        assertTrue(names(c, "/").contains("bucket1:DIR:1"));
        Properties st = c.stat(path);
        assertEquals("300000", st.getProperty("size"));
        assertEquals(base + "bucket1/in/sub dir/a+b (1).bin", st.getProperty("url"));
        assertEquals("DIR", c.stat("/bucket1/in/sub dir").getProperty("type"));

        try (InputStream in = c.download(path, 0, -1, true)) {
            assertArrayEquals(b, in.readAllBytes());
        }
        try (InputStream in = c.download(path, 1000, 2000, true)) {
            assertArrayEquals(Arrays.copyOfRange(b, 1000, 2000), in.readAllBytes());
        }

        assertTrue(c.delete(path));
        assertNull(c.stat(path));
        assertTrue(((S3CrushClient) c).delete2("/bucket1/in/top.txt"));
        assertNull(c.stat("/bucket1/in/top.txt"));
        // the error the server sends is the message
        Exception e = assertThrows(Exception.class, () -> c.download("/bucket1/in/top.txt", 0, -1, true));
        assertTrue(e.getMessage().contains("404") && e.getMessage().contains("NoSuchKey"), e.getMessage());
        c.logout();
    }

    @Test
    void refusedLogins() throws Exception {
        String base = S3Peer.url();
        Exception e = assertThrows(Exception.class, () -> login(base.replace("S3RVER:S3RVER@", "NOBODY:S3RVER@") + "bucket1/"));
        assertTrue(e.getMessage().contains("403"), e.getMessage());

        // a self-signed server certificate is refused unless acceptAnyCert is set
        GenericClient c = Common.getClient(base + "bucket1/", "QualaLor7", null);
        assertThrows(javax.net.ssl.SSLException.class, () -> c.login("S3RVER", "S3RVER", "/bucket1/"));
    }
}
