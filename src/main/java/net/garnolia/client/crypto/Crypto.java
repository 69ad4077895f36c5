package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCA primitive wrappers shared by the auth and signing layers.
 *
 * <p>Missing algorithms surface as {@link IllegalStateException}.
 *
 * <p>All methods are stateless and thread-safe; the underlying {@link MessageDigest} / {@link Mac}
 * instances are created fresh per call.
 */
public final class Crypto {

    private Crypto() {}

    /** A shared, thread-safe source for {@link #random}. */
    private static final SecureRandom RANDOM = new SecureRandom();

    // -------------------------------------------------------------------------------------------
    //  HMAC

    /**
     * HMAC-MD5 over the concatenation of {@code parts}. Null and empty parts are skipped.
     */
    public static byte[] hmacMd5(byte[] key, byte[]... parts) {
        return hmac("HmacMD5", key, parts);
    }

    /** HMAC-SHA-256 over the concatenation of {@code parts} (see {@link #hmacMd5}). */
    public static byte[] hmacSha256(byte[] key, byte[]... parts) {
        return hmac("HmacSHA256", key, parts);
    }

    private static byte[] hmac(String algo, byte[] key, byte[][] parts) {
        try {
            Mac mac = Mac.getInstance(algo);
            // The key check runs after getInstance, so an unavailable algorithm is reported first.
            // An empty key is rejected because SecretKeySpec cannot hold it.
            if (key == null || key.length == 0) {
                throw new IllegalArgumentException(algo + " requires a non-empty key");
            }
            mac.init(new SecretKeySpec(key, algo));
            // Skipping null and empty parts makes hmac(k, a, null, b) equal hmac(k, a, b).
            for (byte[] p : parts) {
                if (p != null && p.length > 0) mac.update(p);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algo + " unavailable", e);
        }
    }

    // -------------------------------------------------------------------------------------------
    //  Digests

    /** MD5 over the concatenation of {@code parts}. */
    public static byte[] md5(byte[]... parts) {
        return digest("MD5", parts);
    }

    /** SHA-256 over the concatenation of {@code parts}. */
    public static byte[] sha256(byte[]... parts) {
        return digest("SHA-256", parts);
    }

    /** SHA-512 over the concatenation of {@code parts}. */
    public static byte[] sha512(byte[]... parts) {
        return digest("SHA-512", parts);
    }

    private static byte[] digest(String algo, byte[][] parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            for (byte[] p : parts) {
                // Null and empty parts are skipped, as in hmac. With no parts, the result is the
                // digest of the empty input.
                if (p != null && p.length > 0) md.update(p);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algo + " unavailable", e);
        }
    }

    // -------------------------------------------------------------------------------------------
    //  Random + comparison

    /** {@code n} cryptographically-random bytes. */
    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * Constant-time byte comparison, so a match prefix leaks no timing information.
     */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        // Two null arrays compare equal, while one null and one non-null compare unequal.
        if (a == null || b == null) return a == b;
        // A length mismatch returns early. Only the lengths are revealed by timing, not the
        // contents.
        if (a.length != b.length) return false;
        return constantTimeEquals(a, 0, b, 0, a.length);
    }

    /** Constant-time equality over a region of each array; out-of-range regions compare unequal. */
    public static boolean constantTimeEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null) return false;
        // Out-of-range regions return false instead of throwing, so a short tag simply fails the
        // comparison.
        if (aOff < 0 || bOff < 0 || len < 0 || aOff + len > a.length || bOff + len > b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < len; i++) {
            // All bytes are accumulated with no early exit, so the running time depends only on
            // len.
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }
}
