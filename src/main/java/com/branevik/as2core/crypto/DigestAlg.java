package com.branevik.as2core.crypto;

import java.util.Locale;

/** Digests for signing and MICs, with their JCA and micalg (RFC 3851 / RFC 5751) names. */
public enum DigestAlg {
	MD5("MD5", "md5", false), SHA1("SHA-1", "sha-1", false), SHA224("SHA-224", "sha-224", true), SHA256("SHA-256", "sha-256", true),
	SHA384("SHA-384", "sha-384", true), SHA512("SHA-512", "sha-512", true);

	/** How a micalg is written; AS2 uses the RFC 5751 names (sha-256). */
	public enum MicalgStyle {
		AS2
	}

	public final String jca;
	public final String micalg;
	public final boolean modern;

	DigestAlg(String jca, String micalg, boolean modern) {
		this.jca = jca;
		this.micalg = micalg;
		this.modern = modern;
	}

	/** The signature algorithm for an RSA key, e.g. SHA256withRSA. */
	public String signatureAlg() {
		// Drops the hyphen of the JCA name: SHA-256 gives SHA256withRSA, and MD5 gives MD5withRSA.
		return jca.replace("-", "") + "withRSA";
	}

	/** md5, sha1, sha-1, sha256, sha-256, SHA256withRSA ...; null when unknown. */
	public static DigestAlg lookup(String name) {
		if (name == null)
			return null;
		String n = name.trim().toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
		// Cuts the 7 letters of "withrsa", so "SHA256withRSA" is looked up as "sha256".
		if (n.endsWith("withrsa"))
			n = n.substring(0, n.length() - 7);
		// Matches on the JCA name without hyphens, so "sha1" and "sha-1" both give SHA1, while
		// "sha" alone gives null.
		for (DigestAlg d : values())
			if (d.jca.toLowerCase(Locale.ROOT).replace("-", "").equals(n))
				return d;
		return null;
	}
}
