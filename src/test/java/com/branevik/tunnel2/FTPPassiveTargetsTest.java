package com.branevik.tunnel2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** PASV and EPSV replies seen on a tunnelled FTP control link open their data targets once. */
class FTPPassiveTargetsTest {

    static void sent(FTPPassiveTargets t, String s) {
        t.sent(s.getBytes(), 0, s.length());
    }

    static void received(FTPPassiveTargets t, String s) {
        t.received(s.getBytes(), 0, s.length());
    }

    @Test
    void passiveRepliesRecordTargets() throws Exception {
        Properties targets = new Properties();
        FTPPassiveTargets t = new FTPPassiveTargets(targets, "tun1:", "127.0.0.1", InetAddress.getByName("127.0.0.1"));
        sent(t, "USER a\r\nPASS b\r\nPASV\r\nLIST\r\nEPSV\r\n");
        received(t, "331 Password required\r\n230-Welcome\r\n227 (1,2,3,4,5,6) inside a multi-line reply\r\n230 Logged in\r\n");
        assertEquals(0, targets.size());
        // split across reads, as a socket delivers it
        received(t, "227 Entering Passive Mode (127,0,0,");
        received(t, "1,200,10).\r\n150 Opening\r\n226 Done\r\n229 Entering Extended Passive Mode (|||50000|)\r\n");
        assertEquals(2, targets.size());
        assertTrue(FTPPassiveTargets.consume(targets, "tun1:127.0.0.1:51210"));
        assertFalse(FTPPassiveTargets.consume(targets, "tun1:127.0.0.1:51210"));
        assertTrue(FTPPassiveTargets.consume(targets, "tun1:127.0.0.1:50000"));

        // a third-party address that is neither the destination nor the peer is not let through
        sent(t, "PASV\r\n");
        received(t, "227 Entering Passive Mode (10,0,0,5,195,80)\r\n");
        assertEquals(0, targets.size());
    }
}
