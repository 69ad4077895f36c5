package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code stateid4}: a server-issued identifier naming opened, byte-range locked, and
 * delegated state.
 * <p>
 * Sixteen bytes on the wire: a {@code seqid} then a twelve-byte opaque {@code other}.
 * </p>
 * <p>
 * {@code seqid} is <em>signed</em> in Java but shown as an unsigned value.
 * </p>
 * <p>
 * Special stateids:
 * anonymous ({@code seqid = 0}, other all 0);
 * READ-bypass ({@code seqid = 0xFFFFFFFF}, other all 1);
 * current ({@code seqid = 1}, other all 0);
 * invalid ({@code seqid = 0}, other all 1).
 * </p>
 * @param seqid the state sequence id.
 * @param other the twelve opaque bytes that identify the state.
 */
public record Stateid(
		int seqid,
		byte[] other)
{
	/** The other-bytes of anonymous and current. */
	private static final byte[] ZEROS = new byte[12];

	/** The other-bytes of READ-bypass and invalid. */
	private static final byte[] ONES = new byte[12];

	static {
		// Filling with 0xFF sets every bit, the "all 1" other of READ-bypass and invalid.
		Arrays.fill(ONES, (byte) 0xFF);
	}

	/** Anonymous: {@code seqid = 0}, other all 0. */
	public static final Stateid ANONYMOUS = new Stateid(0, ZEROS);

	/** READ-bypass: {@code seqid = 0xFFFFFFFF}, other all 1. */
	public static final Stateid READ_BYPASS = new Stateid(0xFFFFFFFF, ONES);

	/** Current: {@code seqid = 1}, other all 0. */
	public static final Stateid CURRENT = new Stateid(1, ZEROS);

	/** Invalid: {@code seqid = 0}, other all 1. */
	public static final Stateid INVALID = new Stateid(0, ONES);

	public Stateid {
		if (other == null) {
			throw new IllegalArgumentException("other == null");
		}
		if (other.length != 12) {
			throw new IllegalArgumentException("stateid other is " + other.length
					+ " bytes, it must be exactly 12");
		}
		// The constants share ZEROS and ONES, so this copy keeps them from aliasing the arrays
		// that isSpecial compares against.
		other = other.clone();
	}

	/** Returns an independent copy of the other-bytes. */
	public byte[] other() {
		return other.clone();
	}

	/**
	 * A stateid naming the same state at a different sequence number.
	 *
	 * @param newSeqid the sequence number.
	 * @return the stateid.
	 */
	public Stateid withSeqid(int newSeqid) {
		return new Stateid(newSeqid, other);
	}

	/**
	 * Steps the seqid, never the other field. On wrap-around 0 is skipped and the
	 * counter goes to 1.
	 *
	 * @return the next stateid in this state's sequence.
	 */
	public Stateid next() {
		int n = seqid + 1;
		// Seqid 0 marks the anonymous and invalid stateids, so a wrapped counter skips it:
		// 0xFFFFFFFF steps to 1, not 0.
		return new Stateid(n == 0 ? 1 : n, other);
	}

	/** @return {@code true} if the other-bytes are all zeros or all ones. */
	public boolean isSpecial() {
		// Checks only other, so any seqid paired with all-zero or all-one bytes counts as special.
		return Arrays.equals(other, ZEROS) || Arrays.equals(other, ONES);
	}

	/** @return {@code true} if this is the current stateid. */
	public boolean isCurrent() {
		return seqid == 1 && Arrays.equals(other, ZEROS);
	}

	/** @return {@code true} if this is the anonymous stateid. */
	public boolean isAnonymous() {
		return seqid == 0 && Arrays.equals(other, ZEROS);
	}

	/**
	 * Whether {@code o} names the same state. The seqid is deliberately NOT compared,
	 * unlike {@link #equals}.
	 */
	public boolean sameState(Stateid o) {
		// Ignores seqid, so two stateids from before and after a next() still name the same state.
		return o != null && Arrays.equals(other, o.other);
	}

	public void encode(Xdr x) {
		x.putInt(seqid);
		x.putFixed(other);
	}

	public static Stateid decode(Xdr x) throws XdrException {
		int seqid = x.getInt();
		byte[] other = x.getFixed(12);
		return new Stateid(seqid, other);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Stateid s
				&& s.seqid == seqid
				&& Arrays.equals(other, s.other);
	}

	@Override
	public int hashCode() {
		// Matches equals, which does compare seqid, so sameState pairs can hash differently.
		return seqid * 31 + Arrays.hashCode(other);
	}

	@Override
	public String toString() {
		if (isAnonymous()) {
			return "stateid[anonymous]";
		}
		if (isCurrent()) {
			return "stateid[current]";
		}
		// Unsigned, so READ-bypass shows as 4294967295 rather than -1.
		return "stateid[seq=" + Integer.toUnsignedString(seqid)
				+ " " + Hex.encode(other) + "]";
	}
}
