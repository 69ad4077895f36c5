/*
 * Models an RPC credential or verifier as a flavor number plus an opaque body of at most 400
 * bytes, written to XDR as the flavor followed by the body. The canonical constructor enforces the
 * cap, so decoded and directly built values pass the same check.
 */
package net.velledex.rpc;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** {@code opaque_auth}: a flavor number and up to 400 bytes of flavor-specific data. */
public record OpaqueAuth(int flavor, byte[] body) {
    /** The null credential/verifier (AUTH_NULL, empty body). */
    public static final OpaqueAuth NONE = new OpaqueAuth(0, Bytes.EMPTY);

    public OpaqueAuth {
        if (body == null) {
            body = Bytes.EMPTY;
        }
        // Decoding also ends here, so a 401-byte body throws whichever way it arrives.
        if (body.length > 400) {
            throw new IllegalArgumentException(
                "opaque_auth body is " + body.length + " bytes, RFC 5531 caps it at 400");
        }
    }

    public void encode(Xdr x) {
        x.putInt(flavor);
        x.putBytes(body);
    }

    public static OpaqueAuth decode(Xdr x) throws XdrException {
        int flavor = x.getInt();
        byte[] body = x.getBytes(400);
        return new OpaqueAuth(flavor, body);
    }

    /** Size on the wire: the flavor word plus the padded opaque body. */
    public int wireSize() {
        // Adds the 4-byte flavor word to whatever Xdr.sizeOfOpaque reports for the body length.
        return 4 + net.velledex.xdr.Xdr.sizeOfOpaque(body.length);
    }

    public boolean isNone() {
        // Both conditions are needed: flavor 0 with a non-empty body does not count as none.
        return flavor == 0 && body.length == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OpaqueAuth other
            && other.flavor == flavor && Arrays.equals(other.body, body);
    }

    @Override
    public int hashCode() {
        return flavor * 31 + Arrays.hashCode(body);
    }

    @Override
    public String toString() {
        return RpcConst.flavorName(flavor) + "[" + Hex.brief(body, 16) + "]";
    }
}
