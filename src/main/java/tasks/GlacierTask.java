/*
 * Requests an inventory of an Amazon Glacier vault and turns the finished inventory into folders
 * and archive entries under the vault path. run resolves the url preference against the first
 * item, logs in through a GlacierClient, and creates an inventory job only when the tracker holds
 * no job id. The job id, the job status and the downloaded inventory are stored in both tracker
 * and info. With wait_till_complete set, a worker thread polls the job while the calling thread
 * waits on is_running; otherwise the status is checked once. processInventory runs only after a
 * status of Succeeded is seen.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.GlacierClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GlacierTask extends Task {
	/**
	 * Gives the anonymous Runnable in run a reference to this task, since inside it this is the
	 * Runnable itself.
	 */
	GlacierTask thisObj = this;
	public GlacierTask(Properties prefs, Vector items, Properties info, Vector past_items)
    {
        super(prefs, items, info, past_items);
    }

    public Task go()
    {
        // Runs synchronously on the caller's thread and always returns null.
        this.run();
        return null;
    }

    /**
     * Set before the polling worker starts and cleared in its finally block; the calling thread
     * loops until it is false.
     */
    boolean is_running = false;
    public void run()
    {
    	Properties item = null;
    	Properties fake_item=null;
    	try
        {
    		
    		// With no input items, a placeholder item is used so that variable substitution in the
    		// url still has an item to read.
    		if( items.size() == 0 )
            {
    			fake_item = new Properties();

        		fake_item.put("url","virtual://nothing");
        		fake_item.put("name", "fake empty name");
        		fake_item.put("the_file_name", "fake empty name");
        		fake_item.put("the_file_path","/nothing/");
        		
        		item = fake_item;
            }
    		else
    			item = (Properties) items.get(0);
    		
    		VRL vrl = new VRL(this.replace_vars_line(prefs.getProperty("url"), item, info));
    		
    		 
			msg("Glacier : "+ vrl.safe() );
			
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7",null,prefs.getProperty("name", ""));
			setClientConfig(prefs,c,vrl);
			
			// Inventory jobs, vault names and downloads are only available on GlacierClient, so
			// any other client type aborts the run.
			if( !(c instanceof GlacierClient))
				throw new Exception("The url must point to an Amazone Glacier location!");
			
			c.login(vrl.getUsername(), vrl.getPassword(), "GlacierTask");
			c.list(vrl.getPath(), new Vector());
			
			String vaultName = ((GlacierClient)c).getVaultName();
			
			// A job is created only when the tracker holds no id; flushing the tracker to disk
			// lets a later run with the same tracker poll that job instead of starting another.
			if( tracker.getProperty("amazon_job_id","").equals("")) {
				String job_id = ((GlacierClient) c).createGetInventoryJob();
				msg("Created Amazone Job! The job Id : "+job_id);
				
				tracker.put("amazon_job_id", job_id);
				parentObj.flushTrackerToDisk(tracker);
				info.put("amazon_job_id", job_id);
			}
			
			if (prefs.getProperty("wait_till_complete", "false").equals("true")) {
				is_running = true;
				Runnable r = new Runnable() {
					public void run() {
						try {
							int min = 0;
							String status = ((GlacierClient) c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
							msg("JOB STATUS : " + status.toUpperCase()+ " id : "+tracker.getProperty("amazon_job_id", ""));
							
							tracker.put("amazon_job_satus", status);
							info.put("amazon_job_satus", status);
							
							if( status.equals("Succeeded")) {
								processInventory(c,vaultName);
							}
							
							// Poll the job status roughly once a minute (600 x 100ms)
							while (status.equals("InProgress")) {
								Start.checkStatus(tracker,thisObj);
								// min counts 100 ms sleeps, so the status is refetched once it
								// reaches 600 and the counter restarts from zero.
								if (min == 600) {
									status = ((GlacierClient) c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
									msg("JOB STATUS : " + status.toUpperCase()+ " id : "+tracker.getProperty("amazon_job_id", ""));
									
									tracker.put("amazon_job_satus", status);
									info.put("amazon_job_satus", status);
									
									if( status.equals("Succeeded")) {
										processInventory(c,vaultName);
									}
									min = 0;
								}
								Thread.sleep(100);
								min++;
							}
						} catch (Exception e) {
							// Failures inside the worker never reach run's own catch, so they are
							// recorded in error and logged here.
							error=e;
							msg(e);
							log(false, e.toString(), null);
							drainLog();
						} finally {
							// Clearing the flag in finally lets the waiting loop in run end even
							// when polling throws.
							synchronized (thisObj) {
								is_running = false;
							}
						}
					}
				};

				Worker.startWorker(r);
				
				while(is_running) {
					Start.checkStatus(tracker,this);
					Thread.sleep(100);
				}

			} else {
				// Without waiting, only the current status is recorded; a job still in progress
				// yields no inventory until a later run finds it Succeeded.
				String status = ((GlacierClient) c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
				msg("JOB STATUS : " + status.toUpperCase() + " id : "+tracker.getProperty("amazon_job_id", ""));
				
				tracker.put("amazon_job_satus", status);
				info.put("amazon_job_satus", status);
				
				if( status.equals("Succeeded")) {
					processInventory(c,vaultName);
				}
			}
		} catch (Exception e1) {
        	error=e1;
        	drainLog(true);
        	msg(e1);
            log(false, e1.toString(), null);
		}
    	
    	// The placeholder must not be reported as an output item.
    	if( fake_item != null )
        	newItems.remove(fake_item);
    }
    
    /**
     * Downloads the job's inventory JSON and, for each object in ArchiveList, creates a folder or
     * records an archive entry under /vaultName. Nothing happens if ArchiveList is missing or is
     * not an array.
     */
    private void processInventory(GenericClient c,String vaultName) throws Exception {
    	msg("Download inventory and process it.");
    	String result = ((GlacierClient) c).downloadInventory(tracker.getProperty("amazon_job_id", ""));
		tracker.put("amazon_inventory_result", result);
	    info.put("amazon_inventory_result", result);
	    msg("Download Success!");
		
	    JSONObject out = (JSONObject) JSONValue.parse(result);
	    Object obj = out.get("ArchiveList");
	    if (obj instanceof JSONArray) {
	    	JSONArray ja = (JSONArray) obj;
	    	for (int xxx = 0; xxx < ja.size(); xxx++) {
	    		Object obj2 = ja.get(xxx);
	    		if (obj2 instanceof JSONObject) {
	    			try {	    				
	    				Properties arv_item = new Properties();
		    			JSONObject jo = (JSONObject) obj2;
		    			Object[] a = jo.entrySet().toArray();
		    			for( int i=0; i<a.length; i++ ) {
		    				// A JSON map entry prints as key=value, so the key is the text before
		    				// the first '='; for example Size=1024 gives key Size, and its value
		    				// is then read back with jo.get.
		    				String key2 = a[i].toString().split("=")[0];
		    				arv_item.put(key2.trim(), (jo.get(key2)+"").trim());
		    			}
		    			msg(arv_item.getProperty("ArchiveDescription"));
		    			
		    			String path = arv_item.getProperty("ArchiveDescription");
		    			
		    			// Descriptions starting with <m><v> carry the path Base64-encoded between
		    			// <p> and </p>; start skips past the opening tag and end stops at the
		    			// closing tag.
		    			if(arv_item.getProperty("ArchiveDescription").startsWith("<m><v>")) {
		    				String arvDesc = arv_item.getProperty("ArchiveDescription");
		    				int start = arvDesc.indexOf("<p>") + "<p>".length();
		    			    int end = arvDesc.indexOf("</p>");
		    			    String encrypted_path = arvDesc.substring(start, end);
		    			    path = new String(Base64.decode(encrypted_path), "UTF8");
		    			}
		    			// A relative path such as a/b.txt becomes /a/b.txt, which is then shown as
		    			// /vaultName/a/b.txt.
		    			if (!path.startsWith("/")) {
		    				path = "/" + path;
		    			}
		    			path = Common.dots(path);
			    		
		    			msg("path :"+"/" + vaultName + path);
			    			
		    			if( path.endsWith("/") ) {
		    				c.makedirs("/"+vaultName + path);
		    				msg("Created folder : /"+vaultName + path);
		    			} else {
		    				Properties p = new Properties();
							p.put("path", "/"+vaultName + path);
							p.put("archiveId", arv_item.get("ArchiveId"));
							p.put("size", arv_item.get("Size"));
							
							// Stores the archive id and size for this path in local metadata under
							// the branevik.glacier_root system property, defaulting to ./glacier/.
							GlacierClient.writeFs(System.getProperty("branevik.glacier_root", "./glacier/"),vaultName,null,"/"+path,p);

							// 'Z' is a quoted literal, so the time zone is set to UTC explicitly
							// for CreationDate. Locale.US keeps parsing independent of the host
							// locale.
							SimpleDateFormat yyyyMMddtHHmmssSSS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
							yyyyMMddtHHmmssSSS.setTimeZone(TimeZone.getTimeZone("UTC"));
						    // The parsed CreationDate, in epoch milliseconds, becomes the
						    // modification time of the entry.
						    c.mdtm( "/"+vaultName+path,yyyyMMddtHHmmssSSS.parse( arv_item.getProperty("CreationDate") ).getTime() );

		    				Properties created_item = c.stat("/"+vaultName + path);
		    				msg("Created file : /"+vaultName + path );
		    				
		    				if( created_item != null )
		    					newItems.addElement(created_item);
		    				
		    			}
					} catch (Exception e) {
						// Errors are caught per archive, so one bad entry is logged and the
						// remaining entries are still processed.
						msg(e);
					}
	    		}
	    	}
	    }
    }
}
