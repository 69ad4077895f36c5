/*
 * Stand-in for com.didisoft.pgp.KeyStore of the commercial DidiSoft OpenPGP library (no registry
 * serves it): a set of public and secret key rings (Bouncy Castle), listed by listKeys() and used
 * by PGPLib's KeyStore decrypt methods. The server fills the one its task bridge hands out.
 */
package com.didisoft.pgp;

import java.util.ArrayList;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

public class KeyStore {
	PGPPublicKeyRingCollection public_keys;
	PGPSecretKeyRingCollection secret_keys;

	public KeyStore() {
		try {
			public_keys = new PGPPublicKeyRingCollection(new ArrayList());
			secret_keys = new PGPSecretKeyRingCollection(new ArrayList());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public KeyPairInformation[] listKeys() throws PGPException {
		ArrayList keys = new ArrayList();
		for (Iterator i = public_keys.getKeyRings(); i.hasNext();) {
			PGPPublicKeyRing ring = (PGPPublicKeyRing) i.next();
			keys.add(new KeyPairInformation(ring, secret_keys.getSecretKeyRing(ring.getPublicKey().getKeyID())));
		}
		return (KeyPairInformation[]) keys.toArray(new KeyPairInformation[0]);
	}
}
