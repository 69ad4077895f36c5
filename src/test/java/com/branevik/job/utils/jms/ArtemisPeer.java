package com.branevik.job.utils.jms;

import java.net.ServerSocket;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

/**
 * Test peer: an Apache ActiveMQ Artemis broker in the test JVM, started once on a free port of
 * 127.0.0.1 and stopped when the JVM exits. One acceptor speaks CORE, AMQP and STOMP (also STOMP
 * over WebSocket); "/queue/x" in STOMP is the anycast queue "x" that AMQP and CORE clients name.
 * No persistence, no security.
 */
public final class ArtemisPeer {
	private static EmbeddedActiveMQ broker;
	private static int port;

	public static synchronized int port() throws Exception {
		if (broker == null) {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			ConfigurationImpl config = new ConfigurationImpl();
			config.setPersistenceEnabled(false);
			config.setSecurityEnabled(false);
			config.addAcceptorConfiguration("all", "tcp://127.0.0.1:" + port + "?protocols=CORE,AMQP,STOMP;anycastPrefix=/queue/;multicastPrefix=/topic/");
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
