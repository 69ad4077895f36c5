package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code fsid4}: the (major, minor) pair that identifies a filesystem instance.
 * Both fields are decoded as unsigned 64-bit quantities and may legitimately be
 * negative as Java longs.
 */
public record FsId(long major, long minor) {

    /** Encodes as {@code fsid4}. */
    public void encode(Xdr x) {
        // Each field is written as a raw 64-bit value; a negative long stands for an unsigned
        // value of 2^63 or more.
        x.putLong(major);
        x.putLong(minor);
    }

    /** Decodes a {@code fsid4}. */
    public static FsId decode(Xdr x) throws XdrException {
        // The arguments are evaluated left to right, so major is read before minor, matching the
        // wire order.
        return new FsId(x.getLong(), x.getLong());
    }

    @Override
    public String toString() {
        return "fsid[" + major + ":" + minor + "]";
    }
}
