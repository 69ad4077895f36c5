package net.garnolia.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SP 800-108 counter-mode KDF using HMAC-SHA-256 as the PRF.
 *
 * <p>One iteration yields a full 32-byte SHA-256 output, so any requested length up to 32 bytes
 * needs exactly one PRF call; the loop keeps the routine correct for any length. The input layout
 * is:
 *
 * <pre>
 *   input = i(uint32 BE) ‖ Label ‖ 0x00 ‖ Context ‖ L(uint32 BE = 8 * outBytes)
 *   output = HMAC-SHA-256(Kin, input)   truncated to outBytes
 * </pre>
 *
 * {@link #derive} writes the 0x00 separator after {@code Label} itself; {@link #label} builds a
 * NUL-terminated {@code Label} field.
 */
public final class Kdf {

    private Kdf() {}

    /** HMAC-SHA-256 output width in bytes. */
    private static final int PRF_OUTPUT = 32;

    /**
     * Derive {@code outBytes} of key material from {@code kin} under {@code label} and {@code context}.
     *
     * <p>A zero separator octet is always emitted after the label.
     *
     * @param label     the {@code Label} field; may be {@code null}/empty
     * @param context   the {@code Context} field; may be {@code null}/empty
     * @param outBytes  how many bytes to derive; must be positive
     * @return the derived material, exactly {@code outBytes} long
     */
    public static byte[] derive(byte[] kin, byte[] label, byte[] context, int outBytes) {
        if (kin == null || kin.length == 0) {
            throw new IllegalArgumentException("empty KDF key");
        }
        if (outBytes <= 0) {
            throw new IllegalArgumentException("outBytes must be positive");
        }
        byte[] labelBytes = label == null ? new byte[0] : label;
        byte[] contextBytes = context == null ? new byte[0] : context;
        // L is the REQUESTED bit length, constant across the counter.
        byte[] lBytes = be32(outBytes * 8);

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(kin, "HmacSHA256"));

            byte[] out = new byte[outBytes];
            int produced = 0;
            // The counter starts at 1, not 0. For example, a 32-byte request runs once with i = 1,
            // and 48 bytes runs with i = 1 and i = 2.
            for (int i = 1; produced < outBytes; i++) {
                // Resetting the MAC keeps the key but clears any input from the previous
                // iteration.
                mac.reset();
                mac.update(be32(i));
                mac.update(labelBytes);
                mac.update((byte) 0);          // the fixed zero octet after the label
                mac.update(contextBytes);
                mac.update(lBytes);
                byte[] block = mac.doFinal();
                int take = Math.min(PRF_OUTPUT, outBytes - produced);
                System.arraycopy(block, 0, out, produced, take);
                Arrays.fill(block, (byte) 0);  // wipe the full PRF output, not just the part we kept
                produced += take;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /**
     * The {@code Label} field for a key derivation: the ASCII string followed by a single NUL octet.
     */
    public static byte[] label(String s) {
        // Non-ASCII characters are encoded as '?' by the US-ASCII charset.
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        // The extra byte stays 0 and forms the trailing NUL. For example, "ab" becomes 61 62 00.
        byte[] out = new byte[a.length + 1];
        System.arraycopy(a, 0, out, 0, a.length);
        return out;
    }

    private static byte[] be32(int v) {
        // The value is written big-endian. For example, 256 becomes 00 00 01 00.
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }
}
