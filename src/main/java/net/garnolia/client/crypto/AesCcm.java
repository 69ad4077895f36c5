package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CCM per NIST SP 800-38C, built on {@code AES/ECB/NoPadding}.
 *
 * <p>The tag is a CBC-MAC over the plaintext, masked with CTR block zero; the payload itself is
 * CTR-encrypted starting at counter 1. SMB carries the ciphertext and the tag separately, so
 * {@link #encrypt} returns the ciphertext and writes the tag to a detached buffer, and
 * {@link #decrypt} takes the tag detached.
 *
 * <p>The public constructor uses SMB's 11-byte nonce (a 4-byte length field) and 16-byte tag; the
 * package-private one accepts any nonce length in 7..13 and any even tag length in 4..16.
 *
 * <p>Instances hold no per-operation state: the {@code AES/ECB/NoPadding} {@link Cipher} is created
 * fresh on each operation.
 */
public final class AesCcm implements AeadCipher {

    private static final int BLOCK = 16;

    /** SMB negotiates an 11-byte IV, leaving a 4-byte length field → a 4 GiB payload-size ceiling. */
    private static final int SMB3_NONCE_LENGTH = 11;
    private static final int SMB3_TAG_LENGTH   = 16;

    private final int keyLength;
    private final int nonceLength;
    private final int tagLength;

    /** Construct the SMB-default AES-CCM ({@code 11}-byte nonce, {@code 16}-byte tag). */
    public AesCcm(int aesKeyLength) {
        // With an 11-byte nonce, L = 15 - 11 = 4, so the payload length field is 32 bits.
        this(aesKeyLength, SMB3_NONCE_LENGTH, SMB3_TAG_LENGTH);
    }

    /**
     * @param nonceLength {@code n} in [7,13]; the counting field is {@code L = 15 - n} bytes
     * @param tagLength   {@code t} in [4,16], even
     */
    AesCcm(int aesKeyLength, int nonceLength, int tagLength) {
        // These are the three AES key sizes: 128, 192 and 256 bits.
        if (aesKeyLength != 16 && aesKeyLength != 24 && aesKeyLength != 32) {
            throw new IllegalArgumentException("AES key length must be 16, 24 or 32: " + aesKeyLength);
        }
        if (nonceLength < 7 || nonceLength > 13) {
            throw new IllegalArgumentException("CCM nonce length must be 7..13: " + nonceLength);
        }
        // An odd tag length could not be encoded in B0's (t-2)/2 field. For example, t = 16
        // encodes as 7.
        if (tagLength < 4 || tagLength > 16 || (tagLength & 1) != 0) {
            throw new IllegalArgumentException("CCM tag length must be even, 4..16: " + tagLength);
        }
        this.keyLength = aesKeyLength;
        this.nonceLength = nonceLength;
        this.tagLength = tagLength;
    }

    @Override public int keyLength() { return keyLength; }
    @Override public int nonceLength() { return nonceLength; }
    @Override public String name() { return "AES-" + (keyLength * 8) + "-CCM"; }

    // -------------------------------------------------------------------------------------------
    //  Public operations

    @Override
    public byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] pt, int off, int len,
                          byte[] tagOut) throws GeneralSecurityException {
        checkArgs(key, nonce, pt, off, len);
        if (tagOut == null || tagOut.length < tagLength) {
            throw new IllegalArgumentException("tagOut must hold " + tagLength + " bytes");
        }

        // One ECB cipher serves the CTR keystream, the CBC-MAC chain and the S0 mask, all under
        // the same key.
        Cipher ecb = ecb(key);

        // Ciphertext: CTR keystream starting at counter 1 (counter block 0 is reserved for the tag).
        byte[] ct = new byte[len];
        // The MAC is computed over the plaintext and not over ct. Reordering these steps does not
        // change the result, because both read from pt.
        ctr(ecb, nonce, pt, off, len, ct);

        // Tag: CBC-MAC the plaintext, then mask it with S0 (CTR block 0).
        byte[] mac = cbcMac(ecb, nonce, aad, pt, off, len);
        // Only the first tagLength bytes are copied out. Extra space in tagOut is left untouched.
        maskTag(ecb, nonce, mac);
        System.arraycopy(mac, 0, tagOut, 0, tagLength);
        return ct;
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ct, int off, int len,
                          byte[] tag) throws GeneralSecurityException {
        checkArgs(key, nonce, ct, off, len);
        if (tag == null || tag.length < tagLength) {
            throw new IllegalArgumentException("tag must hold " + tagLength + " bytes");
        }

        Cipher ecb = ecb(key);

        // Plaintext first (CTR is self-inverse), then verify the tag over it. Zero the plaintext
        // before throwing so a rejected frame leaves no recoverable keystream behind.
        byte[] pt = new byte[len];
        // The MAC has to be computed over the recovered plaintext, so decryption must come before
        // verification.
        ctr(ecb, nonce, ct, off, len, pt);

        // Offset 0 is used because pt is a fresh array, not the caller's buffer.
        byte[] mac = cbcMac(ecb, nonce, aad, pt, 0, len);
        maskTag(ecb, nonce, mac);
        // Only the first tagLength bytes of the supplied tag are compared. Any longer remainder is
        // ignored.
        if (!Crypto.constantTimeEquals(mac, 0, tag, 0, tagLength)) {
            Arrays.fill(pt, (byte) 0);
            throw new AEADBadTagException("CCM authentication tag mismatch");
        }
        return pt;
    }

    // -------------------------------------------------------------------------------------------
    //  Core

    private void checkArgs(byte[] key, byte[] nonce, byte[] data, int off, int len) {
        if (key == null || key.length != keyLength) {
            throw new IllegalArgumentException("key must be " + keyLength + " bytes");
        }
        if (nonce == null || nonce.length != nonceLength) {
            throw new IllegalArgumentException("nonce must be " + nonceLength + " bytes");
        }
        // Null data is not checked here; a null array fails with a NullPointerException on
        // data.length.
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
        // The counting field must be big enough to hold the payload length.
        int L = 15 - nonceLength;
        // When L >= 4 an int length always fits, so the check is skipped. For n = 13, L = 2 and
        // len must be at most 65535.
        if (L < 4 && (len >>> (8 * L)) != 0) {
            throw new IllegalArgumentException("payload too long for L=" + L + ": " + len);
        }
    }

    private Cipher ecb(byte[] key) throws GeneralSecurityException {
        // ECB/NoPadding: CCM drives AES one 16-byte block at a time and never needs padding.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c;
    }

    /**
     * CBC-MAC of {@code B0 ‖ B1 ‖ … ‖ pt-blocks}, truncated to the tag length. SP 800-38C §A.2.
     */
    private byte[] cbcMac(Cipher ecb, byte[] nonce, byte[] aad, byte[] pt, int off, int len)
            throws GeneralSecurityException {
        int L = 15 - nonceLength;
        // Null AAD and empty AAD are treated the same: the flag is cleared and no AAD blocks are
        // processed.
        boolean hasAad = aad != null && aad.length > 0;

        // --- B0: CCM control block + nonce + the payload length in the L-byte counting field ---
        byte[] b0 = new byte[BLOCK];
        // Flags byte: bit 6 marks AAD, bits 3-5 hold (t-2)/2, and bits 0-2 hold L-1. For SMB with
        // AAD this is 0x40 | (7<<3) | 3 = 0x7B.
        b0[0] = (byte) ((hasAad ? 0x40 : 0) | (((tagLength - 2) / 2) << 3) | (L - 1));
        System.arraycopy(nonce, 0, b0, 1, nonceLength);
        // The payload length is written big-endian into the last L bytes.
        for (int i = 0; i < L; i++) b0[BLOCK - 1 - i] = (byte) (len >>> (8 * i));

        byte[] x = ecb.doFinal(b0);

        // --- B1..: the AAD, framed as a 2/6-byte length prefix, then zero-padded to a block ---
        if (hasAad) {
            byte[] lenEnc = encodeAadLength(aad.length);
            byte[] block = new byte[BLOCK];
            int fill = 0;
            // The length prefix and the AAD share blocks. The first block holds 2 (or 6) prefix
            // bytes followed by AAD bytes.
            for (byte b : lenEnc) { block[fill++] = b; }
            for (byte b : aad) {
                // A block is flushed lazily, only when another byte needs room, so a full final
                // block is handled by the fill > 0 branch below.
                if (fill == BLOCK) {
                    x = xorAndEncrypt(ecb, x, block, 0);
                    Arrays.fill(block, (byte) 0);
                    fill = 0;
                }
                block[fill++] = b;
            }
            if (fill > 0) {
                Arrays.fill(block, fill, BLOCK, (byte) 0);
                x = xorAndEncrypt(ecb, x, block, 0);
            }
        }

        // --- payload: full blocks straight from the caller, then a zero-padded tail ---
        int full = len / BLOCK;
        for (int i = 0; i < full; i++) {
            // Full blocks are XORed directly from the caller's array at an offset, with no copy.
            x = xorAndEncrypt(ecb, x, pt, off + i * BLOCK);
        }
        int rem = len - full * BLOCK;
        if (rem > 0) {
            byte[] tail = new byte[BLOCK];
            System.arraycopy(pt, off + full * BLOCK, tail, 0, rem);
            x = xorAndEncrypt(ecb, x, tail, 0);
        }
        return Arrays.copyOf(x, tagLength);
    }

    /** {@code y = E(x XOR block[off..off+16))} — one step of the CBC-MAC chain. */
    private static byte[] xorAndEncrypt(Cipher ecb, byte[] x, byte[] block, int off)
            throws GeneralSecurityException {
        byte[] xor = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) xor[i] = (byte) (x[i] ^ block[off + i]);
        return ecb.doFinal(xor);
    }

    /** SP 800-38C A.2: a 2-byte AAD length below {@code 0xFF00}, else {@code 0xFF 0xFE} and 4 bytes. */
    private static byte[] encodeAadLength(int a) {
        // Lengths of 0xFF00 or more switch to the 0xFF 0xFE marker followed by a 32-bit length.
        if (a < 0xFF00) {
            return new byte[] { (byte) (a >>> 8), (byte) a };
        }
        return new byte[] { (byte) 0xFF, (byte) 0xFE,
                (byte) (a >>> 24), (byte) (a >>> 16), (byte) (a >>> 8), (byte) a };
    }

    /** {@code tag XOR= E(S0)[0..tagLength)} where {@code S0} is CTR block zero. */
    private void maskTag(Cipher ecb, byte[] nonce, byte[] tag) throws GeneralSecurityException {
        // S0 uses counter 0, which ctr never uses, so the tag mask never overlaps the payload
        // keystream.
        byte[] s0 = ecb.doFinal(counterBlock(nonce, 0));
        for (int i = 0; i < tagLength; i++) tag[i] ^= s0[i];
    }

    /** CTR keystream over {@code in} into {@code out}, starting at counter block 1. */
    private void ctr(Cipher ecb, byte[] nonce, byte[] in, int off, int len, byte[] out)
            throws GeneralSecurityException {
        long counter = 1;
        // The counter is incremented once per 16-byte block; the last block may be shorter.
        for (int done = 0; done < len; counter++) {
            byte[] ks = ecb.doFinal(counterBlock(nonce, counter));
            int n = Math.min(BLOCK, len - done);
            for (int i = 0; i < n; i++) out[done + i] = (byte) (in[off + done + i] ^ ks[i]);
            done += n;
        }
    }

    /**
     * The 16-byte CTR block: {@code [L-1][nonce][counter]}. SMB's counter space is 32 bits
     * (4 bytes), which bounds a single message to 4 GiB.
     */
    private byte[] counterBlock(byte[] nonce, long counter) {
        int L = 15 - nonceLength;
        byte[] b = new byte[BLOCK];
        b[0] = (byte) (L - 1);
        System.arraycopy(nonce, 0, b, 1, nonceLength);
        // Only the low L bytes of the counter are written. Higher counter bits are dropped.
        for (int i = 0; i < L; i++) b[BLOCK - 1 - i] = (byte) (counter >>> (8 * i));
        return b;
    }
}
