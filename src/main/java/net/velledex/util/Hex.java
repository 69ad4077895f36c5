package net.velledex.util;

/** Lowercase hex text of byte arrays, for logs and {@code toString}. */
public final class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /** All of {@code b} as hex. */
    public static String encode(byte[] b) {
        return b == null ? "null" : encode(b, b.length);
    }

    /** The first {@code maxBytes} of {@code b} as hex, followed by ".." and the length when cut. */
    public static String brief(byte[] b, int maxBytes) {
        if (b == null) {
            return "null";
        }
        if (b.length <= maxBytes) {
            return encode(b, b.length);
        }
        // E.g. 10 bytes with maxBytes 4 give "0a0b0c0d..(10 bytes)".
        return encode(b, maxBytes) + "..(" + b.length + " bytes)";
    }

    private static String encode(byte[] b, int n) {
        char[] out = new char[n * 2];
        for (int i = 0; i < n; i++) {
            // High nibble first. Masking after the shift keeps negative bytes in 0..15, so (byte)
            // 0xAB gives "ab".
            out[2 * i] = DIGITS[(b[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[b[i] & 0xF];
        }
        return new String(out);
    }
}
