/*
 * Declares one call that turns a session key and up to two byte ranges into a signature;
 * JavaDefaultSignature implements it with a pooled JCA Mac.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Defines the interface for signatures.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public interface ISignature
{
	/**
	 * In JavaDefaultSignature a null header array signs only the first range, and the result is
	 * the first 16 bytes of the MAC.
	 */
	public byte[] calculateMessageSignature(byte[] sessionKey, int sessionKeyLen,
										byte[] buffer, int bufOffset, int bufLen,
										byte[] pHeader, int headerOffset, int headerLen) throws NqException;
}
