package com.branevik.client;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Accepts any chain during the handshake; the caller (CertPinStore) decides trust afterwards. */
public class TrustManagerCustom implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String auth_type) {
	}

	/**
	 * Empty on purpose: no server chain is refused at this step.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String auth_type) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
