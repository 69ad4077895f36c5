package com.branevik.job;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.branevik.client.Worker;
import com.branevik.xml.CrushXMLObjectInputStream;
import com.branevik.xml.CrushXMLObjectOutputStream;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The job broker on 127.0.0.1, reached as the server reaches it: a token, then job requests on the object streams. */
class JobBrokerTest {
	static ServerSocket server;

	@BeforeAll
	static void start() throws Exception {
		JobBroker.auth_key = "broker-key-1";
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Worker.startWorker(new SocketAcceptTask(server), "JobBroker test");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static Socket connect(int port, String token) throws Exception {
		Socket sock = new Socket("127.0.0.1", port);
		sock.setSoTimeout(60000);
		new DataOutputStream(sock.getOutputStream()).writeUTF(token);
		return sock;
	}

	/** Sends a run_job request for the saved job (with its items, when given) and reads the reply. */
	static Properties runJob(Socket sock, String scheduleName, Object items) throws Exception {
		CrushXMLObjectOutputStream out = new CrushXMLObjectOutputStream(sock.getOutputStream());
		Properties request = new Properties();
		request.put("action", "run_job");
		request.put("scheduleName", scheduleName);
		if (items != null)
			request.put("items", items);
		out.writeObject(request);
		out.flush();
		return (Properties) new CrushXMLObjectInputStream(sock.getInputStream()).readObject();
	}

	/** The broker as a program on dir (its files and key.txt, key "broker-key-3"), with more -D options. */
	static Process broker(Path dir, String... options) throws Exception {
		Files.write(dir.resolve("key.txt"), "broker-key-3\n".getBytes());
		Vector<String> cmd = new Vector<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "-Dbranevik.jobs_location=" + dir + "/",
				"-Dbranevik.log_location=" + dir + "/server.log", "-Dbranevik.prefs=" + dir + "/"));
		cmd.addAll(List.of(options));
		cmd.addAll(List.of(JobBroker.class.getName(), "0", dir + "/key.txt"));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	static int port(Process p) throws Exception {
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		return Integer.parseInt(line.substring(line.lastIndexOf(":") + 1));
	}

	@Test
	void runsAJobInBothStreamModes(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("a.txt"), "hello".getBytes());
		JobRun.save(job("broker_copy", task("Copy", "copy", "destPath", "file://" + dir + "/copy_{mode}_{name}", "threads", "1")));
		for (String mode : new String[] { "false", "true" }) {
			System.setProperty("branevik.jobs_object_stream_xml_serialization", mode);
			try (Socket sock = connect(server.getLocalPort(), "broker-key-1")) {
				Properties reply = runJob(sock, "broker_copy", items(item("file://" + dir + "/a.txt", "size", "5", "modified", "" + System.currentTimeMillis(), "mode", mode)));
				assertEquals("completed", reply.getProperty("status"), "" + reply);
				assertEquals("completed", ((Properties) reply.get("tracker")).getProperty("status"));
				assertEquals("hello", Files.readString(dir.resolve("copy_" + mode + "_a.txt")));
			} finally {
				System.clearProperty("branevik.jobs_object_stream_xml_serialization");
			}
		}
	}

	@Test
	void aFailedJobsReplyPassesTheReadersFilter() throws Exception {
		JobRun.save(job("broker_sql", task("SQL", "bad", "db_url", "jdbc:h2:mem:broker", "db_driver", "org.h2.Driver", "db_driver_file", "", "db_user", "sa", "db_pass", "", "db_query", "select * from missing")));
		try (Socket sock = connect(server.getLocalPort(), "broker-key-1")) {
			Properties reply = runJob(sock, "broker_sql", null);
			assertEquals("completed-errors", reply.getProperty("status"));
			assertTrue(("" + ((Properties) reply.get("tracker")).get("errors")).contains("missing"));
		}
	}

	@Test
	void wrongTokenClosesTheConnection() throws Exception {
		try (Socket sock = connect(server.getLocalPort(), "broker-key-2")) {
			assertEquals(-1, sock.getInputStream().read());
		}
		try (Socket sock = connect(server.getLocalPort(), "broker-key-1")) {
			assertTrue(runJob(sock, "no_such_job", null).getProperty("error").length() > 0);
		}
	}

	@Test
	void wrongTokenEndsTheBrokerWhenRestartOnKeyChange(@TempDir Path dir) throws Exception {
		Process p = broker(dir, "-Dbranevik.restart_on_job_key_change=true");
		try {
			int port = port(p);
			try (Socket sock = connect(port, "broker-key-3")) {
			}
			assertTrue(p.isAlive());
			try (Socket sock = connect(port, "broker-key-1")) {
				assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			}
			assertEquals(0, p.exitValue());
			assertTrue(Files.readString(dir.resolve("server.log")).contains("SHUTDOWN:RESTART_ON_JOB_KEY_CHANGE"));
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	void aRestartedBrokerRecallsThePersistentVariables(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("jobs/demo"));
		Files.copy(Path.of("examples/demo_job.XML"), dir.resolve("jobs/demo/job.XML"));
		String[] logs = new String[2];
		for (int x = 0; x < 2; x++) {
			Process p = broker(dir);
			try (Socket sock = connect(port(p), "broker-key-3")) {
				logs[x] = Files.readString(Path.of(runJob(sock, "demo", null).getProperty("log_file")));
			} finally {
				p.destroyForcibly().waitFor();
			}
		}
		String stored = logs[0].substring(logs[0].indexOf("[stamp] PERSIST_last_run=") + 25).split("\r\n")[0];
		assertTrue(logs[1].contains("[recall] previous_run=" + stored), logs[1]);
	}
}
