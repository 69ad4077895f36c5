/*
 * Turns byte arrays into lowercase hex text, two digits per byte with no separators.
 */
package com.lanmetia.nq.common;

/**
 * Hex text of byte arrays, for traces and toString.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class HexBuilder {

	private HexBuilder() {
	}

	public static String toHex(byte[] data, int len) {
		if (null == data) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(len * 2);
		// Stops at the shorter of len and the array: bytes 0A FF give "0aff".
		for (int i = 0; i < len && i < data.length; i++) {
			sb.append(String.format("%02x", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
