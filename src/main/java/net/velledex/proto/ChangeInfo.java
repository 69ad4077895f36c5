package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * change_info4: a directory's change id before and after a directory-modifying operation, and
 * whether the server took the two atomically with the operation.
 */
public record ChangeInfo(boolean atomic, long before, long after) {

    /** A change whose before and after ids were not taken atomically with the operation. */
    public static ChangeInfo nonAtomic(long before, long after) {
        return new ChangeInfo(false, before, after);
    }

    public void encode(Xdr x) {
        x.putBool(atomic);
        x.putLong(before);
        x.putLong(after);
    }

    public static ChangeInfo decode(Xdr x) throws XdrException {
        // Java evaluates arguments left to right, which matches the wire order atomic, before,
        // after.
        return new ChangeInfo(x.getBool(), x.getLong(), x.getLong());
    }

    @Override
    public String toString() {
        return "change_info4[" + (atomic ? "atomic " : "") + before + " -> " + after + "]";
    }
}
