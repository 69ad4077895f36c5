/*
 * Represents one security entry. Only flavor 6 carries an OID, a qop and a service on the wire,
 * and every other flavor encodes and decodes as the flavor word alone. The compact constructor
 * turns a null oid into Bytes.EMPTY. equals and hashCode compare the oid by content, which the
 * record defaults would not do for an array.
 */
package net.velledex.proto.op;

import java.util.Arrays;
import java.util.Objects;

import net.velledex.rpc.RpcConst;
import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * One entry of an {@code SECINFO} reply: a security flavor and,
 * when that flavor is RPCSEC_GSS, the mechanism OID with quality of protection
 * and service to use.
 */
public record SecInfo(int flavor, byte[] oid, long qop, int service) {

    /** OID 1.2.840.113554.1.2.2 (KRB5), DER-encoded. */
    public static final byte[] KRB5_OID =
            {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x12, 0x01, 0x02, 0x02};

    public SecInfo {
        if (oid == null) oid = Bytes.EMPTY;
    }

    public static SecInfo of(int flavor) {
        return new SecInfo(flavor, Bytes.EMPTY, 0, 0);
    }

    public static SecInfo krb5(int service) {
        return new SecInfo(6, KRB5_OID, 0, service);
    }

    public void encode(Xdr x) {
        x.putInt(flavor);
        if (flavor == 6) {
            x.putBytes(oid);
            x.putUnsigned(qop);
            x.putInt(service);
        }
    }

    public static SecInfo decode(Xdr x) throws XdrException {
        int flavor = x.getInt();
        // Non-6 flavors go through of, which leaves oid empty and qop and service at zero, so they
        // compare equal to entries built with of.
        if (flavor != 6) return of(flavor);
        // The getBytes argument limits the OID to 256 bytes.
        byte[] oid = x.getBytes(256);
        long qop = x.getUnsigned();
        int service = x.getInt();
        return new SecInfo(flavor, oid, qop, service);
    }

    public boolean isKrb5() {
        // Checks both the flavor and the OID bytes, so a flavor-6 entry with a different mechanism
        // is not reported as krb5.
        return flavor == 6 && Arrays.equals(oid, KRB5_OID);
    }

    @Override public boolean equals(Object o) {
        return o instanceof SecInfo s && s.flavor == flavor && s.qop == qop
                && s.service == service && Arrays.equals(s.oid, oid);
    }

    @Override public int hashCode() {
        return Objects.hash(flavor, qop, service, Arrays.hashCode(oid));
    }

    @Override public String toString() {
        // Other GSS mechanisms are shown as hex of their OID bytes.
        return flavor != 6
                ? RpcConst.flavorName(flavor)
                : "RPCSEC_GSS[" + (isKrb5() ? "krb5" : Hex.encode(oid)) + " service=" + service + "]";
    }
}
