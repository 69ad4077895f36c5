package net.velledex.proto;

import java.time.Instant;

import net.velledex.util.NfsTimes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code nfstime4}: a 64-bit count of seconds and a 32-bit count of nanoseconds
 * since 1970.
 * <p>
 * Seconds are signed, so a pre-1970 time is representable.
 * </p>
 * @param seconds seconds since 1970, signed, as on the wire.
 * @param nanos nanoseconds in the second, 0 to 999999999.
 */
public record NfsTime(long seconds, int nanos)
{
	/** The epoch, for callers who want a fixed value. */
	public static final NfsTime EPOCH = new NfsTime(0, 0);

	public NfsTime {
		// Rejects out-of-range nanos on every construction path, so decode must clamp before it
		// calls this.
		if (!NfsTimes.isValidNanos(nanos)) {
			throw new IllegalArgumentException(
					"nfstime4 nanoseconds must be 0..999999999, not " + nanos);
		}
	}

	/** Builds from epoch milliseconds. */
	public static NfsTime ofMillis(long epochMillis) {
		// Split into seconds and nanos by NfsTimes, so a negative millis count must still give
		// nanos in range to pass the check above.
		return new NfsTime(NfsTimes.secondsOf(epochMillis), NfsTimes.nanosOf(epochMillis));
	}

	/** The current time. */
	public static NfsTime now() {
		Instant i = Instant.now();
		return new NfsTime(i.getEpochSecond(), i.getNano());
	}

	/** This time in epoch milliseconds. */
	public long toMillis() {
		return NfsTimes.toMillis(seconds, nanos);
	}

	public Instant toInstant() {
		return NfsTimes.toInstant(seconds, nanos);
	}

	public void encode(Xdr x) {
		x.putLong(seconds);
		x.putInt(nanos);
	}

	public static NfsTime decode(Xdr x) throws XdrException {
		long seconds = x.getLong();
		int nanos = x.getInt();
		// Clamps, so a bad peer value decodes to a slightly wrong time instead of failing the
		// whole message; e.g. -5 becomes 0 and 1500000000 becomes 999999999.
		if (!NfsTimes.isValidNanos(nanos)) {
			// Clamp an out-of-range value to the nearest legal one rather than throw.
			nanos = nanos < 0 ? 0 : 999999999;
		}
		return new NfsTime(seconds, nanos);
	}

	@Override
	public String toString() {
		return NfsTimes.format(seconds, nanos);
	}
}
