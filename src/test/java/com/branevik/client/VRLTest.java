package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class VRLTest {

    @Test
    void userPasswordHostPortPath() {
        VRL v = new VRL("ftp://us%40er:p%3Ass%2Fw@host.example:2121/dir/f.txt");
        assertEquals("ftp", v.getProtocol());
        assertEquals("us%40er", v.getUsername());
        assertEquals("p%3Ass%2Fw", v.getPassword());
        assertEquals("us@er", VRL.vrlDecode(v.getUsername()));
        assertEquals("p:ss/w", VRL.vrlDecode(v.getPassword()));
        assertEquals("host.example", v.getHost());
        assertEquals(2121, v.getPort());
        assertEquals("/dir/f.txt", v.getPath());
        assertEquals("f.txt", v.getName());
        assertEquals("ftp://us%40er:********@host.example:2121/dir/f.txt", v.safe());
        assertFalse(v.safe().contains("p%3A"));

        String pass = "p@ss:/w%rd +";
        VRL built = new VRL("sftp://" + VRL.vrlEncode("u") + ":" + VRL.vrlEncode(pass) + "@127.0.0.1/");
        assertEquals(pass, VRL.vrlDecode(built.getPassword()));
        assertEquals("127.0.0.1", built.getHost());

        VRL at = new VRL("ftp://u:p@ss@h/");
        assertEquals("p@ss", at.getPassword());
        assertEquals("h", at.getHost());
    }

    @Test
    void defaultPorts() {
        assertEquals(21, new VRL("ftp://h/").getPort());
        assertEquals(22, new VRL("sftp://h/").getPort());
        assertEquals(80, new VRL("http://h").getPort());
        assertEquals(443, new VRL("HTTPS://h/x").getPort());
        assertEquals(2049, new VRL("nfs://127.0.0.1/").getPort());
        assertEquals(-1, new VRL("memory:///").getPort());
        assertEquals("/", new VRL("http://h").getPath());
    }

    @Test
    void filePathsQueriesAndProfiles() {
        VRL f = new VRL("file:///tmp/in/a b.txt");
        assertEquals("file", f.getProtocol());
        assertEquals("", f.getHost());
        assertEquals("/tmp/in/a b.txt", f.getPath());
        assertNull(f.getUserInfo());
        assertEquals("/tmp/in/", new VRL("file://tmp/in/").getPath());

        assertEquals("/a/b?x=1&y=2", new VRL("https://h:8443/a/b?x=1&y=2").getPath());

        VRL p = new VRL("{connect_start}oauth://id:secret@login.example/?oauth_grant_type=client_credentials&scope=a%20b{connect_end}");
        assertEquals("OAUTH", p.getProtocol().toUpperCase());
        assertEquals("oauth://id:secret@login.example/", p.toString());
        assertEquals("client_credentials", p.getConfig().getProperty("oauth_grant_type"));
        assertEquals("a b", p.getConfig().getProperty("scope"));
        assertEquals(0, new VRL("https://h/a?x=1").getConfig().size());
    }
}
