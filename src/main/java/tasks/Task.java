package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.client.Variables;
import com.branevik.job.JobBroker;
import com.branevik.job.utils.TaskTools;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The base of every job task. Start makes a task with its settings (prefs), the items handed to it,
 * the run's info and the list of running tasks, sets the tracker, activity, pools and the Start,
 * then calls go(Date). A task reads items, writes the ones it passes on into newItems and sets
 * error when it fails.
 *
 * It also holds what the tasks share: the job log (msg), the success and failure logs (log), the
 * variable engine ({name} in settings, filled from the item, the run's info, user info, the
 * tracker, global and persistent variables, dates), client set-up and pooling, and the server
 * bridge (task_bridge, reached by reflection; null when the host has none).
 */
public class Task {
	public Properties prefs = new Properties();
	public Vector items = new Vector();
	public Properties info = new Properties();
	public Vector threads = new Vector();
	public Vector newItems = new Vector();
	/**
	 * Stays null until Start sets it. With no tracker, msg writes no job log and addStat counts
	 * nothing.
	 */
	public Properties tracker = null;
	public Properties activity = new Properties();
	public Properties pools = new Properties();
	public Start parentObj = null;
	public Vector tasks_2 = null;
	public Date d = new Date();
	public Exception error = null;
	public Properties lastItem = null;
	public Object task_bridge = null;
	/** "alive" is "false" once the task's runner ends; "thread" is the runner while it runs. */
	public Properties task_thread_status = new Properties();
	/** Log lines of the clients a task opens (source side, destination side); drainLog moves them to the job log. */
	public Vector clientLogIn = new Vector();
	public Vector clientLogOut = new Vector();
	public boolean debug = false;
	public boolean end_here = false;
	public boolean waitingForExit = false;
	/** When true, {url} gives the url with its password hidden. */
	public boolean use_safe_url = false;

	/**
	 * Shared by every task, so lines from tasks running at once do not interleave in the same job,
	 * success or failure log.
	 */
	static final Object log_lock = new Object();

	/** Only reaches the bridge. */
	public Task() {
		task_bridge = getTaskBridge();
	}

	public Task(Properties prefs, Vector items, Properties info, Vector threads) {
		this.prefs = prefs;
		this.items = items;
		this.info = info;
		this.threads = threads;
		task_bridge = getTaskBridge();
	}

	/**
	 * The host's services: branevik.handlers.TaskBridge, loaded by name through the shared class
	 * loader into JobBroker.task_bridge the first time it is needed. Null when the host has none.
	 */
	static Object getTaskBridge() {
		// Locked on the class, so tasks made at the same time load the bridge only once.
		synchronized (Task.class) {
			if (JobBroker.task_bridge == null) {
				try {
					JobBroker.task_bridge = Common.common_classLoader.loadClass("branevik.handlers.TaskBridge").getConstructor(new Class[] {}).newInstance(new Object[] {});
				} catch (Exception e) {
					// A failed load leaves the bridge null, so every later task tries again and
					// logs this line again.
					Common.log("SERVER", 2, "No task bridge:" + e);
				}
			}
			return JobBroker.task_bridge;
		}
	}

	public Task go() {
		run();
		// Always returns null.
		return null;
	}

	public void go(Date d) {
		this.d = d;
		go();
	}

	public void run() {
	}

	public Vector getNewItems() {
		return newItems;
	}

	public void setTasks(Vector tasks_2) {
		this.tasks_2 = tasks_2;
	}

	public void setStart(Start parentObj) {
		this.parentObj = parentObj;
	}

	// ---------------------------------------------------------------- job log

	public void msg(String s) {
		msg(s, true);
	}

	/**
	 * Appends a line to the job log (the tracker's log_file). With debug on and server_log true,
	 * the line also goes to the server log.
	 */
	public void msg(String s, boolean server_log) {
		String name = prefs == null ? "" : prefs.getProperty("name", "");
		String line = (name.equals("") ? "" : "[" + name + "] ") + s;
		String log_file = tracker == null ? null : tracker.getProperty("log_file");
		if (log_file != null) {
			// A new formatter on each call, because SimpleDateFormat is not thread-safe. The
			// pattern can be changed with the system property branevik.log_date_format.
			SimpleDateFormat sdf = new SimpleDateFormat(System.getProperty("branevik.log_date_format", "MM/dd/yyyy hh:mm:ss aa"));
			synchronized (log_lock) {
				// Opened in append mode and closed for each line. Without a log_file the line goes
				// at most to the server log.
				try (FileOutputStream out = new FileOutputStream(log_file, true)) {
					out.write((sdf.format(new Date()) + "|" + line + "\r\n").getBytes("UTF8"));
				} catch (Exception e) {
					Common.log("SERVER", 1, "Job log " + log_file + ":" + e);
				}
			}
		}
		if (debug && server_log)
			Common.log("SERVER", 0, "QualaLor:" + line);
	}

	/** The exception, and with debug on its stack. */
	public void msg(Exception e) {
		msg("" + e);
		if (debug && e != null) {
			StackTraceElement[] ste = e.getStackTrace();
			for (int x = 0; x < ste.length; x++)
				msg("    " + ste[x].getClassName() + "." + ste[x].getMethodName() + ":" + ste[x].getLineNumber(), false);
		}
	}

	/** Moves the clients' log lines into the job log; lines starting "~" are details, kept only when details is true. */
	public void drainLog() {
		drainLog(false);
	}

	public void drainLog(boolean details) {
		Vector[] logs = { clientLogIn, clientLogOut };
		for (int x = 0; x < logs.length; x++) {
			while (logs[x] != null && logs[x].size() > 0) {
				// Lines are taken from the front in order. A null entry is logged as "null".
				String s = "" + logs[x].remove(0);
				if (s.startsWith("~")) {
					if (details)
						msg(s.substring(1));
				} else {
					msg(s);
				}
			}
		}
	}

	/**
	 * The task's success or failure log: with prefs success_log (or failure_log) "true", one line
	 * per item (a Properties, each of a Vector, or none) from success_log_line (failure_log_line),
	 * or s when that is unset, appended to the file success_log_file (failure_log_file). Variables
	 * in the line and the file name are filled from the item.
	 */
	public void log(boolean success, String s, Object item_or_items) {
		String kind = success ? "success_log" : "failure_log";
		// Both the "true" flag and a non-blank file name are needed, otherwise nothing is written.
		if (prefs == null || !prefs.getProperty(kind, "false").equals("true") || prefs.getProperty(kind + "_file", "").trim().equals(""))
			return;
		Vector v = new Vector();
		if (item_or_items instanceof Vector)
			v.addAll((Vector) item_or_items);
		else if (item_or_items instanceof Properties)
			v.addElement(item_or_items);
		if (v.size() == 0) {
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://nothing");
			v.addElement(fake_item);
		}
		synchronized (log_lock) {
			for (int x = 0; x < v.size(); x++) {
				Properties item = (Properties) v.elementAt(x);
				// Without a line setting, s is written followed by CR LF.
				String line = replace_vars_line(prefs.getProperty(kind + "_line", s + "{r}{n}"), item, info);
				// The file name is filled as a path, so item values cannot add ".." to reach
				// another folder.
				String file = new VRL(replace_vars_path(prefs.getProperty(kind + "_file"), item, info).trim()).getPath();
				try (FileOutputStream out = new FileOutputStream(new File_S(file), true)) {
					out.write(line.getBytes("UTF8"));
				} catch (Exception e) {
					msg("Could not write " + kind + " " + file + ":" + e);
				}
			}
		}
	}

	/**
	 * Counts an item in the server's transfer statistics, when the run opened a statistics session
	 * (tracker SESSION_RID) and the host has a bridge.
	 */
	public void addStat(Properties item, boolean success) {
		if (item == null || tracker == null || task_bridge == null || parentObj == null || tracker.getProperty("SESSION_RID", "").equals(""))
			return;
		try {
			Properties stat = parentObj.getStatItem(item, null, success);
			// The method is found by name and signature on each call. A bridge without it throws,
			// and the error goes to the job log.
			task_bridge.getClass().getDeclaredMethod("add_item_stat", new Class[] { String.class, String.class, String.class, Properties.class, String.class }).invoke(task_bridge,
					new Object[] { "127.0.0.2", tracker.getProperty("id") + "_" + parentObj.getSettings().getProperty("scheduleName", "job"), tracker.getProperty("SESSION_RID"), stat, "JOB:" + prefs.getProperty("type", "") });
		} catch (Exception e) {
			msg(e);
		}
	}

	// ---------------------------------------------------------------- variables

	/**
	 * Fills the variables of a text from a list of items. A part between {line_start} and
	 * {line_end} (or &lt;LINE&gt; and &lt;/LINE&gt;) is written once per item; the rest is filled from the
	 * first item.
	 */
	public String replace_vars(String line, Vector items, Properties info) {
		return replaceVarsItems(line, items, info, false);
	}

	/** replace_vars, with the filled-in values pinned while a raw template is open (see beginRawTemplate). */
	public String replace_varsInert(String line, Vector items, Properties info) {
		return replaceVarsItems(line, items, info, Common.inertValuesEnabled());
	}

	String replaceVarsItems(String line, Vector items, Properties info, boolean pin) {
		if (line == null)
			return null;
		if (items == null)
			items = new Vector();
		// The three marker pairs are handled one after another, and each may occur several times.
		String[][] markers = { { "{line_start}", "{line_end}" }, { "<LINE>", "</LINE>" }, { "<line>", "</line>" } };
		for (int m = 0; m < markers.length; m++) {
			int s = line.indexOf(markers[m][0]);
			int e = s < 0 ? -1 : line.indexOf(markers[m][1], s);
			while (s >= 0 && e >= 0) {
				String inner = line.substring(s + markers[m][0].length(), e);
				StringBuffer sb = new StringBuffer();
				for (int x = 0; x < items.size(); x++)
					sb.append(expand(inner, (Properties) items.elementAt(x), null, info, x + 1, pin, false));
				line = line.substring(0, s) + sb + line.substring(e + markers[m][1].length());
				// The search resumes after the inserted text, so markers that came in through item
				// values are not expanded again.
				s = line.indexOf(markers[m][0], s + sb.length());
				e = s < 0 ? -1 : line.indexOf(markers[m][1], s);
			}
		}
		// Text outside the blocks is filled from the first item, or from no item at all when the
		// list is empty.
		Properties first = items.size() > 0 ? (Properties) items.elementAt(0) : new Properties();
		return expand(line, first, null, info, -1, pin, false);
	}

	public String replace_vars_line(String line, Properties item, Properties info) {
		return expand(line, item, null, info, -1, false, false);
	}

	/** counter fills {counter} (CopyTask's numbered names). */
	public String replace_vars_line(String line, Properties item, Properties info, int counter) {
		return expand(line, item, null, info, counter, false, false);
	}

	/** Variables looked up in item first, then in item2. */
	public String replace_vars_line2(String line, Properties item, Properties item2, Properties info) {
		return expand(line, item, item2, info, -1, false, false);
	}

	/** For a path: the filled-in values cannot climb out of a folder (".." is removed from them). */
	public String replace_vars_path(String line, Properties item, Properties info) {
		return expand(line, item, null, info, -1, false, true);
	}

	/** replace_vars_line, with the filled-in values pinned while a raw template is open. */
	public String expandInert(String line, Properties item, Properties info, int counter) {
		return expand(line, item, null, info, counter, Common.inertValuesEnabled(), false);
	}

	/**
	 * Opens a raw template: until endRawTemplate, values filled into it by expandInert and
	 * replace_varsInert keep their braces and percent signs as placeholder characters
	 * (Common.inertValue), so data cannot be taken for the template's own markers. Returns true for
	 * the call that opened it, which must be the one passed to endRawTemplate to close it.
	 */
	public boolean beginRawTemplate(String template) {
		// When a template is already open this returns false, so only the outermost call closes
		// it. A template without '{' has nothing to fill in.
		if (Common.inertValuesEnabled() || template == null || template.indexOf('{') < 0)
			return false;
		Common.setInertValuesEnabled(true);
		return true;
	}

	public void endRawTemplate(boolean outermost) {
		// Calls that did not open the template leave it open for the one that did.
		if (outermost)
			Common.setInertValuesEnabled(false);
	}

	/**
	 * Replaces each {name} of line with its value; names with no value stay as written, and the
	 * filled-in values are not scanned again. info's last_scope says whether an item value was
	 * used ("item") or not ("static").
	 */
	String expand(String line, Properties item, Properties item2, Properties info, int counter, boolean pin, boolean path) {
		// Text without '{' has no variables and is returned as it is.
		if (line == null || line.indexOf('{') < 0)
			return line;
		StringBuffer sb = new StringBuffer();
		boolean used_item = false;
		int pos = 0;
		while (true) {
			int s = line.indexOf('{', pos);
			int e = s < 0 ? -1 : line.indexOf('}', s + 1);
			if (s < 0 || e < 0)
				break;
			// The '{' nearest to the '}' wins: in "{a{b}", "{a" is kept as text and {b} is looked
			// up.
			int inner = line.lastIndexOf('{', e);
			if (inner > s) {
				sb.append(line, pos, inner);
				pos = inner;
				continue;
			}
			String name = line.substring(s + 1, e);
			String val = null;
			// Only String values count. A key holding another type falls through to the next
			// source.
			if (item != null && item.get(name) instanceof String) {
				val = name.equals("url") && use_safe_url ? VRL.safe(item) : item.getProperty(name);
				used_item = true;
			} else if (item2 != null && item2.get(name) instanceof String) {
				val = item2.getProperty(name);
				used_item = true;
			} else {
				val = lookup(name, info, counter);
			}
			if (val == null) {
				// An unknown name stays in the text with its braces.
				sb.append(line, pos, e + 1);
			} else {
				if (path)
					val = Common.dots(val);
				sb.append(line, pos, s).append(pin ? Common.inertValue(val) : val);
			}
			// Scanning continues after the '}', so a filled-in value is never scanned for
			// variables.
			pos = e + 1;
		}
		sb.append(line.substring(pos));
		if (info != null)
			info.put("last_scope", used_item ? "item" : "static");
		return sb.toString();
	}

	/** A value that is not the item's: fixed names, then the run's info, user info, tracker, global and persistent variables, dates. */
	String lookup(String name, Properties info, int counter) {
		if (name.equals("r"))
			return "\r";
		if (name.equals("n"))
			return "\n";
		if (name.equals("t"))
			return "\t";
		if (name.equals("taskName"))
			return prefs == null ? "" : prefs.getProperty("name", "");
		// A counter of -1 means none, and then {counter} is looked up like any other name.
		if (name.equals("counter") && counter >= 0)
			return "" + counter;
		if (name.equals("hostname")) {
			try {
				return InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				return "localhost";
			}
		}
		// The first source holding a String under the name wins. A missing source or user_info is
		// skipped.
		Object[] scopes = { info, info == null ? null : info.get("user_info"), tracker, Common.System2.get("global_variables"), Common.System2.get("persistent_variables") };
		for (int x = 0; x < scopes.length; x++) {
			if (scopes[x] instanceof Properties && ((Properties) scopes[x]).get(name) instanceof String)
				return ((Properties) scopes[x]).getProperty(name);
		}
		Variables vars = new Variables();
		vars.setDate(d);
		String date = vars.replace_vars_line_date("{" + name + "}", null, "{", "}");
		// The date engine returns the text unchanged for a name it does not know, and null then
		// keeps the name as written.
		return date.equals("{" + name + "}") ? null : date;
	}

	/** A copy of p with the variables of its text values filled from lastItem. */
	public Properties replaceVariablesOnProperties(Properties p) {
		Properties p2 = new Properties();
		// With no lastItem, values are filled from the non-item sources only.
		Properties item = lastItem == null ? new Properties() : lastItem;
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object val = p.get(key);
			// Values that are not Strings are copied as they are.
			p2.put(key, val instanceof String ? replace_vars_line((String) val, item, info) : val);
		}
		return p2;
	}

	// ---------------------------------------------------------------- clients

	/** Gives a client the task's settings (variables filled) and the settings of the url's connection profile. */
	public void setClientConfig(Properties prefs, GenericClient c, VRL vrl) throws Exception {
		if (c == null)
			return;
		if (prefs != null)
			c.setupConfig(replaceVariablesOnProperties(prefs), null);
		// The profile settings are applied after the task settings.
		if (vrl != null) {
			Enumeration keys = vrl.getConfig().keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				c.setConfig(key, vrl.getConfig().getProperty(key));
			}
		}
	}

	/** The connection settings later tasks need to reach an item's store again, copied from the task's settings onto the item. */
	public void copyOverImportantKeys(Properties item, String ssh_private_key_pass) {
		String[] keys = { "ssh_private_key", "ssh_two_factor", "acceptAnyCert", "pasv", "secure_data" };
		for (int x = 0; x < keys.length; x++) {
			// Values the item already has are kept; only the missing ones are copied from prefs.
			if (!item.containsKey(keys[x]) && prefs.get(keys[x]) instanceof String)
				item.put(keys[x], prefs.getProperty(keys[x]));
		}
		// An empty passphrase is not stored.
		if (ssh_private_key_pass != null && !ssh_private_key_pass.equals(""))
			item.put("ssh_private_key_pass", ssh_private_key_pass);
	}

	/** A logged-in client for the url: one handed back by cache_client for the same server, else a new one. */
	public GenericClient getClient(VRL vrl, Properties prefs, Properties item) throws Exception {
		String base_url = Common.getBaseUrl(vrl.toString());
		// A pooled client is returned as it is, without this call's settings and without another
		// login.
		synchronized (pools) {
			Vector pool = (Vector) pools.get(base_url);
			if (pool != null && pool.size() > 0)
				return (GenericClient) pool.remove(0);
		}
		// A new client writes its log lines to clientLogIn.
		GenericClient c = Common.getClient(base_url, "QualaLor7", clientLogIn);
		if (c == null)
			throw new Exception("No client for " + vrl.safe());
		c.setupConfig(replaceVariablesOnProperties(GenericClient.copyConnectionItems(item)), null);
		setClientConfig(prefs, c, vrl);
		c.login(vrl.getUsername(), vrl.getPassword(), "");
		return c;
	}

	/** Keeps a client for the url's server in the run's pools for getClient to reuse; Start closes them when the run ends. */
	public void cache_client(VRL vrl, GenericClient c) {
		if (vrl == null || c == null)
			return;
		String base_url = Common.getBaseUrl(vrl.toString());
		synchronized (pools) {
			Vector pool = (Vector) pools.get(base_url);
			// The first client kept for a server creates that server's pool.
			if (pool == null) {
				pool = new Vector();
				pools.put(base_url, pool);
			}
			pool.addElement(c);
		}
	}

	/** The delay doubled for each earlier retry: attempt 0 keeps it, 1 doubles it, 2 makes it four times ... */
	public long set_power_of_two_delay(long delay, int attempt) {
		if (attempt <= 0)
			return delay;
		// E.g. delay 1000 and attempt 3 give 8000. Attempts above 30 stay at 2^30 times the delay.
		return delay * (1L << Math.min(attempt, 30));
	}

	/** The settings of a connection profile url ("{connect_start}url?key=value...{connect_end}") and its url. */
	public Properties loadConnectProfile(VRL vrl) {
		Properties p = new Properties();
		p.putAll(vrl.getConfig());
		// The url is put in after the settings, so a setting named url is replaced.
		p.put("url", vrl.toString());
		return p;
	}

	/** The task's tools for helpers outside the task (mail, JMS, Kafka): they log, count and fill variables through this task. */
	public TaskTools getTaskTools() {
		return new Tools(this);
	}

	static class Tools extends TaskTools {
		Task t;

		Tools(Task t) {
			this.t = t;
		}

		public void addStat(Properties item, boolean b) {
			t.addStat(item, b);
		}

		public void setClientConfig(Properties prefs, GenericClient c_dest, VRL vrl) throws Exception {
			t.setClientConfig(prefs, c_dest, vrl);
		}

		public void checkJobStatus() throws Exception {
			// Without a tracker there is no status to check.
			if (t.tracker != null)
				Start.checkStatus(t.tracker, t);
		}

		/** A setting that is not there reads as "" (the helpers compare the result at once). */
		public String replace_vars_line(String the_line, Properties item) {
			// A null line reads as "" instead of null.
			return the_line == null ? "" : t.replace_vars_line(the_line, item, t.info);
		}

		public void msg(String s) {
			t.msg(s);
		}

		public void msg(Exception e) {
			t.msg(e);
		}
	}
}
