package com.branevik.job.utils;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.Uuid;

/**
 * Test peer: a Kafka broker (kafka_2.13, KRaft mode, broker and controller in one) in its own JVM
 * on free ports of 127.0.0.1, started once per test JVM and stopped by its process when the JVM
 * exits. Topics are made on first use. Its log is broker.log in its temp folder.
 */
public final class KafkaPeer {
	private static Process broker;
	private static int port;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static synchronized int port() throws Exception {
		if (broker == null) {
			Path dir = Files.createTempDirectory("kafka-peer-");
			port = freePort();
			int controller = freePort();
			File props = dir.resolve("server.properties").toFile();
			Files.writeString(props.toPath(), "process.roles=broker,controller\nnode.id=1\n"
					+ "listeners=PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller + "\n"
					+ "advertised.listeners=PLAINTEXT://127.0.0.1:" + port + "\ncontroller.listener.names=CONTROLLER\n"
					+ "controller.quorum.bootstrap.servers=127.0.0.1:" + controller + "\n"
					+ "listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT\nlog.dirs=" + dir.resolve("data") + "\n"
					+ "offsets.topic.replication.factor=1\ntransaction.state.log.replication.factor=1\ntransaction.state.log.min.isr=1\n"
					+ "group.initial.rebalance.delay.ms=0\nnum.partitions=1\n");
			String java = ProcessHandle.current().info().command().orElse("java");
			String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			File log = dir.resolve("broker.log").toFile();
			Process format = new ProcessBuilder(java, "-cp", cp, "kafka.tools.StorageTool", "format", "-t", Uuid.randomUuid().toString(), "-c", props.getPath(), "--standalone")
					.redirectErrorStream(true).redirectOutput(dir.resolve("format.log").toFile()).start();
			if (!format.waitFor(120, TimeUnit.SECONDS) || format.exitValue() != 0)
				throw new Exception("Kafka storage format failed: " + Files.readString(dir.resolve("format.log")));
			broker = new ProcessBuilder(java, "-Xmx512m", "-cp", cp, "kafka.Kafka", props.getPath()).redirectErrorStream(true).redirectOutput(log).start();
			final Process p = broker;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				p.destroy();
				try {
					if (!p.waitFor(20, TimeUnit.SECONDS))
						p.destroyForcibly();
				} catch (InterruptedException e) {
				}
			}));
			long end = System.currentTimeMillis() + 120000;
			while (!Files.readString(log.toPath()).contains("Kafka Server started")) {
				if (!broker.isAlive() || System.currentTimeMillis() > end)
					throw new Exception("Kafka broker did not start: " + Files.readString(log.toPath()));
				Thread.sleep(200);
			}
			new Socket("127.0.0.1", port).close();
		}
		return port;
	}
}
