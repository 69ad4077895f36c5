/*
 * Holds a server's minor and major identity and moves it to and from XDR, minor value first and
 * then the major bytes; decode reads in the same order encode writes. Equality and hashing compare
 * the major bytes by content.
 */
package net.velledex.proto.op;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code server_owner4}: the minor and major identity a server presents to clients.
 */
public record ServerOwner(long minorId, byte[] majorId) {
    public ServerOwner {
        // A null major identity becomes Bytes.EMPTY, so the other members never see null.
        if (majorId == null) {
            majorId = Bytes.EMPTY;
        }
    }

    /** Builds an identity from a stable string (e.g. a hostname). */
    public static ServerOwner of(String stableIdentity) {
        return new ServerOwner(0L, stableIdentity.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] majorId() {
        // Returns a clone, so a caller changing the result does not change this record.
        return majorId.clone();
    }

    public void encode(Xdr x) {
        x.putLong(minorId);
        x.putBytes(majorId);
    }

    public static ServerOwner decode(Xdr x) throws XdrException {
        long minor = x.getLong();
        // Passes 1024 to getBytes as the bound on the major identity's length.
        byte[] major = x.getBytes(1024);
        return new ServerOwner(minor, major);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerOwner s
            && s.minorId == minorId && Arrays.equals(s.majorId, majorId);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(minorId) * 31 + Arrays.hashCode(majorId);
    }

    @Override
    public String toString() {
        return "server_owner4[minor=" + minorId + " major=" + Hex.brief(majorId, 24) + "]";
    }
}
