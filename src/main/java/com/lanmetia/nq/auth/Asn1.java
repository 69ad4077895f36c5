package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.Blob;
import com.lanmetia.nq.common.BufferReader;
import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.Arrays;

/**
 * ASN.1 DER helpers for single-octet tags: tag and length parsing and packing, element sizes,
 * INTEGER and OID values.
 */
@Corporate
@Standalone
@Iot
@Lite
public class Asn1 {

	private static final int OID_TAG = 6;

	private Asn1() {
	}

	/**
	 * Reads a tag octet and its length.
	 *
	 * @return {tag (0-255), length of the value}
	 */
	public static int[] asn1ParseTag(BufferReader reader) throws NqException {
		// A tag octet and a length octet are needed at the least.
		if (reader.getRemaining() < 2) {
			throw new NqException("ASN.1 data ends before a tag", -21);
		}
		int tag = reader.readByte() & 0xFF;
		int len = reader.readByte() & 0xFF;
		// Long form: the low 7 bits give the number of length octets, at most 4. For example, 0x82
		// 0x01 0x00 means length 256.
		if (len > 0x80) {
			int count = len & 0x7F;
			if (count > 4 || reader.getRemaining() < count) {
				throw new NqException("Bad ASN.1 length of " + count + " octets", -21);
			}
			len = 0;
			for (int i = 0; i < count; i++) {
				len = (len << 8) | (reader.readByte() & 0xFF);
			}
		} else if (len == 0x80) {
			throw new NqException("Indefinite ASN.1 length is not DER", -21);
		}
		// Four length octets with the top bit set overflow to a negative len, which this check
		// rejects. So does a length longer than the bytes left.
		if (len < 0 || len > reader.getRemaining()) {
			throw new NqException("ASN.1 length " + len + " runs past the data", -21);
		}
		return new int[] { tag, len };
	}

	/**
	 * Returns a reader over the next len bytes only and moves the parent reader past them.
	 */
	public static BufferReader getValueBuffer(BufferReader reader, int len) throws NqException {
		int start = reader.getOffset();
		if (len < 0 || len > reader.getRemaining()) {
			throw new NqException("ASN.1 value of " + len + " bytes runs past the data", -21);
		}
		reader.skip(len);
		// The value bytes are copied, so the child reader cannot read past them. The parent has
		// already been moved past the value.
		return new BufferReader(Arrays.copyOfRange(reader.getSrc(), start, start + len), 0, true);
	}

	/**
	 * Reads a big-endian two's complement INTEGER value of len bytes.
	 */
	public static int readIntegerValue(BufferReader reader, int len) throws NqException {
		if (len < 1 || len > 5 || len > reader.getRemaining()) {
			throw new NqException("Bad ASN.1 INTEGER length " + len, -21);
		}
		// The first byte keeps its sign, and the later ones are masked. For example, FF 7F gives
		// -129. With five bytes, the first byte is shifted out of the int.
		int value = reader.readByte();
		for (int i = 1; i < len; i++) {
			value = (value << 8) | (reader.readByte() & 0xFF);
		}
		return value;
	}

	/**
	 * Writes a tag octet and the DER length.
	 */
	public static void asn1PackTag(BufferWriter writer, int tag, int len) {
		writer.writeByte((byte) tag);
		int size = asn1PackLen(len);
		if (1 == size) {
			writer.writeByte((byte) len);
		} else {
			// The first octet is 0x80 plus the count of length octets, followed by the length
			// big-endian. For example, len 300 gives 0x82 0x01 0x2C.
			writer.writeByte((byte) (0x80 | (size - 1)));
			for (int i = size - 2; i >= 0; i--) {
				writer.writeByte((byte) (len >>> (8 * i)));
			}
		}
	}

	/**
	 * Writes an OBJECT IDENTIFIER element whose value is the blob's bytes.
	 */
	public static void asn1PackOid(BufferWriter writer, Blob oid) {
		asn1PackTag(writer, OID_TAG, oid.len);
		writer.writeBytes(oid.data, oid.len);
	}

	/**
	 * Returns the size of the DER length field for a value of dataLen bytes.
	 */
	public static int asn1PackLen(int dataLen) {
		// 127 fits in one octet, but 128 already needs two (0x81 0x80).
		if (dataLen < 0x80) {
			return 1;
		} else if (dataLen <= 0xFF) {
			return 2;
		} else if (dataLen <= 0xFFFF) {
			return 3;
		} else if (dataLen <= 0xFFFFFF) {
			return 4;
		}
		return 5;
	}

	/**
	 * Returns the size of a whole element (tag, length and value) with a value of dataLen bytes.
	 */
	public static int asn1GetElementLength(int dataLen) {
		// For example, a 200-byte value takes 1 + 2 + 200 = 203 bytes.
		return 1 + asn1PackLen(dataLen) + dataLen;
	}

	public static String wrongTagErrorMsg(int expected, int found) {
		// found is masked so that a tag read as a signed byte prints as 0-255.
		return "Unexpected ASN.1 tag: expected " + expected + " (0x" + Integer.toHexString(expected)
				+ "), found " + (found & 0xFF) + " (0x" + Integer.toHexString(found & 0xFF) + ")";
	}
}
