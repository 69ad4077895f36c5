package net.garnolia.client.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Preauthentication Integrity Hash for SMB 3.1.1.
 *
 * <p>The 512-bit chained SHA-512 hash of the exchanged pre-auth messages:
 * {@code H(i+1) = SHA-512(H(i) || message(i+1))}, starting from 64 zero bytes.</p>
 */
public final class PreauthIntegrity {

    /** Hash algorithm id for SHA-512. */
    public static final int HASH_SHA512 = 1;

    /**
     * Chaining starts from 64 zero bytes, and each update replaces this array rather than mutating
     * it.
     */
    private byte[] hash = new byte[64];

    /** Appends one pre-auth message and chains the hash. */
    public void update(byte[] msg, int off, int len) {
        if (off < 0 || len < 0 || off + len > msg.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + msg.length);
        }
        try {
            // A fresh MessageDigest is created on each call, so instances do not share digest
            // state.
            MessageDigest m = MessageDigest.getInstance("SHA-512");
            m.update(hash);
            m.update(msg, off, len);
            hash = m.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-512 unavailable", e);
        }
    }

    /** The current 64-byte hash value. */
    public byte[] value() {
        // The value is cloned so callers cannot change the chain.
        return hash.clone();
    }

    /** Independent copy, for branching the hash at a fork point. */
    public PreauthIntegrity copy() {
        PreauthIntegrity p = new PreauthIntegrity();
        // The copy gets its own array, so updates on one branch never affect the other.
        p.hash = hash.clone();
        return p;
    }
}
