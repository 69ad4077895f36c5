package com.branevik.job.utils.jms;

import com.branevik.client.S3Peer;

import java.net.ServerSocket;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

/**
 * Test peer: an Apache ActiveMQ Artemis broker in the test JVM, started once on a free port of
 * 127.0.0.1 and stopped when the JVM exits. One acceptor speaks CORE, AMQP and STOMP (also STOMP
 * over WebSocket); "/queue/x" in STOMP is the anycast queue "x" that AMQP and CORE clients name.
 * A second acceptor, on tlsPort(), speaks STOMP over TLS with S3Peer's self-signed certificate.
 * No persistence, no security.
 */
public final class ArtemisPeer {
	private static EmbeddedActiveMQ broker;
	private static int port;
	private static int tls_port;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static int tlsPort() throws Exception {
		port();
		return tls_port;
	}

	public static synchronized int port() throws Exception {
		if (broker == null) {
			port = freePort();
			tls_port = freePort();
			ConfigurationImpl config = new ConfigurationImpl();
			config.setPersistenceEnabled(false);
			config.setSecurityEnabled(false);
			config.addAcceptorConfiguration("all", "tcp://127.0.0.1:" + port + "?protocols=CORE,AMQP,STOMP;anycastPrefix=/queue/;multicastPrefix=/topic/");
			config.addAcceptorConfiguration("tls", "tcp://127.0.0.1:" + tls_port + "?protocols=STOMP;anycastPrefix=/queue/;sslEnabled=true;keyStoreType=PKCS12;keyStorePassword=test;keyStorePath="
					+ S3Peer.certificate().resolve("server.p12"));
			broker = new EmbeddedActiveMQ();
			broker.setConfiguration(config);
			broker.start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					broker.stop();
				} catch (Exception e) {
				}
			}));
		}
		return port;
	}
}
