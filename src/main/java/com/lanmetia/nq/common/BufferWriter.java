package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Writes numbers and bytes into a byte array, in network order (big endian) or little endian.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class BufferWriter {
	/**
	 * Not final because a growing writer replaces the array, so getDest() must be read after
	 * writing.
	 */
	protected byte[] dest;
	protected int offset;
	protected final boolean bigEndian;

	public BufferWriter(byte[] dest, int offset, boolean bigEndian) {
		this.dest = dest;
		this.offset = offset;
		this.bigEndian = bigEndian;
	}

	/**
	 * Called before each write of count bytes; a growing writer enlarges the array here.
	 */
	protected void ensure(int count) {
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public byte[] getDest() {
		return dest;
	}

	public void skip(int count) {
		// The skipped bytes keep whatever the array already held.
		ensure(count);
		offset += count;
	}

	public void writeByte(byte value) {
		ensure(1);
		dest[offset++] = value;
	}

	public void writeBytes(byte[] data) {
		writeBytes(data, data.length);
	}

	public void writeBytes(byte[] data, int count) {
		ensure(count);
		System.arraycopy(data, 0, dest, offset, count);
		offset += count;
	}

	public void writeInt2(int value) {
		// Only the low 16 bits are written; for example, -1 gives FF FF.
		writeNumber(value & 0xFFFF, 2);
	}

	public void writeInt4(int value) {
		// The mask keeps a negative int as its 32-bit pattern.
		writeNumber(value & 0xFFFFFFFFL, 4);
	}

	public void writeUInt4(int value) {
		writeNumber(value & 0xFFFFFFFFL, 4);
	}

	public void writeLong(long value) {
		writeNumber(value, 8);
	}

	public void writeZeros(int count) {
		ensure(count);
		for (int i = 0; i < count; i++) {
			dest[offset++] = 0;
		}
	}

	/**
	 * Pads with zeros until the offset, counted from base, is a multiple of alignment.
	 */
	public void align(int base, int alignment) {
		// For example, with base 0, alignment 8 and offset 13, rest is 5 and 3 zeros bring the
		// offset to 16.
		int rest = (offset - base) % alignment;
		if (0 != rest) {
			writeZeros(alignment - rest);
		}
	}

	private void writeNumber(long value, int size) {
		ensure(size);
		for (int i = 0; i < size; i++) {
			// Big endian writes the highest byte first.
			int shift = 8 * (bigEndian ? size - 1 - i : i);
			dest[offset++] = (byte) (value >>> shift);
		}
	}
}
