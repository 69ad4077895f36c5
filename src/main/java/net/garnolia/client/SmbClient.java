package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The entry point of the library: opens connections and shares with one {@link SmbConfig}.
 *
 * <p>A server is named as {@code host} or {@code host:port} ({@code [v6-address]:port} for an IPv6
 * literal); the port defaults to 445, and 139 selects the NetBIOS session service. A share opened
 * with {@link #openShare} owns its session and connection and releases both when it is closed;
 * {@link #close()} closes every connection this client opened that is still open.
 */
public final class SmbClient implements Closeable {

    private static final int DEFAULT_PORT = 445;

    private final SmbConfig config;
    /**
     * Copy-on-write lets close() iterate while release() removes entries, without a
     * ConcurrentModificationException.
     */
    private final List<SmbConnection> connections = new CopyOnWriteArrayList<>();

    public SmbClient(SmbConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        this.config = config;
    }

    /** Connects to {@code server} and negotiates, ready for {@link SmbConnection#authenticate}. */
    public SmbConnection connect(String server) throws IOException {
        String host = server;
        int port = DEFAULT_PORT;
        int colon = server.lastIndexOf(':');
        // One colon separates a port; a bracketed IPv6 literal may carry one after the bracket.
        if (colon > 0 && (server.indexOf(':') == colon || server.charAt(colon - 1) == ']')) {
            try {
                port = Integer.parseInt(server.substring(colon + 1));
            } catch (NumberFormatException e) {
                // A malformed port is rejected before any connection is made.
                throw new IllegalArgumentException("bad port in " + server);
            }
            host = server.substring(0, colon);
        }
        // The brackets are only for port parsing; the bare IPv6 address is opened.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        SmbConnection connection = SmbConnection.open(host, port, config);
        // A connection is tracked only after open succeeded, so close() never sees a half-opened
        // one.
        connections.add(connection);
        return connection;
    }

    /**
     * Connects to {@code server}, logs on with {@code credentials} and connects the disk share
     * {@code share}. Closing the share logs the session off and closes the connection.
     */
    public SmbDiskShare openShare(String server, String share, SmbCredentials credentials) throws IOException {
        SmbConnection connection = connect(server);
        SmbSession session = null;
        try {
            session = connection.authenticate(credentials);
            SmbDiskShare disk = session.connectShare(share);
            // session is assigned twice, so the lambda needs this effectively final copy.
            SmbSession owned = session;
            // On close the session logs off before its connection is closed and dropped from the
            // list.
            disk.onClosed(() -> {
                owned.close();
                release(connection);
            });
            return disk;
        } catch (IOException | RuntimeException e) {
            // Any failure after connecting logs off a started session and releases the connection
            // before rethrowing, so nothing stays open or tracked.
            if (session != null) {
                session.close();
            }
            release(connection);
            throw e;
        }
    }

    private void release(SmbConnection connection) {
        connections.remove(connection);
        connection.close();
    }

    @Override
    public void close() {
        // Iterates a snapshot, so release() removing entries does not disturb the loop.
        for (SmbConnection connection : connections) {
            release(connection);
        }
    }
}
