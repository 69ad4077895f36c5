package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trust on first use against a local TLS server socket. */
class CertPinStoreTest {

    /** A TLS server on 127.0.0.1 with a fresh self-signed key; it handshakes and holds each connection. */
    static SSLServerSocket server() throws Exception {
        // A fresh 256-bit EC key per call, so each server presents a different key.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        // Self-signed because issuer and subject are the same name. The serial comes from
        // nanoTime. Validity starts a minute in the past and ends a day ahead, so small clock
        // differences cannot make the certificate not yet valid.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        // An in-memory PKCS12 keystore (load with nulls), used only to hand the key and
        // certificate to the KeyManagerFactory under password "p".
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("k", kp.getPrivate(), "p".toCharArray(), new X509Certificate[] { cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(ks, "p".toCharArray());
        SSLContext sc = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents its certificate and does not ask for a
        // client certificate.
        sc.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port; the socket is bound to loopback with a backlog of 5.
        SSLServerSocket ss = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                // Each connection is handshaken, then held in read() until the client closes it.
                // Errors are ignored so the loop keeps accepting until the socket is closed.
                try (Socket s = ss.accept()) {
                    ((SSLSocket) s).startHandshake();
                    s.getInputStream().read();
                } catch (Exception e) {
                }
            }
        });
        // A daemon thread does not keep the JVM alive. Closing ss through the test's
        // try-with-resources ends both accept and the loop.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    static void connect(SSLServerSocket ss) throws Exception {
        // "test" is the label that shows up as the first field of the stored pin entry.
        Socket s = CertPinStore.getSockVRLPinned(new VRL("https://127.0.0.1:" + ss.getLocalPort() + "/"), "test", null, false);
        s.close();
    }

    @Test
    void firstConnectPinsSameKeyPassesNewKeyRefused(@TempDir Path dir) throws Exception {
        System.setProperty("branevik.prefs", dir + "/");
        try (SSLServerSocket a = server(); SSLServerSocket b = server()) {
            // The first connection stores a's key as the pin for 127.0.0.1.
            connect(a);
            String pins = new String(Files.readAllBytes(dir.resolve(CertPinStore.FILE_NAME)), "UTF8");
            assertTrue(pins.contains("test|127.0.0.1|type=key"), pins);
            connect(a);
            // b shares a's host name but not its key, so the stored pin does not match.
            CertPinException e = assertThrows(CertPinException.class, () -> connect(b));
            assertTrue(e.getMessage().startsWith("CertPin:"), e.getMessage());
            // The refused connection left the stored pin unchanged, so a still passes.
            connect(a);
        } finally {
            System.clearProperty("branevik.prefs");
        }
    }
}
