package com.lanmetia.nq.common;

/**
 * A 16-byte GUID as sent on the wire.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class UUID {
	/**
	 * Public and replaceable, so the 16-byte length is not enforced.
	 */
	public byte[] data = new byte[16];

	@Override
	public String toString() {
		// Prints data.length bytes, so a replaced array prints in full.
		return HexBuilder.toHex(data, data.length);
	}
}
