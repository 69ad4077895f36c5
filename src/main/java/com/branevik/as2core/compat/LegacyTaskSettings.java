/*
 * Turns a v1 task's Properties into a Config, applying v1 defaults and collecting refusals, which
 * make the configuration unusable, and warnings, which do not. parse records every problem it
 * meets instead of stopping at the first one. The static helpers then derive the library's objects
 * from a Config: client options, MDN trust, retry policy, payload, crypto policy and the outbound
 * settings builder. A caller checks usable() before using any of them. Passwords stay as stored,
 * and the caller passes any decrypted Basic password to clientOptions.
 */
package com.branevik.as2core.compat;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.client.ClientOptions;
import com.branevik.as2core.client.MdnTrust;
import com.branevik.as2core.client.RetryPolicy;
import com.branevik.as2core.crypto.CipherAlg;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.OutboundSettings;
import com.branevik.as2core.outbound.Payload;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the settings of a v1 AS2 task (as2RecipientUrl, as2FromPartner, as2SignType, ...) into a
 * checked configuration, with the v1 defaults, and turns it into the library's settings. Stored
 * passwords are kept as they are stored; the caller decodes them.
 */
public class LegacyTaskSettings {
	/** The marker before a Basic password in as2RecipientUrl that the host has to decrypt. */
	static final String HOST_ENCRYPTED = "ENC:";

	/** A keystore entry named by task settings (passwords as stored). */
	public record KeystoreRef(String path, String format, String alias, String password, String keyPassword) {
		/**
		 * Passwords are left out, so the text can go into logs.
		 */
		public String toString() {
			return path + " (" + format + ") alias " + alias;
		}
	}

	/**
	 * Fields are package-private and are filled only by parse; the accessors expose part of them.
	 */
	public static final class Config {
		URI url;
		String basicUser, basicPassword, as2From, as2To, subject, from, responseUrl, micAlgs, useDmz;
		boolean async, compress, expect100, acceptUnsigned;
		DigestAlg signDigest;
		CipherAlg cipher;
		KeystoreRef signKey, partnerCertificate, tlsClientKey;
		/**
		 * This default stays when mdnWaitSeconds cannot be parsed.
		 */
		long mdnWaitSeconds = 600;
		/**
		 * Parameters from the URL fragment are kept in the order they appear; payloadHeaders hands
		 * out this same map.
		 */
		Map<String, String> params = new LinkedHashMap<String, String>();
		final List<String> warnings = new ArrayList<String>(), refusals = new ArrayList<String>();

		public URI url() {
			return url;
		}

		public String basicUser() {
			return basicUser;
		}

		public String basicPassword() {
			return basicPassword;
		}

		public String as2From() {
			return as2From;
		}

		public String as2To() {
			return as2To;
		}

		public String useDmz() {
			return useDmz;
		}

		public long mdnWaitSeconds() {
			return mdnWaitSeconds;
		}

		/** null: the message is not signed. */
		public DigestAlg signDigest() {
			return signDigest;
		}

		public KeystoreRef signKey() {
			return signKey;
		}

		/** The partner's certificate: encrypts the message and verifies the MDN. */
		public KeystoreRef partnerCertificate() {
			return partnerCertificate;
		}

		/** The TLS client key (keystore_path), null when none. */
		public KeystoreRef tlsClientKey() {
			return tlsClientKey;
		}

		/**
		 * Callers get read-only views, while parse keeps adding to the lists behind them.
		 */
		public List<String> warnings() {
			return Collections.unmodifiableList(warnings);
		}

		public List<String> refusals() {
			return Collections.unmodifiableList(refusals);
		}

		/**
		 * Warnings never block use; any single refusal does.
		 */
		public boolean usable() {
			return refusals.isEmpty();
		}

		public String toString() {
			return "url=" + url + (basicUser == null ? "" : " (Basic user " + basicUser + ")") + ", AS2 " + as2From + " -> " + as2To + ", sign=" + (signDigest == null ? "none" : signDigest.micalg)
					+ (signKey == null ? "" : " with " + signKey) + ", encrypt=" + (cipher == null ? "none" : cipher.name().toLowerCase())
					+ (partnerCertificate == null ? "" : " for " + partnerCertificate) + ", compress=" + compress + ", mdn=" + (async ? "async to " + responseUrl : "sync")
					+ ", micalg=" + micAlgs + ", mdnWaitSeconds=" + mdnWaitSeconds;
		}
	}

	public static Config parse(Properties p) {
		Config c = new Config();
		String url = p.getProperty("as2RecipientUrl", "").trim();
		if (url.indexOf('#') >= 0) {
			String[] s = url.substring(url.indexOf('#') + 1).split("&");
			url = url.substring(0, url.indexOf('#'));
			for (int x = 0; x < s.length; x++)
				if (s[x].indexOf('=') > 0)
					c.params.put(s[x].split("=")[0].trim(), s[x].substring(s[x].indexOf('=') + 1).trim());
		}
		if (url.equals("")) {
			// parse keeps going after a refusal, so one run reports every problem.
			c.refusals.add("as2RecipientUrl is not set");
		} else {
			try {
				URI u = new URI(url);
				if (u.getHost() == null || !(u.getScheme().equalsIgnoreCase("http") || u.getScheme().equalsIgnoreCase("https")))
					throw new Exception("not an http(s) URL");
				if (u.getRawUserInfo() != null) {
					String ui = u.getRawUserInfo();
					int x = ui.indexOf(':');
					// A '+' is escaped first so URLDecoder keeps it instead of turning it into a
					// space. "u%40x:p+q" gives user "u@x" and password "p+q", and user info
					// without ':' gives an empty password.
					c.basicUser = URLDecoder.decode((x < 0 ? ui : ui.substring(0, x)).replace("+", "%2B"), StandardCharsets.UTF_8);
					c.basicPassword = x < 0 ? "" : URLDecoder.decode(ui.substring(x + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
				}
				// The stored URL is rebuilt without its user info and fragment.
				c.url = new URI(u.getScheme(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null);
			} catch (Exception e) {
				c.refusals.add("as2RecipientUrl is not a usable http(s) URL");
			}
		}
		// An invalid name is still stored, trimmed and unparsed, beside its refusal.
		c.as2From = name(p, "as2FromPartner", c);
		c.as2To = name(p, "as2ToPartner", c);
		c.subject = p.getProperty("as2Subject", "AS2 Message");
		c.from = p.getProperty("as2From", "AS2 User");
		// Flags are true only for the exact lowercase "true"; "TRUE" or "yes" read as false.
		c.async = p.getProperty("as2AsyncMdn", "false").equals("true");
		c.responseUrl = p.getProperty("as2ResponseUrl", "http://127.0.0.1/").trim();
		// The response URL is checked only when an asynchronous MDN is asked for.
		if (c.async && !c.responseUrl.matches("(?i)https?://.+"))
			c.refusals.add("as2ResponseUrl is not an http(s) URL for the asynchronous MDN");
		c.compress = p.getProperty("as2Compress", "false").equals("true");
		c.expect100 = p.getProperty("expect100", "false").equals("true");
		c.acceptUnsigned = p.getProperty("as2_accept_unsigned_mdn", "false").equals("true");
		c.useDmz = p.getProperty("use_dmz", "false");
		c.micAlgs = p.getProperty("as2_mic_alg", "optional, sha-256, sha1, md5");
		// Signing defaults to sha1. An unknown digest is refused, but the key reference is still
		// recorded.
		String sign = p.getProperty("as2SignType", "sha1").trim();
		if (!none(sign)) {
			c.signDigest = DigestAlg.lookup(sign);
			if (c.signDigest == null)
				c.refusals.add("as2SignType " + sign + " is not a known digest (md5, sha1, sha224, sha256, sha384, sha512, none)");
			c.signKey = new KeystoreRef(p.getProperty("as2SignKeystorePath", "keystore"), p.getProperty("as2SignKeystoreFormat", "JKS"), p.getProperty("as2SignKeyAlias", "myKey"),
					p.getProperty("as2SignKeystorePassword", ""), p.getProperty("as2SignKeyPassword", ""));
		}
		// Encryption defaults to 3des unless the value is none, false or empty.
		String enc = p.getProperty("as2EncryptType", "3des").trim();
		if (!none(enc)) {
			c.cipher = CipherAlg.lookup(enc);
			if (c.cipher == null)
				c.refusals.add("as2EncryptType " + enc + " is not a known cipher (3des, des, rc2, aes128, aes192, aes256, none)");
		}
		// The path defaults to "keystore", so the partner certificate is set unless the path is
		// explicitly blank, and a blank path only matters when encrypting.
		if (!p.getProperty("as2EncryptKeystorePath", "keystore").trim().equals(""))
			c.partnerCertificate = new KeystoreRef(p.getProperty("as2EncryptKeystorePath", "keystore"), p.getProperty("as2EncryptKeystoreFormat", "JKS"),
					p.getProperty("as2EncryptKeyAlias", "myKey"), p.getProperty("as2EncryptKeystorePassword", ""), null);
		else if (c.cipher != null)
			c.refusals.add("as2EncryptKeystorePath is not set, but the message is to be encrypted");
		if (!p.getProperty("keystore_path", "").trim().equals(""))
			c.tlsClientKey = new KeystoreRef(p.getProperty("keystore_path"), "JKS", null, p.getProperty("keystore_pass", ""), p.getProperty("key_pass", ""));
		if (p.getProperty("acceptAnyCert", "false").equals("true"))
			c.warnings.add("acceptAnyCert is not used by AS2 v2: the partner's TLS certificate is always checked");
		String wait = p.getProperty("mdnWaitSeconds", "600").trim();
		try {
			c.mdnWaitSeconds = Long.parseLong(wait);
		} catch (NumberFormatException e) {
			// The field keeps its default of 600 when the value is not a number.
			c.warnings.add("mdnWaitSeconds " + wait + " is not a number of seconds; 600 is used");
		}
		if (c.signDigest == null && !c.acceptUnsigned)
			c.warnings.add("the message is not signed, so no MIC can be confirmed");
		return c;
	}

	static boolean none(String s) {
		// "", "none" and "false", in any case, all mean the feature is off.
		return s.equals("") || s.equalsIgnoreCase("none") || s.equalsIgnoreCase("false");
	}

	static String name(Properties p, String key, Config c) {
		String v = p.getProperty(key, "").trim();
		try {
			return As2Ids.parse(v);
		} catch (IllegalArgumentException e) {
			c.refusals.add(key + " is not an AS2 name (" + e.getMessage() + ")");
			return v;
		}
	}

	/** Whether a Basic password from as2RecipientUrl is stored encrypted for the host (ENC: and the stored value). */
	public static boolean needsHostDecryption(String password) {
		// The argument must not be null; a Config's basicPassword is null when the URL had no user
		// info.
		return password.startsWith(HOST_ENCRYPTED);
	}

	/** basicPassword: the decrypted Basic password, or null to use the one in the URL as it is. */
	public static ClientOptions clientOptions(Config c, String basicPassword) throws Exception {
		// Basic credentials join user and password with ':', so a user name decoded from "%3A"
		// would split in the wrong place.
		if (c.basicUser != null && c.basicUser.indexOf(':') >= 0)
			throw new Exception("a Basic user name cannot hold ':'");
		// The connect and read timeouts are fixed at 30 and 300 seconds.
		return new ClientOptions(30000, 300000, c.basicUser, basicPassword != null ? basicPassword : c.basicPassword, c.expect100);
	}

	/** The partner certificate verifies signed MDNs; a success must confirm the MIC when the message was signed. */
	public static MdnTrust mdnTrust(Config c, X509Certificate partner, CryptoPolicy policy) {
		// Signatures are matched by key and a foreign Original-Message-ID is refused. A MIC is
		// required on success only when the message is signed.
		return new MdnTrust(partner == null ? Collections.<X509Certificate>emptyList() : Collections.singletonList(partner), policy, true, c.acceptUnsigned, c.signDigest != null, false);
	}

	/** The v1 task's retries: 6 attempts, waiting 1, 2, 3, 4 and 5 seconds. */
	public static RetryPolicy retryPolicy() {
		// delayBefore gives n seconds after attempt n, capped at 5, and null once attempt reaches
		// 6.
		return new RetryPolicy(6, Duration.ofSeconds(1), Duration.ofSeconds(5));
	}

	public static Payload payload(Config c, final Path file) throws Exception {
		// The size is read now, but the file is opened only when the supplier is called, and it
		// can be opened again for each attempt. The Content-Type comes from the URL parameters and
		// may be null.
		return new Payload(file.getFileName().toString(), c.params.get("Content-Type"), Files.size(file), () -> Files.newInputStream(file), payloadHeaders(c));
	}

	/** The parameters after '#' in as2RecipientUrl, as MIME headers of the payload part. */
	public static Map<String, String> payloadHeaders(Config c) {
		// The Config's own map is returned, so changes to it change the Config.
		return c.params;
	}

	/** The weakest policy the algorithms need; null when DES or RC2 (no policy sends them). */
	public static CryptoPolicy policyNeeded(Config c) {
		if (c.cipher == CipherAlg.DES || c.cipher == CipherAlg.RC2)
			return null;
		// MODERN is chosen only when it allows both the digest and the cipher; otherwise LEGACY is
		// chosen.
		return CryptoPolicy.MODERN.allows(c.signDigest) && CryptoPolicy.MODERN.allows(c.cipher) ? CryptoPolicy.MODERN : CryptoPolicy.LEGACY;
	}

	public static OutboundSettings.Builder toBuilder(Config c, PrivateKey key, X509Certificate signer, X509Certificate partner, CryptoPolicy policy) {
		// With the default as2_mic_alg the options read "signed-receipt-protocol=optional,
		// pkcs7-signature; signed-receipt-micalg=optional, sha-256, sha1, md5".
		String options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=" + c.micAlgs;
		// The response URL is passed even for a synchronous MDN; the mode alone selects ASYNC or
		// SYNC.
		return new OutboundSettings.Builder().names(c.as2From, c.as2To).subject(c.subject, c.from).compress(c.compress).sign(c.signDigest, key, signer).encrypt(c.cipher, partner)
				.mdn(c.async ? MdnMode.ASYNC : MdnMode.SYNC, options, c.responseUrl).policy(policy);
	}
}
