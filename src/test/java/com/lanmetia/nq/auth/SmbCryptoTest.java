/*
 * Checks which ciphers and signing algorithms EncryptionManager and SignatureManager enable, then
 * checks the AES-GCM cipher against the AesGcm reference and the HMAC-SHA256 signer against the
 * JDK Mac.
 */
package com.lanmetia.nq.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanmetia.nq.common.Blob;
import com.lanmetia.nq.common.NqException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.garnolia.client.crypto.AesGcm;

import org.junit.jupiter.api.Test;

/**
 * The SMB3 cipher and signing registries: what they offer, and that their algorithms encrypt,
 * decrypt and sign as SMB3 does.
 */
class SmbCryptoTest {

	/**
	 * 16 ASCII bytes, an AES-128 key.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	/**
	 * The 12 nonce characters padded with zeros to 16 bytes; the GCM reference gets only the first
	 * 12.
	 */
	private static final byte[] NONCE = Arrays.copyOf("nonce-123456".getBytes(StandardCharsets.US_ASCII), 16);
	private static final byte[] AAD = "transform header".getBytes(StandardCharsets.US_ASCII);

	@Test
	void managersListTheirAlgorithms() {
		List<String> ciphers = Arrays.stream(EncryptionManager.getInstance().getEnabledCiphers())
				.map(EncryptionAlgorithm::getAlgorithmName).toList();
		// Sorted before comparing so the manager's order does not matter; the failure message
		// shows the original order.
		assertEquals(List.of("AES/CCM/NoPadding", "AES/GCM/NoPadding"), ciphers.stream().sorted().toList(), ciphers.toString());
		List<String> signatures = Arrays.stream(SignatureManager.getInstance().getEnabledAlgorithms())
				.map(SignatureAlgorithm::getAlgorithmName).toList();
		assertEquals(List.of("AES-CMAC", "HMAC-SHA256"), signatures.stream().sorted().toList());
	}

	@Test
	void gcmRoundTripAndTag() throws Exception {
		IEncryption gcm = EncryptionManager.getInstance().getAlgorithm(EncryptionManager.CIPHER_AES128GCM)
				.getCipherInstance();
		byte[] message = "an SMB2 READ response".getBytes(StandardCharsets.US_ASCII);
		Blob tag = new Blob(16);
		byte[] encrypted = gcm.encryptMessage(message, 0, message.length, KEY, NONCE, AAD, tag);

		byte[] expectedTag = new byte[16];
		byte[] expected = new AesGcm(16).encrypt(KEY, Arrays.copyOf(NONCE, 12), AAD, message, 0, message.length,
				expectedTag);
		// Only the first message.length bytes are compared with the reference ciphertext.
		assertArrayEquals(expected, Arrays.copyOf(encrypted, message.length));
		assertArrayEquals(expectedTag, tag.data);

		assertArrayEquals(message, gcm.decryptMessage(encrypted, 0, message.length, KEY, NONCE, AAD, tag.data));
		// Flipping one tag bit must make decryption fail with NqException.
		tag.data[0] ^= 1;
		assertThrows(NqException.class,
				() -> gcm.decryptMessage(encrypted, 0, message.length, KEY, NONCE, AAD, tag.data));
	}

	@Test
	void hmacSignatureZeroesTheSignatureField() throws Exception {
		byte[] packet = new byte[100];
		for (int i = 0; i < packet.length; i++) {
			packet[i] = (byte) i;
		}
		byte[] zeroed = packet.clone();
		// Bytes 48 to 63, the 16-byte signature field, are zeroed before the expected MAC is
		// taken, which is then cut to 16 bytes.
		Arrays.fill(zeroed, 48, 64, (byte) 0);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
		byte[] expected = Arrays.copyOf(mac.doFinal(zeroed), 16);

		ISignature hmac = SignatureManager.getInstance().getAlgorithmByName("HMAC-SHA256").getCipherInstance();
		assertArrayEquals(expected, hmac.calculateMessageSignature(KEY, 16, packet, 0, packet.length, null, 0, 0));
		// The second call passes the packet as two ranges, 0 to 60 and 60 to 100, and must give
		// the same signature as the whole packet.
		assertArrayEquals(expected, new Sha256().calculateMessageSignature(KEY, 16, packet, 0, 60, packet, 60, 40));
	}
}
