package com.branevik.as2core.crypto;

/** Which algorithms a send may use: LEGACY also allows SHA-1, MD5 and 3DES; MODERN only SHA-2 and AES. */
public enum CryptoPolicy {
	LEGACY, MODERN;

	/**
	 * A null algorithm means the step is skipped, so every policy allows it.
	 */
	public boolean allows(DigestAlg d) {
		return d == null || this == LEGACY || d.modern;
	}

	public boolean allows(CipherAlg c) {
		return c == null || this == LEGACY || c.modern;
	}
}
