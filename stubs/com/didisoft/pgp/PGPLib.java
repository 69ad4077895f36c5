/*
 * Stand-in for com.didisoft.pgp.PGPLib of the commercial DidiSoft OpenPGP library, which no
 * registry serves. It holds only the members tasks.PgpTask calls and hands the OpenPGP work to
 * Bouncy Castle (bcpg): encrypt to a public key or a password, optionally signed, and decrypt
 * (and verify) with a secret key file or a KeyStore. Keys are read armoured or binary.
 */
package com.didisoft.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.bc.BcPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.PGPKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

public class PGPLib {
	/** Cypher names as the library spells them (underscores optional); the OpenPGP tag is the index + 1. */
	static final String[] CYPHERS = { "IDEA", "TRIPLEDES", "CAST5", "BLOWFISH", "SAFER", "DES", "AES128", "AES192", "AES256", "TWOFISH", "CAMELLIA128", "CAMELLIA192", "CAMELLIA256" };

	String ascii_version_header = "BCPG";
	boolean use_expired_keys = false;
	boolean override_key_algorithm_preferences = false;
	int cypher = SymmetricKeyAlgorithmTags.AES_256;

	public void setAsciiVersionHeader(String header) {
		ascii_version_header = header;
	}

	public String getAsciiVersionHeader() {
		return ascii_version_header;
	}

	public void setUseExpiredKeys(boolean use) {
		use_expired_keys = use;
	}

	/** When set, the cypher given to setCypher is used even if the recipient's key prefers another. */
	public void setOverrideKeyAlgorithmPreferences(boolean override) {
		override_key_algorithm_preferences = override;
	}

	public void setCypher(String name) throws PGPException {
		String n = name.toUpperCase().replace("_", "").replace("-", "").replace(" ", "");
		for (int x = 0; x < CYPHERS.length; x++)
			if (CYPHERS[x].equals(n)) {
				cypher = x + 1;
				return;
			}
		throw new PGPException("Unknown cypher: " + name);
	}

	public void encryptStream(InputStream in, String file_name, InputStream public_key, OutputStream out, boolean armor, boolean integrity) throws PGPException, IOException {
		PGPPublicKeyRing ring = readPublicKeys(public_key).getKeyRings().next();
		encrypt(in, file_name, new BcPublicKeyKeyEncryptionMethodGenerator(key(ring, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)), cypherFor(ring.getPublicKey()), null, null, out, armor, integrity);
	}

	public void encryptStreamPBE(InputStream in, String file_name, String password, OutputStream out, boolean armor, boolean integrity) throws PGPException, IOException {
		encrypt(in, file_name, new BcPBEKeyEncryptionMethodGenerator(password.toCharArray()), cypher, null, null, out, armor, integrity);
	}

	public void signAndEncryptStream(InputStream in, String file_name, InputStream private_key, String private_pass, InputStream public_key, OutputStream out, boolean armor, boolean integrity) throws PGPException, IOException {
		PGPSecretKeyRing secret = readSecretKeys(private_key).getKeyRings().next();
		PGPSecretKey signer = secret.getSecretKey(key(new PGPPublicKeyRing(list(secret.getPublicKeys())), KeyFlags.SIGN_DATA).getKeyID());
		PGPPublicKeyRing ring = readPublicKeys(public_key).getKeyRings().next();
		encrypt(in, file_name, new BcPublicKeyKeyEncryptionMethodGenerator(key(ring, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)), cypherFor(ring.getPublicKey()), signer, extract(signer, private_pass), out, armor, integrity);
	}

	/** Decrypts with the secret key file; returns the file name stored in the message. */
	public String decryptStream(InputStream in, InputStream private_key, String private_pass, OutputStream out) throws PGPException, IOException {
		return (String) decrypt(in, readSecretKeys(private_key), private_pass, null, out)[0];
	}

	public String decryptStream(InputStream in, KeyStore key_store, String private_pass, OutputStream out) throws PGPException, IOException {
		return (String) decrypt(in, key_store.secret_keys, private_pass, null, out)[0];
	}

	public String decryptStreamPBE(InputStream in, String password, OutputStream out) throws PGPException, IOException {
		return (String) decrypt(in, null, password, null, out)[0];
	}

	/** Decrypts, and tells whether the message carries a valid signature by a key of public_key. */
	public boolean decryptAndVerifyStream(InputStream in, InputStream private_key, String private_pass, InputStream public_key, OutputStream out) throws PGPException, IOException {
		return ((Boolean) decrypt(in, readSecretKeys(private_key), private_pass, readPublicKeys(public_key), out)[1]).booleanValue();
	}

	public boolean decryptAndVerifyStream(InputStream in, KeyStore key_store, String private_pass, OutputStream out) throws PGPException, IOException {
		return ((Boolean) decrypt(in, key_store.secret_keys, private_pass, key_store.public_keys, out)[1]).booleanValue();
	}

	void encrypt(InputStream in, String file_name, PGPKeyEncryptionMethodGenerator method, int algorithm, PGPSecretKey signer, PGPPrivateKey signing_key, OutputStream out, boolean armor, boolean integrity) throws PGPException, IOException {
		OutputStream target = out;
		if (armor) {
			ArmoredOutputStream a = new ArmoredOutputStream(out);
			a.setHeader(ArmoredOutputStream.VERSION_HDR, ascii_version_header);
			target = a;
		}
		PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(algorithm).setWithIntegrityPacket(integrity).setSecureRandom(new SecureRandom()));
		enc.addMethod(method);
		OutputStream enc_out = enc.open(target, new byte[1 << 16]);
		PGPCompressedDataGenerator comp = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
		OutputStream comp_out = comp.open(enc_out);
		PGPSignatureGenerator sig = null;
		if (signer != null) {
			sig = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(signer.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), signer.getPublicKey());
			sig.init(PGPSignature.BINARY_DOCUMENT, signing_key);
			sig.generateOnePassVersion(false).encode(comp_out);
		}
		PGPLiteralDataGenerator lit = new PGPLiteralDataGenerator();
		OutputStream lit_out = lit.open(comp_out, PGPLiteralData.BINARY, file_name == null ? "" : file_name, new Date(), new byte[1 << 16]);
		byte[] b = new byte[32768];
		int len;
		while ((len = in.read(b)) >= 0) {
			lit_out.write(b, 0, len);
			if (sig != null)
				sig.update(b, 0, len);
		}
		lit.close();
		if (sig != null)
			sig.generate().encode(comp_out);
		comp.close();
		enc.close();
		if (armor)
			target.close();
		out.flush();
	}

	/** {file name, Boolean verified}; secret_keys null means password-based (PBE). */
	Object[] decrypt(InputStream in, PGPSecretKeyRingCollection secret_keys, String pass, PGPPublicKeyRingCollection verify_keys, OutputStream out) throws PGPException, IOException {
		BcPGPObjectFactory f = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
		Object o = f.nextObject();
		while (o != null && !(o instanceof PGPEncryptedDataList))
			o = f.nextObject();
		if (o == null)
			throw new PGPException("No encrypted data found in the input.");
		InputStream clear = null;
		PGPEncryptedData used = null;
		for (Iterator i = ((PGPEncryptedDataList) o).iterator(); i.hasNext() && clear == null;) {
			PGPEncryptedData ed = (PGPEncryptedData) i.next();
			if (secret_keys == null && ed instanceof PGPPBEEncryptedData) {
				clear = ((PGPPBEEncryptedData) ed).getDataStream(new BcPBEDataDecryptorFactory(pass.toCharArray(), new BcPGPDigestCalculatorProvider()));
				used = ed;
			} else if (secret_keys != null && ed instanceof PGPPublicKeyEncryptedData) {
				PGPSecretKey sk = secret_keys.getSecretKey(((PGPPublicKeyEncryptedData) ed).getKeyID());
				if (sk != null) {
					clear = ((PGPPublicKeyEncryptedData) ed).getDataStream(new BcPublicKeyDataDecryptorFactory(extract(sk, pass)));
					used = ed;
				}
			}
		}
		if (clear == null)
			throw new PGPException(secret_keys == null ? "The data is not password encrypted." : "The data is not encrypted for any of the given secret keys.");
		String name = null;
		PGPOnePassSignature ops = null;
		boolean verified = false;
		f = new BcPGPObjectFactory(clear);
		o = f.nextObject();
		while (o != null) {
			if (o instanceof PGPCompressedData) {
				f = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream());
			} else if (o instanceof PGPOnePassSignatureList) {
				PGPOnePassSignature s = ((PGPOnePassSignatureList) o).get(0);
				PGPPublicKey k = verify_keys == null ? null : verify_keys.getPublicKey(s.getKeyID());
				if (k != null) {
					s.init(new BcPGPContentVerifierBuilderProvider(), k);
					ops = s;
				}
			} else if (o instanceof PGPLiteralData) {
				name = ((PGPLiteralData) o).getFileName();
				InputStream data = ((PGPLiteralData) o).getInputStream();
				byte[] b = new byte[32768];
				int len;
				while ((len = data.read(b)) >= 0) {
					out.write(b, 0, len);
					if (ops != null)
						ops.update(b, 0, len);
				}
			} else if (o instanceof PGPSignatureList) {
				if (ops != null)
					verified = ops.verify(((PGPSignatureList) o).get(0));
			}
			o = f.nextObject();
		}
		out.flush();
		if (used.isIntegrityProtected() && !used.verify())
			throw new PGPException("The integrity check of the message failed.");
		return new Object[] { name, Boolean.valueOf(verified) };
	}

	PGPPrivateKey extract(PGPSecretKey key, String pass) throws PGPException {
		try {
			return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(pass == null ? new char[0] : pass.toCharArray()));
		} catch (PGPException e) {
			throw new PGPException("Wrong private key password: " + e.getMessage(), e);
		}
	}

	/** The ring's last key (subkeys first) with one of the flags (or, without key flags, of the right kind) that is not revoked, nor expired unless allowed. */
	PGPPublicKey key(PGPPublicKeyRing ring, int flags) throws PGPException {
		PGPPublicKey found = null;
		for (Iterator i = ring.getPublicKeys(); i.hasNext();) {
			PGPPublicKey k = (PGPPublicKey) i.next();
			int f = 0;
			for (Iterator s = k.getSignatures(); s.hasNext();) {
				PGPSignatureSubpacketVector v = ((PGPSignature) s.next()).getHashedSubPackets();
				if (v != null)
					f |= v.getKeyFlags();
			}
			boolean kind = f != 0 ? (f & flags) != 0 : flags == KeyFlags.SIGN_DATA ? k.isMasterKey() : k.isEncryptionKey();
			boolean expired = k.getValidSeconds() > 0 && k.getCreationTime().getTime() + k.getValidSeconds() * 1000 < System.currentTimeMillis();
			if (kind && !k.hasRevocation() && (use_expired_keys || !expired))
				found = k;
		}
		if (found == null)
			throw new PGPException("The key has no usable " + (flags == KeyFlags.SIGN_DATA ? "signing" : "encryption") + " key.");
		return found;
	}

	/** The cypher: the one set when overriding, else the first the key prefers, else the one set. */
	int cypherFor(PGPPublicKey master) {
		if (override_key_algorithm_preferences)
			return cypher;
		for (Iterator s = master.getSignatures(); s.hasNext();) {
			PGPSignatureSubpacketVector v = ((PGPSignature) s.next()).getHashedSubPackets();
			int[] prefs = v == null ? null : v.getPreferredSymmetricAlgorithms();
			for (int x = 0; prefs != null && x < prefs.length; x++)
				if (prefs[x] > 0 && prefs[x] <= CYPHERS.length)
					return prefs[x];
		}
		return cypher;
	}

	static PGPPublicKeyRingCollection readPublicKeys(InputStream in) throws PGPException, IOException {
		return new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in));
	}

	static PGPSecretKeyRingCollection readSecretKeys(InputStream in) throws PGPException, IOException {
		return new BcPGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in));
	}

	static java.util.List list(Iterator i) {
		java.util.List l = new java.util.ArrayList();
		while (i.hasNext())
			l.add(i.next());
		return l;
	}
}
