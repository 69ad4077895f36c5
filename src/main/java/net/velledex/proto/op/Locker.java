package net.velledex.proto.op;

import net.velledex.proto.StateOwner;
import net.velledex.proto.Stateid;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The {@code locker4} union naming which owner a LOCK request belongs to and how
 * the server is to establish it.
 *
 * <p>{@code newLockOwner=FALSE} reuses an existing lock owner: the client names the
 * lock it already holds by its stateid. {@code newLockOwner=TRUE} introduces a new
 * lock owner against an open file: the client names the open owner (by the open
 * stateid) and supplies the new lock owner identity.
 */
public record Locker(boolean newLockOwner,
                     Stateid openStateid,
                     StateOwner lockOwner,
                     Stateid lockStateid) {

    /** A request that introduces a new lock owner against an open file. */
    public static Locker newOwner(Stateid openStateid, StateOwner lockOwner) {
        // The lock stateid is null in this arm and is never encoded, because encode writes only
        // the new-owner fields.
        return new Locker(true, openStateid, lockOwner, null);
    }

    /** A request that reuses an existing lock owner, named by a lock stateid. */
    public static Locker existingOwner(Stateid lockStateid) {
        // The open stateid and the lock owner are null in this arm; encode and toString read only
        // lockStateid.
        return new Locker(false, null, null, lockStateid);
    }

    public void encode(Xdr x) {
        x.putBool(newLockOwner);
        if (newLockOwner) {
            // The seqids are written as zero, so the argument keeps the v4.0 wire layout.
            x.putInt(0); // open_seqid - only used by v4.0 servers
            openStateid.encode(x);
            x.putInt(0); // lock_seqid - only used by v4.0 servers
            lockOwner.encode(x);
        } else {
            // In the existing-owner arm, the stateid comes before the seqid, the reverse of the
            // new-owner arm's open_seqid-then-stateid order.
            lockStateid.encode(x);
            x.putInt(0); // lock_seqid - only used by v4.0 servers
        }
    }

    public static Locker decode(Xdr x) throws XdrException {
        boolean fresh = x.getBool();
        if (fresh) {
            // The seqid values are read and discarded, so a decoded Locker never holds them.
            x.getInt(); // open_seqid
            Stateid open = Stateid.decode(x);
            x.getInt(); // lock_seqid
            return new Locker(true, open, StateOwner.decode(x), null);
        }
        Stateid lock = Stateid.decode(x);
        x.getInt(); // lock_seqid
        return new Locker(false, null, null, lock);
    }

    @Override
    public String toString() {
        return newLockOwner ? "locker[new " + lockOwner + "]"
                : "locker[existing " + lockStateid + "]";
    }
}
