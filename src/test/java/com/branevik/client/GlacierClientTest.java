package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aws.glacier.GlacierEndpoint;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** glacier:// through Common.getClient against the Glacier stand-in on loopback. */
class GlacierClientTest {

    @Test
    void inventory(@TempDir Path root) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(S3Peer.serverContext()));
        GlacierEndpoint endpoint = GlacierEndpoint.start(server, "AKGLACIER", "glacier/secret");
        try {
            endpoint.addArchive("vault1", "docs/a.txt", 1234, new Date(1700000000000L));
            String url = "glacier://AKGLACIER:glacier%2Fsecret@127.0.0.1:" + server.getAddress().getPort() + "/vault1/";
            GenericClient c = Common.getClient(url, "QualaLor7", null);
            assertTrue(c instanceof GlacierClient);
            c.setConfig("acceptAnyCert", "true");
            VRL v = new VRL(url);
            c.login(v.getUsername(), v.getPassword(), "GlacierTask");
            c.list(v.getPath(), new Vector());
            GlacierClient g = (GlacierClient) c;
            assertEquals("vault1", g.getVaultName());
            String job = g.createGetInventoryJob();
            assertEquals("Succeeded", g.getJobStatus(job));
            JSONObject inv = (JSONObject) JSONValue.parse(g.downloadInventory(job));
            assertEquals("docs/a.txt", ((JSONObject) ((java.util.List) inv.get("ArchiveList")).get(0)).get("ArchiveDescription"));

            Properties p = new Properties();
            p.put("size", "1234");
            System.setProperty("branevik.glacier_root", root + "/");
            GlacierClient.writeFs(root + "/", "vault1", null, "//docs/a.txt", p);
            assertEquals("1234", c.stat("/vault1/docs/a.txt").getProperty("size"));

            GenericClient bad = Common.getClient(url.replace("glacier%2Fsecret", "wrong"), "QualaLor7", null);
            bad.setConfig("acceptAnyCert", "true");
            Exception e = assertThrows(Exception.class, () -> bad.login("AKGLACIER", "wrong", "GlacierTask"));
            assertTrue(e.getMessage().contains("403"), e.getMessage());
        } finally {
            endpoint.stop();
            System.clearProperty("branevik.glacier_root");
        }
    }
}
