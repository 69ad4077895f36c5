package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import QualaLor.JobRun;
import com.branevik.job.utils.jms.ArtemisPeer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** JMS jobs through Start against the Artemis peer: one job sends three files as messages, a second writes them back to files. */
class MessagingJobsTest {

	/** The JMSTask's jms_config_data (JNDI settings) for each way to the broker. */
	static String config(String via) throws Exception {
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
		String dest = via.startsWith("stomp") ? "/queue/q_" + via : "q_" + via;
		Vector items = new Vector();
		for (int x = 1; x <= 3; x++) {
			File f = dir.resolve("f" + x + ".txt").toFile();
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
		TreeSet got = new TreeSet();
		for (File f : out.listFiles())
			got.add(new String(Files.readAllBytes(f.toPath()), "UTF8"));
		assertEquals("[héllo-1 " + via + ", héllo-2 " + via + ", héllo-3 " + via + "]", got.toString());
	}
}
