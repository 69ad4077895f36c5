package net.garnolia.client.auth.spnego;

import net.garnolia.client.util.Buf;

/**
 * The GSS-API InitialContextToken wrapper that a mechanism token rides in:
 * an [APPLICATION 0] constructed element whose content is the mechanism OID
 * immediately followed by the mechanism token, with no breaks or padding.
 * For SPNEGO the OID is 1.3.6.1.5.5.2.
 */
public final class GssApiToken {

    /** [APPLICATION 0] CONSTRUCTED. */
    public static final int APPLICATION_TAG = Der.APPLICATION_0;

    private GssApiToken(String mechanismOid, byte[] innerToken, boolean application) {
        this.mechanism = mechanismOid;
        this.innerToken = innerToken;
        this.applicationWrapped = application;
    }

    /** Dotted OID of the mechanism, or null for a token that arrived unwrapped. */
    public final String mechanism;

    /** The mechanism's own token, without the wrapper. */
    public final byte[] innerToken;

    /** Whether an [APPLICATION 0] wrapper was present. */
    public final boolean applicationWrapped;

    /**
     * Wraps {@code innerToken} in {@code [APPLICATION 0] { OID, token }}.
     */
    public static byte[] wrap(String mechanismOid, byte[] innerToken) {
        if (mechanismOid == null) {
            throw new IllegalArgumentException("no mechanism OID");
        }
        byte[] oid = Oids.encoded(mechanismOid);
        byte[] inner = innerToken == null ? new byte[0] : innerToken;
        Buf b = new Buf(oid.length + inner.length);
        b.writeBytes(oid).writeBytes(inner);
        return Der.element(APPLICATION_TAG, b.toBytes());
    }

    /**
     * Unwraps a token, or returns a copy of it untouched when it carries no
     * wrapper. A token that does not start with 0x60 is taken to be a bare
     * mechanism token.
     */
    public static GssApiToken unwrap(byte[] token) {
        if (token == null || token.length == 0) {
            throw new Der.DerException("empty GSS-API token");
        }
        if ((token[0] & 0xff) != APPLICATION_TAG) {
            // The clone keeps the result independent of the caller's array.
            return new GssApiToken(null, token.clone(), false);
        }
        // enter demands the exact 0x60 tag and bounds the reader to its content, so the OID and
        // token are read only from inside the wrapper.
        Der.Reader r = new Der.Reader(token).enter(APPLICATION_TAG);
        String oid = r.readOid();
        // Everything after the OID is the mechanism token, with no tag of its own.
        return new GssApiToken(oid, r.readRemaining(), true);
    }

    /** Whether the wrapped mechanism is SPNEGO. */
    public boolean isSpnego() {
        return Oids.SPNEGO.equals(mechanism);
    }

    @Override
    public String toString() {
        return "GssApiToken[" + (applicationWrapped
            ? Oids.name(mechanism) : "unwrapped") + ", "
            + innerToken.length + " bytes]";
    }
}
