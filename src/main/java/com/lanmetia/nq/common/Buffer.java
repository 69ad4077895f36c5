package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * A byte array with the length of the data in it and the count of bytes still to be filled.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class Buffer {
	public byte[] data;
	public int dataLen;
	public int remaining;

	/**
	 * size is the capacity; dataLen and remaining both start at 0.
	 */
	public Buffer(int size) {
		data = new byte[size];
	}

	public static Buffer getNewBuffer(int size) {
		return new Buffer(size);
	}
}
