package net.garnolia.client.auth.spnego;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * SPNEGO NegTokenInit / NegTokenInit2.
 *
 * The ASN.1 is
 * <pre>
 *   NegotiationToken ::= CHOICE {
 *       negTokenInit  [0] NegTokenInit,    -- tag a0
 *       negTokenResp  [1] NegTokenResp
 *   }
 *   NegTokenInit ::= SEQUENCE {
 *       mechTypes     [0] MechTypeList,
 *       reqFlags      [1] ContextFlags  OPTIONAL,
 *       mechToken     [2] OCTET STRING  OPTIONAL,
 *       mechListMIC   [3] OCTET STRING  OPTIONAL
 *   }
 * </pre>
 *
 * Two things here deserve note:
 *
 *   - {@link #rawMechTypeList}. The MIC covers the exact octets of the
 *     MechTypeList SEQUENCE, so a parsed list is kept verbatim and those
 *     bytes are what goes back out.
 *   - NegTokenInit2 carries a NegHints SEQUENCE at {@code [3]} (hintName
 *     {@code [0]}, hintAddress {@code [1]}) and its mechListMIC at
 *     {@code [4]}. Both forms are read into the same fields.
 */
public final class SpnegoNegTokenInit {

    /** OIDs the initiator offers, in preference order. */
    public List<String> mechTypes = new ArrayList<String>();

    /** The first mechanism's own token. Absent when there is none. */
    public byte[] mechToken;

    /** The mechListMIC blob. */
    public byte[] mechListMic;

    /**
     * The exact DER of the MechTypeList SEQUENCE as received, kept because
     * the MIC covers it byte for byte. Null when the token was not parsed.
     */
    public byte[] rawMechTypeList;

    /** True for NegTokenInit2. */
    public boolean negTokenInit2;

    /** The hints, present only on NegTokenInit2. */
    public String hintName;
    public byte[] hintAddress;

    public SpnegoNegTokenInit() {}

    public SpnegoNegTokenInit(List<String> mechTypes) {
        this.mechTypes = new ArrayList<String>(mechTypes);
    }

    // --- parsing -----------------------------------------------------------

    /**
     * Parses a SPNEGO token, wrapped in the GSS-API header or not. The leading
     * byte decides which.
     */
    public static SpnegoNegTokenInit parse(byte[] token) {
        if (token == null || token.length == 0) {
            throw new Der.DerException("empty SPNEGO NegTokenInit");
        }
        byte[] der = token;
        // A leading 0x60 means a GSS-API wrapper, which must name SPNEGO before its content is
        // parsed.
        if ((der[0] & 0xff) == Der.APPLICATION_0) {
            GssApiToken wrapped = GssApiToken.unwrap(der);
            if (!wrapped.isSpnego()) {
                throw new Der.DerException("GSS-API token names mechanism "
                    + Oids.name(wrapped.mechanism) + ", expected SPNEGO");
            }
            der = wrapped.innerToken;
            if (der.length == 0) {
                throw new Der.DerException("GSS-API token has no inner SPNEGO token");
            }
        }

        Der.Reader top = new Der.Reader(der);
        Der.Reader body;
        int first = top.peekTag();
        // [0] is the negTokenInit CHOICE arm, and its content must itself be the NegTokenInit
        // SEQUENCE.
        if (first == Der.CONTEXT_0) {
            body = top.enter(Der.CONTEXT_0).enter(Der.TAG_SEQUENCE);
        } else if (first == Der.TAG_SEQUENCE) {
            // A bare NegTokenInit SEQUENCE without the [0] wrapper is also accepted.
            body = top.enter(Der.TAG_SEQUENCE);
        } else {
            throw new Der.DerException(String.format(
                "not a NegTokenInit: leading tag 0x%02X is neither 0xA0 nor 0x30", first));
        }

        SpnegoNegTokenInit init = new SpnegoNegTokenInit();
        while (body.hasMore()) {
            int tag = body.peekTag();
            switch (tag) {
                case Der.CONTEXT_0 -> {
                    // The entire MechTypeList, including its tag and length,
                    // is kept for the MIC.
                    init.rawMechTypeList = body.enter(Der.CONTEXT_0).readElement();
                    // The kept bytes are parsed again for the OID list, so mechTypes and
                    // rawMechTypeList always describe the same octets.
                    Der.Reader list = new Der.Reader(init.rawMechTypeList).enter(Der.TAG_SEQUENCE);
                    while (list.hasMore()) {
                        init.mechTypes.add(list.readOid());
                    }
                }
                case Der.CONTEXT_1 ->
                    // reqFlags, not used.
                    body.skipElement();
                case Der.CONTEXT_2 -> init.mechToken = body.enter(Der.CONTEXT_2).readOctetString();
                case Der.CONTEXT_3 -> {
                    // NegTokenInit2 puts a NegHints SEQUENCE at [3] where
                    // NegTokenInit has the mechListMIC OCTET STRING; the inner
                    // tag says which form arrived.
                    Der.Reader inner = body.enter(Der.CONTEXT_3);
                    // Peeking at the inner tag is the only way to tell the two forms apart. 0x30
                    // means NegHints and anything else is read as an OCTET STRING.
                    if (inner.peekIs(Der.TAG_SEQUENCE)) {
                        init.negTokenInit2 = true;
                        parseNegHints(inner.enter(Der.TAG_SEQUENCE), init);
                    } else {
                        init.mechListMic = inner.readOctetString();
                    }
                }
                case Der.CONTEXT_4 -> {
                    // The mechListMIC of a NegTokenInit2.
                    init.negTokenInit2 = true;
                    init.mechListMic = body.enter(Der.CONTEXT_4).readOctetString();
                }
                // Elements with any other tag are consumed whole, so the loop keeps moving past
                // fields it does not know.
                default -> {
                    // Unknown fields are skipped, not interpreted.
                    body.skipElement();
                }
            }
        }
        return init;
    }

    private static void parseNegHints(Der.Reader hints, SpnegoNegTokenInit init) {
        // Both NegHints fields are OPTIONAL; unknown ones are skipped.
        while (hints.hasMore()) {
            int tag = hints.peekTag();
            if (tag == Der.CONTEXT_0) {
                Der.Reader named = hints.enter(Der.CONTEXT_0);
                // Either string type is taken as ISO-8859-1 text, the same charset
                // readGeneralString uses.
                if (named.peekIs(Der.TAG_OCTET_STRING)) {
                    // The hint name may also arrive as an OCTET STRING
                    // rather than a GeneralString.
                    init.hintName = new String(named.readOctetString(), StandardCharsets.ISO_8859_1);
                } else {
                    init.hintName = named.readGeneralString();
                }
            } else if (tag == Der.CONTEXT_1) {
                init.hintAddress = hints.enter(Der.CONTEXT_1).readOctetString();
            } else {
                hints.skipElement();
            }
        }
    }

    // --- encoding ----------------------------------------------------------

    /** Encodes this token under the {@code a0} CHOICE tag. */
    public byte[] encode() {
        if (mechTypes.isEmpty() && rawMechTypeList == null) {
            // A parsed token may carry only rawMechTypeList with mechTypes left empty, so either
            // one is enough to encode.
            throw new IllegalStateException("a NegTokenInit must offer at least one mechanism");
        }
        Der.Writer w = new Der.Writer();
        w.begin(Der.CONTEXT_0).begin(Der.TAG_SEQUENCE);
        // The received MechTypeList is written back byte for byte, so a MIC computed over it still
        // matches.
        w.begin(Der.CONTEXT_0).raw(mechTypeListBytes()).end();
        if (mechToken != null) {
            w.begin(Der.CONTEXT_2).octetString(mechToken).end();
        }
        // The MIC always goes out at [3]. The NegTokenInit2 hints and [4] form are read but never
        // written.
        if (mechListMic != null) {
            w.begin(Der.CONTEXT_3).octetString(mechListMic).end();
        }
        w.end().end();
        return w.toBytes();
    }

    /** Wrapped in the SPNEGO GSS-API header. */
    public byte[] toGssToken() {
        return GssApiToken.wrap(Oids.SPNEGO, encode());
    }

    /**
     * The MechTypeList SEQUENCE as it was received, otherwise a fresh encoding
     * of {@link #mechTypes}. This is the octet sequence the MIC covers and
     * must NOT be mutated or the two ends will not agree.
     */
    public byte[] mechTypeListBytes() {
        return rawMechTypeList != null ? rawMechTypeList.clone() : encodeMechTypeList(mechTypes);
    }

    public static byte[] encodeMechTypeList(List<String> mechTypes) {
        Der.Writer w = new Der.Writer();
        w.begin(Der.TAG_SEQUENCE);
        for (String m : mechTypes) {
            w.oid(m);
        }
        w.end();
        return w.toBytes();
    }

    // --- queries -----------------------------------------------------------

    public boolean offers(String mechOid) {
        return mechTypes.contains(mechOid);
    }

    public boolean offersKerberos() {
        for (String m : mechTypes) {
            if (Oids.isKerberos(m)) {
                return true;
            }
        }
        return false;
    }

    public boolean offersNtlm() {
        return offers(Oids.NTLMSSP);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(negTokenInit2 ? "NegTokenInit2[" : "NegTokenInit[");
        for (int i = 0; i < mechTypes.size(); i++) {
            if (i > 0) {
                s.append(", ");
            }
            s.append(Oids.name(mechTypes.get(i)));
        }
        if (mechToken != null) {
            s.append(", mechToken ").append(mechToken.length).append(" bytes");
        }
        if (mechListMic != null) {
            s.append(", mic ").append(mechListMic.length).append(" bytes");
        }
        return s.append(']').toString();
    }
}
