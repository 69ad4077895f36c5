/*
 * Maps each S/MIME content cipher to its BouncyCastle CMS OID and a modern flag that CryptoPolicy
 * checks, and turns loosely written names into a constant, or null when nothing matches.
 */
package com.branevik.as2core.crypto;

import java.util.Locale;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;

/** Content encryption algorithms of an S/MIME envelope. */
public enum CipherAlg {
	DES(CMSAlgorithm.DES_CBC, false), TRIPLE_DES(CMSAlgorithm.DES_EDE3_CBC, false), RC2(CMSAlgorithm.RC2_CBC, false),
	AES128(CMSAlgorithm.AES128_CBC, true), AES192(CMSAlgorithm.AES192_CBC, true), AES256(CMSAlgorithm.AES256_CBC, true);

	public final ASN1ObjectIdentifier oid;
	public final boolean modern;

	CipherAlg(ASN1ObjectIdentifier oid, boolean modern) {
		this.oid = oid;
		this.modern = modern;
	}

	/** des, 3des, rc2, aes128, aes-128 ...; null when unknown. */
	public static CipherAlg lookup(String name) {
		if (name == null)
			return null;
		// Trimming, lower-casing and dropping hyphens and underscores makes "AES-128", "aes_128"
		// and " aes128 " all become "aes128".
		String n = name.trim().toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
		// TRIPLE_DES lower-cases to "triple_des", which keeps its underscore and so never equals a
		// normalized name; these aliases cover it.
		if (n.equals("3des") || n.equals("tripledes") || n.equals("desede"))
			return TRIPLE_DES;
		for (CipherAlg c : values())
			if (c.name().toLowerCase(Locale.ROOT).equals(n))
				return c;
		return null;
	}
}
