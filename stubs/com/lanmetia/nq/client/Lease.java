package com.lanmetia.nq.client;

/**
 * Stand-in for the SMB client engine's lease (absent from this tree): its 16-byte key.
 */
public class Lease {
	public byte[] key = new byte[16];
}
