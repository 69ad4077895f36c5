package net.garnolia.client.util;

/**
 * Conversions between Windows FILETIME (100-nanosecond intervals since 1601-01-01 UTC) and Java
 * epoch milliseconds. A FILETIME of 0 means "no time" and maps to 0 both ways.
 */
public final class FileTimes {

    /** Milliseconds between 1601-01-01 and 1970-01-01. */
    private static final long EPOCH_DIFFERENCE_MS = 11644473600000L;

    private FileTimes() {
    }

    public static long toEpochMillis(long fileTime) {
        // Integer division drops sub-millisecond ticks, so a round trip can lose up to 9999 ticks.
        return fileTime == 0 ? 0 : fileTime / 10000 - EPOCH_DIFFERENCE_MS;
    }

    public static long toFileTime(long epochMillis) {
        return epochMillis == 0 ? 0 : (epochMillis + EPOCH_DIFFERENCE_MS) * 10000;
    }
}
