package net.garnolia.client.auth;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.Key;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.util.SmbLog;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Authenticates an SMB session with Kerberos through JGSS, using a GSS context for the SPNEGO mechanism.
 *
 * <p><b>Credential acquisition.</b> {@linkplain SmbCredentials.Type#KERBEROS_PASSWORD Password} credentials are
 * logged in with a programmatic JAAS {@link LoginContext} using {@code Krb5LoginModule}; that login is owned here and
 * logged out on close. Other Kerberos credentials use the caller's current {@link Subject}, or the platform
 * credential cache when there is none.
 *
 * <p><b>Session key.</b> Once the context is established, the session key is read reflectively via
 * {@code com.sun.security.jgss.ExtendedGSSContext}. The full key is kept, and a 16-byte copy is used as the SMB
 * session key.
 */
public final class KerberosAuthenticator implements Authenticator {

    /** The SPNEGO mechanism OID. */
    public static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    /** System property naming a JAAS entry to use for credential acquisition instead of the built-in one. */
    public static final String JAAS_NAME_PROPERTY = "smb3.jaas.name";

    /** The SMB session-key length; the full key is truncated to this. */
    private static final int SMB_SESSION_KEY_SIZE = 16;

    private static final String EXTENDED_CONTEXT = "com.sun.security.jgss.ExtendedGSSContext";
    private static final String INQUIRE_TYPE = "com.sun.security.jgss.InquireType";

    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";
    private static final String BUILTIN_JAAS_ENTRY = "smb3-client-krb5";

    private static final SmbLog LOG = SmbLog.of(KerberosAuthenticator.class);

    private final SmbCredentials credentials;
    /**
     * Worked out once in the constructor; every GSS context created later targets this name.
     */
    private final String serviceName;

    /** The subject the GSS is run under (acquired lazily). */
    private Subject subject;
    /** The JAAS login we own (password flow only), logged out on close. */
    private LoginContext login;
    /** The initiating GSS context. */
    private GSSContext context;

    private byte[] sessionKey;
    private byte[] fullSessionKey;
    /**
     * The subject is acquired lazily on the first nextToken call and only once, so the password
     * login runs at most once per authenticator.
     */
    private boolean started;
    private boolean closed;

    public KerberosAuthenticator(SmbConfig config, SmbCredentials credentials, String server) {
        if (config == null || credentials == null) {
            throw new IllegalArgumentException("config and credentials are required");
        }
        if (!credentials.isKerberos()) {
            throw new IllegalArgumentException(
                    "Kerberos cannot use " + credentials.type() + " credentials");
        }
        this.credentials = credentials;
        this.serviceName = hostBasedService(credentials.servicePrincipalName(), server);
    }

    /**
     * Converts a service-principal spec to the JGSS host-based service name ({@code service@host}).
     * {@code "cifs/host"} becomes {@code cifs@host}.
     */
    private static String hostBasedService(String spn, String host) {
        // A null server becomes "", which can give a name such as "cifs@" with an empty host.
        String h = host == null ? "" : host;
        if (spn == null || spn.isEmpty()) {
            // For example a null SPN with host "fs1" gives "cifs@fs1".
            return "cifs@" + h;
        }
        int slash = spn.indexOf('/');
        if (slash >= 0) {
            String service = spn.substring(0, slash);
            String hostPart = spn.substring(slash + 1);
            int at = hostPart.indexOf('@');
            if (at >= 0) {
                hostPart = hostPart.substring(0, at); // drop a realm
            }
            return service + "@" + hostPart;
        }
        // No slash: already a host-based name (svc@host), or a bare service with the host appended.
        return spn.indexOf('@') >= 0 ? spn : spn + "@" + h;
    }

    @Override
    public String mechanismName() {
        return "Kerberos";
    }

    /** The {@code service@host} name the token is addressed to. */
    public String serviceName() {
        return serviceName;
    }

    @Override
    public byte[] nextToken(byte[] inputToken) throws SmbException {
        if (closed) {
            throw new SmbAuthException("this Kerberos authenticator has already been closed");
        }
        if (!started) {
            subject = acquireSubject();
            started = true;
        }
        // Once the context is established, further calls return null and do not touch it again.
        if (context != null && context.isEstablished()) {
            return null; // done; nothing to say
        }
        // A null inputToken starts the exchange with an empty token.
        final byte[] in = inputToken == null ? new byte[0] : inputToken;
        byte[] out;
        out = doAs(new PrivilegedExceptionAction<byte[]>() {
            @Override
            public byte[] run() throws GSSException {
                if (context == null) {
                    // The context is created inside doAs so that GSS picks up credentials from the
                    // subject.
                    context = createContext();
                }
                return context.initSecContext(in, 0, in.length);
            }
        });
        // The key is captured only once, on the call where the context first becomes established;
        // a read failure throws from this call.
        if (context.isEstablished() && fullSessionKey == null) {
            captureSessionKey();
            LOG.debug("Kerberos context to {0} established, {1}-byte session key", serviceName, fullSessionKey.length);
        }
        // An empty token is reported as null, meaning there is nothing to send.
        return (out == null || out.length == 0) ? null : out;
    }

    private GSSContext createContext() throws GSSException {
        GSSManager manager = GSSManager.getInstance();
        // The name is parsed as a host-based service, so serviceName must have the service@host
        // form.
        GSSName name = manager.createName(serviceName, GSSName.NT_HOSTBASED_SERVICE);
        GSSContext ctx = manager.createContext(
                name, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
        // Mutual authentication and integrity are requested; confidentiality and credential
        // delegation are explicitly turned off.
        ctx.requestMutualAuth(true);
        ctx.requestInteg(true);
        ctx.requestConf(false);
        ctx.requestCredDeleg(false);
        LOG.debug("Kerberos SPNEGO context for {0}", serviceName);
        return ctx;
    }

    /** Acquires the subject the GSS will run under. May be {@code null} (GSS then uses default credentials). */
    private Subject acquireSubject() throws SmbException {
        if (credentials.type() == SmbCredentials.Type.KERBEROS_PASSWORD) {
            return passwordLogin();
        }
        // Use whatever the caller's Subject already holds.
        Subject current = Subject.getSubject(AccessController.getContext());
        if (current == null) {
            LOG.debug("no ambient Subject; relying on the platform credential cache for {0}", serviceName);
        }
        return current;
    }

    /**
     * Performs a programmatic JAAS login for the password flow, returning the owned {@link Subject}. Uses a built-in
     * {@code Krb5LoginModule} entry unless {@link #JAAS_NAME_PROPERTY} names a configured alternative.
     */
    private Subject passwordLogin() throws SmbException {
        String principal = credentials.username();
        FixedCallbackHandler handler = new FixedCallbackHandler(principal, credentials.password());
        // If the property is set, that JAAS entry comes from the platform configuration; otherwise
        // the built-in in-memory entry is used.
        String configured = System.getProperty(JAAS_NAME_PROPERTY);
        try {
            LoginContext lc;
            if (configured != null) {
                lc = new LoginContext(configured, null, handler);
            } else {
                lc = new LoginContext(BUILTIN_JAAS_ENTRY, null, handler,
                        new Krb5Configuration(principal));
            }
            lc.login();
            // Stored only after login() succeeds, so close() logs out only a login that actually
            // completed.
            this.login = lc;
            LOG.debug("Kerberos login succeeded for {0}", principal);
            return lc.getSubject();
        } catch (LoginException e) {
            throw new SmbAuthException("Kerberos login for " + principal + " failed: " + e.getMessage(), e);
        }
    }

    /** A minimal JAAS configuration supplying a {@code Krb5LoginModule} entry for an in-memory password login. */
    private static final class Krb5Configuration extends Configuration {
        private final String principal;

        Krb5Configuration(String principal) {
            this.principal = principal;
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            Map<String, Object> options = new HashMap<String, Object>();
            options.put("principal", principal);
            // Asks Krb5LoginModule to reload the Kerberos configuration on each login.
            options.put("refreshKrb5Config", "true");
            return new AppConfigurationEntry[]{
                    new AppConfigurationEntry(KRB5_LOGIN_MODULE,
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
            };
        }
    }

    /** Supplies the (fixed) name and password to a JAAS login with no user interaction. */
    private static final class FixedCallbackHandler implements CallbackHandler {
        private final String name;
        private final char[] password;

        FixedCallbackHandler(String name, char[] password) {
            this.name = name;
            this.password = password;
        }

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(name);
                } else if (cb instanceof PasswordCallback) {
                    ((PasswordCallback) cb).setPassword(password);
                } else {
                    // Anything beyond a name and a password cannot be supplied; fail instead of skipping it.
                    throw new UnsupportedCallbackException(cb,
                            "unexpected callback " + cb.getClass().getName());
                }
            }
        }
    }

    /** Runs an action as {@link #subject} if present, turning failures into {@link SmbException}s. */
    private <T> T doAs(PrivilegedExceptionAction<T> action) throws SmbException {
        try {
            if (subject == null) {
                // With no subject, the action runs on the current thread and GSS uses its default
                // credentials.
                return action.run();
            }
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            // PrivilegedActionException wraps the action's checked exception; unwrapping it lets
            // failure() recognise GSSException.
            throw failure(e.getCause());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private SmbException failure(Throwable cause) {
        // An SmbException is passed through as it is, not wrapped a second time.
        if (cause instanceof SmbException) {
            return (SmbException) cause;
        }
        if (cause instanceof GSSException) {
            GSSException g = (GSSException) cause;
            String minor = g.getMinorString();
            return new SmbAuthException("Kerberos authentication to " + serviceName + " failed: "
                    + g.getMajorString() + (minor != null && !minor.isEmpty() ? " (" + minor + ")" : ""), g);
        }
        return new SmbAuthException("Kerberos authentication to " + serviceName + " failed: " + cause, cause);
    }

    /**
     * Reads the GSS-negotiated session key and truncates a copy to 16 bytes. Signing and encryption need it, so
     * failing to read it is an error.
     */
    private void captureSessionKey() throws SmbException {
        byte[] full = inquireSessionKey();
        if (full == null || full.length == 0) {
            throw new SmbAuthException("the Kerberos session key could not be read from the GSS context for "
                    + serviceName + ": " + EXTENDED_CONTEXT + " is unavailable (add the jdk.security.jgss module) "
                    + "or refused the inquiry. SMB signing and encryption cannot be keyed without it.");
        }
        this.fullSessionKey = full;
        // copyOf truncates a longer key to 16 bytes and zero-pads a shorter one; for example a
        // 32-byte key gives its first 16 bytes.
        this.sessionKey = Arrays.copyOf(full, SMB_SESSION_KEY_SIZE);
    }

    /**
     * Reads the GSS-negotiated session key via {@code com.sun.security.jgss.ExtendedGSSContext}, reflectively.
     * Returns {@code null} if unavailable.
     */
    private byte[] inquireSessionKey() {
        try {
            // Looked up by reflection because the class may be missing from the runtime; a missing
            // class ends up as a null return, not an exception.
            Class<?> extCtx = Class.forName(EXTENDED_CONTEXT);
            if (!extCtx.isInstance(context)) {
                LOG.debug("the GSS context is not an {0}; no session key can be inquired", EXTENDED_CONTEXT);
                return null;
            }
            Class<?> inquireType = Class.forName(INQUIRE_TYPE);
            Method inquire = extCtx.getMethod("inquireSecContext", inquireType);
            // Try KRB5_GET_SESSION_KEY_EX first, then KRB5_GET_SESSION_KEY.
            byte[] key = inquire(inquire, inquireType, "KRB5_GET_SESSION_KEY_EX");
            if (key == null) {
                key = inquire(inquire, inquireType, "KRB5_GET_SESSION_KEY");
            }
            return key;
        } catch (ClassNotFoundException | NoSuchMethodException | RuntimeException e) {
            LOG.debug("the Kerberos session key inquiry is not available: {0}", e.toString());
            return null;
        }
    }

    /** One {@code inquireSecContext(InquireType)} call returning the key material, or {@code null} on failure. */
    private byte[] inquire(Method inquire, Class<?> inquireType, String constantName) {
        try {
            // The InquireType constant is looked up by name; a constant missing in this JVM gives
            // null, so the other constant is still tried.
            Object type = inquireType.getField(constantName).get(null);
            return encodedKey(inquire.invoke(context, type));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.debug("inquireSecContext({0}) failed: {1}", constantName, e.toString());
            return null;
        }
    }

    /** Pulls the encoded bytes out of the key object inquireSecContext returns. */
    private static byte[] encodedKey(Object keyObj) throws ReflectiveOperationException {
        if (keyObj == null) {
            return null;
        }
        if (keyObj instanceof Key) {
            return ((Key) keyObj).getEncoded();
        }
        // Not a java.security.Key: call its getEncoded() reflectively.
        Method getEncoded = keyObj.getClass().getMethod("getEncoded");
        return (byte[]) getEncoded.invoke(keyObj);
    }

    @Override
    public boolean isComplete() {
        return context != null && context.isEstablished();
    }

    @Override
    public byte[] sessionKey() {
        requireKey();
        // Returns a copy, so callers cannot change or zero the stored key.
        return sessionKey.clone();
    }

    @Override
    public byte[] fullSessionKey() {
        requireKey();
        return fullSessionKey.clone();
    }

    private void requireKey() {
        if (sessionKey == null) {
            throw new IllegalStateException("the Kerberos exchange has not produced a session key yet");
        }
    }

    @Override
    public void close() {
        // Set first so nextToken refuses to run after close, even if a cleanup step below fails.
        closed = true;
        if (context != null) {
            try {
                context.dispose();
            } catch (GSSException e) {
                LOG.debug("disposing the GSS context failed: {0}", e.toString());
            }
            context = null;
        }
        if (login != null) {
            try {
                login.logout();
            } catch (LoginException e) {
                LOG.debug("JAAS logout failed: {0}", e.toString());
            }
            login = null;
        }
        subject = null;
        if (sessionKey != null) {
            // Keys are zeroed before the references are dropped, so copies already handed out by
            // the getters are not affected.
            Arrays.fill(sessionKey, (byte) 0);
        }
        if (fullSessionKey != null) {
            Arrays.fill(fullSessionKey, (byte) 0);
        }
        sessionKey = null;
        fullSessionKey = null;
    }

    @Override
    public String toString() {
        return "KerberosAuthenticator[" + serviceName + (isComplete() ? ", established" : ", in progress") + "]";
    }
}
