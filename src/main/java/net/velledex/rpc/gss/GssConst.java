package net.velledex.rpc.gss;

/**
 * RPCSEC_GSS constants and protocol-level helpers, fixed by the wire protocol and independent of any GSS
 * provider.
 */
public final class GssConst {

    /** The only RPCSEC_GSS credential version defined ({@code RPCSEC_GSS_VERS_1}). */
    public static final int RPCSEC_GSS_VERS_1 = 1;

    // rpc_gss_proc_t

    /** A normal data call under an established context. */
    public static final int RPCSEC_GSS_DATA = 0;
    /** First leg of context establishment. */
    public static final int RPCSEC_GSS_INIT = 1;
    /** A subsequent leg of context establishment (repeats until complete). */
    public static final int RPCSEC_GSS_CONTINUE_INIT = 2;
    /** Tear a context down. */
    public static final int RPCSEC_GSS_DESTROY = 3;

    // rpc_gss_service_t

    /** No per-call protection of arguments and results. */
    public static final int RPC_GSS_SVC_NONE = 1;
    /** Each call's arguments and results carry a {@code gss_GetMIC}. */
    public static final int RPC_GSS_SVC_INTEGRITY = 2;
    /** Each call's arguments and results are sealed with {@code gss_Wrap}. */
    public static final int RPC_GSS_SVC_PRIVACY = 3;

    // gss_major_status values used on the wire

    /** Establishment is finished. */
    public static final int GSS_S_COMPLETE = 0;
    /** Establishment is not finished; another {@code CONTINUE_INIT} leg follows. */
    public static final int GSS_S_CONTINUE_NEEDED = 1;

    /** Upper bound on RPCSEC_GSS sequence numbers. */
    public static final long MAXSEQ = 0x8000_0000L;

    /** The default sequence window size. */
    public static final int DEFAULT_SEQ_WINDOW = 128;

    /** The Kerberos 5 mechanism OID: {@code 1.2.840.113554.1.2.2}. */
    public static final String KRB5_MECH_OID = "1.2.840.113554.1.2.2";
    /** {@code GSS_C_NT_HOSTBASED_SERVICE} ({@code service@host}). */
    public static final String NT_HOSTBASED_SERVICE_OID = "1.2.840.113554.1.2.1.4";
    /** {@code KRB5_NT_PRINCIPAL_NAME}. */
    public static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    /**
     * Holds constants and static helpers only, so it is never instantiated.
     */
    private GssConst() {}

    /** A readable name for {@code rpc_gss_proc_t}. */
    public static String procName(int proc) {
        // Unknown values still give a readable name with the raw number, so logging never throws.
        return switch (proc) {
            case RPCSEC_GSS_DATA -> "DATA";
            case RPCSEC_GSS_INIT -> "INIT";
            case RPCSEC_GSS_CONTINUE_INIT -> "CONTINUE_INIT";
            case RPCSEC_GSS_DESTROY -> "DESTROY";
            default -> "gss_proc(" + proc + ")";
        };
    }

    /** A readable name for a {@code rpc_gss_service_t} value. */
    public static String serviceName(int service) {
        // The labels match GssService.label() for the same wire values; keep the two in step.
        return switch (service) {
            // Wire value 1 maps to "krb5", since only the call header is checksummed at this
            // level.
            case RPC_GSS_SVC_NONE -> "krb5";
            case RPC_GSS_SVC_INTEGRITY -> "krb5i";
            case RPC_GSS_SVC_PRIVACY -> "krb5p";
            default -> "service(" + service + ")";
        };
    }
}
