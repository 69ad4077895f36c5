package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code nfsace4} (RFC 8881 §6.2.1): an ACE type, its flags, the access mask and the
 * {@code who} it applies to, e.g. {@code OWNER@} or {@code user@domain}.
 */
public record NfsAce(int type, int flag, long accessMask, String who) {

    public void encode(Xdr x) {
        // The field order here must match decode, which reads type, flag, mask and who in that
        // order.
        x.putInt(type);
        x.putInt(flag);
        // The mask is unsigned 32 bits and is held in a long, so masks with the top bit set stay
        // positive.
        x.putUnsigned(accessMask);
        x.putString(who);
    }

    public static NfsAce decode(Xdr x) throws XdrException {
        int type = x.getInt();
        int flag = x.getInt();
        long mask = x.getUnsigned();
        // The same 1024-byte bound as the other utf8 attributes.
        return new NfsAce(type, flag, mask, x.getString(1024));
    }
}
