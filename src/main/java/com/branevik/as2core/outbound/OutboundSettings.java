/*
 * Holds the fixed options a message is packaged with, filled only through the nested Builder. Each
 * setter records its values and returns the builder. build checks the values together and then
 * copies them into final fields. The crypto policy is checked by build but is not carried into the
 * settings. The defaults are a SYNC MDN, version V1_2, the MODERN policy, and fixed subject and
 * From texts.
 */
package com.branevik.as2core.outbound;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.As2Version;
import com.branevik.as2core.crypto.CipherAlg;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** What a message is packaged with: names, headers, the crypto steps and keys, and the MDN request. */
public final class OutboundSettings {
	public final String as2From, as2To, subject, from, receiptUrl, mdnOptions, messageIdDomain, userAgent;
	public final boolean compress;
	public final DigestAlg signDigest;
	public final PrivateKey signKey;
	public final X509Certificate signCert;
	public final CipherAlg cipher;
	public final X509Certificate partnerCert;
	public final MdnMode mdnMode;
	public final As2Version version;

	/**
	 * Package-private, so callers get settings only from Builder.build after its checks.
	 */
	OutboundSettings(Builder b) {
		as2From = b.as2From;
		as2To = b.as2To;
		subject = b.subject;
		from = b.from;
		receiptUrl = b.receiptUrl;
		mdnOptions = b.mdnOptions;
		messageIdDomain = b.messageIdDomain;
		userAgent = b.userAgent;
		compress = b.compress;
		signDigest = b.signDigest;
		signKey = b.signKey;
		signCert = b.signCert;
		cipher = b.cipher;
		partnerCert = b.partnerCert;
		mdnMode = b.mdnMode;
		version = b.version;
	}

	public static final class Builder {
		/**
		 * Subject and From start with fixed texts, while the other strings stay null until set. A
		 * null userAgent leaves the User-Agent header out, and a null mdnOptions leaves out
		 * Disposition-Notification-Options.
		 */
		String as2From, as2To, subject = "AS2 Message", from = "AS2 User", receiptUrl, mdnOptions, messageIdDomain, userAgent;
		/**
		 * False by default, so compression is used only when asked for.
		 */
		boolean compress;
		DigestAlg signDigest;
		PrivateKey signKey;
		X509Certificate signCert;
		CipherAlg cipher;
		X509Certificate partnerCert;
		MdnMode mdnMode = MdnMode.SYNC;
		As2Version version = As2Version.V1_2;
		/**
		 * Consulted only by build, and never stored in OutboundSettings.
		 */
		CryptoPolicy policy = CryptoPolicy.MODERN;

		public Builder names(String as2From, String as2To) {
			this.as2From = as2From;
			this.as2To = as2To;
			return this;
		}

		public Builder subject(String subject, String from) {
			this.subject = subject;
			this.from = from;
			return this;
		}

		public Builder compress(boolean compress) {
			this.compress = compress;
			return this;
		}

		/**
		 * Signing is on exactly when digest is non-null, and build then requires the key and the
		 * certificate as well.
		 */
		public Builder sign(DigestAlg digest, PrivateKey key, X509Certificate cert) {
			signDigest = digest;
			signKey = key;
			signCert = cert;
			return this;
		}

		/**
		 * Encryption is on exactly when cipher is non-null, and build then requires the partner
		 * certificate.
		 */
		public Builder encrypt(CipherAlg cipher, X509Certificate partner) {
			this.cipher = cipher;
			partnerCert = partner;
			return this;
		}

		/** mdnOptions is the Disposition-Notification-Options value (null: none); receiptUrl for ASYNC. */
		public Builder mdn(MdnMode mode, String mdnOptions, String receiptUrl) {
			mdnMode = mode;
			this.mdnOptions = mdnOptions;
			this.receiptUrl = receiptUrl;
			return this;
		}

		public Builder policy(CryptoPolicy policy) {
			this.policy = policy;
			return this;
		}

		public Builder version(As2Version version) {
			this.version = version;
			return this;
		}

		public Builder messageIdDomain(String domain) {
			messageIdDomain = domain;
			return this;
		}

		/** The User-Agent of an AS2 1.3 message: [vendor ]product/version. */
		public Builder product(String vendor, String product, String version) {
			// With vendor V, product P and version 2, the value is "V P/2". With a null vendor it
			// is "P/2".
			userAgent = (vendor == null ? "" : vendor + " ") + product + "/" + version;
			return this;
		}

		public OutboundSettings build() throws Exception {
			// The formatted values are discarded, so any exception format raises for either name
			// ends the build.
			As2Ids.format(as2From);
			As2Ids.format(as2To);
			// A key or certificate given without a digest is accepted and simply not used.
			if (signDigest != null && (signKey == null || signCert == null))
				throw new Exception("signing needs a private key and its certificate");
			if (cipher != null && partnerCert == null)
				throw new Exception("encryption needs the partner certificate");
			// allows treats null as allowed, so a step that is off never fails this check. For
			// example, MODERN with SHA-256 and TRIPLE_DES: allows(signDigest) is true, so the
			// message names the cipher, giving "the MODERN crypto policy does not allow
			// TRIPLE_DES".
			if (!policy.allows(signDigest) || !policy.allows(cipher))
				throw new Exception("the " + policy + " crypto policy does not allow " + (policy.allows(signDigest) ? cipher : signDigest));
			// A blank or whitespace-only URL counts as missing, since it would become the
			// Disposition-Notification-To and Receipt-Delivery-Option values.
			if (mdnMode == MdnMode.ASYNC && (receiptUrl == null || receiptUrl.trim().equals("")))
				throw new Exception("an asynchronous MDN needs a receipt URL");
			return new OutboundSettings(this);
		}
	}
}
