/*
 * Encrypts and decrypts SMB3 messages with an AEAD cipher that the subclass supplies. On
 * encryption the 16-byte tag is copied into the caller's signature blob. On decryption the
 * signature is handed to the cipher as that tag. Cipher failures are rethrown as NqException with
 * code -23.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.Blob;
import com.lanmetia.nq.common.NqException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import net.garnolia.client.crypto.AeadCipher;

/**
 * SMB3 message encryption through one of net.garnolia.client.crypto's AEAD ciphers (Aes128ccm,
 * Aes128gcm). The nonce is the first nonceLength() bytes of the one given, the 16-byte tag goes
 * into the signature blob.
 */
abstract class AeadEncryption implements IEncryption {

	/**
	 * Size of the tag that is written into the signature blob.
	 */
	private static final int TAG_LENGTH = 16;

	private final AeadCipher cipher;

	AeadEncryption(AeadCipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public byte[] encryptMessage(byte[] src, int offset, int messageSize, byte[] sessionKey, byte[] nonce,
			byte[] associatedData, Blob buffer) throws NqException {
		byte[] tag = new byte[TAG_LENGTH];
		try {
			// Arrays.copyOf cuts the nonce, or pads it with zeros, to the length the cipher needs.
			// A 16-byte nonce with a 12-byte cipher keeps its first 12 bytes.
			byte[] encrypted = cipher.encrypt(sessionKey, Arrays.copyOf(nonce, cipher.nonceLength()), associatedData, src,
					offset, messageSize, tag);
			// The blob's array is kept if it holds at least 16 bytes; otherwise a new one is
			// allocated. len is set to 16 either way.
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
			// The signature is checked as the tag; a mismatch comes out of the cipher as an
			// exception and becomes NqException -23.
			return cipher.decrypt(sessionKey, Arrays.copyOf(nonce, cipher.nonceLength()), associatedData, buffer, offset,
					messageSize, signature);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new NqException("Cannot decrypt message; " + e, e, -23);
		}
	}
}
