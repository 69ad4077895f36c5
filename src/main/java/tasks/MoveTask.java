/*
 * Moves items by running one copy transfer per item. Directory items go through transfer_item
 * first, one at a time and inline; the other items follow, on worker threads when the resolved
 * "threads" preference is above one. Each transfer builds a CopyTask that shares this task's
 * clients, tracker and lists, and any client it opens is copied back so later transfers use it.
 * threads_active counts running transfers, and run waits for it to reach zero before closing both
 * clients. Items are then walked in reverse, and a matching directory stored under
 * "source_move_item" gets one more transfer from its source url.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.Worker;

import java.util.Properties;
import java.util.Vector;

public class MoveTask extends Task {
	/**
	 * Lock for threads_active; also passed to Start.checkStatus inside the anonymous Runnable,
	 * where this would mean the Runnable.
	 */
	MoveTask thisObj = this;

	public MoveTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	GenericClient cDest = null;
	int threads_active = 0;
	/**
	 * Completed transfers; when process_first is not "false", transfer_item starts a transfer only
	 * while this is still 0.
	 */
	int processed = 0;

	String lastSourceUrl = null;
	GenericClient cSource = null;

	public void run() {
		try {
			for (int i = 0; i < items.size(); i++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(i);
				// Type comes from "the_file_type", falling back to "type", then "FILE".
				if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
					item.put("last_error", "NONE");
					lastItem = item;
					// A thread count of 1 makes transfer_item run the transfer inline, so
					// directories finish in order before any file starts.
					transfer_item(item, 1);
				}
				Start.checkStatus(tracker, this);
			}

			for (int j = 0; j < items.size(); j++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(j);
				// The preference may hold variables; it is resolved per item and stored back as a
				// plain number, so later items parse that number.
				int thread_count = Integer.parseInt(replace_vars_line(prefs.getProperty("threads"), item, info));
				prefs.put("threads", "" + thread_count);
				if (!item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
					while (true) {
						// While thread_count transfers are running, sleep 100 ms and retry,
						// checking status on each pass.
						if (threads_active < thread_count) {
							lastItem = item;
							transfer_item(item, thread_count);
							break;
						}
						item.put("last_error", "NONE");
						Start.checkStatus(tracker, this);
						Thread.sleep(100);
					}
				}
				Start.checkStatus(tracker, this);
			}
			// Wait for all worker transfers to finish
			while (true) {
				if (threads_active <= 0) {
					break;
				}
				Start.checkStatus(tracker, this);
				Thread.sleep(100);
			}
			// Close and logout are tried separately, so a failing close still lets logout run; the
			// field is then nulled so finally skips it.
			if (cDest != null) {
				try {
					cDest.close();
				} catch (Exception ee) {
					msg(ee);
				}
				try {
					cDest.logout();
				} catch (Exception ee) {
					msg(ee);
				}
				cDest = null;
			}

			if (cSource != null) {
				try {
					cSource.close();
				} catch (Exception e) {
					this.msg(e);
				}
				try {
					cSource.logout();
				} catch (Exception e) {
					this.msg(e);
				}
				cSource = null;
				lastSourceUrl = null;
			}
			
			// Process the source directories of moved items, in reverse order
			for (int i = items.size() - 1; i >= 0; i--) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(i);
				if (!item.containsKey("last_error"))
					item.put("last_error", "NONE");
				lastItem = item;
				if (item.containsKey("source_move_item")) {
					Properties item_source = (Properties) item.get("source_move_item");
					// Only a source whose decoded url matches the decoded sourceFilter, and which
					// is a directory, is transferred.
					if (item_source != null && Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item_source, info)), Common.url_decode(item_source.getProperty("url")), false, 0)) {
						if (item_source.getProperty("the_file_type", item_source.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
							Start.checkStatus(tracker, thisObj);
							CopyTask ct = new CopyTask(prefs, items, info, threads);
							ct.cDest = this.cDest;
							ct.cSource = this.cSource;
							ct.lastSourceUrl = this.lastSourceUrl;
							ct.d = this.d;

							ct.tracker = tracker;
							ct.activity = activity;
							ct.pools = pools;
							// With exclude_item "true" the copy gets its own empty newItems list,
							// so its additions stay out of this task's list.
							if (!prefs.getProperty("exclude_item", "false").equals("true")) {
							} else {
								ct.newItems = new Vector();
							}
							ct.parentObj = parentObj;
							ct.setTasks(tasks_2);

							boolean ok = ct.doTransfer(item_source.getProperty("url"), item, true, prefs.getProperty("preserveModifiedDate", "true").equals("true"), 0, 0);
							addStat(item, ok);
							log(ok, "" + ok, item);

							// Keep any client the copy opened so the finally block closes it.
							if (ct.cDest != null) {
								this.cDest = ct.cDest;
							}
							if (ct.cSource != null) {
								this.cSource = ct.cSource;
								this.lastSourceUrl = ct.lastSourceUrl;
							}
						}
					}
					drainLog();
				}
			}
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// The item being handled when the exception hit is added to newItems at most once.
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		} finally {
			// Closes clients left open by an exception or picked up from the reverse-order
			// transfers.
			if (cDest != null) {
				try {
					cDest.close();
				} catch (Exception ee) {
					msg(ee);
				}
				try {
					cDest.logout();
				} catch (Exception ee) {
					msg(ee);
				}
			}
			if (cSource != null) {
				try {
					cSource.close();
				} catch (Exception e) {
					msg(e);
				}
				try {
					cSource.logout();
				} catch (Exception e) {
					msg(e);
				}
			}
		}
	}

	public void transfer_item(Properties item, int thread_count) throws Exception {
		String url = item.getProperty("url");
		// Example: with process_first "true" and processed at 1, a matching item is not
		// transferred and goes to newItems.
		if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
			synchronized (thisObj) {
				// Counted before the worker starts, so run's wait loop cannot see zero while this
				// transfer is pending.
				threads_active++;
			}
			Runnable r = new Runnable() {
				public void run() {
					CopyTask ct = new CopyTask(prefs, items, info, threads);
					boolean ok = false;
					try {
						Start.checkStatus(tracker, thisObj);
						ct.cDest = cDest;
						ct.cSource = cSource;
						ct.lastSourceUrl = lastSourceUrl;
						ct.d = d;

						ct.tracker = tracker;
						ct.activity = activity;
						ct.pools = pools;
						ct.newItems = newItems;
						if (!prefs.getProperty("exclude_item", "false").equals("true")) {
						} else {
							ct.newItems = new Vector();
						}
						ct.parentObj = parentObj;
						ct.setTasks(tasks_2);

						if (cDest != null)
							ct.cDest = cDest;
						ok = ct.doTransfer(url, item, true, prefs.getProperty("preserveModifiedDate", "true").equals("true"), 0, 0);
						processed++;

						if (ct.cDest != null) {
							cDest = ct.cDest;
						}
						if (ct.cSource != null) {
							cSource = ct.cSource;
							lastSourceUrl = ct.lastSourceUrl;
						}
					} catch (Exception e) {					
						error = e;
						item.put("last_error", "" + error);
						MoveTask.this.msg(e);
						MoveTask.this.log(false, e.toString(), null);
						MoveTask.this.drainLog(true);
						if (newItems.indexOf(item) < 0) {
							newItems.addElement(item);
						}
						// A failed destination client is closed and cleared from the shared field
						// only if it is still the same object, so the next item opens a new one.
						if (ct.cDest != null) {
							try {
								ct.cDest.close();
							} catch (Exception ee) {
								msg(ee);
							}
							try {
								ct.cDest.logout();
							} catch (Exception ee) {
								msg(ee);
							}
							if (cDest == ct.cDest)
								cDest = null;
							ct.cDest = null;
						}
					} finally {
						synchronized (thisObj) {
							// Decremented in finally so run's wait loop ends even when a transfer
							// throws.
							threads_active--;
						}
					}
					addStat(item, ok);
					log(ok, "" + ok, item);
					if (ct.error != null)
						error = ct.error;
				}
			};
			// Above one thread the transfer runs on a worker; otherwise it blocks the caller.
			if (thread_count > 1)
				Worker.startWorker(r);
			else {
				r.run();
			}
		} else {
			// Items rejected by the filter or process_first are still listed in newItems.
			newItems.addElement(item);
		}
	}
}
