package com.lanmetia.nq.auth;

import java.security.GeneralSecurityException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.crypto.enc.provider.Aes128Provider;
import org.apache.kerby.kerberos.kerb.crypto.enc.provider.Aes256Provider;
import org.apache.kerby.kerberos.kerb.crypto.key.AesKeyMaker;

/**
 * Kerberos AES-CTS-HMAC-SHA1-96 (etypes 17 and 18, RFC 3962): string-to-key, encryption and
 * decryption with a key usage, key derivation and the truncated HMAC. The cryptography is done by
 * Apache Kerby's kerb-crypto.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class AesCtsHmac {

	private static final int HMAC_SIZE = 12;

	private AesCtsHmac() {
	}

	private static EncTypeHandler handler(int etype) throws GeneralSecurityException {
		// Only etypes 17 (AES-128) and 18 (AES-256) are accepted. Any other etype fails before
		// Kerby is asked.
		if (17 != etype && 18 != etype) {
			throw new GeneralSecurityException("Unsupported etype: " + etype);
		}
		try {
			return EncryptionHandler.getEncHandler(etype);
		} catch (KrbException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	/**
	 * Any bit count other than 256 maps to 17 (AES-128).
	 */
	private static int etypeForKeyBits(int keyBits) {
		return 256 == keyBits ? 18 : 17;
	}

	/**
	 * Derives the long-term key from a password and salt (default iteration count).
	 */
	public static byte[] stringToKey(String password, byte[] salt, int etype) throws GeneralSecurityException {
		try {
			// Kerby takes the salt as a string, so the salt bytes are decoded as UTF-8. The null
			// parameter asks for the default iteration count.
			return handler(etype).str2key(password, new String(salt, StandardCharsets.UTF_8), null);
		} catch (KrbException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	/**
	 * Encrypts len bytes of data for a key usage. With withHmac the result is confounder, data
	 * and HMAC as Kerberos sends it; without, the data is only CTS-encrypted.
	 */
	public static byte[] encryptCTS(byte[] key, int usage, byte[] data, int offset, int len, boolean withHmac,
			int keyBits) throws GeneralSecurityException {
		// Works on a copy, so the caller's array is left as it is.
		byte[] plain = Arrays.copyOfRange(data, offset, offset + len);
		try {
			// encryptCTS picks the etype from a key size, while decrypt takes the etype itself.
			// Callers must pass 256 to get AES-256 here.
			EncTypeHandler encHandler = handler(etypeForKeyBits(keyBits));
			return withHmac ? encHandler.encrypt(plain, key, usage) : encHandler.encryptRaw(plain, key, usage);
		} catch (KrbException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	/**
	 * Decrypts len bytes for a key usage; with withHmac the HMAC is checked and the confounder
	 * removed.
	 */
	public static byte[] decrypt(byte[] key, int usage, byte[] data, int offset, int len, boolean withHmac,
			int etype) throws GeneralSecurityException {
		byte[] cipher = Arrays.copyOfRange(data, offset, offset + len);
		try {
			EncTypeHandler encHandler = handler(etype);
			// Without withHmac, no integrity check is done.
			return withHmac ? encHandler.decrypt(cipher, key, usage) : encHandler.decryptRaw(cipher, key, usage);
		} catch (KrbException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	/**
	 * Derives a key from the base key and a constant (DK of RFC 3961).
	 */
	public static byte[] dr(byte[] key, byte[] constant, int keyBits) throws GeneralSecurityException {
		// Any bit count other than 256 uses the AES-128 provider.
		AesKeyMaker keyMaker = new AesKeyMaker(256 == keyBits ? new Aes256Provider() : new Aes128Provider());
		try {
			return keyMaker.dk(key, constant);
		} catch (KrbException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	/**
	 * HMAC-SHA1 of the data, cut to 96 bits.
	 */
	public static byte[] getHmac(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		// The 20-byte HMAC-SHA1 is cut to its first 12 bytes (96 bits).
		return Arrays.copyOf(mac.doFinal(data), HMAC_SIZE);
	}
}
