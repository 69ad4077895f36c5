package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.Blob;
import com.lanmetia.nq.common.NqException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import net.garnolia.client.crypto.AesCcm;

/**
 * SMB3 AES-128-CCM message encryption; the cipher is net.garnolia.client.crypto.AesCcm. The nonce
 * is the first 11 bytes of the one given, the 16-byte tag goes into the signature blob.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Aes128ccm implements IEncryption {

	private static final int NONCE_LENGTH = 11;
	private static final int TAG_LENGTH = 16;

	private final AesCcm cipher;

	public Aes128ccm() throws NqException {
		cipher = new AesCcm(AES_SESSIONKEY_LENGTH);
	}

	@Override
	public byte[] encryptMessage(byte[] src, int offset, int messageSize, byte[] sessionKey, byte[] nonce,
			byte[] associatedData, Blob buffer) throws NqException {
		byte[] tag = new byte[TAG_LENGTH];
		try {
			byte[] encrypted = cipher.encrypt(sessionKey, Arrays.copyOf(nonce, NONCE_LENGTH), associatedData, src,
					offset, messageSize, tag);
			if (null == buffer.data || buffer.data.length < TAG_LENGTH) {
				buffer.data = new byte[TAG_LENGTH];
			}
			System.arraycopy(tag, 0, buffer.data, 0, TAG_LENGTH);
			buffer.len = TAG_LENGTH;
			return encrypted;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new NqException("Cannot encrypt message; " + e, e, -23);
		}
	}

	@Override
	public byte[] decryptMessage(byte[] buffer, int offset, int messageSize, byte[] sessionKey, byte[] nonce,
			byte[] associatedData, byte[] signature) throws NqException {
		try {
			return cipher.decrypt(sessionKey, Arrays.copyOf(nonce, NONCE_LENGTH), associatedData, buffer, offset,
					messageSize, signature);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new NqException("Cannot decrypt message; " + e, e, -23);
		}
	}
}
