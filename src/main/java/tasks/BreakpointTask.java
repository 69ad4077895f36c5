package tasks;

import QualaLor.Start;

import java.util.Properties;
import java.util.Vector;

/**
 * A breakpoint in a job: the job pauses here (tracker status "paused") until the host sets it
 * running again, then the items go on unchanged. Start follows a breakpoint that has exactly one
 * edge, a failure edge, as failed without recording an error.
 */
public class BreakpointTask extends Task {
	public BreakpointTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		try {
			// The items go to newItems before the pause, so they pass on unchanged even when the
			// status check ends the task.
			newItems.addAll(items);
			msg("Breakpoint reached with " + items.size() + " items. Job paused.");
			tracker.put("status", "paused");
			Start.checkStatus(tracker, this);
		} catch (Exception e) {
			error = e;
			msg(e);
			// A failure also goes to the failure log when that log is set up.
			log(false, e.toString(), null);
		}
	}
}
