package tasks;

import static QualaLor.JobRun.graph;
import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.port;
import static QualaLor.JobRun.props;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.branevik.client.Common;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs whose tasks call the file-transfer server (its stand-ins under stubs/, set by the host's settings file JobRun writes), run through Start. */
class ServerTasksTest {

	@Test
	void tunnelStartsAndStops(@TempDir Path dir) throws Exception {
		ServerSocket echo = new ServerSocket(port("echo"));
		new Thread(() -> {
			try (Socket s = echo.accept()) {
				s.getInputStream().transferTo(s.getOutputStream());
			} catch (Exception e) {
			}
		}).start();
		int port = port("tunnel");
		String dest = "file://" + dir + "/";
		JobRun r = JobRun.start(job("tunnel", task("Tunnel", "start", "destUrl", dest, "tunnel_name", "t1"), task("Wait", "wait", "delay", "3", "wait_time_unit", "seconds"),
				task("Tunnel", "stop", "destUrl", dest, "tunnel_name", "t1", "tunnel_action", "STOP")), new Vector(), new Properties());
		Socket s = null;
		for (int x = 0; s == null && x < 100; x++) {
			try {
				s = new Socket("127.0.0.1", port);
			} catch (Exception e) {
				Thread.sleep(20);
			}
		}
		s.getOutputStream().write("through the tunnel".getBytes());
		s.shutdownOutput();
		assertEquals("through the tunnel", new String(s.getInputStream().readAllBytes()));
		s.close();
		r.join(60000);
		assertEquals("completed", r.status());
		assertThrows(Exception.class, () -> new Socket("127.0.0.1", port).close());
		echo.close();
		r = JobRun.run(job("tunnel_unknown", task("Tunnel", "start", "destUrl", dest, "tunnel_name", "t9")), new Vector());
		assertTrue(r.log().contains("Tunnel 't9' not found!"), r.log());
		assertFalse(r.status().equals("completed"));
	}

	@Test
	void previewOfAnImage(@TempDir Path dir) throws Exception {
		File image = dir.resolve("photo.png").toFile();
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", image);
		JobRun r = JobRun.run(job("preview", task("Preview", "preview")), items(item("file://" + image.getPath())));
		assertEquals("completed", r.status());
		String the_dir = Common.getPreviewPath(JobRun.base() + "/previews/", "file://" + image.getPath(), "1", 1);
		BufferedImage preview = ImageIO.read(new File(JobRun.base() + "/previews" + the_dir));
		assertEquals(160 + "x" + 80, preview.getWidth() + "x" + preview.getHeight());
		assertEquals("400", ((Properties) r.newItems("preview").get(0)).getProperty("width"));
	}

	@Test
	void usersListRunsItsTaskPerUser(@TempDir Path dir) throws Exception {
		System.setProperty("branevik.users_location", dir + "/");
		String[] users = { "alice", "bob", "carol", "dave" };
		for (int x = 0; x < users.length; x++) {
			new File(dir.toFile(), "MainUsers/" + users[x]).mkdirs();
			Common.writeXMLObject(dir + "/MainUsers/" + users[x] + "/user.XML", props("username", users[x]), "user");
		}
		Vector staff = new Vector();
		staff.add("alice");
		staff.add("bob");
		staff.add("carol");
		Properties groups = new Properties();
		groups.put("staff", staff);
		Common.writeXMLObject(dir + "/MainUsers/groups.XML", groups, "groups");
		Properties list = task("UsersList", "users", "userConnectionGroup", "MainUsers", "findGroups", "staff", "findUserFilters", "*", "excludeUserFilters", "bob", "taskToCall", "each");
		JobRun r = JobRun.run(graph("users_list", list, task("Wait", "each", "delay", "0")), new Vector());
		assertEquals("completed", r.status());
		assertEquals(2, r.ran("each"));
		String log = r.log();
		assertTrue(log.contains("Running task for user:alice") && log.contains("Running task for user:carol"), log);
		assertFalse(log.contains("Running task for user:bob") || log.contains("Running task for user:dave"), log);
	}

	/** A job linked to a DMZ instance (run there, its items come back) and then to the agent (which runs it and answers with its log), for the server version's code path. */
	void linkToDmzAndAgent(String version) throws Exception {
		String saved = System.getProperty("branevik.version");
		System.setProperty("branevik.version", version);
		try {
			JobRun.save(job("remote_part", task("Exclude", "drop_logs", "sourceFilter", "*.log")));
			JobRun r = JobRun.run(job("link_remote", task("Link", "dmz", "link", "job:remote_part", "use_dmz", "dmz1"), task("Link", "agent", "link", "job:remote_part", "use_dmz", "agent:agent1")),
					items(item("file:///in/a.txt"), item("file:///in/b.log")));
			assertEquals("completed", r.status());
			assertEquals(1, r.newItems("agent").size());
			assertEquals("file:///in/a.txt", ((Properties) r.newItems("agent").get(0)).getProperty("url"));
			String log = r.log();
			assertTrue(log.contains("excluding:file:///in/b.log") && log.contains("AGENT START") && log.split("AGENT START")[1].contains("[drop_logs] Starting..."), log);
		} finally {
			if (saved == null)
				System.clearProperty("branevik.version");
			else
				System.setProperty("branevik.version", saved);
		}
	}

	@Test
	void linkToDmzAndAgentDirect() throws Exception {
		linkToDmzAndAgent("10");
	}

	@Test
	void linkToDmzAndAgentThroughTaskBridge() throws Exception {
		linkToDmzAndAgent("11");
	}

	@Test
	void reportWritesItsFile(@TempDir Path dir) throws Exception {
		String saved = System.getProperty("branevik.version");
		try {
			Properties report = task("Java", "report", "full_class", "tasks.ReportTask", "destPath", "file://" + dir + "/report.csv");
			JobRun.run(job("report_old", report), new Vector());
			assertFalse(new File(dir.toFile(), "report.csv").exists());
			System.setProperty("branevik.version", "11");
			JobRun r = JobRun.run(job("report", task("Exclude", "skip", "sourceFilter", "*.tmp"), report), items(item("file://" + dir + "/x.tmp", "size", "7")));
			assertEquals("completed", r.status());
			String text = new String(Files.readAllBytes(dir.resolve("report.csv")));
			assertTrue(text.startsWith("type,name,url,size\r\n") && text.contains("JOB:Exclude,x.tmp,file://" + dir + "/x.tmp,7\r\n"), text);
			assertEquals(text, ((Properties) r.newItems("report").lastElement()).get("report_content"));
		} finally {
			if (saved == null)
				System.clearProperty("branevik.version");
			else
				System.setProperty("branevik.version", saved);
		}
	}

	@Test
	void findOnVfsListsTheUsersFolder(@TempDir Path dir) throws Exception {
		System.setProperty("branevik.users_location", dir + "/users/");
		File real = dir.resolve("real").toFile();
		new File(real, "sub").mkdirs();
		String[] names = { "a.txt", "b.txt", "hidden.secret" };
		for (int x = 0; x < names.length; x++)
			Files.write(new File(real, names[x]).toPath(), names[x].getBytes());
		new File(dir.toFile(), "users/MainUsers/alice").mkdirs();
		Common.writeXMLObject(dir + "/users/MainUsers/alice/user.XML", props("username", "alice", "file_filter", "*.secret"), "user");
		Properties docs = props("name", "docs");
		Vector vItems = new Vector();
		vItems.add(props("url", "file://" + real + "/"));
		docs.put("vItems", vItems);
		Properties virtual = new Properties();
		virtual.put("/docs/", docs);
		Common.writeXMLObject(dir + "/users/MainUsers/alice/VFS.XML", virtual, "VFS");
		JobRun r = JobRun.run(job("find_vfs", task("Find", "find", "findUrl", "vfs://alice:secret@MainUsers/docs/", "findFilter", "*", "depth", "1")), new Vector());
		assertEquals("completed", r.status());
		TreeSet got = new TreeSet();
		for (Object o : r.newItems("find"))
			got.add(((Properties) o).getProperty("url"));
		assertEquals("[file://" + real + "/a.txt, file://" + real + "/b.txt, file://" + real + "/sub/]", got.toString());
	}

	@Test
	void executeOnADmzInstance(@TempDir Path dir) throws Exception {
		ServerSocket dmz = new ServerSocket(port("dmz"), 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = dmz.accept()) {
				InputStream in = s.getInputStream();
				assertEquals('X', in.read());
				Properties p = (Properties) new ObjectInputStream(in).readObject();
				File parent = new File(p.getProperty("parent"));
				Process proc = new ProcessBuilder((String[]) p.get("commandArgs")).directory(parent.isFile() ? parent.getParentFile() : parent).redirectErrorStream(true).start();
				proc.getInputStream().transferTo(s.getOutputStream());
				s.getOutputStream().write(("dmz\n" + proc.waitFor() + "\n").getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		try {
			File f = dir.resolve("f.txt").toFile();
			Files.write(f.toPath(), "x".getBytes());
			JobRun r = JobRun.run(job("execute_dmz", task("Execute", "run", "command", "/bin/echo", "argument", "hello;{name}", "use_dmz", "dmz1")), items(item("file://" + f.getPath(), "real_path", f.getPath())));
			assertEquals("completed", r.status());
			Properties item = (Properties) r.newItems("run").get(0);
			assertEquals("hello f.txt\r\ndmz\r\n0", item.getProperty("execute_log"));
			assertEquals("0", item.getProperty("error_code"));
		} finally {
			dmz.close();
		}
	}
}
