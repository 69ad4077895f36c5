/*
 * For each item whose decoded URL matches the sourceFilter pattern and uses the file protocol,
 * finds the first enabled preview worker that accepts the file's extension and runs its
 * conversion. The metadata from the conversion is merged into the item. The output vector becomes
 * the input vector itself. On failure, lastItem is appended to the output if it is absent.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.PreviewWorker;
import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

public class PreviewTask extends Task {

	public PreviewTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the work on the caller's thread and always returns null.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = ((Properties) items.elementAt(x));
				this.lastItem = item;
				String url = item.getProperty("url");
				// The filter and the URL are both URL-decoded before they are matched.
				if (com.branevik.client.Common.do_search(com.branevik.client.Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), com.branevik.client.Common.url_decode(url), false, 0)) {
					Start.checkStatus(tracker, this);
					msg("Checking URL for FILE preview:" + new VRL(url).getProtocol() + ": " + new VRL(url).safe());
					if (new VRL(url).getProtocol().equalsIgnoreCase("file")) {
						Start.checkStatus(tracker, this);
						for (int xx = 0; xx < ServerStatus.thisObj.previewWorkers.size(); xx++) {
							// use the first enabled preview worker that handles this file's extension
							PreviewWorker preview = (PreviewWorker) ServerStatus.thisObj.previewWorkers.elementAt(xx);
							msg("Checking preview worker for enabled and extension:" + xx + ":" + com.branevik.client.Common.last(url) + ": debug_enabled=" + preview.prefs.getProperty("preview_debug"));
							// Only the first worker that is enabled and accepts the extension is
							// used, because the loop breaks after a conversion.
							if (preview.prefs.getProperty("preview_enabled", "false").equalsIgnoreCase("true") && preview.checkExtension(com.branevik.client.Common.last(url), item)) {
								msg("Using preview worker :" + xx + ", generating preview.");
								GenericClient c = Common.getClient(url, "PREVIEW", new Vector());
								Properties metainfo = new Properties();
								// qlmanage conversions run one at a time per worker
								if (preview.prefs.getProperty("preview_command_line").indexOf("qlmanage") >= 0) {
									synchronized (preview) {
										preview.doConvert(c, item, null, false, metainfo, false);
									}
								} else {
									preview.doConvert(c, item, null, false, metainfo, false);
								}
								msg("Preview generation complete: " + new VRL(url).safe());
								// Merging metainfo into itself first means the item's values win
								// on shared keys. For example, if both hold "size", the item keeps
								// its own value and gains only the keys that are new from the
								// conversion.
								metainfo.putAll(item);
								item.putAll(metainfo);
								log(true, "true", item);
								break;
							}
						}
						// A stat is added for every file item that passed the filter, even when no
						// worker matched.
						addStat(item, true);
						// process_first stops after the first filtered file item, whether or not a
						// preview was made.
						if (prefs.getProperty("process_first", "false").equals("true"))
							break;
					}
				}
			}

			// The output is the same vector as the input, so every item passes through, including
			// ones that got no preview.
			newItems = items;
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);

			// failure, re-add the last item if it is not already in the output
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}
}
