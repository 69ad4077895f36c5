package net.velledex.proto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * client_owner4: how the server decides which requests belong to one client.
 *
 * <p>The verifier is chosen once per client boot, which lets the server tell a client that
 * rebooted from one that reconnected. The owner id is the client's stable name.
 */
public record ClientOwner(Verifier verifier, byte[] ownerId) {

    /** The owner id must be non-empty and at most 1024 bytes; it is copied defensively. */
    public ClientOwner {
        if (ownerId == null) {
            throw new IllegalArgumentException("ownerId == null");
        }
        if (ownerId.length == 0) {
            throw new IllegalArgumentException("ownerId must not be empty");
        }
        if (ownerId.length > 1024) {
            throw new IllegalArgumentException("ownerId is " + ownerId.length
                    + " bytes, RFC 5661 caps it at 1024");
        }
        // The array is copied on the way in and the accessor copies it on the way out, so callers
        // cannot change an owner after it is built.
        ownerId = ownerId.clone();
    }

    public static ClientOwner of(String stableIdentity, Verifier bootVerifier) {
        return new ClientOwner(bootVerifier, stableIdentity.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] ownerId() {
        return ownerId.clone();
    }

    public String ownerIdAsString() {
        return new String(ownerId, StandardCharsets.UTF_8);
    }

    public void encode(Xdr x) {
        verifier.encode(x);
        x.putBytes(ownerId);
    }

    public static ClientOwner decode(Xdr x) throws XdrException {
        Verifier v = Verifier.decode(x);
        // Decoding uses the same 1024-byte cap that the constructor enforces.
        byte[] id = x.getBytes(1024);
        return new ClientOwner(v, id);
    }

    /** True if the two owners have the same owner id, whatever their verifiers. */
    public boolean sameOwner(ClientOwner o) {
        // Differs from equals by ignoring the verifier, so it matches the same client across
        // reboots.
        return o != null && Arrays.equals(ownerId, o.ownerId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClientOwner c && c.verifier.equals(verifier)
                && Arrays.equals(ownerId, c.ownerId);
    }

    @Override
    public int hashCode() {
        return verifier.hashCode() * 31 + Arrays.hashCode(ownerId);
    }

    @Override
    public String toString() {
        return "client_owner4[" + Hex.brief(ownerId, 24) + " " + verifier + "]";
    }
}
