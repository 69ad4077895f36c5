/*
 * Runs one job: a list of task settings joined by connection IDs, driven by a single "event" call
 * to run. run names the schedule, builds or restores a shared tracker Properties, and calls
 * doTasks twice: first to queue the start connection, then with waitThreads true to drive a
 * polling loop until no task thread or pending connection is left. runConnection runs each queued
 * connection on a worker thread: it finds the task whose connectionID matches, builds the Task
 * subclass for its type, runs it and queues that task's outgoing connections back into
 * pending_connections. The tracker carries status, active_items, errors and settings across all
 * threads; flushTrackerToDisk writes it to an inprogress XML file, and checkStatus is polled to
 * pause or abort. When the loop ends, run closes pooled clients, removes injected link tasks,
 * settles the final status, deletes the inprogress files and writes a history XML.
 */
package QualaLor;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.Variables;
import com.branevik.client.Worker;
import com.branevik.job.JobBroker;
import com.branevik.job.JobFilesHandler;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import tasks.As2Task;
import tasks.BreakpointTask;
import tasks.CMSTask;
import tasks.CompressTask;
import tasks.CopyTask;
import tasks.DecompressTask;
import tasks.DeleteTask;
import tasks.EmailTask;
import tasks.ExcludeTask;
import tasks.ExecuteTask;
import tasks.FileParserTask;
import tasks.FindCacheTask;
import tasks.FindTask;
import tasks.GlacierTask;
import tasks.HttpTask;
import tasks.JMSTask;
import tasks.JumpTask;
import tasks.KafkaTask;
import tasks.KillTask;
import tasks.LinkTask;
import tasks.MakeDirectoryTask;
import tasks.MicrosoftMailsTask;
import tasks.MoveTask;
import tasks.PgpTask;
import tasks.PopImapTask;
import tasks.PreviewTask;
import tasks.RaspberryPi;
import tasks.RenameTask;
import tasks.SQLTask;
import tasks.SortTask;
import tasks.Task;
import tasks.TunnelTask;
import tasks.UnzipTask;
import tasks.UserVariableTask;
import tasks.UsersListTask;
import tasks.WaitTask;
import tasks.WriteFileTask;
import tasks.ZipTask;

/**
 * An instance holds one job's settings; the static lock below is shared by every instance, so
 * settings snapshots and generated schedule names are serialized across the whole JVM.
 */
public class Start implements Serializable {
	/**
	 * Replaced by setSettings and possibly by the bridge's readJobXMLObject in run; doTasks and
	 * the helpers fall back to it when a tracker has no "settings" entry, and msg reads its debug
	 * flag.
	 */
	Properties settings = new Properties();
	String version = "7.0";
	public static Object temp_job_lock = new Object();
	/**
	 * Set once per instance; run adds a per-call uid2, and both appear in the PREPARING, START and
	 * STOP log markers so the lines of one run can be matched up.
	 */
	String uid1 = Common.makeBoundary(3);

	/**
	 * "tasks" and "connections" default to empty strings, not Vectors, so run treats connections
	 * as absent and doTasks then chains the tasks in list order.
	 */
	public Properties getDefaults() {
		Properties p = new Properties();
		p.put("enabled", "true");
		p.put("debug", "false");
		p.put("save_history", "true");
		p.put("save_state", "true");
		p.put("version", version);
		p.put("tasks", "");
		p.put("connections", "");
		p.put("startPointPosition", "100,100");
		p.put("endPointPosition", "300,300");
		p.put("log_enabled", "true");
		return p;
	}

	public void setSettings(Properties p) throws Exception {
		// Properties.clone is shallow, so the nested task and connection Vectors stay shared with
		// the caller's object; run's later edits to them (inserted link tasks, redirected start
		// connection) reach the caller too, which is why run undoes them at the end.
		settings = (Properties) p.clone();
	}

	public Properties getSettings() {
		// Stamps the current version before returning; the live settings object is returned, not a
		// copy.
		settings.put("version", version);
		return settings;
	}

	/**
	 * Acts only when info's "action" is "event" and always returns null; results go back through
	 * info ("new_job_id", "log_file", and "tracker" when "return_tracker" is "true").
	 */
	public Object run(Properties info) {
		String uid2 = Common.makeBoundary(3);
		Properties jobSettings = null;
		// The enabled check and the settings snapshot happen under the static lock, so concurrent
		// runs each copy a consistent settings object; a disabled job returns before any tracker
		// or file is created.
		synchronized (temp_job_lock) {
			if (!settings.getProperty("enabled", "true").equalsIgnoreCase("true"))
				return null;

			// When Common.V() is at least 10 and Task's task_bridge is present, settings are
			// replaced by what the bridge's readJobXMLObject returns; any failure is logged and
			// the previous settings are kept.
			if (Common.V() >= 10) {
				try {
					Task temp = new Task();
					if (temp.task_bridge != null) {
						settings = (Properties) temp.task_bridge.getClass().getDeclaredMethod("readJobXMLObject", Properties.class).invoke(temp.task_bridge, settings);
					}
				} catch (Exception e) {
					msg(e);
				}
			}
			// Shallow clone: jobSettings gets its own top-level keys, but the "tasks" and
			// "connections" Vectors are the same objects as in settings.
			jobSettings = (Properties) settings.clone();
		}
		Properties tracker = null;
		Vector taskList = null;
		// When set, the history XML is not written at closeout, so an empty run leaves no history
		// entry.
		boolean killTracker = false;
		// Maps a key to a Vector of GenericClient connections that tasks share through t.pools;
		// every client left in it is closed after the job ends.
		Properties pools = new Properties();
		try {
			if (info.getProperty("action", "").equals("event")) {
				if (info.containsKey("items")) {
					Vector items_tmp = (Vector) info.get("items");
					// Lists of 10000 items or more are used as passed in, so tasks working on them
					// change the caller's Vector; smaller lists are copied with Common.CLONE
					// first.
					if (items_tmp.size() < 10000) {
						info.put("items", Common.CLONE(items_tmp));
					}
				}
				String username = info.getProperty("trigger_name", "Plugin_to_run");
				String user_ip = null;
				// The event's restore_job flag moves into info and is removed from the event
				// Properties, so it is acted on once through info.
				if (info.containsKey("event")) {
					Properties event = (Properties) info.get("event");
					info.put("restore_job", event.getProperty("restore_job", "false"));
					if (event.containsKey("trigger_name") && !info.containsKey("trigger_name"))
						info.put("trigger_name", event.getProperty("trigger_name"));
					event.remove("restore_job");
				}

				Task t_msg = new Task(new Properties(), new Vector(), info, new Vector());
				t_msg.tracker = tracker;
				t_msg.msg("PREPARING SCHEDULE:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName"));
				Common.log("SERVER", 0, "PREPARING SCHEDULE:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName"));
				// A fresh name is made when scheduleName is blank or is exactly six characters
				// starting with "__", the shape of the "__" plus four-character placeholder set
				// below; "__AB12" is renamed, "__nightly" is kept.
				if (jobSettings.getProperty("scheduleName", "").trim().equals("") || (jobSettings.getProperty("scheduleName", "").trim().startsWith("__") && jobSettings.getProperty("scheduleName", "").trim().length() == 6)) {
					SimpleDateFormat sdf = new SimpleDateFormat("MMddyyHHmmssS");
					// get a new job ID
					Properties event = (Properties) info.get("event");
					// The job id comes from the event when it carries one, otherwise a
					// 20-character Common.makeBoundary value.
					jobSettings.put("new_job_id", event.getProperty("new_job_id", Common.makeBoundary(20)));
					try {
						jobSettings.put("scheduleName", event.getProperty("scheduleName", "__" + Common.makeBoundary(4)));
						if (info.containsKey("user_info")) {
							Properties user_info = (Properties) info.get("user_info");
							username = user_info.getProperty("user_name", "UNKNOWN_USERNAME");
							user_ip = user_info.getProperty("user_ip", "UNKNOWN_USER_IP");
						}
						// trying lock to protect two jobs getting same name
						// with millisecond timing
						synchronized (temp_job_lock) {
							// The format "MMddyyHHmmssS" ends in milliseconds, and holding the
							// JVM-wide lock while sleeping 1 ms means two runs for the same
							// username cannot format the same instant.
							Thread.sleep(1);
							jobSettings.put("scheduleName", "__" + username + "_" + sdf.format(new java.util.Date()));
						}
					} catch (Exception e) {
						Common.log("SERVER", 0, "QualaLor:event setup failed:" + e);
						Common.log("SERVER", 0, e);
						t_msg.msg("QualaLor:event setup failed:" + e);
						t_msg.msg(e);
						// The rethrow reaches the outer catch while tracker is still null, so only
						// an alert is queued and no status is set.
						throw e;
					}
					t_msg.msg("PREPARED SCHEDULE:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName"));
					Common.log("SERVER", 0, "PREPARED SCHEDULE:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName"));
					// job.XML is written when either save_state or save_history is "true"; both
					// default to true.
					if (jobSettings.getProperty("save_state", "true").equals("true") || jobSettings.getProperty("save_history", "true").equals("true")) {
						t_msg.msg("PREPARING EVENT DIR1:" + uid1 + ":" + uid2 + ":" + System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", ""));
						Common.log("SERVER", 0, "PREPARING EVENT DIR1:" + uid1 + ":" + uid2 + ":" + System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", ""));
						new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "")).mkdirs();
						if (Common.V() >= 10) {
							try {
								Task temp = new Task();
								String path = System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/" + "job.XML";
								byte[] b = null;
								// What gets written is the result of Common.CLONE2 on the bytes
								// from Common.CLONE1, not the jobSettings object itself.
								b = (byte[]) Common.CLONE1(jobSettings);
								Properties temp_settings = (Properties) Common.CLONE2(b);
								if (temp.task_bridge != null) {
									temp.task_bridge.getClass().getDeclaredMethod("writeXMLObject", new Class[] { String.class, Object.class, String.class }).invoke(temp.task_bridge, new Object[] { path, temp_settings, "tracker" });
								}
							} catch (Exception e) {
								msg(e);
							}
						} else {
							// Below level 10 the settings are written directly with
							// Common.writeXMLObject under the root name "tracker".
							Common.writeXMLObject(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/" + "job.XML", jobSettings, "tracker");
						}

					}
				}
				Vector connections = null;

				Vector pending_connections = new Vector();

				// runConnection adds each started runner to this Vector and removes it when the
				// runner ends; the wait loop in doTasks compares its size with the size at loop
				// start to know that all runners have finished.
				info.put("running_threads", new Vector());

				// Left null when jobSettings holds no Vector, for example the empty-string
				// default, which makes doTasks build a linear chain.
				if (jobSettings.get("connections") instanceof Vector)
					connections = (Vector) jobSettings.get("connections");

				if (info.getProperty("restore_job", "false").equals("true")) {
					new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/").mkdirs();
					// The file name uses new_job_id and falls back to new_job_id_run when that is
					// absent.
					File_S f = new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/" + jobSettings.getProperty("new_job_id", jobSettings.getProperty("new_job_id_run")) + ".XML");
					// "_new.XML" is the temporary name flushTrackerToDisk writes before moving the
					// file into place, so an id ending in "_new" (for example "abc_new" giving
					// "abc_new.XML") is treated as corrupt: wait 10 s, delete it and fail.
					if (f.getName().endsWith("_new.XML")) {
						msg("Corrupt XML resume file for job:" + f);
						Thread.sleep(10000);
						f.delete();
						throw new Exception("Corrupt XML resume file for job:" + f);
					}
					try {
						if (Common.V() >= 10) {
							try {
								Task temp = new Task();
								if (temp.task_bridge != null) {
									tracker = (Properties) temp.task_bridge.getClass().getDeclaredMethod("readJobXMLObject", File_S.class).invoke(temp.task_bridge, f);
								}
							} catch (Exception e) {
								msg(e);
							}
						} else {
							tracker = (Properties) Common.readXMLObject(f);
						}

					} catch (Exception e) {
						msg("Corrupt XML resume file for job:" + f + ":" + e);
						f.delete();
						throw e;
					}
					info.remove("restore_job");

					// From here the run uses the settings saved inside the tracker, not the
					// current snapshot, so it continues with the configuration it started with.
					jobSettings = (Properties) tracker.get("settings");
					// Clearing the flag lets doTasks start a fresh inprogress-file updater thread
					// for this resumed run; old errors are cleared so they do not turn the new
					// result into completed-errors.
					tracker.remove("file_time_updater_started");
					tracker.remove("errors");

					JobBroker.addRunningTask(tracker);
					taskList = (Vector) jobSettings.get("tasks");
					// FindCache tasks in read mode run synchronously here with an empty item list,
					// before any saved step is resumed.
					for (int x = 0; x < taskList.size(); x++) {
						Properties p = (Properties) taskList.elementAt(x);
						if (p.getProperty("type").equalsIgnoreCase("FindCache") && p.getProperty("cache_mode", "read").equalsIgnoreCase("read")) {
							Task t = new FindCacheTask(p, new Vector(), info, new Vector());
							t.tracker = tracker;
							t.run();
						}
					}
					// Taken out of the tracker here; doTasks stores it back under the tracker lock
					// on its next call.
					connections = (Vector) tracker.remove("connections");

					// Each activity still marked "active" was interrupted mid-task: it is marked
					// done and its own task is queued again through a success connection to the
					// saved connectionId, with the items it had received; finished activities are
					// not rerun.
					Vector active_items = (Vector) tracker.get("active_items");
					for (int x = 0; x < active_items.size(); x++) {
						Properties active_item = (Properties) active_items.elementAt(x);
						if (active_item.containsKey("items"))
							info.put("items", active_item.get("items"));
						if (!active_item.containsKey("items"))
							active_item.put("items", new Vector());
						if (!active_item.containsKey("newItems"))
							active_item.put("newItems", new Vector());
						if (active_item.getProperty("status").equals("active")) {
							active_item.put("status", "done");
							Vector new_connections = new Vector();
							Properties new_connection = new Properties();
							new_connections.addElement(new_connection);
							new_connection.put("type", "success");
							new_connection.put("connectionID", active_item.getProperty("connectionId"));
							// With waitThreads false doTasks only flushes the tracker and queues
							// the connection into pending_connections; nothing runs until the
							// waiting doTasks call after this branch.
							doTasks(new_connections, taskList, tracker, (Vector) active_item.get("items"), info, new Vector(), new Date(), false, pending_connections, 500, pools, true);
						}
					}
				} else {
					// New-run path: the tracker id comes from new_job_id_run when present,
					// otherwise a 20-character Common.makeBoundary value.
					tracker = new Properties();
					if (jobSettings.containsKey("new_job_id_run"))
						tracker.put("id", jobSettings.getProperty("new_job_id_run"));
					else
						tracker.put("id", Common.makeBoundary(20));

					// Job logs go under logs/jobs/ beside the canonical form of the path
					// Common.all_but_last gives for the log-location system property; the
					// directory is created before any name is resolved.
					String job_log_path = new File_S(Common.all_but_last(System.getProperty("branevik.log_location", "./"))).getCanonicalFile().getPath() + "/logs/jobs/";
					File_S logFiles = new File_S(job_log_path);
					logFiles.mkdirs();
					// Name template precedence: info's job_log_name (default
					// "{scheduleName}_{id}.log"), then a non-null value from the bridge's
					// SG("job_log_name"), then jobSettings' job_log_name, which overrides both.
					String job_log_name = info.getProperty("job_log_name", "{scheduleName}_{id}.log");

					// get a job_log_name from the server settings if available
					if (Common.V() >= 10) {
						try {
							String tmp_name = null;
							Task temp = new Task();
							if (temp.task_bridge != null) {
								tmp_name = (String) temp.task_bridge.getClass().getDeclaredMethod("SG", String.class).invoke(temp.task_bridge, "job_log_name");
							}
							if (tmp_name != null)
								job_log_name = tmp_name;
						} catch (Exception e) {
							msg(e);
						}
					}
					job_log_name = jobSettings.getProperty("job_log_name", job_log_name);

					job_log_name = Common.replace_str(job_log_name, "{scheduleName}", Common.safe_filename_characters(jobSettings.getProperty("scheduleName", "job")));
					job_log_name = Common.replace_str(job_log_name, "{schedul_name}", Common.safe_filename_characters(jobSettings.getProperty("scheduleName", "job")));
					job_log_name = Common.replace_str(job_log_name, "{name}", Common.safe_filename_characters(jobSettings.getProperty("scheduleName", "job")));
					job_log_name = Common.replace_str(job_log_name, "{id}", tracker.getProperty("id"));

					Task tt = new Task(new Properties(), new Vector(), info, new Vector());
					if (tt.task_bridge != null) {
						// Remaining variables are resolved by the bridge's
						// change_vars_to_values_static, then any date placeholders in {} are
						// filled from the current time.
						job_log_name = "" + tt.task_bridge.getClass().getDeclaredMethod("change_vars_to_values_static", new Class[] { String.class, Properties.class, Properties.class }).invoke(tt.task_bridge, new Object[] { job_log_name, null, null });
					}

					Variables vars = new Variables();
					vars.setDate(new java.util.Date());
					job_log_name = vars.replace_vars_line_date(job_log_name, new Properties(), "{", "}");

					// Creates the folder when the resolved name includes a subfolder: "sub/x.log"
					// leaves a parent ending in "sub/", not in job_log_path, so that folder is
					// made; a plain "x.log" needs nothing.
					if (!Common.all_but_last(job_log_path + Common.dots(job_log_name)).endsWith(job_log_path)) {
						new File_S(Common.all_but_last(job_log_path + Common.dots(job_log_name))).mkdirs();
					}

					tracker.put("log_file", job_log_path + Common.dots(job_log_name));
					info.put("log_file", tracker.getProperty("log_file"));

					tracker.put("scheduleName", jobSettings.getProperty("scheduleName", ""));
					tracker.put("status", "running");
					// The tracker keeps a reference to jobSettings; doTasks, flushTrackerToDisk
					// and a later restore all read the job settings from here.
					tracker.put("settings", jobSettings);
					tracker.put("active_items", new Vector());

					////////////////// link after start task requested
					tracker.put("start", System.currentTimeMillis() + "");
					taskList = (Vector) jobSettings.get("tasks");
					// link_after_start inserts a Link task at index 0 whose success and failure
					// both lead to the old first task's connectionID, or to "EndPoint" when the
					// list is empty.
					if (!jobSettings.getProperty("link_after_start", "").trim().equals("")) {
						String first_task_connection_id = "EndPoint";
						if (taskList.size() > 0) {
							Properties first_task = (Properties) taskList.get(0);
							first_task_connection_id = first_task.getProperty("connectionID", "EndPoint");
						}
						Properties task = create_start_end_task(true, jobSettings.getProperty("link_after_start", "").trim(), first_task_connection_id, jobSettings.getProperty("startPointPosition", "0,0"));
						// taskList is the Vector shared with settings, so this insertion is
						// visible there until run removes it after the job.
						taskList.add(0, task);
						// connections can be null here; doTasks then chains the list starting at
						// the added task. Only the first "start" connection is redirected.
						for (int x = 0; connections != null && x < connections.size(); x++) {
							Properties p = (Properties) connections.get(x);
							if (p.getProperty("type", "").trim().equals("start")) {
								p.put("connectionID", task.getProperty("connectionID", ""));
								break;
							}
						}
					}
					// The appended before-end Link task points at "EndPoint"; its connections
					// carry link_before_end_true, so runConnection does not redirect them back
					// onto this same task.
					if (!jobSettings.getProperty("link_before_end", "").trim().equals("")) {
						// add one more task to the end
						Properties task = create_start_end_task(false, jobSettings.getProperty("link_before_end", "").trim(), "EndPoint", jobSettings.getProperty("endPointPosition", "0,0"));
						taskList.add(task);
					}
					////////////////////////////////////////////////////
					tracker.remove("file_time_updater_started");
					// Registered with JobBroker before any task starts; the closeout removes it
					// again.
					JobBroker.addRunningTask(tracker);
					Vector items = (Vector) info.get("items");

					tt.tracker = tracker;
					// The START marker includes the resolved {hostname} so runs on different hosts
					// can be told apart in the job log.
					tt.msg("START:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName", "") + ":" + tt.replace_vars("{hostname}", tt.items, tt.info));
					if ((info.containsKey("user_info") && info.get("user_info") != null) && (info.get("user_info") instanceof Properties) && !((Properties) info.get("user_info")).getProperty("user_name", "").equals(""))
						tt.msg("|EVENT: " + info.getProperty("event_name", "") + " |Type : " + info.getProperty("event_type", "") + " |User name : " + ((Properties) info.get("user_info")).getProperty("user_name", "") + " |");

					tt.msg("QualaLor items size=" + items.size());

					// early tasks don't have a fake item to work off of. Make
					if (items.size() == 1) {
						// one up
						Properties p = (Properties) items.elementAt(0);
						if (!p.containsKey("url"))
							p.put("url", "virtual://nothing");
					}

					Vector threads = new Vector();

					// Queues the start connection only; when connections is null doTasks first
					// builds a start connection and a chain through the tasks in list order.
					doTasks(connections, taskList, tracker, items, info, threads, new Date(), false, pending_connections, 500, pools, true);
				}

				if (info.containsKey("user_info")) {
					Properties user_info = (Properties) info.get("user_info");
					// A restored tracker keeps the user log path it already has; otherwise the
					// path is user_log_path followed by user_log_file.
					if (!tracker.containsKey("user_log_path"))
						tracker.put("user_log_path", user_info.getProperty("user_log_path") + user_info.getProperty("user_log_file"));
				}

				info.put("new_job_id", tracker.getProperty("id"));

				//////////////////////////////////////////////
				boolean job_statistics_enabled = false;
				Task temp = new Task();
				if (temp.task_bridge != null) {
					job_statistics_enabled = ("" + temp.task_bridge.getClass().getDeclaredMethod("BG", String.class).invoke(temp.task_bridge, new Object[] { "job_statistics_enabled" })).equals("true");
				}
				if (tracker != null && Common.V() >= 9 && job_statistics_enabled) {
					long rid = 0;
					if (temp.task_bridge != null) {
						rid = Long.parseLong(temp.task_bridge.getClass().getDeclaredMethod("add_login_stat", String.class, String.class, String.class).invoke(temp.task_bridge, new Object[] { (username != null ? "Event:" + username : "Schedule"), user_ip == null ? "127.0.0.2" : user_ip, tracker.getProperty("id") + "_" + jobSettings.getProperty("scheduleName") }) + "");
					}
					tracker.put("SESSION_RID", rid + "");
				}
				///////////////////////////////////////////////

				doTasks(connections, taskList, tracker, null, info, new Vector(), new Date(), true, pending_connections, 500, pools, true);
				if (tracker.getProperty("status", "").equals("running"))
					tracker.put("status", "completed");
			}
		} catch (Exception e) {
			// An empty-find failure on a job with tasks discards the history when at most one Find
			// task has run: findCount "1" sets killTracker, "2" keeps the history.
			if ((e + "").indexOf("No stable items were found.") >= 0 || (e + "").indexOf("No items were found.") >= 0) {
				if (taskList != null && taskList.size() > 0) {
					if (Integer.parseInt(info.getProperty("findCount", "0")) <= 1) {
						killTracker = true;
					}
				}
			}
			Properties alert = new Properties();
			// Queued only when a global alerts_queue exists; the "pluginMessage_" prefix matches
			// the one jobErrorAlert uses.
			alert.put("msg", "pluginMessage_" + e);
			if (Common.System2.get("alerts_queue") != null)
				((Vector) Common.System2.get("alerts_queue")).addElement(alert);
			// A cancelled job stays cancelled; any other status becomes "error".
			if (tracker != null && !tracker.getProperty("status", "").equalsIgnoreCase("cancelled")) {
				tracker.put("status", "error");
			}
			msg(e);
		}

		/////////////////////

		Enumeration keys = pools.keys();
		// Runs after success and failure alike; close and logout are tried separately with errors
		// ignored, so one failing client does not stop the others from being released.
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			Vector pool = (Vector) pools.remove(key);
			while (pool.size() > 0) {
				GenericClient c = (GenericClient) pool.remove(0);
				try {
					c.close();
				} catch (Exception e) {
				}
				try {
					c.logout();
				} catch (Exception e) {
				}
			}
		}

		// restore start/end state of original task settings
		if (!jobSettings.getProperty("link_after_start", "").trim().equals("") && taskList != null && taskList.size() > 0) {
			Properties first_task = (Properties) taskList.get(0);
			String real_first_task_connection_id = "";
			if (first_task.getProperty("name", "").equals("!!!Link after start task!!!")) {
				Vector first_task_connections = (Vector) first_task.get("connections");
				if (first_task_connections != null) {
					for (int x = 0; x < first_task_connections.size(); x++) {
						Properties p = (Properties) first_task_connections.get(x);
						if (p.getProperty("type", "").trim().equals("success")) {
							real_first_task_connection_id = p.getProperty("connectionID", "");
							break;
						}
					}
				}
				if (!real_first_task_connection_id.equals("")) {
					Vector connections = new Vector();
					if (jobSettings.get("connections") instanceof Vector)
						connections = (Vector) jobSettings.get("connections");
					for (int x = 0; x < connections.size(); x++) {
						Properties p = (Properties) connections.get(x);
						if (p.getProperty("type", "").trim().equals("start")) {
							p.put("connectionID", real_first_task_connection_id);
							break;
						}
					}
					taskList.remove(0);
				}
			}
		}
		// Removes the first task named as the before-end link; the name check is trimmed and
		// case-insensitive, matching how runConnection finds it.
		if (!jobSettings.getProperty("link_before_end", "").trim().equals("") && taskList != null) {
			for (int x = 0; x < taskList.size(); x++) {
				Properties before_end_task = (Properties) taskList.elementAt(x);
				if (before_end_task.getProperty("name", "").trim().equalsIgnoreCase("!!!Link before end task!!!")) {
					taskList.remove(x);
					break;
				}
			}
		}

		///////////////////////

		try {
			if (tracker != null && info.getProperty("return_tracker", "false").equals("true"))
				info.put("tracker", tracker);

			//If we have job being polled then we don't need to process tracker further
			if(tracker != null && tracker.getProperty("status", "").equals("polling"))
				killTracker = true;

			// Any non-empty errors Vector turns the status into "completed-errors", replacing
			// whatever status the tracker held.
			if (tracker != null && !killTracker) {
				Vector errors = (Vector) tracker.get("errors");
				if (errors != null && errors.size() > 0) {
					tracker.put("status", "completed-errors");
				}
				if (taskList != null && taskList.size() > 0) {
					// The errors Vector is searched through its string form, so a "No stable items
					// were found." error from any task counts.
					if (("" + errors).indexOf("No stable items were found.") >= 0) {
						if (Integer.parseInt(info.getProperty("findCount", "0")) <= 1) {
							killTracker = true;
						}
					}
				}
			}
		} catch (Exception e) {
			msg(e);
			Common.log("SERVER", 1, "JOB CLOSEOUT STATUS EVALUATION FAILURE");
			Common.log("SERVER", 1, e);
		}

		try {
			// Cleanup happens only for a named schedule; the inprogress files are deleted when
			// state or history saving is on, then the schedule folder itself is deleted through
			// File_S.
			if (!jobSettings.getProperty("scheduleName", "").equals("")) {
				if (tracker != null && (jobSettings.getProperty("save_state", "true").equals("true") || jobSettings.getProperty("save_history", "true").equals("true"))) {
					Task t_msg = new Task(new Properties(), new Vector(), info, new Vector());
					t_msg.tracker = tracker;

					synchronized (tracker) {
						// final_status, when set, replaces the status; flushTrackerToDisk also
						// stops writing once final_status is non-empty.
						if (!tracker.getProperty("final_status", "").equals(""))
							tracker.put("status", tracker.getProperty("final_status"));

						t_msg.msg("PREPARING EVENT DIR2:" + System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", ""));
						Common.log("SERVER", 0, "PREPARING EVENT DIR2:" + System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", ""));
						new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/").mkdirs();

						// Both the live file and any leftover temporary "_new" file are deleted,
						// so a later restore cannot pick this job up; the updater thread stops
						// once the live file is gone.
						new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + ".XML").delete();
						new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML").delete();
					}
				}
				new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/").delete();

			}
		} catch (Exception e) {
			msg(e);
			Common.log("SERVER", 1, "JOB INPROGRESS CLEANUP FAILURE");
			Common.log("SERVER", 1, e);
		}

		try {
			if (tracker != null) {
				boolean override_save = false;
				// override_save makes a run that ended in "completed-errors" keep its history.
				if (jobSettings.getProperty("save_history", "true").equalsIgnoreCase("true") && tracker.getProperty("status", "").equalsIgnoreCase("completed-errors")) {
					override_save = true;
				}

				tracker.put("end", System.currentTimeMillis() + "");

				// With history off, closeout pauses 3 s before the tracker is removed from
				// JobBroker.
				if (jobSettings.getProperty("save_history", "true").equals("false") && !override_save)
					Thread.sleep(3000);

				JobBroker.removeRunningTask(tracker);

				SimpleDateFormat yyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
				// History file name: tracker id, an underscore, a yyMMddHHmmss timestamp and
				// ".XML"; id "X1" gives "X1_" plus twelve digits, inside the schedule folder.
				String history_obj_path = System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/" + tracker.getProperty("id") + "_" + yyMMddHHmmss.format(new java.util.Date()) + ".XML";
				tracker.put("history_obj_path", history_obj_path);
				if (!killTracker && (jobSettings.getProperty("save_history", "true").equalsIgnoreCase("true") || override_save)) {
					new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/").mkdirs();
					if (Common.V() >= 10) {
						try {
							Task temp = new Task();
							byte[] b = null;
							b = (byte[]) Common.CLONE1(tracker);
							Properties temp_tracker = (Properties) Common.CLONE2(b);

							if (temp.task_bridge != null) {
								// This bridge call passes a fourth argument, "true", unlike the
								// job.XML and inprogress writes.
								temp.task_bridge.getClass().getDeclaredMethod("writeXMLObject", new Class[] { String.class, Object.class, String.class, String.class }).invoke(temp.task_bridge, new Object[] { history_obj_path, temp_tracker, "tracker", "true" });
							}
						} catch (Exception e) {
							msg(e);
						}
					} else {
						Common.writeXMLObject(history_obj_path, tracker, "tracker");
					}
				}

				try {
					Task temp = new Task();
					if (temp.task_bridge != null) {
						// The job cache is updated with the summary from
						// JobFilesHandler.makeSummaryJob whether or not the history file was
						// written; failures are only logged.
						temp.task_bridge.getClass().getDeclaredMethod("updateSpecificJobCache", new Class[] { Properties.class, String.class, String.class }).invoke(temp.task_bridge, new Object[] { JobFilesHandler.makeSummaryJob(new File_S(history_obj_path), tracker, tracker.getProperty("id")), new File_S(history_obj_path).getPath(), "true" });
					}
				} catch (Exception e) {
					msg(e);
				}
			}
		} catch (Exception e) {
			msg(e);
			Common.log("SERVER", 1, "JOB CLOSEOUT FAILURE");
			Common.log("SERVER", 1, e);
		}

		try {
			boolean job_statistics_enabled = false;
			Task temp = new Task();
			if (temp.task_bridge != null) {
				job_statistics_enabled = ("" + temp.task_bridge.getClass().getDeclaredMethod("BG", String.class).invoke(temp.task_bridge, new Object[] { "job_statistics_enabled" })).equals("true");
			}
			if (temp.task_bridge != null && tracker != null && Common.V() >= 9 && job_statistics_enabled) {
				temp.task_bridge.getClass().getDeclaredMethod("stats_update_sessions", String.class).invoke(temp.task_bridge, new Object[] { tracker.getProperty("SESSION_RID") });
			}
		} catch (Exception e) {
			// Reflective invoke wraps a thrown error in an exception whose cause is the real one,
			// so the cause is logged first.
			if (e.getCause() != null)
				msg(e.getCause());
			msg(e);
		}
		return null;
	}

	/**
	 * With waitThreads false it only prepares connections and queues one pending entry; with
	 * waitThreads true it is the scheduler loop that turns pending entries into worker threads and
	 * waits for them, exiting after readyToExitMax idle passes of about 10 ms each.
	 */
	public void doTasks(Vector connections, final Vector taskList, final Properties tracker, final Vector items_original, final Properties info, Vector threads, final Date startDate, boolean waitThreads, Vector pending_connections, final int readyToExitMax, final Properties pools, final boolean block_canceling) throws Exception {
		// Requires run to have put "running_threads" into info and the tracker to hold
		// "active_items"; both are read before any null check.
		Vector running_threads = (Vector) info.get("running_threads");
		Vector active_items = (Vector) tracker.get("active_items");
		final Properties jobSettings = (tracker != null && tracker.get("settings") != null) ? (Properties) tracker.get("settings") : settings;
		// Normalizes jumpCount to an integer string, "0" when absent; runConnection aborts past
		// 500000 jumps.
		info.put("jumpCount", Integer.parseInt(info.getProperty("jumpCount", "0")) + "");
		if (!waitThreads) {
			// Builds a linear chain: with tasks A and B, start goes to id1, A gets id1 with a
			// success to id2, B gets id2 with a success to id3; no task has id3, so runConnection
			// reports that the next id wasn't found and the branch ends.
			if (connections == null) { // start them all going
				Vector v = new Vector();
				Properties pp = new Properties();
				pp.put("type", "start");
				String last_id = Common.makeBoundary(11);
				pp.put("connectionID", last_id);
				v.addElement(pp);
				// Saved into jobSettings so a restore and later calls see the same generated
				// chain.
				jobSettings.put("connections", v);
				connections = v;
				Properties id_lookup = new Properties();
				for (int x = 0; x < taskList.size(); x++) {
					Properties p = (Properties) taskList.elementAt(x);
					p.put("connectionID", last_id);
					// Each task needs a name here; names are stored upper-cased so fail_jump
					// matching below ignores case.
					id_lookup.put(p.getProperty("name").toUpperCase(), last_id);
					v = new Vector();
					pp = new Properties();
					pp.put("type", "success");
					last_id = Common.makeBoundary(11);
					pp.put("connectionID", last_id);
					v.addElement(pp);
					p.put("connections", v);
				}
				// Second pass, once every id is known: a task's fail_jump name becomes a failure
				// connection to that task, and the key is removed so a rebuild does not add it
				// twice.
				for (int x = 0; x < taskList.size(); x++) {
					Properties p = (Properties) taskList.elementAt(x);
					if (!p.getProperty("fail_jump", "").trim().equals("")) {
						String fail_jump = p.getProperty("fail_jump", "").trim();
						p.remove("fail_jump");
						Vector connections2 = (Vector) p.get("connections");
						pp = new Properties();
						pp.put("type", "failure");
						pp.put("connectionID", id_lookup.getProperty(fail_jump.toUpperCase()));
						connections2.addElement(pp);
					}
				}
			}

			// Under the tracker lock: store the connections, flush state to disk, and start the
			// updater thread once per tracker, guarded by file_time_updater_started.
			synchronized (tracker) {
				if (connections != null)
					tracker.put("connections", connections);
				flushTrackerToDisk(tracker);
				if (tracker.getProperty("file_time_updater_started", "false").equals("false")) {
					tracker.put("file_time_updater_started", "true");
					if (jobSettings.getProperty("save_state", "true").equals("true")) {
						// The updater touches the inprogress file's modification time every second
						// while it exists and shows its size in the thread name; once the file is
						// gone it checks every 100 ms and exits after 10 checks in a row without
						// it, about one second.
						Worker.startWorker(new Runnable() {
							public void run() {
								new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/").mkdirs();
								File_S f = new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/" + tracker.getProperty("id") + ".XML");
								int loops = 0;
								while (loops++ < 10) {
									while (f.exists()) {
										loops = 0;
										f.setLastModified(System.currentTimeMillis());
										try {
											Thread.sleep(1000);
										} catch (Exception e2) {
										}
										Thread.currentThread().setName(jobSettings.getProperty("scheduleName") + " /inprogress/" + tracker.getProperty("id") + ".XML updater:" + Common.format_bytes_short(f.length()));
									}
									try {
										Thread.sleep(100);
									} catch (Exception e2) {
									}
								}
							}
						}, jobSettings.getProperty("scheduleName") + " /inprogress/" + tracker.getProperty("id") + ".XML updater");
					}
				}
			}

			// A pending entry pairs the connections to follow with the item Vector the next tasks
			// receive; no "activity" key is set, so no next_id is recorded for this step.
			Properties p = new Properties();
			p.put("connections2", connections);
			p.put("new_items", items_original);
			pending_connections.addElement(p);

		} else if (waitThreads) {
			long hours = 0;
			long minutes = 0;
			long seconds = 0;
			long job_milliseconds = 0;
			long task_milliseconds = 0;
			long start_time = System.currentTimeMillis();
			// job level max runtime
			try {
				// Blank limits become "00" so parseLong succeeds; a non-numeric value jumps to the
				// catch and leaves job_milliseconds at 0, meaning no limit.
				if (jobSettings.getProperty("max_runtime_hours", "0").trim().equals(""))
					jobSettings.put("max_runtime_hours", "00");
				if (jobSettings.getProperty("max_runtime_minutes", "0").trim().equals(""))
					jobSettings.put("max_runtime_minutes", "00");
				hours = Long.parseLong(jobSettings.getProperty("max_runtime_hours", "0"));
				minutes = Long.parseLong(jobSettings.getProperty("max_runtime_minutes", "0"));
				// handles startup global setting level max runtime
				if (hours == 0 && minutes == 0 && (!info.getProperty("job_max_runtime_hours", "").equals("") || !info.getProperty("job_max_runtime_minutes", "").equals(""))) {
					if (info.getProperty("job_max_runtime_hours", "").equals(""))
						info.put("job_max_runtime_hours", "00");
					if (info.getProperty("job_max_runtime_minutes", "").equals(""))
						info.put("job_max_runtime_minutes", "00");
					hours = Long.parseLong(info.getProperty("job_max_runtime_hours", "0"));
					minutes = Long.parseLong(info.getProperty("job_max_runtime_minutes", "0"));
				}
				// Negative minutes mean seconds: hours 1 and minutes "-30" give 3,600,000 + 30,000
				// = 3,630,000 ms.
				if (minutes < 0) {
					seconds = minutes * -1;
					minutes = 0;
				}
				job_milliseconds = (1000 * seconds) + (1000 * 3600 * hours) + (1000 * 60 * minutes);
				// task level max runtime
				if (!info.getProperty("task_max_runtime_hours", "").equals("") || !info.getProperty("task_max_runtime_minutes", "").equals("")) {
					long task_hours = 0;
					long task_minutes = 0;
					long task_seconds = 0;
					if (info.getProperty("task_max_runtime_hours", "").equals(""))
						info.put("task_max_runtime_hours", "00");
					if (info.getProperty("task_max_runtime_minutes", "").equals(""))
						info.put("task_max_runtime_minutes", "00");
					task_hours = Long.parseLong(info.getProperty("task_max_runtime_hours", "0"));
					task_minutes = Long.parseLong(info.getProperty("task_max_runtime_minutes", "0"));
					if (task_minutes < 0) {
						task_seconds = task_minutes * -1;
						task_minutes = 0;
					}
					task_milliseconds = (1000 * task_seconds) + (1000 * 3600 * task_hours) + (1000 * 60 * task_minutes);
				}
			} catch (Exception e) {
				msg(e);
			}

			int readyToExit = 0;
			int start_running_threads_size = running_threads.size();

			String original_name = Thread.currentThread().getName();
			// With readyToExitMax 500 and a 10 ms sleep, an idle job waits about 5 s before
			// leaving through the counter; the check below can leave sooner.
			while (!tracker.getProperty("status", "").equalsIgnoreCase("cancelled") && (threads.size() > 0 || pending_connections.size() > 0 || readyToExit < readyToExitMax)) {
				// Fires once: job_milliseconds is zeroed after cancelling, and the "cancelled"
				// status ends the loop on its next test.
				if (job_milliseconds > 0 && System.currentTimeMillis() - start_time > job_milliseconds) {
					Task t = new Task(new Properties(), new Vector(), info, new Vector());
					t.tracker = tracker;
					t.msg("Job runtime reached! Canceling job. " + Common.format_time_pretty(job_milliseconds / 1000));
					job_milliseconds = 0;
					tracker.put("status", "cancelled");
					jobErrorAlert("Job runtime reached! Canceling job. " + Common.format_time_pretty(job_milliseconds / 1000), tracker);
				}
				// Leaves at once when every runner started since the loop began has finished and
				// nothing is queued or registered.
				if (running_threads.size() == start_running_threads_size && pending_connections.size() == 0 && threads.size() == 0) {
					break;
				}
				if (pending_connections.size() > 0) {
					// Each entry's tracker flush and jumpCount increment happen under the tracker
					// lock, because task threads flush the same tracker.
					while (pending_connections.size() > 0) {
						Properties p = (Properties) pending_connections.remove(0);
						msg("Processing next Job step:" + info.getProperty("jumpCount", "0"));

						Properties activity = (Properties) p.get("activity");

						Vector nextConnections = (Vector) p.remove("connections2");
						Vector new_items = (Vector) p.remove("new_items");

						synchronized (tracker) {
							if (connections != null)
								tracker.put("connections", connections);

							flushTrackerToDisk(tracker);

							info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0")) + 1) + "");
						}
						for (int x = 0; x < nextConnections.size(); x++) {
							// The first connection gets the original Vector and later ones shallow
							// clones, so branches can add or remove items independently while item
							// Properties stay shared.
							Vector items = x > 0 ? (Vector) new_items.clone() : new_items;
							Properties connection = (Properties) nextConnections.elementAt(x);
							// Only success and start connections run here; runConnection has
							// already turned the failure routes it wants followed into success
							// connections.
							if (connection.getProperty("type").equals("success") || connection.getProperty("type").equals("start")) {
								if (activity != null) {
									activity.put("next_id", activity.getProperty("next_id") + "," + connection.getProperty("connectionID"));
								}
								// Returns once the worker has registered its task in threads or
								// ended, so this loop never sees an idle moment between a dequeued
								// connection and its task.
								runConnection(items, info, threads, taskList, connection.getProperty("connectionID"), active_items, tracker, this, startDate, pending_connections, pools, running_threads);
							}
						}
					}
				} else {
					boolean break_now = false;
					// check if there are no active threads
					for (int xx = threads.size() - 1; xx >= 0; xx--) {
						Task t_temp = null;
						try {
							t_temp = (Task) threads.elementAt(xx);
						} catch (Exception e) {
						}
						// alive is set to "false" in the runner's finally block, so finished tasks
						// drop out of threads here.
						if (t_temp.task_thread_status != null && t_temp.task_thread_status.getProperty("alive", "").equals("false")) {
							threads.removeElementAt(xx);
						} else if (task_milliseconds > 0 && (System.currentTimeMillis() - Long.parseLong(t_temp.activity.getProperty("started_time", System.currentTimeMillis() + ""))) > task_milliseconds) {
							Task t = new Task(new Properties(), new Vector(), info, new Vector());
							t.tracker = tracker;
							t.msg("Job task runtime reached! Canceling job. " + Common.format_time_pretty(task_milliseconds / 1000));
							task_milliseconds = 0;
							tracker.put("status", "cancelled");
							jobErrorAlert("Job task runtime reached! Canceling job. " + Common.format_time_pretty(task_milliseconds / 1000), tracker);
						}

						// Set on every task still listed, every pass.
						t_temp.waitingForExit = true;
						// On cancel, a task still running (alive not yet set) gets its thread,
						// stored by runConnection, interrupted.
						if (t_temp.task_thread_status != null && t_temp.tracker.getProperty("status", "").equalsIgnoreCase("cancelled") && t_temp.task_thread_status.getProperty("alive", "").equals("")) {
							Thread task_thread = (Thread) t_temp.task_thread_status.get("thread");
							if (task_thread != null)
								task_thread.interrupt();

						}
						// Every call from run passes block_canceling true, so there this break
						// never happens.
						if (t_temp.task_thread_status != null && t_temp.tracker.getProperty("status", "").equalsIgnoreCase("canceling") && t_temp.task_thread_status.getProperty("alive", "").equals("") && !block_canceling) {
							break_now = true;
						}
					}
					if (break_now) {
						break;
					}
					// Counts only idle passes; any queued or running work resets it.
					if (threads.size() == 0 && pending_connections.size() == 0) {
						readyToExit++;
					} else {
						readyToExit = 0;
					}
				}

				Thread.sleep(10);
				Thread.currentThread().setName(original_name + ":status=" + tracker.getProperty("status", "") + ", threads=" + threads.size() + ", pending_connections=" + pending_connections.size() + ", readyToExit=" + readyToExit);
			}

			Task t = new Task(new Properties(), new Vector(), info, new Vector());
			t.tracker = tracker;
			// Logged through a throwaway Task so the STOP marker lands in the job log with the
			// tracker attached.
			t.msg("STOP:" + uid1 + ":" + jobSettings.getProperty("scheduleName"));
			Thread.currentThread().setName(original_name);
		}
	}

	/**
	 * Writes the tracker to inprogress/<id>_new.XML and then moves it over <id>.XML, all under the
	 * tracker lock so concurrent task threads write whole snapshots one at a time; nothing is
	 * written when save_state isn't "true" or final_status is set.
	 */
	public void flushTrackerToDisk(Properties tracker) throws Exception {
		synchronized (tracker) {
			final Properties jobSettings = (tracker != null && tracker.get("settings") != null) ? (Properties) tracker.get("settings") : settings;
			if (jobSettings.getProperty("save_state", "true").equals("true") && tracker.getProperty("final_status", "").equals("")) {
				new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/").mkdirs();
				if (Common.V() >= 10) {
					try {
						Task temp = new Task();
						byte[] b = null;
						b = (byte[]) Common.CLONE1(tracker);
						Properties temp_tracker = (Properties) Common.CLONE2(b);

						String path = System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML";
						if (temp.task_bridge != null) {
							temp.task_bridge.getClass().getDeclaredMethod("writeXMLObject", new Class[] { String.class, Object.class, String.class }).invoke(temp.task_bridge, new Object[] { path, temp_tracker, "tracker" });
						}
					} catch (Exception e) {
						msg(e);
					}
				} else {
					Common.writeXMLObject(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML", tracker, "tracker");
				}
				if (!tracker.getProperty("final_status", "").equals("")) {
					new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML").delete();
				} else {
					File_S live_file = new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + ".XML");
					File_S new_file = new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML");
					// An atomic move is tried first; when it is not supported a plain replacing
					// move is used, and only if that fails too is the live file deleted and the
					// new one renamed, which briefly leaves no live file.
					try {
						// do an atomic replace
						Files.move(new_file.toPath(), live_file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					} catch (Exception e1) {
						try {
							Files.move(new_file.toPath(), live_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						} catch (Exception e2) {
							msg(e2);
							live_file.delete();
							new_file.renameTo(live_file);
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the line to the bridge's runPluginMessageAlert prefixed with "pluginMessage_" and the
	 * schedule name, passing the job settings; failures are only logged.
	 */
	public void jobErrorAlert(String line, Properties tracker) {
		try {
			final Properties jobSettings = (tracker != null && tracker.get("settings") != null) ? (Properties) tracker.get("settings") : settings;
			Task t = new Task();
			if (t.task_bridge != null) {
				t.task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert", new Class[] { String.class, Properties.class }).invoke(t.task_bridge, new Object[] { "pluginMessage_" + jobSettings.getProperty("scheduleName") + ":" + line, jobSettings });
			}
		} catch (Exception e) {
			msg(e);
		}

	}

	/**
	 * Starts a worker for the task at nextId and blocks until that worker signals through
	 * added_task, either after listing its task in threads or in its finally block, so the
	 * scheduler always sees the new work before this method returns.
	 */
	public void runConnection(final Vector items, final Properties info, Vector threads, final Vector tasks, final String nextId, final Vector active_items, final Properties tracker, final Start thisObj, final Date startDate, final Vector pending_connections, final Properties pools, final Vector running_threads) throws Exception {
		final Vector added_task = new Vector();
		final Properties jobSettings = (tracker != null && tracker.get("settings") != null) ? (Properties) tracker.get("settings") : settings;
		Runnable runner = new Runnable() {
			public void run() {
				Task t = null;
				boolean making = false;
				try {
					Properties p = null;
					// The first task whose trimmed connectionID equals nextId wins; later
					// duplicates are never run.
					for (int x = 0; x < tasks.size(); x++) {
						Properties p_temp = (Properties) tasks.elementAt(x);
						if (p_temp.getProperty("connectionID", "").trim().equals(nextId)) {
							p = p_temp;
							break;
						}
					}
					// An unknown id ends this branch with only a debug message and queues nothing;
					// "undefined" is reported like a blank id.
					if (p == null) {
						String next_id = (nextId == null ? "" : nextId);
						if (next_id.equals("undefined")) {
							next_id = "";
						}
						msg("Next ID wasn't found." + (next_id.equals("") ? "" : " Exiting thread:" + nextId));
						return;
					}

					if (Integer.parseInt(info.getProperty("jumpCount", "0")) > 500000)
						throw new Exception("Task is looping!  Maximum jump count of 500,000 reached.");

					msg("Running task type=" + p.getProperty("type") + "name=" + p.getProperty("name", "") + " items=" + items.size() + " jumps=" + info.getProperty("jumpCount", "0"));
					Thread.currentThread().setName("Job task:" + jobSettings.getProperty("scheduleName", "") + ":" + tracker.getProperty("id") + ":" + "type=" + p.getProperty("type") + "name=" + p.getProperty("name", "") + " items=" + items.size() + " jumps=" + info.getProperty("jumpCount", "0"));

					// making stays true only while the Task object is built, so a failure there is
					// recorded as a task error in the catch below.
					making = true;
					// Type matching ignores case; an unknown type leaves t null, so nothing is
					// added to threads, no connection is queued and the branch ends.
					if (p.getProperty("type").equalsIgnoreCase("Rename"))
						t = new RenameTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Move"))
						t = new MoveTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Copy"))
						t = new CopyTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Execute"))
						t = new ExecuteTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Delete"))
						t = new DeleteTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Exclude"))
						t = new ExcludeTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Wait"))
						t = new WaitTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Jump"))
						t = new JumpTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Link"))
						t = new LinkTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Breakpoint"))
						t = new BreakpointTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Email"))
						t = new EmailTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Preview"))
						t = new PreviewTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("As2"))
						t = new As2Task(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Pgp"))
						t = new PgpTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("PopImap"))
						t = new PopImapTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("MakeDirectory"))
						t = new MakeDirectoryTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("SQL"))
						t = new SQLTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("FileParser"))
						t = new FileParserTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Http"))
						t = new HttpTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Tunnel"))
						t = new TunnelTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("WriteFile"))
						t = new WriteFileTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Unzip"))
						t = new UnzipTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Zip"))
						t = new ZipTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("UsersList"))
						t = new UsersListTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("UserVariable"))
						t = new UserVariableTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Find"))
						t = new FindTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("FindCache"))
						t = new FindCacheTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Compress"))
						t = new CompressTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Decompress"))
						t = new DecompressTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Kill"))
						t = new KillTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Sort"))
						t = new SortTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("RaspberryPi"))
						t = new RaspberryPi(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Kafka"))
						t = new KafkaTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Glacier"))
						t = new GlacierTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("Cms"))
						t = new CMSTask(p, items, info, threads);
					else if (p.getProperty("type").equalsIgnoreCase("MicrosoftMails"))
						t = new MicrosoftMailsTask(p, items, info, threads); // MicrosoftMailsTask
					else if (p.getProperty("type").equalsIgnoreCase("JMS"))
						t = new JMSTask(p, items, info, threads); // JMSTask
					else if (p.getProperty("type").equalsIgnoreCase("Java") && p.getProperty("full_class").indexOf("Raspberry") >= 0)
						t = new RaspberryPi(p, items, info, threads); // Java type pointing at the Raspberry Pi class
					else if (p.getProperty("type").equalsIgnoreCase("Java")) {
						
						// Any other "Java" task is loaded through Common.common_classLoader and
						// must offer a constructor taking (Properties, Vector, Properties,
						// Vector), like the built-in tasks.
						try {
							
							// A load failure is recorded in info's errors, with an empty
							// Properties in error_tasks, and t stays null, so the branch ends.
							t = (Task) Common.common_classLoader.loadClass(p.getProperty("full_class")).getConstructor(new Class[] { Properties.class, Vector.class, Properties.class, Vector.class }).newInstance(new Object[] { p, items, info, threads });
						} catch (Exception e) {
							msg(e);
							e.printStackTrace();
							if (!info.containsKey("errors"))
								info.put("errors", new Vector());
							if (!info.containsKey("error_tasks"))
								info.put("error_tasks", new Vector());
							Vector errors = (Vector) info.get("errors");
							tracker.put("errors", errors);
							Vector error_tasks = (Vector) info.get("error_tasks");
							info.put("last_error", e);
							errors.addElement(e);
							error_tasks.addElement(new Properties());
						}
						if (t != null) {
							t.tracker = tracker;
							msg("Converting variable names...");
							// prop_item values are resolved in place in the task's own settings,
							// so the resolved values stay in the shared task list.
							Vector v = (Vector) p.get("prop_item");
							for (int x = 0; v != null && x < v.size(); x++) {
								Properties pp = (Properties) v.elementAt(x);
								Enumeration keys = pp.keys();
								while (keys.hasMoreElements()) {
									String key = keys.nextElement() + "";
									if (pp.get(key) != null && (pp.get(key) instanceof String)) {
										String val = pp.getProperty(key);
										String val2 = t.replace_vars(val, t.items, t.info);
										if (!val.equals(val2)) {
											msg("Converted " + key + "=" + val + "->" + val2);
										}
										pp.put(key, val2);
									}
								}
							}
						}
					}
					making = false;
					// Blocks while the job is paused and throws when the status contains "cancel"
					// or "error", which ends the branch before the task runs.
					Start.checkStatus(tracker, t);

					// On the success path this is the task's own Vector, so the link-before-end
					// edits further down change the shared task settings.
					Vector connections2 = (Vector) p.get("connections");
					if (connections2 == null) {
						connections2 = new Vector();
						p.put("connections", connections2);
					}

					if (t != null) {
						// findCount counts Find tasks started in this run; run reads it to decide
						// whether an empty result discards the history.
						if (t instanceof FindTask) {
							info.put("findCount", (Integer.parseInt(info.getProperty("findCount", "0")) + 1) + "");
						}
						// The scheduler reads the task's tracker as soon as it is listed in threads.
						t.tracker = tracker;
						threads.addElement(t);

						// Wakes the caller waiting in runConnection now that the task is listed in
						// threads.
						added_task.addElement("");

						// The activity joins tracker active_items with status "active"; a restore
						// reruns exactly the activities still in that state.
						Properties activity = new Properties();
						t.activity = activity;
						activity.put("prefs", p);
						activity.put("type", "task");
						info.put("items", items);
						activity.put("items", items);
						activity.put("newItems", t.getNewItems());
						activity.put("status", "active");
						activity.put("connectionId", nextId);
						msg("Processing id :" + nextId + " for task type:" + p.getProperty("type"));
						active_items.addElement(activity);

						t.setTasks(tasks);
						t.setStart(thisObj);
						t.pools = pools;

						// Debug logging defaults to on and can be forced on for every job through
						// a system property.
						t.debug = jobSettings.getProperty("debug", "true").equals("true") || System.getProperty("branevik.job_logs_debug", "false").equals("true");
						t.msg("Starting...", false);
						t.msg("Source filter=" + t.prefs.getProperty("sourceFilter", "") + ", Process First=" + t.prefs.getProperty("process_first", "false"), false);

						Start.checkStatus(tracker, t);
						// _script values are resolved before the task runs; this rewrites the
						// shared task settings.
						replaceScriptVars(p, t, items, info);
						t.prefs.put("multiThreaded", "false");

						// The thread reference lets the wait loop interrupt this task on cancel;
						// it is removed again in finally.
						t.task_thread_status.put("thread", Thread.currentThread());
						// Flushed before go, so a crash during the task leaves it "active" on disk
						// and a restore reruns it.
						flushTrackerToDisk(tracker);

						t.activity.put("started_time", System.currentTimeMillis() + "");
						// The task runs on this worker thread; go returns only when the task is
						// finished.
						t.go(startDate);
						Vector newItems = t.getNewItems();
						info.put("newItems", newItems);

						Start.checkStatus(tracker, t);

						boolean fake_break_error = false;
						// A Breakpoint with exactly one connection, of type failure, takes the
						// failure route without recording an error.
						if (t instanceof BreakpointTask && connections2.size() == 1) {
							Properties connection = (Properties) connections2.elementAt(0);
							if (connection.getProperty("type").equalsIgnoreCase("failure"))
								fake_break_error = true;
						}

						if (t.error != null || fake_break_error) {
							if (!fake_break_error) {
								// errors is shared between info and the tracker, so the closeout's
								// completed-errors check sees every recorded failure.
								if (!info.containsKey("errors"))
									info.put("errors", new Vector());
								if (!info.containsKey("error_tasks"))
									info.put("error_tasks", new Vector());

								Vector errors = (Vector) info.get("errors");
								tracker.put("errors", errors);
								Vector error_tasks = (Vector) info.get("error_tasks");
								info.put("last_error", t.error);
								errors.addElement(t.error);
								error_tasks.addElement(t.prefs);

								//Send the JOB_FAILURE email template if there is a failure
								try {
									Task temp = new Task();
									if (temp.task_bridge != null) {
										
										msg("Load JOB_FAILURE email template.");
										Properties template = (Properties) temp.task_bridge.getClass().getDeclaredMethod("getEmailTemplate", String.class).invoke(temp.task_bridge, "JOB_FAILURE");
										
										if (template != null) {
											msg("Send JOB_FAILURE email.");
											Vector v = new Vector();
											v.addAll(t.newItems);
											if (v.size() == 0) {
												Properties fake_item = new Properties();
												fake_item.put("url", "virtual://nothing");
												v.addElement(fake_item);
											}
											String from = t.replace_vars(template.getProperty("emailFrom", ""), v, t.info);
											String to = t.replace_vars(template.getProperty("emailReplyTo", ""), v, t.info);
											String cc = t.replace_vars(template.getProperty("emailCC", ""), v, t.info);
											String bcc = t.replace_vars(template.getProperty("emailBCC", ""), v, t.info);
											String subject = t.replace_vars(template.getProperty("emailSubject", ""), v, t.info);
											String body = t.replace_vars(template.getProperty("emailBody", ""), v, t.info);
											String emailResult = temp.task_bridge.getClass().getDeclaredMethod("sendEmail", String.class, String.class, String.class, String.class, String.class, String.class, String.class, File_B[].class, Vector.class, Vector.class).invoke(temp.task_bridge, to, cc, bcc, from, "",
							                		subject, body, new File_B[0], new Vector(), new Vector()) + "";
											
											msg(emailResult);
										}
									}
								} catch (Exception e) {
									msg(e);
								}

							}
							// Failure connections become success-type clones, kept only when some
							// task has that connectionID, because the pending loop runs nothing
							// else; success routes are dropped on error.
							Vector connections_temp = new Vector();
							for (int xx = 0; xx < connections2.size(); xx++) {
								Properties connection = (Properties) connections2.elementAt(xx);
								if (connection.getProperty("type").equalsIgnoreCase("failure") || connection.getProperty("type").equalsIgnoreCase("fail")) {
									connection = (Properties) connection.clone();
									connection.put("type", "success");
									for (int x = 0; x < tasks.size(); x++) {
										Properties pp = (Properties) tasks.elementAt(x);
										if (pp.getProperty("connectionID").equals(connection.getProperty("connectionID", ""))) {
											connections_temp.addElement(connection);
										}
									}
								}
							}
							// Without a usable failure route, the error goes to any task named
							// "Default Failure"; a Default Failure task or the before-end link
							// task that fails is never routed there.
							if (connections_temp.size() == 0 && !t.prefs.getProperty("name", "").equals("Default Failure") && !t.prefs.getProperty("name", "").equals("!!!Link before end task!!!")) {
								for (int x = 0; x < tasks.size(); x++) {
									Properties pp = (Properties) tasks.elementAt(x);
									if (pp.getProperty("name", "").trim().equalsIgnoreCase("Default Failure")) {
										Properties connection = new Properties();
										connection.put("type", "success");
										connection.put("connectionID", pp.getProperty("connectionID"));
										connections_temp.addElement(connection);
									}
								}
							}
							connections2 = connections_temp;
							activity.put("status", "done");
							if (!fake_break_error) {
								activity.put("error", t.error + "");
							}
						} else {
							activity.put("status", "done");
						}

						// With job items not stored, both activity lists become a single summary
						// item holding the in and out counts; otherwise they are copied only when
						// both lists are under clone_activity_max (default 1000) and cloning is
						// on, so 1500 items stay as shared references.
						if (!System.getProperty("branevik.qualalor.store_job_items", "true").equalsIgnoreCase("true")) {
							Vector summaryItems = new Vector();
							Properties fake_item = new Properties();
							fake_item.put("url", "SUMMARY INFO ONLY");
							fake_item.put("incoming_count", items.size() + "");
							fake_item.put("outgoing_count", newItems.size() + "");
							summaryItems.addElement(fake_item);
							activity.put("newItems", summaryItems);
							activity.put("items", summaryItems);
						} else if (items.size() < Integer.parseInt(System.getProperty("branevik.qualalor.clone_activity_max", "1000")) && newItems.size() < Integer.parseInt(System.getProperty("branevik.qualalor.clone_activity_max", "1000")) && System.getProperty("branevik.qualalor.clone_activity", "true").equals("true")) {
							activity.put("newItems", Common.CLONE(newItems));
							activity.put("items", Common.CLONE(items));
						}

						flushTrackerToDisk(tracker); // save state if change
						// end_here stops this branch: none of the task's connections are queued.
						if (!t.end_here) {
							// A task with no outgoing connections leads into the before-end link
							// task when one exists, so it runs before the job ends.
							if (connections2.size() == 0) {
								for (int xx = 0; xx < tasks.size(); xx++) {
									Properties before_end_task = (Properties) tasks.elementAt(xx);
									if (before_end_task.getProperty("name", "").trim().equalsIgnoreCase("!!!Link before end task!!!")) {
										Properties connection = new Properties();
										connection.put("type", "success");
										connection.put("connectionID", before_end_task.getProperty("connectionID", ""));
										connections2.add(connection);
									}
								}
							} else {
								for (int x = 0; x < connections2.size(); x++) {
									Properties connection = (Properties) connections2.get(x);
									// Connections to "EndPoint" or "null" are redirected to the
									// before-end link task unless they are that task's own, which
									// carry link_before_end_true; a "null" type becomes success so
									// the pending loop follows it.
									if (connection.getProperty("link_before_end_true", "").equals("true") == false && (connection.getProperty("connectionID", "").equals("EndPoint") || connection.getProperty("connectionID", "").equals("null"))) {
										for (int xx = 0; xx < tasks.size(); xx++) {
											Properties before_end_task = (Properties) tasks.elementAt(xx);
											if (before_end_task.getProperty("name", "").trim().equalsIgnoreCase("!!!Link before end task!!!")) {
												if (connection.getProperty("type", "").equals("null"))
													connection.put("type", "success");
												connection.put("connectionID", before_end_task.getProperty("connectionID", ""));
											}
										}
									}
								}
							}
							// The activity goes with the entry so the pending loop can append the
							// ids it starts to next_id.
							Properties pc = new Properties();
							pc.put("connections2", connections2);
							pc.put("new_items", t.getNewItems());
							pc.put("activity", activity);
							pending_connections.addElement(pc);
						}
					}
					Start.checkStatus(tracker, t, thisObj);

				} catch (Throwable e) {
					msg(e);
					e.printStackTrace();
					// A task that could not be made (an Error from its constructor, a class that
					// is missing), or an Error while it ran, is recorded as the task's error.
					if (making || e instanceof Error) {
						// The lock only guards creating the shared Vectors, since several task
						// threads may fail at once.
						synchronized (info) {
							if (!info.containsKey("errors"))
								info.put("errors", new Vector());
							if (!info.containsKey("error_tasks"))
								info.put("error_tasks", new Vector());
						}
						// Errors are wrapped so the errors Vector and last_error hold Exception
						// objects only.
						Exception e2 = e instanceof Exception ? (Exception) e : new Exception("" + e, e);
						Vector errors = (Vector) info.get("errors");
						tracker.put("errors", errors);
						info.put("last_error", e2);
						errors.addElement(e2);
						((Vector) info.get("error_tasks")).addElement(t == null ? new Properties() : t.prefs);
					}
				} finally {
					// Marking alive "false" lets the wait loop drop this task from threads.
					if (t != null && t.task_thread_status != null) {
						t.task_thread_status.put("alive", "false");
						t.task_thread_status.remove("thread");
					}
					// "this" is the Runnable itself, the same object added to running_threads
					// before the worker started.
					running_threads.remove(this);
					// Signals again in case the task never reached registration, so the waiting
					// caller is always released.
					added_task.addElement("");
				}
			}
		};
		// Blocks while the job is paused and throws if it is cancelled, before any thread is
		// started.
		Start.checkStatus(tracker, null, thisObj);

		int loops = 1;

		// Blank, null and "EndPoint" ids start nothing, and the method returns at once.
		if (nextId != null && !nextId.equals("") && !nextId.equalsIgnoreCase("EndPoint")) {
			running_threads.addElement(runner);
			Worker.startWorker(runner, "Job task:" + jobSettings.getProperty("scheduleName", "") + ":" + tracker.getProperty("id"));
			while (added_task.size() == 0) {
				Start.checkStatus(tracker, null, thisObj);
				// Poll delay grows by 1 ms per pass up to 100 ms.
				Thread.sleep(loops);
				if (loops < 100) {
					loops++;
				}
			}
		}
		added_task.clear();
	}

	/**
	 * For each key ending in "_script": a value holding the ###EVERY_ITEM### marker loses the
	 * marker, is trimmed and gets a CRLF, with its variables left unresolved; any other value is
	 * resolved now against the given items, and on failure keeps its old value.
	 */
	public void replaceScriptVars(Properties p, Task t, Vector items, Properties info) {
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (key.endsWith("_script")) {
				String val = p.getProperty(key);
				if (val.indexOf("###EVERY_ITEM###") >= 0) {
					p.put(key, Common.replace_str(val, "###EVERY_ITEM###", "").trim() + "\r\n");
				} else {
					try {
						p.put(key, t.replace_vars(val, items, info));
					} catch (Exception e) {
						msg(e);
					}
				}
			}
		}
	}

	/**
	 * Same check without a Start to log through.
	 */
	public static void checkStatus(Properties tracker, Task task) throws Exception {
		checkStatus(tracker, task, null);
	}

	/**
	 * Blocks while the status contains "paused", checking every 500 ms. It throws when the status
	 * contains "cancel" or "error". Logs through the task, else through thisObj when given.
	 */
	public static void checkStatus(Properties tracker, Task task, Start thisObj) throws Exception {
		// "paused" is matched ignoring case, but "cancel" and "error" below are matched as
		// written, so "cancelled", "canceling", "error" and "completed-errors" all throw.
		if (tracker.getProperty("status", "").toLowerCase().indexOf("paused") >= 0) {
			if (task != null)
				task.msg("Job paused.");
			else if (thisObj != null)
				thisObj.msg("Job paused.");
			while (tracker.getProperty("status", "").toLowerCase().indexOf("paused") >= 0) {
				Thread.sleep(500);
			}
			if (task != null)
				task.msg("Job resumed.");
			else if (thisObj != null)
				thisObj.msg("Job resumed.");
		}
		if (tracker.getProperty("status", "").indexOf("cancel") >= 0 || tracker.getProperty("status", "").indexOf("error") >= 0) {
			if (task != null)
				task.msg("Job cancelled.");
			else if (thisObj != null)
				thisObj.msg("Job cancelled.");
			throw new Exception("Task cancelled!");
		}

	}

	public String get(String key) {
		// Always throws.
		throw new RuntimeException("not used");
	}

	public void msg(String s) {
		// Logs only when the instance settings' debug flag is "true", which is the default; the
		// per-job settings are not consulted.
		if (settings.getProperty("debug", "true").equals("true"))
			Common.log("SERVER", 0, "QualaLor:" + s);
	}

	public void msg(Exception e) {
		if (settings.getProperty("debug", "true").equals("true"))
			Common.log("SERVER", 0, e);
	}

	public void msg(Throwable e) {
		if (settings.getProperty("debug", "true").equals("true"))
			Common.log("SERVER", 0, e);
	}

	/**
	 * The file path is alt_path when given, else "path", else "the_file_path"; on failure the
	 * speed is stored negated, so "250" becomes "-250", and a non-integer speed throws
	 * NumberFormatException.
	 */
	public Properties getStatItem(Properties item, String alt_path, boolean success) {
		Properties item2 = new Properties();
		item2.put("the_file_path", (alt_path != null) ? alt_path : item.getProperty("path", item.getProperty("the_file_path", "")));
		item2.put("the_file_name", item.getProperty("name", "NO_NAME"));
		item2.put("url", item.getProperty("url", "NO_URL"));
		int speed = Integer.parseInt(item.getProperty("the_file_speed", "1"));
		if (!success)
			item2.put("the_file_speed", (speed * -1) + "");
		else
			item2.put("the_file_speed", speed + "");
		item2.put("the_file_size", item.getProperty("size", "0"));
		return item2;
	}

	/**
	 * Reads jobs/<name>/job.XML under the jobs location; at level 10 or more it returns null when
	 * Task has no bridge, and read errors propagate.
	 */
	public static Properties loadJob(String name) throws Exception {
		Properties p = null;
		if (Common.V() >= 10) {
			try {
				Task temp = new Task();
				if (temp.task_bridge != null) {
					p = (Properties) temp.task_bridge.getClass().getDeclaredMethod("readJobXMLObject", File_S.class).invoke(temp.task_bridge, new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + name + "/" + "job.XML"));
				}
			} catch (Exception e) {
				throw e;
			}
		} else {
			p = (Properties) Common.readXMLObject(new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/" + name + "/" + "job.XML"));
		}
		return p;
	}

	/**
	 * Builds the Link task that run injects; run and runConnection find it only by its name, and
	 * both of its connections lead to next_task so it passes on whether the link succeeds or
	 * fails.
	 */
	public Properties create_start_end_task(boolean start, String link_task, String next_task, String position) {
		Properties task = new Properties();
		task.put("connectionID", Common.makeBoundary(8));
		if (start) {
			task.put("name", "!!!Link after start task!!!");
		} else {
			task.put("name", "!!!Link before end task!!!");
		}
		task.put("link", link_task);
		task.put("skip_link_on_empty", "false");
		task.put("run_job", "false");
		task.put("run_job_items", "true");
		task.put("run_job_async", "false");
		task.put("type", "Link");
		task.put("sourceFilter", "*");
		if (start) {
			// The start task always sits at "0,0"; the position argument is used only for the end
			// task.
			task.put("position", "0,0");
		} else {
			task.put("position", position);
		}
		task.put("zIndex", "10");
		// The 8-character connectionID from Common.makeBoundary(8) keeps the injected task apart
		// from the 11-character ids doTasks generates for a chain.
		task.put("random_id", "true");
		Vector task_connections = new Vector();
		Properties success_connection = new Properties();
		success_connection.put("type", "success");
		success_connection.put("connectionID", next_task);
		if (!start)
			success_connection.put("link_before_end_true", "true");
		task_connections.add(success_connection);

		Properties failure_connection = new Properties();
		failure_connection.put("type", "failure");
		failure_connection.put("connectionID", next_task);
		if (!start)
			failure_connection.put("link_before_end_true", "true");
		task_connections.add(failure_connection);

		task.put("connections", task_connections);

		task.put("success_log", "false");
		task.put("success_log_file", "./success.log");
		task.put("success_log_line", "OK : {taskName}{r}{n}");
		task.put("failure_log_file", "./failure.log");
		task.put("failure_log_line", "FAIL : {taskName}{r}{n}");
		task.put("failure_log", "false");
		task.put("fail_jump", "");
		task.put("task_notes", "");

		return task;
	}
}
