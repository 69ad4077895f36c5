/*
 * Lists a remote location through a client and keeps entries whose decoded URL matches a filter
 * and whose modified time passes an age test. It can list again after a delay and drop entries
 * whose size changed, then appends the survivors to newItems after any passed-through input items.
 * run drives the flow: it resolves settings with replace_vars_line, logs a client in, calls
 * getList recursively for each pass, compares the two passes, consults a named cache kept in info,
 * and retries until items are stable or retry_minutes elapse. getTimeOffset supplies the age
 * window and compareModified a modified-time match that tolerates a one hour shift. Client log
 * lines queue in ftpLogIn and drainLog flushes them into msg.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

public class FindTask extends Task {

	/**
	 * Log sink handed to every client created here; drainLog removes entries from the front and
	 * passes them to msg.
	 */
	Vector ftpLogIn = new Vector();

	/**
	 * Stop flag for the max-items watcher thread: it stays empty while a pass is listing, and any
	 * appended text ends the watcher loop.
	 */
	StringBuffer max_items_status = new StringBuffer();

	/**
	 * Lock the watcher holds while trimming list1 and list2.
	 */
	public Object list_lock = new Object();

	/**
	 * Lets the anonymous Runnable instances pass the task itself to Start.checkStatus, since this
	 * inside them names the Runnable.
	 */
	FindTask thisObj = this;

	/**
	 * Milliseconds in one hour: 60 * 60 * 1000 = 3600000.
	 */
	final static long hour = 3600000L;
	/**
	 * Placeholder item that serves as the variable source for replace_vars_line when no real input
	 * item applies; run removes it from newItems before returning.
	 */
	Properties fake_item = new Properties();
	/**
	 * Set by getList when a matched entry fails the age test and fail_file_out_of_date_range is
	 * true; run resets it each pass, then skips the second listing and treats the pass as failed.
	 */
	boolean fail_file_out_of_date_range = false;

	/**
	 * Passes all arguments to Task unchanged; no work happens until run.
	 */
	public FindTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Errors inside are caught, stored in error and logged rather than thrown, so a caller learns
	 * of failure through error.
	 */
	public void run() {
		// -1 means no limit; only a max_items value that resolves to something other than empty or
		// 0 replaces it.
		int maxItems = -1;
		// Fills the placeholder so that variable substitution against it finds url, name and path
		// keys.
		fake_item.put("url", "virtual://");
		fake_item.put("name", "fake empty name");
		fake_item.put("the_file_name", "fake empty name");
		fake_item.put("the_file_path", "/nothing/");
		try {
			String findPath = prefs.getProperty("findUrl");
			// Incoming items pass through to the output; found items are appended after them.
			newItems.addAll(items);
			String find_filter = prefs.getProperty("findFilter");
			Properties filter_item = null;
			// With input items, the first one supplies the variables for findUrl, findFilter and
			// max_items, and it becomes the filter item for getList.
			if (items.size() >= 1) {
				filter_item = (Properties) items.elementAt(0);
				String findPath2 = replace_vars_line(findPath, (Properties) items.elementAt(0), info);
				find_filter = replace_vars_line(prefs.getProperty("findFilter"), (Properties) items.elementAt(0), info);
				find_filter = Common.url_decode(find_filter);
				// When the path changed through variables from the input item, the input list is
				// cleared, so the later loops match names against the filter instead of accepting
				// every entry.
				if (findPath2.equals(findPath) == false) {
					items.removeAllElements();
				}
				findPath = findPath2;
				// max_items is read only when it is set and not the literal 0; the resolved value
				// is checked again because variables can expand to empty or 0, and a non-numeric
				// result throws into the outer catch.
				if (prefs.getProperty("max_items", "").equals("") == false && prefs.getProperty("max_items", "0").equals("0") == false) {
					String max_items_str = "";
					// The input list can be empty here only after being cleared above, in which
					// case the placeholder supplies the variables.
					if (items.size() == 0) {
						max_items_str = replace_vars_line(prefs.getProperty("max_items", "0"), fake_item, info);
					} else if (items.size() >= 1) {
						max_items_str = replace_vars_line(prefs.getProperty("max_items", "0"), (Properties) items.elementAt(0), info);
					}
					if (max_items_str.equals("") == false && max_items_str.equals("0") == false) {
						maxItems = Integer.parseInt(max_items_str);
					}
				}
			} else {
				// Without input items everything resolves against the placeholder; a failure here
				// is only logged, and any value not yet resolved keeps its raw setting.
				try {
					findPath = replace_vars_line(findPath, fake_item, info);
					find_filter = replace_vars_line(prefs.getProperty("findFilter"), fake_item, info);
					find_filter = Common.url_decode(find_filter);
					String max_items_str = "";
					if (prefs.getProperty("max_items", "").equals("") == false && prefs.getProperty("max_items", "0").equals("0") == false) {
						max_items_str = replace_vars_line(prefs.getProperty("max_items", "0"), fake_item, info);
					}
					if (max_items_str.equals("") == false && max_items_str.equals("0") == false) {
						maxItems = Integer.parseInt(max_items_str);
					}
				} catch (Exception e) {
					msg(e);
				}
			}

			// This VRL is the root for every listing and for cutting entry paths to relative form.
			VRL vrl = new VRL(findPath);

			msg("Finding items in path:" + vrl.safe());

			// Start.checkStatus is called between steps throughout; when it throws, the exception
			// leaves run through the outer catch.
			Start.checkStatus(tracker, this);

			// The client is picked from the base URL, and a VFS protocol replaces it with a
			// VFSTaskClient; both log into ftpLogIn.
			GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString(), false), "QualaLor7", ftpLogIn);
			if (vrl.getProtocol().equalsIgnoreCase("VFS")) {
				c = new VFSTaskClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
			}
			try {
				// zip_list is forced off in prefs before setClientConfig reads them.
				prefs.put("zip_list", "false");
				setClientConfig(prefs, c, vrl);
				// An S3CrushClient login takes the parent of the find path as a third argument;
				// other clients get an empty string.
				if (c instanceof S3CrushClient == false)
					c.login(vrl.getUsername(), vrl.getPassword(), "");
				else
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));

				// start marks the beginning of the retry window that retry_minutes measures.
				long start = System.currentTimeMillis();
				// Age window in milliseconds; 0 turns the age test off.
				long timeOffset = getTimeOffset(fake_item);
				// A modified_comparison of new keeps entries modified within the window; any other
				// value keeps entries older than it.
				boolean newer = prefs.getProperty("modified_comparison", "old").equalsIgnoreCase("new");

				// Job settings
				int retry_minutes = Integer.parseInt(replace_vars_line(prefs.getProperty("retry_minutes", "0"), fake_item, info));
				// retry_delay is in seconds, slept as 1000 * retry_delay milliseconds.
				int retry_delay = Integer.parseInt(replace_vars_line(prefs.getProperty("retry_delay", "0"), fake_item, info));

				// Each iteration is one scan: first list, optional second list, comparison, then
				// either a break on success or logout, wait and retry.
				while (true) {
					Vector list1 = new Vector();
					Vector list2 = new Vector();

					// With a positive limit, a watcher trims both raw lists from the end once they
					// exceed both 20000 and maxItems, and drains the client log every 10 seconds,
					// until max_items_status is non-empty. Example: maxItems 100 trims a list to
					// 20000; maxItems 50000 trims it to 50000.
					if (maxItems > 0) {
						max_items_status.setLength(0);
						// Final copy of the limit for use inside the anonymous class.
						final int maxItems2 = maxItems;
						Worker.startWorker(new Runnable() {
							public void run() {
								long last_drain = System.currentTimeMillis();
								try {
									while (max_items_status.length() == 0) {
										synchronized (list_lock) {
											while (list1.size() > 20000 && list1.size() > maxItems2 && max_items_status.length() == 0)
												list1.remove(list1.size() - 1);
											while (list2.size() > 20000 && list2.size() > maxItems2 && max_items_status.length() == 0)
												list2.remove(list2.size() - 1);
										}
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
										// When the status check throws, the catch below logs it
										// and the watcher ends.
										Start.checkStatus(tracker, thisObj);
										if (System.currentTimeMillis() - last_drain > 10000) {
											drainLog();
											last_drain = System.currentTimeMillis();
										}
									}
								} catch (Exception e) {
									msg(e);
								}
							}
						}, Thread.currentThread().getName() + ":max_item_watcher");
					}

					// Gather the lists of items.
					fail_file_out_of_date_range = false;
					// Holds the first-pass entries that pass the filter and the age test.
					Vector check1 = new Vector();
					// depth resolves twice to the same number, once as the remaining depth and
					// once as the starting depth, which getList uses to tell the root listing from
					// subfolders.
					getList(c, list1, vrl, Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), filter_item);
					msg("Got list1 with items:" + list1.size());
					msg("Filtering list with filter:" + find_filter);
					GregorianCalendar gc = new GregorianCalendar();
					int time_offset_min = 0;
					try {
						// time_offset is in hours and may be fractional: 1.5 becomes 90 minutes; a
						// missing or unparseable value leaves 0.
						time_offset_min = (int) (Float.parseFloat(prefs.getProperty("time_offset").trim()) * 60);
					} catch (Exception e) {
					}

					msg("Performing Find using criteria:timeOffset=" + timeOffset + " maxItems=" + maxItems + " fail_out_of_range=" + prefs.getProperty("fail_file_out_of_date_range", "false").equals("true") + " filter=" + prefs.getProperty("findFilter"));
					// First pass: shifts modified times, derives path, and keeps matching entries
					// in check1.
					for (int x = 0; x < list1.size(); x++) {
						Start.checkStatus(tracker, this);

						Properties item = (Properties) list1.get(x);
						// The shift changes the listed item in place, so later checks and the
						// cache see the shifted time. Example: time_offset -2 moves each stamp
						// back 120 minutes.
						if (prefs.getProperty("time_offset", "0").equals("0") == false) {
							gc.setTimeInMillis(Long.parseLong(item.getProperty("modified", "0")));
							gc.add(GregorianCalendar.MINUTE, (time_offset_min));
							item.put("modified", gc.getTimeInMillis() + "");
						}

						// lastItem gives later log calls the entry that was being handled.
						lastItem = item;
						String url = item.getProperty("url");
						// path is the URL's path, and folders get a trailing slash so their
						// relative paths and cache keys are consistent.
						item.put("path", new VRL(item.getProperty("url")).getPath());
						if (item.getProperty("type", "FILE").equalsIgnoreCase("DIR")) {
							if (item.getProperty("path").endsWith("/") == false)
								item.put("path", item.getProperty("path") + "/");
						}
						boolean foundMatch = false;
						// Input items left in items accept every entry here, because getList
						// already applied findFilter resolved against the first input item.
						if (items.size() > 0) {
							// Add everything and filter by other criteria
							foundMatch = true;
						} else if (Common.do_search(find_filter, Common.url_decode(url), false, 0)) {
							foundMatch = true;
						}

						// Kept when matched and either there is no age window, find_deleted is set
						// and the entry is a folder, or the age test passes. Example with newer
						// false and a one hour window: at 10:00 a file stamped 8:30 passes, since
						// 9:00 >= 8:30. A missing modified counts as now.
						if (foundMatch && (timeOffset == 0 || (prefs.getProperty("find_deleted", "false").equals("true") && item.getProperty("type", "FILE").equalsIgnoreCase("DIR")) || newer && (System.currentTimeMillis() - timeOffset) <= Long.parseLong(item.getProperty("modified", System.currentTimeMillis() + "")) || !newer && (System.currentTimeMillis() - timeOffset) >= Long.parseLong(item.getProperty("modified", System.currentTimeMillis() + "")))) {
							Start.checkStatus(tracker, this);

							// Unless absolute_paths is true, path is cut relative to the find
							// root, keeping a leading slash. Example: root /a/b/ (length 5) and
							// /a/b/c.txt give substring(4), which is /c.txt.
							if (prefs.getProperty("absolute_paths", "false").equals("true") == false) {
								String tmpPath = item.getProperty("path");
								if (tmpPath.startsWith("/") && vrl.getPath().startsWith("/") == false)
									tmpPath = tmpPath.substring(1);
								item.put("path", tmpPath.substring(vrl.getPath().length() - 1));
							}
							// check1 holds the same objects as list1, so changes to them show in
							// both.
							check1.addElement(item);
							if (timeOffset != 0 && prefs.getProperty("log_comparisons", "true").equals("true"))
								msg("SUCCESS:" + new VRL(url).safe() + " timeOffset=" + timeOffset + " values:" + (System.currentTimeMillis() - timeOffset) + " vs. " + item.getProperty("modified"));
							log(true, "Check1:true", item);
						}
					}
					msg("Got list1 with filtered items:" + check1.size());
					// Second-pass entries are keyed by url so that first-pass entries can be
					// looked up directly.
					Properties check2 = new Properties();

					drainLog();

					// Test if any of the items are still changing.  Ignore if desired.
					if (prefs.getProperty("changing", "true").equals("true")) {
						// Fail file out of time range.  Just stop all but gathering
						// the list.
						if (fail_file_out_of_date_range == false) {
							// The second pass waits delay_check_interval seconds, checking status
							// each second, so files still being written have time to change size.
							msg("Waiting to check if items are changing:" + replace_vars_line(prefs.getProperty("delay_check_interval", "3"), fake_item, info));
							for (int x = 0; x < Integer.parseInt(replace_vars_line(prefs.getProperty("delay_check_interval", "3"), fake_item, info)); x++) {
								Start.checkStatus(tracker, this);

								Thread.sleep(1000);
							}
							msg("Checking if items are changing...getting list2.");
							Start.checkStatus(tracker, this);

							// Grab and test the list 2nd time
							getList(c, list2, vrl, Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), filter_item);

							msg("Got list2 with items:" + list2.size());
							for (int x = 0; x < list2.size(); x++) {
								Start.checkStatus(tracker, this);

								// Each entry is copied so that the time shift does not alter the
								// objects in list2; path is not set on these copies, and the
								// comparison uses only url and size.
								Properties item = new Properties();
								item.putAll((Properties) list2.get(x));
								if (prefs.getProperty("time_offset", "0").equals("0") == false) {
									gc.setTimeInMillis(Long.parseLong(item.getProperty("modified", "0")));
									gc.add(GregorianCalendar.MINUTE, (time_offset_min));
									item.put("modified", gc.getTimeInMillis() + "");
								}

								lastItem = item;
								String url = item.getProperty("url");
								boolean foundMatch = false;
								if (items.size() > 0) {
									// Add everything and filter by other criteria
									foundMatch = true;
								} else if (Common.do_search(find_filter, Common.url_decode(url), false, 0)) {
									foundMatch = true;
								}
								if (foundMatch) {
									Start.checkStatus(tracker, this);

									// Same acceptance test as the first pass, in a different
									// order; rejected entries are logged as Check2 failures.
									if ((prefs.getProperty("find_deleted", "false").equals("true") && item.getProperty("type", "FILE").equalsIgnoreCase("DIR")) || timeOffset == 0 || (newer && (System.currentTimeMillis() - timeOffset) <= Long.parseLong(item.getProperty("modified", System.currentTimeMillis() + ""))) || (!newer && (System.currentTimeMillis() - timeOffset) >= Long.parseLong(item.getProperty("modified", System.currentTimeMillis() + "")))) {
										check2.put(item.getProperty("url"), item);
										if (timeOffset != 0 && prefs.getProperty("log_comparisons", "true").equals("true"))
											msg("SUCCESS:" + new VRL(url).safe() + " timeOffset=" + timeOffset + " values:" + (System.currentTimeMillis() - timeOffset) + " vs. " + item.getProperty("modified"));
									} else {
										log(true, "Check2:false:" + item.getProperty("name"), item);
										if (timeOffset != 0 && prefs.getProperty("log_comparisons", "true").equals("true"))
											msg("FAILURE:" + new VRL(url).safe() + " timeOffset=" + timeOffset + " values:" + (System.currentTimeMillis() - timeOffset) + " vs. " + item.getProperty("modified"));
									}
								}
							}
						}
					}
					msg("Got list2 with filtered items:" + check2.size());
					// Stops the watcher thread, since both lists are complete.
					max_items_status.append("DONE");
					// ok turns false when the passes disagree; a false ok, an empty result or an
					// out-of-range flag sends the loop into retry.
					boolean ok = true;
					if (prefs.getProperty("changing", "true").equals("true") && fail_file_out_of_date_range == false) {
						msg("Comparing list1 and list2...");
						Vector goodItems = new Vector();
						Vector goodItems_bad_fs_fix = new Vector();
						// With changingAll false, each first-pass entry whose size is the same in
						// both passes is kept on its own; changed or missing entries are dropped
						// without failing the scan.
						if (prefs.getProperty("changingAll", "true").equals("true") == false) {
							// Items must have the same size before being added
							for (int x = 0; x < check1.size(); x++) {
								Start.checkStatus(tracker, this);

								Properties p1 = (Properties) check1.elementAt(x);
								Properties p2 = (Properties) check2.get(p1.getProperty("url"));
								if (p2 != null) {
									if (p1.getProperty("url").equals(p2.getProperty("url"))) {
										if (p1.getProperty("size", "0").equals(p2.getProperty("size", "0"))) {
											goodItems.addElement(p1);
										} else {
											msg("Excluding changing (size) item:" + VRL.safe(p1));
										}
									}
								}
							}
						} else {
							// Items must all be the same size before being
							// added.
							if (check1.size() != check2.size()) {
								msg("List1 and list2 count mismatch, and changing all enabled. Skipping size check.  Lists are not the same.");
								ok = false;
							}
							// With changingAll true, a count mismatch or any size change fails the
							// whole scan, the loop stops at the first failure, and a URL seen
							// twice is kept once.
							for (int x = 0; x < check1.size() && ok == true; x++) {
								Start.checkStatus(tracker, this);

								Properties p1 = (Properties) check1.elementAt(x);
								Properties p2 = (Properties) check2.get(p1.getProperty("url"));
								if (p2 != null) {
									if (p1.getProperty("url").equals(p2.getProperty("url"))) {
										if (p1.getProperty("size", "0").equals(p2.getProperty("size", "0"))) {
											if (goodItems_bad_fs_fix.indexOf(p1.getProperty("url")) < 0) {
												goodItems.addElement(p1);
												goodItems_bad_fs_fix.addElement(p1.getProperty("url"));
											} else {
												// Skip.  It was already added.
												msg("Excluding duplicate item:" + VRL.safe(p1));
											}
										} else {
											msg("Excluding changing (size) item:" + VRL.safe(p1));
											Start.checkStatus(tracker, this);

											lastItem = p1;
											log(true, "Item1 different", p1);
											log(true, "Item2 different", p2);
											ok = false;
										}
									}
								}
							}
						}

						// Only size-stable entries continue; when ok is false the scan is retried
						// anyway.
						check1 = goodItems;
					}

					// The named cache lives in info under cache_ plus cache_name; it is created
					// empty on first use and stored back, so the same Vector is shared from then
					// on.
					Vector cachedItems = null;
					if (prefs.getProperty("cache_name", "").trim().equals("") == false) {
						cachedItems = (Vector) info.get("cache_" + prefs.getProperty("cache_name"));
						if (cachedItems == null)
							cachedItems = new Vector();
						info.put("cache_" + prefs.getProperty("cache_name"), cachedItems);
					}
					if (ok == true && fail_file_out_of_date_range == false) {
						// Success.
						Start.checkStatus(tracker, this);

						// All of the items have been pulled and verified.
						if (cachedItems != null) {
							// Lookup of the current entries by relative path for the cache check
							// below.
							Properties check1_lookup = new Properties();
							for (int xx = 0; xx < check1.size(); xx++) {
								Properties p = (Properties) check1.elementAt(xx);
								check1_lookup.put(p.getProperty("path"), p);
							}
							// Walks the cache backwards so that removing an entry does not shift
							// the ones not yet visited. A cached entry survives only if a current
							// entry has the same path and matches by the rules below; otherwise it
							// is removed and, with find_deleted, reported as a new item.
							for (int xx = cachedItems.size() - 1; xx >= 0; xx--) {
								Start.checkStatus(tracker, this);

								Properties p = (Properties) cachedItems.elementAt(xx);
								boolean found = false;
								Start.checkStatus(tracker, this);

								Properties item = (Properties) check1_lookup.get(p.getProperty("path"));
								if (item != null) {
									// For _PATH caches an entry matches on the same path, with
									// folder slashes added, and for files on a modified time
									// within compareModified's tolerance.
									if (prefs.getProperty("cache_name", "").endsWith("_PATH")) {
										String p1 = p.getProperty("path");
										String p2 = item.getProperty("path");
										if (p1.endsWith("/") == false && p.getProperty("type", "").equalsIgnoreCase("DIR")) {
											p1 += "/";
										}
										if (p2.endsWith("/") == false && item.getProperty("type", "").equalsIgnoreCase("DIR")) {
											p2 += "/";
										}
										if (p1.equals(p2) && (p.getProperty("type").equalsIgnoreCase("DIR") || (p.getProperty("type").equalsIgnoreCase("FILE") && compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2"))))) {
											found = true;
										}
									} else if (prefs.getProperty("cache_name", "").endsWith("_SIZE")) {
										// For _SIZE caches an entry matches on the same path and,
										// for files, the same size.
										String p1 = p.getProperty("path");
										String p2 = item.getProperty("path");
										if (p1.endsWith("/") == false && p.getProperty("type", "").equalsIgnoreCase("DIR")) {
											p1 += "/";
										}
										if (p2.endsWith("/") == false && item.getProperty("type", "").equalsIgnoreCase("DIR")) {
											p2 += "/";
										}
										if (p1.equals(p2) && (p.getProperty("type").equalsIgnoreCase("DIR") || (p.getProperty("type").equalsIgnoreCase("FILE") && p.getProperty("size", "-1").equals(item.getProperty("size", "-2"))))) {
											found = true;
										}
									}
									// For any cache name, an entry also matches when the URL is
									// the same and, for files, the modified time agrees.
									if (p.getProperty("url").equals(item.getProperty("url")) && (p.getProperty("type").equalsIgnoreCase("DIR") || (p.getProperty("type").equalsIgnoreCase("FILE") && compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2"))))) {
										found = true;
									}
								}
								if (found == false) {
									log(true, "Removing non existant cached item:true", p);
									msg("Removing non existant cached item:" + VRL.safe(p));
									cachedItems.removeElementAt(xx);

									if (prefs.getProperty("find_deleted", "false").equals("true")) {
										log(true, "Added:true", p);
										msg("Added:" + p.getProperty("type") + ":" + VRL.safe(p));
										newItems.addElement(p);
										addStat(p, true);
									}
								}
							}
							check1_lookup.clear();
						} else if (prefs.getProperty("find_deleted", "false").equals("true")) {
							// Without a cache, find_deleted probes each entry: files through a 1
							// byte download in worker threads, at most max_threads at once, and
							// folders by listing them on the main client. Only an S3CrushClient
							// runs this; for any other client the loop exits at once.
							final Vector item_threads = new Vector();
							final Vector c_threads = new Vector();
							final int max_threads = 20;
							final Properties status = new Properties();
							final Object client_lock = new Object();
							// addedCount is kept as a string in status so the worker threads can
							// update it.
							status.put("addedCount", "0");
							for (int x = 0; x < check1.size(); x++) {
								if (c instanceof S3CrushClient == false)
									break;
								// No new probes start once addedCount reaches maxItems, though
								// probes already running can still add items.
								if (maxItems >= 0 && Integer.parseInt(status.getProperty("addedCount")) >= maxItems)
									break;
								Start.checkStatus(tracker, this);

								Properties item = (Properties) check1.elementAt(x);
								// Tag for this probe in item_threads: the index plus a
								// Common.makeBoundary suffix; the worker removes it when done.
								final String rand_id = x + "_" + Common.makeBoundary(3);
								if (item.getProperty("type", "DIR").equalsIgnoreCase("FILE")) {
									while (true) {
										// Waits in 100 ms steps until fewer than max_threads
										// probes are running, then starts this one.
										if (item_threads.size() < max_threads) {
											final VRL vrl_final = vrl;
											Runnable r = new Runnable() {
												public void run() {
													status.put("last_activity", System.currentTimeMillis() + "");
													GenericClient c2 = null;
													try {
														VRL vrl = new VRL(item.getProperty("url"));
														// Files of size 0 are not downloaded; they count as
														// deleted directly.
														if (item.getProperty("size", "").equals("0") == false) {
															// Client creation and configuration run one at a
															// time on client_lock, while login and download run
															// in parallel.
															synchronized (client_lock) {
																c2 = Common.getClient(Common.getBaseUrl(vrl_final.toString()), "QualaLor7", ftpLogIn);
																if (vrl_final.getProtocol().equalsIgnoreCase("VFS")) {
																	c2 = new VFSTaskClient(Common.getBaseUrl(vrl_final.toString()), "QualaLor7", ftpLogIn);
																}
																setClientConfig(prefs, c2, vrl_final);
															}
															// c_threads lists the open probe clients so the wait
															// loop can log them out to stop a stalled read.
															c_threads.addElement(c2);
															status.put("last_activity", System.currentTimeMillis() + "");
															if (c2 instanceof S3CrushClient == false)
																c2.login(vrl_final.getUsername(), vrl_final.getPassword(), "");
															else
																c2.login(vrl_final.getUsername(), vrl_final.getPassword(), Common.all_but_last(vrl_final.getPath()));
															Start.checkStatus(tracker, thisObj);

															try {
																// Reads one byte with a 60 second timeout; a failure
																// is only logged, and the client's error_msg decides
																// the result afterward.
																c2.setConfig("timeout", "60000");
																InputStream tmp_in = c2.download(vrl.getPath(), 0, 1, true);
																tmp_in.read();
																tmp_in.close();
															} catch (Exception e) {
																msg("" + vrl.getPath() + " 1 byte download failed:" + e);
															}
														}

														status.put("last_activity", System.currentTimeMillis() + "");
														// An error_msg containing does not exist, or a size
														// of 0, marks the file as deleted and adds it to
														// newItems with find_deleted and acceptAnyCert set.
														if ((c2 != null && c2.getConfig("error_msg", "").indexOf("does not exist") >= 0) || item.getProperty("size", "").equals("0")) {
															// Can't read the file/folder.  Assume that it was deleted
															log(true, "Added:true", item);
															msg("Added:" + item.getProperty("type") + ":" + vrl.getPath());
															item.put("acceptAnyCert", "true");
															item.put("find_deleted", "true");
															newItems.addElement(item);
															addStat(item, true);
															status.put("addedCount", (Integer.parseInt(status.getProperty("addedCount")) + 1) + "");
														}
														if (c2 != null) {
															c2.logout();
														}
														status.put("last_activity", System.currentTimeMillis() + "");
													} catch (Exception e) {
														msg(e);
													} finally {
														// The tag is removed even after an error, so the
														// wait loop can end.
														item_threads.remove(rand_id);
													}
													synchronized (c_threads) {
														if (c2 != null)
															c_threads.remove(c2);
													}
													status.put("last_activity", System.currentTimeMillis() + "");
												}
											};
											// The tag is added before the worker starts, so the
											// wait loop counts it from the beginning.
											item_threads.addElement(rand_id);
											Worker.startWorker(r, Thread.currentThread().getName() + ":find_deleted:" + vrl_final.safe());
											break;
										} else {
											Start.checkStatus(tracker, this);

											Thread.sleep(100);
										}
									}
								} else if (item.getProperty("type", "DIR").equalsIgnoreCase("DIR")) {
									// A folder is reported only when it lists empty and its URL is
									// not virtual.
									VRL vrl2 = new VRL(item.getProperty("url"));
									Vector list = new Vector();
									c.list(vrl2.getPath(), list);
									if (list.size() == 0 && vrl2.getProtocol().equalsIgnoreCase("virtual") == false) {
										// No items in folder
										log(true, "Added:true", item);
										msg("Added:" + item.getProperty("type") + ":" + vrl2.getPath());
										item.put("find_deleted", "true");
										item.put("acceptAnyCert", "true");
										newItems.addElement(item);
										addStat(item, true);
										status.put("addedCount", (Integer.parseInt(status.getProperty("addedCount")) + 1) + "");
									} else {
										msg("Ignoring:" + item.getProperty("type") + ":" + vrl2.getPath() + ":size=" + list.size());
									}
								}
							}
							// Wait for the item threads to finish, giving up after five minutes without activity
							String name_original = Thread.currentThread().getName();
							// Waits while probes remain and either some activity happened within
							// five minutes or a probe client is still open. Example: with no open
							// clients and the last activity six minutes ago, the loop ends even if
							// tags remain.
							while (item_threads.size() > 0 && ((System.currentTimeMillis() - Long.parseLong(status.getProperty("last_activity", System.currentTimeMillis() + "")) < 1000 * 60 * 5) || c_threads.size() > 0)) {
								try {
									Start.checkStatus(tracker, this);
								} catch (Exception e) {
									// Force stop of socket read
									synchronized (c_threads) {
										while (c_threads.size() > 0) {
											GenericClient c2 = (GenericClient) c_threads.remove(0);
											c2.logout();
										}
									}
									// The status exception is rethrown after every probe client
									// has been logged out.
									throw e;
								}
								// The thread name shows the probe counts while waiting and is
								// restored afterward.
								Thread.currentThread().setName(name_original + ":c_threads=" + c_threads.size() + ", item_threads=" + item_threads.size() + ", threads=" + threads.size() + ", item_threads_contents:" + item_threads);
								Thread.sleep(100);
							}
							Thread.currentThread().setName(name_original);
						}
						// Each entry records the final count of found entries in items_count.
						for (int x = 0; x < check1.size(); x++) {
							Start.checkStatus(tracker, this);

							Properties p1 = (Properties) check1.elementAt(x);
							p1.put("items_count", check1.size() + "");
						}
						// Normal output: each entry gets the_file_* keys and is skipped if the
						// cache already holds it unchanged or its URL is virtual; the rest are
						// added up to maxItems.
						if (prefs.getProperty("find_deleted", "false").equals("true") == false) {
							msg("Filtering find with check1 items:" + check1.size());
							int addedCount = 0;
							// Keyed by the_file_path, which is set to path for each entry below,
							// so the lookup uses relative paths.
							Properties cache_lookup = new Properties();
							for (int xx = 0; cachedItems != null && xx < cachedItems.size(); xx++) {
								Properties p = (Properties) cachedItems.elementAt(xx);
								cache_lookup.put(p.getProperty("the_file_path"), p);
							}
							int skipped = 0;
							for (int x = 0; x < check1.size(); x++) {
								Start.checkStatus(tracker, this);

								Properties item = (Properties) check1.elementAt(x);
								item.put("the_file_name", item.getProperty("name"));
								item.put("the_file_path", item.getProperty("path"));
								item.put("real_path", item.getProperty("path"));
								item.put("the_file_size", item.getProperty("size", "0"));
								copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));

								// If item is cached, skip it.
								boolean skip = false;
								Start.checkStatus(tracker, this);

								Properties p = (Properties) cache_lookup.get(item.getProperty("the_file_path"));
								// A cached match needs the same name and path, plus one of:
								// modified times that compareModified accepts, a folder, or for
								// _SIZE caches an equal size.
								if (p != null && p.getProperty("name").equals(item.getProperty("the_file_name")) && p.getProperty("the_file_path").equals(item.getProperty("the_file_path")) && (compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2")) || p.getProperty("type", "").equalsIgnoreCase("DIR") || (prefs.getProperty("cache_name", "").endsWith("_SIZE") && p.getProperty("size", "-1").equals(item.getProperty("size", "-2"))))) {
									skip = true;
									skipped++;
									// Only the first nine skips are logged individually; the total
									// is reported afterward when it is over 10.
									if (skipped < 10)
										msg("Skipped cached item:" + VRL.safe(item));
								}
								if (item.getProperty("url").toLowerCase().startsWith("virtual:")) {
									skip = true;
								}
								if (skip == false) {
									// Entries past the maxItems limit are dropped silently; -1
									// means no limit.
									if (maxItems < 0 || addedCount < maxItems) {
										log(true, "Added:true", item);
										msg("Added:" + item.getProperty("type") + ":" + VRL.safe(item));
										addedCount++;
										newItems.addElement(item);
										addStat(item, true);
										// With add_cache true, a clone goes into the cache so that
										// later changes to the item's keys do not alter the cached
										// entry.
										if (cachedItems != null && prefs.getProperty("add_cache", "true").equals("true")) {
											cachedItems.addElement(item.clone());
										}
									}
								}
							}
							if (skipped > 10) {
								msg("Skipped " + skipped + " cached items.");
							}
							cache_lookup.clear();
						}
						msg("Completing find with newItems items:" + newItems.size());
					}
					if (ok == false || check1.size() <= 0 || fail_file_out_of_date_range) {
						// We may have files still in progress.  We don't want to move these files until they are
						// complete, so keep looking for newer files until the time limit is hit.
						log(true, "Found files were still changing.  Ignoring.", lastItem);
						// Gives up once the elapsed time exceeds retry_minutes; with the default 0
						// this happens on the first failed scan. Example: retry_minutes 5 allows
						// retries until 300000 ms have passed.
						if (retry_minutes * 1000 * 60 < System.currentTimeMillis() - start) {
							log(true, "Giving up looking for files after " + retry_minutes + " minutes.", lastItem);
							if (prefs.getProperty("fail_no_files", "false").equals("true"))
								throw new Exception("No stable items were found.");
							break;
						} else {
							// The client logs out before the wait and a new one logs in afterward,
							// so no session stays open across the delay.
							if (c != null)
								c.logout();
							log(true, "Waiting " + retry_delay + " seconds and scanning again.", lastItem);
							Thread.sleep(1000 * retry_delay);

							c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
							if (vrl.getProtocol().equalsIgnoreCase("VFS")) {
								c = new VFSTaskClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
							}
							setClientConfig(prefs, c, vrl);
							if (c instanceof S3CrushClient == false)
								c.login(vrl.getUsername(), vrl.getPassword(), "");
							else
								c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
						}
					} else {
						// A successful scan ends the loop.
						break;
					}
				}
			} finally {
				// Logs out whichever client is current, including one created for a retry.
				if (c != null)
					c.logout();
			}
			max_items_status.append("DONE");

			// newItems includes the passed-through input items, so this fails only when those are
			// absent too.
			if (prefs.getProperty("fail_no_files", "false").equals("true") && newItems.size() == 0)
				throw new Exception("No items were found.");
			// Errors while recording the success time are only logged and do not fail the task.
			try {
				// Update the last successful Find execution of the job
				if (newItems.size() > 0) {
					// Only the first Find in the job records its success time, and only once per
					// tracker. The list keeps about the newest
					// branevik.tasks.last_success_times_count entries; the oldest are removed from
					// the front first.
					if (Common.V() >= 10 && task_bridge != null && tracker.getProperty("updated_last_success_times", "false").equals("true") == false) {
						// Only the task whose connectionID equals the job's first Find ID goes on;
						// the tracker flag is set before the write, so a later failure is not
						// retried.
						String first_find_id = Common.getFirstFindInJobConnectionId(parentObj.getSettings());
						if (first_find_id.equals(prefs.getProperty("connectionID", "missing"))) {
							tracker.put("updated_last_success_times", "true");
							// The job is reloaded by scheduleName, and the changed copy is written
							// back to jobs/<scheduleName>/job.XML under the jobs_location system
							// property.
							Properties settings2 = Start.loadJob(parentObj.getSettings().getProperty("scheduleName", ""));
							if (settings2 != null) {
								Vector tasks2 = (Vector) settings2.get("tasks");
								boolean found_find = false;
								// Scans tasks up to and including the first Find task, so only a
								// matching entry at or before that Find gets the new time.
								for (int x = 0; x < tasks2.size() && found_find == false; x++) {
									Start.checkStatus(tracker, this);

									Properties task_item = (Properties) tasks2.elementAt(x);
									if (found_find == false && task_item.getProperty("connectionID", "NONE").equals(prefs.getProperty("connectionID", "missing"))) {
										String last_success_times = task_item.getProperty("last_success_times", "");
										// Example with a limit of 10: a list of 11 times loses its
										// first entry, then the new time is appended, leaving 11;
										// an empty list splits to length 1 and is kept.
										while (last_success_times.split(",").length > Integer.parseInt(System.getProperty("branevik.tasks.last_success_times_count", "10")))
											last_success_times = last_success_times.substring(last_success_times.indexOf(",") + 1);
										task_item.put("last_success_times", last_success_times + (last_success_times.length() > 0 ? "," : "") + System.currentTimeMillis());
										// writeXMLObject is called through reflection on
										// task_bridge with the path, the settings and the root
										// name.
										task_bridge.getClass().getDeclaredMethod("writeXMLObject", new Class[] { String.class, Object.class, String.class }).invoke(task_bridge, new Object[] { System.getProperty("branevik.jobs_location", "./") + "jobs/" + settings2.getProperty("scheduleName", "") + "/" + "job.XML", settings2, "job" });
									}
									if (task_item.getProperty("type", "").equalsIgnoreCase("Find"))
										found_find = true;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				msg(e);
			}
		} catch (Exception e) {
			// Any failure is kept in error, and the log is drained with detail lines included
			// before the error is reported.
			this.error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
		}

		// Removes the placeholder from the output in case it was added there.
		if (fake_item != null)
			newItems.remove(fake_item);
		// Flushes client log lines left over from the last step, without detail lines.
		drainLog();
	}

	/**
	 * Sums minutes, hours and days, each resolved against the given item, into milliseconds.
	 * Example: minutes 30 and hours 1 give 1800000 + 3600000 = 5400000. A non-numeric value throws
	 * NumberFormatException.
	 */
	public long getTimeOffset(Properties fake_item) {
		long timeOffset = 0;
		timeOffset += 60000L * Long.parseLong(replace_vars_line(prefs.getProperty("minutes", "0"), fake_item, info));
		timeOffset += hour * Long.parseLong(replace_vars_line(prefs.getProperty("hours", "0"), fake_item, info));
		timeOffset += 24 * hour * Long.parseLong(replace_vars_line(prefs.getProperty("days", "0"), fake_item, info));
		return timeOffset;
	}

	/**
	 * Two modified stamps match when the strings are equal or when they parse to numbers exactly
	 * one hour apart in either direction. Example: 7200000 and 3600000 match, 7200000 and 7199999
	 * do not; the callers' defaults -1 and -2 never match, so a missing stamp on either side
	 * fails.
	 */
	public static boolean compareModified(String m1, String m2) {
		if (m1.equals(m2))
			return true;
		try {
			long ml1 = Long.parseLong(m1);
			long ml2 = Long.parseLong(m2);
			if (ml1 == ml2 - hour || ml1 == ml2 + hour)
				return true;
		} catch (NumberFormatException e) {
		}
		return false;
	}

	/**
	 * Lists one folder and recurses into subfolders until depth reaches 0, appending to list1 the
	 * entries that match findFilter and stay inside the age window. Example: a depth of 1 lists
	 * only the root, because the recursive call gets 0 and returns at once.
	 */
	public void getList(GenericClient c, Vector list1, VRL vrl, int depth, int start_depth, Properties filter_item) throws Exception {
		if (depth <= 0)
			return;
		msg("(" + depth + ") Getting list for " + vrl.safe());
		Vector list = new Vector();
		// A listing error at the root always propagates; in a subfolder it propagates unless
		// ignore_subfolder_cwd_errors is true, in which case it is logged and that folder
		// contributes nothing.
		try {
			c.list(vrl.getPath(), list);
		} catch (Exception e) {
			if (depth == start_depth) {
				throw e;
			} else {
				if (prefs.getProperty("ignore_subfolder_cwd_errors", "false").equals("false")) {
					throw e;
				} else {
					msg("Error:" + vrl.safe() + ":" + e);
				}
			}
		}

		long timeOffset = getTimeOffset(fake_item);
		boolean newer = prefs.getProperty("modified_comparison", "old").equalsIgnoreCase("new");
		int total_matched = 0;
		String last_filter = "*";
		for (int x = 0; x < list.size(); x++) {
			Properties item = (Properties) list.elementAt(x);
			// The filter resolves against the input item when there is one, otherwise against each
			// listed entry, so it can differ from entry to entry.
			String filter = replace_vars_line(prefs.getProperty("findFilter"), (filter_item == null ? item : filter_item), info);
			filter = Common.url_decode(filter);
			last_filter = filter;
			// Folder URLs get a trailing slash before matching, so folder patterns are tested
			// against the slash form.
			if (item.getProperty("type", "FILE").equalsIgnoreCase("DIR") && item.getProperty("url").endsWith("/") == false) {
				item.put("url", item.getProperty("url") + "/");
			}
			String url = Common.url_decode(item.getProperty("url"));
			boolean foundMatch = false;
			if (Common.do_search(filter, url, false, 0)) {
				foundMatch = true;
			}
			// Example with a one hour window and time_offset 2: time_diff = now - 3600000 - 120 *
			// 60000, which is now minus three hours.
			long time_diff = System.currentTimeMillis() - timeOffset;
			try {
				// Compare as if the modified stamp were shifted by time_offset, as run() does.
				time_diff -= ((int) (Float.parseFloat(prefs.getProperty("time_offset").trim()) * 60)) * 60000L;
			} catch (Exception e) {
			}
			// A matched entry outside the window is logged as a failure and dropped, and with
			// fail_file_out_of_date_range it also flags the pass. The comparisons are strict, so a
			// stamp exactly at the boundary is kept; with timeOffset 0 no entry fails here.
			if (foundMatch && timeOffset != 0 && (!newer || time_diff > Long.parseLong(item.getProperty("modified", System.currentTimeMillis() + ""))) && (newer || time_diff < Long.parseLong(item.getProperty("modified", System.currentTimeMillis() + "")))) {
				if (timeOffset != 0 && prefs.getProperty("log_comparisons", "true").equals("true"))
					msg("FAILURE:" + new VRL(item.getProperty("url")).safe() + " timeOffset=" + timeOffset + " values:" + time_diff + " vs. " + item.getProperty("modified"));
				if (prefs.getProperty("fail_file_out_of_date_range", "false").equals("true")) {
					fail_file_out_of_date_range = true;
					msg("Failing Find task on first pass due to file being out of the date range:" + new VRL(item.getProperty("url")).safe());
				}
			} else if (foundMatch && prefs.getProperty("ignore_folders", "false").equalsIgnoreCase("true") && !item.getProperty("type", "").equalsIgnoreCase("DIR")) {
				list1.addElement(item);
				total_matched++;
			} else if (foundMatch && prefs.getProperty("ignore_folders", "false").equalsIgnoreCase("false")) {
				list1.addElement(item);
				total_matched++;
			}
		}
		msg("Found " + list.size() + " in folder " + vrl.safe() + " of which " + total_matched + " matched the filename patterns and date/type constraints.  Filter=" + last_filter + "  Total list size now:" + list1.size());
		// Lists every raw entry when debug_list is true or the task name contains debug.
		if (prefs.getProperty("debug_list", "false").equals("true") || prefs.getProperty("name", "").indexOf("debug") >= 0) {
			for (int x = 0; x < list.size(); x++) {
				msg("" + VRL.safe((Properties) list.elementAt(x)));
			}
		}

		// Recursion visits every listed folder, whether or not it matched findFilter; a
		// sourceFilter other than * or empty limits which folders are entered.
		for (int x = 0; x < list.size(); x++) {
			Start.checkStatus(tracker, this);

			Properties item = (Properties) list.get(x);
			if (item.getProperty("type", "").equalsIgnoreCase("DIR")) {
				boolean ok = true;
				if (prefs.getProperty("sourceFilter", "*").equals("*") == false && prefs.getProperty("sourceFilter", "*").equals("") == false) {
					ok = false;
					// Ensure that they meet the filter also.
					String filter = replace_vars_line(prefs.getProperty("sourceFilter", "*"), (filter_item == null ? item : filter_item), info);
					filter = Common.url_decode(filter);
					String url = Common.url_decode(item.getProperty("url"));

					if (Common.do_search(filter, url, false, 0)) {
						ok = true;
					}
					msg("Using source filter for folder traversal logic:" + prefs.getProperty("sourceFilter", "*") + ":ok=" + ok + ":" + VRL.safe(item));
				}
				if (ok == true)
					// Recurse into subfolders that pass the source filter
					getList(c, list1, new VRL(vrl + item.getProperty("name") + "/"), depth - 1, start_depth, filter_item);
			}
		}
	}

	/**
	 * Drains the queued log lines and discards detail lines.
	 */
	public void drainLog() {
		drainLog(false);
	}

	/**
	 * Takes each queued line from the front and passes it to msg. Lines starting with ~ are detail
	 * lines, shown without the ~ only when details is true and discarded otherwise. Any error ends
	 * the drain quietly.
	 */
	public void drainLog(boolean details) {
		try {
			while (ftpLogIn.size() > 0) {
				String log = ftpLogIn.remove(0).toString();

				boolean isDetailLog = log.startsWith("~");
				if (!details && isDetailLog) {
					continue;
				}

				msg(isDetailLog ? log.substring(1) : log);
			}
		} catch (Exception e) {
		}
	}
}
