/*
 * Renames each input item that passes sourceFilter to a target URL built from the newName
 * template, using a remote client that is replaced only when the target's protocol, user,
 * password, host or port differ from the previous one. Items that are filtered out, or that come
 * after the first processed item when process_first is set, pass through unchanged. When
 * skipSubitems is on, renamed directories are remembered so that later items under them have their
 * URL prefix rewritten instead of being renamed again. Results collect in newItems, and any failed
 * rename makes the run throw once the client has logged out.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class RenameTask extends Task {
  public RenameTask(Properties prefs, Vector items, Properties info, Vector tracker) {
    super(prefs, items, info, tracker);
  }

  public void run() {
    try {
      Vector parent_items = new Vector();
      int processed = 0;
      boolean ok_overall = true;
      GenericClient c = null;
      String last_root = "";
      try {
        for (int x = 0; x < items.size(); x++) {
          Start.checkStatus(tracker, this);
          Properties item = (Properties) items.elementAt(x);
          lastItem = item;
          String urlStr = item.getProperty("url");
          VRL vrl = new VRL(urlStr);

          // An item passes straight through, counted as a success, when the filter does not match
          // it or when process_first is anything but "false" and one item has already been
          // processed.
          if (!Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(urlStr), false, 0)
              || ((processed != 0) && !prefs.getProperty("process_first", "false").equals("false"))) {
            newItems.addElement(item);
            addStat(item, true);
          } else {
            processed++;

            Start.checkStatus(tracker, this);
            Properties tempPrefs = GenericClient.copyConnectionItems(item);
            // {item_num} is the 1-based position in the input list, so the third item gives "3".
            String urlStr2 = Common.replace_str(prefs.getProperty("newName"), "{item_num}", (x + 1) + "");
            urlStr2 = replace_vars_path(urlStr2, item, info);
            if (urlStr2.indexOf(":") < 0)
              urlStr2 = Common.url_encode(urlStr2);
            if (urlStr2.indexOf(":") < 0) {
              urlStr2 = Common.all_but_last(urlStr) + urlStr2;
            }
            urlStr2 = Common.dots(urlStr2);
            // Doubled slashes are collapsed while "://" is shielded by swapping it to ":\\" and
            // back; URLs containing ":////" skip this step.
            if (urlStr2.indexOf(":////") < 0) {
              urlStr2 = Common.replace_str(urlStr2, "\\", "/");
              urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
              urlStr2 = Common.replace_str(urlStr2, "//", "/");
              urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
            }
            if (urlStr2.startsWith("/")) {
              urlStr2 = "file:/" + urlStr2;
            }
            if (urlStr2.toLowerCase().startsWith("file:/") && !urlStr2.toLowerCase().startsWith("file://")) {
              urlStr2 = "file://" + urlStr2.substring("file:/".length());
            }
            VRL vrl2 = new VRL(urlStr2);
            // Key used to decide whether the open client can be reused for this target.
            String new_root = vrl2.getProtocol() + ":" + vrl2.getUsername() + ":" + vrl2.getPassword() + ":" + vrl2.getHost() + ":" + vrl2.getPort();
            // The client is built and logged in from the source URL, but reuse is decided by the
            // target's root, so consecutive items with the same target root share one session.
            if (c == null || !last_root.equals(new_root)) {
              if (c != null)
                c.logout();
              drainLog();
              c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
              this.setClientConfig(prefs, c, vrl);
              c.setupConfig(tempPrefs, item);
              if (c instanceof S3CrushClient) {
                ((S3CrushClient) c).login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
              } else {
                c.login(vrl.getUsername(), vrl.getPassword(), "RenameTask");
              }

              last_root = new_root;
            }

            drainLog();
            boolean ok = false;
            boolean parent_renamed = false;

            // An unparsable retry value stays 0; the loop below makes retry+1 attempts, so 0 gives
            // one try and 2 gives three.
            int retry = 0;
            try {
              retry = Integer.parseInt(prefs.getProperty("retry", "0"));
            } catch (Exception e) {
            }
            // A child of a directory renamed earlier in this run only has its URL prefix swapped
            // to the parent's new URL (url2) and counts as done without a server call.
            if (prefs.getProperty("skipSubitems", "true").equals("true")) {
              for (int xx = 0; xx < parent_items.size(); xx++) {
                Properties pitem = (Properties) parent_items.elementAt(xx);
                if (item.getProperty("url").startsWith(pitem.getProperty("url"))) {
                  item.put("url", Common.replace_str(item.getProperty("url"), pitem.getProperty("url"), pitem.getProperty("url2")));
                  ok = true;
                  parent_renamed = true;
                }
              }
            }
            while (retry-- >= 0 && !ok) {
              String url_old = item.getProperty("url");
              String name_old = item.getProperty("the_file_name");
              Start.checkStatus(tracker, this);
              msg("renaming " + vrl.safe() + " to " + vrl2.safe());
              // before rename, do the overwrite check
              if (prefs.getProperty("overwrite", "false").equals("true") && !vrl2.getPath().equals(vrl.getPath())) {
                Properties del_stat = c.stat(vrl2.getPath());
                if (del_stat != null) {
                  if (del_stat.getProperty("type").equalsIgnoreCase("FILE")) {
                    c.delete(vrl2.getPath());
                  }
                }
              }
              drainLog();
              // A target equal to the source counts as success without calling rename.
              if (vrl.getPath().equals(vrl2.getPath())) {
                ok = true;
              } else {
                ok = c.rename(vrl.getPath(), vrl2.getPath(), prefs.getProperty("overwrite", "false").equals("true"));
              }
              if (ok && prefs.getProperty("touch", "false").equals("true")) {
                long new_time = System.currentTimeMillis();
                c.mdtm(vrl2.getPath(), new_time);
                item.put("modified", new_time + "");
              }
              drainLog();
              // If rename reported failure but the source is gone and the target exists, the
              // rename is treated as having happened.
              if (!ok) {
                if (c.stat(vrl.getPath()) == null && c.stat(vrl2.getPath()) != null)
                  ok = true;
              }
              if (!ok) {
                // The one-second pause only happens when another attempt remains.
                if (retry >= 0) {
                  msg("rename failed, trying again..." + vrl2.safe());
                  Thread.sleep(1000);
                }
              } else {
                // The preview file, whose path comes from getPreviewPath on task_bridge via
                // reflection, is renamed to the new name in its own folder and keeps its
                // modification time; a failed rename throws and aborts the whole run through the
                // outer catch.
                if (prefs.getProperty("update_keywords", "false").equals("true")) {
                  String preview_path = "";
                  try {
                    if (task_bridge != null) {
                      preview_path = task_bridge.getClass().getDeclaredMethod("getPreviewPath", new Class[] { Properties.class }).invoke(task_bridge, new Object[] { item }) + "";
                    }

                  } catch (Exception e) {
                    msg(e);
                  }
                  if (!preview_path.equals("") && !preview_path.startsWith("Error: ")) {
                    long mdtm = (new File_U(preview_path)).lastModified();
                    boolean rename_ok = (new File_U(preview_path)).renameTo(new File_U(Common.all_but_last(preview_path) + vrl2.getName()));
                    if (!rename_ok) {
                      throw new Exception("Could not reanme keyword! Path source: " + preview_path + " dest : " + Common.all_but_last(preview_path) + vrl2.getName());
                    }
                    (new File_U(Common.all_but_last(preview_path) + vrl2.getName())).setLastModified(mdtm);
                  } else {
                    msg("Could not found keyword path! Path=" + vrl.getPath() + " Preview path : " + preview_path);
                  }
                }
                // The pre-rename URL and name are kept on the item for later tasks.
                item.put("url_old", url_old);
                item.put("name_old", name_old);
                item.put("the_file_name_old", name_old);
              }
            }
            if (ok) {
              // The clone is taken before url2 is set, so the outgoing item carries the new URL
              // but not url2; the original item, which is what parent_items holds for directories,
              // gets url2 for the prefix rewrite.
              Properties newItem = (Properties) item.clone();
              if (!parent_renamed) {
                if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR"))
                  parent_items.addElement(item);
                item.put("url2", vrl2.toString());
                newItem.put("url", vrl2.toString());
                newItem.put("name", Common.last(vrl2.toString()));
                newItem.put("the_file_name", newItem.getProperty("name"));
                if (newItem.containsKey("path")) {
                  newItem.put("the_file_path", newItem.getProperty("path"));
                }
              }
              newItems.addElement(newItem);
              lastItem = newItem;
              addStat(newItem, true);
            } else {
              if (c.stat(vrl2.getPath()) != null)
                msg("Item already exists, so rename failed..." + vrl2.safe());
            }
            drainLog();
            log(ok, ok + "", item);
            // A failed item is passed on unchanged and marks the whole run as failed.
            if (!ok) {
              newItems.addElement(item);
              addStat(item, false);
              ok_overall = false;
            }
            Start.checkStatus(tracker, this);
          }
        }
      } finally {
        // Logging out here runs even when a rename throws, so the session is closed on every exit
        // path.
        if (c != null) {
          c.logout();
        }
        drainLog();
      }
      // The message reads the retry setting with a default of "1", while the loop above defaults
      // it to "0".
      if (!ok_overall)
        throw new Exception("Rename failed after " + (prefs.getProperty("retry", "1")) + " attempts.");
    } catch (Exception e) {
      error = e;
      msg(e);
      log(false, e.toString(), null);
      drainLog(true);
      // Makes sure the item being handled when the error hit is still passed on.
      if (newItems.indexOf(lastItem) < 0)
        newItems.addElement(lastItem);
    }
  }

}
