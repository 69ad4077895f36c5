package net.velledex.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Test peer: nfs-ganesha (Debian {@code nfs-ganesha} + {@code nfs-ganesha-vfs}) serving a temp
 * folder over NFSv4.1 on 127.0.0.1, started in the foreground once per test JVM and stopped by
 * its pid when the JVM exits. It must run as root.
 *
 * <pre>{@code
 * GaneshaPeer.Export e = GaneshaPeer.start();
 * // nfs://e.host():e.port()/ mounts e.folder(); e.exportPath() is its path on the server ("/")
 * }</pre>
 */
public final class GaneshaPeer {

    /**
     * A running export.
     *
     * @param host       the address ganesha listens on, 127.0.0.1
     * @param port       its NFS port (a free port, not 2049)
     * @param exportPath the export's path in the server's namespace, "/"
     * @param folder     the local folder the export serves
     * @param pid        ganesha's process id
     */
    public record Export(String host, int port, String exportPath, Path folder, long pid) {
    }

    /**
     * Cached so that every caller of start() in this JVM shares one ganesha; start() is
     * synchronized to keep it to one.
     */
    private static Export sys;

    private GaneshaPeer() {
    }

    /** The AUTH_SYS export (root not squashed), started on first use. */
    public static synchronized Export start() throws IOException {
        if (sys == null) {
            // The AUTH_SYS export needs no extra configuration or environment.
            sys = launch("sys", "SecType = sys;", "", Map.of());
        }
        return sys;
    }

    /**
     * Starts one ganesha with one export of a new temp folder.
     *
     * @param secType   the EXPORT's SecType line
     * @param extraConf blocks added to the configuration (e.g. NFS_KRB5)
     * @param env       environment added for ganesha (e.g. KRB5_CONFIG)
     */
    static Export launch(String name, String secType, String extraConf, Map<String, String> env) throws IOException {
        // Each launch gets its own folder for configuration, log, pid file, recovery data and the
        // export.
        Path dir = Files.createTempDirectory("ganesha-" + name + "-");
        Path folder = Files.createDirectories(dir.resolve("export"));
        Files.createDirectories(dir.resolve("recov"));
        // A free port keeps this server clear of any system NFS server on 2049.
        int port = freePort();
        // Graceless lets the server take requests without a grace period after start. Pseudo = "/"
        // is why exportPath is "/". secType goes inside the EXPORT block, and extraConf goes at
        // top level.
        String conf = """
            NFS_CORE_PARAM { Protocols = 4; NFS_Port = %d; Bind_addr = 127.0.0.1; Enable_NLM = false;
                             Enable_RQUOTA = false; Enable_UDP = false; Plugins_Dir = "%s"; }
            NFSV4 { Graceless = true; Minor_Versions = 1, 2; RecoveryBackend = fs; RecoveryRoot = "%s";
                    Lease_Lifetime = 30; }
            EXPORT { Export_Id = 1; Path = "%s"; Pseudo = "/"; Access_Type = RW; Squash = No_Root_Squash;
                     %s Protocols = 4; Transports = TCP; FSAL { Name = VFS; } }
            LOG { Default_Log_Level = EVENT; }
            %s
            """.formatted(port, pluginDir(), dir.resolve("recov"), folder, secType, extraConf);
        Path confFile = Files.writeString(dir.resolve("ganesha.conf"), conf);
        Path log = dir.resolve("ganesha.log");
        ProcessBuilder pb = new ProcessBuilder("ganesha.nfsd", "-F", "-L", log.toString(), "-f", confFile.toString(),
                "-p", dir.resolve("ganesha.pid").toString(), "-N", "NIV_EVENT")
                .redirectErrorStream(true).redirectOutput(dir.resolve("ganesha.out").toFile());
        pb.environment().putAll(env);
        Process p = pb.start();
        // Registered before the wait, so the process and its folder are removed at JVM exit even
        // when startup fails below.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(p, dir)));
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls every 100 ms for up to 30 seconds, and fails at once if ganesha exits.
        while (!listening(port)) {
            if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                // Shows the last 15 lines of the log, or nothing if ganesha never wrote one.
                String tail = Files.exists(log) ? String.join("\n", tail(Files.readAllLines(log), 15)) : "";
                throw new IOException("ganesha (" + name + ") did not start on 127.0.0.1:" + port + "; log:\n" + tail);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted waiting for ganesha", e);
            }
        }
        return new Export("127.0.0.1", port, "/", folder, p.pid());
    }

    /** Stops the process by its pid and removes its folder. */
    private static void stop(Process p, Path dir) {
        // A plain destroy first, then a forced one after 10 seconds.
        ProcessHandle.of(p.pid()).ifPresent(ProcessHandle::destroy);
        try {
            if (!p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
        }
        delete(dir);
    }

    /** Removes a temp folder and everything in it, best effort. */
    static void delete(Path dir) {
        try (Stream<Path> all = Files.walk(dir)) {
            // Reverse order deletes contents before their folders.
            all.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // the temp folder is left behind
        }
    }

    private static String pluginDir() throws IOException {
        // The first folder that holds the VFS plugin wins.
        for (String d : List.of("/usr/lib/aarch64-linux-gnu/ganesha", "/usr/lib/x86_64-linux-gnu/ganesha",
                "/usr/lib64/ganesha", "/usr/lib/ganesha")) {
            if (Files.exists(Path.of(d, "libfsalvfs.so"))) {
                return d;
            }
        }
        throw new IOException("libfsalvfs.so not found: install nfs-ganesha-vfs");
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free loopback port; the socket is closed before ganesha binds
        // it.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static boolean listening(int port) {
        try (Socket s = new Socket()) {
            // A 200 ms timeout keeps each probe in the polling loops short.
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static List<String> tail(List<String> lines, int n) {
        // With fewer than n lines, all of them are returned.
        return lines.subList(Math.max(0, lines.size() - n), lines.size());
    }
}
