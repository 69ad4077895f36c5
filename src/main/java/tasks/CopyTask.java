/*
 * Copies or moves each listed file or folder, given as a set of properties, to a destination built
 * from the job settings, using protocol clients for both ends. run makes two passes over the
 * items: folder entries first, one at a time, then files, either inline or on worker threads
 * limited by the threads setting. doTransfer handles one item, in order: get a source client
 * (cached, pooled or a new login with retries), wait for the file to stop changing, check the
 * cache, try a same-server rename, then copy with retries. After the copy it deletes or renames
 * the source, sets the modified time, hashes, records stats and builds output items. cSource,
 * cDest and lastSourceUrl keep connections open between items when threads is "1". threads_active
 * limits the number of copies in flight, and newItems collects the results.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.GenericClientMulti;
import com.branevik.client.LineReader;
import com.branevik.client.S3CrushClient;
import com.branevik.client.SFTPClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class CopyTask extends Task {
   /**
    * Alias of this that the anonymous Runnable in run uses to reach this object. It is also the
    * lock that guards every change to threads_active.
    */
   CopyTask thisObj = this;
   /**
    * Destination client kept open for later items. It is set only when threads is "1", the client
    * is not a GenericClientMulti and destination pooling is off. It is cleared after a failed
    * attempt and closed and logged out in run's finally.
    */
   GenericClient cDest = null;
   /**
    * Number of copies in flight. run raises it before starting a copy and the Runnable's finally
    * lowers it, so the throttle loop and the final wait in run both depend on this pairing.
    */
   int threads_active = 0;
   /**
    * Count of items that reached doTransfer, folders from the first pass included. When
    * process_first is set to anything but "false", every file after the first processed item is
    * passed straight to newItems without copying.
    */
   int processed = 0;
   /**
    * Base URL that cSource is logged in to. doTransfer reuses cSource without a new login when the
    * next item's base URL matches this value.
    */
   String lastSourceUrl = null;
   /**
    * Source client cached between items when threads is "1"; reset to null after an error or when
    * the client goes back to the pool.
    */
   GenericClient cSource = null;

    /**
     * Hands all four collections to Task unchanged; this constructor adds no setup of its own.
     */
    public CopyTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    /**
     * Runs in two passes. The first pass transfers only entries whose type is DIR, serially and in
     * list order, so folder entries are handled before any file is copied. The second pass handles
     * files and passes non-matching items through. Any exception escaping either pass lands in the
     * outer catch, which logs it and adds the current item to newItems. Cached clients are closed
     * in the finally whatever happened.
     */
    @Override
    @SuppressWarnings("unchecked")
	public void run() {
        try {
            for (int x = 0; x < items.size(); x++) {
                // Polls the job tracker before each item. An exception thrown here leaves both
                // passes and goes through the outer catch and finally.
                Start.checkStatus(tracker, this);
                final Properties item = (Properties) items.elementAt(x);
                // Resetting to "NONE" matters later: doTransfer's finally treats "" or "NONE" as
                // success when it decides whether to return clients to the pools.
                item.put("last_error", "NONE");
                item.put("the_file_error", "");
                lastItem = item;
                String url = item.getProperty("url");
                // The sourceFilter pattern is expanded with the item's variables and URL-decoded,
                // then matched against the decoded URL. Items that fail the match are skipped in
                // this pass and are passed through to newItems in the second pass.
                if (Common.do_search(Common.url_decode(this.replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) == false) {
                    drainLog();
                    continue;
                }
                // The type comes from the_file_type, then type, then "FILE", so an item with
                // neither key counts as a file and waits for the second pass.
                if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equals("DIR")) {
                    Start.checkStatus(tracker, this);
                	// Folders are always copied, never moved, here. changed and changedTimeout
                	// come from prefs with defaults of 0 and 10 seconds, so with defaults no
                	// stability wait happens.
                	boolean ok = doTransfer(url, item, false, prefs.getProperty("preserveModifiedDate", "true").equals("true"), Integer.parseInt(prefs.getProperty("changed", "0")), Integer.parseInt(prefs.getProperty("changedTimeout", "10")));
                    // Folder transfers count too, so with process_first set, one folder entry is
                    // enough to make every file in the second pass be passed through.
                    processed++;
                    this.log(ok, "" + ok, item);
                }
                // Flushes buffered log output after each item, whether it was transferred or
                // skipped.
                drainLog();
            }

            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(tracker, this);
                final Properties item = (Properties) items.elementAt(x);
                // The threads setting may contain variables, so it is re-evaluated per item and
                // stored back as thread_count. A value that does not parse as an integer throws
                // and ends run through the outer catch.
                int thread_count = Integer.parseInt(this.replace_vars_line(prefs.getProperty("threads"), item, info));
                prefs.put("thread_count", thread_count + "");
                item.put("last_error", "NONE");
                item.put("the_file_error", "");
                // Throttle: waits in 100 ms steps until a slot is free. With thread_count 1 the
                // previous copy ran inline and already lowered the counter to 0, so this loop does
                // not wait.
                while (threads_active >= thread_count) {
                    Start.checkStatus(tracker, this);
                    Thread.sleep(100);
                }
                lastItem = item;
                String url = item.getProperty("url");
                // Non-matching items, and every item once one was processed while process_first is
                // set, go to newItems untouched. Matching DIR items fall into neither branch,
                // since the first pass already handled them.
                if (Common.do_search(Common.url_decode(this.replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) == false || (processed > 0 && prefs.getProperty("process_first", "false").equals("false") == false)) {
                    newItems.addElement(item);
                } else if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equals("DIR") == false) {
                    processed++;

                    // The counter is raised on this thread before the worker starts, so the
                    // throttle loop of the next iteration already sees the new copy.
                    synchronized(thisObj) {
                    	threads_active++;
                    }
                    // One copy job per file item. A failure is stored in the shared error field,
                    // so with several workers the last failure seen wins. It is also written to
                    // the item's last_error, and the item is added to newItems unless doTransfer
                    // already put it there.
                    Runnable r = new Runnable() {
                        public void run() {
                            try {
                                Start.checkStatus(tracker, thisObj);
                                boolean ok = doTransfer(url, item, false, prefs.getProperty("preserveModifiedDate", "true").equals("true"), Integer.parseInt(prefs.getProperty("changed", "0")), Integer.parseInt(prefs.getProperty("changedTimeout", "10")));
                                log(ok, ok + "", item);
                            } catch (Exception e) {
                                error = e;
                                item.put("last_error", error + "");
                                drainLog(true);
                                msg(e);
                                log(false, e.toString(), null);
                                // doTransfer's own catch may already have added this item; indexOf
                                // keeps it from appearing twice.
                                if (newItems.indexOf(item) < 0)
                                    newItems.addElement(item);
                            } finally {
                                synchronized(thisObj) {
                                	// Runs in finally, so the slot is released even when
                                	// doTransfer throws; without it the throttle and the final
                                	// wait would never end.
                                	threads_active--; // don't start more threads until this copy is done
                                }
                            }
                        }
                    };
                    // Only thread counts above 1 use background workers. Otherwise the copy runs
                    // on this thread, and the loop moves on only after it finishes.
                    if (thread_count > 1)
                        Worker.startWorker(r);
                    else
                        r.run();
                }
                drainLog();
            }

            // wait for all threads to finish
            while (threads_active > 0) {
                // Keeps polling the tracker while waiting, so a stop request is still noticed
                // while workers finish.
                Start.checkStatus(tracker, this);
                Thread.sleep(100);
            }
        } catch (Exception e) {
            drainLog(true);
            msg(e);
            log(false, e.toString(), null);
            // lastItem is the item being handled when the failure escaped. It is appended only if
            // not already present.
            if (newItems.indexOf(lastItem) < 0)
                newItems.addElement(lastItem);
        } finally {
            // Close and logout each have their own try, so a failure in one still lets the other
            // run and lets the source client be released too.
            if (cDest != null) {
                try {
                    cDest.close();
                } catch (Exception e) {
                    msg(e);
                }
                try {
                    cDest.logout();
                } catch (Exception e) {
                    msg(e);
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

    /**
     * Transfers one item and returns whether it succeeded. It gets a source client, builds the
     * destination URL from destPath, and may wait for the file to settle or skip it on a cache
     * hit. For a move it first tries a rename on the same server. Otherwise it runs a copy loop
     * that reconnects both ends between attempts. Failures inside are recorded on the item and
     * added to newItems rather than rethrown, apart from exceptions raised before the main try or
     * in the finally.
     */
    public boolean doTransfer(String urlStr, Properties item, boolean move, boolean preserveModifiedDate, int changed, int changedTimeout)
            throws Exception {
    	Vector cachedItems = null;
    	// Cache lists are shared through info under "cache_" plus the cache_name. Every task given
    	// the same info map and cache name reads and appends the same Vector.
    	if (!prefs.getProperty("cache_name", "").trim().equals("")) {
	    	cachedItems = (Vector)info.get("cache_" + prefs.getProperty("cache_name"));
	    	if (cachedItems == null)
	    		cachedItems = new Vector();
			info.put("cache_" + prefs.getProperty("cache_name"), cachedItems);
    	}
    	// Local handle on the cached destination client. null means the copy loop connects a new
    	// client on its first attempt, or after a failed attempt discarded the old one.
    	GenericClient cDest2 = cDest;
    	boolean ok = false;
        VRL vrl = new VRL(urlStr); // source VRL
        Start.checkStatus(tracker, this);
        // Connection settings taken from the item; they configure the source client now and again
        // when it logs back in after a failed attempt.
        Properties tempPrefs = GenericClient.copyConnectionItems(item);
        GenericClient c = null;
        Vector pool_dest = null;
        Vector pool_src = null;
        String base_url = Common.getBaseUrl(vrl.toString());
        // pools maps a base URL to a Vector of idle clients. The source entry is created lazily
        // under the pools lock, so concurrent items with the same base URL share one list.
        synchronized(pools) {
        	pool_src = (Vector)pools.get(base_url);
    		if (pool_src == null) {
    			pool_src = new Vector();
    			pools.put(base_url, pool_src);
    		}
        }
        
        // Total attempts are retry plus one, so retry "2" gives 3. retry_attempt is shared by the
        // login loop below and the copy loop later. For example, with retry "2" and one failed
        // source login, only 2 copy attempts remain.
        int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
        msg("Retries : " + retries);
        int retry_attempt = 0;
        // Same base URL as the cached source client: the client is reused as is, with no new
        // configuration or login.
        if (lastSourceUrl!=null && lastSourceUrl.equals(Common.getBaseUrl(vrl.toString()))) {
        	c = cSource;
        } else {
	        boolean pooled = false;
	        synchronized(pool_src) {
	        	// Pooled clients are only taken when src_pooled is "true". They are assumed to be
	        	// logged in already, so the login loop below is skipped for them.
	        	if (prefs.getProperty("src_pooled", "false").equals("true") && pool_src.size() > 0) {
	        		c = (GenericClient)pool_src.remove(0);
	        		pooled = true;
	        	}
	        }
	        if (!pooled) {
	            // New client for the source URL; its log lines go to clientLogIn.
	            c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
	        }
	        c.setConfig("simple", prefs.getProperty("simple", "false"));
       	 	// The version system property defaults to 10, so unless it is set below 10 the client
       	 	// gets the job info map, with the schedule name added when the parent exposes
       	 	// settings.
       	 	if (Integer.parseInt(System.getProperty("branevik.version", "10"))>=10){
	       	 	if(this.parentObj!=null && this.parentObj.getSettings()!=null){
	       	 		this.info.put("alert_shedule_name", this.parentObj.getSettings().getProperty("scheduleName", ""));
	       	 	}
	       	 	c.job_info = this.info;
       	 	}
	        // Configures the client from the item's connection settings after variable
	        // replacement; pooled clients are reconfigured here as well.
	        c.setupConfig(this.replaceVariablesOnProperties(tempPrefs), item);
	        if (!pooled) {
	            retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
	            while (retry_attempt < retries) {
	                try {
	                    // One client type logs in with the parent folder of the source path. Every
	                    // other type gets the fixed label "CopyTask".
	                    if (c instanceof S3CrushClient) {
	                        c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
	                    } else {
	                    	c.login(vrl.getUsername(), vrl.getPassword(), "CopyTask");
	                    }
	                    this.log_sftp_info(c, "SOURCE");
	                    break;
	                } catch (Exception e) {
	                    // After a failed login the client is logged out before the next try. The
	                    // last failure is rethrown, which leaves doTransfer entirely because the
	                    // main try has not started yet.
	                    String error_message = "" + e;
	                    retry_attempt++;
	                    drainLog();
	                    try {
	                        c.logout();
	                    } catch (Exception ee) {
	                        msg(ee);
	                    }
	                    Start.checkStatus(tracker, this);
	                    if (retry_attempt < retries) {
	                        msg("Retrying source login (" + (retry_attempt + 1) + "): " + error_message);
	                        // retry_delay is in seconds. When power_of_two_delay is "true" it is
	                        // passed to set_power_of_two_delay with a zero-based attempt index, so
	                        // the first retry passes 0.
	                        long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000;
	                        if(prefs.getProperty("power_of_two_delay", "false").equals("true")){
	                        	delay = set_power_of_two_delay(delay, retry_attempt - 1);
	                        }
	                        Thread.sleep(delay);
	                        Start.checkStatus(tracker, this);
	                    } else {
	                        throw e;
	                    }
	                }
	            }
	        }
	        // Caching depends on the raw threads setting being exactly "1". A variable expression
	        // that evaluates to 1 does not count, and the client is then not kept for the next
	        // item.
	        if (prefs.getProperty("threads", "1").equals("1")) {
	            lastSourceUrl = Common.getBaseUrl(vrl.toString());
	        	cSource = c;
	        }
        }

        Properties current_in_item = null; // for the incoming transfers in stats
        Properties current_out_item = null; // for the outgoing transfers in stats

        try {
            // Destination URL from destPath with item and job variables replaced.
            String url = replace_vars_path(prefs.getProperty("destPath"), item, info); // constructs destination path

            url = Common.dots(url);
            if (url.indexOf(":////") < 0) {
                url = Common.replace_str(url, "\\", "/");
                url = Common.replace_str(url, "://", ":\\\\");
                url = Common.replace_str(url, "//", "/");
                url = Common.replace_str(url, ":\\\\", "://");
            }

            if (url.startsWith("/")) {
                url = "file:/" + url;
            }
            if (urlStr.toLowerCase().startsWith("file:/") && !urlStr.toLowerCase().startsWith("file://")) {
                urlStr = "file://" + urlStr.substring("file:/".length());
            }
            if (url.toLowerCase().startsWith("file:/") && !url.toLowerCase().startsWith("file://")) {
                url = "file://" + url.substring("file:/".length());
            }

            // Both URLs are parsed again, because urlStr may have just been rewritten.
            vrl = new VRL(urlStr); // source VRL
            VRL vrl2 = new VRL(url); // destination VRL

            // Stability wait: size and modified time are sampled every changed seconds until two
            // samples match. Example with changed 5 and changedTimeout 10: checks run at about 5,
            // 10 and 15 seconds, and a change seen after 10 seconds raises the timeout. That
            // exception, like any other here, is caught just below and only logged, and the copy
            // then goes ahead.
            if (changed > 0) {
                try {
                    Start.checkStatus(tracker, this);
                    long size = c.getLength(vrl.getPath());
                    Start.checkStatus(tracker, this);
                    long modified = c.getLastModified(vrl.getPath());
                    Start.checkStatus(tracker, this);
                    long start_time = new Date().getTime();
                    sizeLoop: while (true) {
                        for (int x = 0; x < changed; x++) {
                            Thread.sleep(1000);
                            Start.checkStatus(tracker, this);
                        }

                        long size2 = c.getLength(vrl.getPath());
                        long modified2 = c.getLastModified(vrl.getPath());

                        if (size2 != size || modified2 != modified) {
                            size = size2;
                            modified = modified2;
                            if (start_time + (changedTimeout * 1000) < new Date().getTime()) {
                                msg("Timeout occurred waiting for file to not change:" + vrl.safe());
                                throw new Exception("Timeout occurred waiting for file to not change:" + vrl.safe());
                            }
                        } else {
                            break sizeLoop;
                        }
                    }
                } catch (InterruptedException e) {
                    msg("Interrupted, checking on job status and continuing on.");
                    Start.checkStatus(tracker, this);
                } catch (Exception e) {
                    msg("Skipping file size changed check:" + e.toString());
                }
            }
            drainLog();
            Start.checkStatus(tracker, this);

            // check to see if we should rename it
            String ui1 = vrl.getUserInfo();
            String ui2 = vrl2.getUserInfo();
            String host1 = vrl.getHost();
            String host2 = vrl2.getHost();

            // Missing user info or hosts become "" so the equality tests in the rename check
            // cannot fail on null.
            if (ui1 == null) {
                ui1 = "";
            }
            if (ui2 == null) {
                ui2 = "";
            }
            if (host1 == null) {
                host1 = "";
            }
            if (host2 == null) {
                host2 = "";
            }

            boolean skip = false;

            // A cache hit needs name, path and modified to all match. The defaults "-1" and "-2"
            // differ, so an entry or item without modified never matches. A hit still counts as
            // success but is not added to the cache again.
            if (cachedItems != null) {
	            for (int x = 0; x < cachedItems.size(); x++) {
	            	Start.checkStatus(tracker, this);
	            	Properties p = (Properties)cachedItems.elementAt(x);
	            	if (p.getProperty("name").equals(item.getProperty("the_file_name")) &&
	            			p.getProperty("the_file_path").equals(item.getProperty("the_file_path")) &&
	            			p.getProperty("modified", "-1").equals(item.getProperty("modified", "-2"))) {
	            	    skip = true;
	            	    ok = true;
				    log(true, "Skipped cached item:" + ok, item);
	            	    msg("Skipped cached item:" + item.getProperty("name"));
	            	    break;
	            	}
	            }
            }
            // A server-side rename is ruled out whenever PGP is enabled in either direction on the
            // source client or for upload in prefs, or when the item is a folder.
            boolean skip_rename = c.getConfig("pgpDecryptDownload", "").equals("true") || c.getConfig("pgpEncryptDownload", "").equals("true") || c.getConfig("pgpDecryptUpload", "").equals("true") || c.getConfig("pgpEncryptUpload", "").equals("true") || item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")|| prefs.getProperty("pgpDecryptUpload", "").equals("true") || prefs.getProperty("pgpEncryptUpload", "").equals("true");
            // Digest algorithm comes from a system property, defaulting to MD5. It feeds the hex
            // the_file_md5 value written at the end.
            MessageDigest md5 = MessageDigest.getInstance(System.getProperty("branevik.hash_algorithm", "MD5"));
            // Rename-move is tried only for moves where protocol (ignoring case), user info, host
            // and port all match on both ends. The source client renames from one path to the
            // other on the same server.
            if (skip_rename == false && skip == false && move && vrl.getProtocol().equalsIgnoreCase(vrl2.getProtocol()) && ui1.equals(ui2) && host1.equals(host2) && vrl.getPort() == vrl2.getPort()) {
                msg("Attempting rename move " + vrl.safe() + " to " + vrl2.safe());
                Start.checkStatus(tracker, this);
                try {
                    ok = c.rename(vrl.getPath(), vrl2.getPath(), false);
                    msg("Rename response :  " + ok);
                    // After a successful rename of a FILE item with no known hash, the renamed
                    // file is read back to compute it. Otherwise the current hash is kept as
                    // the_file_md5_original, and when that is non-empty the hash step at the end
                    // leaves the_file_md5 alone.
                    if (ok == true && item.getProperty("the_file_md5", "").equals("") && item.getProperty("type", "FILE").equals("FILE")) {
                    	InputStream in = c.download(vrl2.getPath(), -1, -1, true);
                    	byte b[] = new byte[65535];
                    	int bytes_read = 0;
                    	boolean do_md5 = System.getProperty("branevik.jobs_md5", "true").equals("true");
                    	while (bytes_read >= 0) {
                            bytes_read = in.read(b);
                            // Hashing is skipped when the jobs-md5 system property is not "true",
                            // which leaves the digest empty.
                            if (bytes_read > 0 && do_md5) {
                            	md5.update(b, 0, bytes_read);
                            }
                    	}
                    	in.close();
                    } else if (item != null) {
                    	item.put("the_file_md5_original", item.getProperty("the_file_md5", ""));
                    }
                } catch (Exception e) {
                    msg(e);
                }
            }

            drainLog();

            // Script variables are resolved on a per-item copy of prefs. Whatever
            // replaceScriptVars changes therefore stays out of the shared prefs that later items
            // and other worker threads read.
            Properties prefs_tmp = (Properties)prefs.clone();
            try {
	            Vector items1 = new Vector();
	            items1.addElement(item);
				parentObj.replaceScriptVars(prefs_tmp, this, items1, info);
            } catch(Exception e) {
            	msg(e);
            }
            
            Start.checkStatus(tracker, this);
            // update_progress reads the_file_start from activity to compute the transfer speed, so
            // it must be set before copying.
            item.put("the_file_start", System.currentTimeMillis() + "");
            activity.put("the_file_start", item.getProperty("the_file_start"));


            // Reached for every copy, and for moves whose rename was not tried or did not succeed.
            if (ok == false) {
                if (move) {
                    msg("Do a copy source to destination, then a delete source.");
                }

                // Destination pools are keyed by the destination's base URL, in the same pools map
                // the source uses.
                base_url = Common.getBaseUrl(vrl2.toString());
                synchronized(info) {
	                pool_dest = (Vector)pools.get(base_url);
	                if (pool_dest == null) {
	                    pool_dest = new Vector();
	                    pools.put(base_url, pool_dest);
	                }
                }
                
                // Copy loop. Each pass either breaks out after success or goes to the catch, which
                // reconnects both ends and retries until the shared attempt count reaches retries.
                while (retry_attempt < retries) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                    	// Clears any partial digest from a failed attempt, so the hash covers only
                    	// the final attempt's bytes.
                    	md5.reset();
                        msg("attempting copy (" + (retry_attempt + 1) + ") from:" + vrl.safe());
                        msg("attempting copy (" + (retry_attempt + 1) + ") to:" + vrl2.safe());

                        // On a retry the error markers are reset, so a later success is not
                        // recorded as a failure.
                        if (retry_attempt > 0) {
                            item.put("last_error", "NONE");
                            item.put("the_file_error", "");
                            error = null;
                        }
                        Start.checkStatus(tracker, this);

                        boolean pooled = false;
                        // A new destination connection is made on the first attempt when nothing
                        // is cached, and after any failure, because the catch sets cDest2 to null.
                        if (cDest2 == null) {
                        	synchronized(pool_dest) {
                        		// A pooled destination client skips login, just like a pooled
                        		// source client.
                        		if (prefs_tmp.getProperty("dst_pooled", "false").equals("true") && pool_dest.size() > 0) {
                        			cDest2 = (GenericClient)pool_dest.remove(0);
                        			pooled = true;
                        		}
                        	}
                        	if (!pooled) {
	                            cDest2 = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs_tmp.getProperty("name", ""));
                        	}
                            cDest2.setConfig("simple", prefs_tmp.getProperty("simple", "false"));
		                    setClientConfig(prefs_tmp, cDest2, vrl2);

                            if (!pooled) {
	                            if (cDest2 instanceof S3CrushClient) {
	                                cDest2.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
	                            } else {
	                            	cDest2.login(vrl2.getUsername(), vrl2.getPassword(), "CopyTask");
	                            }
	                            this.log_sftp_info(cDest2, "DEST");
                            }

                            // The destination is cached only for single-threaded, non-multi,
                            // non-pooled use. Otherwise the finally of this method pools it or
                            // closes it.
                            if (prefs_tmp.getProperty("threads", "1").equals("1") && !(cDest2 instanceof GenericClientMulti) && !prefs_tmp.getProperty("dst_pooled", "false").equals("true")) {
                                cDest = cDest2; // keep it open for reuse by later items
                            }
                        } else {
                            // A reused destination client gets this item's script settings. Empty
                            // values are skipped, so a script set by an earlier item stays in
                            // place.
                            if (prefs_tmp.getProperty("before_download_script", "").equals("") == false) {
                                cDest2.setConfig("before_download_script", prefs_tmp.getProperty("before_download_script", ""));
                            }
                            if (prefs_tmp.getProperty("after_download_script", "").equals("") == false) {
                                cDest2.setConfig("after_download_script", prefs_tmp.getProperty("after_download_script", ""));
                            }
                            if (prefs_tmp.getProperty("before_upload_script", "").equals("") == false) {
                                cDest2.setConfig("before_upload_script", prefs_tmp.getProperty("before_upload_script", ""));
                            }
                            if (prefs_tmp.getProperty("after_upload_script", "").equals("") == false) {
                                cDest2.setConfig("after_upload_script", prefs_tmp.getProperty("after_upload_script", ""));
                            }
                            if (prefs_tmp.getProperty("before_dir_script", "").equals("") == false) {
                                cDest2.setConfig("before_dir_script", prefs_tmp.getProperty("before_dir_script", ""));
                            }
                            if (prefs_tmp.getProperty("after_dir_script", "").equals("") == false) {
                                cDest2.setConfig("after_dir_script", prefs_tmp.getProperty("after_dir_script", ""));
                            }
                        }

                        // Change modified time when it's lost during
                        // decrypt/encrypt download/upload
                        long modified = 0;
                        // Modified time to restore: the item's value, else the source stat, else
                        // the current time. Example: item modified "0" and a stat without modified
                        // gives the current time. If the stat throws, the second check also falls
                        // back to now.
                        if (preserveModifiedDate) {
	                        modified = Long.parseLong(item.getProperty("modified"));
	                        if (modified == 0){
	                            try {
	                                Properties temp_stat = c.stat(vrl.getPath());
	                                modified = Long.parseLong(temp_stat.getProperty("modified", ""+System.currentTimeMillis()));
	                            } catch (Exception e) {
	                                msg(e);
	                            }
	                        }
	                        if (modified == 0){
	                        	modified = System.currentTimeMillis();
	                        }
                        }

                        // Folders are created with makedirs instead of copied. For moves, a clone
                        // of the item saved under source_move_item is removed from the item. Its
                        // settings are applied to the source client, and the source folder is
                        // deleted if it exists and lists empty. A new clone is then stored under
                        // that key.
                        if(item.getProperty("the_file_type",item.getProperty("type", "FILE")).equals("DIR")){
                            Start.checkStatus(tracker, this);
                            cDest2.makedirs(vrl2.getPath());
                            ok = true;
                            if(move){
                            	if(item.containsKey("source_move_item")){
                                	Properties item2 = (Properties)item.remove("source_move_item");
                                    Properties config = c.getConfig();
                                    c.setupConfig(config,item2);
                                    if (c.stat(vrl.getPath())!=null){
                                    	Vector tmp_list = new Vector();
                                    	c.list(vrl.getPath(), tmp_list);
                                    	if (tmp_list.size()==0){
                                    		c.delete(vrl.getPath());
                                    		msg("Deleted source folder folder since it was empty:" + VRL.safe(item));
                                    	}
                                    }
                            	}
                                item.put("source_move_item",item.clone());
                        	}
                        	msg("Making folder as part of the copy action:" + vrl2.getPath() + " from original:" + VRL.safe(item));
                        }else{
                            long len = 0;
                            boolean skipTransfer = false;
                            boolean blocked = false;
                            boolean gotLen = false;
                            // The destination length is needed for resume, for append without
                            // simple mode, and on retries when resume_failure is set. A failed
                            // lookup leaves len at 0, so the copy starts from the beginning.
                            if (prefs_tmp.getProperty("resume", "false").equalsIgnoreCase("true") ||
                            	(prefs_tmp.getProperty("append", "false").equalsIgnoreCase("true") && prefs_tmp.getProperty("simple", "false").equalsIgnoreCase("false")) || 
                            	(retry_attempt > 0 && prefs_tmp.getProperty("resume_failure", "false").equalsIgnoreCase("true"))) {
                                gotLen = true;
                                try {
                                    len = cDest2.getLength(vrl2.getPath());
                                    item.put("size_remote", len + "");
                                } catch (Exception e) {
                                    msg(e);
                                }
                            }
                            // block_overwrite_pattern names a sibling file in the destination
                            // folder, with variables expanded. Its length replaces len, so a
                            // non-empty match blocks the transfer.
                            if (prefs_tmp.getProperty("block_overwrite_pattern", "").equalsIgnoreCase("") == false) {
                                url = Common.all_but_last(vrl2.toString()) + prefs_tmp.getProperty("block_overwrite_pattern").trim();
                                url = this.replace_vars_line(url, item, info);
                                url = Common.dots(url);
                                gotLen = true;
                                try {
                                    len = cDest2.getLength(new VRL(url).getPath());
                                    msg("Checking if " + new VRL(url).safe() + " exists on remote...:" + len);
                                    item.put("size_remote", len + "");
                                } catch (Exception e) {
                                    msg(e);
                                }
                            }
                            // Equal non-zero lengths skip the copy unless appending. Example:
                            // destination 1000 bytes, source 1000 bytes, resume on, so the copy is
                            // skipped. Two empty files are still copied, because len must be above
                            // 0.
                            if (len > 0 && len == c.getLength(vrl.getPath()) && prefs_tmp.getProperty("append", "false").equalsIgnoreCase("false")) {
                                skipTransfer = true;
                            }
                            item.put("blocked", "false");
                            if (prefs_tmp.getProperty("block_overwrite_pattern", "").equalsIgnoreCase("") == false && len > 0) {
                                blocked = true;
                                item.put("blocked", "true");
                            }

                            // copyUnique acts only when the destination already has content. A
                            // name starting with "!" picks a new free destination name. An empty
                            // name renames the existing file to name.0, name.1 and so on. Any
                            // other name renames the existing file to the expanded pattern. Each
                            // mode tries 500 candidates, and if none is free it keeps the original
                            // destination.
                            if (prefs_tmp.getProperty("copyUnique", "").equals("true") && blocked == false) {
                                long temp_len = len;
                                if (gotLen == false) {
                                    temp_len = cDest2.getLength(vrl2.getPath());
                                }
                                if (temp_len > 0) {
                                    if (prefs_tmp.getProperty("copyUniqueName", "").startsWith("!")) {
                                        // Counter values passed to the pattern start at 1. The
                                        // first name whose stat returns null becomes the new
                                        // destination, and the existing file stays untouched.
                                        for (int x = 0; x < 500; x++) {
                                            VRL vrl3 = new VRL(Common.all_but_last(vrl2.toString()) + this.replace_vars_line(prefs_tmp.getProperty("copyUniqueName", "").substring(1), item, info, x + 1));
                                            if(cDest2.stat(vrl3.getPath())==null){
                                                msg("Found available name, will transfer to: " + vrl3.getPath());
                                                vrl2 = vrl3;
                                                break;
                                            }
                                        }
                                    } else {
                                        // Example: with a.txt and a.txt.0 present, the existing
                                        // a.txt is renamed to a.txt.1. A failed rename throws,
                                        // which sends the attempt to the retry handler.
                                        if (prefs_tmp.getProperty("copyUniqueName", "").equals("")) {
                                            for (int x = 0; x < 500; x++) {
                                                VRL vrl3 = new VRL("" + vrl2.toString() + "." + x);
                                                if(cDest2.stat(vrl3.getPath())!=null){
                                                    continue;
                                                }else{
                                                    try {
                                                        if(cDest2.rename(vrl2.getPath(), vrl3.getPath(), false)){
                                                            msg("Renamed item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
                                                            Thread.sleep(1000);
                                                        }else{
                                                            throw new Exception("Could not rename item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
                                                        }
                                                    } catch(Exception e) {
                                                        throw new Exception("Could not rename item from : " + vrl2.getPath() + " to : " + vrl3.getPath() + " Error : " + e);
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            // Same move-aside as the numeric suffix, but the new
                                            // name comes from the copyUniqueName pattern with
                                            // counter x+1, in the destination's folder.
                                            for (int x = 0; x < 500; x++) {
                                                VRL vrl3 = new VRL(Common.all_but_last(vrl2.toString()) + this.replace_vars_line(prefs_tmp.getProperty("copyUniqueName", ""), item, info, x + 1));
                                                if(cDest2.stat(vrl3.getPath())!=null){
                                                    continue;
                                                }else{
                                                    try {
                                                        if(cDest2.rename(vrl2.getPath(), vrl3.getPath(), false)){
                                                            msg("Renamed item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
                                                            Thread.sleep(1000);
                                                        }else{
                                                            throw new Exception("Could not rename item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
                                                        }
                                                    } catch(Exception e) {
                                                        throw new Exception("Could not rename item from : " + vrl2.getPath() + " to : " + vrl3.getPath() + " Error : " + e);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (skipTransfer == false && blocked == false) {
                                long len2 = len;
                                // Read and write offsets differ. With resume, both start at the
                                // destination length, so with 400 bytes present the source is read
                                // from 400 and written at 400. With append, the source is read
                                // from 0 and written after the existing data.
                                if (prefs_tmp.getProperty("append", "false").equalsIgnoreCase("true")) {
                                    len2 = 0;
                                }
                                // PGP key paths that contain braces get the item's variables
                                // substituted before use. Only the VRL.safe form of the path is
                                // logged.
                                if (c.getConfig("pgpDecryptDownload", "").equals("true")) {
                                    if (c.getConfig("pgpPrivateKeyDownloadPath", "").contains("{") && c.getConfig("pgpPrivateKeyDownloadPath", "").contains("}")) {
                                        c.setConfig("pgpPrivateKeyDownloadPath",this.replace_vars_line(c.getConfig("pgpPrivateKeyDownloadPath", ""), item, info));
                                    }
                                    msg("pgpDecryptDownload:" + new VRL(c.getConfig("pgpPrivateKeyDownloadPath", "")).safe());
                                }
                                if (c.getConfig("pgpEncryptDownload", "").equals("true")) {
                                    if (c.getConfig("pgpPublicKeyDownloadPath", "").contains("{") && c.getConfig("pgpPublicKeyDownloadPath", "").contains("}")) {
                                        c.setConfig("pgpPublicKeyDownloadPath",this.replace_vars_line(c.getConfig("pgpPublicKeyDownloadPath", ""), item, info));
                                    }
                                    msg("pgpEncryptDownload:" + new VRL(c.getConfig("pgpPublicKeyDownloadPath", "")).safe());
                                }
                                if (c.getConfig("pgpDecryptUpload", "").equals("true")) {
                                    if (c.getConfig("pgpPrivateKeyUploadPath", "").contains("{") && c.getConfig("pgpPrivateKeyUploadPath", "").contains("}")) {
                                        c.setConfig("pgpPrivateKeyUploadPath",this.replace_vars_line(c.getConfig("pgpPrivateKeyUploadPath", ""), item, info));
                                    }
                                    msg("pgpDecryptUpload:" + new VRL(c.getConfig("pgpPrivateKeyUploadPath", "")).safe());
                                }
                                if (c.getConfig("pgpEncryptUpload", "").equals("true")) {
                                    if (c.getConfig("pgpPublicKeyUploadPath", "").contains("{") && c.getConfig("pgpPublicKeyUploadPath", "").contains("}")) {
                                        c.setConfig("pgpPublicKeyUploadPath",this.replace_vars_line(c.getConfig("pgpPublicKeyUploadPath", ""), item, info));
                                    }
                                    msg("pgpEncryptUpload:" + new VRL(c.getConfig("pgpPublicKeyUploadPath", "")).safe());
                                }
                                // The stored password is decrypted first. If the result starts
                                // with "{" it is taken as a variable template, expanded, encrypted
                                // again and stored back.
                                if (!c.getConfig("pgpPrivateKeyDownloadPassword", "").equals("")) {
                                    String key_pass = Common.encryptDecrypt(c.getConfig("pgpPrivateKeyDownloadPassword", ""), false);
                                    if (key_pass.startsWith("{")) {
                                        key_pass = this.replace_vars_line(key_pass, item, info);
                                        key_pass = Common.encryptDecrypt(key_pass, true);
                                        c.setConfig("pgpPrivateKeyDownloadPassword", key_pass);
                                    }
                                }

                                long downloaded_size = 0;
                                long upload_size = 0;
                                String temp_name = prefs_tmp.getProperty("temp_name", "");
                                out = null;
                                try {
                                    in = c.download(vrl.getPath(), len2, -1, prefs_tmp.getProperty("ascii", "false").equals("false"));
                                    // Append in simple mode passes -2 to upload as the offset
                                    // instead of the measured length.
                                    if (prefs_tmp.getProperty("append", "false").equalsIgnoreCase("true") && prefs_tmp.getProperty("simple", "false").equalsIgnoreCase("true")) {
                                        len = -2;
                                    }
                                    // Same per-item expansion of PGP key paths and password for
                                    // the destination client.
                                    if (cDest2.getConfig("pgpDecryptDownload", "").equals("true")) {
                                        if (cDest2.getConfig("pgpPrivateKeyDownloadPath", "").contains("{") && cDest2.getConfig("pgpPrivateKeyDownloadPath", "").contains("}")) {
                                            cDest2.setConfig("pgpPrivateKeyDownloadPath",this.replace_vars_line(cDest2.getConfig("pgpPrivateKeyDownloadPath", ""), item, info));
                                        }
                                        msg("pgpDecryptDownload:" + new VRL(cDest2.getConfig("pgpPrivateKeyDownloadPath", "")).safe());

                                    }
                                    if (cDest2.getConfig("pgpEncryptDownload", "").equals("true")) {
                                        if (cDest2.getConfig("pgpPublicKeyDownloadPath", "").contains("{") && cDest2.getConfig("pgpPublicKeyDownloadPath", "").contains("}")) {
                                            cDest2.setConfig("pgpPublicKeyDownloadPath",this.replace_vars_line(cDest2.getConfig("pgpPublicKeyDownloadPath", ""), item, info));
                                        }
                                        msg("pgpEncryptDownload:" + new VRL(cDest2.getConfig("pgpPublicKeyDownloadPath", "")).safe());
                                    }
                                    if (cDest2.getConfig("pgpDecryptUpload", "").equals("true")) {
                                        if (cDest2.getConfig("pgpPrivateKeyUploadPath", "").contains("{") && cDest2.getConfig("pgpPrivateKeyUploadPath", "").contains("}")) {
                                            cDest2.setConfig("pgpPrivateKeyUploadPath",this.replace_vars_line(cDest2.getConfig("pgpPrivateKeyUploadPath", ""), item, info));
                                        }
                                        msg("pgpDecryptUpload:" + new VRL(cDest2.getConfig("pgpPrivateKeyUploadPath", "")).safe());
                                    }
                                    if (cDest2.getConfig("pgpEncryptUpload", "").equals("true")) {
                                        if (cDest2.getConfig("pgpPublicKeyUploadPath", "").contains("{") && cDest2.getConfig("pgpPublicKeyUploadPath", "").contains("}")) {
                                            cDest2.setConfig("pgpPublicKeyUploadPath",this.replace_vars_line(cDest2.getConfig("pgpPublicKeyUploadPath", ""), item, info));
                                        }
                                        msg("pgpEncryptUpload:" + new VRL(cDest2.getConfig("pgpPublicKeyUploadPath", "")).safe());
                                    }
                                    if (!cDest2.getConfig("pgpPrivateKeyUploadPassword", "").equals("")) {
                                        String key_pass = Common.encryptDecrypt(cDest2.getConfig("pgpPrivateKeyUploadPassword", ""), false);
                                        if (key_pass.startsWith("{")) {
                                            key_pass = this.replace_vars_line(key_pass, item, info);
                                            key_pass = Common.encryptDecrypt(key_pass, true);
                                            cDest2.setConfig("pgpPrivateKeyUploadPassword", key_pass);
                                        }
                                    }
                                    // With temp_name set, the upload goes to that expanded name in
                                    // the destination folder and is renamed to the real name only
                                    // after the streams close. encryption_cypher is copied to
                                    // encryption_cypher_upload only on this path.
                                    if (temp_name.equals("") == false) { // the file name pattern...could use properties in this file
                                        temp_name = this.replace_vars_line(temp_name, item, info);
                                        if (!cDest2.getConfig("encryption_cypher", "").equals("")) {
                                            cDest2.setConfig("encryption_cypher_upload", cDest2.getConfig("encryption_cypher", ""));
                                            msg("pgpEncryptCypher:" + cDest2.getConfig("encryption_cypher", ""));
                                        }
                                        out = cDest2.upload(Common.all_but_last(vrl2.getPath()) + temp_name, len, prefs_tmp.getProperty("append", "false").equalsIgnoreCase("false"), prefs_tmp.getProperty("ascii", "false").equals("false"));
                                    } else {
                                        out = cDest2.upload(vrl2.getPath(), len, prefs_tmp.getProperty("append", "false").equalsIgnoreCase("false"), prefs_tmp.getProperty("ascii", "false").equals("false"));
                                    }
                                    drainLog();
                                    Start.checkStatus(tracker, this);
                                    // Progress starts at the write offset, so on resume
                                    // the_file_loc counts the bytes already at the destination.
                                    activity.put("the_file_loc", len + "");
                                    activity.put("the_file_size", item.getProperty("the_file_size", ""));

                                    // Live transfer entries for the incoming and outgoing sides.
                                    // add_current_item returns null for file protocol ends, and
                                    // the progress updates then skip that side.
                                    current_in_item = this.add_current_item(System.currentTimeMillis(), item, len2, vrl.getHost(), vrl.getProtocol(), "incoming_transfers");
                                    current_out_item = this.add_current_item(System.currentTimeMillis(), item, len, vrl2.getHost(), vrl2.getProtocol(), "outgoing_transfers");

                                    // Stores "true" when the entry is absent, that is, when that
                                    // end uses the file protocol.
                                    activity.put("INCOMING", (current_in_item == null) + "");
                                    activity.put("OUTGOING", (current_out_item == null) + "");

                                    try {
                                    	boolean do_md5 = System.getProperty("branevik.jobs_md5", "true").equals("true");
                                        // ascii_convert re-reads the stream line by line through
                                        // LineReader with the chosen line ending: CRLF, LF or CR.
                                        // Any other value not equal to "none" falls back to CRLF.
                                        // Every returned chunk is written, counted, hashed and
                                        // reported.
                                        if (prefs_tmp.getProperty("ascii_convert", "none").equals("none") == false) {
                                            msg("Copying in ASCII " + prefs_tmp.getProperty("ascii_convert", "none") + "mode...");
                                            String eol = "\r\n";
                                            if (prefs_tmp.getProperty("ascii_convert", "none").equalsIgnoreCase("CRLF")) {
                                                eol = "\r\n";
                                            } else if (prefs_tmp.getProperty("ascii_convert", "none").equalsIgnoreCase("LF")) {
                                                eol = "\n";
                                            } else if (prefs_tmp.getProperty("ascii_convert", "none").equalsIgnoreCase("CR")) {
                                                eol = "\r";
                                            }

                                            LineReader in2 = new LineReader(in, eol);
                                            byte b[] = new byte[0];

                                            while (b != null) {
                                                b = in2.readLineOS();
                                                if (b != null) {
                                                    downloaded_size += b.length;
                                                    out.write(b);
                                                    upload_size += b.length;
                                                    if (do_md5) {
                                                    	md5.update(b);
                                                    }
                                                    update_progress(b.length, current_in_item, current_out_item);
                                                    Start.checkStatus(tracker, this);
                                                }
                                            }
                                            in2.close();
                                        } else {
                                            // Binary copy through a 1 MiB buffer. A read of -1
                                            // ends the loop, and reads of 0 bytes write nothing
                                            // but do not stop it.
                                            byte b[] = new byte[1048576];
                                            int bytes_read = 0;
                                            while (bytes_read >= 0) {
                                                bytes_read = in.read(b);
                                                if (bytes_read > 0) {
                                                    downloaded_size += bytes_read;
                                                    out.write(b, 0, bytes_read);
                                                    upload_size += bytes_read;
                                                    if (do_md5) {
                                                    	md5.update(b, 0, bytes_read);
                                                    }
                                                    update_progress(bytes_read, current_in_item, current_out_item);
                                                    Start.checkStatus(tracker, this);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        msg(e);
                                        throw e;
                                    } finally {
                                        // Both live entries are removed in finally, so a failed
                                        // attempt does not leave a stale transfer registered with
                                        // task_bridge.
                                        if (current_in_item != null && task_bridge != null) {
                                            Method m = task_bridge.getClass().getDeclaredMethod("remove_current_item", new Class[] { Properties.class });
                                            m.invoke(task_bridge, new Object[] { current_in_item });
                                        }
                                        if (current_out_item != null && task_bridge != null) {
                                            Method m = task_bridge.getClass().getDeclaredMethod("remove_current_item", new Class[] { Properties.class });
                                            m.invoke(task_bridge, new Object[] { current_out_item });
                                        }
                                    }
                                    item.put("the_file_end", System.currentTimeMillis() + "");
                                    Start.checkStatus(tracker, this);
                                } catch (Exception e) {
                                    error = e;
                                    msg(e);
                                    // For exceptions whose class name contains sshioexception, the
                                    // wrapped cause is fetched with getRealException through
                                    // reflection. That cause is what gets logged and stored as the
                                    // item's error.
                                    if (e.getClass().toString().toLowerCase().indexOf("sshioexception") >= 0) {
                                        Method m = e.getClass().getDeclaredMethod("getRealException", null);
                                        msg((Exception) m.invoke(e, null));
                                        error = (Exception) m.invoke(e, null);
                                    }
                                    item.put("last_error", error + "");
                                    item.put("the_file_error", error + "");
                                    throw e;
                                } finally {
                                	// The input is closed before the output, and both close even
                                	// when the copy failed.
                                	if (in != null) {
                                		in.close();
                                	}
                                	if (out != null) {
                                		out.close();
                                	}
                                }
                                // With validate_size "true", the bytes read in this attempt must
                                // equal the item's size property, or the attempt fails and is
                                // retried.
                                if (prefs_tmp.getProperty("validate_size", "false").equals("true")) {
                                    if (downloaded_size != Long.parseLong(item.getProperty("size"))) {
                                        msg("File download size difference: " + vrl2.safe() + " downloaded:" + downloaded_size + " vs. server_size:" + item.getProperty("size"));
                                        throw new Exception("File download size difference: " + vrl2.getPath() + " downloaded:" + downloaded_size + " vs. server_size:" + item.getProperty("size"));
                                    } else {
                                        msg("File download size verified: " + vrl2.safe() + " downloaded:" + downloaded_size + " vs. server_size:" + item.getProperty("size") + " Uploaded:" + upload_size);
                                    }
                                }
                                // Finishing a temp-name upload: an existing final file is deleted
                                // first, with errors ignored, and then the temp file is renamed
                                // over it. A failed rename fails the attempt.
                                if (temp_name.equals("") == false) { // move the temp file to its final name
                                    try {
                                        if(cDest2.stat(vrl2.getPath())!=null){
                                            cDest2.delete(vrl2.getPath());
                                        }
                                    } catch (Exception e) {
                                        msg("Ignoring error...file may not exist so this is expected:" + e);
                                    }
                                    if (cDest2.rename(Common.all_but_last(vrl2.getPath()) + temp_name, vrl2.getPath(), true) == false) {
                                        throw new Exception("Renaming temp file failed:" + Common.all_but_last(vrl2.getPath()) + temp_name + " to " + vrl2.safe());
                                    }
                                }
                            }

                            drainLog();
                            if (blocked) {
                                msg("Copy skipped, file exists:" + vrl.safe());
                            } else if (skipTransfer) {
                                msg("Copy skipped, files are the same size:" + vrl.safe());
                            } else {
                                msg("Copy finished:" + vrl.safe());
                            }


                            Start.checkStatus(tracker, this);
                            // ok is true for blocked and skipped files as well as copied ones.
                            ok = true;
                        }
                        // For FILE moves that were not blocked, the source is deleted; skipped
                        // same-size files are deleted too. There are up to 10 tries, 1 second
                        // apart, and a source that no longer exists counts as deleted. An
                        // exception stops the tries and is only logged, and then the ok check
                        // below throws.
                        if (move && item.getProperty("type", "FILE").equals("FILE") && item.getProperty("blocked", "false").equals("true") == false) {
                            msg("Deleting source for copy/move:" + vrl.safe());
                            Start.checkStatus(tracker, this);
                            ok = false;
                            int loops = 0;
                            try {
                                while (ok == false && loops++ < 10) {
                                    ok = c.delete(vrl.getPath());
                                    if (ok == false) {
                                        if (c.stat(vrl.getPath()) == null) {
                                            msg("Skipping delete (after copy) since file no longer exists.");
                                            ok = true;
                                            break;
                                        }
                                        Thread.sleep(1000);
                                    }
                                }
                            } catch (Exception e) {
                                msg(e);
                            }
                            if (ok == false) {
                                throw new Exception("Move/delete failed to delete the file! " + vrl.getPath());
                            }
                        }
                        // rename_after_copy renames the source inside its own folder, using the
                        // expanded pattern, with up to retries+1 tries and retry_delay seconds
                        // between them. Example: retry "2" gives retries 3, so there are 4 tries,
                        // and the fourth failure throws. On success the item's url and names point
                        // to the renamed source.
                        if (move == false && prefs_tmp.getProperty("rename_after_copy", "").equals("") == false) { // rename the source file after copying
                            String temp_name = prefs_tmp.getProperty("rename_after_copy", "");
                            if (temp_name.equals("") == false) { // the file name pattern...could use properties in this file
                                temp_name = this.replace_vars_line(temp_name, item, info);
                                VRL vrl3 = new VRL(Common.all_but_last("" + vrl) + temp_name);
                                for (int r = 0; r < retries + 1; r++) {
                                    boolean renamed = c.rename(vrl.getPath(), vrl3.getPath(), true);
                                    if (renamed == false && r >= retries) {
                                        throw new Exception("Renaming source file failed after copy:" + vrl.safe() + " to " + vrl3.safe());
                                    } else if (renamed) {
                                        item.put("url2", vrl3.toString());
                                        item.put("url", vrl3.toString());
                                        item.put("name", Common.last(vrl3.toString()));
                                        item.put("the_file_name", Common.last(vrl3.toString()));
                                        msg("Renamed source file " + vrl.safe() + " to " + vrl3.safe());

                                        break;
                                    } else {
                                        Thread.sleep(Integer.parseInt(prefs_tmp.getProperty("retry_delay", "0")) * 1000);
                                    }
                                }
                            }
                        }
                        // Setting the modified time and copying upload_server_response is the last
                        // step of a good attempt. Success or failure here both leave the loop, so
                        // a failed timestamp does not cause a retry.
                        try {
                        	if (preserveModifiedDate) {
                        		cDest2.mdtm(vrl2.getPath(), modified);
                        	}
                            if(cDest2.getConfig("upload_server_response", "").equals("") == false){
                                item.put("upload_server_response", cDest2.getConfig("upload_server_response", ""));
                            }
                            break;
                        } catch (Exception e) {
                            msg(e);
                            break;
                        }
                    } catch (Exception e) {
                        String error_message = "" + e;
                        // An IOException whose text is only the class name gets " Connection
                        // failure." appended, so the recorded error says more than that.
                        if(e instanceof IOException && error_message.trim().equals("java.io.IOException:")){
                            error_message += " Connection failure.";
                        }
                        item.put("last_error", error_message);
                        drainLog(true);
                        retry_attempt++;
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception ee) {
                            msg("Aborting copy error...");
                            msg(e);
                            msg(ee);
                        }
                        // Clears the cached source so later items log in again, and discards both
                        // connections. The next attempt then reconnects the destination from
                        // scratch.
                        cSource = null;
                        lastSourceUrl = null;
                        drainLog();
                        c.logout();
                        drainLog();
                        msg("Resetting source and destination connections due to error...");
                        try {
                            cDest2.logout();
                            cDest2.close();
                        } catch (Exception ee) {
                            msg(e);
                            msg(ee);
                        }
                        cDest2 = null;
                        cDest = null;
                        Start.checkStatus(tracker, this);
                        // The source client is reconfigured from the item and logged back in, this
                        // time with an empty label. If this login throws, the exception leaves the
                        // loop and goes to the outer catch.
                        if (retry_attempt < retries) {
                            setClientConfig(tempPrefs, c, vrl);
                            if (c instanceof S3CrushClient) {
                                c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
                            } else {
                                c.login(vrl.getUsername(), vrl.getPassword(), "");
                            }
                            msg("Retrying (" + (retry_attempt + 1) + "): " + error_message);

                            long delay = Integer.parseInt(prefs_tmp.getProperty("retry_delay", "0")) * 1000;
                            if(prefs_tmp.getProperty("power_of_two_delay", "false").equals("true")){
                            	delay = set_power_of_two_delay(delay, retry_attempt-1);
                            }
                            Thread.sleep(delay);
                            Start.checkStatus(tracker, this);
                            // Records the hex digest of whatever was hashed before the failure.
                            // digest() also resets the MessageDigest, and the next attempt resets
                            // it again anyway.
                            String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
                            while(hash.length() < 32) {
                            	hash = "0" + hash;
                            }
                            item.put("the_file_md5", hash);
                        } else {
                            // Out of attempts: rethrows to the outer catch, which records the
                            // error and adds the item to newItems.
                            throw e;
                        }
                    }
                }
            }
            item.put("the_file_end", System.currentTimeMillis() + "");
            // the_file_speed is the last speed update_progress stored, in bytes per second,
            // divided by 1024.
            item.put("the_file_speed", (Long.parseLong(activity.getProperty("the_file_transfer_speed", "0")) / 1024) + "");
            // Skipped when a hash was preserved as the_file_md5_original. BigInteger drops leading
            // zeros, so the hex is padded to 32 characters. For example, a digest that starts with
            // byte 0x0a would otherwise lose its first "0".
            if (item.getProperty("the_file_md5_original", "").equals("")) {
                String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
                while(hash.length() < 32) {
                	hash = "0" + hash;
                }
                item.put("the_file_md5", hash);
            }

            // For copies, stats get a clone describing the destination: URL, name, protocol and
            // path.
            if (!move) {
                Properties item2 = (Properties) item.clone();
                item2.put("url", vrl2.toString());
                item2.put("the_file_name", Common.last(vrl2.toString()));
                item2.put("name", item2.getProperty("the_file_name"));
                item2.put("protocol", vrl2.getProtocol().toLowerCase());
                item2.put("the_file_path", vrl2.getPath());
                item2.put("path", vrl2.getPath());
                addStat(item2, true);
            }

            // Clears the per-file progress keys so the next item starts counting from its own
            // offset.
            activity.remove("the_file_loc");
            activity.remove("the_file_transfer_remaining");
            activity.remove("the_file_transfer_speed");
            activity.remove("the_file_loc_f");
            activity.remove("the_file_transfer_remaining_f");
            activity.remove("the_file_transfer_speed_f");
            activity.put("the_file_end", item.getProperty("the_file_end"));
            drainLog();
            Start.checkStatus(tracker, this);
            
            if (ok) {
	            if (skip == false) {
	            	// Successful, non-cached items are appended to the shared cache unless
	            	// add_cache is "false". Copies go in, so later changes to the item do not
	            	// alter the cache entry.
	            	if (cachedItems != null && prefs_tmp.getProperty("add_cache", "true").equals("true")) {
	            		cachedItems.addElement(item.clone());
	            	}
		            // With find_cache_write set, every entry in tasks_2 whose connectionID
		            // matches, ignoring case, runs a FindCacheTask at once on this thread, with
		            // the same tracker and parent.
		            if (cachedItems != null && !prefs_tmp.getProperty("find_cache_write", "").equals("") && !skip) {
	    				for (int tasks_2_i=0; tasks_2_i<tasks_2.size(); tasks_2_i++) {
	    					Properties task_tmp = (Properties)tasks_2.elementAt(tasks_2_i);
	    					if (task_tmp.getProperty("connectionID", "none").equalsIgnoreCase(prefs_tmp.getProperty("find_cache_write", ""))) {
	    						Task t = new FindCacheTask(task_tmp, new Vector(), info, new Vector());
	    						t.tracker = tracker;
	    						t.parentObj = parentObj;
	    						t.run();
	    					}
	    				}
		            }
	            }
	
	            // Moves always pass their item on; copies pass it on unless exclude_item is
	            // "true".
	            if (move) {
	                newItems.addElement(item);
	            } else if (!prefs_tmp.getProperty("exclude_item", "false").equals("true")) {
	            	newItems.addElement(item);
	            }
	
	            // addAfterCopy adds a second output item describing the destination, with the SSH
	            // settings from prefs. A "+" in the destination path is encoded as %2B in the URL.
	            if (prefs_tmp.getProperty("addAfterCopy", "false").equals("true") && !move) {
	                Properties i2 = (Properties) Common.CLONE(item);
	                i2.put("ssh_private_key", prefs_tmp.getProperty("ssh_private_key", ""));
	                i2.put("protocol", vrl2.getProtocol().toLowerCase());
	                String pass = prefs_tmp.getProperty("ssh_private_key_pass", "");
	                // The SSH key password is decrypted before it is stored. It is written after
	                // copyOverImportantKeys, so it replaces any value that method set.
	                pass = Common.encryptDecrypt(pass, false);
	                this.copyOverImportantKeys(i2, c.getConfig("ssh_private_key_pass", ""));
	                i2.put("ssh_private_key_pass", pass);
	                i2.put("ssh_two_factor", prefs_tmp.getProperty("ssh_two_factor", "false"));
	                i2.put("url", Common.replace_str(vrl2.toString(), vrl2.getPath(), Common.replace_str(vrl2.getPath(), "+", "%2B")));
	                i2.put("the_file_name", Common.last(vrl2.toString()));
	                i2.put("name", i2.getProperty("the_file_name"));
	                // the_file_path keeps as many trailing characters of the destination path as
	                // the source path had. Example: source "/in/" and destination "/out/in/" give
	                // "/in/". Source "/a/" and destination "/xyz/" give "yz/", which fails the
	                // slash check, so the full "/xyz/" is used.
	                String original_source_path = item.getProperty("path", item.getProperty("the_file_path"));
	                if (original_source_path != null && original_source_path.length() <= vrl2.getPath().length()) {
	                    i2.put("the_file_path", vrl2.getPath().substring(vrl2.getPath().length() - original_source_path.length()));
	                } else {
	                    i2.put("the_file_path", vrl2.getPath());
	                }

	                if (i2.getProperty("the_file_path").startsWith("/") == false) {
	                    i2.put("the_file_path", vrl2.getPath());
	                }
	                i2.put("path", i2.getProperty("the_file_path"));
	                newItems.addElement(i2);
	            } else if(move){
	                item.put("url", vrl2.toString());
	                item.put("the_file_name", Common.last(vrl2.toString()));
	                item.put("name", item.getProperty("the_file_name"));
	                item.put("protocol", vrl2.getProtocol().toLowerCase());
	                String original_source_path = item.getProperty("the_file_path");
	                if (original_source_path != null && original_source_path.length() <= vrl2.getPath().length()) {
	                    item.put("the_file_path", vrl2.getPath().substring(vrl2.getPath().length() - original_source_path.length()));
	                } else {
	                    item.put("the_file_path", vrl2.getPath());
	                }

	                if (item.getProperty("the_file_path").startsWith("/") == false) {
	                    item.put("the_file_path", vrl2.getPath());
	                }
	                item.put("path", item.getProperty("the_file_path"));
	                
	                this.copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));
	            }
            }
        } catch (Exception e) {
            // Errors are recorded on the item and on the shared error field. The item is added to
            // newItems once, so callers see failed items too.
            item.put("last_error", "" + e);
            item.put("the_file_error", "" + e);
            error = e;
            msg(e);
            log(false, "" + e, null);
            if (newItems.indexOf(item) < 0)
                newItems.addElement(item);
        } finally {
            // A destination client not kept in cDest goes back to its pool when dst_pooled is set
            // and the item ended with "" or "NONE" as its error. In every other case it is closed
            // and logged out.
            if (cDest == null && cDest2 != null) {
            	if (prefs.getProperty("dst_pooled", "false").equals("true") && (item.getProperty("last_error", "").equals("") || item.getProperty("last_error", "").equals("NONE"))) {
                	synchronized(pool_dest) {
                		pool_dest.addElement(cDest2);
                	}
            	} else {
	                cDest2.close();
	                cDest2.logout();
            	}
            }
        	// The source client goes back to its pool on success when src_pooled is set, and the
        	// cache fields are cleared so no one reuses it directly. Otherwise it is logged out
        	// when running multi-threaded or after an error, and left cached in single-threaded
        	// success cases.
        	if (prefs.getProperty("src_pooled", "false").equals("true") && (item.getProperty("last_error", "").equals("") || item.getProperty("last_error", "").equals("NONE"))) {
            	synchronized(pool_src) {
            		pool_src.addElement(c);
            		cSource = null;
            		lastSourceUrl = null;
            	}
        	} else if (!prefs.getProperty("threads", "1").equals("1") || (!item.getProperty("last_error", "").equals("") && !item.getProperty("last_error", "").equals("NONE"))) {
                c.logout();
        		cSource = null;
        		lastSourceUrl = null;
        	}
        }
        drainLog();
        return ok;
    }

    /**
     * Builds a live-transfer entry for one direction from the item's name, size, modified time and
     * start time, labelled with the schedule name. It registers the entry with task_bridge's
     * add_current_item through reflection when a bridge is present. File-protocol ends return null
     * and register nothing, and any exception is logged and also yields null.
     */
    public Properties add_current_item(long start_transfer_time, Properties item, long current_loc, String ip, String protocol, String transfer_item) {
        try {
            Properties current_item = new Properties();
            current_item.put("id", Common.makeBoundary(11));
            current_item.put("transfer_item", transfer_item);
            current_item.put("name", item.getProperty("name"));
            current_item.put("modified", item.getProperty("modified", "0"));
            current_item.put("the_file_size", item.getProperty("size", "0"));
            current_item.put("size", current_item.getProperty("the_file_size"));
            current_item.put("the_file_speed", "0");
            current_item.put("current_loc", current_loc + "");
            current_item.put("user_name", "JOB:" + this.parentObj.getSettings().getProperty("scheduleName", ""));
            current_item.put("user_ip", ip);
            current_item.put("user_protocol", protocol);
            current_item.put("the_file_start", start_transfer_time + "");
            current_item.put("the_file_type", item.getProperty("type", "FILE"));
            current_item.put("root_dir", item.getProperty("root_dir", "/"));
            current_item.put("job_item", "true");
            // The entry is built before this check, so the parent settings are read even for local
            // ends.
            if (protocol.equalsIgnoreCase("FILE")) {
                return null;
            }

            if (task_bridge != null) {

                Method m = task_bridge.getClass().getDeclaredMethod("add_current_item", new Class[] { Properties.class });
                m.invoke(task_bridge, new Object[] { current_item });
            }

            return current_item;
        } catch (Exception e) {
            Common.log("SERVER", 2, e);
        }
        return null;
    }

    /**
     * For SFTP clients, and for one other client class matched by its full class name, logs the
     * server info, host key, key exchange, cipher and MAC values from the client config. Missing
     * keys print as "null". Other clients log nothing.
     */
    private void log_sftp_info(GenericClient c, String header) {
        if(c instanceof SFTPClient || (c!=null && c.getClass().getName().equals("com.branevik.client.SFTPSynergyClient"))) {
            header += ":";
            header += c.getConfig().getProperty("sftp_server_info")+":";
            header += "HOST="+c.getConfig().getProperty("sftp_host_key")+", ";
            header += "KEX="+c.getConfig().getProperty("sftp_kex")+", ";
            header += "CIPHER="+c.getConfig().getProperty("sftp_cipher")+", ";
            header += "MAC="+c.getConfig().getProperty("sftp_mac");
            msg(header);
        }        
    }

    /**
     * Adds the chunk size to the_file_loc and derives the remaining bytes from the_file_size,
     * defaulting to 1. Speed is the_file_loc over elapsed seconds, so 2,000,000 bytes after 4000
     * ms gives 500,000 bytes per second, stored as 488 in the entries. An empty or non-numeric
     * size makes a parse throw, and the rest of that update is skipped with a logged message.
     */
    private void update_progress(int bytes_read, Properties current_in_item, Properties current_out_item) {
        try {
            long the_file_loc = Long.parseLong(activity.getProperty("the_file_loc", "0")) + bytes_read;
            activity.put("the_file_loc", the_file_loc + "");
            long the_file_transfer_remaining = Long.parseLong(activity.getProperty("the_file_size", "1")) - the_file_loc;
            activity.put("the_file_transfer_remaining", the_file_transfer_remaining + "");
            activity.put("the_file_transfer_speed", "0");

            long file_transfered_time = System.currentTimeMillis() - Long.parseLong(activity.getProperty("the_file_start"));
            long the_file_transfer_speed = 0;
            try {
                if (file_transfered_time != 0) {
                    the_file_transfer_speed = (long) (the_file_loc / (file_transfered_time * 0.001));
                    activity.put("the_file_transfer_speed", the_file_transfer_speed + "");
                }
            } catch (ArithmeticException e) {
                msg("File location : " + the_file_loc);
                msg("Time in miliseconds : " + file_transfered_time);
                msg(e);
            }
            activity.put("the_file_loc_f", Common.format_bytes_short2(the_file_loc));
            activity.put("the_file_transfer_remaining_f", Common.format_bytes_short2(the_file_transfer_remaining));
            activity.put("the_file_transfer_speed_f", Common.format_bytes_short2(the_file_transfer_speed) + "/sec");

            // Each live entry's current_loc grows by the chunk size, and the byte count is
            // reported to task_bridge through reflection: addTotalBytesReceived for the incoming
            // side and addTotalBytesSent for the outgoing side.
            if (current_in_item != null) {
                current_in_item.put("current_loc", (Long.parseLong(current_in_item.getProperty("current_loc", "0")) + bytes_read) + "");
                current_in_item.put("the_file_speed", (the_file_transfer_speed / 1024) + "");
                current_in_item.put("now", System.currentTimeMillis() + "");
                if (task_bridge != null) {
                    Method m = task_bridge.getClass().getDeclaredMethod("addTotalBytesReceived", new Class[] { Properties.class, String.class });
                    m.invoke(task_bridge, new Object[] { current_in_item, bytes_read + "" });
                }
            }
            if (current_out_item != null) {
                current_out_item.put("current_loc", (Long.parseLong(current_out_item.getProperty("current_loc", "0")) + bytes_read) + "");
                current_out_item.put("the_file_speed", (the_file_transfer_speed / 1024) + "");
                current_out_item.put("now", System.currentTimeMillis() + "");
                if (task_bridge != null) {
                    Method m = task_bridge.getClass().getDeclaredMethod("addTotalBytesSent", new Class[] { Properties.class, String.class });
                    m.invoke(task_bridge, new Object[] { current_out_item, bytes_read + "" });
                }
            }
        } catch (Exception e) {
            msg(e);
        }
    }
}
