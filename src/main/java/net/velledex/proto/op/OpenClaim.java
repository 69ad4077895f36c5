/*
 * Holds one open_claim4 union. claimType decides which of name, delegateType and delegateStateid
 * are meaningful, and encode and decode write or read only that arm. ofName and ofCurrentHandle
 * build the two common forms, with the unused fields left as 0 or null.
 */
package net.velledex.proto.op;

import net.velledex.proto.Stateid;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * open_claim4.
 */
public record OpenClaim(int claimType, String name, int delegateType, Stateid delegateStateid) {

    /** Named-entry open by path component (CLAIM_NULL). */
    public static OpenClaim ofName(String name) {
        return new OpenClaim(0, name, 0, null);
    }

    /** Open the current filehandle itself (CLAIM_FH). */
    public static OpenClaim ofCurrentHandle() {
        return new OpenClaim(4, null, 0, null);
    }

    public void encode(Xdr x) {
        x.putInt(claimType);
        // Types 0 and 3 carry a name, 1 an int, 2 a stateid then a name, 5 a stateid, and 4 and 6
        // nothing. Any other type throws, and a null stateid for type 2 or 5 fails when it is
        // dereferenced.
        switch (claimType) {
            case 0, 3 -> x.putString(name);
            case 1 -> x.putInt(delegateType);
            case 2 -> {
                delegateStateid.encode(x);
                x.putString(name);
            }
            case 4, 6 -> { /* void */ }
            case 5 -> delegateStateid.encode(x);
            default -> throw new IllegalStateException("unknown open_claim_type4 " + claimType);
        }
    }

    public static OpenClaim decode(Xdr x) throws XdrException {
        int ct = x.getInt();
        return switch (ct) {
            case 0, 3 ->
                    new OpenClaim(ct, x.getString(1024), 0, null);
            case 1 -> new OpenClaim(ct, null, x.getInt(), null);
            case 2 -> {
                Stateid s = Stateid.decode(x);
                // Holding the stateid in a local forces it to be read before the name, matching
                // the wire order of this arm.
                yield new OpenClaim(ct, x.getString(1024), 0, s);
            }
            case 4, 6 -> new OpenClaim(ct, null, 0, null);
            case 5 -> new OpenClaim(ct, null, 0, Stateid.decode(x));
            default -> throw new XdrException("unknown open_claim_type4 " + ct);
        };
    }

    @Override public String toString() {
        return switch (claimType) {
            case 0 -> "claim[null " + name + "]";
            case 4 -> "claim[current fh]";
            case 1 -> "claim[previous type=" + delegateType + "]";
            default -> "claim[type=" + claimType + "]";
        };
    }
}
