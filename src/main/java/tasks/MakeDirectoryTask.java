/*
 * Creates a destination directory for each queued item whose URL matches the configured source
 * filter, building the target path from the destPath template. A single client connection is
 * reused while consecutive targets share protocol, credentials, host and port, and is logged out
 * when the target changes or the run ends. Directories already created during this run are
 * skipped. Any failure is stored in error and logged, and the item being handled is kept in
 * newItems.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class MakeDirectoryTask extends Task {

	public MakeDirectoryTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	
	/**
	 * Keys are full target VRL strings; an entry is added only after makedirs returns normally.
	 */
	Properties prior_creates = new Properties();
	
	@Override
	public void run() {
		Properties fake_item = null;

		try {
			newItems = (Vector) items.clone();
			// With no input items, a synthetic item pointing at destPath lets the loop run once;
			// it is removed from newItems before run returns.
			if (items.size() == 0) {
				String destPath = replace_vars_line(prefs.getProperty("destPath"), info, info);
				fake_item = new Properties();
				fake_item.put("url", destPath);
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", new VRL(destPath).getPath());
				items.addElement(fake_item);
			}
			GenericClient c = null;
			String last_root = "";
			try {
				for (int x = 0; x < items.size(); x++) {
					Start.checkStatus(tracker, this);
					Properties item = (Properties) items.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					String file_filter = replace_vars_line(prefs.getProperty("sourceFilter"), item, info);

					if (Common.do_search(Common.url_decode(file_filter), Common.url_decode(url), false, 0) == true) {
						Start.checkStatus(tracker, this);
						String url2 = replace_vars_line(prefs.getProperty("destPath"), item, info);
						url2 = Common.dots(url2);
						// collapse duplicate slashes while keeping the protocol separator intact
						if (url2.indexOf(":////") < 0) {
							url2 = Common.replace_str(url2, "\\", "/");
							url2 = Common.replace_str(url2, "://", ":\\\\");
							url2 = Common.replace_str(url2, "//", "/");
							url2 = Common.replace_str(url2, ":\\\\", "://");
						}
						VRL vrl = new VRL(url2);
						if (prior_creates.containsKey(vrl + "")) {
							if (prefs.getProperty("name").toLowerCase().endsWith("_debug")) {
								msg("Directory already exists, skipping creation: " + vrl.safe());
							}
							continue;
						}
						msg("MakeDirectory:" + vrl.safe());
						Properties tempPrefs = GenericClient.copyConnectionItems(item);
						// Two targets that differ only in path produce the same root, so the open
						// client is kept for them.
						String new_root = vrl.getProtocol() + ":" + vrl.getUsername() + ":" + vrl.getPassword() + ":" + vrl.getHost() + ":" + vrl.getPort();
						if (c == null || last_root.equals(new_root) == false) {
							if (c != null) {
								c.logout();
							}
							drainLog();
							c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));

							c.setupConfig(tempPrefs, item);
							setClientConfig(prefs, c, vrl);
							// An S3 client logs in with the parent of the target path as its start
							// path.
							if (c instanceof S3CrushClient) {
								c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
							} else {
								c.login(vrl.getUsername(), vrl.getPassword(), "MakeDirectory");
							}
							last_root = new_root;
						}

						Start.checkStatus(tracker, this);
						try {
							c.makedirs(vrl.getPath());
							prior_creates.put(vrl + "", "");
						} catch (Exception e) {
							// An error whose text contains "exists" counts as success, but the
							// path is not added to prior_creates.
							if ((e + "").toLowerCase().indexOf("exists") < 0) {
								throw e;
							}
						}

						log(true, "true", item);
						addStat(item, true);
						// When process_first is "true", work stops after the first matching item.
						if (prefs.getProperty("process_first", "false").equals("true")) {
							break;
						}
					}
				}
			} finally {
				if (c != null) {
					c.logout();
				}
				drainLog();
			}

		} catch (Exception e) {
			this.error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			// Keeps the failed item in newItems, without a duplicate if it is already there.
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
		if (fake_item != null) {
			newItems.remove(fake_item);
		}
	}

}
