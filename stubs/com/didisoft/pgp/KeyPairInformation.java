/*
 * Stand-in for com.didisoft.pgp.KeyPairInformation of the commercial DidiSoft OpenPGP library (no
 * registry serves it): one key of a KeyStore, its user id, short key id and armoured key text.
 */
package com.didisoft.pgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

public class KeyPairInformation {
	PGPPublicKeyRing public_ring;
	PGPSecretKeyRing secret_ring;

	KeyPairInformation(PGPPublicKeyRing public_ring, PGPSecretKeyRing secret_ring) {
		this.public_ring = public_ring;
		this.secret_ring = secret_ring;
	}

	public String getUserID() {
		Iterator i = public_ring.getPublicKey().getUserIDs();
		return i.hasNext() ? (String) i.next() : "";
	}

	/** The short key id: the low 32 bits of the key id, 8 upper-case hex digits. */
	public String getKeyIDHex() {
		return String.format("%08X", public_ring.getPublicKey().getKeyID() & 0xFFFFFFFFL);
	}

	public String getPublicKeyAsString() throws IOException {
		return armor(public_ring);
	}

	public String getPrivateKeyAsString() throws IOException {
		if (secret_ring == null)
			throw new IOException("No private key for " + getUserID());
		return armor(secret_ring);
	}

	static String armor(PGPKeyRing ring) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ArmoredOutputStream a = new ArmoredOutputStream(baos);
		ring.encode(a);
		a.close();
		return baos.toString("UTF8");
	}
}
