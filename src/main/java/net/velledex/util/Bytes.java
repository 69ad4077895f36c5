package net.velledex.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/** Byte-array helpers shared by the protocol classes. */
public final class Bytes {
    /** The empty array, shared. */
    public static final byte[] EMPTY = new byte[0];

    /**
     * One generator is shared by every caller; SecureRandom can be used from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Bytes() {
    }

    /** {@code n} bytes from a {@link SecureRandom}. */
    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** Compares contents in time independent of where they differ. */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        // Arrays of different lengths are unequal, and the time taken does not depend on where the
        // first difference lies.
        return MessageDigest.isEqual(a, b);
    }

    /** A byte array as a map key: equal when the contents are equal. */
    public record Key(byte[] value) {
        @Override
        public boolean equals(Object o) {
            // A record's own equals would compare the array references, so two keys with the same
            // bytes would be different map keys.
            return o instanceof Key k && Arrays.equals(value, k.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            return Hex.encode(value);
        }
    }
}
