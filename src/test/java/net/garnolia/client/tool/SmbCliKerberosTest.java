/*
 * Provisions a throw-away Samba AD domain controller in a temp directory once for the class and
 * runs the tool with Kerberos against it. Order matters: provisioning writes smb.conf, which is
 * rewritten before the SPN is added and samba is started. krb5.conf is written last and handed to
 * the child JVM as a system property. Teardown kills samba and every process it had spawned, then
 * deletes the directory.
 */
package net.garnolia.client.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.garnolia.client.SambaPeer;

/**
 * {@code smb3 -k}: Kerberos through JGSS against a Samba AD domain controller provisioned on
 * loopback for this class (KDC on 127.0.0.1:88, its smbd on 127.0.0.1:4445), stopped by pid.
 */
class SmbCliKerberosTest {

    private static final String REALM = "TEST.LAN";
    private static final String ADMIN_PASSWORD = "Passw0rd!x";
    /**
     * The controller's smbd listens here instead of 445; the test passes this port in the UNC
     * path.
     */
    private static final int SMB_PORT = 4445;

    /**
     * Shared between setup, the test and teardown; they stay null if setup fails before assigning
     * them, which teardown checks.
     */
    private static Path dir;
    private static Process samba;

    @BeforeAll
    static void provisionDomainController() throws Exception {
        // Another process's KDC or server on these ports: wait for it to go.
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        // Polls every two seconds for up to three minutes; after the deadline setup goes on
        // regardless.
        while ((SambaPeer.listening(88) || SambaPeer.listening(SMB_PORT))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(2000);
        }
        dir = Files.createTempDirectory("samba-dc-");
        run("samba-tool", "domain", "provision", "--realm=" + REALM, "--domain=TEST", "--server-role=dc",
                "--dns-backend=NONE", "--adminpass=" + ADMIN_PASSWORD, "--host-name=dc1", "--host-ip=127.0.0.1",
                "--targetdir=" + dir, "--option=interfaces=lo", "--option=bind interfaces only=yes");

        Path conf = dir.resolve("etc/smb.conf");
        List<String> lines = new ArrayList<>();
        // The provisioned server services and log file lines are dropped and replaced right after
        // [global], so each setting appears once. The added lines put the file server on SMB_PORT
        // and keep logs, pids and RPC sockets inside dir.
        for (String line : Files.readAllLines(conf)) {
            String setting = line.strip();
            if (setting.startsWith("server services") || setting.startsWith("log file")) {
                continue;
            }
            lines.add(line);
            if (setting.equals("[global]")) {
                lines.addAll(List.of(
                        "server services = s3fs, rpc, kdc, ldap, winbindd",
                        "smb ports = " + SMB_PORT,
                        "disable netbios = yes",
                        "log file = " + dir.resolve("log.%m"),
                        "pid directory = " + dir.resolve("pid"),
                        "ncalrpc dir = " + dir.resolve("ncalrpc")));
            }
        }
        // The data share is appended at the very end, after every section provisioning wrote.
        lines.addAll(List.of("[data]", "path = " + dir.resolve("data"), "read only = no"));
        Files.write(conf, lines);
        for (String sub : new String[] {"data", "pid", "ncalrpc"}) {
            Files.createDirectories(dir.resolve(sub));
        }
        Files.writeString(dir.resolve("data/k.txt"), "k");
        // winbindd keeps its socket under /run/samba, where smbd looks for it.
        Files.createDirectories(Path.of("/run/samba"));
        // Registers cifs/localhost on the controller's machine account, so a ticket can be issued
        // for the name the test connects to.
        run("samba-tool", "spn", "add", "cifs/localhost", "DC1$", "-s", conf.toString());

        // setsid gives samba its own session, and --foreground keeps this Process as the server
        // itself; its output goes to samba.out for the startup error.
        samba = new ProcessBuilder("setsid", "samba", "--foreground", "-s", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("samba.out").toFile()).start();
        long ready = System.currentTimeMillis() + 60_000;
        // Waits up to 60 s, in 200 ms steps, for both the KDC and SMB ports, and stops early if
        // samba exits.
        while (samba.isAlive() && !(SambaPeer.listening(88) && SambaPeer.listening(SMB_PORT))
                && System.currentTimeMillis() < ready) {
            Thread.sleep(200);
        }
        if (!samba.isAlive() || !SambaPeer.listening(SMB_PORT)) {
            throw new IOException("the domain controller did not start: " + Files.readString(dir.resolve("samba.out")));
        }
        Files.writeString(dir.resolve("krb5.conf"), String.join("\n",
                "[libdefaults]",
                "  default_realm = " + REALM,
                "  dns_lookup_kdc = false",
                "  dns_lookup_realm = false",
                "  dns_canonicalize_hostname = false",
                "  rdns = false",
                "[realms]",
                "  " + REALM + " = {",
                "    kdc = 127.0.0.1",
                "  }", ""));
    }

    @AfterAll
    static void stopDomainController() throws IOException {
        if (samba != null) {
            // Descendants are captured before destroy, since once samba exits its children no
            // longer show as its descendants.
            List<ProcessHandle> tree = new ArrayList<>(samba.descendants().toList());
            samba.destroy();
            try {
                // Gives samba 20 s to exit after the polite signal, then kills it.
                samba.onExit().get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                samba.destroyForcibly();
            }
            for (ProcessHandle p : tree) {
                p.destroyForcibly();
            }
        }
        if (dir != null) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes children before their parents; failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    @Test
    void kerberosLogonListsTheShare() {
        // The krb5.conf path must reach the child JVM as a JVM option, and the password goes
        // through SMB3_PASSWORD.
        Cli.Result r = Cli.run(List.of("-Djava.security.krb5.conf=" + dir.resolve("krb5.conf")),
                Map.of("SMB3_PASSWORD", ADMIN_PASSWORD),
                "ls", "//localhost:" + SMB_PORT + "/data", "-k", "-u", "administrator@" + REALM);
        assertEquals(0, r.exit(), r::toString);
        // k.txt is the only file setup wrote into the data share.
        assertEquals("k.txt\n", r.out());
    }

    /**
     * Runs one setup command in dir, appending its output to setup.log. A non-zero exit or a run
     * past 120 s throws with the whole log.
     */
    private static void run(String... command) throws IOException, InterruptedException {
        Path log = dir.resolve("setup.log");
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
        // The || short-circuits, so exitValue is read only after the process has finished.
        if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroyForcibly();
            throw new IOException(String.join(" ", command) + " failed: " + Files.readString(log));
        }
    }
}
