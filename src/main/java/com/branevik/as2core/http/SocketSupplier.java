package com.branevik.as2core.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;

/** Opens the connection for one HTTP exchange (plain or TLS, by the url's scheme). */
public interface SocketSupplier {
	/** A connected socket to url's host and port; address, when given, is the address to use. */
	Socket connect(URI url, InetAddress address, int connectTimeoutMillis) throws IOException;

	/** Aborts a connect or exchange in flight from another thread. */
	default void closeCurrent() {
	}
}
