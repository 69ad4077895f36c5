package net.velledex.proto.op;

import net.velledex.proto.StateOwner;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The {@code LOCK4denied} structure carried in the NFS4ERR_DENIED result. It
 * describes the extent and owner of the lock that blocks the request.
 */
public record LockDenied(long offset, long length, int lockType, StateOwner owner) {

    /**
     * The fields are written in LOCK4denied order: offset, length, type, then owner; decode reads
     * them back in the same order.
     */
    public void encode(Xdr x) {
        x.putLong(offset);
        x.putLong(length);
        x.putInt(lockType);
        owner.encode(x);
    }

    public static LockDenied decode(Xdr x) throws XdrException {
        long offset = x.getLong();
        long length = x.getLong();
        int type = x.getInt();
        return new LockDenied(offset, length, type, StateOwner.decode(x));
    }

    /** The all-ones length means "to end of file". */
    public boolean isToEndOfFile() {
        // An all-ones length is -1 as a signed long, so the length stays signed and the comparison
        // is exact.
        return length == 0xFFFFFFFFFFFFFFFFL;
    }

    @Override
    public String toString() {
        return "LOCK4denied[" + offset + "+"
                + (isToEndOfFile() ? "eof" : Long.valueOf(length))
                + " type=" + lockType + " " + owner + "]";
    }
}
