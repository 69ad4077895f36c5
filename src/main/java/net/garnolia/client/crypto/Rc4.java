package net.garnolia.client.crypto;

/**
 * RC4 stream cipher: the standard key scheduling algorithm (KSA) and pseudo-random
 * generation algorithm (PRGA).
 *
 * <p>Stateful: each instance's keystream is consumed as it is used, so construct one per key.
 * Symmetric (encryption and decryption are the same operation), since RC4 is just a keystream
 * XOR.</p>
 */
public final class Rc4 {

    private final byte[] s = new byte[256];
    private int i;
    private int j;

    /**
     * Runs RC4's key scheduling algorithm (KSA). Key length is capped at 256 bytes by the
     * algorithm's 256-entry state array.
     */
    public Rc4(byte[] key) {
        // A null or empty key is rejected here. An empty key would make the modulo below divide by
        // zero.
        if (key == null || key.length == 0 || key.length > 256) {
            throw new IllegalArgumentException("RC4 key must be 1..256 bytes");
        }
        for (int n = 0; n < 256; n++) {
            s[n] = (byte) n;
        }
        int k = 0;
        for (int n = 0; n < 256; n++) {
            // The key is repeated cyclically over all 256 swaps. The sum is masked to 0..255 and
            // treated as unsigned byte values.
            k = (k + (s[n] & 0xff) + (key[n % key.length] & 0xff)) & 0xff;
            byte tmp = s[n];
            s[n] = s[k];
            s[k] = tmp;
        }
        i = 0;
        j = 0;
    }

    /** Runs the PRGA keystream over {@code input} and returns a new array; advances the cipher. */
    public byte[] update(byte[] input) {
        byte[] output = new byte[input.length];
        update(input, 0, input.length, output, 0);
        return output;
    }

    /** Runs the PRGA keystream over {@code input[inOff..inOff+len)} into {@code output}. */
    public void update(byte[] input, int inOff, int len, byte[] output, int outOff) {
        // State advances once per byte, so splitting the input across calls gives the same
        // keystream as one call. No bounds check is made, so a bad range throws
        // ArrayIndexOutOfBoundsException part way through, after the state has already advanced.
        for (int n = 0; n < len; n++) {
            i = (i + 1) & 0xff;
            j = (j + (s[i] & 0xff)) & 0xff;
            byte tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
            int t = ((s[i] & 0xff) + (s[j] & 0xff)) & 0xff;
            // Decryption is the same XOR, so the caller must run the same key from the start to
            // decrypt.
            output[outOff + n] = (byte) (input[inOff + n] ^ s[t]);
        }
    }

    /** One-shot convenience: constructs a fresh cipher for {@code key} and runs it over {@code input}. */
    public static byte[] crypt(byte[] key, byte[] input) {
        return new Rc4(key).update(input);
    }
}
