package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CMAC per RFC 4493 / NIST SP 800-38B, over {@code AES/ECB/NoPadding}.
 *
 * <p>Stateless and thread-safe: every input is independent.
 */
public final class AesCmac {

    private AesCmac() {}

    private static final int BLOCK = 16;

    /** The GF(2^128) reduction constant from RFC 4493: {@code R128 = 0x87}. */
    private static final int RB = 0x87;

    public static byte[] mac(byte[] key, byte[] message) {
        return mac(key, message, 0, message.length);
    }

    public static byte[] mac(byte[] key, byte[] message, int off, int len) {
        if (key == null) throw new IllegalArgumentException("null CMAC key");
        if (off < 0 || len < 0 || off + len > message.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + message.length);
        }
        try {
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
            ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            // ---- subkey derivation (RFC 4493 §2.3) ----
            byte[] L = ecb.doFinal(new byte[BLOCK]);
            byte[] k1 = shiftLeftXor(L);
            byte[] k2 = shiftLeftXor(k1);

            // ---- block count. The empty message is defined as a single padded block. ----
            int n = (len + BLOCK - 1) / BLOCK;
            // len = 0 gives n = 0. That case is forced to a single incomplete block, which is
            // padded and XORed with K2.
            boolean lastComplete = n != 0 && (len % BLOCK == 0);
            if (n == 0) n = 1;

            // ---- the final block: either the full thing XOR K1, or padded-and-XOR K2 ----
            byte[] last = new byte[BLOCK];
            // The loop below reads only the first n-1 blocks; this last block was prepared
            // separately above.
            int lastOff = off + (n - 1) * BLOCK;
            if (lastComplete) {
                System.arraycopy(message, lastOff, last, 0, BLOCK);
                xorInto(last, k1);
            } else {
                // rem is at most 15 on this path, so last[rem] = 0x80 always stays inside the
                // block.
                int rem = len - (n - 1) * BLOCK;
                System.arraycopy(message, lastOff, last, 0, rem);
                last[rem] = (byte) 0x80;       // the 10* padding marker
                xorInto(last, k2);
            }

            // ---- CBC over the preceding (full) blocks under a zero IV ----
            byte[] x = new byte[BLOCK];
            byte[] y = new byte[BLOCK];
            for (int i = 0; i < n - 1; i++) {
                for (int b = 0; b < BLOCK; b++) y[b] = (byte) (x[b] ^ message[off + i * BLOCK + b]);
                x = ecb.doFinal(y);
            }

            for (int b = 0; b < BLOCK; b++) y[b] = (byte) (x[b] ^ last[b]);
            return ecb.doFinal(y);
        } catch (GeneralSecurityException e) {
            // Checked crypto exceptions are converted so callers don't have to handle them. A key
            // of the wrong length also ends up here.
            throw new IllegalStateException("AES-CMAC unavailable", e);
        }
    }

    /** RFC 4493 §2.3: shift the 128-bit block left one bit, XOR {@link #RB} if the MSB was set. */
    private static byte[] shiftLeftXor(byte[] in) {
        byte[] out = new byte[BLOCK];
        int carry = 0;
        for (int i = BLOCK - 1; i >= 0; i--) {
            // The loop walks from the least significant byte so the carry moves toward the MSB.
            // The final carry is the original top bit.
            int v = (in[i] & 0xFF) << 1;
            out[i] = (byte) (v | carry);
            carry = (v >>> 8) & 1;
        }
        if (carry != 0) out[BLOCK - 1] ^= (byte) RB;
        return out;
    }

    private static void xorInto(byte[] dest, byte[] k) {
        for (int i = 0; i < BLOCK; i++) dest[i] ^= k[i];
    }
}
