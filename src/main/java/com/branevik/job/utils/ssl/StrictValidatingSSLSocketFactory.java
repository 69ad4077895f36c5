/*
 * Wraps a JVM socket factory so that every socket it creates passes through setup before it is
 * returned, whichever of the six createSocket forms is called. The cipher suite lists come
 * straight from the wrapped factory. The wrapped factory and the name check flag are fixed at
 * construction, and getDefault always turns the check on.
 */
package com.branevik.job.utils.ssl;

import com.branevik.client.Common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS socket factory the mail stores use when certificates are checked (named by class in
 * mail.*.ssl.socketFactory.class, made through getDefault()): the JVM's trust store decides the
 * chain, the server's name must match its certificate, and only Common.DEFAULT_TLS_VERSION
 * protocols are enabled.
 */
public class StrictValidatingSSLSocketFactory extends SSLSocketFactory {
	SSLSocketFactory factory;
	/**
	 * When true, setup makes the TLS handshake check the server's name against its certificate the
	 * way HTTPS does.
	 */
	boolean check_name;

	protected StrictValidatingSSLSocketFactory(SSLSocketFactory factory, boolean check_name) {
		this.factory = factory;
		this.check_name = check_name;
	}

	public static SocketFactory getDefault() {
		try {
			return new StrictValidatingSSLSocketFactory(SSLContext.getDefault().getSocketFactory(), true);
		} catch (Exception e) {
			// SSLContext.getDefault throws a checked exception, which is wrapped unchecked because
			// getDefault declares none.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The cast relies on the wrapped factory returning SSLSocket objects, as SSLContext socket
	 * factories do. With the name check on, a certificate that does not match the host fails the
	 * handshake.
	 */
	Socket setup(Socket sock) throws IOException {
		if (check_name) {
			SSLParameters params = ((SSLSocket) sock).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) sock).setSSLParameters(params);
		}
		try {
			Common.configureSSLTLSSocket(sock, Common.DEFAULT_TLS_VERSION);
		} catch (Exception e) {
			// Configuration errors become IOException, since that is the only checked exception
			// the createSocket methods declare.
			throw new IOException(e);
		}
		return sock;
	}

	public Socket createSocket() throws IOException {
		return setup(factory.createSocket());
	}

	public Socket createSocket(Socket s, String host, int port, boolean auto_close) throws IOException {
		return setup(factory.createSocket(s, host, port, auto_close));
	}

	public Socket createSocket(String host, int port) throws IOException {
		return setup(factory.createSocket(host, port));
	}

	public Socket createSocket(String host, int port, InetAddress local_host, int local_port) throws IOException {
		return setup(factory.createSocket(host, port, local_host, local_port));
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return setup(factory.createSocket(host, port));
	}

	public Socket createSocket(InetAddress address, int port, InetAddress local_address, int local_port) throws IOException {
		return setup(factory.createSocket(address, port, local_address, local_port));
	}

	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
