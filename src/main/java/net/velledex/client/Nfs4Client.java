package net.velledex.client;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.velledex.proto.Verifier;

/**
 * The entry point of the library: one client identity (owner id and boot verifier) from which
 * sessions to NFSv4.1 servers are opened.
 *
 * <pre>{@code
 * try (Nfs4Client client = new Nfs4Client(Nfs4Config.defaults())) {
 *     Nfs4Mount mount = client.connect("server", Nfs4Credentials.sys("host", 1000, 1000, new int[0])).mount("/");
 *     List<String> names = mount.listNames("");
 * }
 * }</pre>
 */
public final class Nfs4Client implements Closeable {
    private final Nfs4Config config;
    private final String ownerId;
    /**
     * The "boot" of every client in this JVM: clients of one owner id share the server's client
     * record instead of each looking like a restart of the other.
     */
    private static final Verifier BOOT_VERIFIER = Verifier.ofBootTime(System.currentTimeMillis());
    /** One lock per given owner id: its sessions are created and destroyed one at a time. */
    private static final Map<String, Object> OWNER_LOCKS = new ConcurrentHashMap<>();
    private final Object ownerLock;
    private final Set<Nfs4Connection> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public Nfs4Client(Nfs4Config config) {
        this.config = config;
        // The generated id ends in a random UUID, so two clients without a configured id never
        // share an owner.
        this.ownerId = config.clientOwnerId() != null ? config.clientOwnerId()
                : "velledex/" + localHostName() + "/" + UUID.randomUUID();
        // Only a configured id takes its lock from the shared map, so clients in this JVM with the
        // same id serialize session setup and teardown. A generated id is unique, so a private
        // lock is enough.
        this.ownerLock = config.clientOwnerId() != null
                ? OWNER_LOCKS.computeIfAbsent(ownerId, k -> new Object()) : new Object();
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // getLocalHost throws UnknownHostException, which is an IOException.
            return "localhost";
        }
    }

    /** Opens a session to {@code host} (on {@link Nfs4Config#port()}) as {@code credentials}. */
    public Nfs4Connection connect(String host, Nfs4Credentials credentials) throws IOException {
        if (closed) {
            throw new IOException("the NFS client is closed");
        }
        Nfs4Connection c;
        synchronized (ownerLock) {
            // forHost and the whole session opening run under the owner lock, the same lock
            // Nfs4Connection.close holds while destroying.
            c = new Nfs4Connection(this, config, host, credentials.forHost(host), ownerId, BOOT_VERIFIER);
        }
        // Added only once opening succeeded; a constructor that throws leaves nothing to track.
        connections.add(c);
        return c;
    }

    Object ownerLock() {
        return ownerLock;
    }

    /** Called by a connection once it has closed. */
    void closed(Nfs4Connection connection) {
        connections.remove(connection);
    }

    /** Closes every connection still open; safe to call again and after they closed. */
    @Override
    public void close() {
        closed = true;
        // Iterates a copy because each close calls closed(), which removes the connection from the
        // set.
        for (Nfs4Connection c : List.copyOf(connections)) {
            c.close();
        }
    }
}
