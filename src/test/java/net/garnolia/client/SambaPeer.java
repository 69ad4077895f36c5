package net.garnolia.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test peer: Debian's Samba {@code smbd} on 127.0.0.1, started once per test JVM with a
 * throw-away configuration, shares and tdbsam user under a temp folder, and stopped by pid when
 * the JVM exits. Needs the {@code samba} package and root (to bind 445 and 139).
 *
 * <p>{@link #start()} gives the standard server on ports 445 and 139: user {@value #USER},
 * password {@value #PASSWORD}, shares {@code share} (read-write, guest ok, seeded with
 * {@code hello.txt} and {@code sub/}), {@code secure} (same folder, {@code smb encrypt =
 * required}), {@code dfs} (an msdfs root with {@code link2} to {@code \\127.0.0.1\dfs\real} and
 * {@code link1} to the share {@code target}) and {@code target}. Signing is mandatory, SMB1 (NT1)
 * to SMB 3.1.1 are served. {@link #start(int, String...)} starts another smbd with extra global
 * settings on a port of its own.
 *
 * <p>If a port is held by a server this JVM did not start, start waits for it to be freed.
 */
public final class SambaPeer {

    public static final String HOST = "127.0.0.1";
    public static final String SHARE = "share";
    public static final String USER = "root";
    public static final String PASSWORD = "Secret123";

    private static final long PORT_WAIT_MS = TimeUnit.MINUTES.toMillis(3);
    /**
     * Guarded by the synchronized start; holds at most one peer per port per JVM.
     */
    private static final Map<Integer, SambaPeer> RUNNING = new TreeMap<>();

    private final int port;
    private final Path dir;
    private final Process smbd;

    private SambaPeer(int port, Path dir, Process smbd) {
        this.port = port;
        this.dir = dir;
        this.smbd = smbd;
    }

    /** The standard server on 127.0.0.1:445 (and 139 for the NetBIOS session service). */
    public static SambaPeer start() {
        // Port 139 is added to the same smbd through its smb ports line.
        return start(445, "smb ports = 445 139");
    }

    /**
     * A server on {@code port} whose {@code [global]} section has {@code globalLines} added;
     * started once per port for the test JVM.
     */
    public static synchronized SambaPeer start(int port, String... globalLines) {
        SambaPeer peer = RUNNING.get(port);
        if (peer == null) {
            try {
                peer = launch(port, globalLines);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an unchecked
                // exception.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            RUNNING.put(port, peer);
        }
        return peer;
    }

    public String host() {
        return HOST;
    }

    public int port() {
        return port;
    }

    public String share() {
        return SHARE;
    }

    public String user() {
        return USER;
    }

    public String password() {
        return PASSWORD;
    }

    /** The folder behind the share {@code share} (and {@code secure}). */
    public Path shareDir() {
        return dir.resolve("share");
    }

    /** The folder holding the configuration, state and shares. */
    public Path dir() {
        return dir;
    }

    private static SambaPeer launch(int port, String[] globalLines) throws IOException, InterruptedException {
        Path d = Files.createTempDirectory("samba-peer-" + port + "-");
        for (String sub : new String[] {"lock", "state", "cache", "pid", "private", "ncalrpc", "log",
                "share/sub", "dfsroot/real", "target"}) {
            Files.createDirectories(d.resolve(sub));
        }
        Files.writeString(d.resolve("share/hello.txt"), "hello\n");
        Files.writeString(d.resolve("dfsroot/real/r.txt"), "behind the link\n");
        Files.writeString(d.resolve("target/t.txt"), "on another share\n");
        // smbd treats a symlink named "msdfs:server\share\path" inside an msdfs root as a DFS
        // referral.
        Files.createSymbolicLink(d.resolve("dfsroot/link2"), Path.of("msdfs:" + HOST + "\\dfs\\real"));
        Files.createSymbolicLink(d.resolve("dfsroot/link1"), Path.of("msdfs:" + HOST + "\\target"));

        List<String> conf = new ArrayList<>(List.of(
                "[global]",
                "workgroup = WORKGROUP",
                "netbios name = TESTSRV",
                "server role = standalone server",
                "map to guest = Bad User",
                "interfaces = lo",
                "bind interfaces only = yes",
                "smb ports = " + port,
                "disable netbios = yes",
                "server min protocol = NT1",
                "server signing = mandatory",
                "server smb encrypt = if_required",
                "ntlm auth = ntlmv2-only",
                "host msdfs = yes",
                "load printers = no",
                "printcap name = /dev/null",
                "disable spoolss = yes",
                "log file = " + d.resolve("log/log.%m"),
                "passdb backend = tdbsam:" + d.resolve("private/passdb.tdb")));
        // All state lives under the temp folder.
        for (String sub : new String[] {"lock", "state", "cache", "pid", "ncalrpc"}) {
            conf.add(sub + " directory = " + d.resolve(sub));
        }
        conf.add("private dir = " + d.resolve("private"));
        // Later lines win, so a caller's "smb ports" replaces the one above.
        conf.addAll(List.of(globalLines));
        conf.addAll(List.of(
                "[share]", "path = " + d.resolve("share"), "read only = no", "guest ok = yes",
                "comment = throw-away test share", "force user = root",
                "[secure]", "path = " + d.resolve("share"), "read only = no", "smb encrypt = required",
                "[dfs]", "path = " + d.resolve("dfsroot"), "msdfs root = yes", "guest ok = yes",
                "[target]", "path = " + d.resolve("target"), "guest ok = yes"));
        Path smbConf = d.resolve("smb.conf");
        Files.write(smbConf, conf);

        // -c writes the user into this configuration's tdbsam; -s reads the password twice from
        // stdin.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", smbConf.toString(), "-a", "-s", USER)
                .redirectErrorStream(true).redirectOutput(d.resolve("log/smbpasswd.out").toFile()).start();
        passwd.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives smbpasswd its end of input.
        passwd.getOutputStream().close();
        if (passwd.waitFor() != 0) {
            throw new IOException("smbpasswd failed: " + Files.readString(d.resolve("log/smbpasswd.out")));
        }

        // One three-minute deadline covers waiting for the port and every start attempt.
        long deadline = System.currentTimeMillis() + PORT_WAIT_MS;
        while (true) {
            // Another process's server on the port: wait for it to go rather than fight over it.
            while (listening(port)) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("127.0.0.1:" + port + " stayed busy; no smbd started");
                }
                Thread.sleep(2000);
            }
            // In the foreground the Process is smbd itself, so its exit is seen by isAlive.
            Process smbd = new ProcessBuilder("smbd", "--foreground", "--debug-stdout",
                    "-d", "1", "-s", smbConf.toString())
                    .redirectErrorStream(true).redirectOutput(d.resolve("log/smbd.out").toFile()).start();
            SambaPeer peer = new SambaPeer(port, d, smbd);
            // Each attempt gets up to 30 s to start listening.
            long ready = System.currentTimeMillis() + 30_000;
            while (smbd.isAlive() && !listening(port) && System.currentTimeMillis() < ready) {
                Thread.sleep(100);
            }
            // Both checks, so a server that some other process started on the port meanwhile is
            // not taken for ours.
            if (smbd.isAlive() && listening(port)) {
                Runtime.getRuntime().addShutdownHook(new Thread(peer::stop));
                return peer;
            }
            peer.stop();
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("smbd did not start on 127.0.0.1:" + port + ": "
                        + Files.readString(d.resolve("log/smbd.out")));
            }
        }
    }

    /** Whether something accepts TCP connections on 127.0.0.1:{@code port}. */
    public static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stops smbd and the helpers it spawned (samba-dcerpcd and its workers, which leave smbd's
     * process tree), each by its pid, then removes the folder.
     */
    private void stop() {
        List<ProcessHandle> processes = new ArrayList<>();
        processes.add(smbd.toHandle());
        // Taken before anything is destroyed, while the tree still exists.
        processes.addAll(smbd.descendants().toList());
        // The file names in msg.lock are taken as pids.
        try (Stream<Path> pids = Files.list(dir.resolve("lock/msg.lock"))) {
            pids.forEach(p -> pidOf(p.getFileName().toString()).ifPresent(processes::add));
        } catch (IOException e) {
            // no helper ever registered
        }
        // All are signalled first, then each gets 5 s to exit before being killed, so they stop in
        // parallel.
        for (ProcessHandle p : processes) {
            p.destroy();
        }
        for (ProcessHandle p : processes) {
            try {
                p.onExit().get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                p.destroyForcibly();
            }
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every entry before its parent folder, so folders are empty when
            // deleted.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            // left behind in the temp folder
        }
    }

    /** The live process with that pid, if it runs with this server's configuration. */
    private Optional<ProcessHandle> pidOf(String pid) {
        try {
            String conf = dir.resolve("smb.conf").toString();
            // A pid is used only if its command line names this smb.conf; a reused pid, another
            // peer's process or an unreadable command line is left alone.
            return ProcessHandle.of(Long.parseLong(pid))
                    .filter(p -> p.info().commandLine().map(c -> c.contains(conf)).orElse(false));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
