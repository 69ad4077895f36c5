package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code specdata4}: the device numbers of a block or character device node, as two
 * 32-bit integers.
 *
 * @param specdata1 the first 32-bit integer.
 * @param specdata2 the second.
 */
public record SpecData(int specdata1, int specdata2)
{
	/** All zeros. */
	public static final SpecData ZERO = new SpecData(0, 0);

	public void encode(Xdr x) {
		x.putInt(specdata1);
		x.putInt(specdata2);
	}

	public static SpecData decode(Xdr x) throws XdrException {
		// Java evaluates arguments left to right, so specdata1 is read first, as on the wire.
		return new SpecData(x.getInt(), x.getInt());
	}

	@Override
	public String toString() {
		return specdata1 + ":" + specdata2;
	}
}
