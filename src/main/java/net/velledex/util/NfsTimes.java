package net.velledex.util;

import java.time.Instant;

/**
 * NFS wire time conversions. NFS carries times as {@code (seconds, nanoseconds)} pairs; this class
 * converts between that pair, epoch-milliseconds and {@link Instant}.
 *
 * <p>The nanosecond field is treated as unsigned when read, and produced non-negative (floored)
 * from epoch-milliseconds.
 */
public final class NfsTimes {

    /** Nanoseconds in one second. */
    public static final long NANOS_PER_SECOND = 1_000_000_000L;

    /** Nanoseconds in one millisecond. */
    public static final long NANOS_PER_MILLI = 1_000_000L;

    private NfsTimes() { /* static helpers only */ }

    /** The whole seconds (floored) of an epoch-milliseconds value. */
    public static long secondsOf(long epochMillis) {
        // Floored, so -1 ms gives -1 s, not 0.
        return Math.floorDiv(epochMillis, 1000L);
    }

    /**
     * The nanosecond remainder of an epoch-milliseconds value, in {@code [0, 999_000_000]} — exact,
     * preserving the millisecond's sub-second precision.
     */
    public static int nanosOf(long epochMillis) {
        // Example: -1 ms gives floorMod 999, so 999_000_000 ns; paired with secondsOf this is -1 s
        // plus 0.999 s.
        return (int) (Math.floorMod(epochMillis, 1000L) * NANOS_PER_MILLI);
    }

    /** Epoch-milliseconds from an NFS time, truncating nanoseconds below the millisecond. */
    public static long toMillis(long seconds, int nanos) {
        // Nanos are read as unsigned, so a negative field counts as a large positive value instead
        // of subtracting; the multiply can overflow for extreme seconds.
        return seconds * 1000L + Integer.toUnsignedLong(nanos) / NANOS_PER_MILLI;
    }

    /**
     * An {@link Instant} from an NFS time. The nanosecond field is treated as {@code uint32}, so an
     * out-of-range {@code nanos} carries into the seconds (as
     * {@link Instant#ofEpochSecond(long, long)} normalises).
     */
    public static Instant toInstant(long seconds, int nanos) {
        // Instant normalises nanos of a second or more into the seconds, so a raw field of
        // 1_500_000_000 adds one second.
        return Instant.ofEpochSecond(seconds, Integer.toUnsignedLong(nanos));
    }

    /** Whether a raw {@code nsecs} field is within the valid {@code [0, 1_000_000_000)} range. */
    public static boolean isValidNanos(int nanos) {
        // Negative values fail here even though the readers treat the field as unsigned.
        return nanos >= 0 && nanos < NANOS_PER_SECOND;
    }

    /**
     * A rendering of an NFS time for diagnostics — the {@link Instant} form, degrading to the raw
     * numbers when the seconds lie outside {@link Instant}'s range, rather than throwing.
     */
    public static String format(long seconds, int nanos) {
        try {
            return toInstant(seconds, nanos).toString();
        } catch (RuntimeException e) {
            // Instant throws for seconds beyond its range; the raw pair is printed instead, nanos
            // unsigned.
            return seconds + "s+" + Integer.toUnsignedString(nanos) + "ns";
        }
    }
}
