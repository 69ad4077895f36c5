package com.branevik.as2core.outbound;

import java.io.IOException;
import java.io.InputStream;

/** Opens the payload's bytes (once per packaging). */
public interface PayloadSource {
	/**
	 * Each call should give a new stream from the start, because the payload part opens it on
	 * every read.
	 */
	InputStream open() throws IOException;
}
