package net.velledex.rpc.gss;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import javax.security.auth.Subject;

import net.velledex.util.Bytes;
import net.velledex.util.NfsLog;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/** The JDK-backed RPCSEC_GSS mechanism. This class drives a JGSS {@link GSSContext} for the Kerberos V5 mechanism (OID `1.2.840.113554.1.2.2`).
 * <p>
 * {@link #step} runs `initSecContext` or `acceptSecContext` on the tokens RPCSEC_GSS trades over `INIT` and `CONTINUE_INIT`; {@link #getMic} and {@link #verifyMic} back the
 * `rpc_gss_svc_none` and `_integrity` paths; {@link #wrap} and {@link #unwrap} back `_privacy`. JGSS is synchronous, so each call returns a completed value or throws.
 * <p>
 * When a {@link Subject} is held, {@link #step}, {@link #getMic}, {@link #verifyMic}, {@link #wrap}, and {@link #unwrap} all execute their JGSS calls inside
 * {@code Subject.callAs(subject, task)}; without one they run directly.
 */
public final class JdkGssSession implements GssSession {

    /** GSS_C_QOP_DEFAULT: let the mech pick the quality-of-protection. */
    private static final int DEFAULT_QOP = 0;

    private final GSSContext context;
    /** The {@link Subject} the per-call JGSS operations run under, or `null` to run them directly. */
    private final Subject subject;
    private final boolean initiator;
    private volatile boolean disposed;

    private JdkGssSession(GSSContext context, Subject subject, boolean initiator) {
        this.context = context;
        this.subject = subject;
        this.initiator = initiator;
    }

    @Override
    public byte[] step(byte[] inbound) throws IOException {
        // A null inbound token becomes an empty array so the first initiator step, which has no
        // peer token yet, can still pass an offset and length.
        byte[] in = (inbound == null) ? Bytes.EMPTY : inbound;
        byte[] out = call(() -> initiator
                ? context.initSecContext(in, 0, in.length)
                : context.acceptSecContext(in, 0, in.length));
        // JGSS returns null when there is no token to send; callers always get an array, empty
        // meaning nothing to forward.
        return (out == null) ? Bytes.EMPTY : out;
    }

    @Override
    public boolean isEstablished() {
        return context.isEstablished();
    }

    @Override
    public byte[] getMic(byte[] data) throws IOException {
        // The false privacy flag asks only for a checksum; the data itself travels unprotected.
        return call(() -> context.getMIC(data, 0, data.length, new MessageProp(DEFAULT_QOP, false)));
    }

    @Override
    public void verifyMic(byte[] mic, byte[] data) throws IOException {
        call(() -> {
            // verifyMIC signals a bad checksum by throwing, which call turns into an IOException;
            // normal return means the MIC matched.
            context.verifyMIC(mic, 0, mic.length, data, 0, data.length, new MessageProp(DEFAULT_QOP, false));
            return null;
        });
    }

    @Override
    public byte[] wrap(byte[] data) throws IOException {
        return call(() -> context.wrap(data, 0, data.length, new MessageProp(DEFAULT_QOP, true)));
    }

    @Override
    public byte[] unwrap(byte[] data) throws IOException {
        MessageProp prop = new MessageProp(DEFAULT_QOP, true);
        // JGSS writes the privacy actually applied by the sender back into prop, so it must be
        // read after unwrap, not before.
        byte[] plain = call(() -> context.unwrap(data, 0, data.length, prop));
        // A privacy-level channel must refuse plaintext that merely carried integrity, even though
        // unwrap itself succeeded.
        if (!prop.getPrivacy()) {
            throw new IOException("a krb5p message arrived without confidentiality applied");
        }
        return plain;
    }

    @Override
    public String peerName() {
        try {
            // Names are only reliable once establishment completes, so a half-built context
            // reports no peer.
            if (!context.isEstablished()) {
                return null;
            }
            // an acceptor sees the source name, an initiator the target name
            GSSName name = initiator ? context.getTargName() : context.getSrcName();
            return (name == null) ? null : name.toString();
        } catch (GSSException e) {
            NfsLog.debug("could not read the peer GSS name: %s", e.getMessage());
            return null;
        }
    }

    @Override
    public void close() {
        // The volatile flag makes a second close a no-op; two threads racing past the check may
        // both reach dispose, whose failure is only logged.
        if (disposed) {
            return;
        }
        disposed = true;
        try {
            context.dispose();
        } catch (GSSException e) {
            NfsLog.debug("disposing a GSS context failed: %s", e.getMessage());
        }
    }

    /** Runs one JGSS operation: under {@link #subject} when one is held, or directly otherwise. */
    private <T> T call(Callable<T> action) throws IOException {
        try {
            if (subject == null) {
                return action.call();
            }
            return Subject.callAs(subject, action);
        } catch (CompletionException e) {
            throw translate(e.getCause());
        } catch (Exception e) {
            throw translate(e);
        }
    }

    /** Maps a JGSS or runtime exception to an {@link IOException} so the transport propagates one checked type. */
    private static IOException translate(Throwable t) {
        // An IOException is passed through as is, keeping its message and type.
        if (t instanceof IOException io) {
            return io;
        }
        if (t instanceof GSSException g) {
            // The major string names the GSS status class and the minor string the mech detail;
            // both go in the message.
            return new IOException("GSS failure: " + g.getMajorString() + " / " + g.getMinorString(), g);
        }
        return new IOException("GSS failure: " + t, t);
    }

    /** The JDK {@link GssSession.Factory}: the credential and the name are resolved once, and each {@link #newInitiator()} or {@link #newAcceptor()} opens a fresh context. */
    public static final class Factory implements GssSession.Factory {

        private final Subject subject;
        private final GSSManager manager;
        private final Oid mech;
        /** The server principal an initiator targets, or the own service name of an acceptor. */
        private final GSSName targetName;
        /** The reusable credential handed to every new context. */
        private final GSSCredential credential;
        private final GssConfig config;
        /** True when the credential is an acceptor credential, false for an initiator credential. */
        private final boolean acceptor;

        private Factory(Subject subject, GSSManager manager, Oid mech, GSSName targetName,
                GSSCredential credential, GssConfig config, boolean acceptor) {
            this.subject = subject;
            this.manager = manager;
            this.mech = mech;
            this.targetName = targetName;
            this.credential = credential;
            this.config = config;
            this.acceptor = acceptor;
        }

        /**
         * Builds a client factory targeting `serverPrincipal` with the given config.
         *
         * @param serverPrincipal the NFS service principal to target, for example `nfs/server`
         */
        public static Factory forClient(String serverPrincipal, GssConfig config) throws IOException {
            requireJgss();
            // Login happens before any JGSS work so credential acquisition below can run as the
            // logged-in subject.
            Subject subject = Krb5Login.login(config, true);
            try {
                GSSManager manager = GSSManager.getInstance();
                // The Kerberos V5 mechanism OID, the same one named in the class comment.
                Oid mech = new Oid(GssConst.KRB5_MECH_OID);
                GSSName target = nameOf(manager, serverPrincipal);
                GSSCredential cred = initiatorCredential(subject, manager, mech, config);
                return new Factory(subject, manager, mech, target, cred, config, false);
            } catch (GSSException e) {
                throw new IOException("could not prepare a Kerberos initiator for " + serverPrincipal
                        + ": " + e.getMajorString(), e);
            }
        }

        /**
         * Builds a server factory accepting contexts for `servicePrincipal`.
         *
         * @param servicePrincipal the service principal to accept, for example `nfs/server`
         */
        public static Factory forServer(String servicePrincipal, GssConfig config) throws IOException {
            requireJgss();
            // A server config without its own principal logs in as the service principal, so the
            // keytab entry matches the acceptor name.
            GssConfig effective = (config.principal() == null) ? config.withPrincipal(servicePrincipal) : config;
            Subject subject = Krb5Login.login(effective, false);
            try {
                GSSManager manager = GSSManager.getInstance();
                Oid mech = new Oid(GssConst.KRB5_MECH_OID);
                GSSName self = nameOf(manager, servicePrincipal);
                GSSCredential cred = acceptorCredential(subject, manager, mech, self, effective);
                return new Factory(subject, manager, mech, self, cred, effective, true);
            } catch (GSSException e) {
                throw new IOException("could not prepare a Kerberos acceptor for " + servicePrincipal
                        + ": " + e.getMajorString(), e);
            }
        }

        /** Fails fast with a clear message when the JDK has no JGSS module. */
        private static void requireJgss() {
            try {
                Class.forName("org.ietf.jgss.GSSManager");
            } catch (ClassNotFoundException e) {
                throw new UnsupportedOperationException("this JVM has no java.security.jgss module, so RPCSEC_GSS is unavailable; use AUTH_SYS or add the module", e);
            }
        }

        /** Names the service. A principal containing `/` maps to the Kerberos principal name type; anything else maps to the host-based service name type. */
        private static GSSName nameOf(GSSManager manager, String principal) throws GSSException {
            Oid type;
            // A slash marks a full Kerberos name such as nfs/server; a plain string is taken as a
            // host-based service name.
            if (principal.indexOf('/') >= 0) {
                type = new Oid(GssConst.KRB5_PRINCIPAL_NAME_OID);
            } else {
                type = new Oid(GssConst.NT_HOSTBASED_SERVICE_OID);
            }
            return manager.createName(principal, type);
        }

        /** Acquires the initiator credential as the login subject. */
        private static GSSCredential initiatorCredential(Subject subject, GSSManager manager, Oid mech,
                GssConfig config) throws IOException {
            // Zero or a negative configured lifetime falls back to the JGSS default.
            int lifetime = (config.credentialLifetimeSeconds() > 0)
                    ? config.credentialLifetimeSeconds() : GSSCredential.DEFAULT_LIFETIME;
            return runAs(subject, () -> manager.createCredential(
                    null, lifetime, mech, GSSCredential.INITIATE_ONLY));
        }

        /** Acquires the acceptor credential for `self` as the login subject. */
        private static GSSCredential acceptorCredential(Subject subject, GSSManager manager, Oid mech,
                GSSName self, GssConfig config) throws IOException {
            // Unlike the initiator, an acceptor with no configured lifetime keeps its credential
            // indefinitely.
            int lifetime = (config.credentialLifetimeSeconds() > 0)
                    ? config.credentialLifetimeSeconds() : GSSCredential.INDEFINITE_LIFETIME;
            return runAs(subject, () -> manager.createCredential(
                    self, lifetime, mech, GSSCredential.ACCEPT_ONLY));
        }

        /** Runs a credential acquisition under the login subject. */
        private static <T> T runAs(Subject subject, Callable<T> action) throws IOException {
            try {
                if (subject == null) {
                    return action.call();
                }
                return Subject.callAs(subject, action);
            } catch (CompletionException e) {
                throw JdkGssSession.translate(e.getCause());
            } catch (Exception e) {
                throw JdkGssSession.translate(e);
            }
        }

        @Override
        public GssSession newInitiator() throws IOException {
            // A factory holds exactly one credential role, so asking for the other role fails
            // instead of building an unusable context.
            if (acceptor) {
                throw new IOException("this factory was built for accepting, not initiating");
            }
            try {
                int lifetime = (config.contextLifetimeSeconds() > 0)
                        ? config.contextLifetimeSeconds() : GSSContext.DEFAULT_LIFETIME;
                GSSContext ctx = manager.createContext(targetName, mech, credential, lifetime);
                // Requests are flags that must be set before the first initSecContext call; later
                // changes have no effect.
                ctx.requestMutualAuth(config.mutualAuthentication());
                ctx.requestInteg(true);      // integrity, needed for krb5i and krb5p
                ctx.requestConf(true);       // confidentiality, needed for krb5p
                ctx.requestCredDeleg(false); // never hand the server our credential
                // Replay and sequence detection are turned off (the JDK mech's default is on): RPCSEC_GSS
                // keeps its own sequence window (RFC 2203 5.3.3.1), and calls on several slots overlap,
                // so tokens reach the server out of order.
                ctx.requestReplayDet(false);
                ctx.requestSequenceDet(false);
                return new JdkGssSession(ctx, subject, true);
            } catch (GSSException e) {
                throw new IOException("could not create a Kerberos context for " + targetName
                        + ": " + e.getMajorString(), e);
            }
        }

        @Override
        public GssSession newAcceptor() throws IOException {
            if (!acceptor) {
                throw new IOException("this factory was built for initiating, not accepting");
            }
            try {
                // The acceptor context takes only the credential; the peer and mech come from the
                // initiator's first token.
                GSSContext ctx = manager.createContext(credential);
                return new JdkGssSession(ctx, subject, false);
            } catch (GSSException e) {
                throw new IOException("could not create a Kerberos acceptor context: " + e.getMajorString(), e);
            }
        }

        @Override
        public void close() {
            try {
                // Closing the factory disposes the shared credential, so contexts still in use
                // from it may stop working.
                if (credential != null) {
                    credential.dispose();
                }
            } catch (GSSException e) {
                NfsLog.debug("disposing a GSS credential failed: %s", e.getMessage());
            }
        }

        @Override
        public String toString() {
            return "JdkGssSession.Factory[" + (acceptor ? "acceptor " : "initiator target ") + targetName + "]";
        }
    }
}
