/*
 * Opens outbound HTTP or HTTPS connections, building a plain socket through Common.getSocket and,
 * for https, a TLS socket on top of it with an optional client keystore and HTTPS hostname
 * checking. The sockets in use are recorded under one lock so closeCurrent, called from another
 * thread, can close them. A generation counter makes any connect started before closeCurrent fail
 * with "cancelled" rather than record its socket. On failure the sockets are dropped and closed,
 * and the exception is replaced by one of the same type whose message carries only host, port, the
 * dmz flag and the original class name.
 */
package tasks.as2v2;

import com.branevik.as2core.compat.LegacyTaskSettings;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.client.Common;
import com.branevik.client.VRL;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class CrushSocketSupplier implements SocketSupplier {

    private final LegacyTaskSettings.Config config;

    /**
     * Guards current_plain, current_tls and generation together, so a check of generation and the
     * recording of sockets happen as one step.
     */
    private final Object lock = new Object();
    /**
     * Sockets of the latest connect that passed remember; current_tls stays null for http and
     * until the TLS socket exists.
     */
    private Socket current_plain = null;
    private Socket current_tls = null;

    // Bumped by closeCurrent so that connects started earlier are treated as cancelled.
    private long generation = 0L;

    public CrushSocketSupplier(LegacyTaskSettings.Config config) {
        this.config = config;
    }

    @Override
    public void closeCurrent() {
        Socket plain;
        Socket tls;
        synchronized (this.lock) {
            // Bumping first means any connect that read the old generation now fails its next
            // remember check instead of recording a socket that nobody would close.
            this.generation++;
            plain = this.current_plain;
            tls = this.current_tls;
            this.current_plain = null;
            this.current_tls = null;
        }
        // Closing happens outside the lock so a slow close does not block connects that are
        // waiting to remember.
        closeQuietly(plain);
        closeQuietly(tls);
    }

    @Override
    public Socket connect(URI url, InetAddress address, int connectTimeoutMillis) throws IOException {
        String scheme = (url != null && url.getScheme() != null) ? url.getScheme().toLowerCase() : "";
        boolean https = scheme.equals("https");
        String host = (url != null && url.getHost() != null) ? url.getHost() : "";
        int port = (url == null) ? -1 : url.getPort();
        if (port <= 0) {
            port = https ? 443 : 80;
        }

        // The raw string goes to Common.getSocket; the boolean from dmzSet is used only to tag
        // error messages.
        String use_dmz = (this.config != null && this.config.useDmz() != null) ? this.config.useDmz() : "false";
        boolean dmz = dmzSet(use_dmz);

        // Negative timeouts become 0, which setSoTimeout treats as no timeout.
        int timeout = (connectTimeoutMillis < 0) ? 0 : connectTimeoutMillis;

        long started_in = 0L;
        Socket sock = null;
        SSLSocket ss = null;
        synchronized (this.lock) {
            // The snapshot is taken before any connect work, so a closeCurrent at any later point
            // is seen by remember.
            started_in = this.generation;
        }

        try {
            // These checks sit inside the try so their exceptions also pass through sanitized;
            // "unsupported scheme" comes out as a plain IOException tagged "IOException".
            if (!https && !scheme.equals("http")) {
                throw new IOException("unsupported scheme");
            }
            if (host.equals("")) {
                throw new UnknownHostException("no host");
            }

            sock = Common.getSocket("HTTP", new VRL(url.toString()), use_dmz, "", timeout);
            if (sock == null) {
                throw new SocketException("no socket");
            }
            // If closeCurrent ran during getSocket, the new socket is never recorded and the catch
            // below closes it.
            if (!remember(started_in, sock, null)) {
                throw new SocketException("cancelled");
            }

            if (!https) {
                return sock;
            }

            LegacyTaskSettings.KeystoreRef k = (this.config == null) ? null : this.config.tlsClientKey();
            ss = Common.getSSLSocket(
                    (k == null) ? null : k.path(),
                    (k == null) ? null : k.password(),
                    (k == null) ? null : k.keyPassword(),
                    false,
                    sock,
                    host,
                    port);
            if (ss == null) {
                throw new SSLException("no TLS socket");
            }
            // Recording the TLS socket before the handshake lets closeCurrent close it while the
            // handshake is still running.
            if (!remember(started_in, sock, ss)) {
                throw new SocketException("cancelled");
            }

            SSLParameters sslp = ss.getSSLParameters();
            // Endpoint identification set to HTTPS makes the handshake check the server
            // certificate against the host name; parameters are only rewritten when not already
            // HTTPS, compared case-insensitively.
            if (sslp.getEndpointIdentificationAlgorithm() == null
                    || !sslp.getEndpointIdentificationAlgorithm().equalsIgnoreCase("HTTPS")) {
                sslp.setEndpointIdentificationAlgorithm("HTTPS");
                ss.setSSLParameters(sslp);
            }
            ss.setUseClientMode(true);
            ss.setSoTimeout(timeout);
            ss.startHandshake();
            // The connect timeout bounds only the handshake; reads on the returned socket have no
            // timeout.
            ss.setSoTimeout(0);
            return ss;
        } catch (IOException e) {
            // Both sockets are closed even when another connect has since replaced the recorded
            // ones.
            forget(sock, ss);
            throw sanitized(e, host, port, dmz);
        } catch (RuntimeException e) {
            forget(sock, ss);
            // A RuntimeException is reported as an IOException carrying only its class name.
            throw new IOException(message(host, port, dmz, e.getClass().getSimpleName()));
        } catch (Error e) {
            forget(sock, ss);
            throw e;
        }
    }

    /**
     * Returns false without recording anything once closeCurrent has moved generation past
     * started_in.
     */
    private boolean remember(long started_in, Socket plain, Socket tls) {
        synchronized (this.lock) {
            if (this.generation != started_in) {
                return false;
            }
            this.current_plain = plain;
            this.current_tls = tls;
            return true;
        }
    }

    private void forget(Socket plain, Socket tls) {
        synchronized (this.lock) {
            // The identity check leaves alone sockets recorded by a later connect; only this
            // call's sockets are cleared.
            if (plain != null && this.current_plain == plain) {
                this.current_plain = null;
                this.current_tls = null;
            }
        }
        closeQuietly(plain);
        closeQuietly(tls);
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Trimmed, case-insensitive: " No " and "" give false, while "true" or any other text gives
     * true.
     */
    static boolean dmzSet(String use_dmz) {
        if (use_dmz == null) {
            return false;
        }
        String s = use_dmz.trim();
        return !(s.equals("")
                || s.equalsIgnoreCase("false")
                || s.equalsIgnoreCase("no")
                || s.equalsIgnoreCase("null"));
    }

    /**
     * For host "h", port 443, dmz on and cause "SSLException" this gives "connect to h:443 via
     * use_dmz failed (SSLException)".
     */
    static String message(String host, int port, boolean dmz, String cause) {
        return "connect to " + host + ":" + port + (dmz ? " via use_dmz" : "") + " failed (" + cause + ")";
    }

    /**
     * Original messages and causes are dropped; ConnectException must be checked before
     * SocketException because it is a subclass of it.
     */
    static IOException sanitized(IOException e, String host, int port, boolean dmz) {
        String name = e.getClass().getSimpleName();
        if (e instanceof SocketTimeoutException) {
            return new SocketTimeoutException(message(host, port, dmz, name));
        }
        if (e instanceof UnknownHostException) {
            return new UnknownHostException(message(host, port, dmz, name));
        }
        if (e instanceof ConnectException) {
            return new ConnectException(message(host, port, dmz, name));
        }
        if (e instanceof SSLException) {
            return new SSLException(message(host, port, dmz, name));
        }
        if (e instanceof SocketException) {
            return new SocketException(message(host, port, dmz, name));
        }
        // Plain IOExceptions wrapping a socket error as text: recover the java.net exception type from the message.
        if (e.getClass() == IOException.class && e.getCause() == null) {
            String m = (e.getMessage() == null) ? "" : e.getMessage();
            // The last marker is used, and the class name ends at the next colon: "Socket Error: x
            // ERROR: java.net.ConnectException: refused" yields "ConnectException".
            int x = m.lastIndexOf(" ERROR: java.net.");
            if (m.startsWith("Socket Error: ") && x >= 0) {
                String rest = m.substring(x + " ERROR: java.net.".length());
                int end = rest.indexOf(':');
                String last = (end < 0) ? rest.trim() : rest.substring(0, end).trim();
                if (last.equals("ConnectException")) {
                    return new ConnectException(message(host, port, dmz, last));
                }
                if (last.equals("SocketException")
                        || last.equals("NoRouteToHostException")
                        || last.equals("BindException")
                        || last.equals("PortUnreachableException")) {
                    return new SocketException(message(host, port, dmz, last));
                }
            }
        }
        // Any other case, including an unlisted java.net name, becomes a plain IOException tagged
        // with the original class name.
        return new IOException(message(host, port, dmz, name));
    }
}
