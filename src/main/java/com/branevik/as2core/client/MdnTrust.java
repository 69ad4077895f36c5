package com.branevik.as2core.client;

import com.branevik.as2core.crypto.CryptoPolicy;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * How an MDN is trusted: the partner certificates that may sign it, the crypto policy, whether a
 * signature is matched by key alone, whether unsigned MDNs are read, whether a success needs a
 * Received-Content-MIC, and whether another Original-Message-ID is only a warning.
 */
public record MdnTrust(List<X509Certificate> partnerCertificates, CryptoPolicy policy, boolean pinByKey, boolean acceptUnsignedMdn, boolean requireMicOnSuccess,
		boolean lenientOriginalMessageId) {
}
