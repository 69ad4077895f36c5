package com.branevik.job;

import java.util.Properties;
import java.util.Vector;

/**
 * The job broker. This part is its registry of running jobs: the tracker of each job Start runs
 * is listed from its start until its end, so the host can find, pause and cancel it; and the
 * server's task bridge, shared by every task.
 */
public class JobBroker {
	/** The host's services (branevik.handlers.TaskBridge), loaded by name on first use. */
	public static Object task_bridge = null;
	/** The trackers of the running jobs. */
	public static Vector running_tasks = new Vector();

	public static void addRunningTask(Properties tracker) {
		synchronized (running_tasks) {
			if (indexOfRunningTask(tracker) < 0)
				running_tasks.addElement(tracker);
		}
	}

	public static void removeRunningTask(Properties tracker) {
		synchronized (running_tasks) {
			int x = indexOfRunningTask(tracker);
			if (x >= 0)
				running_tasks.removeElementAt(x);
		}
	}

	/** The position of this very tracker in the list (not of an equal one), or -1. */
	public static int indexOfRunningTask(Properties tracker) {
		synchronized (running_tasks) {
			for (int x = 0; x < running_tasks.size(); x++) {
				if (running_tasks.elementAt(x) == tracker)
					return x;
			}
			return -1;
		}
	}
}
