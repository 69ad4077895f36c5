/*
 * Keeps a cursor into a byte array and decodes single bytes, byte runs and 2- and 4-byte integers
 * at it, each read moving the cursor forward; the byte order is fixed when the reader is built.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Reads numbers and bytes from a byte array, in network order (big endian) or little endian.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class BufferReader {
	private final byte[] src;
	/**
	 * Position of the next byte; reads and skip move it forward and setOffset can put it anywhere,
	 * with no check against the array length, so reading past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int offset;
	private final boolean bigEndian;

	public BufferReader(byte[] src, int offset, boolean bigEndian) {
		this.src = src;
		this.offset = offset;
		this.bigEndian = bigEndian;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public byte[] getSrc() {
		return src;
	}

	/**
	 * Counted to the end of the whole array, not to the end of the data the caller put in it.
	 */
	public int getRemaining() {
		return src.length - offset;
	}

	public void skip(int count) {
		offset += count;
	}

	public byte readByte() {
		return src[offset++];
	}

	public void readBytes(byte[] dest, int count) {
		System.arraycopy(src, offset, dest, 0, count);
		offset += count;
	}

	public int readInt2() {
		int b0 = src[offset++] & 0xFF;
		int b1 = src[offset++] & 0xFF;
		// The cast sign-extends: bytes FF FE in big endian give 0xFFFE, returned as -2.
		return (short) (bigEndian ? (b0 << 8) | b1 : (b1 << 8) | b0);
	}

	public int readInt4() {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			int b = src[offset++] & 0xFF;
			// Big endian shifts earlier bytes up and little endian puts byte i at bits 8*i, so 00
			// 00 00 01 and 01 00 00 00 both give 1 in their orders.
			result = bigEndian ? (result << 8) | b : result | (b << (8 * i));
		}
		return result;
	}
}
