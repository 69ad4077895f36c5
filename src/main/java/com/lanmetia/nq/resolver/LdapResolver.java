package com.lanmetia.nq.resolver;

import com.lanmetia.nq.auth.Authentications;
import com.lanmetia.nq.auth.PasswordCredentials;
import com.lanmetia.nq.auth.RealmManager;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.StringUtility;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.config.Config;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.Subject;

/**
 * LDAP-based NetBIOS-name-to-FQDN resolver.
 * <p/>
 * Maps a NetBIOS (short) domain name such as {@code EXAMPLE} to its FQDN such as
 * {@code example.example} by reading the crossRef objects of the partitions
 * container on a domain controller.
 * <p/>
 * Bind order per DC:
 * <ol>
 * <li>Kerberos/GSSAPI bind with the caller's credentials (if available)</li>
 * <li>Anonymous bind (only if the minimum security level is below 4 and
 *     {@code ENABLE_ANONYMOUS_LDAP} is set)</li>
 * </ol>
 * <p/>
 * The transport is <b>unencrypted LDAP</b>.
 */
@Corporate
public class LdapResolver {
    /** Cache of NetBIOS name (uppercase) -> domain FQDN (lowercase). */
    private static final Map<String, String> netBiosToFqdnCache = new ConcurrentHashMap<String, String>();

    private final PasswordCredentials credentials;
    private final Resolver resolver;
    private final MountParams mountParams;

    /**
     * A null resolver is replaced by a fresh Resolver, and the mount parameters always come from
     * whichever resolver ends up in use.
     */
    public LdapResolver(PasswordCredentials credentials, Resolver resolver) {
        TraceLog.get().enter(2000);
        this.credentials = credentials;
        if(null == resolver) {
            this.resolver = new Resolver();
        } else {
            this.resolver = resolver;
        }
        this.mountParams = this.resolver.getMountParams();
        TraceLog.get().exit(2000);
    }

    /**
     * Resolve a NetBIOS/short domain name to its FQDN
     * by querying cross-references from the LDAP partitions container
     * on the domain controllers of the given forest.
     * <p>
     * Results are cached; the number of DCs tried is limited by the retry count.
     *
     * @param netBiosName  short NetBIOS domain/workgroup name; must not be empty
     * @param forestFqdn  FQDN of the domain whose DCs are queried; must not be empty
     * @return FQDN on success, {@code null} otherwise
     */
    public String shortDomainNameToFqdn(final String netBiosName, final String forestFqdn) {
        TraceLog.get().enter("netBiosName: " + netBiosName + ", forestFqdn: " + forestFqdn, 700);
        if(StringUtility.isEmpty(netBiosName)) {
            TraceLog.get().exit("null; Invalid netBiosName", 2000);
            return null;
        }

        if(StringUtility.isEmpty(forestFqdn)) {
            TraceLog.get().exit("null; Invalid forestFqdn", 2000);
            return null;
        }
        // InitialDirContext is not supported on Android
        if(Utility.isAndroid()) {
            TraceLog.get().exit("null; LdapResolver cannot be used on Android: InitialDirContext is not supported", 700);
            return null;
        }

        // The cache keys are uppercase, so the lookup ignores the case of the NetBIOS name; for
        // example "example" and "EXAMPLE" hit the same entry.
        final String nbUc = netBiosName.toUpperCase();

        final String fqdn = netBiosToFqdnCache.get(nbUc);
        if(fqdn != null) {
            TraceLog.get().exit(fqdn, 700);
            return fqdn;
        }

        // DCs are filled into this list in the order the resolver returns them, and they are tried
        // in that order.
        final List<String> dcList = new ArrayList<String>();
        resolver.getDCNameByDomain(forestFqdn, dcList);

        if(dcList.isEmpty()) {
            TraceLog.get().error("No DC found for domain "+forestFqdn, 700);
            TraceLog.get().exit(null, 700);
            return null;
        }

        // A retryCount of -1 means "not set". In that case the RETRYCOUNT setting is used, and if
        // that cannot be read the value falls back to 3.
        final int maxRetry;
        if(mountParams.retryCount != -1) {
            maxRetry = mountParams.retryCount;
        } else {
            int maxRetryTemp;
            try {
                maxRetryTemp = Config.jnq.getInt("RETRYCOUNT");
            } catch (NqException e) {
                maxRetryTemp = 3;
            }
            maxRetry = maxRetryTemp;
        }

        int currentRetry = 0;
        for(final String dc : dcList) {
            // The counter is compared before it is incremented, so with maxRetry 3 at most the
            // first three DCs are queried. With maxRetry 0 or below, none are queried.
            if(currentRetry++ >= maxRetry) {
                TraceLog.get().message(maxRetry + " LDAP bind attempts failed to DCs for "+ netBiosName, 700);
                break;
            }
            // One successful DC fills the cache for every crossRef it returns, so the loop stops
            // as soon as any new mapping appears, even one for a different name.
            if(populateCacheFromDc(dc, forestFqdn)) {
                break;
            }
        }

        // The result comes from the cache rather than from the query, so it stays null when the
        // DCs answered but none listed this NetBIOS name.
        final String result = netBiosToFqdnCache.get(nbUc);
        TraceLog.get().exit(result, 700);
        return result;
    }

    /** Clear the NetBIOS-to-FQDN cache. */
    public static void clearCache() {
        TraceLog.get().enter(2000);
        netBiosToFqdnCache.clear();
        TraceLog.get().exit(2000);
    }

    /**
     * Tries a Kerberos bind, then an anonymous bind, against one DC. It returns true only when
     * that DC added at least one mapping to the cache.
     */
    private boolean populateCacheFromDc(final String dc, final String forestFqdn) {
        TraceLog.get().enter(dc, 700);

        final boolean enableAnonymous;
        boolean tempVarAnonymousEnabled;
        try {
            tempVarAnonymousEnabled = Config.jnq.getBool("ENABLE_ANONYMOUS_LDAP");
        } catch (NqException e) {
            // Anonymous bind stays disabled when the setting cannot be read.
            tempVarAnonymousEnabled = false;
        }
        enableAnonymous = tempVarAnonymousEnabled;

        // Attempt 1: Kerberos/GSSAPI bind with caller's credentials
        final String user = credentials.getUser();
        // Kerberos is tried only when the credentials carry a user and the effective maximum
        // security level is above 3.
        if(    null != user && !user.isEmpty()
            && Authentications.getEffectiveMaxSecurityLevel(mountParams) > 3) {
            final String domain = credentials.getDomain();
            final String realm = resolveRealm(forestFqdn, domain);
            if(null != realm) {
                try {
                    final Subject subject = RealmManager.getInstance().getRealmContext(user, credentials.getPassword(), realm, mountParams).getSubject();
                    // The bind runs inside Subject.doAs so that GSSAPI picks up the Kerberos
                    // tickets of the realm login. The context is closed whether the query succeeds
                    // or throws.
                    boolean gssapAttempt = Subject.doAs(subject, (PrivilegedExceptionAction<Boolean>) () -> {
                        InitialDirContext ctx1 = null;
                        try {
                            ctx1 = new InitialDirContext(buildEnv(dc, forestFqdn, true, enableAnonymous));
                            return runLdapQuery(dc, ctx1);
                        } finally {
                            if(null != ctx1) {
                                try {
                                    ctx1.close();
                                } catch(NamingException ignored) {}
                            }
                        }
                    });
                    if(gssapAttempt) {
                        TraceLog.get().exit("(Kerberos bind) cache size = "+netBiosToFqdnCache.size(), 700);
                        return true;
                    }
                } catch(final PrivilegedActionException pae) {
                    TraceLog.get().error("(Kerberos bind) LDAP error on DC : " +dc, pae.getCause(), 10);
                } catch(final NqException ngx) {
                    // Error code -22 comes from buildEnv when no bind method is available. The DC
                    // is then given up on without falling through to the anonymous attempt.
                    if(ngx.getErrCode() == -22) {
                        TraceLog.get().exit(Boolean.valueOf(false), 700);
                        return false;
                    }
                    TraceLog.get().error("Kerberos login failed for "+user+"@"+realm+" on "+dc, ngx, 10);
                } catch(final Exception x) {
                    TraceLog.get().error("Kerberos login failed for "+user+"@"+realm+" on "+dc, x, 10);
                }
            }
        }

        // Attempt 2: anonymous bind, only when the minimum security level allows it
        if(Authentications.getEffectiveMinSecurityLevel(mountParams) < 4) {
            InitialDirContext ctx = null;
            try {
                // With enableAnonymous false, buildEnv throws -22 here, and the catch below turns
                // that into a false return.
                ctx = new InitialDirContext(buildEnv(dc, forestFqdn, false, enableAnonymous));
                boolean result = runLdapQuery(dc, ctx);
                TraceLog.get().exit("(anonymous bind) cache size="+netBiosToFqdnCache.size(), 700);
                return result;
            } catch(final NamingException | NqException nx) {
                TraceLog.get().error("(anonymous bind) LDAP error on DC "+dc, nx, 10);
            } finally {
                if(null != ctx) {
                    try {
                        ctx.close();
                    } catch(NamingException ignored) {}
                }
            }
        }

        TraceLog.get().exit(Boolean.valueOf(false), 700);
        return false;
    }

    /**
     * Read RootDSE for configurationNamingContext, then search the
     * crossRef container for (NETBIOSName -> DNSRoot) mappings.
     */
    private boolean runLdapQuery(final String dc,
                                        final InitialDirContext ctx) throws NamingException {
        TraceLog.get().enter(dc, 700);

        // 1. Read RootDSE to get configurationNamingContext
        final Attributes rootDse = ctx.getAttributes("", new String[] {"configurationNamingContext"});
        final Attribute configAttr = rootDse.get("configurationNamingContext");
        if(null == configAttr) {
            TraceLog.get().error("configurationNamingContext not in RootDSE on "+dc, 700);
            return false;
        }

        final String configNC = (String) configAttr.get();
        // crossRef objects live directly under the Partitions container of the configuration
        // naming context, which is why the search below uses one-level scope.
        final String baseDN = "CN=Partitions," + configNC;

        // 2. Search the partitions container for all crossRef objects
        final SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        sc.setReturningAttributes(new String[] {"nETBIOSName", "dNSRoot"});

        boolean gotNewEntries = false;
        final NamingEnumeration<SearchResult> results = ctx.search(baseDN, "(objectClass=crossRef)", sc);
        while(results.hasMoreElements()) {
            final SearchResult sr = results.next();
            final Attribute netBiosAttr = sr.getAttributes().get("nETBIOSName");
            final Attribute dnsRootAttr = sr.getAttributes().get("dNSRoot");
            // Entries lacking either attribute are skipped. Existing cache entries with the same
            // key are overwritten by later ones.
            if(null != netBiosAttr && null != dnsRootAttr) {
                final String nb = ((String) netBiosAttr.get()).toUpperCase();
                final String dns = ((String) dnsRootAttr.get()).toLowerCase();
                netBiosToFqdnCache.put(nb, dns);
                TraceLog.get().message("Cached: "+ nb +" -> "+ dns, 2000);
                gotNewEntries = true;
            }
        }

        TraceLog.get().exit(Boolean.valueOf(gotNewEntries), 2000);
        return gotNewEntries;
    }

    /**
     * The returned environment uses GSSAPI when a user and a realm are available and useKerberos
     * is set. Otherwise it uses anonymous "none" when that is enabled. If neither applies, it
     * throws NqException -22.
     */
    private Hashtable<String, String> buildEnv(final String dc,
                                                                final String forestFqdn,
                                                                final boolean useKerberos,
                                                                final boolean enableAnonymous) throws NqException {
        TraceLog.get().enter(dc, 2000);
        final Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://"+dc);

        final String domain = credentials.getDomain();
        final String user = credentials.getUser();
        final String password = credentials.getPassword();

        if(null != user && !user.isEmpty() && useKerberos) {
            final String realm = resolveRealm(forestFqdn, domain);
            if(null != realm) {
                env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
                env.put(Context.SECURITY_PRINCIPAL, user+"@"+realm);
                // A null password is passed on as an empty string.
                env.put(Context.SECURITY_CREDENTIALS, null != password ? password : "");
                TraceLog.get().exit(2000);
                return env;
            }
        }

        if (enableAnonymous) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
            TraceLog.get().message("Anonymous authentication", 2000);
            TraceLog.get().exit(2000);
            return env;
        }

        final String errMsg = "No authentication method is available for LDAP bind";
        TraceLog.get().exit(errMsg, 2000);
        throw new NqException(errMsg, -22);
    }

    /**
     * Resolve the Kerberos realm (uppercase domain FQDN) for the LDAP bind.
     * Prefers {@code forestFqdn} over {@code credDomain} (the domain from the credentials).
     *
     * @param forestFqdn   FQDN of the context domain
     * @param credDomain domain from credentials
     * @return uppercase realm string, or {@code null}
     */
    private String resolveRealm(final String forestFqdn, final String credDomain) {
        if(null != forestFqdn && !forestFqdn.isEmpty()) {
            return forestFqdn.toUpperCase();
        }
        if(null != credDomain && !credDomain.isEmpty()) {
            return credDomain.toUpperCase();
        }
        return null;
    }
}
