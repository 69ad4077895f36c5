/*
 * Runs the NFS client over RPCSEC_GSS with Kerberos. realmAndServer() builds a throwaway realm in
 * a temp folder, starts a KDC on a free local port and then launches an export that accepts krb5,
 * krb5i and krb5p. The tests log in as the user principal from a keytab. One test mounts, reads,
 * uploads and runs overlapping stats at each of the three levels, and the other uses an outdated
 * keytab and expects the login to fail. The realm, the keytabs and the export are set up once and
 * shared by all tests.
 */
package net.velledex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.velledex.rpc.gss.GssConfig;
import net.velledex.rpc.gss.GssService;

/**
 * RPCSEC_GSS with Kerberos against ganesha with NFS_KRB5: an MIT KDC (Debian krb5-kdc,
 * krb5-admin-server) on 127.0.0.1 with a realm made here, principals nfs/localhost and user,
 * keytabs in a temp folder; the client reads its krb5.conf through java.security.krb5.conf.
 */
class Nfs4Krb5Test {
    /**
     * The realm name is used in both config files and in every principal; the user logs in as
     * user@REALM.
     */
    private static final String REALM = "VELLEDEX.TEST";
    private static Path dir;
    private static GaneshaPeer.Export export;

    @BeforeAll
    static void realmAndServer() throws Exception {
        // Holds the config files, the KDC database and the keytabs; a shutdown hook removes it
        // when the JVM exits.
        dir = Files.createTempDirectory("krb5-");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> GaneshaPeer.delete(dir)));
        // One free port serves the KDC over both UDP and TCP, and krb5.conf points clients at it.
        int port = GaneshaPeer.freePort();
        // %1$s is the realm and %2$d the port. DNS lookups and hostname canonicalisation are off,
        // so localhost stays localhost and the KDC comes only from this file. udp_preference_limit
        // = 1 makes clients use TCP for nearly every request.
        Path krb5Conf = Files.writeString(dir.resolve("krb5.conf"), """
            [libdefaults]
              default_realm = %1$s
              dns_lookup_kdc = false
              dns_lookup_realm = false
              rdns = false
              dns_canonicalize_hostname = false
              udp_preference_limit = 1
            [realms]
              %1$s = {
                kdc = 127.0.0.1:%2$d
              }
            [domain_realm]
              localhost = %1$s
            """.formatted(REALM, port));
        // Places the KDC database, stash, ACL and log under dir (%3$s) and limits keys to two AES
        // encryption types.
        Files.writeString(dir.resolve("kdc.conf"), """
            [kdcdefaults]
              kdc_listen = 127.0.0.1:%2$d
              kdc_tcp_listen = 127.0.0.1:%2$d
            [realms]
              %1$s = {
                database_name = %3$s/principal
                key_stash_file = %3$s/stash
                acl_file = %3$s/kadm5.acl
                supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
              }
            [logging]
              kdc = FILE:%3$s/kdc.log
            """.formatted(REALM, port, dir));
        // The Kerberos tools and the KDC read their configs from these variables instead of the
        // system paths.
        Map<String, String> env = Map.of("KRB5_CONFIG", krb5Conf.toString(),
                "KRB5_KDC_PROFILE", dir.resolve("kdc.conf").toString());
        // Creates the realm database with a stash file (-s) and a new master password on each run.
        run(env, "kdb5_util", "create", "-s", "-r", REALM, "-P", "master-" + System.nanoTime());
        // The stale keytab is written first: the next ktadd gives the user a new key.
        for (String q : List.of("addprinc -randkey nfs/localhost", "addprinc -randkey user",
                "ktadd -k " + dir.resolve("nfs.keytab") + " nfs/localhost",
                "ktadd -k " + dir.resolve("stale.keytab") + " user",
                "ktadd -k " + dir.resolve("user.keytab") + " user")) {
            // kadmin.local edits the database directly, so no admin server is needed; any query
            // that fails makes run throw.
            run(env, "kadmin.local", "-r", REALM, "-q", q);
        }
        // -n keeps krb5kdc in the foreground, so p is the KDC process itself and its combined
        // output goes to kdc.out.
        ProcessBuilder kdc = new ProcessBuilder("krb5kdc", "-n").redirectErrorStream(true)
                .redirectOutput(dir.resolve("kdc.out").toFile());
        kdc.environment().putAll(env);
        Process p = kdc.start();
        // Stops the KDC when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(p.pid()).ifPresent(ProcessHandle::destroy)));
        // Polls every 100 ms for up to 15 s until the port accepts connections; if the process
        // exits or the deadline passes, setup fails with the KDC's output.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!GaneshaPeer.listening(port)) {
            if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IOException("krb5kdc did not start: " + Files.readString(dir.resolve("kdc.out")));
            }
            Thread.sleep(100);
        }
        // Set only after the KDC is up, so the client's JDK Kerberos code reads this realm's
        // krb5.conf.
        System.setProperty("java.security.krb5.conf", krb5Conf.toString());

        // The export accepts all three Kerberos levels, and the server uses nfs.keytab for the
        // nfs@localhost service; the server process gets the same krb5.conf through its
        // environment.
        export = GaneshaPeer.launch("krb5", "SecType = krb5, krb5i, krb5p;",
                "NFS_KRB5 { PrincipalName = \"nfs@localhost\"; KeytabPath = \"" + dir.resolve("nfs.keytab")
                        + "\"; Active_krb5 = true; }",
                Map.of("KRB5_CONFIG", krb5Conf.toString(), "KRB5_KTNAME", dir.resolve("nfs.keytab").toString()));
        // Written straight into the export folder, so the tests have a known file to read over
        // NFS.
        Files.writeString(export.folder().resolve("hello.txt"), "hello over kerberos\n");
        // user@REALM maps to no local user, so the export lets anyone create files
        Files.setPosixFilePermissions(export.folder(), PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    /**
     * Runs one command with the Kerberos environment, capturing stdout and stderr together, and
     * throws with that output if the exit code is not zero.
     */
    private static void run(Map<String, String> env, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        // The output is read to the end before waitFor, so a full pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + out);
        }
    }

    /**
     * Builds GSS credentials that log in as user@REALM with the named keytab file in dir.
     */
    private static Nfs4Credentials user(GssService service, String keytab) {
        return Nfs4Credentials.gss(service, GssConfig.keytab("user@" + REALM, dir.resolve(keytab).toString()), null);
    }

    @ParameterizedTest
    @ValueSource(strings = {"krb5", "krb5i", "krb5p"})
    void mountsReadsAndUploadsWithCallsOverlapping(String security) throws Exception {
        try (Nfs4Client client = new Nfs4Client(Nfs4Config.defaults().port(export.port()))) {
            // Connects by the name localhost, which matches the nfs/localhost service principal
            // and the domain_realm entry.
            Nfs4Connection c = client.connect("localhost", user(GssService.fromLabel(security), "user.keytab"));
            try (Nfs4Mount mount = c.mount("/"); InputStream in = mount.read("hello.txt")) {
                assertEquals("hello over kerberos\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // several WRITE chunks and stats in flight at once on several slots
                byte[] data = new byte[3 * 1024 * 1024];
                new Random(3).nextBytes(data);
                try (OutputStream out = mount.write(security + ".bin")) {
                    out.write(data);
                }
                // The uploaded bytes are compared on disk, so the integrity and privacy wrapping
                // at krb5i and krb5p must leave the data intact.
                assertArrayEquals(data, Files.readAllBytes(export.folder().resolve(security + ".bin")));
                ExecutorService pool = Executors.newFixedThreadPool(8);
                List<Future<Long>> sizes = new ArrayList<>();
                // 64 stats run on 8 threads over the same GSS login.
                for (int i = 0; i < 64; i++) {
                    sizes.add(pool.submit(() -> mount.stat(security + ".bin").size()));
                }
                for (Future<Long> size : sizes) {
                    assertEquals(data.length, size.get());
                }
                // The futures were all awaited above, so shutdown only lets the idle threads end.
                pool.shutdown();
            }
        }
    }

    @Test
    void wrongKeytabGivesTheLoginError() {
        try (Nfs4Client client = new Nfs4Client(Nfs4Config.defaults().port(export.port()))) {
            // stale.keytab holds the user's earlier key, which the KDC no longer accepts, so
            // connect fails at login.
            IOException e = assertThrows(IOException.class,
                    () -> client.connect("localhost", user(GssService.PRIVACY, "stale.keytab")));
            // Only the message prefix is checked; the full message is passed as the failure text.
            assertTrue(e.getMessage().startsWith("Kerberos login failed"), e.getMessage());
        }
    }
}
