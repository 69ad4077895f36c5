package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.Arrays;

/**
 * A BufferWriter whose array grows as it is written; getDest() may hold spare bytes past
 * getOffset().
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class GrowingBufferWriter extends BufferWriter {

	public GrowingBufferWriter(int initialSize, boolean bigEndian) {
		// At least 16 bytes, so that doubling starts from a non-zero size.
		super(new byte[Math.max(initialSize, 16)], 0, bigEndian);
	}

	@Override
	protected void ensure(int count) {
		if (offset + count > dest.length) {
			// Doubles, or grows to fit exactly when one write needs more; for example, 16 bytes at
			// offset 10 writing 40 grows to 50.
			dest = Arrays.copyOf(dest, Math.max(dest.length * 2, offset + count));
		}
	}
}
