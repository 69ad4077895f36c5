/*
 * Builds report parameters from prefs plus a folder and file name taken from destPath expanded
 * against the first item, asks task_bridge to run the report through reflection, then logs in at
 * that destination, stats the file there and appends the stat, carrying the report response, to
 * the passed-through items.
 */
package tasks;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class ReportTask extends Task {
  public ReportTask(Properties prefs, Vector items, Properties info, Vector tracker) {
    super(prefs, items, info, tracker);
  }

  /**
   * Runs synchronously on the calling thread and always returns null.
   */
  public Task go() {
    run();
    return null;
  }

  public void run() {
    // Returns before newItems is even filled when Common.V() is below 11.
    if (Common.V() < 11)
      return;
    newItems = (Vector) items.clone();
    try {
      // With no input, a placeholder item gives the destPath template something to expand; it is
      // added after newItems was cloned, so it never appears in the output.
      if (items.size() == 0) {
        Properties fake_item = new Properties();
        fake_item.put("url", "virtual://nothing");
        fake_item.put("name", "fake empty name");
        fake_item.put("the_file_name", "fake empty name");
        fake_item.put("the_file_path", "/nothing/");
        items.addElement(fake_item);
      }
      Properties item = (Properties) items.get(0);

      // A missing or blank destPath falls back to the first item's own URL.
      String destPath = prefs.getProperty("destPath", "{url}");
      if (destPath.trim().equals("")) {
        destPath = "{url}";
      }

      String url = replace_vars_line(destPath, item, info);

      url = Common.dots(url);
      // The same slash clean-up and file URL normalisation used for rename targets, so report
      // paths follow the same rules.
      if (url.indexOf(":////") < 0) {
        url = Common.replace_str(url, "\\", "/");
        url = Common.replace_str(url, "://", ":\\\\");
        url = Common.replace_str(url, "//", "/");
        url = Common.replace_str(url, ":\\\\", "://");
      }
      if (url.startsWith("/")) {
        url = "file:/" + url;
      }
      if (url.toLowerCase().startsWith("file:/") && !url.toLowerCase().startsWith("file://")) {
        url = "file://" + url.substring("file:/".length());
      }

      Properties params = new Properties();
      params.putAll(prefs);
      // The report folder and file name are both taken from the same normalised URL that is later
      // stat'ed, so the bridge writes where the client looks.
      params.put("reportFolder", Common.all_but_last(url));
      params.put("reportFilename", Common.last(url));

      Object response = null;
      if (task_bridge != null) {
        response = task_bridge.getClass().getDeclaredMethod("runReport", new Class[] { Properties.class }).invoke(task_bridge, new Object[] { params });
      }

      VRL vrl = new VRL(url);

      GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", clientLogIn);
      c.setConfig("simple", prefs.getProperty("simple", "false"));
      this.setClientConfig(prefs, c, vrl);

      c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
      if (c instanceof S3CrushClient) {
        ((S3CrushClient) c).login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
      } else {
        c.login(vrl.getUsername(), vrl.getPassword(), "");
      }

      // The stat of the written report replaces the input item, and the bridge's response is
      // attached to it under report_content.
      item = c.stat(vrl.getPath());
      item.put("report_content", response);
      newItems.add(item);
    } catch (Exception e) {
      error = e;
      msg(e);
      log(false, e.toString(), null);
      drainLog(true);
    }
  }
}
