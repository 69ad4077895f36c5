/*
 * Sends email for the items whose URL matches the configured source filter: one email for all
 * matches, or one per match when loop_items is true. run first collects the matching items, then
 * fills the address, subject and body fields with item variables, optionally gathers local and
 * remote attachments and a MIME type list, and sends through the task bridge's sendEmail method or
 * Common.send_mail, retrying as configured. A failed send raises an alert through the bridge when
 * one is set and is then thrown, so the outer handler logs it and keeps the last item in newItems.
 */
package tasks;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

public class EmailTask extends Task{
	public EmailTask(Properties prefs, Vector items, Properties info, Vector threads){
        super(prefs, items, info, threads);
    }
    /**
     * Runs the task on the caller's thread and returns null, so there is no follow-on task.
     */
    public Task go(){
        run();
        return null;
    }
	public void run(){
		use_safe_url = true;
		Properties fake_item = null;
		try{
			Vector itemsFound = new Vector();
			// With no items and no per-line marker in the body (<LINE> in any case, or
			// {line_start}), a placeholder item is added so a single email can still go out if the
			// filter matches it; it is never attached and is removed from newItems at the end.
			if(items.size()==0 && (prefs.getProperty("emailBody", "").toUpperCase().indexOf("<LINE>")<0 && prefs.getProperty("emailBody", "").indexOf("{line_start}")<0)){
				fake_item = new Properties();
	    		fake_item.put("url", "virtual://nothing");
	    		fake_item.put("name", "fake empty name");
	    		fake_item.put("the_file_name", "fake empty name");
	    		fake_item.put("the_file_path", "/nothing/");
	    		items.addElement(fake_item);
			}
			Vector itemsFound2 = new Vector();
			for(int x=0; x<items.size(); x++){
				QualaLor.Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				String sourceFilter = prefs.getProperty("sourceFilter");
				try{
					// A substitution error is reported and the raw filter is kept; the filter is
					// substituted again after URL decoding below.
					sourceFilter = replace_vars_line(sourceFilter, item, info);
				}catch(Exception e){ msg(e);;}
				if(Common.do_search(replace_vars_line(Common.url_decode(sourceFilter), item, info), Common.url_decode(url), false, 0)){
					QualaLor.Start.checkStatus(tracker, this);

					itemsFound.addElement(item);
					addStat(item, true);
					if(prefs.getProperty("process_first", "false").equals("true")){
						break;
					}
				}
			}
			msg("Processing email for " + itemsFound.size() + " items.");
			if(itemsFound.size()>0){
				// itemsFound2 is the work queue; in loop_items mode each pass removes one item and
				// emails it alone, otherwise the first pass covers every match and ends at the
				// break below. Example: three matches with loop_items true send three emails, each
				// with a one-slot files array.
				itemsFound2 = (Vector)itemsFound.clone();
				while(itemsFound2.size()>0){
					File_B[] files = null;
					Vector remoteFiles = new Vector();
					if(prefs.getProperty("loop_items", "false").equalsIgnoreCase("true")){
						files = new File_B[1];
						itemsFound = new Vector();
						itemsFound.addElement((Properties)itemsFound2.remove(0));
					}else{
						// files is indexed in step with itemsFound, so slots for directories, the
						// placeholder, remote and skipped items stay null.
						files = new File_B[itemsFound.size()];
					}
					for(int x=0; x<itemsFound.size(); x++){
						QualaLor.Start.checkStatus(tracker, this);
						Properties item = (Properties)itemsFound.elementAt(x);
						if(item != fake_item && !item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")){
							lastItem = item;
							// Items with the file protocol become local attachments; any other
							// protocol goes to remoteFiles as its VRL plus connection settings
							// copied from the item.
							if(new VRL(item.getProperty("url")).getProtocol().toUpperCase().equals("FILE")){
								files[x] = new File_B(new VRL(item.getProperty("url")).getPath());
							}else{
								if(item.getProperty("url").toUpperCase().startsWith("TEXT:") || item.getProperty("url").toUpperCase().startsWith("SQL:")){
									msg("Skip item. Unprocessable protocol. Exclude items with protocol: " + item.getProperty("url") + " via Exclude Task or filter out them using the current task's source filter!");
								}else{
									Properties p = new Properties();
									p.put("vrl", new VRL(item.getProperty("url")));
									Properties settings = GenericClient.copyConnectionItems(item);
									p.put("prefs", settings);
									remoteFiles.add(p);
								}
							}
						}
					}
					// Unless attachFiles is exactly "true", both attachment lists are dropped, so
					// the email carries no files.
					if(prefs.getProperty("attachFiles", "false").equals("true") == false){
						files = null;
						remoteFiles = new Vector();
					}else{
						msg("Processing email attachments for " + files.length + " items.");
					}
					
					// Variables are filled from the whole itemsFound list, which in loop_items
					// mode holds only the current item.
					String from = replace_vars(prefs.getProperty("emailFrom", ""), itemsFound, info);
					String reply_to = replace_vars(prefs.getProperty("emailReplyTo", ""), itemsFound, info);
					String to = replace_vars(prefs.getProperty("emailTo", ""), itemsFound, info);
					String cc = replace_vars(prefs.getProperty("emailCc", ""), itemsFound, info);
					String bcc = replace_vars(prefs.getProperty("emailBcc", ""), itemsFound, info);
					String subject = replace_vars(prefs.getProperty("emailSubject", ""), itemsFound, info);
					String body = replace_vars(prefs.getProperty("emailBody", ""), itemsFound, info);
					QualaLor.Start.checkStatus(tracker, this);
					msg("to:" + to + " cc:" + cc + " bcc:" + bcc);
					msg("from:" + from);
					msg("reply_to:" + reply_to);
					msg("subject:" + subject);
					msg("body:" + body);
					String results = "";
					Vector fileMimeTypes = new Vector();
					if(prefs.getProperty("load_mime_types", "false").equals("true")){
						try{
							// Each line that starts with a dot and contains a space is stored as
							// type then extension; for example ".txt text/plain" becomes
							// "text/plain txt". A read failure is reported and sending goes on
							// without types.
							BufferedReader in = new BufferedReader(new FileReader(new com.branevik.client.File_S(System.getProperty("branevik.web") + "WebInterface/mime_types.txt")));
					        String s = in.readLine();
					        while(s != null){
					            if(s.startsWith(".") && s.contains(" "))
					                fileMimeTypes.add(s.substring(s.indexOf(" ") + 1, s.length()) + " " + s.substring(1, s.indexOf(" ")));
					            s = in.readLine();
					        }
					        in.close();
						}catch(Exception e){
							msg(e);;
						}
					}
					// A retry value of 0 still makes one attempt; a negative value makes none,
					// leaving results empty so the send counts as failed.
					int retries = Integer.parseInt(prefs.getProperty("retry", "1"));
					if(retries==0){
						retries = 1;
					}
					for(int x = 0; x < retries; x++){
						try{
							// The bridge's sendEmail is found by reflection with ten parameters
							// and used unless smtp_custom is "false"-overridden to anything else,
							// in which case the SMTP settings in prefs are used.
							if(task_bridge!=null && prefs.getProperty("smtp_custom", "false").equals("false")){
								Method sendMethod = task_bridge.getClass().getDeclaredMethod("sendEmail", new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, File_B[].class, Vector.class, Vector.class});
								Object o = sendMethod.invoke(task_bridge, new Object[]{to, cc, bcc, from, reply_to, subject, body, files, fileMimeTypes, remoteFiles});
								results = "" + o;
							}else{
								results = Common.send_mail("127.0.0.1", to, cc, bcc, from, reply_to, subject, body, prefs.getProperty("smtp_server", ""), prefs.getProperty("smtp_user", ""), prefs.getProperty("smtp_pass", ""), prefs.getProperty("smtp_ssl", "false").equals("true"), prefs.getProperty("smtp_html", "false").equals("true"), files, fileMimeTypes, remoteFiles);
							}
							// Any result containing SUCCESS, in any case, ends the retries;
							// otherwise the thread sleeps delay seconds, even after the last
							// attempt.
							if(results.toUpperCase().indexOf("SUCCESS")>=0){
								break;
							}
						}catch(Exception e){
							msg(e);
							msg("Retry: " + (x+1));
						}
						Thread.sleep(Integer.parseInt(prefs.getProperty("delay", "1"))*1000);
					}
					msg("email results:" + results);
					if(results.toUpperCase().indexOf("SUCCESS")>=0){
						log(true, "true", itemsFound);
					}else{
						// The alert carries the composed message so the failure can be reported
						// with its content.
						Properties m  = new Properties();
						m.put("result", results);
						m.put("body", body);
						m.put("subject", subject);
						m.put("to", to);
						m.put("from", from);
						m.put("reply_to", reply_to == null ? "" : reply_to);
						m.put("cc", cc);
						m.put("bcc", bcc);
						try{
							if(task_bridge!=null){
								Method runPlugins = task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert", new Class[]{String.class, Properties.class});
								runPlugins.invoke(task_bridge, new Object[]{"invalid_email", m});
							}
						}catch(Exception e){
							msg(e);;
						}
						// Throwing ends every loop, so items still queued in loop_items mode are
						// not emailed.
						throw new Exception(results);
					}
					if(!prefs.getProperty("loop_items", "false").equalsIgnoreCase("true")){
						break;
					}
					Thread.sleep(Integer.parseInt(prefs.getProperty("loop_delay", "0")) * 1000);
				}
			}
			// On success the output list is the input list, less the placeholder removed below.
			newItems = items;
		}catch(Exception e){
			drainLog(true);
			error = e;
			msg(Thread.currentThread().getName() + ":" + e);
			msg(e);;
			log(false, e.toString(), null);
			// The item being handled when the error occurred is passed on if it is not already in
			// newItems.
			if(newItems.indexOf(lastItem)<0){
				newItems.addElement(lastItem);
			}
		}
		if(fake_item!=null){
			newItems.remove(fake_item);
		}
	}
}
