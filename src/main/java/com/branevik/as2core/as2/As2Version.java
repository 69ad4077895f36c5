package com.branevik.as2core.as2;

/** The AS2-Version header value a message is sent with. */
public enum As2Version {
	/**
	 * Each constant holds the exact text sent as the AS2-Version header.
	 */
	V1_2("1.2"), V1_3("1.3");

	public final String header;

	As2Version(String header) {
		this.header = header;
	}
}
