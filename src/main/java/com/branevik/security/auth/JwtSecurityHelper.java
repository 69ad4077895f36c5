package com.branevik.security.auth;

import com.branevik.client.Common;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;

import java.io.FileInputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * JWT work for the token services: signing assertions (RSA and EC keys, given as PEM or JWK),
 * certificate thumbprints, the OIDC issuer's signing key, and checking an id token's signature
 * against the provider's JWKS. Signing and checking are done by nimbus-jose-jwt.
 */
public class JwtSecurityHelper {

	/**
	 * A signed compact JWT. Keys: key (PrivateKey), algorithm (else the key's own, see
	 * getJwsAlgorithm), typ, kid, x5t (base64url), x5c (Vector of base64 DER certificates), issuer,
	 * subject, audience, exp (minutes from now, may be decimal), jwt_id (length of a random jti),
	 * current_time ("true" adds iat and nbf of now) and claims (Properties of extra claims).
	 */
	public static String buildJwtAssertion(Properties p) throws Exception {
		Object key = p.get("key");
		if (!(key instanceof PrivateKey))
			throw new Exception("No private key to sign the JWT with.");
		PrivateKey private_key = (PrivateKey) key;
		String algorithm = p.getProperty("algorithm", "").trim();
		if (algorithm.equals(""))
			algorithm = algorithmOf(private_key);

		JWSHeader.Builder header = new JWSHeader.Builder(JWSAlgorithm.parse(algorithm));
		if (!p.getProperty("typ", "").equals(""))
			header.type(new JOSEObjectType(p.getProperty("typ")));
		if (!p.getProperty("kid", "").trim().equals(""))
			header.keyID(p.getProperty("kid").trim());
		if (!p.getProperty("x5t", "").trim().equals(""))
			header.x509CertThumbprint(new Base64URL(p.getProperty("x5t").trim()));
		if (p.get("x5c") instanceof Vector) {
			List<Base64> chain = new ArrayList<Base64>();
			for (Object cert : (Vector) p.get("x5c"))
				chain.add(new Base64(cert.toString()));
			header.x509CertChain(chain);
		}

		long now = System.currentTimeMillis();
		JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder();
		if (!p.getProperty("issuer", "").equals(""))
			claims.issuer(p.getProperty("issuer"));
		if (!p.getProperty("subject", "").equals(""))
			claims.subject(p.getProperty("subject"));
		if (!p.getProperty("audience", "").equals(""))
			claims.audience(p.getProperty("audience"));
		claims.expirationTime(new Date(now + (long) (Double.parseDouble(p.getProperty("exp", "5").trim()) * 60000)));
		if (p.getProperty("current_time", "false").equals("true")) {
			claims.issueTime(new Date(now));
			claims.notBeforeTime(new Date(now));
		}
		if (!p.getProperty("jwt_id", "").trim().equals(""))
			claims.jwtID(Common.makeBoundary(Integer.parseInt(p.getProperty("jwt_id").trim())));
		if (p.get("claims") instanceof Properties) {
			Properties extra = (Properties) p.get("claims");
			for (Enumeration e = extra.keys(); e.hasMoreElements();) {
				String name = e.nextElement().toString();
				claims.claim(name, extra.getProperty(name));
			}
		}

		JWSSigner signer = private_key instanceof ECPrivateKey ? new ECDSASigner((ECPrivateKey) private_key) : new RSASSASigner(private_key);
		SignedJWT jwt = new SignedJWT(header.build(), claims.build());
		jwt.sign(signer);
		return jwt.serialize();
	}

	/** RS256 for RSA, ES256/ES384/ES512 for EC by the curve's size. */
	public static String getJwsAlgorithm(PublicKey key) throws Exception {
		return algorithmOf(key);
	}

	static String algorithmOf(Key key) throws Exception {
		if (key.getAlgorithm().equals("RSA"))
			return "RS256";
		if (key instanceof ECKey) {
			int bits = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
			return bits <= 256 ? "ES256" : bits <= 384 ? "ES384" : "ES512";
		}
		throw new Exception("No JWS algorithm for a " + key.getAlgorithm() + " key.");
	}

	/**
	 * A private key from a JWK (RSA or EC) or a PEM: PKCS#8, PKCS#1 RSA or SEC1 EC, plain or
	 * encrypted with pass.
	 */
	public static PrivateKey loadPrivateKey(String text, String pass) throws Exception {
		if (text == null || text.trim().equals(""))
			throw new Exception("No private key given.");
		text = text.trim();
		if (isJwk(text)) {
			JWK jwk = JWK.parse(text);
			if (!(jwk instanceof AsymmetricJWK) || !jwk.isPrivate())
				throw new Exception("The JWK holds no RSA or EC private key.");
			return ((AsymmetricJWK) jwk).toPrivateKey();
		}
		char[] password = (pass == null ? "" : pass).toCharArray();
		Object o = null;
		try (PEMParser parser = new PEMParser(new StringReader(text))) {
			o = parser.readObject();
		}
		if (o instanceof PEMEncryptedKeyPair)
			o = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password));
		if (o instanceof PKCS8EncryptedPrivateKeyInfo)
			o = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password));
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		if (o instanceof PEMKeyPair)
			return converter.getKeyPair((PEMKeyPair) o).getPrivate();
		if (o instanceof PrivateKeyInfo)
			return converter.getPrivateKey((PrivateKeyInfo) o);
		throw new Exception("The text is neither a PEM private key nor a JWK.");
	}

	/** The certificate under alias (the first one when alias is blank) of a JKS or PKCS12 keystore. */
	public static X509Certificate load_cert(String path, String pass, String alias) throws Exception {
		KeyStore ks = KeyStore.getInstance(path.toLowerCase().endsWith(".p12") || path.toLowerCase().endsWith(".pfx") ? "PKCS12" : "JKS");
		try (FileInputStream in = new FileInputStream(path)) {
			ks.load(in, (pass == null ? "" : pass).toCharArray());
		}
		if (alias == null || alias.trim().equals(""))
			alias = ks.aliases().nextElement();
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias.trim());
		if (cert == null)
			throw new Exception("No certificate " + alias + " in " + path);
		return cert;
	}

	/** x5t: the SHA-1 of the DER certificate, base64url without padding. */
	public static String x5tThumbprint(X509Certificate cert) throws Exception {
		return Base64URL.encode(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())).toString();
	}

	/**
	 * A certificate thumbprint as the portals show it (hex, maybe with ":" or spaces) turned into
	 * x5t. Text that is not hex is taken to be x5t already.
	 */
	public static String x5tFromThumbprint(String thumbprint) {
		if (thumbprint == null)
			return "";
		String hex = thumbprint.replaceAll("[\\s:]", "");
		if (hex.equals("") || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]+"))
			return thumbprint.trim();
		byte[] b = new byte[hex.length() / 2];
		for (int x = 0; x < b.length; x++)
			b[x] = (byte) Integer.parseInt(hex.substring(x * 2, x * 2 + 2), 16);
		return Base64URL.encode(b).toString();
	}

	/** A JSON object with a "kty" member. */
	public static boolean isJwk(String s) {
		if (s == null || !s.trim().startsWith("{"))
			return false;
		Object o = JSONValue.parse(s.trim());
		return o instanceof JSONObject && ((JSONObject) o).get("kty") != null;
	}

	/** One member of a JWK as text, "" when it is missing. */
	public static String jwkString(String jwk, String name) {
		Object o = JSONValue.parse(jwk.trim());
		if (!(o instanceof JSONObject) || ((JSONObject) o).get(name) == null)
			return "";
		return ((JSONObject) o).get(name).toString();
	}

	/**
	 * The signing key of this server's OIDC issuer oidc_server_id: the "oidc_signing_key" (PEM or
	 * JWK, stored encrypted or plain) of its entry in Common.System2 "branevik.oidc_issuers".
	 */
	public static PrivateKey oidcSigningKey(String oidc_server_id) throws Exception {
		Properties issuers = (Properties) Common.System2.get("branevik.oidc_issuers");
		Properties issuer = issuers == null ? null : (Properties) issuers.get(oidc_server_id);
		String key = issuer == null ? "" : issuer.getProperty("oidc_signing_key", "");
		if (key.equals(""))
			throw new Exception("Error OAUTH: The OIDC issuer " + oidc_server_id + " has no signing key.");
		try {
			key = Common.encryptDecrypt(key, false);
		} catch (Exception e) {
		}
		return loadPrivateKey(key, "");
	}

	/** The public key of a PKCS#8 encoded RSA (CRT) or EC private key. */
	public static PublicKey oidcPublicKey(byte[] encoded_private_key) throws Exception {
		PrivateKey key = new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(encoded_private_key));
		if (key instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
		}
		if (key instanceof ECPrivateKey) {
			ECPrivateKey ec = (ECPrivateKey) key;
			org.bouncycastle.math.ec.ECPoint q = EC5Util.convertSpec(ec.getParams()).getG().multiply(ec.getS()).normalize();
			ECPoint w = new ECPoint(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
			return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, ec.getParams()));
		}
		throw new Exception("No public key for a " + key.getAlgorithm() + " key.");
	}

	/** The RFC 7638 JWK thumbprint (SHA-256, base64url) of an RSA or EC public key. */
	public static String oidcJwkThumbprint(PublicKey key) throws Exception {
		if (key instanceof RSAPublicKey)
			return new com.nimbusds.jose.jwk.RSAKey.Builder((RSAPublicKey) key).build().computeThumbprint().toString();
		if (key instanceof ECPublicKey)
			return new com.nimbusds.jose.jwk.ECKey.Builder(Curve.forECParameterSpec(((ECPublicKey) key).getParams()), (ECPublicKey) key).build().computeThumbprint().toString();
		throw new Exception("No JWK thumbprint for a " + key.getAlgorithm() + " key.");
	}

	/** Whether aud (one value or a list of them) holds client_id. */
	public static boolean audienceContains(Object aud, String client_id) {
		if (aud instanceof List) {
			for (Object o : (List) aud)
				if (o != null && o.toString().equals(client_id))
					return true;
			return false;
		}
		return aud != null && aud.toString().equals(client_id);
	}

	/**
	 * Checks the id token's signature against the JWKS at jwks_url (else the "jwks_uri" of the
	 * OpenID configuration): the key named by the token's kid, or any key when it names none.
	 * Throws when no key verifies it.
	 */
	public static void validateTokenSignature(String id_token, String jwks_url, String client_id, Properties claims, boolean debug, Properties openid_config) throws Exception {
		SignedJWT jwt = SignedJWT.parse(id_token);
		if (jwks_url == null || jwks_url.trim().equals(""))
			jwks_url = openid_config == null ? "" : openid_config.getProperty("jwks_uri", "");
		if (jwks_url.trim().equals(""))
			throw new Exception("Error: Invalid id token! No JWKS location to check its signature with.");
		JWKSet keys = JWKSet.parse(loadJwks(jwks_url.trim(), debug));
		String kid = jwt.getHeader().getKeyID();
		DefaultJWSVerifierFactory factory = new DefaultJWSVerifierFactory();
		for (JWK jwk : keys.getKeys()) {
			if (kid != null && !kid.equals(jwk.getKeyID()))
				continue;
			if (!(jwk instanceof AsymmetricJWK))
				continue;
			try {
				JWSVerifier verifier = factory.createJWSVerifier(jwt.getHeader(), ((AsymmetricJWK) jwk).toPublicKey());
				if (jwt.verify(verifier)) {
					if (debug)
						SecurityTokenService.log("Id token signature verified with key " + jwk.getKeyID() + " of client " + client_id);
					return;
				}
			} catch (com.nimbusds.jose.JOSEException e) {
				// A key of another type than the token's algorithm.
			}
		}
		throw new Exception("Error: Invalid id token! Signature check failed" + (kid == null ? "." : " for key id " + kid + "."));
	}

	static String loadJwks(String url, boolean debug) throws Exception {
		Vector log = new Vector();
		URLConnection urlc = URLConnection.openConnection(new VRL(url), SecurityTokenService.getHttpConfig(debug, log));
		try {
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Accept", "application/json");
			int code = urlc.getResponseCode();
			String result = Common.consumeResponse(urlc.getInputStream());
			if (debug)
				SecurityTokenService.log(log);
			if (code < 200 || code > 299)
				throw new Exception("Error: Could not load the JWKS (" + code + "): " + result);
			return result;
		} finally {
			urlc.disconnect();
		}
	}
}
