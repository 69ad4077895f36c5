/*
 * V2 lease context that reuses RqLs packing with id 5 and pads its tail, so the 32-byte base data
 * grows to 52 bytes.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.common.NqException;

/**
 * V2 version of Recreate Lease State context
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
class RqLs2 extends RqLs {

	public RqLs2() {
		id = 5;
		size = RESPONSE_V2_SIZE; // V2 size
	}

	@Override
	void packV2Tail(BufferWriter writer) throws NqException {
		writer.writeZeros(20);
	}
}
