/*
 * Converts SPNEGO NegTokenResp messages between DER bytes and public fields, using the Der reader
 * and writer. parse accepts the message either wrapped in an A1 tag or as a bare 0x30 sequence. It
 * then reads each context-tagged field into the matching member. encode builds the reverse form:
 * it writes only the fields that are set, always inside the A1 wrapper, so a parsed bare sequence
 * comes back wrapped. The predicates and toString only read negState and the other public fields.
 */
package net.garnolia.client.auth.spnego;

/** An SPNEGO {@code NegTokenResp}. */
public final class SpnegoNegTokenResp {

    /** {@code NegTokenResp.negState}. */
    public static final int ACCEPT_COMPLETED  = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT            = 2;
    public static final int REQUEST_MIC       = 3;
    /** {@link #negState} when the field was absent. */
    public static final int STATE_ABSENT = -1;

    /**
     * STATE_ABSENT (-1) is the sentinel value, so encode leaves out A0 unless a state is set, and
     * a parsed response with no A0 field keeps -1.
     */
    public int negState = STATE_ABSENT;
    /** The mech the acceptor chose, or {@code null} when absent. */
    public String supportedMech;
    /** Inner (mech) token, or {@code null} when absent. */
    public byte[] responseToken;
    /** Optional MIC over the client's mech-type list. */
    public byte[] mechListMic;

    /** Parse a response from raw bytes, with or without the outer {@code A1} wrapper. */
    public static SpnegoNegTokenResp parse(byte[] data) {
        if (data == null || data.length == 0) throw new Der.DerException("empty SPNEGO NegTokenResp");
        Der.Reader r = new Der.Reader(data);
        Der.Reader in;
        // peekTag does not consume the tag, so both branches can still enter it. Input starting
        // with 0xA1 is unwrapped twice, while input starting with 0x30 is unwrapped once.
        int t = r.peekTag();
        if (t == 0xA1) {
            in = r.enter(0xA1).enter(0x30);
        } else if (t == 0x30) {
            in = r.enter(0x30);
        } else {
            throw new Der.DerException(String.format(
                    "not a NegTokenResp: leading tag 0x%02X is neither 0xA1 nor 0x30", t));
        }

        SpnegoNegTokenResp resp = new SpnegoNegTokenResp();
        // Fields are matched by tag, not by position. If the same tag appears twice, the later
        // value overwrites the earlier one.
        while (in.hasMore()) {
            int tag = in.peekTag();
            switch (tag) {
                case 0xA0 -> { Der.Reader f = in.enter(0xA0); resp.negState = f.readEnumerated(); }
                case 0xA1 -> { Der.Reader f = in.enter(0xA1); resp.supportedMech = f.readOid(); }
                case 0xA2 -> { Der.Reader f = in.enter(0xA2); resp.responseToken = f.readOctetString(); }
                case 0xA3 -> { Der.Reader f = in.enter(0xA3); resp.mechListMic = f.readOctetString(); }
                // Context tags other than A0 to A3 are skipped whole, so extra fields do not stop
                // parsing.
                default -> in.skipElement();
            }
        }
        return resp;
    }

    /** Encode to a fresh {@code A1} {@code NegotiationToken}. */
    public byte[] encode() {
        Der.Writer w = new Der.Writer();
        w.begin(0xA1);
        w.begin(0x30);
        // Fields are written in ascending tag order A0 to A3, each inside its own explicit context
        // wrapper.
        if (negState != STATE_ABSENT) w.begin(0xA0).enumerated(negState).end();
        if (supportedMech != null)    w.begin(0xA1).oid(supportedMech).end();
        if (responseToken != null)    w.begin(0xA2).octetString(responseToken).end();
        if (mechListMic != null)      w.begin(0xA3).octetString(mechListMic).end();
        // The two end() calls close 0x30 and then 0xA1, the reverse of the order the begin() calls
        // opened them.
        w.end();
        w.end();
        return w.toBytes();
    }

    public boolean isAccepted()    { return negState == ACCEPT_COMPLETED; }
    public boolean isIncomplete()  { return negState == ACCEPT_INCOMPLETE; }
    public boolean isRejected()    { return negState == REJECT; }
    public boolean isMicRequested(){ return negState == REQUEST_MIC; }

    public static String negStateName(int s) {
        return switch (s) {
            case ACCEPT_COMPLETED  -> "accept-completed";
            case ACCEPT_INCOMPLETE -> "accept-incomplete";
            case REJECT            -> "reject";
            case REQUEST_MIC       -> "request-mic";
            case STATE_ABSENT      -> "absent";
            // A value outside the five known states is shown as-is, for example 7 becomes
            // "unknown(7)".
            default                -> "unknown(" + s + ")";
        };
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("NegTokenResp[").append(negStateName(negState));
        if (supportedMech != null) sb.append(", ").append(Oids.name(supportedMech));
        if (responseToken != null) sb.append(", token ").append(responseToken.length).append(" bytes");
        if (mechListMic != null)   sb.append(", mic ").append(mechListMic.length).append(" bytes");
        return sb.append(']').toString();
    }
}
