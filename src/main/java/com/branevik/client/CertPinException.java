package com.branevik.client;

/** A TLS certificate refused by CertPinStore. */
public class CertPinException extends java.io.IOException {

	/**
	 * This is an IOException, so callers that handle connection failures also catch these
	 * refusals.
	 */
	public CertPinException(String s) {
		super(s);
	}
}
