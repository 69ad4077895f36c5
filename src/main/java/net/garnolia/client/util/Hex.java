package net.garnolia.client.util;

/** Hex text for bytes: plain strings, Microsoft GUIDs and dumps for traces. */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /** Two lower-case hex digits per byte, no separators. */
    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            appendByte(sb, b);
        }
        return sb.toString();
    }

    /**
     * A 16-byte GUID in its usual text form; the first three groups are stored little-endian, so
     * their bytes are shown reversed.
     */
    public static String guid(byte[] g) {
        if (g == null || g.length != 16) {
            // Anything other than 16 bytes falls back to plain hex instead of throwing.
            return g == null ? "null" : encode(g);
        }
        StringBuilder sb = new StringBuilder(36);
        // Bytes 00 01 02 03 in the first group print as 03020100.
        for (int i = 3; i >= 0; i--) {
            appendByte(sb, g[i]);
        }
        sb.append('-');
        appendByte(sb, g[5]);
        appendByte(sb, g[4]);
        sb.append('-');
        appendByte(sb, g[7]);
        appendByte(sb, g[6]);
        sb.append('-');
        // The fourth and fifth groups are stored big-endian and print in byte order.
        appendByte(sb, g[8]);
        appendByte(sb, g[9]);
        sb.append('-');
        for (int i = 10; i < 16; i++) {
            appendByte(sb, g[i]);
        }
        return sb.toString();
    }

    /** A dump of every byte of {@code bytes}. */
    public static String dump(byte[] bytes) {
        return dump(bytes, 0, bytes.length, bytes.length);
    }

    /**
     * A dump of {@code len} bytes from {@code off}, 16 to a line with the offset in front, cut
     * after {@code maxBytes} with a note of how many were left out.
     */
    public static String dump(byte[] bytes, int off, int len, int maxBytes) {
        // maxBytes caps the output: len 40 with maxBytes 32 prints two lines and "... 8 more
        // bytes".
        int shown = Math.min(len, maxBytes);
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < shown; line += 16) {
            if (line > 0) {
                sb.append('\n');
            }
            sb.append(String.format("%04x ", line));
            for (int i = line; i < Math.min(line + 16, shown); i++) {
                sb.append(' ');
                appendByte(sb, bytes[off + i]);
            }
        }
        if (shown < len) {
            sb.append("\n... ").append(len - shown).append(" more bytes");
        }
        return sb.toString();
    }

    private static void appendByte(StringBuilder sb, byte b) {
        // Shifting then masking makes a negative byte such as -1 still print as "ff".
        sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
    }
}
