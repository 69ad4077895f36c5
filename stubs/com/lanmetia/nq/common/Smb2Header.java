package com.lanmetia.nq.common;

/**
 * Stand-in for the SMB client engine's SMB2 packet header (absent from this tree): command,
 * status and message id.
 */
public class Smb2Header {
	public short command;
	public int status;
	public long mid;
}
