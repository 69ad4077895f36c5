/*
 * Computes the MD4 hash incrementally. update copies input into a 64-byte buffer and hands each
 * complete 64-byte block to transform, which folds it into the four-word state. digest then
 * appends the 0x80 byte, the zero fill and the 8-byte bit length through update itself, so the
 * final blocks take the same buffering path. It writes the state out little-endian and calls
 * reset. State, buffer, scratch words and counters persist between calls, so bytes must arrive in
 * message order.
 */
package net.garnolia.client.crypto;

/**
 * MD4 message digest (RFC 1320).
 *
 * <p>{@link #update(byte[])} and {@link #digest()} behave like a JCA digest; the object resets
 * itself after {@link #digest()}.</p>
 */
public final class Md4 {

    private static final int BLOCK = 64;

    private static final byte[] PAD_ONE  = { (byte) 0x80 };
    /**
     * 63 zeros is the largest fill digest can need, reached when the 0x80 byte leaves 57 bytes
     * buffered.
     */
    private static final byte[] PAD_ZEROS = new byte[BLOCK - 1];

    // Per-round message word order (rounds 2 and 3).
    private static final int[] R2_K        = {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15};
    /**
     * Round 1 reads words in plain order 0..15, so it needs no table; each shift table is indexed
     * by step i & 3.
     */
    private static final int[] R3_K        = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
    private static final int[] R1_S        = {3, 7, 11, 19};
    private static final int[] R2_S        = {3, 5, 9, 13};
    private static final int[] R3_S        = {3, 9, 11, 15};
    private static final int  R2_ADD       = 0x5A827999;
    private static final int  R3_ADD       = 0x6ED9EBA1;

    private final int[] state = new int[4];
    private final byte[] buffer = new byte[BLOCK];
    /**
     * Scratch space for the block's sixteen little-endian words, overwritten on every transform.
     */
    private final int[] words = new int[16];
    /**
     * Between calls this stays in 0..63, because a full buffer is transformed and cleared at once.
     */
    private int bufferLen;
    /**
     * Also grows during digest's padding updates, which is why digest reads it first.
     */
    private long byteCount;

    public Md4() {
        reset();
    }

    private void reset() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        bufferLen = 0;
        byteCount = 0L;
    }

    /** Absorbs the whole array. */
    public void update(byte[] data) {
        update(data, 0, data.length);
    }

    public void update(byte[] data, int off, int len) {
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
        byteCount += len;
        int o = off;
        int remaining = len;
        // Tops up a partial buffer first; e.g. bufferLen 60 and len 70 copies 4 bytes, transforms
        // the buffer, sends one 64-byte block straight from data and keeps the last 2 bytes.
        if (bufferLen > 0) {
            int fill = Math.min(BLOCK - bufferLen, remaining);
            System.arraycopy(data, o, buffer, bufferLen, fill);
            bufferLen += fill;
            o += fill;
            remaining -= fill;
            if (bufferLen == BLOCK) {
                transform(buffer, 0);
                bufferLen = 0;
            }
        }
        // Whole blocks are transformed directly from the caller's array without copying.
        while (remaining >= BLOCK) {
            transform(data, o);
            o += BLOCK;
            remaining -= BLOCK;
        }
        if (remaining > 0) {
            System.arraycopy(data, o, buffer, 0, remaining);
            bufferLen = remaining;
        }
    }

    /** Finalises and returns the 16-byte digest; the digest object resets for reuse. */
    public byte[] digest() {
        // Must be captured before padding, since the padding updates below add to byteCount.
        long bitLen = byteCount * 8L;
        update(PAD_ONE, 0, 1);
        // For a 3-byte message, bufferLen is 4 after 0x80, so 52 zeros bring it to 56 and the
        // length fills the block. For 56 bytes, bufferLen is 57, so 63 zeros wrap into a second
        // block.
        int zeros = (56 - bufferLen + BLOCK) % BLOCK;
        if (zeros > 0) {
            update(PAD_ZEROS, 0, zeros);
        }
        byte[] lenBytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            lenBytes[i] = (byte) (bitLen >>> (8 * i));   // little-endian, low 64 bits
        }
        update(lenBytes, 0, 8);

        byte[] out = new byte[16];
        for (int w = 0; w < 4; w++) {
            int v = state[w];
            out[w * 4]     = (byte) v;
            out[w * 4 + 1] = (byte) (v >>> 8);
            out[w * 4 + 2] = (byte) (v >>> 16);
            out[w * 4 + 3] = (byte) (v >>> 24);
        }
        // Without this, the next message would continue from the padded state.
        reset();
        return out;
    }

    /** One-shot convenience. */
    public static byte[] hash(byte[] data) {
        Md4 m = new Md4();
        m.update(data, 0, data.length);
        return m.digest();
    }

    /** One 512-bit block transform. */
    private void transform(byte[] block, int off) {
        for (int i = 0; i < 16; i++) {
            int p = off + i * 4;
            words[i] = (block[p] & 0xff)
                    | ((block[p + 1] & 0xff) << 8)
                    | ((block[p + 2] & 0xff) << 16)
                    | ((block[p + 3] & 0xff) << 24);
        }
        // Each step updates one working register, cycling a, d, c, b, with the other three in
        // rotated argument order.
        int a = state[0], b = state[1], c = state[2], d = state[3];

        // Round 1: F(x,y,z) = (x AND y) OR (NOT x AND z)
        for (int i = 0; i < 16; i++) {
            int s = R1_S[i & 3];
            switch (i & 3) {
                case 0 -> a = rotl(a + f(b, c, d) + words[i], s);
                case 1 -> d = rotl(d + f(a, b, c) + words[i], s);
                case 2 -> c = rotl(c + f(d, a, b) + words[i], s);
                default -> b = rotl(b + f(c, d, a) + words[i], s);
            }
        }
        // Round 2: G(x,y,z) = (x AND y) OR (x AND z) OR (y AND z)
        for (int i = 0; i < 16; i++) {
            int s = R2_S[i & 3];
            int idx = R2_K[i];
            switch (i & 3) {
                case 0 -> a = rotl(a + g(b, c, d) + words[idx] + R2_ADD, s);
                case 1 -> d = rotl(d + g(a, b, c) + words[idx] + R2_ADD, s);
                case 2 -> c = rotl(c + g(d, a, b) + words[idx] + R2_ADD, s);
                default -> b = rotl(b + g(c, d, a) + words[idx] + R2_ADD, s);
            }
        }
        // Round 3: H(x,y,z) = x XOR y XOR z
        for (int i = 0; i < 16; i++) {
            int s = R3_S[i & 3];
            int idx = R3_K[i];
            switch (i & 3) {
                case 0 -> a = rotl(a + h(b, c, d) + words[idx] + R3_ADD, s);
                case 1 -> d = rotl(d + h(a, b, c) + words[idx] + R3_ADD, s);
                case 2 -> c = rotl(c + h(d, a, b) + words[idx] + R3_ADD, s);
                default -> b = rotl(b + h(c, d, a) + words[idx] + R3_ADD, s);
            }
        }
        // Adds the block's result to the chaining state with 32-bit wraparound.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    // Bitwise Boolean functions for rounds 1-3 (RFC 1320): F = mux(x->y : z), the
    // "choose" function; G = majority(x,y,z); H = parity(x,y,z).
    private static int f(int x, int y, int z) { return (x & y) | (~x & z); }
    private static int g(int x, int y, int z) { return (x & y) | (x & z) | (y & z); }
    private static int h(int x, int y, int z) { return x ^ y ^ z; }
    /**
     * s always comes from the shift tables (3..19), so both shift counts stay within 1..31.
     */
    private static int rotl(int v, int s) { return (v << s) | (v >>> (32 - s)); }
}
