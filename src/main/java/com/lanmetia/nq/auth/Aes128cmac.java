package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;

import java.util.Arrays;

import net.garnolia.client.crypto.AesCmac;

/**
 * SMB3 AES-128-CMAC message signing; the MAC is net.garnolia.client.crypto.AesCmac.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Aes128cmac implements ISignature {

	static final int SIGNATURE_SIZE = 16;
	/** Offset of the signature field in the SMB2 header; it is zeroed before signing. */
	static final int SIGNATURE_OFFSET = 48;

	/**
	 * The bytes to sign: buffer and header region joined, signature field zeroed; and the key cut
	 * to its length.
	 */
	static byte[][] signingInput(byte[] sessionKey, int sessionKeyLen, byte[] buffer, int bufOffset, int bufLen,
			byte[] header, int headerOffset, int headerLen) {
		// Buffer bytes come first and header bytes follow. A null header adds nothing, and
		// headerLen is then ignored.
		int total = bufLen + (null == header ? 0 : headerLen);
		byte[] data = new byte[total];
		System.arraycopy(buffer, bufOffset, data, 0, bufLen);
		if (null != header) {
			System.arraycopy(header, headerOffset, data, bufLen, headerLen);
		}
		// Offsets 48 to 63 count from the start of the joined data, so the joined data must hold
		// at least 64 bytes. If it is shorter, Arrays.fill throws.
		Arrays.fill(data, SIGNATURE_OFFSET, SIGNATURE_OFFSET + SIGNATURE_SIZE, (byte) 0);
		// The key is cut to sessionKeyLen. A longer length pads it with zeros.
		return new byte[][] { Arrays.copyOf(sessionKey, sessionKeyLen), data };
	}

	@Override
	public byte[] calculateMessageSignature(byte[] sessionKey, int sessionKeyLen, byte[] buffer, int bufOffset,
			int bufLen, byte[] header, int headerOffset, int headerLen) throws NqException {
		byte[][] input = signingInput(sessionKey, sessionKeyLen, buffer, bufOffset, bufLen, header, headerOffset,
				headerLen);
		// Keeps the first 16 bytes of the MAC.
		return Arrays.copyOf(AesCmac.mac(input[0], input[1]), SIGNATURE_SIZE);
	}
}
