package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;

import net.garnolia.client.crypto.AesGcm;

/**
 * SMB3 AES-128-GCM message encryption; the cipher is net.garnolia.client.crypto.AesGcm. The nonce
 * is the first 12 bytes of the one given, the 16-byte tag goes into the signature blob.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Aes128gcm extends AeadEncryption {

	public Aes128gcm() throws NqException {
		// The key length is AES_SESSIONKEY_LENGTH; the cipher itself is built by AesGcm.
		super(new AesGcm(AES_SESSIONKEY_LENGTH));
	}
}
