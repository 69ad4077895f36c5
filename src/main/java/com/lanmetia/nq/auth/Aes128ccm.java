package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;

import net.garnolia.client.crypto.AesCcm;

/**
 * SMB3 AES-128-CCM message encryption; the cipher is net.garnolia.client.crypto.AesCcm. The nonce
 * is the first 11 bytes of the one given, the 16-byte tag goes into the signature blob.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Aes128ccm extends AeadEncryption {

	public Aes128ccm() throws NqException {
		// The key length is AES_SESSIONKEY_LENGTH; the cipher itself is built by AesCcm.
		super(new AesCcm(AES_SESSIONKEY_LENGTH));
	}
}
