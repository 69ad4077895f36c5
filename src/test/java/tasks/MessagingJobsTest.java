/*
 * Sends files as messages and reads them back through JobRun against the Artemis peer and the
 * Kafka peer, both on loopback ports their classes report. config builds the JMS task's
 * newline-separated settings for each way of reaching the broker. A send job and a receive job on
 * the same destination then form one round trip, checked by file content. The Kafka tests read the
 * topic back with a plain consumer to check chunk keys and bytes, and check that an unreachable
 * broker surfaces the client's own timeout error.
 */
package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.branevik.job.utils.BraneVikKafkaProducer;
import com.branevik.job.utils.KafkaPeer;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.ArtemisPeer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Messaging jobs through Start. JMS against the Artemis peer: one job sends three files as
 * messages, a second writes them back to files. Kafka against the Kafka peer: a file goes out as
 * numbered chunk messages.
 */
class MessagingJobsTest {

	/** The JMSTask's jms_config_data (JNDI settings) for each way to the broker. */
	static String config(String via) throws Exception {
		// Every protocol reaches the same host and port, and only the settings text differs
		// between them.
		String host = "127.0.0.1:" + ArtemisPeer.port();
		if (via.equals("stomp"))
			return "url=stomp://" + host + "\nusername=u\npassword=p";
		if (via.equals("stomp_ws"))
			return "url=STOMP+WS://" + host + "\nheartbeat_interval=1000";
		if (via.equals("amqp"))
			return "java.naming.factory.initial=org.apache.qpid.jms.jndi.JmsInitialContextFactory\nconnectionfactory.qpidConnectionfactory=amqp://" + host + "\nqueue.q_amqp=q_amqp";
		// IBM MQ's client through its JNDI path, with the broker's own JNDI context
		return "provider=ibmmq\njava.naming.factory.initial=org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory\nconnectionFactory.ConnectionFactory=tcp://" + host;
	}

	@ParameterizedTest
	@ValueSource(strings = { "stomp", "stomp_ws", "amqp", "mq" })
	void filesGoThroughTheBrokerAndBack(String via, @TempDir Path dir) throws Exception {
		// STOMP destinations carry a /queue/ prefix, and the others use the bare queue name. Each
		// protocol gets its own queue, so one run does not consume another's messages.
		String dest = via.startsWith("stomp") ? "/queue/q_" + via : "q_" + via;
		Vector items = new Vector();
		for (int x = 1; x <= 3; x++) {
			File f = dir.resolve("f" + x + ".txt").toFile();
			// The é checks that UTF-8 text crosses each protocol unchanged, and via in the content
			// tells the protocols apart.
			Files.write(f.toPath(), ("héllo-" + x + " " + via).getBytes("UTF8"));
			items.add(item("file://" + f.getPath(), "size", "" + f.length()));
		}
		JobRun r = JobRun.run(job("jms_send_" + via, task("JMS", "send", "jms_config_data", config(via), "jms_destination", dest,
				"jms_producer_mode", "true", "jms_send_file_message", "true")), items);
		assertEquals("completed", r.status(), r.log());

		File out = dir.resolve("out").toFile();
		r = JobRun.run(job("jms_receive_" + via, task("JMS", "receive", "jms_config_data", config(via), "jms_destination", dest,
				"jms_consumer_mode", "true", "jms_consumer_max_message", "3", "jms_message_store_url", "file://" + out + "/",
				"jms_filename_pattern", "{message_id}.txt")), new Vector());
		assertEquals("completed", r.status(), r.log());
		assertEquals(3, r.newItems("receive").size());
		// Contents are compared as a sorted set because message ids decide the file names and
		// arrival order is not asserted.
		TreeSet got = new TreeSet();
		for (File f : out.listFiles())
			got.add(new String(Files.readAllBytes(f.toPath()), "UTF8"));
		assertEquals("[héllo-1 " + via + ", héllo-2 " + via + ", héllo-3 " + via + "]", got.toString());
	}

	@Test
	void aBinaryFileWithZeroBytesComesBackWholeOverStomp(@TempDir Path dir) throws Exception {
		// STOMP ends a frame at a NUL byte unless a content-length header is sent, so zeros inside
		// the body check that the whole file comes back.
		byte[] data = { 'a', 0, 'b', 0, 0, 'c' };
		File f = dir.resolve("z.bin").toFile();
		Files.write(f.toPath(), data);
		JobRun r = JobRun.run(job("stomp_send_bin", task("JMS", "send", "jms_config_data", config("stomp"), "jms_destination", "/queue/q_bin",
				"jms_producer_mode", "true", "jms_send_file_message", "true")), JobRun.items(item("file://" + f.getPath(), "size", "" + data.length)));
		assertEquals("completed", r.status(), r.log());
		File out = dir.resolve("out").toFile();
		r = JobRun.run(job("stomp_receive_bin", task("JMS", "receive", "jms_config_data", config("stomp"), "jms_destination", "/queue/q_bin",
				"jms_consumer_mode", "true", "jms_consumer_max_message", "1", "jms_message_store_url", "file://" + out + "/", "jms_filename_pattern", "z.bin")), new Vector());
		assertEquals("completed", r.status(), r.log());
		assertArrayEquals(data, Files.readAllBytes(new File(out, "z.bin").toPath()));
	}

	@Test
	void kafkaSendsAFileAsChunksInOrder(@TempDir Path dir) throws Exception {
		// 150000 random bytes, which the keys 0, 1 and 2 expected below show the task splits into
		// three chunk messages.
		byte[] data = new byte[150000];
		new Random(7).nextBytes(data);
		File f = dir.resolve("big.bin").toFile();
		Files.write(f.toPath(), data);
		// The topic takes {name}, so the file goes to chunks_big.bin.
		JobRun r = JobRun.run(job("kafka_file", task("Kafka", "send", "kafka_host", "127.0.0.1", "kafka_port", "" + KafkaPeer.port(), "kafka_topic_name", "chunks_{name}")),
				JobRun.items(item("file://" + f.getPath(), "size", "" + data.length)));
		assertEquals("completed", r.status(), r.log());

		Properties p = new Properties();
		p.put("bootstrap.servers", "127.0.0.1:" + KafkaPeer.port());
		p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		p.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
		try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<String, byte[]>(p)) {
			TopicPartition tp = new TopicPartition("chunks_big.bin", 0);
			consumer.assign(List.of(tp));
			// Assigning partition 0 directly needs no consumer group. Reading from the start
			// returns the chunks in the order they were sent.
			consumer.seekToBeginning(List.of(tp));
			String keys = "";
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			// Polls in 500 ms steps until all bytes have arrived or 20 seconds pass, gathering the
			// keys as "0 1 2 ".
			for (long end = System.currentTimeMillis() + 20000; got.size() < data.length && System.currentTimeMillis() < end;)
				for (ConsumerRecord<String, byte[]> rec : consumer.poll(Duration.ofMillis(500))) {
					keys += rec.key() + " ";
					got.write(rec.value());
				}
			assertEquals("0 1 2 ", keys);
			// The concatenated values must equal the file, which shows nothing was lost or
			// reordered.
			assertArrayEquals(data, got.toByteArray());
		}
	}

	@Test
	void kafkaWithNoBrokerFailsWithTheBrokersError() throws Exception {
		Properties prefs = new Properties();
		prefs.put("kafka_custom_config", "true");
		prefs.put("kafka_custom_config_data", "bootstrap.servers=127.0.0.1:9\nmax.block.ms=1000\nkey.serializer=org.apache.kafka.common.serialization.StringSerializer\nvalue.serializer=org.apache.kafka.common.serialization.ByteArraySerializer");
		// No items are given. kafka_costum_topic with kafka_topic_message sends the fixed text
		// instead of a file.
		JobRun r = JobRun.run(job("kafka_down", task("Kafka", "send", "kafka_custom_config", "true", "kafka_custom_config_data", prefs.getProperty("kafka_custom_config_data"),
				"kafka_costum_topic", "true", "kafka_topic_message", "hi")), new Vector());
		assertEquals("completed-errors", r.status());
		assertTrue(r.log().contains("org.apache.kafka.common.errors.TimeoutException"), r.log());
		// a send that fails gives the client's own error, not the reflection failure of its private Future
		BraneVikKafkaProducer producer = new BraneVikKafkaProducer(BraneVikKafkaProducer.loadConfig(prefs), new TaskTools());
		try {
			Exception e = assertThrows(Exception.class, () -> producer.sendData("t", "0", new byte[1]));
			assertTrue(e.toString().contains("TimeoutException"), e.toString());
		} finally {
			// Closed in finally so the client's threads do not outlive the test.
			producer.close();
		}
	}
}
