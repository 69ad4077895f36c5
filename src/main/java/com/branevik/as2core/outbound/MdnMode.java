package com.branevik.as2core.outbound;

/** How the receipt comes back: in the HTTP response, by a later POST to the receipt URL, or not at all. */
public enum MdnMode {
	/**
	 * SYNC is the Builder default; ASYNC needs a receipt URL at build time.
	 */
	NONE, SYNC, ASYNC
}
