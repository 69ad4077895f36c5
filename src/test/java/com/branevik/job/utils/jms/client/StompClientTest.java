package com.branevik.job.utils.jms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.ArtemisPeer;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class StompClientTest {

	/** CPU time (ms) used so far by the STOMP heartbeat threads. */
	static long heartbeatCpu() {
		long ms = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Stomp Heartbeat Sender"))
				ms += ManagementFactory.getThreadMXBean().getThreadCpuTime(t.threadId()) / 1000000;
		return ms;
	}

	@Test
	void aDroppedConnectionReconnectsAndTheHeartbeatWaitsBetweenBeats() throws Exception {
		Properties context = new Properties();
		context.put("url", "stomp://127.0.0.1:" + ArtemisPeer.port());
		context.put("heartbeat_interval", "1000");
		Properties config = new Properties();
		config.put("jms_destination", "/queue/q_reconnect");
		StompClient c = (StompClient) CrushFTPJMSClient.createClient(context, config, new TaskTools());
		c.connect();
		try {
			long cpu = heartbeatCpu();
			Thread.sleep(2000);
			assertTrue(heartbeatCpu() - cpu < 300, "heartbeat thread used " + (heartbeatCpu() - cpu) + " ms CPU in 2 s");

			c.socket.close();
			Thread.sleep(200);
			c.getProducer().send("héllo again");
			CrushFTPJMSConsumer consumer = c.getConsumer();
			assertEquals("/queue/q_reconnect", consumer.loadMessage().getProperty("message_destination"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			consumer.consumeMessage(out);
			assertEquals("héllo again", out.toString("UTF8"));
		} finally {
			c.disconnect();
		}
	}

	@Test
	void overTlsTheBrokersCertificateIsCheckedUnlessAnyIsAccepted() throws Exception {
		Properties context = new Properties();
		context.put("url", "stomp+ssl://127.0.0.1:" + ArtemisPeer.tlsPort());
		Properties config = new Properties();
		config.put("jms_destination", "/queue/q_tls");
		Exception e = assertThrows(Exception.class, () -> CrushFTPJMSClient.createClient(context, config, new TaskTools()).connect());
		assertTrue(e.toString().contains("SSLHandshakeException"), e.toString());

		context.put("acceptAnyCert", "true");
		StompClient c = (StompClient) CrushFTPJMSClient.createClient(context, config, new TaskTools());
		c.connect();
		try {
			c.getProducer().sendBytes("über TLS".getBytes("UTF8"));
			CrushFTPJMSConsumer consumer = c.getConsumer();
			consumer.loadMessage();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			consumer.consumeMessage(out);
			assertEquals("über TLS", out.toString("UTF8"));
		} finally {
			c.disconnect();
		}
	}
}
