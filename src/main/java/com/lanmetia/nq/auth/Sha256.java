/*
 * Computes the SMB 2.x signature as HMAC-SHA256 over the buffer and optional header with the
 * signature field zeroed. The result is cut to 16 bytes.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;

import java.util.Arrays;

import net.garnolia.client.crypto.Crypto;

/**
 * SMB 2.x HMAC-SHA256 message signing, cut to 16 bytes; the HMAC is
 * net.garnolia.client.crypto.Crypto.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Sha256 implements ISignature {

	@Override
	public byte[] calculateMessageSignature(byte[] sessionKey, int sessionKeyLen, byte[] buffer, int bufOffset,
			int bufLen, byte[] header, int headerOffset, int headerLen) throws NqException {
		// Uses the same input as CMAC signing: the key cut to sessionKeyLen and the 16 bytes at
		// offset 48 zeroed.
		byte[][] input = Aes128cmac.signingInput(sessionKey, sessionKeyLen, buffer, bufOffset, bufLen, header,
				headerOffset, headerLen);
		// The 32-byte HMAC is truncated to the 16-byte signature field.
		return Arrays.copyOf(Crypto.hmacSha256(input[0], input[1]), Aes128cmac.SIGNATURE_SIZE);
	}
}
