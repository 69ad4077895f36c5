package net.velledex.rpc.gss;

import javax.security.auth.Subject;

/**
 * Configuration for the JDK Kerberos provider. Instances are never changed from the outside: the fluent
 * {@code with*} methods each return an adjusted copy, so a chain started by {@link #defaults}, {@link #keytab}
 * or {@link #subject} reads like a builder while every instance stays safe to share between threads.
 *
 * <pre>{@code
 * GssConfig client = GssConfig.defaults().withContextLifetime(3600);
 * GssConfig daemon = GssConfig.keytab("nfs/host.example@EXAMPLE.COM", "/etc/krb5.keytab")
 *                             .withTicketCache(false);
 * GssConfig bound  = GssConfig.subject(previouslyLoggedInSubject).withCredentialLifetime(3600);
 * }</pre>
 */
public final class GssConfig {

    /**
     * Fields are written only on a fresh instance inside this class, before it is returned; after
     * that no code path changes them.
     */
    private Subject subject;
    private String principal;
    private String keytab;
    /**
     * The default is true, so defaults() and withPrincipal alone leave the ticket cache on.
     */
    private boolean useTicketCache = true;
    private String ticketCache;
    private boolean mutualAuthentication = true;
    /**
     * Zero is kept as given and not replaced here.
     */
    private int contextLifetimeSeconds;
    private int credentialLifetimeSeconds;

    /**
     * Private so that only the factories and copy() create instances, which keeps the
     * copy-on-change rule whole.
     */
    private GssConfig() {
    }

    /** The default configuration, with the ticket cache enabled. */
    public static GssConfig defaults() {
        return new GssConfig();
    }

    /** A configuration for {@code principal} whose key lives in {@code keytab}; the ticket cache is off. */
    public static GssConfig keytab(String principal, String keytab) {
        final GssConfig c = new GssConfig();
        c.principal = principal;
        c.keytab = keytab;
        // A keytab login turns the cache off; withTicketCache(true) later on turns it back on.
        c.useTicketCache = false;
        return c;
    }

    /** Credentials are an already-authenticated JAAS {@link Subject}; the ticket cache is off. */
    public static GssConfig subject(Subject authenticated) {
        final GssConfig c = new GssConfig();
        c.subject = authenticated;
        c.useTicketCache = false;
        return c;
    }

    // ---- fluent, copy-on-change ----------------------------------------------------------------

    private GssConfig copy() {
        // Every field must be listed here; a new field left out would silently fall back to its
        // default in each with* result.
        final GssConfig c = new GssConfig();
        // The Subject is shared by reference between the copies.
        c.subject = subject;
        c.principal = principal;
        c.keytab = keytab;
        c.useTicketCache = useTicketCache;
        c.ticketCache = ticketCache;
        c.mutualAuthentication = mutualAuthentication;
        c.contextLifetimeSeconds = contextLifetimeSeconds;
        c.credentialLifetimeSeconds = credentialLifetimeSeconds;
        return c;
    }

    /** An already-authenticated JAAS {@link Subject}, or {@code null}. */
    public Subject subject() {
        return subject;
    }

    public GssConfig withSubject(Subject subject) {
        final GssConfig c = copy();
        c.subject = subject;
        return c;
    }

    /** The principal name, or {@code null}. */
    public String principal() {
        return principal;
    }

    public GssConfig withPrincipal(String principal) {
        final GssConfig c = copy();
        c.principal = principal;
        return c;
    }

    /** The keytab path, or {@code null}. */
    public String keytab() {
        return keytab;
    }

    public GssConfig withKeytab(String keytab) {
        final GssConfig c = copy();
        c.keytab = keytab;
        // Setting a keytab also turns the cache off, so withTicketCache(true) must come after
        // withKeytab to keep it on.
        c.useTicketCache = false;
        return c;
    }

    /** Whether the ticket cache is used. */
    public boolean useTicketCache() {
        return useTicketCache;
    }

    public GssConfig withTicketCache(boolean useTicketCache) {
        final GssConfig c = copy();
        c.useTicketCache = useTicketCache;
        return c;
    }

    /** The credential-cache path, or {@code null}. */
    public String ticketCache() {
        return ticketCache;
    }

    public GssConfig withTicketCachePath(String cache) {
        final GssConfig c = copy();
        c.ticketCache = cache;
        // Naming a cache path implies using it, which undoes an earlier withKeytab or
        // withTicketCache(false).
        c.useTicketCache = true;
        return c;
    }

    /** Whether mutual authentication is requested. */
    public boolean mutualAuthentication() {
        return mutualAuthentication;
    }

    public GssConfig withMutualAuthentication(boolean mutual) {
        final GssConfig c = copy();
        c.mutualAuthentication = mutual;
        return c;
    }

    /** The context lifetime in seconds. */
    public int contextLifetimeSeconds() {
        return contextLifetimeSeconds;
    }

    /**
     * Accepts any int; no range check is made here.
     */
    public GssConfig withContextLifetime(int seconds) {
        final GssConfig c = copy();
        c.contextLifetimeSeconds = seconds;
        return c;
    }

    /** The credential lifetime in seconds. */
    public int credentialLifetimeSeconds() {
        return credentialLifetimeSeconds;
    }

    public GssConfig withCredentialLifetime(int seconds) {
        final GssConfig c = copy();
        c.credentialLifetimeSeconds = seconds;
        return c;
    }
}
