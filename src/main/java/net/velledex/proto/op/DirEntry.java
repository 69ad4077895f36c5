package net.velledex.proto.op;

import net.velledex.proto.Fattr4;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * One READDIR entry - an {@code entry4}: the cookie to resume after this entry,
 * the component name, and its attributes.
 */
public record DirEntry(long cookie, String name, Fattr4 attrs) {

    /** Whether this entry carries a per-entry attribute retrieval error. */
    public boolean hasAttributeError() {
        // A non-zero rdattr error marks attributes that could not be fetched for this entry; attrs
        // must be non-null.
        return attrs.rdattrError() != 0;
    }

    public void encode(Xdr x) {
        x.putLong(cookie);
        x.putString(name);
        attrs.encode(x);
    }

    public static DirEntry decode(Xdr x) throws XdrException {
        long cookie = x.getLong();
        // Cookies 1 and 2 are reserved and may not be carried by an entry.
        // 0 itself is the valid start-of-listing cookie.
        if (cookie != 0 && cookie <= 2 && cookie > 0) {
            throw new XdrException("server returned reserved READDIR cookie " + cookie);
        }
        // Names longer than 255 bytes are rejected while decoding.
        String name = x.getString(255);
        return new DirEntry(cookie, name, Fattr4.decode(x));
    }

    @Override
    public String toString() {
        return "entry4[" + name + " cookie=" + cookie + "]";
    }
}
