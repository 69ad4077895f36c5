/*
 * Deletes each item's resolved destination URL when it passes the source filter, using clients
 * pooled by base URL and, when more than one thread is allowed, one worker per item. run
 * dispatches items in two passes, FILE-type items first and every other type second, waiting for
 * all workers to finish between and after the passes. Workers share the status properties
 * (processed count and ok_overall) and item_threads, whose size is the number of deletes still
 * running. run throws at the end if any delete reported failure.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.util.Properties;
import java.util.Vector;

public class DeleteTask extends Task{
    
    public DeleteTask(Properties  prefs,Vector items , Properties info , Vector threads){
        super(prefs,items , info , threads);
    }
    
    @Override
    public void run() {
        // Holds the placeholder so the finally block can take it back out of newItems.
        Properties fake_item = null;
        Vector item_threads = null;
        DeleteTask thisObj = this;
        Properties status = null;
        int max_threads = 1;

        try {
        	if(items.size() == 0){
        		// Placeholder item when there is nothing to process.
        		fake_item = new Properties();
	        	// A virtual URL is never deleted or counted once it reaches the delete step.
	        	fake_item.put("url", "virtual://nothing");
	        	fake_item.put("name", "fake empty name");
	        	fake_item.put("the_file_name", "fake empty name");
	        	fake_item.put("the_file_path", "/nothing/");
        		items.addElement(fake_item);
        	}
        	item_threads = new Vector();
        	status = new Properties();
        	// Serializes pool lookups and client creation across worker threads.
        	Object client_lock = new Object();
        	status.put("processed", "0");
        	status.put("ok_overall", "true");
        	try{
        		// A non-numeric value is reported, and the thread count stays 1.
        		max_threads = Integer.parseInt(prefs.getProperty("max_threads", "20"));
        	}catch(Exception e){
        		msg(e);
        	}
        	// A single thread keeps "first processed item" well defined.
        	if(prefs.getProperty("process_first", "false").equals("true"))
        		max_threads = 1;
        	if(max_threads < 1)
        		max_threads = 1;
        	
        	for (int x = 0; x < items.size(); x++) {   
        		// Throttles: each worker removes its item when done, freeing a slot.
        		while(item_threads.size() >= max_threads){
                	Start.checkStatus(tracker, this);
        			Thread.sleep(100);
        		}
        		Start.checkStatus(tracker, this);
        		Properties item = (Properties) items.elementAt(x);
        		if(item.getProperty("type", "").equalsIgnoreCase("FILE"))
        			doDelete(item, status, client_lock, thisObj, item_threads, max_threads > 1);
        	}
        	// All file deletes must finish before the second pass starts.
        	while(item_threads.size() > 0){
            	Start.checkStatus(tracker, this);
    			Thread.sleep(100);
    		}
        	for (int x = 0; x < items.size(); x++) {   
        		while(item_threads.size() >= max_threads){
                	Start.checkStatus(tracker, this);
        			Thread.sleep(100);
        		}
        		Start.checkStatus(tracker, this);
        		Properties item = (Properties) items.elementAt(x);
        		if(!item.getProperty("type", "").equalsIgnoreCase("FILE"))
        			doDelete(item, status, client_lock, thisObj, item_threads, max_threads > 1);
        	}
        	while(item_threads.size() > 0){
            	Start.checkStatus(tracker, this);
    			Thread.sleep(100);
    		}
        	// The message quotes the retry setting, defaulting to "1", not the attempt count
        	// actually used.
        	if(status.getProperty("ok_overall").equals("true") == false)
        		throw new Exception("Delete failed after " + prefs.getProperty("retry", "1") + " attempts.");
        } catch (Exception e) {
            drainLog(true);
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }finally{
        	if(fake_item != null)
        		newItems.remove(fake_item);
        }
    }
    
    /**
     * The item is registered in item_threads before the work starts, so run's size checks see it
     * at once; in single-threaded mode the work runs inline and the item is removed before this
     * method returns.
     */
    public void doDelete(Properties item, Properties status, Object client_lock, DeleteTask thisObj, Vector item_threads, boolean multi_threaded) throws Exception{
    	Runnable r = new Runnable(){
    		public void run(){
        		lastItem = item;
				try {
					// The target defaults to the item's own URL template when destPath is missing
					// or blank.
					String urlStr2 = prefs.getProperty("destPath","{url}");
	        		if(urlStr2.trim().equals(""))
	        			urlStr2 = "{url}"; // Set a default, if necessary
	                
					urlStr2 = replace_vars_line(urlStr2, item, info);

					urlStr2 = Common.dots(urlStr2);
					if(urlStr2.indexOf(":////") < 0){
	            		urlStr2 = Common.replace_str(urlStr2, "\\", "/");
	            		urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
	            		urlStr2 = Common.replace_str(urlStr2, "//", "/");
	            		urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
					}
	        		if(urlStr2.startsWith("/"))
	        			urlStr2 = "file:/" + urlStr2;
	            	if(urlStr2.toLowerCase().startsWith("file:/") && !urlStr2.toLowerCase().startsWith("file://"))
	            		urlStr2 = "file://" + urlStr2.substring("file:/".length());
					// Requires a filter match, no earlier processed item when process_first is
					// true, and, with ignore_folders true, a type other than DIR (the_file_type,
					// else type, else FILE).
					if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)),Common.url_decode(urlStr2), false, 0) && 
		            		(Integer.parseInt(status.getProperty("processed")) == 0 || prefs.getProperty("process_first", "false").equals("false")) && 
		            		(prefs.getProperty("ignore_folders", "false").equals("false") || prefs.getProperty("ignore_folders", "false").equals("true") && !item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR"))){            
		            		VRL vrl = new VRL(urlStr2);	            		

		            	if(!vrl.getProtocol().equalsIgnoreCase("virtual")){
		        			status.put("processed", String.valueOf(Integer.parseInt(status.getProperty("processed")) + 1));
		        			Start.checkStatus(tracker, thisObj);
		        			GenericClient c = null;
		        			Vector return_pool = null;
		        	        boolean ok = false;
		        	        boolean quick_delete = false;
		        			int retry = 0;
		        			synchronized(client_lock){
			        			Vector pool_src = null;
			                	// See if we can reuse connections.
			        			String base_url = Common.getBaseUrl(vrl.toString());
			        			pool_src = (Vector)pools.get(base_url);
								if(pool_src == null){
									pool_src = new Vector();
									pools.put(base_url, pool_src);
								}
			                	if(c == null){
			                		// Local file clients are never taken from or returned to the
			                		// pool; other protocols reuse idle clients.
			                		if(vrl.getProtocol().toUpperCase().equals("FILE") == false && pool_src.size() > 0){
			                			c = (GenericClient)pool_src.remove(0);
			                			return_pool = pool_src;
			                		}
			                		if(c == null ){
										c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));
										if(c == null){
											msg("Setting up delete failed for URL for " + vrl.safe());
											throw new Exception("No client could be created for " + vrl.safe());
										}
										
										setClientConfig(prefs, c, vrl);
										Properties tempPrefs = GenericClient.copyConnectionItems(item);
				                		c.setupConfig(tempPrefs, item);
										// With find_deleted on an S3 client, login is skipped and
										// the delete goes through delete2.
										if(item.getProperty("find_deleted", "").equals("true") && c instanceof S3CrushClient)
											quick_delete = true;
										else
											c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				            			if(vrl.getProtocol().toUpperCase().equals("FILE") == false)
				            				return_pool = pool_src;
				            		}
			                	}
			        			
		        				try{
		        					// Retry stays 0 when the setting is absent or invalid, which
		        					// gives a single attempt.
		        					retry = Integer.parseInt(prefs.getProperty("retry"));
		        				}catch(Exception e){
		        				}
			        		}
		        			try{
		        			// With retry 2, the loop makes three attempts and sleeps only after
		        			// the first two failures.
		        			while((retry--) >= 0){
		        				if(ok) break;
			                	Start.checkStatus(tracker, thisObj);
								msg("Deleting " + vrl.safe());
		        				if(quick_delete){
		        					c.setConfig("ignore_login_errors", "true");
		        					ok = ((S3CrushClient)c).delete2(vrl.getPath());
		        				}else
									ok = c.delete(vrl.getPath());
								// A failed delete still counts as success if stat finds nothing at
								// the path.
								if(!ok){
			        				// see if file was really deleted.
			        				if(c.stat(vrl.getPath()) == null)
			        					ok = true;
								}
				                if (!ok && retry >= 0) {
				                	msg("Delete failed, trying again..." +vrl.safe());
				                    Thread.sleep(1000);
				                }
							}
		        			}finally{
				            // The client goes back to the pool even when an attempt throws.
				            if(return_pool != null)
				            	return_pool.add(c);
		        			}
				            // A failed item stays in newItems, and ok_overall makes run throw
				            // after all workers finish.
				            if (!ok){
				                newItems.addElement(item);
				                status.put("ok_overall", "false");
				            }
				            log(ok, "" + ok, item);
				            addStat(item, ok);
				        }
		            }else{
		            	// not deleting this time through.
		            	newItems.addElement(item);
		            }
		    	} catch (Exception e) {
		            // An exception here is logged but does not change ok_overall or add the item
		            // to newItems.
		            error = e;
		            msg(e);
		            log(false, e.toString(), null);
		        }
		        // Runs after the catch, so handled exceptions also free the slot.
		        item_threads.remove(item);
    		}
    	};
    	
		item_threads.addElement(item);
    	if(multi_threaded)
    		Worker.startWorker(r);
    	else
    		r.run();
    }
}
