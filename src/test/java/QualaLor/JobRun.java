package QualaLor;

import com.branevik.client.Common;
import com.branevik.job.JobBroker;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs a job through Start as the host does: job settings with a task list, run(info) with
 * action=event, the items and an event, then the tracker and info the run leaves. The engine's
 * files go to one temp folder per test JVM (base()): jobs/ (job.XML, inprogress/, history),
 * logs/jobs/ (job logs), prefs/ (persistent variables, the host's settings), server.log.
 *
 * Tasks run in list order unless edges are given: graph() names each task's connectionID after
 * the task and starts at the first task; edge() adds success or failure edges.
 */
public class JobRun {
	/**
	 * Stays null until the first base() call; from then on every test in this JVM shares one
	 * folder.
	 */
	static File base = null;
	/** The free loopback ports the host's settings name: tunnel, echo, dmz, as2, smtp. */
	static Properties ports = new Properties();

	public Properties settings;
	public Properties info = new Properties();
	Thread thread = null;
	Throwable thrown = null;
	Properties live = null;

	/** The folder the engine writes to, made once per JVM; each call points the system properties the engine reads at it. */
	public static synchronized File base() {
		if (base == null) {
			try {
				// Canonical so the path prefix compared in StartTest matches what the engine
				// reports.
				base = Files.createTempDirectory("jobs").toFile().getCanonicalFile();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Assigned before writeServerSettings() so that its port() calls back into base() find
			// base set and do not recurse.
			new File(base, "prefs").mkdirs();
			writeServerSettings();
		}
		// Set on every call, not just the first, so these properties point here again even if
		// something changed them in between.
		System.setProperty("branevik.jobs_location", base.getPath() + "/");
		System.setProperty("branevik.log_location", base.getPath() + "/server.log");
		System.setProperty("branevik.prefs", base.getPath() + "/prefs/");
		return base;
	}

	/**
	 * The host's settings file prefs/server_settings.XML, which the stand-ins read at their first
	 * use: the tunnel t1 from port("tunnel") to an echo server on port("echo"), a preview worker for
	 * .png (160x160 under previews/), the DMZ instance dmz1 (command port port("dmz")), the agent
	 * agent1, job statistics, the SMTP server on port("smtp") and the AS2 receipt port("as2").
	 */
	static void writeServerSettings() {
		try {
			String[] names = { "tunnel", "echo", "dmz", "as2", "smtp" };
			ServerSocket[] free = new ServerSocket[names.length];
			// All five sockets stay open together so the OS hands out five different ports.
			for (int x = 0; x < names.length; x++)
				ports.put(names[x], "" + (free[x] = new ServerSocket(0)).getLocalPort());
			// Closed so the engine can bind them; the ports are only known free at this moment.
			for (int x = 0; x < names.length; x++)
				free[x].close();
			Properties settings = props("job_statistics_enabled", "true", "smtp_server", "127.0.0.1:" + port("smtp"), "as2_receipt_port", "" + port("as2"));
			settings.put("tunnels", items(props("name", "t1", "localPort", "" + port("tunnel"), "destIP", "127.0.0.1", "destPort", "" + port("echo"))));
			settings.put("preview_workers", items(props("preview_enabled", "true", "preview_file_extensions", ".png", "preview_sizes", "160x160", "preview_folder", base + "/previews/", "preview_command_line", "convert")));
			settings.put("dmz_instances", props("dmz1", "127.0.0.1:" + port("dmz")));
			Vector agents = new Vector();
			agents.addElement("agent1");
			settings.put("registered_agents", agents);
			Common.writeXMLObject(base + "/prefs/server_settings.XML", settings, "server_settings");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int port(String name) {
		base();
		return Integer.parseInt(ports.getProperty(name));
	}

	public static Properties props(String... kv) {
		Properties p = new Properties();
		// Reads pairs; an odd trailing key is dropped, e.g. props("a", "1", "b") gives {a=1}.
		for (int x = 0; x + 1 < kv.length; x += 2)
			p.put(kv[x], kv[x + 1]);
		return p;
	}

	/** A task: type, name, sourceFilter "*", then the key/value pairs given. */
	public static Properties task(String type, String name, String... prefs) {
		Properties p = props("type", type, "name", name, "sourceFilter", "*");
		// Given pairs override the defaults, e.g. "sourceFilter", "*.dat" replaces "*".
		p.putAll(props(prefs));
		return p;
	}

	/** Job settings: Start's defaults, the name, debug on, and the tasks (run in list order). */
	public static Properties job(String name, Properties... tasks) {
		Properties settings = new Start().getDefaults();
		settings.put("scheduleName", name);
		settings.put("debug", "true");
		// With no connections the tasks run in list order.
		settings.remove("connections");
		Vector v = new Vector();
		for (int x = 0; x < tasks.length; x++)
			v.addElement(tasks[x]);
		settings.put("tasks", v);
		return settings;
	}

	/** Job settings as a graph: each task's connectionID is its name, the start edge goes to the first task, and there are no other edges until edge() adds them. */
	public static Properties graph(String name, Properties... tasks) {
		Properties settings = job(name, tasks);
		for (int x = 0; x < tasks.length; x++) {
			// Changes the caller's task objects, which edge() then reads and appends to.
			tasks[x].put("connectionID", tasks[x].getProperty("name"));
			tasks[x].put("connections", new Vector());
		}
		Vector connections = new Vector();
		// With no tasks the start edge goes straight to "EndPoint".
		connections.addElement(connection("start", tasks.length > 0 ? tasks[0].getProperty("name") : "EndPoint"));
		settings.put("connections", connections);
		return settings;
	}

	/** An edge of type "success", "failure" or "start" (then from is the job's settings) to a task. */
	public static void edge(Properties from, String type, Properties to) {
		Vector v = (Vector) from.get("connections");
		// Falls back to the name for tasks that did not come from graph().
		v.addElement(connection(type, to.getProperty("connectionID", to.getProperty("name"))));
	}

	static Properties connection(String type, String id) {
		Properties p = new Properties();
		p.put("type", type);
		p.put("connectionID", id);
		return p;
	}

	/** An item as a listing gives it: url, name, the_file_name, the_file_path, type FILE, size, then the key/value pairs given. */
	public static Properties item(String url, String... keys) {
		Properties p = new Properties();
		p.put("url", url);
		String path = url.indexOf(":/") > 0 ? url.substring(url.indexOf(":/") + 1).replaceFirst("^/+", "/") : url;
		p.put("name", Common.last(path));
		p.put("the_file_name", Common.last(path));
		p.put("the_file_path", path);
		p.put("type", "FILE");
		p.put("size", "0");
		p.putAll(props(keys));
		return p;
	}

	public static Vector items(Properties... items) {
		Vector v = new Vector();
		for (int x = 0; x < items.length; x++)
			v.addElement(items[x]);
		return v;
	}

	/** Saves job settings as the host keeps them, jobs/name/job.XML (what a Link "job:name" loads). */
	public static void save(Properties settings) throws Exception {
		File dir = new File(base(), "jobs/" + settings.getProperty("scheduleName"));
		dir.mkdirs();
		Common.writeXMLObject(new File(dir, "job.XML").getPath(), settings, "job");
	}

	/** Runs a job to its end with these items. */
	public static JobRun run(Properties settings, Vector items) throws Exception {
		// Gives up after 120 s; join() throws if the thread is still alive then.
		return start(settings, items, new Properties()).join(120000);
	}

	/** Starts a job on its own thread; info may hold extra keys (event, user_info, ...). */
	public static JobRun start(Properties settings, Vector items, Properties info) throws Exception {
		base();
		final JobRun r = new JobRun();
		r.settings = settings;
		r.info = info;
		// Overwrites action, items and return_tracker in the caller's info, but keeps an event it
		// already holds.
		info.put("action", "event");
		if (!info.containsKey("event"))
			info.put("event", new Properties());
		info.put("items", items);
		info.put("return_tracker", "true");
		final Start s = new Start();
		s.setSettings(settings);
		r.thread = new Thread(() -> {
			try {
				s.run(r.info);
			} catch (Throwable t) {
				// Caught here so the failure is rethrown by join() and not lost on this thread.
				r.thrown = t;
			}
		}, "JobRun " + settings.getProperty("scheduleName"));
		r.thread.start();
		return r;
	}

	/** Waits for the run to end. */
	public JobRun join(long millis) throws Exception {
		thread.join(millis);
		// A timed-out run's thread keeps running.
		if (thread.isAlive())
			throw new Exception("Job " + settings.getProperty("scheduleName") + " still running after " + millis + " ms.");
		if (thrown != null)
			throw new Exception(thrown);
		return this;
	}

	/** The live tracker of the running job, once Start lists it with the JobBroker. */
	public Properties runningTracker(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Holding the Vector's own lock keeps size() and elementAt() consistent while
			// scanning.
			synchronized (JobBroker.running_tasks) {
				for (int x = 0; x < JobBroker.running_tasks.size(); x++) {
					Properties tracker = (Properties) JobBroker.running_tasks.elementAt(x);
					// Matches by scheduleName only; if two runs share a name, the first listed
					// wins.
					if (tracker.getProperty("scheduleName", "").equals(settings.getProperty("scheduleName")))
						return live = tracker;
				}
			}
			Thread.sleep(20);
		}
		throw new Exception("Job " + settings.getProperty("scheduleName") + " was not seen running.");
	}

	/** The tracker the run returned, or while it runs the live one (after runningTracker). */
	public Properties tracker() {
		// Before "tracker" is in info and before runningTracker() this is null, and status(),
		// log() and activities() throw NullPointerException.
		return info.get("tracker") != null ? (Properties) info.get("tracker") : live;
	}

	public String status() {
		return tracker().getProperty("status");
	}

	/** The job log's text. */
	public String log() throws Exception {
		return new String(Files.readAllBytes(new File(tracker().getProperty("log_file")).toPath()), "UTF8");
	}

	/** The activities of the task with this name, in the order they ran (each has prefs, items, newItems, status). */
	public Vector activities(String task_name) {
		Vector v = new Vector();
		Vector active_items = (Vector) tracker().get("active_items");
		for (int x = 0; active_items != null && x < active_items.size(); x++) {
			Properties a = (Properties) active_items.elementAt(x);
			// Every activity must have prefs; one without a name never matches.
			if (((Properties) a.get("prefs")).getProperty("name", "").equals(task_name))
				v.addElement(a);
		}
		return v;
	}

	/** How many times the task ran. */
	public int ran(String task_name) {
		return activities(task_name).size();
	}

	/** The items the task (its last run) passed on. */
	public Vector newItems(String task_name) {
		Vector v = activities(task_name);
		// null when the task never ran, as opposed to an empty list when it ran and passed
		// nothing.
		return v.size() == 0 ? null : (Vector) ((Properties) v.lastElement()).get("newItems");
	}
}
