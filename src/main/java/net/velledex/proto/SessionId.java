package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code sessionid4}: sixteen opaque bytes identifying a session.
 */
public record SessionId(byte[] value) {

	/** The all-zero id, handy as a "none" marker. */
	public static final SessionId NONE = new SessionId(new byte[16]);

	public SessionId {
		if (value == null) {
			throw new IllegalArgumentException("value == null");
		}
		if (value.length != 16) {
			throw new IllegalArgumentException("session id is " + value.length
					+ " bytes, it must be exactly 16");
		}
		// Copied in, and copied out by value(), so no caller can change an id held in a map or
		// set.
		value = value.clone();
	}

	/** A fresh random id. */
	public static SessionId random() {
		return new SessionId(Bytes.random(16));
	}

	/** Returns an independent copy of the id. */
	public byte[] value() {
		return value.clone();
	}

	public void encode(Xdr x) {
		// Fixed opaque: the sixteen bytes go out with no length word.
		x.putFixed(value);
	}

	public static SessionId decode(Xdr x) throws XdrException {
		return new SessionId(x.getFixed(16));
	}

	@Override
	public boolean equals(Object o) {
		// Compared in constant time.
		return o instanceof SessionId s && Bytes.constantTimeEquals(value, s.value);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal byte contents give equal hashes.
		return java.util.Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		return "session[" + Hex.brief(value, 8) + "]";
	}
}
