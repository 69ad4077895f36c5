package net.velledex.rpc.gss;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.velledex.util.NfsLog;

/** Turns a {@link GssConfig} into a JAAS {@link Subject} carrying a Kerberos credential, using the standard {@code com.sun.security.auth.module.Krb5LoginModule}, from a keytab or a ticket cache.
 */
public final class Krb5Login {

    /** The JAAS login-module class name. */
    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private Krb5Login() {
    }

    /**
     * Performs the login as the configured principal.
     *
     * @param config the GSS configuration carrying the keytab, the ticket cache, or a prebuilt Subject
     * @param isInitiator true for the client side (a connecting initiator), false for a server acceptor
     * @return the logged-in Subject
     * @throws IOException when the login fails or the JVM has no Kerberos module
     */
    public static Subject login(GssConfig config, boolean isInitiator) throws IOException {
        // A supplied Subject is returned unchanged, with none of the options below applied.
        if (config.subject() != null) {
            // a caller-supplied Subject wins over a fresh JAAS login
            return config.subject();
        }
        Map<String, String> options = new HashMap<>();
        options.put("isInitiator", Boolean.toString(isInitiator));
        // refreshKrb5Config makes the module re-read krb5.conf at login
        options.put("refreshKrb5Config", "true");
        // Prompting is off because no callback handler is given; a missing credential then fails
        // the login instead of blocking.
        options.put("doNotPrompt", "true");
        if (config.keytab() != null) {
            options.put("useKeyTab", "true");
            options.put("keyTab", config.keytab());
            // storeKey keeps the long-term key in the Subject, which an acceptor needs to decrypt
            // incoming tickets.
            options.put("storeKey", "true");
        } else if (config.useTicketCache()) {
            options.put("useTicketCache", "true");
            // renewTGT lets the module renew a renewable ticket from the cache when it is near
            // expiry.
            options.put("renewTGT", "true");
            if (config.ticketCache() != null) {
                options.put("ticketCache", config.ticketCache());
            }
        } else {
            // A login with neither keytab nor ticket cache is refused before JAAS is invoked.
            throw new IOException("no Kerberos credential source: supply a Subject, a keytab, or enable the ticket cache");
        }
        if (config.principal() != null) {
            options.put("principal", config.principal());
        }
        AppConfigurationEntry entry = new AppConfigurationEntry(
                KRB5_LOGIN_MODULE, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        // The in-memory configuration returns the same entry for any application name, so no
        // external JAAS file is consulted.
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{entry};
            }
        };
        try {
            LoginContext context = new LoginContext("nfs4", null, null, configuration);
            context.login();
            Subject subject = context.getSubject();
            NfsLog.debug("Kerberos login succeeded for %s", subject.getPrincipals());
            return subject;
        } catch (LoginException e) {
            throw new IOException("Kerberos login failed for principal "
                    + ((config.principal() == null) ? "(default)" : config.principal())
                    + ": " + e.getMessage(), e);
        } catch (NoClassDefFoundError e) {
            throw new IOException("this JVM does not include " + KRB5_LOGIN_MODULE
                    + "; add the jdk.security.auth module to the runtime image to use Kerberos", e);
        }
    }
}
