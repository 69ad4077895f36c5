package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM per NIST SP 800-38D, built on the JDK {@code AES/GCM/NoPadding} provider.
 *
 * <p>SMB carries the tag out of band (a separate buffer, not appended to the ciphertext), so
 * {@link #encrypt} returns and writes them separately and {@link #decrypt} takes the tag detached —
 * the underlying GCM operation is identical either way, only the assembly differs (cf. {@link AesCcm}).
 *
 * <p>The parameters are fixed: a 16-byte tag and a 96-bit (12-byte) nonce.
 *
 * <p>Instances hold no per-operation state: a fresh {@link Cipher} is created per operation.
 */
public final class AesGcm implements AeadCipher {

    /** The full-length 128-bit tag. */
    private static final int TAG_LENGTH   = 16;
    /** The GCM nonce is fixed at 96 bits. */
    private static final int NONCE_LENGTH = 12;

    private final int keyLength;

    /**
     * @param aesKeyLength 16, 24 or 32 bytes
     */
    public AesGcm(int aesKeyLength) {
        if (aesKeyLength != 16 && aesKeyLength != 24 && aesKeyLength != 32) {
            throw new IllegalArgumentException("AES key length must be 16, 24 or 32: " + aesKeyLength);
        }
        this.keyLength = aesKeyLength;
    }

    @Override public int keyLength()   { return keyLength; }
    @Override public int nonceLength() { return NONCE_LENGTH; }
    @Override public String name()     { return "AES-" + (keyLength * 8) + "-GCM"; }

    @Override
    public byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] pt, int off, int len,
                          byte[] tagOut) throws GeneralSecurityException {
        checkArgs(key, nonce, pt, off, len);
        if (tagOut == null || tagOut.length < TAG_LENGTH) {
            throw new IllegalArgumentException("tagOut must hold " + TAG_LENGTH + " bytes");
        }
        // The JDK GCM provider yields ciphertext ‖ tag; SMB wants the two on separate buffers.
        byte[] withTag = init(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(pt, off, len);
        System.arraycopy(withTag, len, tagOut, 0, TAG_LENGTH);
        // The returned ciphertext is a fresh array of exactly len bytes.
        return Arrays.copyOf(withTag, len);
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ct, int off, int len,
                          byte[] tag) throws GeneralSecurityException {
        checkArgs(key, nonce, ct, off, len);
        // Only the first 16 tag bytes are used.
        if (tag == null || tag.length < TAG_LENGTH) {
            throw new IllegalArgumentException("tag must hold " + TAG_LENGTH + " bytes");
        }
        // Re-attach the tag, then let doFinal verify it. It throws AEADBadTagException on a
        // mismatch, so the plaintext is never returned on a bad frame.
        byte[] withTag = new byte[len + TAG_LENGTH];
        System.arraycopy(ct, off, withTag, 0, len);
        System.arraycopy(tag, 0, withTag, len, TAG_LENGTH);
        return init(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(withTag);
    }

    /**
     * Build, init and {@code updateAAD} a fresh {@link Cipher} with a 128-bit tag.
     */
    private Cipher init(int mode, byte[] key, byte[] nonce, byte[] aad) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Because a fresh Cipher is built each call, the JDK rule against reusing a key and IV for
        // GCM encryption on one instance is never hit here. Nonce uniqueness across calls is still
        // the caller's responsibility.
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH * 8, nonce));
        // Null AAD and empty AAD are treated the same.
        if (aad != null && aad.length > 0) c.updateAAD(aad);
        return c;
    }

    private void checkArgs(byte[] key, byte[] nonce, byte[] data, int off, int len) {
        if (key == null || key.length != keyLength) {
            throw new IllegalArgumentException("key must be " + keyLength + " bytes");
        }
        if (nonce == null || nonce.length != NONCE_LENGTH) {
            throw new IllegalArgumentException("nonce must be " + NONCE_LENGTH + " bytes");
        }
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
    }
}
