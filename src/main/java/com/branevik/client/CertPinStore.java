/*
 * Decides whether the certificate a TLS peer presents is accepted, by checking it against a pin
 * kept per scope and host in a text file, and by pinning or renewing that pin as the pin's type
 * allows. verifyOrPin runs the handshake and builds a Peer. Under the shared lock it reloads the
 * file if it changed, then asks evaluate, outside the lock, for a Decision. ACCEPT returns and
 * REFUSE throws, while RECORD and PIN are written only if the pin and the trusted CA set are still
 * the objects the decision was made on. The static pins, other_lines, trusted_cas and file
 * freshness fields are shared state guarded by lock, and write always rewrites the whole file
 * through a temporary file after checking that the file on disk is still the one last read or
 * written.
 */
package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust on first use store for the certificates of TLS links BraneVik dials.
 *
 * The pins live in cert_pins.txt in the prefs directory, one line per scope|host:
 *
 *    scope|host|type=...|exact=...|sha256=...|expires=...|pinned=...|floor=...|fp=...|cert=base64|old=base64@until,...|anchors=base64,...
 *
 * A certificate that a trusted CA vouches for under the name dialed is recorded and accepted. Otherwise the first
 * certificate is pinned, and a different one later is accepted only as the pin's type allows:
 *
 *    builtin  the BraneVik builtin certificate, accepted only exactly
 *    webpki   a renewal signed by a trusted CA that covers the same names
 *    anchor   a renewal signed by the CA certificates captured with the first one, covering the same names
 *    key      a new certificate that keeps the same public key
 *
 * A replaced certificate stays accepted for at most GRACE. trusted_ca lines add CAs that are trusted the way the JVM
 * truststore is. Removing a line lets that host pin again; removing the file resets every host.
 */
public class CertPinStore {

    /**
     * path() appends this directly to the prefs directory property, so that property must end with
     * a path separator, as the "./" default does.
     */
    public static final String FILE_NAME = "cert_pins.txt";

    /**
     * write puts HEADER and HELP at the top of every rewrite, and load skips lines equal to them.
     * If their text is changed, the old copies in existing files no longer match, so they load as
     * ordinary comment lines and are kept next to the new ones.
     */
    static final String HEADER = "#BraneVik certificate pins v2";
    static final String[] HELP = new String[] {
            "#One line per scope|host. Remove a line to let that host pin the next certificate it presents; remove the file to reset every host.",
            "#Change exact=false to exact=true on a line to refuse automatic renewals for that host. fp= may list extra SHA-256 fingerprints to accept exactly.",
            "#A line trusted_ca|label|base64 (a CA certificate's PEM body on one line) trusts that CA for these links the way the JVM truststore is trusted.",
            "#The other fields are kept by BraneVik. A line that cannot be read blocks its host until it is fixed or removed."
    };

    /**
     * Checked only when a key with no entry would be added, so hosts already pinned can still
     * renew when the file is full.
     */
    static final int MAX_ENTRIES = 1000; // most pins the file may hold
    /**
     * parseEntry rejects a line with more old= items than this, and supersede trims the list to
     * this length, so a written line always loads back.
     */
    static final int MAX_OLD = 15; // replaced certificates kept per host
    static final int MAX_ANCHORS = 8; // CA certificates vouching for one host
    static final int MAX_EXTRA = 16; // operator supplied exact fingerprints
    /**
     * Milliseconds; handshake applies it only while the socket's own timeout is zero.
     */
    static final int HANDSHAKE_TIMEOUT = 30000; // used when the socket has no read timeout
    /**
     * Milliseconds per key in logThrottled: at most one message for a key each minute.
     */
    static final long LOG_THROTTLE = 60000;
    /**
     * 7 days in milliseconds, 604800000. An old certificate expiring in 3 days stays accepted
     * until it expires, and one expiring in 30 days stays accepted for 7 days.
     */
    static final long GRACE = 7L * 24 * 60 * 60 * 1000; // how long an old cert keeps working
    /**
     * One hour in milliseconds. A notBefore up to this far in the future is still treated as
     * valid.
     */
    static final long SKEW = 60 * 60 * 1000; // allow for clock skew between machines
    /**
     * defaultTM builds a new default trust manager once the cached one is older than an hour, so
     * changes to the JVM truststore are picked up.
     */
    static final long TRUST_TTL = 60 * 60 * 1000; // how long the default trust manager is cached

    /**
     * Compared as strings against getExtendedKeyUsage entries in renewalProblem. ANY_EKU alone
     * satisfies a renewal only when the pinned certificate also listed it. The two template OIDs
     * are read by template().
     */
    static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    static final String ANY_EKU = "2.5.29.37.0";
    static final String MS_TEMPLATE = "1.3.6.1.4.1.311.21.7";
    static final String MS_TEMPLATE_NAME = "1.3.6.1.4.1.311.20.2";

    /**
     * Written as the type= field. parseEntry accepts only these four strings, so a new type must
     * be added there as well.
     */
    static final String TYPE_BUILTIN = "builtin"; // SPKI of one of our shipped certs
    static final String TYPE_WEBPKI = "webpki"; // chain PKIX trusted at first connect
    static final String TYPE_ANCHOR = "anchor"; // trusted only under its own CA
    static final String TYPE_KEY = "key"; // untrusted: trusts by same SPKI only

    /**
     * ACCEPT and REFUSE never write. RECORD writes but still accepts the certificate if the save
     * fails. PIN refuses the certificate when the save fails, so an unsaved first-use pin never
     * admits a connection.
     */
    static final int ACCEPT = 0;
    static final int RECORD = 1; // rewrite with the decision applied
    static final int PIN = 2; // rewrite, but refuse if that could not be done
    static final int REFUSE = 3;

    /**
     * All patterns are used with matches(), so each must cover the whole string. HOST_OK allows
     * ':' and '%' so IPv6 literals and zone ids pass once normalizeHost strips brackets. It has no
     * uppercase, so callers lower-case first.
     */
    static final Pattern SCOPE_OK = Pattern.compile("[a-z0-9_]{1,32}");
    static final Pattern HOST_OK = Pattern.compile("[a-z0-9._:%-]{1,255}");
    static final Pattern LABEL_OK = Pattern.compile("[a-z0-9._-]{1,64}");
    static final Pattern FINGERPRINT_OK = Pattern.compile("[0-9A-F]{64}");
    static final Pattern NUMBER_OK = Pattern.compile("[0-9]{1,19}");
    /**
     * Allows no whitespace, which is why parseTrustedCA strips whitespace before parseCert sees
     * the value.
     */
    static final Pattern B64_OK = Pattern.compile("[A-Za-z0-9+/]+={0,2}");
    /**
     * Form check for the sha256= and expires= fields. parseEntry validates them but never reads
     * them; the fingerprint is always recomputed from cert=.
     */
    static final Pattern INFO_OK = Pattern.compile("[0-9A-Za-z:.-]{0,80}");
    /**
     * IPV4 accepts octets up to 999; isIpLiteral rejects any above 255. IPV6 only requires a colon
     * and hex, dots and colons, with an optional zone suffix.
     */
    static final Pattern IPV4 = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
    static final Pattern IPV6 = Pattern.compile("[0-9a-f:.]*:[0-9a-f:.]*(%[a-z0-9._-]+)?");

    // Public key fingerprints of the shipped builtin certificates; the bundled keystore
    // adds the key of every certificate it holds.
    static final HashSet<String> builtin_spki = new HashSet<String>(
            Arrays.asList("46D4F4CF296BB788446C495FF26F3A774717E0DE57F8D2B4E4A41A0B267F5A6A",
                    "4F5FA8A3EF7652E9ECF5782E78E7952D036B602221A26BF12561F56CFA158A7E"));

    static {
        try {
            // Adds the SHA-256 of the public key of every certificate in the bundled keystore
            // resource. A missing resource or any load error leaves only the fingerprints listed
            // above.
            InputStream in = CertPinStore.class.getResourceAsStream("/assets/builtin");
            if (in != null) {
                KeyStore ks = KeyStore.getInstance("JKS");
                try {
                    ks.load(in, "branevik".toCharArray());
                } finally {
                    in.close();
                }
                Enumeration aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    Certificate c = ks.getCertificate(aliases.nextElement().toString());
                    if (c != null)
                        builtin_spki.add(sha256(c.getPublicKey().getEncoded()));
                }
            }
        } catch (Exception e) { /* best effort, builtin_spki still has the literal set */ }
    }

    /**
     * One pin as it is loaded from, or written to, one line. The Decision paths never modify an
     * Entry that is in pins; they build a new one with fresh or copy, which lets verifyOrPin
     * detect changes by object identity.
     */
    static class Entry {
        String type = TYPE_KEY;
        boolean exact = false; // never renew in place
        /**
         * Milliseconds when the host was first pinned; kept only for the file.
         */
        long pinned = 0;
        /**
         * Milliseconds. fresh sets it to the first certificate's notBefore and supersede raises it
         * past each replaced certificate's notBefore; renewalProblem refuses a leaf issued before
         * it.
         */
        long floor = 0; // earliest notBefore a renewal may have
        X509Certificate current = null; // null when given by fp only
        String current_fp = null;
        /**
         * Newest first, because supersede inserts at index 0, so trimming from the end drops the
         * oldest.
         */
        Vector old = new Vector(); // Old
        Vector anchors = new Vector(); // X509Certificate
        LinkedHashSet extra = new LinkedHashSet(); // Strings, fingerprints accepted exactly
        /**
         * Set for a line parseEntry could not read, or for a host listed twice; such an entry
         * keeps only type key defaults and its raw_lines.
         */
        boolean unreadable = false; // kept byte for byte, never rewritten
        Vector raw_lines = new Vector(); // Strings, the original lines of an unreadable entry
        /**
         * format returns this unchanged once set, so an entry must not be edited after it is
         * formatted. copy() leaves it null, so a changed copy is always formatted afresh.
         */
        String line = null; // the formatted line, cached once written

        /**
         * Exact acceptance: the current fingerprint, any operator fp= fingerprint, or an old
         * fingerprint whose until is not yet passed (until equal to now still matches). An expired
         * old item only stops matching; it stays in the file until a later supersede drops it.
         */
        boolean matches(String fp, long now) {
            if (fp.equals(current_fp) || extra.contains(fp))
                return true;
            for (int x = 0; x < old.size(); x++) {
                Old o = (Old) old.elementAt(x);
                if (o.fp.equals(fp) && now <= o.until)
                    return true;
            }
            return false;
        }

        /**
         * The lists are new, but the certificates and Old objects are shared with the original.
         * That works because supersede only inserts and removes Old items and never changes one.
         * unreadable, raw_lines and line are not carried over.
         */
        Entry copy() {
            Entry n = new Entry();
            n.type = type;
            n.exact = exact;
            n.pinned = pinned;
            n.floor = floor;
            n.current = current;
            n.current_fp = current_fp;
            n.old.addAll(old);
            n.anchors.addAll(anchors);
            n.extra.addAll(extra);
            return n;
        }
    }

    /**
     * A replaced certificate; until is the millisecond time after which matches no longer accepts
     * it.
     */
    static class Old {
        X509Certificate cert;
        String fp;
        long until;
    }

    /**
     * fp and spki are uppercase hex SHA-256 of the encoded leaf and of its encoded public key.
     * builtin is true when spki is in builtin_spki. auth_type is passed to checkServerTrusted.
     */
    static class Peer {
        X509Certificate[] chain;
        X509Certificate leaf;
        String fp;
        String spki;
        boolean builtin;
        String auth_type;
    }

    /**
     * next is the entry to save for RECORD and PIN and null for ACCEPT and REFUSE. msg is the log
     * text, and it is null for a silent accept.
     */
    static class Decision {
        int action;
        Entry next;
        String msg;

        Decision(int action, Entry next, String msg) {
            this.action = action;
            this.next = next;
            this.msg = msg;
        }
    }

    /**
     * Guards pins, other_lines, trusted_cas, the file_* fields, load and write. Callers copy the
     * references under the lock and use them outside it. That only works because load and the save
     * path install new collections rather than mutating the current ones.
     */
    static final Object lock = new Object();
    static HashMap pins = new HashMap(); // key scope|host -> Entry
    static Vector other_lines = new Vector(); // Strings, comments and unrecognized lines kept verbatim
    static Vector trusted_cas = new Vector(); // X509Certificate, CAs from the trusted_ca lines
    /**
     * Modified time and length of the file at the last successful load or write, -1 when there is
     * none; reloadIfChanged compares them to decide whether to read again.
     */
    static long file_modified = -1;
    static long file_length = -1;
    static boolean file_existed = false;
    /**
     * While set, reloadIfChanged retries the read on every call and verifyOrPin saves nothing.
     */
    static boolean load_failed = false;
    static boolean unkeyed_lines = false; // the file has a line that names no scope and host
    /**
     * write refuses to replace a file whose bytes no longer hash to this.
     */
    static String file_digest = null; // SHA-256 of the bytes the last load/write agreed on

    /**
     * Map from throttle key to the millisecond time it was last logged; cleared wholesale once it
     * holds more than 1000 keys.
     */
    static final HashMap last_logged = new HashMap(); // key -> Long, throttle

    /**
     * Cached by defaultTM, which synchronizes on the class rather than on lock.
     */
    static X509TrustManager default_tm = null; // the JVM default trust manager
    static long default_tm_time = 0;

    /**
     * Entries older than ten minutes are recomputed, and the map is cleared wholesale once it
     * holds more than 100.
     */
    static final HashMap own_names = new HashMap(); // own leaf fp -> Object[]{String[], Long}

    // ---------------------------------------------------------------------
    // Connect checks

    public static Socket getSockVRLPinned(VRL u, String scope, String[] verify_names,
            boolean allow_ca_renewal) throws Exception {
        // A negative port from the VRL gets the protocol's default. Only HTTPS is wrapped in TLS
        // and checked; any other protocol gets the plain connected socket back.
        int port = u.getPort();
        if (u.getProtocol().equalsIgnoreCase("HTTP") && port < 0)
            port = 80;
        if (u.getProtocol().equalsIgnoreCase("HTTPS") && port < 0)
            port = 443;
        if (u.getProtocol().equalsIgnoreCase("FTP") && port < 0)
            port = 21;
        Socket sock = new Socket(u.getHost(), port);
        if (u.getProtocol().equalsIgnoreCase("HTTPS")) {
            try {
                // The pin check does not happen here: verifyOrPin runs the handshake itself
                // afterwards and closes the socket when it refuses. createSocket is called with
                // autoClose true, so closing the TLS socket also closes the plain one.
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[] { new TrustManagerCustom() }, new SecureRandom());
                sock = (SSLSocket) sc.getSocketFactory().createSocket(sock, u.getHost(), port, true);
                Common.configureSSLTLSSocket(sock,
                        System.getProperty("branevik.tls_version_client", Common.DEFAULT_TLS_VERSION));
                ((SSLSocket) sock).setUseClientMode(true);
                // When an IP is dialed, send one of the verify names as SNI.
                String dialed = normalizeHost(u.getHost());
                // SNI is set from a verify name only when an IP literal was dialed; when a name is
                // dialed, SNI is left to the host given to createSocket. With no usable verify
                // name, sniName returns null and nothing is set.
                String sni = dialed != null && isIpLiteral(dialed) ? sniName(verify_names) : null;
                if (sni != null) {
                    SSLParameters sp = ((SSLSocket) sock).getSSLParameters();
                    List server_names = new ArrayList();
                    server_names.add(new SNIHostName(sni));
                    sp.setServerNames(server_names);
                    ((SSLSocket) sock).setSSLParameters(sp);
                }
            } catch (Exception e) {
                // Closes whichever socket exists so a failed setup does not leave the connection
                // open.
                close(sock);
                throw e;
            }
            verifyOrPin(scope, u.getHost(), verify_names, allow_ca_renewal, sock);
        }
        return sock;
    }

    // Checks or pins the certificate of the name dialed, with no extra names and no CA renewals.
    public static void verifyOrPin(String scope, String host, Socket sock) throws IOException {
        verifyOrPin(scope, host, null, false, sock);
    }

    /**
     * Checks the certificate of a connected socket against its pin, pinning or renewing it as allowed.
     *
     * @param scope                the kind of link the pin belongs to
     * @param host                 the host name dialed
     * @param verify_names        extra names a CA valid certificate may be matched by
     * @param allow_ca_renewal     whether a pin may be renewed by a CA signed certificate
     * @param sock                 the connected socket; anything but an SSLSocket is left alone
     * @throws IOException when the certificate is refused; the socket is closed then.
     */
    public static void verifyOrPin(String scope, String host, String[] verify_names,
            boolean allow_ca_renewal, Socket sock) throws IOException {
        // A plain socket is returned without any check, so the caller decides whether TLS is
        // required.
        if (!(sock instanceof SSLSocket))
            return;
        SSLSocket ssl = (SSLSocket) sock;
        // Built from the raw host first so the invalid-scope message still names something; it is
        // rebuilt from the normalized host once that is known.
        String key = scope + "|" + host;
        try {
            // The scope becomes the first field of a file line, so anything outside SCOPE_OK, a
            // '|' for example, would shift the fields.
            if (scope == null || !SCOPE_OK.matcher(scope).matches())
                throw new CertPinException("CertPin:invalid scope " + clean(scope));
            String h = normalizeHost(host);
            if (h == null)
                throw new CertPinException(
                        "CertPin:the host name '" + clean(host) + "' cannot be pinned, connection refused.");
            key = scope + "|" + h;
            // The handshake must finish before getSession returns peer certificates. A failing
            // handshake throws IOException, and the catch below closes the socket.
            handshake(ssl);
            SSLSession session = ssl.getSession();
            Peer p = new Peer();
            p.chain = x509Chain(session.getPeerCertificates());
            if (p.chain == null)
                throw new CertPinException(
                        "CertPin:" + key + " sent no X.509 certificate, connection refused.");
            p.leaf = p.chain[0];
            p.fp = sha256(p.leaf.getEncoded());
            p.spki = sha256(p.leaf.getPublicKey().getEncoded());
            p.builtin = builtin_spki.contains(p.spki);
            p.auth_type = authType(session);
            // Invalid verify names are dropped, duplicates removed, and a leading "*." kept.
            String[] names = normalizeNames(verify_names);

            // The decision is only saved if the pin and the trusted CAs are still the ones it was made on; otherwise it is made again.
            for (int attempt = 0; attempt < 3; attempt++) {
                long now = System.currentTimeMillis();
                Entry e = null;
                Vector cas = null;
                boolean exact = false;
                synchronized (lock) {
                    // Reloading here makes an edit or removal of the file take effect on the next
                    // connection without a restart.
                    reloadIfChanged();
                    e = (Entry) pins.get(key);
                    // An unreadable entry skips the exact test, so even a certificate whose
                    // fingerprint it lists must go through evaluate, which accepts only a CA valid
                    // one.
                    exact = e != null && !e.unreadable && e.matches(p.fp, now);
                    cas = trusted_cas;
                }
                if (exact) { // the certificate is one the pin accepts as is
                    // A pinned certificate past its notAfter is still accepted; only a throttled
                    // warning is logged.
                    if (now > p.leaf.getNotAfter().getTime())
                        logThrottled(key + "|expired",
                                "CertPin:" + key + " still presents its pinned certificate, which expired "
                                        + p.leaf.getNotAfter() + ". It is accepted, but that server should renew it. (sha256 " + p.fp
                                        + ")");
                    return;
                }
                // Runs PKIX validation outside the lock. It reads e but never modifies it.
                Decision d = evaluate(key, h, names, allow_ca_renewal, p, e, cas, now);
                if (d.action == ACCEPT) {
                    if (d.msg != null)
                        logThrottled(key + "|accept", d.msg);
                    return;
                }
                if (d.action == REFUSE) {
                    logThrottled(key, d.msg);
                    throw new CertPinException(d.msg);
                }

                // RECORD and PIN save the new entry; a PIN that cannot be saved is refused.
                String refused = null;
                String note = "";
                boolean changed = false;
                synchronized (lock) {
                    reloadIfChanged();
                    // load builds new Entry objects and write installs a copied map, so a reload
                    // or a save for this key gives a different Entry. A save for another host
                    // keeps this key's Entry object and does not force a retry. A null entry that
                    // is still null counts as unchanged.
                    if (pins.get(key) != e || trusted_cas != cas) {
                        changed = true;
                    } else if (load_failed) {
                        note = " It could not be saved because " + path() + " cannot be read.";
                    } else if (e == null && pins.size() >= MAX_ENTRIES) {
                        note = " It could not be saved because " + path() + " already holds " + MAX_ENTRIES
                                + " pins.";
                    } else if (d.action == PIN && unkeyed_lines) {
                        note = " " + path()
                                + " has a line that names no scope and host, so no new host is pinned until that line is fixed or removed.";
                    } else {
                        // The map is copied and installed only after write succeeds, so when the
                        // save fails, memory still matches the file.
                        HashMap next = new HashMap(pins);
                        next.put(key, d.next);
                        try {
                            write(next, other_lines);
                            pins = next;
                        } catch (Exception ioe) {
                            note = " It could not be saved to " + path() + " (" + ioe + ").";
                        }
                    }
                }
                // Goes round again to re-read the file and re-evaluate against the current pin.
                if (changed)
                    continue; // the pins changed meanwhile, decide again on the new ones
                // A PIN with any note was not saved, so it is refused. A RECORD with a note is
                // accepted and logged with the reason it was not saved.
                if (d.action == PIN && note.length() > 0)
                    refused = "CertPin:the first certificate from " + key
                            + " is refused because it could not be pinned." + note + " (seen sha256 " + p.fp + ")";
                if (refused != null) {
                    logThrottled(key, refused);
                    throw new CertPinException(refused);
                }
                if (note.length() > 0) {
                    logThrottled(key + "|record", d.msg + note + " It is accepted anyway and will be checked again next time.");
                    return;
                }
                // A saved change is logged each time, without throttling.
                Common.log("SERVER", 0, d.msg);
                return;
            }
            // The pins kept changing on every attempt.
            String refused = "CertPin:the pin for " + key
                    + " kept changing while it was being checked, so this connection is refused. The next one is checked again.";
            logThrottled(key, refused);
            throw new CertPinException(refused);
        } catch (IOException e) {
            close(sock);
            throw e;
        } catch (Exception e) {
            close(sock);
            throw new CertPinException("CertPin:certificate check for " + key
                    + " failed, connection refused:" + e);
        }
    }

    // Decides what to do with a certificate its pin does not accept as is
    static Decision evaluate(String key, String h, String[] names, boolean allow_ca_renewal, Peer p, Entry e, Vector cas, long now) {
        // trusted means the chain validates under the JVM truststore or the trusted_ca lines,
        // whatever names it carries. name_ok also requires the leaf's subject alternative names to
        // match the dialed host or one of the verify names.
        boolean trusted = chainTrusted(p.chain, p.auth_type, cas, now);
        boolean name_ok = trusted && (safeHostMatches(p.leaf, h) || matchesAny(p.leaf, names));
        String seen = " (sha256 " + p.fp + ", subject " + subject(p.leaf) + ", issuer "
                + issuer(p.leaf) + ", valid " + day(p.leaf.getNotBefore()) + " to "
                + day(p.leaf.getNotAfter()) + ")";
        String fix = " Remove the " + key + " line from " + path() + " to let it pin the new certificate.";

        // An unreadable entry gets no next entry, so its raw lines are never replaced by a
        // decision.
        if (e != null && e.unreadable) {
            // An unreadable line is never rewritten; only a CA valid certificate gets through.
            if (name_ok)
                return new Decision(ACCEPT, null, "CertPin:the pin line for " + key + " in " + path()
                        + " cannot be read, but this certificate is CA valid for the name dialed, so it is accepted. Fix or remove that line."
                        + seen);
            return new Decision(REFUSE, null, "CertPin:the pin for " + key + " in " + path()
                    + " cannot be read, so " + h + " is refused until that line is fixed or removed." + seen);
        }

        // This branch comes before any type rule, so a CA valid certificate for the name is
        // accepted for every pin type. Even an exact pin accepts it, but without rewriting.
        if (name_ok) { // a trusted CA vouches for this name
            if (e == null)
                return new Decision(RECORD, fresh(TYPE_WEBPKI, p, now, new Vector()),
                        "CertPin:recorded the CA valid certificate of " + key + seen
                                + ". A renewal from a trusted CA that covers the same names is accepted automatically.");
            if (e.exact)
                return new Decision(ACCEPT, null, null); // an exact pin is never rewritten
            // An older certificate is accepted but does not replace the pin
            if (e.current != null && p.leaf.getNotBefore().getTime() < e.current.getNotBefore().getTime())
                return new Decision(ACCEPT, null, null);
            // supersede with TYPE_WEBPKI turns a key, anchor or builtin pin into a webpki pin once
            // a CA valid certificate for the name appears.
            return new Decision(RECORD, supersede(e, p, TYPE_WEBPKI, now),
                    "CertPin:" + key + " presents a CA valid certificate for the name dialed, "
                            + "so it replaces the pinned one." + oldNew(e, p));
        }

        // The type is chosen in this order: builtin for a shipped key; key when CA renewal is off;
        // webpki when the chain is trusted but not for this name; otherwise anchor when
        // captureAnchors finds a usable CA and the leaf has names, else key.
        if (e == null) { // first connect and not CA trusted by name
            Vector anchors = new Vector();
            String type = TYPE_KEY;
            String note = "";
            if (p.builtin) {
                type = TYPE_BUILTIN;
                note = "It is the BraneVik builtin certificate, whose key ships"
                        + " in every install, so from now on only this exact certificate (or one that is CA valid for the name dialed) is accepted.";
            } else if (!allow_ca_renewal) {
                note = "A different certificate is accepted automatically only if it keeps the same key.";
            } else if (trusted) {
                type = TYPE_WEBPKI;
                if (!hasNames(p.leaf))
                    note = "It is signed by a trusted CA but names no host, so a"
                            + " renewal cannot be matched to it and will need this line removed.";
                else
                    note = "It is signed by a trusted CA, so a renewal from a trusted CA that covers the same names is accepted automatically.";
            } else {
                // A one-slot array so captureAnchors can report why it found nothing.
                String[] why = new String[] { null };
                anchors = captureAnchors(p, why);
                // An anchor pin needs subject alternative names, because renewalProblem refuses to
                // renew against a pinned certificate that names no host.
                if (anchors.size() > 0 && hasNames(p.leaf)) {
                    type = TYPE_ANCHOR;
                    note = "It is signed by " + subjects(anchors) + ", which is now trusted"
                            + " for this host, so a renewal from that CA that covers the same names is accepted automatically.";
                } else {
                    anchors = new Vector();
                    note = "It has no CA it can be renewed from ("
                            + (why[0] != null ? why[0] : "the certificate names no host")
                            + "), so a different certificate is accepted"
                            + " automatically only if it keeps the same key.";
                }
            }
            // A PIN, so verifyOrPin refuses this certificate if the pin cannot be saved.
            return new Decision(PIN, fresh(type, p, now, anchors),
                    "CertPin:no trusted CA vouches for the certificate of " + key
                            + " as the name dialed, so it is UNTRUSTED. It has been pinned"
                            + " on first use and is accepted from now on" + seen
                            + ", type " + type + ". " + note);
        }

        // a pinned host presents a certificate its pin does not accept as is
        String refused = "CertPin:the certificate from " + key + " does not match its pin, "
                + "connection refused" + seen + ". Pinned: "
                + (e.current_fp == null ? "fingerprints " + join(e.extra)
                        : "sha256 " + e.current_fp + ", type " + e.type)
                + ". " + "";

        // A builtin key that is not the pinned one is never renewed into the pin, whatever the pin
        // type.
        if (p.builtin)
            return new Decision(REFUSE, null, refused
                    + "It is the BraneVik builtin certificate, which usually means that server's own keystore failed to load. Check that server's log." + fix);
        if (e.exact)
            return new Decision(REFUSE, null, refused
                    + "The line is set to exact=true, so no automatic renewal is allowed." + fix);
        // The entry only has fp= fingerprints, so there is no certificate to compare names, key or
        // template against.
        if (e.current == null)
            return new Decision(REFUSE, null, refused
                    + "The line only lists fixed fingerprints, so there is nothing to renew from." + fix);

        // why stays null only when the type's renewal rule passes; by names what vouched for the
        // renewal in the log message.
        String why = null;
        String by = "";
        if (e.type.equals(TYPE_BUILTIN)) {
            why = "The pin is the BraneVik builtin certificate, which proves no identity, so nothing is renewed from it.";
        } else if (e.type.equals(TYPE_WEBPKI)) {
            if (!allow_ca_renewal)
                why = "CA renewals are not allowed on this kind of link.";
            else if (!trusted)
                why = "It is not signed by a trusted CA.";
            else
                why = renewalProblem(e, p, now, false);
            by = "a trusted CA";
        } else if (e.type.equals(TYPE_ANCHOR)) {
            // Anchors outside their validity period stay in the file but are not used, and when
            // none is left, the host is refused.
            Vector usable = validAnchors(e.anchors, now);
            if (!allow_ca_renewal)
                why = "CA renewals are not allowed on this kind of link.";
            else if (usable.size() == 0)
                why = "The CA pinned for this host (" + subjects(e.anchors) + ") has expired.";
            else if (!anchoredTrusted(p.chain, p.auth_type, usable, now))
                why = "It is not signed by the CA pinned for this host (" + subjects(e.anchors) + ").";
            else
                why = renewalProblem(e, p, now, true);
            by = "the CA pinned for this host (" + subjects(usable) + ")";
        } else { // type key: only the same public key renews
            // A key pin renews only to the same public key. A certificate no newer than the pinned
            // one is accepted without a rewrite. A newer one replaces current through copy rather
            // than supersede, so no Old item is added and floor is unchanged.
            why = sameKeyProblem(e, p, now);
            if (why == null && p.leaf.getNotBefore().getTime() <= e.current.getNotBefore().getTime())
                return new Decision(ACCEPT, null, null);
            if (why == null) {
                Entry n = e.copy();
                n.current = p.leaf;
                n.current_fp = p.fp;
                return new Decision(RECORD, n, "CertPin:" + key
                        + " presents a new certificate with the same key as its pin, "
                        + "so it replaces the pinned one." + oldNew(e, p));
            }
        }
        // supersede keeps the pin's type, so an anchor pin stays an anchor pin.
        if (why == null)
            return new Decision(RECORD, supersede(e, p, e.type, now), "CertPin:" + key
                    + " renewed its certificate. It is accepted because it is signed by " + by
                    + " and covers the same names." + oldNew(e, p));
        return new Decision(REFUSE, null, refused + why + fix);
    }

    /** A pin seeded by the certificate the peer just presented ({@code type} decides how renewals are trusted). */
    static Entry fresh(String type, Peer p, long now, Vector anchors) {
        // The floor starts at the first certificate's notBefore, clamped at 0 for dates before
        // 1970, so a renewal issued earlier than the first pin is refused.
        Entry n = new Entry();
        n.type = type;
        n.pinned = now;
        n.floor = Math.max(0, p.leaf.getNotBefore().getTime());
        n.current = p.leaf;
        n.current_fp = p.fp;
        n.anchors.addAll(anchors);
        return n;
    }

    /**
     * Replaces the current certificate with the new one. The old one stays accepted until its own expiry but at most GRACE from now,
     * and the floor moves past its notBefore so a certificate issued before it is not taken as a renewal.
     */
    static Entry supersede(Entry e, Peer p, String type, long now) {
        Entry n = e.copy();
        // A builtin certificate is not kept as an old certificate, so its fingerprint stops
        // matching as soon as it is replaced.
        if (e.current != null && !isBuiltin(e.current)) {
            Old o = new Old();
            o.cert = e.current;
            o.fp = e.current_fp;
            // Example: now plus GRACE is day 7, and the replaced certificate expires on day 3, so
            // until is day 3; if it expired on day 30, until would be day 7.
            o.until = Math.max(0, Math.min(e.current.getNotAfter().getTime(), now + GRACE));
            n.old.insertElementAt(o, 0);
            // Plus one so a certificate with exactly the replaced one's notBefore is also refused
            // as a possible replay.
            n.floor = Math.max(n.floor, e.current.getNotBefore().getTime() + 1);
        }
        // Walks backwards so a removal does not shift entries not yet visited. Since the newest is
        // at index 0, the index test drops the oldest; with 16 items, index 15 goes.
        for (int x = n.old.size() - 1; x >= 0; x--) { // drop the expired ones and any beyond MAX_OLD
            if (now > ((Old) n.old.elementAt(x)).until || x >= MAX_OLD)
                n.old.removeElementAt(x);
        }
        n.type = type;
        n.current = p.leaf;
        n.current_fp = p.fp;
        return n;
    }

    /** Why a CA signed certificate cannot renew the pin, or null when it can. */
    static String renewalProblem(Entry e, Peer p, long now, boolean anchored) {
        // Checks run in a fixed order, and the first failure is the reason returned. The caller
        // has already refused when e.current is null. Any exception becomes a reason, so a
        // malformed certificate is refused rather than thrown.
        X509Certificate cur = e.current, leaf = p.leaf;
        try {
            if (selfSigned(leaf))
                return "It is self-signed.";
            if (leaf.getBasicConstraints() >= 0)
                return "It is a CA certificate.";

            List cur_eku = cur.getExtendedKeyUsage();
            List new_eku = leaf.getExtendedKeyUsage();
            // With no key purposes, the new certificate passes only if the pinned one had none
            // either. Otherwise it must list server authentication, or list the any purpose while
            // the pinned one did as well.
            if (new_eku == null) {
                if (cur_eku != null)
                    return "It lists no key purposes, but the pinned one did.";
            } else if (!new_eku.contains(SERVER_AUTH) && !(new_eku.contains(ANY_EKU) && cur_eku != null && cur_eku.contains(ANY_EKU)))
                return "It is not issued for TLS servers.";
            // Under a pinned CA, the new purposes must be a subset of the pinned ones and the
            // template string must be equal. A pinned certificate with no template puts no limit
            // on the new one.
            if (anchored) {
                // under a pinned CA a renewal may not gain purposes or change template
                if (cur_eku != null && (new_eku == null || !cur_eku.containsAll(new_eku)))
                    return "It is issued for purposes the pinned one was not (" + new_eku + " against " + cur_eku + ").";
                String cur_template = template(cur);
                if (cur_template != null && !cur_template.equals(template(leaf)))
                    return "It was issued from a different AD certificate template than the pinned one.";
            }
            // notBefore may be up to SKEW ahead of this clock before it is refused.
            if (leaf.getNotBefore().getTime() > now + SKEW)
                return "It is not valid until " + leaf.getNotBefore() + " and this server's clock says "
                        + new Date(now) + ".";
            if (now > leaf.getNotAfter().getTime())
                return "It expired " + leaf.getNotAfter() + ".";
            if (leaf.getNotBefore().getTime() < e.floor)
                return "It was issued " + leaf.getNotBefore()
                        + ", before a certificate this host has already replaced, so it could be a replayed old one.";

            Vector cur_names = sanList(cur);
            if (cur_names == null || cur_names.size() == 0)
                return "The pinned certificate names no host, so there is nothing to renew against.";
            Vector new_names = sanList(leaf);
            if (new_names == null)
                return "It names no host.";
            for (int x = 0; x < cur_names.size(); x++) {
                String name = cur_names.elementAt(x).toString();
                if (!covered(name, new_names))
                    return "It does not cover " + name.substring(name.indexOf(':') + 1)
                            + ", which the pinned one did.";
            }
            return null;
        } catch (Exception ex) {
            return "It could not be checked (" + clean("" + ex) + ").";
        }
    }

    /** Why a certificate cannot renew a key pin, or null when it keeps the same key and is in its validity window. */
    static String sameKeyProblem(Entry e, Peer p, long now) {
        // Compares the SHA-256 of the pinned certificate's public key with the peer's.
        try {
            if (!sha256(e.current.getPublicKey().getEncoded()).equals(p.spki))
                return "It has a new key, and nothing this host trusts vouches for it.";
            if (p.leaf.getBasicConstraints() >= 0)
                return "It is a CA certificate.";
            if (p.leaf.getNotBefore().getTime() > now + SKEW)
                return "It is not valid until " + p.leaf.getNotBefore() + " and this server's clock says "
                        + new Date(now) + ".";
            if (now > p.leaf.getNotAfter().getTime())
                return "It expired " + p.leaf.getNotAfter() + ".";
            return null;
        } catch (Exception ex) {
            return "It could not be checked (" + clean("" + ex) + ").";
        }
    }

    /**
     * Walks the chain from its top end down to index 1, keeping at most MAX_ANCHORS certificates.
     * Each kept one is a currently valid version 3 CA with keyCertSign (when key usage is
     * present), is not the leaf, does not share the leaf's or a builtin key, and validates the
     * whole chain on its own.
     */
    static Vector captureAnchors(Peer p, String[] why) {
        Vector out = new Vector();
        try {
            // A chain of one certificate carries no CA to pin.
            if (p.chain.length < 2) {
                why[0] = "it was sent without a CA chain";
                return out;
            }
            if (selfSigned(p.leaf)) {
                why[0] = "it is self-signed";
                return out;
            }
        } catch (Exception e) {
            why[0] = "it could not be read";
            return out;
        }

        for (int x = p.chain.length - 1; x >= 1 && out.size() < MAX_ANCHORS; x--) {
            X509Certificate c = p.chain[x];
            try {
                if (Arrays.equals(c.getEncoded(), p.leaf.getEncoded()))
                    continue;
                String c_spki = sha256(c.getPublicKey().getEncoded());
                if (c_spki.equals(p.spki) || builtin_spki.contains(c_spki))
                    continue;
                if (c.getVersion() != 3 || c.getBasicConstraints() < 0)
                    continue;
                // Index 5 of the key usage bits is keyCertSign. A usage array too short to hold it
                // counts as not allowing it.
                boolean[] ku = c.getKeyUsage();
                if (ku != null && (ku.length <= 5 || !ku[5]))
                    continue; // keyCertSign
                // Throws for a certificate outside its validity period, and the empty catch skips
                // that certificate.
                c.checkValidity();
                // Keep only a CA the chain actually validates under.
                Vector one = new Vector();
                one.addElement(c);
                // Validated at the current time rather than the time evaluate was given.
                if (anchoredTrusted(p.chain, p.auth_type, one, System.currentTimeMillis()))
                    out.addElement(c);
            } catch (Exception e) {
            }
        }
        if (out.size() == 0)
            why[0] = "none of the CA certificates it was sent with can vouch for it";
        return out;
    }

    /**
     * Keeps anchors whose validity period includes now, both ends inclusive.
     */
    static Vector validAnchors(Vector anchors, long now) {
        Vector out = new Vector();
        for (int x = 0; x < anchors.size(); x++) {
            X509Certificate c = (X509Certificate) anchors.elementAt(x);
            if (now >= c.getNotBefore().getTime() && now <= c.getNotAfter().getTime())
                out.addElement(c);
        }
        return out;
    }

    /** Is the chain PKIX trusted under exactly those CAs? A not yet valid chain is retried allowing SKEW. */
    static boolean anchoredTrusted(X509Certificate[] chain, String auth_type, Vector anchors, long now) {
        try {
            anchoredTM(anchors, null).checkServerTrusted(chain, auth_type);
            return true;
        } catch (Exception e) {
            if (!hasCause(e, CertificateNotYetValidException.class))
                return false;
            try {
                anchoredTM(anchors, new Date(now + SKEW)).checkServerTrusted(chain, auth_type);
                return true;
            } catch (Exception e1) {
                return false;
            }
        }
    }

    /**
     * Builtin certificates are never used as anchors. An empty anchor set makes the
     * PKIXBuilderParameters constructor throw, which callers treat as not trusted. Revocation is
     * not checked, and a null date validates at the current time.
     */
    static X509TrustManager anchoredTM(Vector anchors, Date date) throws Exception {
        HashSet ta = new HashSet();
        for (int x = 0; x < anchors.size(); x++) {
            if (!isBuiltin((X509Certificate) anchors.elementAt(x)))
                ta.add(new TrustAnchor((X509Certificate) anchors.elementAt(x), null));
        }
        // An empty selector puts no constraint on the target certificate.
        PKIXBuilderParameters pb = new PKIXBuilderParameters(ta, new X509CertSelector());
        pb.setRevocationEnabled(false);
        if (date != null)
            pb.setDate(date);
        TrustManagerFactory f = TrustManagerFactory.getInstance("PKIX");
        f.init(new CertPathTrustManagerParameters(pb));
        TrustManager[] tms = f.getTrustManagers();
        for (int x = 0; x < tms.length; x++) {
            if (tms[x] instanceof X509TrustManager)
                return (X509TrustManager) tms[x];
        }
        throw new Exception("no PKIX trust manager");
    }

    /**
     * Is the chain trusted by the JVM truststore or by one of the trusted_ca lines?
     */
    static boolean chainTrusted(X509Certificate[] chain, String auth_type, Vector cas, long now) {
        try {
            X509TrustManager tm = defaultTM();
            try {
                tm.checkServerTrusted(chain, auth_type);
                return true;
            } catch (Exception e) { // a not yet valid chain is retried allowing SKEW
                if (hasCause(e, CertificateNotYetValidException.class) && anchoredTrusted(chain, auth_type,
                        new Vector(Arrays.asList(tm.getAcceptedIssuers())), now))
                    return true;
            }
        } catch (Exception e) {
        }
        // Anchor the chain on the configured trusted_ca lines
        if (cas != null && cas.size() > 0 && anchoredTrusted(chain, auth_type, cas, now))
            return true;
        return false;
    }

    /**
     * tmf.init with a null KeyStore loads the JVM default truststore. The result is cached for
     * TRUST_TTL.
     */
    static synchronized X509TrustManager defaultTM() throws Exception {
        if (default_tm != null && System.currentTimeMillis() - default_tm_time < TRUST_TTL)
            return default_tm;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        TrustManager[] tms = tmf.getTrustManagers();
        for (int x = 0; x < tms.length; x++) {
            if (tms[x] instanceof X509TrustManager) {
                default_tm = (X509TrustManager) tms[x];
                default_tm_time = System.currentTimeMillis();
                return default_tm;
            }
        }
        throw new Exception("no default X509TrustManager");
    }

    /**
     * The DNS names of this side's own certificate on the socket, when that certificate is trusted; empty otherwise.
     * Results are cached per certificate for ten minutes.
     */
    public static String[] ownVerifyNames(Socket client_sock) {
        try {
            if (!(client_sock instanceof SSLSocket))
                return new String[0];
            SSLSession session = ((SSLSocket) client_sock).getSession();
            X509Certificate[] chain = x509Chain(session.getLocalCertificates());
            if (chain == null)
                return new String[0];
            String fp = sha256(chain[0].getEncoded());
            // The cache is checked and filled in separate synchronized blocks, so two threads may
            // compute the same result; the last put wins.
            synchronized (own_names) {
                Object[] cached = (Object[]) own_names.get(fp);
                if (cached != null && System.currentTimeMillis() - ((Long) cached[1]).longValue() < 10L * 60 * 1000)
                    return (String[]) cached[0];
            }
            Vector cas = null;
            synchronized (lock) {
                reloadIfChanged();
                cas = trusted_cas;
            }
            Vector names = new Vector();
            if (chainTrusted(chain, authType(session), cas, System.currentTimeMillis())) {
                Vector sans = sanList(chain[0]);
                for (int x = 0; sans != null && x < sans.size(); x++) {
                    String s = sans.elementAt(x).toString();
                    if (s.startsWith("dns:"))
                        names.addElement(s.substring(4));
                }
            }
            String[] out = normalizeNames((String[]) names.toArray(new String[] {}));
            synchronized (own_names) {
                if (own_names.size() > 100)
                    own_names.clear();
                own_names.put(fp, new Object[] { out, Long.valueOf(System.currentTimeMillis()) });
            }
            return out;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Returns null both for no certificates and for any one that is not X.509, so callers treat
     * the two the same way.
     */
    static X509Certificate[] x509Chain(Certificate[] certs) {
        if (certs == null || certs.length == 0)
            return null;
        X509Certificate[] chain = new X509Certificate[certs.length];
        for (int x = 0; x < certs.length; x++) {
            if (!(certs[x] instanceof X509Certificate))
                return null;
            chain[x] = (X509Certificate) certs[x];
        }
        return chain;
    }

    /** Runs the TLS handshake, with HANDSHAKE_TIMEOUT when the socket has no read timeout. */
    static void handshake(SSLSocket ssl) throws IOException {
        int timeout = ssl.getSoTimeout();
        if (timeout <= 0)
            ssl.setSoTimeout(HANDSHAKE_TIMEOUT);
        try {
            ssl.startHandshake();
        } finally {
            if (timeout <= 0) {
                try {
                    ssl.setSoTimeout(timeout);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * TLS 1.3 suite names do not include a key exchange, so they give "UNKNOWN". Example:
     * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 gives "ECDHE_RSA", the text between the 4-character
     * prefix and "_WITH_".
     */
    static String authType(SSLSession session) {
        String protocol = session.getProtocol(), suite = session.getCipherSuite();
        if (protocol == null || suite == null || protocol.startsWith("TLSv1.3"))
            return "UNKNOWN";
        int with = suite.indexOf("_WITH_");
        if ((!suite.startsWith("TLS_") && !suite.startsWith("SSL_")) || with <= 4)
            return "UNKNOWN";
        return suite.substring(4, with);
    }

    /**
     * Subject alternative name type 7 is an IP address and type 2 a DNS name. An IP host is
     * matched only against IP entries and a name only against DNS entries; the subject common name
     * is never consulted.
     */
    static boolean hostMatches(X509Certificate cert, String host) throws Exception {
        Collection names = cert.getSubjectAlternativeNames();
        if (names == null)
            return false;
        boolean ip = isIpLiteral(host);
        Iterator it = names.iterator();
        while (it.hasNext()) {
            List name = (List) it.next();
            if (name == null || name.size() < 2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String))
                continue;
            int type = ((Integer) name.get(0)).intValue();
            String value = ((String) name.get(1)).trim().toLowerCase(Locale.ROOT);
            if (ip && type == 7 && sameAddress(host, value))
                return true;
            if (!ip && type == 2 && dnsMatches(host, value))
                return true;
        }
        return false;
    }

    /**
     * Any parsing exception counts as no match, so a bad certificate fails the name check instead
     * of aborting it.
     */
    static boolean safeHostMatches(X509Certificate cert, String host) {
        try {
            return host != null && hostMatches(cert, host);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean matchesAny(X509Certificate cert, String[] names) {
        for (int x = 0; names != null && x < names.length; x++) {
            if (safeHostMatches(cert, names[x]))
                return true;
        }
        return false;
    }

    /** Subject alternative names as "dns:.." and "ip:.." tokens */
    static Vector sanList(X509Certificate cert) {
        try {
            Collection names = cert.getSubjectAlternativeNames();
            if (names == null)
                return null;
            Vector out = new Vector();
            Iterator it = names.iterator();
            while (it.hasNext()) {
                List name = (List) it.next();
                if (name == null || name.size() < 2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String))
                    continue;
                int type = ((Integer) name.get(0)).intValue();
                String value = ((String) name.get(1)).trim().toLowerCase(Locale.ROOT);
                if (type == 2) { // Dns
                    // A trailing dot is dropped so "host." and "host" compare equal. A name with
                    // any character outside printable ASCII is left out.
                    if (value.endsWith("."))
                        value = value.substring(0, value.length() - 1);
                    // only names of printable ASCII are kept
                    boolean ascii = value.length() > 0;
                    for (int x = 0; x < value.length(); x++) {
                        if (value.charAt(x) < '!' || value.charAt(x) > '~')
                            ascii = false;
                    }
                    if (ascii && !out.contains("dns:" + value))
                        out.addElement("dns:" + value);
                } else if (type == 7) { // Ip
                    if (isIpLiteral(value)) {
                        // getHostAddress gives one canonical text per address, so ::1 and 0:0::1
                        // become the same token. isIpLiteral first makes sure getByName only
                        // parses a literal.
                        String ip = "ip:" + InetAddress.getByName(value).getHostAddress();
                        if (!out.contains(ip))
                            out.addElement(ip);
                    }
                }
            }
            return out;
        } catch (Exception e) {
        }
        return null;
    }

    static boolean hasNames(X509Certificate cert) {
        Vector names = sanList(cert);
        return names != null && names.size() > 0;
    }

    /**
     * Is the pinned {@code name} still covered by the new SAN list?
     * An exact DNS name is also covered by a new wildcard that matches it; a wildcard or IP only by the same token.
     */
    static boolean covered(String name, Vector new_names) {
        if (new_names.contains(name))
            return true;
        if (!name.startsWith("dns:"))
            return false;
        String dns = name.substring(4);
        if (dns.indexOf('*') >= 0)
            return false;
        for (int x = 0; x < new_names.size(); x++) {
            String n = new_names.elementAt(x).toString();
            if (n.startsWith("dns:") && dnsMatches(dns, n.substring(4)))
                return true;
        }
        return false;
    }

    /**
     * Requires both equal subject and issuer and a signature that verifies under the certificate's
     * own key; any verify error gives false.
     */
    static boolean selfSigned(X509Certificate cert) {
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
            return false;
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares by public key, so any certificate carrying a shipped key counts, whatever its other
     * fields.
     */
    static boolean isBuiltin(X509Certificate cert) {
        try {
            return builtin_spki.contains(sha256(cert.getPublicKey().getEncoded()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * AD Certificate Services template id and v1 template name (1.3.6.1.4.1.311.21.7, .20.2), read straight off the DER,
     * or null when the certificate names neither.
     */
    static String template(X509Certificate cert) {
        StringBuffer sb = new StringBuffer();
        byte[] v = cert.getExtensionValue(MS_TEMPLATE);
        if (v != null) {
            try {
                // getExtensionValue returns the extension wrapped in an OCTET STRING (tag 0x04),
                // inside which a SEQUENCE (tag 0x30) is expected; its first element is kept whole.
                byte[] seq = derContents(derContents(v, 0x04), 0x30); // extnValue, OCTET STRING around a SEQUENCE
                sb.append("oid=").append(hex(derFirst(seq)));
            } catch (Exception e) {
                sb.append("raw=").append(hex(v)); // still comparable, and a change still reads as a change
            }
        }
        v = cert.getExtensionValue(MS_TEMPLATE_NAME);
        if (v != null) {
            try {
                sb.append(";name=").append(hex(derContents(v, 0x04)));
            } catch (Exception e) {
                sb.append(";raw=").append(hex(v));
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    static byte[] derContents(byte[] b, int tag) throws IOException {
        int[] hl_cl = derHeader(b, tag);
        return Arrays.copyOfRange(b, hl_cl[0], hl_cl[0] + hl_cl[1]);
    }

    /** The first element of {@code b}, identifier and length included. */
    static byte[] derFirst(byte[] b) throws IOException {
        int[] hl_cl = derHeader(b, -1);
        return Arrays.copyOfRange(b, 0, hl_cl[0] + hl_cl[1]);
    }

    /** {header length, contents length} of a tag length value with a single byte tag. */
    static int[] derHeader(byte[] b, int tag) throws IOException {
        if (b.length < 2)
            throw new IOException("short DER");
        if (tag >= 0 && (b[0] & 0xFF) != tag)
            throw new IOException("unexpected DER tag");
        int len = b[1] & 0xFF;
        int hl = 2;
        if (len >= 0x80) {
            int n = len & 0x7F;
            if (n < 1 || n > 3 || b.length < 2 + n)
                throw new IOException("bad DER length");
            len = 0;
            for (int x = 0; x < n; x++)
                len = (len << 8) | (b[2 + x] & 0xFF);
            hl += n;
        }
        if (b.length < hl + len)
            throw new IOException("short DER");
        return new int[] { hl, len };
    }

    /**
     * Stops after 20 links, so a cause chain that loops still ends.
     */
    static boolean hasCause(Throwable t, Class c) {
        for (int x = 0; t != null && x < 20; x++, t = t.getCause()) {
            if (c.isInstance(t))
                return true;
        }
        return false;
    }

    static boolean isIpLiteral(String host) {
        if (IPV4.matcher(host).matches()) {
            String[] octets = host.split("\\.");
            for (int x = 0; x < octets.length; x++) {
                if (Integer.parseInt(octets[x]) > 255)
                    return false;
            }
            return true;
        }
        if (host.length() > 0 && (Character.digit(host.charAt(0), 16) >= 0 || host.charAt(0) == ':')
                && IPV6.matcher(host).matches())
            return true;
        return false;
    }

    /**
     * Both sides must be literals, so getByName only parses and never looks anything up. Comparing
     * InetAddress objects treats different spellings of one address as equal.
     */
    static boolean sameAddress(String host, String value) {
        try {
            if (!isIpLiteral(host) || !isIpLiteral(value))
                return false;
            return InetAddress.getByName(host).equals(InetAddress.getByName(value));
        } catch (Exception e) {
            return false;
        }
    }

    /** Only a leading "*." wildcard over one label matches; a '*' anywhere else never does. */
    static boolean dnsMatches(String host, String pattern) {
        if (pattern.endsWith("."))
            pattern = pattern.substring(0, pattern.length() - 1);
        if (pattern.length() == 0)
            return false;
        if (pattern.indexOf('*') < 0)
            return pattern.equals(host);
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) >= 0)
            return false;
        String suffix = pattern.substring(1);
        if (suffix.indexOf('.', 1) < 0)
            return false;
        if (!host.endsWith(suffix) || host.length() <= suffix.length())
            return false;
        return host.substring(0, host.length() - suffix.length()).indexOf('.') < 0;
    }

    /**
     * Lower-cases, strips IPv6 brackets and one trailing dot, then requires HOST_OK. Examples:
     * [FE80::1] gives fe80::1; Host.Example. gives host.example; "a.." and "." give null.
     */
    static String normalizeHost(String host) {
        if (host == null)
            return null;
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("[") && h.endsWith("]"))
            h = h.substring(1, h.length() - 1);
        if (h.length() > 1 && h.endsWith("."))
            h = h.substring(0, h.length() - 1);
        if (h.endsWith("."))
            return null; // more than one trailing dot, or only a dot
        if (!HOST_OK.matcher(h).matches())
            return null;
        return h;
    }

    /**
     * Null input or null items give an empty result rather than an error. A leading "*." is set
     * aside so normalizeHost, which does not allow '*', can check the rest.
     */
    static String[] normalizeNames(String[] names) {
        Vector out = new Vector();
        for (int x = 0; names != null && x < names.length; x++) {
            if (names[x] == null)
                continue;
            String n = names[x].trim().toLowerCase(Locale.ROOT);
            String wild = "";
            if (n.startsWith("*.")) {
                wild = "*."; // keep the wildcard prefix
                n = n.substring(2);
            }
            n = normalizeHost(n);
            if (n != null && !out.contains(wild + n))
                out.addElement(wild + n);
        }
        return (String[]) out.toArray(new String[] {});
    }

    /** The first of the names usable as an SNI host name (no wildcard, no IP), or null. */
    static String sniName(String[] names) {
        String[] normalized = normalizeNames(names);
        for (int x = 0; x < normalized.length; x++) {
            if (normalized[x].startsWith("*.") || isIpLiteral(normalized[x]))
                continue;
            try {
                new SNIHostName(normalized[x]);
                return normalized[x];
            } catch (Exception e) {
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // File io

    static String path() {
        return System.getProperty("branevik.prefs", System.getProperty("crushclient.prefs", "./")) + FILE_NAME;
    }

    /**
     * Caller holds lock. Reloads the file only when it changed on disk, and clears every pin when it was removed.
     */
    static void reloadIfChanged() {
        File_S f = new File_S(path());
        if (!f.exists()) {
            // A removed file resets every pin.
            if (file_existed && pins.size() > 0)
                Common.log("SERVER", 0, "CertPin:" + path() + " was removed, so all " + pins.size()
                        + " certificate pin(s) are cleared and each host pins again the next time it connects.");
            // The collections are replaced only when something was held, so repeated calls with no
            // file keep the same objects, and verifyOrPin does not see a change.
            if (file_existed || pins.size() > 0 || other_lines.size() > 0 || trusted_cas.size() > 0) {
                pins = new HashMap();
                other_lines = new Vector();
                trusted_cas = new Vector();
            }
            unkeyed_lines = false;
            file_digest = null;
            file_existed = false;
            file_modified = -1;
            file_length = -1;
            load_failed = false;
            return;
        }
        // Unchanged since the last successful load
        if (file_existed && !load_failed && f.lastModified() == file_modified && f.length() == file_length)
            return;
        load(f);
    }

    /** Caller holds lock. Keep the old state on any read error and retry next connection. */
    static void load(File_S f) {
        try { 
            // Take the freshness values before reading the bytes that are parsed and digested
            long modified = f.lastModified(), length = f.length();
            byte[] bytes = Files.readAllBytes(f.toPath());
            String text = new String(bytes, "UTF8");
            // A leading byte order mark would otherwise become part of the first line's scope.
            if (text.startsWith("\ufeff"))
                text = text.substring(1);
            // Lines are split on \n only; the trim below removes the \r that write puts before
            // each \n.
            String[] lines = text.split("\n");
            HashMap loaded = new HashMap();
            Vector others = new Vector();
            Vector cas = new Vector();
            boolean unkeyed = false;
            // The header and help lines are skipped; write puts them back.
            List help = Arrays.asList(HELP);
            for (int x = 0; x < lines.length; x++) {
                String line = lines[x].trim();
                if (line.length() == 0 || line.equals(HEADER) || help.contains(line))
                    continue;
                // Comment lines are kept in others and written back verbatim ahead of all pin
                // lines.
                if (line.startsWith("#")) {
                    others.addElement(line);
                    continue;
                }
                String[] fields = line.split("\\|", -1);
                String scope = fields[0].trim().toLowerCase(Locale.ROOT);
                // Kept verbatim whether or not its certificate is usable, so the operator's line
                // is never lost.
                if (scope.equals("trusted_ca")) {
                    others.addElement(line); // kept verbatim
                    X509Certificate ca = parseTrustedCA(fields);
                    if (ca == null)
                        Common.log("SERVER", 0, "CertPin:line " + (x + 1) + " of " + path()
                                + " is not a trusted_ca|label|base64 line with a usable CA certificate,"
                                + " so it trusts nothing. (The BraneVik builtin certificate is never usable:"
                                + " its key ships in every install.):" + clean(line));
                    else
                        cas.addElement(ca);
                    continue;
                }
                String host = fields.length > 1 ? normalizeHost(fields[1]) : null;
                // A line without a valid scope and host is kept as written and sets unkeyed, which
                // verifyOrPin uses to block new PIN decisions.
                if (!SCOPE_OK.matcher(scope).matches() || host == null) {
                    others.addElement(line); // preserve malformed rather than rewrite and clear it
                    unkeyed = true; // blocks new pins until fixed
                    Common.log("SERVER", 0, "CertPin:line " + (x + 1) + " of " + path()
                            + " does not name a scope and host. It blocks no host, and no new"
                            + " host is pinned until it is fixed or removed:" + clean(line));
                    continue;
                }
                String key = scope + "|" + host;
                Entry e = (Entry) loaded.get(key);
                // When a host appears twice, the first entry becomes unreadable and every one of
                // its lines is kept in raw_lines, so write puts them all back.
                if (e != null) { // a host listed twice is unreadable
                    e.unreadable = true;
                    e.raw_lines.addElement(line);
                    continue;
                }
                e = parseEntry(fields);
                // An unparseable line still occupies its key as an unreadable entry, so that host
                // is refused unless CA valid rather than pinned again.
                if (e == null) {
                    e = new Entry();
                    e.unreadable = true;
                }
                e.raw_lines.addElement(line);
                loaded.put(key, e);
            }
            // Building one trust manager from all trusted_ca certificates checks they are usable
            // together; on failure, none of them is used.
            if (cas.size() > 0) { // the trusted CAs must build a trust manager, else none is used
                try {
                    anchoredTM(cas, null);
                } catch (Exception e) {
                    Common.log("SERVER", 0, "CertPin:the trusted_ca lines in " + path()
                            + " could not be used, so none of them is trusted:" + e);
                    cas = new Vector();
                }
            }
            for (Iterator it = loaded.keySet().iterator(); it.hasNext();) {
                String key = it.next().toString();
                if (((Entry) loaded.get(key)).unreadable)
                    Common.log("SERVER", 0, "CertPin:the pin for " + key + " in " + path()
                            + " cannot be read, so that host is refused (unless its certificate"
                            + " is CA valid for the name dialed) until the line is fixed or removed.");
            }
            pins = loaded;
            other_lines = others;
            trusted_cas = cas;
            unkeyed_lines = unkeyed;
            // The digest covers the exact bytes read, BOM included, so write can tell whether the
            // file on disk is still that one.
            file_digest = sha256(bytes);
            file_modified = modified;
            file_length = length;
            file_existed = true;
            load_failed = false;
        } catch (Exception e) {
            // The previous state stays in force; load_failed blocks saves and makes the next call
            // read again.
            load_failed = true;
            logThrottled("load", "CertPin:" + path() + " could not be read (" + e + "). The pins already known still apply, but nothing new is pinned until it can be read.");
        }
    }

    /**
     * Any problem returns null, which makes the line unreadable. Fields start at index 2, each
     * must be name=value, none may repeat, type is required, and either cert or fp must be
     * present. Unknown names are rejected because write rebuilds the line only from parsed fields.
     */
    static Entry parseEntry(String[] fields) {
        try {
            Entry e = new Entry();
            HashSet seen = new HashSet();
            for (int x = 2; x < fields.length; x++) {
                String f = fields[x].trim();
                int eq = f.indexOf('=');
                if (eq <= 0)
                    return null;
                String name = f.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = f.substring(eq + 1).trim();
                if (!seen.add(name))
                    return null; // a repeated field makes the line unreadable
                if (name.equals("type")) {
                    if (!value.equals(TYPE_BUILTIN) && !value.equals(TYPE_WEBPKI) && !value.equals(TYPE_ANCHOR) && !value.equals(TYPE_KEY))
                        return null;
                    e.type = value;
                } else if (name.equals("exact")) {
                    if (!value.equals("true") && !value.equals("false"))
                        return null;
                    e.exact = value.equals("true");
                } else if (name.equals("pinned") || name.equals("floor")) {
                    if (!NUMBER_OK.matcher(value).matches())
                        return null;
                    if (name.equals("pinned"))
                        e.pinned = Long.parseLong(value);
                    else
                        e.floor = Long.parseLong(value);
                } else if (name.equals("cert")) {
                    // The fingerprint comes from the decoded certificate, not from the sha256=
                    // field.
                    e.current = parseCert(value);
                    e.current_fp = sha256(e.current.getEncoded());
                } else if (name.equals("old")) {
                    String[] items = value.split(",", -1);
                    // split with -1 keeps empty items, so an empty old= value yields one empty
                    // item, which fails to parse and makes the line unreadable.
                    if (items.length > MAX_OLD)
                        return null;
                    for (int xx = 0; xx < items.length; xx++) {
                        int at = items[xx].lastIndexOf('@');
                        if (at <= 0 || !NUMBER_OK.matcher(items[xx].substring(at + 1)).matches())
                            return null;
                        Old o = new Old();
                        o.cert = parseCert(items[xx].substring(0, at));
                        o.fp = sha256(o.cert.getEncoded());
                        o.until = Long.parseLong(items[xx].substring(at + 1));
                        e.old.addElement(o);
                    }
                } else if (name.equals("anchors")) {
                    String[] items = value.split(",", -1);
                    if (items.length > MAX_ANCHORS)
                        return null;
                    for (int xx = 0; xx < items.length; xx++)
                        e.anchors.addElement(parseCert(items[xx]));
                } else if (name.equals("fp")) {
                    String[] items = value.split(",", -1);
                    if (items.length > MAX_EXTRA)
                        return null;
                    for (int xx = 0; xx < items.length; xx++) {
                        // Colons are removed and letters upper-cased, so AB:CD:... and abcd...
                        // both match the 64 hex form.
                        String fp = Common.replace_str(items[xx].trim(), ":", "").toUpperCase(Locale.ROOT);
                        if (!FINGERPRINT_OK.matcher(fp).matches())
                            return null;
                        e.extra.add(fp);
                    }
                } else if (name.equals("sha256") || name.equals("expires")) {
                    if (!INFO_OK.matcher(value).matches())
                        return null;
                } else {
                    return null; // unknown field can not be carried forward when rewriting
                }
            }
            if (!seen.contains("type"))
                return null;
            if (e.current == null && e.extra.size() == 0)
                return null; // nothing pinned
            return e;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Throws on text outside B64_OK, on bad base64 or on bad DER; every caller turns that into a
     * refusal or an unreadable line.
     */
    static X509Certificate parseCert(String b64) throws Exception {
        String s = b64.trim();
        if (!B64_OK.matcher(s).matches())
            throw new IOException("not base64");
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(s)));
    }

    /** A trusted_ca|label|base64 line; PEM markers and whitespace in the base64 are ignored. */
    static X509Certificate parseTrustedCA(String[] fields) {
        try {
            if (fields.length != 3 || !LABEL_OK.matcher(fields[1].trim().toLowerCase(Locale.ROOT)).matches())
                return null;
            String b64 = Common.replace_str(Common.replace_str(fields[2], "-----BEGIN CERTIFICATE-----", ""), "-----END CERTIFICATE-----", "")
                    .replaceAll("\\s", "");
            X509Certificate ca = parseCert(b64);
            if (isBuiltin(ca))
                return null; // its key in every install, anchoring on it trusts every link
            // a CA certificate, or a self-signed version 1 root
            if (ca.getBasicConstraints() >= 0 || (ca.getVersion() == 1 && selfSigned(ca)))
                return ca;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks its own output by splitting and parsing it as load would. An entry that would not
     * load back under the same scope and host throws, and that fails the whole write.
     */
    static String format(String key, Entry e) throws Exception {
        if (e.line != null)
            return e.line;
        StringBuffer sb = new StringBuffer();
        // Written in the same order each time, so an unchanged entry gives the same line.
        sb.append(key).append("|type=").append(e.type).append("|exact=").append(e.exact);
        if (e.current != null)
            sb.append("|sha256=").append(e.current_fp).append("|expires=").append(day(e.current.getNotAfter()));
        sb.append("|pinned=").append(e.pinned).append("|floor=").append(e.floor);
        if (e.extra.size() > 0)
            sb.append("|fp=").append(join(e.extra));
        if (e.current != null)
            sb.append("|cert=").append(java.util.Base64.getEncoder().encodeToString(e.current.getEncoded()));
        if (e.old.size() > 0) {
            sb.append("|old=");
            for (int x = 0; x < e.old.size(); x++) {
                Old o = (Old) e.old.elementAt(x);
                if (x > 0)
                    sb.append(",");
                sb.append(java.util.Base64.getEncoder().encodeToString(o.cert.getEncoded())).append("@").append(o.until);
            }
        }
        if (e.anchors.size() > 0) {
            sb.append("|anchors=");
            for (int x = 0; x < e.anchors.size(); x++) {
                if (x > 0)
                    sb.append(",");
                sb.append(java.util.Base64.getEncoder().encodeToString(((X509Certificate) e.anchors.elementAt(x)).getEncoded()));
            }
        }
        String line = sb.toString();
        // Only a line that loads back as the same scope and host is written
        String[] fields = line.split("\\|", -1);
        String scope = key.substring(0, key.indexOf("|")), host = key.substring(key.indexOf("|") + 1);
        if (!SCOPE_OK.matcher(scope).matches() || !host.equals(normalizeHost(host)) || fields.length < 3
                || !fields[0].equals(scope) || !fields[1].equals(host) || parseEntry(fields) == null)
            throw new IOException("refusing to write an invalid pin for " + clean(key));
        e.line = line;
        return line;
    }

    /** Caller holds lock. Rewrites the whole file through a temporary file. */
    static void write(HashMap entries, Vector others) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(HEADER).append("\r\n");
        for (int x = 0; x < HELP.length; x++)
            sb.append(HELP[x]).append("\r\n");
        for (int x = 0; x < others.size(); x++)
            sb.append(others.elementAt(x)).append("\r\n");
        Vector keys = new Vector(entries.keySet());
        Collections.sort(keys);
        for (int x = 0; x < keys.size(); x++) {
            String key = keys.elementAt(x).toString();
            Entry e = (Entry) entries.get(key);
            if (e.unreadable) {
                for (int xx = 0; xx < e.raw_lines.size(); xx++)
                    sb.append(e.raw_lines.elementAt(xx)).append("\r\n");
                continue;
            }
            sb.append(format(key, e)).append("\r\n");
        }
        File_S target = new File_S(path());
        File_S tmp = new File_S(path() + ".tmp");
        byte[] bytes = sb.toString().getBytes("UTF8");
        long modified = -1, length = -1;
        try {
            // Write and sync the temporary file.
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(bytes);
                fos.flush();
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            // Taken from the temporary file, on the expectation that the move keeps its modified
            // time and length, so the next reloadIfChanged does not read this write back.
            modified = tmp.lastModified();
            length = tmp.length();
            // Refuse rather than overwrite a file that changed since it was last read or written.
            boolean file_same = target.exists() == file_existed;
            if (file_same && file_existed)
                file_same = target.lastModified() == file_modified && target.length() == file_length
                        && sha256(Files.readAllBytes(target.toPath())).equals(file_digest);
            if (!file_same)
                throw new IOException(path() + " changed while a pin was being saved");
            try {
                // Tries an atomic rename first; a plain replacing move is the fallback where
                // atomic moves are not supported.
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // The temporary file is removed, and the exception goes up to verifyOrPin, which
            // reports it as the save failure.
            tmp.delete();
            throw e;
        }
        // sync the directory so the move is on disk
        try {
            // Best effort: forcing the directory makes the rename itself durable where the
            // platform allows opening a directory; any error is ignored.
            FileChannel dir = FileChannel.open(target.getAbsoluteFile().getParentFile().toPath(), StandardOpenOption.READ);
            try {
                dir.force(true);
            } finally {
                dir.close();
            }
        } catch (Exception e) {
        }
        // Only the file fields are updated here; the caller installs the new pins map after write
        // returns.
        file_modified = modified;
        file_length = length;
        file_digest = sha256(bytes);
        file_existed = true;
    }

    /**
     * Log text comparing the pinned certificate with the presented one; "?" stands in for the
     * expiry of a pin given only by fingerprints.
     */
    static String oldNew(Entry e, Peer p) {
        return " Old sha256 " + e.current_fp + " (valid to "
                + (e.current == null ? "?" : day(e.current.getNotAfter())) + "), new sha256 " + p.fp
                + ", subject " + subject(p.leaf) + ", issuer " + issuer(p.leaf)
                + ", names " + clean("" + sanList(p.leaf)) + ", valid " + day(p.leaf.getNotBefore())
                + " to " + day(p.leaf.getNotAfter()) + ".";
    }

    /**
     * A new formatter each call, since SimpleDateFormat is not safe to share between threads;
     * dates are UTC days.
     */
    static String day(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /**
     * 64 uppercase hex characters, the same form FINGERPRINT_OK checks.
     */
    static String sha256(byte[] b) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /**
     * The mask after the shift handles negative bytes: 0xAB gives "AB", not a sign-extended digit.
     */
    static String hex(byte[] d) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < d.length; x++)
            sb.append(Character.forDigit((d[x] >> 4) & 0x0F, 16)).append(Character.forDigit(d[x] & 0x0F, 16));
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    static String join(Collection c) {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = c.iterator(); it.hasNext();) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(it.next());
        }
        return sb.toString();
    }

    static String subject(X509Certificate cert) {
        try {
            return clean(cert.getSubjectX500Principal().getName());
        } catch (Exception e) {
            return "?";
        }
    }

    static String issuer(X509Certificate cert) {
        try {
            return clean(cert.getIssuerX500Principal().getName());
        } catch (Exception e) {
            return "?";
        }
    }

    static String subjects(Vector certs) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < certs.size(); x++) {
            if (x > 0)
                sb.append(" / ");
            sb.append(subject((X509Certificate) certs.elementAt(x)));
        }
        return sb.toString();
    }

    /**
     * Truncates to 200 characters and replaces control, non-ASCII and <>&"' characters with '?',
     * so file and certificate text cannot break a log line. Null gives "null".
     */
    static String clean(String s) {
        if (s == null)
            return "null";
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < s.length() && x < 200; x++) {
            char c = s.charAt(x);
            sb.append(c >= 0x20 && c <= 0x7E && "<>&\"'".indexOf(c) < 0 ? c : '?');
        }
        return sb.toString();
    }

    /**
     * Keys are chosen by callers; suffixes such as "|accept" or "|record" throttle separately from
     * refusals for the same host.
     */
    static void logThrottled(String key, String msg) {
        long now = System.currentTimeMillis();
        synchronized (last_logged) {
            Long last = (Long) last_logged.get(key);
            if (last != null && now - last.longValue() < LOG_THROTTLE)
                return;
            if (last_logged.size() > 1000)
                last_logged.clear();
            last_logged.put(key, Long.valueOf(now));
        }
        Common.log("SERVER", 0, msg);
    }

    /**
     * Closes quietly, so a failing close never hides the exception being thrown.
     */
    static void close(Socket sock) {
        try {
            if (sock != null)
                sock.close();
        } catch (Exception e) {
        }
    }
}
