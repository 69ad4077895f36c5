package net.garnolia.client.auth.spnego;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object identifiers SPNEGO and its mechanisms are named by.
 *
 * Kept as the dotted string, with a cached DER encoding and a display name
 * for each known OID.
 */
public final class Oids {

    private Oids() {}

    /** SPNEGO itself. */
    public static final String SPNEGO = "1.3.6.1.5.5.2";

    /** NTLMSSP. */
    public static final String NTLMSSP = "1.3.6.1.4.1.311.2.2.10";

    /** Kerberos v5. */
    public static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

    /** The legacy OID for {@link #KERBEROS_V5}. */
    public static final String KERBEROS_V5_LEGACY = "1.2.840.48018.1.2.2";

    /** Kerberos user-to-user. */
    public static final String KERBEROS_U2U = "1.2.840.113554.1.2.2.3";

    /** Every OID treated as a Kerberos mechanism. */
    public static final List<String> KERBEROS_MECHS = Collections.unmodifiableList(Arrays.asList(
        KERBEROS_V5, KERBEROS_V5_LEGACY, KERBEROS_U2U));

    private static final Map<String, byte[]> ENCODED = new HashMap<>();
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        register(SPNEGO, "SPNEGO");
        register(NTLMSSP, "NTLMSSP");
        register(KERBEROS_V5, "Kerberos v5");
        register(KERBEROS_V5_LEGACY, "Kerberos v5 (legacy OID)");
        register(KERBEROS_U2U, "Kerberos v5 user-to-user");
    }

    private static void register(String dotted, String name) {
        ENCODED.put(dotted, Der.oid(dotted));
        NAMES.put(dotted, name);
    }

    /** The DER encoding of an OID, from the cache when it is a known one. */
    public static byte[] encoded(String dotted) {
        byte[] e = ENCODED.get(dotted);
        // The cached array is cloned so a caller that alters the result cannot change the cache.
        // Unknown OIDs are encoded fresh on each call.
        return e != null ? e.clone() : Der.oid(dotted);
    }

    public static boolean isKerberos(String dotted) {
        return KERBEROS_MECHS.contains(dotted);
    }

    public static boolean isNtlm(String dotted) {
        return NTLMSSP.equals(dotted);
    }

    /** A human-readable name for a log line, or the OID itself when unknown. */
    public static String name(String dotted) {
        String n = NAMES.get(dotted);
        // String.valueOf turns a null OID into "null" rather than throwing.
        return n != null ? n : String.valueOf(dotted);
    }
}
