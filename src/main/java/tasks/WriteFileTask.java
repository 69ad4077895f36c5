/*
 * Applies a configured write to a target file for each matched work item and passes the items on
 * in newItems. run filters items with sourceFilter and picks a write mode from loop_items and
 * appender. doWrite then resolves filePath and fileContents, logs a client in and creates the file
 * if needed, all under a per-path lock. It then rereads, edits or appends the contents and writes
 * them back, retrying while the file is stale or in use. doAddAfter can stat the result and add it
 * as a new item.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class WriteFileTask extends Task {

	public WriteFileTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the whole task on the calling thread, then returns null.
	 */
	public Task go()
	{
		run();
		return null;
	}

    /**
     * Static, so every task in the JVM shares it: one monitor object per local FILE path. Entries
     * are only ever added.
     */
    private static final ConcurrentHashMap<String, Object> write_locks = new ConcurrentHashMap<String, Object>();

    /**
     * For FILE targets, returns the same monitor for equal paths. Any other protocol gets a fresh
     * object, so the synchronized block in doWrite gives no exclusion between threads there.
     */
    private static Object getWriteLock(com.branevik.client.VRL vrl) {
       if(!vrl.getProtocol().equalsIgnoreCase("FILE")){
            return new Object();
        }
        String path = vrl.getPath();
        Object lock = write_locks.get(path);
        if(lock == null) {
            lock = new Object();
            // Two threads may both miss on get; putIfAbsent keeps only the first object stored,
            // and the loser adopts that prior one.
            Object prior = write_locks.putIfAbsent(path, lock);
            if(prior != null){ lock = prior; }
        }
        return lock;
    }
    
	public void run() {
        Properties fake_item = null;
		try {
			Vector itemsFound = new Vector();
            // With no items and no per-line placeholder in beforeContent, afterContent or
            // fileContents, a placeholder item is added so the loop and a write still happen once.
            // It is removed again at the end of run.
            if(items.size() == 0 && (prefs.getProperty("beforeContent", "").toUpperCase().indexOf("<LINE>")>=0 || prefs.getProperty("beforeContent", "").indexOf("{line_start}")>=0) == false && (prefs.getProperty("afterContent", "").toUpperCase().indexOf("<LINE>")>=0 || prefs.getProperty("afterContent", "").indexOf("{line_start}")>=0) == false && (prefs.getProperty("fileContents", "").toUpperCase().indexOf("<LINE>")>=0 || prefs.getProperty("fileContents", "").indexOf("{line_start}")>=0) == false){
                fake_item = new Properties();
                fake_item.put("url", "virtual://nothing");
                fake_item.put("name", "fake empty name");
                fake_item.put("the_file_name", "fake empty name");
                fake_item.put("the_file_path", "/nothing/");
                fake_item.put("path", "/nothing/");
                items.addElement(fake_item);
            }
			for(int x=0; x<items.size(); x++) {
				Start.checkStatus(tracker, this);

                Properties item = (Properties) items.elementAt(x);
                lastItem = item;
				String url = item.getProperty("url");

				// The sourceFilter, after variable replacement and URL decoding, is matched
				// against each decoded item URL. Only matches reach itemsFound.
				if(Common.do_search(Common.url_decode(replace_vars_line(
						prefs.getProperty("sourceFilter"), item, info)),
						Common.url_decode(url), false, 0)) {
					itemsFound.addElement(item);
				}
			}

			boolean need_to_add_item = true;
			// loop_items "false" writes all matches at once. "true" with appender "true" does one
			// appending pass over all of them. "true" alone writes once per item. Any other
			// loop_items value writes nothing.
			if(itemsFound.size() > 0 && prefs.getProperty("loop_items", "false").equals("false")) {
				doWrite(itemsFound, false);
			}
			else if(itemsFound.size() > 0 && prefs.getProperty("loop_items", "false").equals("true") && prefs.getProperty("appender","false").equals("true")) {
				doWrite(itemsFound, true);
			}
			else if(itemsFound.size() > 0 && prefs.getProperty("loop_items", "false").equals("true")) {
				// The per-item branch runs doAddAfter itself after each write, so the call after
				// the loop is skipped.
				need_to_add_item = false;
				for(int x=0; x<itemsFound.size(); x++) {
					Vector v = new Vector();
					v.addElement(itemsFound.elementAt(x));
                    lastItem = (Properties) itemsFound.elementAt(x);
					doWrite(v, false);
                    addStat(lastItem, true);
					if(prefs.getProperty("addFileAfter", "false").equals("true"))
						doAddAfter(v);
					// process_first stops after the first matched item has been written.
					if(prefs.getProperty("process_first", "false").equals("true")){
	                    break;
	                }
				}
			}
            // All items, matched or not, are forwarded.
            newItems.addAll(items);
            if(need_to_add_item)
                if(prefs.getProperty("addFileAfter", "false").equals("true"))
                    doAddAfter(itemsFound);
		}
		catch(Exception e) {
			// On failure the error is recorded and logged, and the item being handled is still
			// forwarded unless it is already in newItems.
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
            if(newItems.indexOf(lastItem) < 0)
                newItems.addElement(lastItem);
		}
        if(fake_item != null)
            items.remove(fake_item);
        if(fake_item != null)
            newItems.remove(fake_item);
	}

	/**
	 * Resolves filePath against the items and stats the written file through a fresh client built
	 * from lastItem's connection settings. It adds the stat result to newItems, or throws if the
	 * file is missing.
	 */
	public void doAddAfter(Vector itemsFound) throws Exception {
		String filePath = replace_vars(prefs.getProperty("filePath", ""), itemsFound, info);
		VRL vrl = new VRL(filePath);
        Properties tempPrefs = GenericClient.copyConnectionItems(lastItem );
        GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));
        c.setupConfig(tempPrefs, lastItem);
        setClientConfig(prefs, c, vrl);
        // S3 clients log in with the parent folder of the target path; other clients get a fixed
        // label.
        if(c instanceof S3CrushClient)
            c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
        else
            c.login(vrl.getUsername(), vrl.getPassword(), "WriteFileTask");
		Properties p = null;
		try {
			p = c.stat(vrl.getPath());
		} finally {
			c.logout();
		}

		if(p != null) {
			// Local files also get the_file_path and the_file_name filled from the resolved VRL.
			if(vrl.getProtocol().equalsIgnoreCase("file")){
				p.put("the_file_path", vrl.getPath());
				p.put("the_file_name", vrl.getName());
			}
			newItems.add(p);
		}
		else {
			throw new Exception("Could not find the file! Path : " + vrl.getPath());
		}
	}

	/**
	 * With append_loop false, only the first item drives the edit, but afterContent is resolved
	 * against all items. With true, each item's afterContent is appended in order. Logout and the
	 * success log run only when no exception escapes.
	 */
	public void doWrite(Vector itemsFound, boolean append_loop) throws Exception {
		Start.checkStatus(tracker, this);
		msg("filePath-before:" + prefs.getProperty("filePath", ""));
		String filePath = replace_vars(prefs.getProperty("filePath", ""), itemsFound, info);
		String fileContents = replace_vars(prefs.getProperty("fileContents", ""), itemsFound, info);
		msg("filePath-after:" + new VRL(filePath).safe());
		msg("fileContents:" + fileContents);

		// A fileContents value that begins with !!!NO_WRITE skips all I/O but still logs success.
		if (fileContents.startsWith("!!!NO_WRITE")){
			msg("Skipping file write.");
			log(true, "true", itemsFound);
			return;
		}

		VRL vrl = new VRL(filePath);

        Properties tempPrefs = GenericClient.copyConnectionItems(lastItem );
        GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));
        c.setupConfig(tempPrefs, lastItem);
        setClientConfig(prefs, c, vrl);
        if(c instanceof S3CrushClient)
            c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
        else
            c.login(vrl.getUsername(), vrl.getPassword(), "WriteFileTask");
		Start.checkStatus(tracker, this);
		msg("Writing contents to:" + vrl.safe());

		boolean wrote = false;
                synchronized(getWriteLock(vrl)) {
                    // make sure the size and modified date are the same while we process. This is the "lock"
                    {
				// len and modified stay 0 when stat returns null, which marks a missing file.
				long len = 0;
				long modified = 0;
				Properties stat = c.stat(vrl.getPath());
				if(stat != null){
					len = Long.parseLong(stat.getProperty("size", "0"));
					modified = Long.parseLong(stat.getProperty("modified", "0"));
				}
				Start.checkStatus(tracker, this);

				// Must be a first upload or overwrite
				if(len==0 || prefs.getProperty("overwrite", "false").equals("true")) {
                    for(int loops = 0; loops < 60; loops++){
                        try{
                            if(len > 0)
                                c.delete(vrl.getPath());

                            OutputStream out = c.upload(vrl.getPath(), 0, true, true);
                            out.write(fileContents.getBytes("UTF8"));
                            out.close();
                            break;
                        }catch(Exception e){
                            if(("" + e).indexOf("in use") >= 0){
                                Thread.sleep(1000);
                            }else{
                                throw e;
                            }
                        }
                    }
				}
				Start.checkStatus(tracker, this);
				
				// Up to 120 read-edit-write attempts. len and modified live outside the loop, so a
				// stale retry compares against the newest stat.
				for(int loops=0;loops<120;loops++){
				try{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// Local appends skip the download and start from empty text, because the final
					// write opens the file in append mode.
					if ((!append_loop || !vrl.getProtocol().equalsIgnoreCase("FILE"))){
                        InputStream in = c.download(vrl.getPath(), 0, -1, true);
                        Start.checkStatus(tracker, this);

                        Common.copyStreams(in, baos, false, true);
                        in.close();
                    }

					fileContents = new String(baos.toByteArray(), "UTF8");
				StringBuffer sb = new StringBuffer();
				sb.append(fileContents);
                for(int x = 0; x < itemsFound.size(); x++) {
                    Properties current_item = (Properties)itemsFound.elementAt(x);
                    Vector itemsFound2 = new Vector();
                    itemsFound2.addElement(current_item);

                    String afterContent = "";

                    // simple append to file
                    if(append_loop)
                        afterContent = replace_vars(prefs.getProperty("afterContent", ""), itemsFound2, info);
                    else
                        afterContent = replace_vars(prefs.getProperty("afterContent", ""), itemsFound, info);
                        
                    if(append_loop)
                        sb.append(afterContent);
                    else {
                        String findBefore = replace_vars(prefs.getProperty("findBefore", ""), itemsFound2, info);
                        String findAfter = replace_vars(prefs.getProperty("findAfter", ""), itemsFound2, info);
                        String beforeContent = replace_vars(prefs.getProperty("beforeContent", ""), itemsFound2, info);
                        // Empty markers default to the first and last character of the file. For
                        // "abc" they become "a" and "c".
                        if(findBefore.equals("") && fileContents.length() > 0)
                            findBefore = fileContents.substring(0, 1);
                        if(findAfter.equals("") && fileContents.length() > 0)
                            findAfter = fileContents.substring(fileContents.length() - 1);

                        // The middle runs from the first findBefore up to, but not including, the
                        // last findAfter. A findText starting with !~ is used as a regular
                        // expression after those two characters are stripped.
                        if(fileContents.indexOf(findBefore) >= 0 && fileContents.lastIndexOf(findAfter) >= 0) {
                            int start = fileContents.indexOf(findBefore);
                            int end = fileContents.lastIndexOf(findAfter);
                            String middle = fileContents.substring(start, end);
                            String findText = replace_vars(prefs.getProperty("findText", ""), itemsFound2, info);
                            String replaceText = replace_vars(prefs.getProperty("replaceText", ""), itemsFound2, info);
                            if(findText.startsWith("!~"))
                                middle = middle.replaceAll(findText.substring(2), replaceText);
                            else
                                middle = Common.replace_str(middle, findText, replaceText);

                            fileContents = fileContents.substring(0, start) + middle + fileContents.substring(end);
                        }

                        // beforeContent goes before the first findBefore, and afterContent goes
                        // after the last findAfter. With "abc", the default markers, "X" and "Y",
                        // and no change in the middle, the result is "XabcY".
                        if(fileContents.indexOf(findBefore) >= 0)
                            fileContents = fileContents.substring(0, fileContents.indexOf(findBefore)) + beforeContent + fileContents.substring(fileContents.indexOf(findBefore));
                        if(fileContents.lastIndexOf(findAfter) >= 0)
                            fileContents = fileContents.substring(0, fileContents.lastIndexOf(findAfter) + findAfter.length()) + afterContent + fileContents.substring(fileContents.lastIndexOf(findAfter) + findAfter.length());
                    }
                    Start.checkStatus(tracker, this);
                    if(!append_loop){
                        // without appending, only the first item is applied
                        break;
                    }
                }
				Start.checkStatus(tracker, this);
                if(append_loop)
                    fileContents = sb.toString();
				// Only when the first stat saw a file, and not for local appends. If size or
				// modified changed since then, a stale exception forces a retry. This can also
				// happen after the overwrite block above rewrote the file, and the retry then
				// rereads it.
				if(len!=0 || modified!=0){
					if(append_loop && vrl.getProtocol().equalsIgnoreCase("FILE")){
						}else{
							Properties stat2 = c.stat(vrl.getPath());
							if(stat2!=null && (len!=Long.parseLong(stat2.getProperty("size", "0")) || modified!=Long.parseLong(stat2.getProperty("modified", "0")))){
								stat = stat2;
								len = Long.parseLong(stat.getProperty("size", "0"));
								modified = Long.parseLong(stat.getProperty("modified", "0"));
								msg(vrl.safe() + " file was stale, tying again.");
								// let's do it again!
								throw new IOException("stale file, try again.");
						}
					}
				}
				
				// Local appends write to the end of the file directly instead of uploading the
				// whole text.
				if(append_loop && vrl.getProtocol().equalsIgnoreCase("FILE")){
					// If afterContent is exactly {file_contents}, each item's raw file_contents
					// value is appended, as bytes, or as a UTF-8 string.
					if(prefs.getProperty("afterContent", "").trim().equals("{file_contents}")) {
						OutputStream out = new FileOutputStream(new File_U(vrl.getPath()), true);

						for(int x = 0; x < itemsFound.size(); x++) {
							Object val = ((Properties)itemsFound.elementAt(x)).get("file_contents");

							if(val instanceof byte[])
								out.write((byte [])val);
							else
								out.write(((String)val).getBytes("UTF8"));
						}
	
						out.close();
					} else {
						OutputStream out = new FileOutputStream(new File_U(vrl.getPath()), true);
						out.write(fileContents.getBytes("UTF8"));
						out.close();
					}
				} else {
					// Every other case replaces the whole file with the edited text.
					OutputStream out = c.upload(vrl.getPath(), 0, true, true);
					out.write(fileContents.getBytes("UTF8"));
					out.close();
				}
				wrote = true;
					break;
				}catch(Exception e){
					// "stale" and "in use" failures wait 500 ms and retry; other errors end the
					// write.
					if((""+e).indexOf("stale")>=0 || (""+e).indexOf("in use")>=0){
						Thread.sleep(500);
					}else{
						throw e;
					}
				}
			}
                    }
		}
		// Only FILE targets raise an error when every attempt ended in a retry. Other protocols
		// fall through to logout and the success log.
		if(!wrote&&vrl.getProtocol().equalsIgnoreCase("FILE")){
			throw new Exception("Could not write to "+vrl.safe()+" after 120 attempts.");
		}
		c.logout();
		log(true, "true", itemsFound);
	}
}
