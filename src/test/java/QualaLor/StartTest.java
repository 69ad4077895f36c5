/*
 * Runs small jobs through the JobRun helper, which drives them through Start, and checks the final
 * status, how often each task ran, each task's new items, the log, and the files left on disk.
 * job(...) builds a job whose tasks follow list order, while graph(...) plus edge(...) wires tasks
 * by success and failure edges. Tests that need to act during a run call JobRun.start and poll the
 * run's tracker before join; the others use JobRun.run and read the result. The state these tests
 * change is the tracker status (cancelled, paused, running), the persistent variable file, and the
 * plugins entry in server_settings.
 */
package QualaLor;

import static QualaLor.JobRun.edge;
import static QualaLor.JobRun.graph;
import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.client.Common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Jobs of the flow-control tasks run through Start as the host runs them. */
class StartTest {

	static String names(Vector items) {
		// The names are joined with commas in vector order; an empty vector gives "".
		String s = "";
		for (int x = 0; x < items.size(); x++)
			s += (x > 0 ? "," : "") + ((Properties) items.elementAt(x)).getProperty("name");
		return s;
	}

	/** A task that sets one variable (ITEM_..., GLOBAL_..., PERSIST_..., or a job variable) on each item. */
	static Properties setVar(String name, String var, String value) {
		return task("UserVariable", name, "varName", var, "varValue", value);
	}

	/** A Sort by size, ascending and numeric: it fails on items whose size is not a number. */
	static Properties sortBySize(String name, String... more) {
		Properties p = task("Sort", name, "sort_variable", "{size}", "sort_direction", "ascending");
		// The extra arguments are key/value pairs, and an odd last key is ignored because the loop
		// stops at x + 1 < length. For example, {"fail_jump", "recover"} puts fail_jump=recover.
		for (int x = 0; x + 1 < more.length; x += 2)
			p.put(more[x], more[x + 1]);
		return p;
	}

	@Test
	void excludeAndSortChangeTheItemsAndTheRunIsRecorded() throws Exception {
		Properties job = job("exclude_sort", task("Exclude", "drop", "sourceFilter", "*.dat"), sortBySize("order"));
		// Exclude drops b.dat and keeps the input order c, a, d. The numeric sort on sizes 4, 30,
		// 100 then gives a, c, d, where a text sort of "100", "30", "4" would give d, c, a.
		JobRun r = JobRun.run(job, items(item("file:///in/c.txt", "size", "30"), item("file:///in/a.txt", "size", "4"), item("file:///in/b.dat", "size", "1"), item("file:///in/d.txt", "size", "100")));
		assertEquals("completed", r.status());
		assertEquals("c.txt,a.txt,d.txt", names(r.newItems("drop")));
		assertEquals("a.txt,c.txt,d.txt", names(r.newItems("order")));

		// The run's history object is written where the tracker says, and the job's inprogress
		// folder is empty once the run is over.
		Properties history = (Properties) Common.readXMLObject(new File(r.tracker().getProperty("history_obj_path")));
		assertEquals("completed", history.getProperty("status"));
		assertEquals(r.tracker().getProperty("id"), history.getProperty("id"));
		assertTrue(new File(JobRun.base(), "jobs/exclude_sort/inprogress").list().length == 0);
		String log = r.log();
		assertTrue(r.tracker().getProperty("log_file").startsWith(JobRun.base().getPath() + "/logs/jobs/"));
		assertTrue(log.indexOf("|START:") > 0 && log.indexOf("|STOP:") > log.indexOf("|START:"), log);
	}

	@Test
	void aFailingTaskFollowsItsFailureEdgeElseDefaultFailure() throws Exception {
		// The sizes "x" and "y" are not numbers, so the size sort throws NumberFormatException.
		Vector bad_items = items(item("file:///in/a.txt", "size", "x"), item("file:///in/b.txt", "size", "y"));
		Properties bad = sortBySize("bad");
		Properties onfail = setVar("onfail", "ITEM_failed", "yes");
		Properties onok = setVar("onok", "ITEM_ok", "yes");
		Properties job = graph("failure_edge", bad, onfail, onok);
		edge(bad, "failure", onfail);
		edge(bad, "success", onok);
		JobRun r = JobRun.run(job, bad_items);
		// ran counts the runs of a task, not the items it handled: with two items the failure task
		// runs once and the success task never does.
		assertEquals("1,0,completed-errors", r.ran("onfail") + "," + r.ran("onok") + "," + r.status());
		assertTrue(("" + r.info.get("last_error")).indexOf("NumberFormatException") >= 0);

		// No failure edge: the task named "Default Failure" takes the failure.
		bad = sortBySize("bad");
		onok = setVar("onok", "ITEM_ok", "yes");
		// This job has no failure edge, and the task named "Default Failure" has no incoming edge
		// yet still takes the failure.
		job = graph("default_failure", bad, onok, setVar("Default Failure", "ITEM_failed", "yes"));
		edge(bad, "success", onok);
		r = JobRun.run(job, bad_items);
		assertEquals("1,0,completed-errors", r.ran("Default Failure") + "," + r.ran("onok") + "," + r.status());

		// Tasks in list order: fail_jump names the task the failure goes to.
		r = JobRun.run(job("fail_jump", sortBySize("bad", "fail_jump", "recover"), setVar("skipped", "ITEM_a", "1"), setVar("recover", "ITEM_b", "1")), bad_items);
		assertEquals("1,0,completed-errors", r.ran("recover") + "," + r.ran("skipped") + "," + r.status());
	}

	@Test
	void waitJoinsTwoBranches() throws Exception {
		Properties split = setVar("split", "ITEM_split", "1");
		// One branch keeps 1.txt and the other keeps 2.txt, so together the two branches still
		// hold both items.
		Properties left = task("Exclude", "left", "sourceFilter", "*2.txt");
		Properties right = task("Exclude", "right", "sourceFilter", "*1.txt");
		Properties join = task("Wait", "join", "delay", "0", "waitThreads", "true");
		Properties after = setVar("after", "ITEM_joined", "{name}");
		Properties job = graph("wait_join", split, left, right, join, after);
		edge(split, "success", left);
		edge(split, "success", right);
		edge(left, "success", join);
		edge(right, "success", join);
		edge(join, "success", after);
		JobRun r = JobRun.run(job, items(item("file:///in/1.txt"), item("file:///in/2.txt")));
		assertEquals("completed", r.status());
		// The Wait runs once per incoming branch, but the task after it runs once, with both
		// branches' items merged. Their order is not fixed, so either order passes.
		assertEquals(2, r.ran("join"));
		assertEquals(1, r.ran("after"));
		Vector joined = r.newItems("after");
		assertEquals(2, joined.size());
		assertTrue(names(joined).equals("1.txt,2.txt") || names(joined).equals("2.txt,1.txt"), names(joined));
	}

	@Test
	void killEndsTheJobWithItsStatus() throws Exception {
		Properties job = job("kill", setVar("before", "ITEM_a", "1"), task("Kill", "kill"), setVar("after", "ITEM_b", "1"));
		JobRun r = JobRun.run(job, items(item("file:///in/a.txt")));
		// Kill gives the run the status "cancelled", and tasks listed after it do not run.
		assertEquals("cancelled", r.status());
		assertEquals(1, r.ran("before"));
		assertEquals(0, r.ran("after"));
	}

	@Test
	void userVariablesAreSeenByLaterTasksAndPersistentOnesByTheNextRun() throws Exception {
		// A fresh nanoTime value means the persistent check cannot pass on a value left by an
		// earlier test run.
		String stamp = "" + System.nanoTime();
		// The numbered keys varName1/varValue1 and varName2/varValue2 set more variables in the
		// same task, and {name} is replaced by the item's name.
		Properties set = task("UserVariable", "set", "varName", "ITEM_color", "varValue", "blue", "varName1", "GLOBAL_where", "varValue1", "in-{name}", "varName2", "PERSIST_stamp", "varValue2", stamp);
		Properties use = setVar("use", "ITEM_seen", "{ITEM_color}/{GLOBAL_where}/{PERSIST_stamp}");
		JobRun r = JobRun.run(job("vars", set, use), items(item("file:///in/a.txt")));
		assertEquals("completed", r.status());
		assertEquals("blue/in-a.txt/" + stamp, ((Properties) r.newItems("use").elementAt(0)).getProperty("ITEM_seen"));
		// PERSIST_ variables are written to prefs/persistent_job_variables.XML under the base
		// folder.
		Properties saved = (Properties) Common.readXMLObject(new File(JobRun.base(), "prefs/persistent_job_variables.XML"));
		assertEquals(stamp, saved.getProperty("PERSIST_stamp"));

		Properties again = setVar("again", "ITEM_seen", "{PERSIST_stamp}");
		// A different job, in a new run, reads the value that the first job stored.
		JobRun r2 = JobRun.run(job("vars2", again), items(item("file:///in/b.txt")));
		assertEquals(stamp, ((Properties) r2.newItems("again").elementAt(0)).getProperty("ITEM_seen"));
	}

	@Test
	void linkRunsAnotherJob() throws Exception {
		JobRun.base();
		JobRun.save(job("linked_other", setVar("mark", "ITEM_linked", "yes-{name}")));
		// The linked job sets ITEM_linked on the item, and the task after the link sees it, with
		// {name} resolved to a.txt.
		Properties job = job("linked_main", task("Link", "link", "link", "job:linked_other"), setVar("after", "ITEM_seen", "{ITEM_linked}"));
		JobRun r = JobRun.run(job, items(item("file:///in/a.txt")));
		assertEquals("completed", r.status());
		assertEquals("yes-a.txt", ((Properties) r.newItems("after").elementAt(0)).getProperty("ITEM_seen"));

		// A job in list order with link_after_start runs the linked job first, then its own tasks.
		job = job("linked_first", setVar("after", "ITEM_seen", "{ITEM_linked}"));
		// link_after_start on the job itself runs the linked job before the job's own tasks.
		job.put("link_after_start", "job:linked_other");
		r = JobRun.run(job, items(item("file:///in/b.txt")));
		assertEquals("completed", r.status());
		assertEquals("yes-b.txt", ((Properties) r.newItems("after").elementAt(0)).getProperty("ITEM_seen"));
	}

	@Test
	void linkToAPluginPassesOnThePluginsItems() throws Exception {
		Properties plugin = graph("plugin_part", task("Exclude", "drop", "sourceFilter", "*.dat"));
		// The plugin entry is found by pluginName and subItem, which match "plugin:QualaLor:p1".
		// server_settings keeps it in "plugins" as a vector holding a vector of such jobs.
		plugin.put("pluginName", "QualaLor");
		plugin.put("subItem", "p1");
		Vector plugins = new Vector();
		plugins.addElement(items(plugin));
		branevik.server.ServerStatus.server_settings.put("plugins", plugins);
		try {
			JobRun r = JobRun.run(job("linked_plugin", task("Link", "link", "link", "plugin:QualaLor:p1")), items(item("file:///in/a.txt"), item("file:///in/b.dat")));
			assertEquals("completed", r.status());
			// The link task's new items are the plugin's output, so b.dat, which the plugin's
			// Exclude drops, is gone.
			assertEquals("a.txt", names(r.newItems("link")));
		} finally {
			// The plugins entry is removed even on failure so that later tests do not see it.
			branevik.server.ServerStatus.server_settings.remove("plugins");
		}
	}

	@Test
	void jumpWithoutALicenceIgnoresItsCondition() throws Exception {
		// Precondition: no enterprise level is set. With one item, {item_count} > 0 would hold,
		// yet the jump target never runs; the success edge is taken and the licence message is
		// logged.
		assertNull(Common.System2.get("enterprise_level"));
		Properties jump = task("Jump", "jump", "variable1", "{item_count}", "variableCondition", "greater than", "variable2", "0", "jump_task", "target");
		Properties next = setVar("next", "ITEM_a", "1");
		Properties target = setVar("target", "ITEM_b", "1");
		Properties job = graph("jump", jump, next, target);
		edge(jump, "success", next);
		JobRun r = JobRun.run(job, items(item("file:///in/a.txt")));
		assertEquals("completed", r.status());
		assertEquals(1, r.ran("next"));
		assertEquals(0, r.ran("target"));
		assertTrue(r.log().indexOf("Conditionals only apply for Enterprise licenses.") > 0);
	}

	@Test
	void cancelFromTheTrackerStopsTheJob() throws Exception {
		long start = System.currentTimeMillis();
		JobRun r = JobRun.start(job("cancel", task("Wait", "wait", "delay", "60"), setVar("after", "ITEM_a", "1")), items(item("file:///in/a.txt")), new Properties());
		Properties tracker = r.runningTracker(10000);
		// The test waits until the Wait task has started, so the cancel lands while it is running.
		while (r.ran("wait") == 0)
			Thread.sleep(20);
		// Setting the tracker's status is all it takes to cancel; the run must end within 20 s of
		// starting, and "after" never runs.
		tracker.put("status", "cancelled");
		r.join(20000);
		assertTrue(System.currentTimeMillis() - start < 20000);
		assertEquals(0, r.ran("after"));
		// The Wait task's own "Task cancelled!" error may be recorded before the run closes.
		assertTrue(r.status().equals("cancelled") || r.status().equals("completed-errors"), r.status());
	}

	@Test
	void aMaxRunTimeEndsTheJob() throws Exception {
		long start = System.currentTimeMillis();
		Properties job = job("max_runtime", task("Wait", "wait", "delay", "60"), setVar("after", "ITEM_a", "1"));
		// -1 becomes one second, so the runtime limit cuts the job during the Wait.
		job.put("max_runtime_minutes", "-1"); // a negative number of minutes is seconds
		JobRun r = JobRun.run(job, items(item("file:///in/a.txt")));
		assertTrue(System.currentTimeMillis() - start < 20000);
		assertEquals(0, r.ran("after"));
		assertTrue(r.log().indexOf("Job runtime reached! Canceling job.") > 0);
		assertTrue(r.status().equals("cancelled") || r.status().equals("completed-errors"), r.status());
	}

	@Test
	void restoreJobResumesFromTheInProgressSnapshot() throws Exception {
		Properties job = job("restore", setVar("mark", "ITEM_mark", "m-{name}"), task("Wait", "wait", "delay", "2"), setVar("after", "ITEM_after", "{ITEM_mark}"));
		// A fixed run id makes the in-progress snapshot path known ahead of time.
		job.put("new_job_id_run", "RESTORE1");
		JobRun r = JobRun.start(job, items(item("file:///in/a.txt")), new Properties());
		File live = new File(JobRun.base(), "jobs/restore/inprogress/RESTORE1.XML");
		File saved = new File(JobRun.base(), "restore_snapshot.XML");
		long end = System.currentTimeMillis() + 10000;
		// The live in-progress file is polled and copied once it shows the wait task as active;
		// polling ends when the copy exists or after 10 s.
		while (!saved.exists() && System.currentTimeMillis() < end) {
			Properties snapshot = live.exists() ? (Properties) Common.readXMLObject(live) : null;
			if (snapshot != null && ("" + snapshot.get("active_items")).indexOf("status=active") >= 0 && ("" + snapshot.get("active_items")).indexOf("name=wait") >= 0)
				Files.copy(live.toPath(), saved.toPath());
			Thread.sleep(20);
		}
		r.join(20000);
		assertEquals("completed", r.status());
		assertTrue(saved.exists());

		// The host starts again after a stop during the Wait: the snapshot is back in place and the event asks to restore.
		Files.copy(saved.toPath(), live.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Properties info = new Properties();
		Properties event = new Properties();
		event.put("restore_job", "true");
		info.put("event", event);
		// job2's task list is not used by the restore: "unused" never runs. The restored run
		// reports "mark" as run once, and "after" reads the ITEM_mark set before the snapshot. The
		// item list is empty because the items come from the snapshot.
		Properties job2 = job("restore", setVar("unused", "ITEM_x", "1"));
		job2.put("new_job_id_run", "RESTORE1");
		JobRun r2 = JobRun.start(job2, new Vector(), info).join(20000);
		assertEquals("RESTORE1", r2.tracker().getProperty("id"));
		assertEquals("completed", r2.status());
		assertEquals(0, r2.ran("unused"));
		assertEquals(1, r2.ran("mark"));
		assertEquals("m-a.txt", ((Properties) r2.newItems("after").elementAt(0)).getProperty("ITEM_after"));
	}

	@Test
	void aBreakpointWithOneFailureEdgeFailsWithoutAnError() throws Exception {
		Properties bp = task("Breakpoint", "bp");
		Properties after = setVar("after", "ITEM_a", "1");
		Properties job = graph("breakpoint", bp, after);
		edge(bp, "failure", after);
		// With one failure edge, the breakpoint pauses the run; the test sees "paused" on the
		// tracker within 10 s and sets it back to "running".
		JobRun r = JobRun.start(job, items(item("file:///in/a.txt")), new Properties());
		Properties tracker = r.runningTracker(10000);
		long end = System.currentTimeMillis() + 10000;
		while (!tracker.getProperty("status", "").equals("paused") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("paused", tracker.getProperty("status"));
		tracker.put("status", "running");
		r.join(20000);
		assertEquals(1, r.ran("after"));
		assertEquals("completed", r.status());
		// Taking the failure edge from the breakpoint leaves no errors entry, and the run
		// completes.
		assertNull(r.tracker().get("errors"));
	}
}
