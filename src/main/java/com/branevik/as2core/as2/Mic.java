package com.branevik.as2core.as2;

import com.branevik.as2core.crypto.DigestAlg;

import java.util.Arrays;
import java.util.Base64;

/** A message integrity check: the digest of the signed (or sent) MIME part and its algorithm. */
public record Mic(byte[] digest, DigestAlg alg) {

	/** "base64, micalg" as in Received-Content-MIC. */
	public String format(DigestAlg.MicalgStyle style) {
		return Base64.getEncoder().encodeToString(digest) + ", " + alg.micalg;
	}

	/** Whether a Received-Content-MIC value names this digest (algorithm names compared loosely). */
	public boolean matches(String received) {
		if (received == null || received.indexOf(',') < 0)
			return false;
		// The value is split at the last comma because base64 contains no comma.
		int x = received.lastIndexOf(',');
		DigestAlg a = DigestAlg.lookup(received.substring(x + 1).trim());
		try {
			// The MIME decoder skips line breaks in the base64. Invalid base64 counts as no match
			// instead of throwing.
			return a == alg && Arrays.equals(digest, Base64.getMimeDecoder().decode(received.substring(0, x).trim()));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
