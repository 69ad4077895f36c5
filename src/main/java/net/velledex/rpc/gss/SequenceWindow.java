package net.velledex.rpc.gss;

import java.util.Arrays;

/**
 * The RPCSEC_GSS replay window: of the {@code width} sequence numbers ending at the highest one
 * seen, each is accepted at most once; numbers that have fallen behind the window are refused.
 * Thread-safe.
 */
public final class SequenceWindow {

    private final int width;
    /**
     * Bit i is set when highest - i has been accepted; with width 128 there are two words, and bit
     * 0 is highest itself.
     */
    private final long[] bits;   // bit i = sequence (highest - i) is marked seen
    private long highest;        // most recently seen number (0 = none yet)

    public SequenceWindow(int width) {
        if (width < 1) throw new IllegalArgumentException("window width must be positive");
        this.width = width;
        this.bits = new long[(width + 63) >>> 6];
    }

    public int width() { return width; }

    /** The highest sequence number seen, {@code 0} when none has been seen. */
    public synchronized long highest() { return highest; }

    /**
     * Accept a sequence number if it has not been seen before and lies inside the window.
     *
     * @return {@code true} if the number is acceptable (and is now marked); {@code false} if it has
     *         already been accepted (replay), has fallen behind the window, is {@code ≤ 0} or is
     *         {@code 2^31} or more
     */
    public synchronized boolean accept(long seq) {
        // Zero, negatives and anything at or above 2^31 are refused without touching the window.
        if (seq <= 0 || seq >= 2147483648L)
            return false;
        if (seq > highest) {
            long advance = seq - highest;
            // Advancing by width or more leaves no old number inside the window, so all bits are
            // cleared instead of shifted.
            if (advance >= width) {
                Arrays.fill(bits, 0L);              // skipped past the whole window: forget the history
            } else {
                shiftLeft((int) advance);           // older entries move up; the low bits become vacant
            }
            highest = seq;
            set(0);
            return true;
        }
        // Example: highest 200, width 128: 73 has age 127 and is checked; 72 has age 128 and is
        // refused.
        long age = highest - seq;
        if (age >= width)
            return false;                           // behind the window
        int i = (int) age;
        if (isSet(i))
            return false;                           // a replay
        set(i);
        return true;
    }

    private boolean isSet(int i) { return (bits[i >>> 6] & (1L << (i & 63))) != 0; }

    private void set(int i) { bits[i >>> 6] |= 1L << (i & 63); }

    /** Logical left shift (toward higher "age") by {@code n} bits, bounded by the array length. */
    private void shiftLeft(int n) {
        // Shifts whole words first, then the remainder bits; with rem 0 the carry from the lower
        // word is skipped, since a shift by 64 would leave the value unchanged.
        int words = n >>> 6, rem = n & 63;
        // Walks from the top word down so each source word is read before it is overwritten.
        for (int i = bits.length - 1; i >= 0; i--) {
            long v = 0;
            int src = i - words;
            if (src >= 0) {
                v = bits[src] << rem;
                if (rem != 0 && src - 1 >= 0) v |= bits[src - 1] >>> (64 - rem);
            }
            bits[i] = v;
        }
    }

    @Override public String toString() { return "SequenceWindow[width=" + width + " highest=" + highest() + "]"; }
}
