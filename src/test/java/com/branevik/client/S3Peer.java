package com.branevik.client;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The S3 peer of the tests: npm's s3rver (src/test/s3rver/package.json, installed into
 * target/s3rver on first use) in its own node process on 127.0.0.1 over TLS with a throw-away
 * self-signed certificate, started once per test JVM and stopped by pid. Its keys are
 * S3RVER/S3RVER.
 */
public class S3Peer {
    static final Path DIR = Path.of("target/s3rver").toAbsolutePath();
    static int port = -1;

    static void run(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "setup.log")).start();
        if (!p.waitFor(10, TimeUnit.MINUTES) || p.exitValue() != 0)
            throw new IllegalStateException(String.join(" ", command) + " failed: " + Files.readString(dir.toPath().resolve("setup.log")));
    }

    /** A self-signed certificate for 127.0.0.1/localhost: cert.pem, key.pem and server.p12 (password "test") in target/s3rver. */
    public static synchronized Path certificate() throws Exception {
        Files.createDirectories(DIR);
        if (!Files.exists(DIR.resolve("server.p12"))) {
            run(DIR.toFile(), "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
                    "-days", "7", "-subj", "/CN=localhost", "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost");
            run(DIR.toFile(), "openssl", "pkcs12", "-export", "-in", "cert.pem", "-inkey", "key.pem", "-out", "server.p12", "-passout", "pass:test");
        }
        return DIR;
    }

    /** A server-side TLS context with that certificate. */
    public static SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(certificate().resolve("server.p12").toFile())) {
            ks.load(in, "test".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "test".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** s3://S3RVER:S3RVER@127.0.0.1:port/ of the running peer, started on first use. */
    public static synchronized String url() throws Exception {
        if (port < 0)
            start();
        return "s3://S3RVER:S3RVER@127.0.0.1:" + port + "/";
    }

    static void start() throws Exception {
        certificate();
        Path bin = DIR.resolve("node_modules/s3rver/bin/s3rver.js");
        if (!Files.exists(bin)) {
            for (String f : new String[] { "package.json", "package-lock.json" })
                Files.copy(Path.of("src/test/s3rver", f), DIR.resolve(f), StandardCopyOption.REPLACE_EXISTING);
            run(DIR.toFile(), "npm", "ci", "--no-audit", "--no-fund");
        }
        int p;
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            p = ss.getLocalPort();
        }
        Path data = Files.createTempDirectory("s3rver");
        Process process = new ProcessBuilder("node", "--openssl-legacy-provider", bin.toString(), "-d", data.toString(), "-a", "127.0.0.1", "-p", "" + p,
                "--key", DIR.resolve("key.pem").toString(), "--cert", DIR.resolve("cert.pem").toString(), "--no-vhost-buckets")
                .redirectErrorStream(true).redirectOutput(DIR.resolve("s3rver.log").toFile()).start();
        long pid = process.pid();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy)));
        for (int x = 0; x < 300; x++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", p), 200);
                port = p;
                return;
            } catch (Exception e) {
                if (!process.isAlive())
                    break;
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("s3rver did not start: " + Files.readString(DIR.resolve("s3rver.log")));
    }
}
