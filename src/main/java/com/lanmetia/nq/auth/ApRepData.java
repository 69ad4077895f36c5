package com.lanmetia.nq.auth;

/**
 * The fields of a decrypted AP-REP (EncAPRepPart): ctime and cusec as raw value bytes, and the
 * optional subkey with its type (0 and null when absent).
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class ApRepData {
	public byte[] ctime;
	public byte[] cusec;
	/**
	 * Stays 0 when no subkey is present; sessionKey then stays null.
	 */
	public int keyType;
	public byte[] sessionKey;
}
