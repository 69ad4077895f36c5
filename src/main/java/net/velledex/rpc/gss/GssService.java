package net.velledex.rpc.gss;

/**
 * The per-call protection level named by {@code rpc_gss_service_t}.
 *
 * <p>NFSv4's {@code rpcsec_gss} flavors map onto these values: {@code krb5} to {@link #NONE} (only the call
 * header carries a checksum), {@code krb5i} to {@link #INTEGRITY} (arguments and results each carry a
 * {@code gss_GetMIC}), and {@code krb5p} to {@link #PRIVACY} (arguments and results are sealed with
 * {@code gss_Wrap}).
 *
 * <p>The wire values are part of the protocol and must not be renumbered.
 */
public enum GssService {

    /** {@code krb5}: the call header is checksummed, nothing else is. */
    NONE(1, "krb5"),
    /** {@code krb5i}: each call's arguments and results carry a GSS MIC. */
    INTEGRITY(2, "krb5i"),
    /** {@code krb5p}: each call's arguments and results are sealed with {@code gss_Wrap}. */
    PRIVACY(3, "krb5p");

    /** The {@code rpc_gss_service_t} value of this level on the wire. */
    private final int wireValue;
    /** The NFSv4 security flavor name for this level. */
    private final String label;

    /**
     * Wire values 1 to 3 come from rpc_gss_service_t and match GssConst.RPC_GSS_SVC_*.
     */
    GssService(int wireValue, String label) {
        this.wireValue = wireValue;
        this.label = label;
    }

    /** The {@code rpc_gss_service_t} value of this level on the wire. */
    public int wireValue() {
        return wireValue;
    }

    /** The NFSv4 security flavor name for this level: {@code krb5}, {@code krb5i} or {@code krb5p}. */
    public String label() {
        return label;
    }

    /** Maps a wire value to its level, or {@code null} for a value this implementation does not know. */
    public static GssService fromWire(int v) {
        // A linear scan is enough for three values; unknown values return null, which the caller
        // must check.
        for (GssService s : values()) {
            if (s.wireValue == v) {
                return s;
            }
        }
        return null;
    }

    /** Parses a security-flavor label such as {@code "krb5p"}; rejects anything else. */
    public static GssService fromLabel(String label) {
        for (GssService s : values()) {
            // Matching ignores case, so "KRB5P" parses as PRIVACY.
            if (s.label.equalsIgnoreCase(label)) {
                return s;
            }
        }
        // Unlike fromWire, a bad label throws instead of returning null.
        throw new IllegalArgumentException("not a GSS service label: " + label);
    }

    @Override
    public String toString() {
        // Prints the flavor label, e.g. "krb5i", not the constant name.
        return label;
    }
}
