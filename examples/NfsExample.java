/*
 * Mounts an NFS server's root as the current Unix user, lists one directory and reads the first
 * regular file it finds there. The host argument may carry a port, which goes into the client
 * configuration. The user's uid, gid and groups become AUTH_SYS credentials. Control passes from
 * client to connection to mount, and the nested try-with-resources closes the mount before the
 * client.
 */
import java.io.InputStream;
import java.net.InetAddress;

import com.sun.security.auth.module.UnixSystem;

import net.velledex.client.Nfs4Client;
import net.velledex.client.Nfs4Config;
import net.velledex.client.Nfs4Connection;
import net.velledex.client.Nfs4Credentials;
import net.velledex.client.Nfs4FileInfo;
import net.velledex.client.Nfs4Mount;

/**
 * Mounts an NFSv4.1 server's root as the current user (AUTH_SYS), lists a directory and reads the
 * first regular file in it.
 *
 * <pre>java -cp target/classes examples/NfsExample.java nfs-host[:port] /path</pre>
 */
public class NfsExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp <classpath> examples/NfsExample.java nfs-host[:port] /path");
            System.exit(2);
        }
        String host = args[0];
        Nfs4Config config = Nfs4Config.defaults();
        // The last colon splits off the port, so "server:2049" gives port 2049 and host "server";
        // a colon at index 0 is not taken as a port separator.
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            config = config.port(Integer.parseInt(host.substring(colon + 1)));
            host = host.substring(0, colon);
        }
        UnixSystem me = new UnixSystem();
        long[] groups = me.getGroups();
        // getGroups returns longs; each one is narrowed with a cast because the credentials take
        // an int array.
        int[] gids = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            gids[i] = (int) groups[i];
        }
        Nfs4Credentials credentials = Nfs4Credentials.sys(InetAddress.getLocalHost().getHostName(),
                (int) me.getUid(), (int) me.getGid(), gids);

        try (Nfs4Client client = new Nfs4Client(config)) {
            Nfs4Connection connection = client.connect(host, credentials);
            try (Nfs4Mount mount = connection.mount("/")) {
                String dir = args[1];
                Nfs4FileInfo first = null;
                for (Nfs4FileInfo entry : mount.list(dir)) {
                    System.out.printf("%s %12d %s%n", entry.isDirectory() ? "d" : "-", entry.size(), entry.name());
                    // Every entry is printed, but only the first entry that is neither a directory
                    // nor a symbolic link is kept for reading.
                    if (first == null && !entry.isDirectory() && !entry.isSymbolicLink()) {
                        first = entry;
                    }
                }
                if (first != null) {
                    // Trailing slashes are stripped before joining, so "/data//" gives
                    // "/data/name" and "/" gives "/name".
                    String path = dir.replaceAll("/+$", "") + "/" + first.name();
                    try (InputStream in = mount.read(path)) {
                        // readAllBytes holds the whole file in memory before its length is
                        // printed.
                        byte[] data = in.readAllBytes();
                        System.out.println("read " + data.length + " bytes from " + path);
                    }
                }
            }
        }
    }
}
