package com.lanmetia.nq.client;

import com.lanmetia.nq.common.BufferReader;
import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.common.NqException;

/**
 * Stand-in for the SMB client engine's SMB2 create-context descriptor (absent from this tree):
 * id, size and name, and the pack/process steps a context implements.
 */
abstract class ContextDescriptor {
	int id;
	int size;
	String name;

	abstract int pack(BufferWriter writer, File file) throws NqException;

	abstract boolean process(BufferReader reader, File file) throws NqException;

	/**
	 * Finds this context in a create response; the engine that holds the responses is absent, so
	 * it is never found (-1).
	 */
	int findEntry(BufferReader reader) throws NqException {
		return -1;
	}

	int getLength() {
		return size;
	}
}
