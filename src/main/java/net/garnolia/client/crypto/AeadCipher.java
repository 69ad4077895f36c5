package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;

/**
 * An authenticated cipher with a detached tag: {@code encrypt} returns the ciphertext and writes
 * the tag to a separate {@code tagOut} buffer, and {@code decrypt} takes the tag separately.
 */
public interface AeadCipher {

    /**
     * Required key size in bytes; implementations reject any other length.
     */
    int keyLength();

    /**
     * Required nonce size in bytes; implementations reject any other length.
     */
    int nonceLength();

    String name();

    /**
     * Encrypt {@code input[off..off+len)} under {@code key}/{@code nonce} with associated data
     * {@code aad} (may be {@code null}).
     *
     * @param tagOut receives the authentication tag; must have at least {@code tagLength} bytes
     * @return the ciphertext, {@code len} bytes
     */
    byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] input, int off, int len,
                   byte[] tagOut) throws GeneralSecurityException;

    /**
     * Decrypt and verify. Throws {@link javax.crypto.AEADBadTagException} on a tag mismatch —
     * callers must not parse the returned plaintext in that case.
     */
    byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] input, int off, int len,
                   byte[] tag) throws GeneralSecurityException;
}
