package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code verifier4}: eight opaque bytes.
 * <p>
 * The caller chooses the verifier; this type just carries it.
 * </p>
 *
 * @param value exactly 8 bytes.
 */
public record Verifier(byte[] value)
{
	/** All zeros. */
	public static final Verifier ZERO = new Verifier(new byte[8]);

	public Verifier {
		if (value == null) {
			throw new IllegalArgumentException("value == null");
		}
		if (value.length != 8) {
			throw new IllegalArgumentException(
					"verifier is " + value.length + " bytes, it must be exactly 8");
		}
		// Copy in, copy out in value(): holders cannot change a verifier after it is built.
		value = value.clone();
	}

	/** A new random value each time. */
	public static Verifier random() {
		return new Verifier(Bytes.random(8));
	}

	/**
	 * A verifier built from a time: the eight bytes are the XDR encoding of
	 * {@code millis}.
	 *
	 * @param millis the boot or creation time in epoch milliseconds.
	 * @return a verifier encoding it.
	 */
	public static Verifier ofBootTime(long millis) {
		// Eight bytes, exactly one XDR hyper, so the result passes the length check; different
		// millis always give different verifiers.
		var x = new Xdr(8);
		x.putLong(millis);
		return new Verifier(x.toByteArray());
	}

	/** Returns an independent copy of the bytes. */
	public byte[] value() {
		return value.clone();
	}

	public void encode(Xdr x) {
		x.putFixed(value);
	}

	public static Verifier decode(Xdr x) throws XdrException {
		return new Verifier(x.getFixed(8));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Verifier v && Arrays.equals(value, v.value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		return "verifier[" + Hex.encode(value) + "]";
	}
}
