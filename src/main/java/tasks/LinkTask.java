/*
 * Filters the incoming items by matching each item's url against the sourceFilter preference, then
 * hands the matching items to a linked job or plugin and takes back the items it returns. A job
 * link is dispatched according to the use_dmz preference. It can run inline through the parent's
 * doTasks, be fired as an event plugin, go to one or every DMZ instance, go to an agent, or go to
 * replicated servers. Several of these can apply in one run; "All" reaches the local, DMZ and
 * replicated branches. Task-bridge calls are made by reflection, and the signature is chosen by
 * the version system property (11 or higher versus older). At the end the filtered-out items are
 * appended to the result, and any exception is stored in error rather than thrown.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.Worker;

import branevik.handlers.SharedSessionReplicated;
import branevik.server.ServerStatus;
import branevik.server.daemon.DMZServerCommon;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * A Task that reads the inherited prefs, items and info and publishes its output through newItems,
 * with failures recorded in error.
 */
public class LinkTask extends Task{
	public LinkTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	/**
	 * Runs synchronously and returns null, so no follow-on task is handed back to the caller.
	 */
	public Task go(){
		run();
		return null;
	}

	@Override
	public void run() {
		try{
			Vector tempItems = new Vector();
			Vector filtered_out_items = new Vector();
			// The filter pattern is built with variables from the item and info substituted, and
			// both it and the url are url-decoded before matching. Non-matching items are kept
			// aside so they can be passed through at the end.
			for(int x=0;x<items.size();x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)){
					tempItems.addElement(item);
				}else{
					filtered_out_items.addElement(item);
				}
			}
			msg("Found "+tempItems.size());
			String link = prefs.getProperty("link", "").trim();
			Vector pending_connections = new Vector();
			// The link runs unless skip_link_on_empty is set to something other than "false" and
			// no items matched. With the default it runs even with zero items.
			if(prefs.getProperty("skip_link_on_empty", "false").equals("false") || tempItems.size() > 0){
				// lets see if we should lock to single server.
				String use_dmz = prefs.getProperty("use_dmz", "");
				// "true" is an alias that selects one random DMZ instance in the branch below.
				if(use_dmz.equalsIgnoreCase("true"))
					use_dmz = "Any DMZ";
				msg("Type="+link+"@"+use_dmz);
				if(link.startsWith("job:")){
					// The job name is the text between the first and second colon, so
					// "job:Nightly" gives "Nightly". A load failure is only logged, leaving
					// job_tmp null.
					String name_tmp = Common.dots(link.split(":")[1].trim());
					Properties job_tmp = null;
					try{
						job_tmp = Start.loadJob(name_tmp);
					}catch (Exception e1) {
						msg(e1);
					}
					// An empty value, false, no, All or All Internal runs the job on this server
					// first. Values such as Any DMZ, a DMZ name or agent:name skip straight to the
					// remote dispatch below.
					if(use_dmz.equals("") || use_dmz.equalsIgnoreCase("false") || use_dmz.equalsIgnoreCase("no") || use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal")){

						// run only on local server
						if(!prefs.getProperty("run_job", "false").equals("true")){
							if(job_tmp == null)
								throw new Exception("Unable to find the given link : "+link);
							Vector connections_tmp = (Vector)job_tmp.get("connections");
							Vector tasks_tmp = (Vector)job_tmp.get("tasks");
							msg("Jumping to: "+link);
							Vector threads2 = new Vector();
							// The clone isolates the linked job's variables; afterwards only keys
							// that info does not already have are copied back.
							Properties info2 = (Properties)info.clone();
							info2.put("parentTaskName", prefs.getProperty("name", "Link"));
							info2.put("parentScheduleName", parentObj.getSettings().getProperty("scheduleName", ""));
							// doTasks is called twice with the same arguments except the two
							// boolean flags, which are swapped between the calls. The linked job's
							// output items come back in info2 under newItems.
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info2, threads2, d, false, pending_connections, 500, this.pools, true);
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info2, threads2, d, true, pending_connections, 500, this.pools, false);
							tempItems = (Vector)info2.get("newItems");
							// The jump counter drops by one once the jump returns, e.g. "3"
							// becomes "2". A missing count is read as 0 and becomes -1.
							info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0")) - 1)+"");
							// copy back any variables used
							Enumeration keys = info2.keys();
							while(keys.hasMoreElements()) {
								String key = keys.nextElement().toString();
								if(!info.containsKey(key))
									info.put(key, info2.get(key));
							}
						}else{
							// link to a job, but run it as a separate event plugin.
							msg("Running external Job: "+link);
							final Properties event = new Properties();
							final Properties info2 = new Properties();
							// A random 10-character id names the event. The action list requests
							// run_plugin for "Job:" plus the job name.
							String job_id = Common.makeBoundary(10);
							event.put("id", job_id);
							event.put("pluginName", "QualaLor");
							event.put("event_action_list", "(run_plugin)");
							event.put("subItem", "");
							event.put("async", "true");
							event.put("event_plugin_list", "Job:"+name_tmp);
							// The job is handed the matched items only when run_job_items is
							// something other than "false"; otherwise it gets an empty vector.
							final Vector tmpitems2 = prefs.getProperty("run_job_items", "false").equals("false") ? new Vector() : tempItems;
							Runnable r = new Runnable(){
								public void run() {
									// Version 11 or higher calls the five-argument doEventPlugin
									// with two extra string flags, and older versions call the
									// three-argument form. Exceptions in either call are only
									// logged, so this path never fails the task.
									if(Integer.parseInt(System.getProperty("branevik.version", "10"))>=11){
										try{
											task_bridge.getClass().getDeclaredMethod("doEventPlugin", new Class[]{Properties.class, Properties.class, Vector.class, String.class, String.class}).invoke(task_bridge, new Object[]{info2, event, tmpitems2, "false", "true"});
										}catch (Exception e) {
											msg(e);
										}
									}else{
										try{
											task_bridge.getClass().getDeclaredMethod("doEventPlugin", new Class[]{Properties.class, Properties.class, Vector.class}).invoke(task_bridge, new Object[]{info2, event, tmpitems2});
										}catch (Exception e) {
											msg(e);
										}
									}
								}
							};
							// With run_job_async the runnable goes to a worker and no variables
							// are copied back. When run inline, keys new to info2 are merged into
							// info.
							if(prefs.getProperty("run_job_async", "false").equals("true")){
								Worker.startWorker(r);
							}else{
								r.run();
								// copy back any variables used
								Enumeration keys = info2.keys();
								while(keys.hasMoreElements()) {
									String key = keys.nextElement().toString();
									if(!info.containsKey(key))
										info.put(key, info2.get(key));
								}
							}
						}
					}
					// From here job_tmp is prepared for remote dispatch, even after a local run.
					// The schedule name gains a "__" prefix, so "Daily" becomes "__Daily".
					job_tmp.put("scheduleName", "__" + job_tmp.getProperty("scheduleName"));
					// if the shedule this is called from has a limit, then we've got to inhierit that limit, so we don't "runaway" process this.
					if(parentObj!=null && !parentObj.getSettings().getProperty("max_runtime_hours", "00").equals("00"))
						job_tmp.put("max_runtime_hours", parentObj.getSettings().getProperty("max_runtime_hours", "00"));
					if(parentObj!=null && !parentObj.getSettings().getProperty("max_runtime_minutes", "00").equals("00"))
						job_tmp.put("max_runtime_minutes", parentObj.getSettings().getProperty("max_runtime_minutes", "00"));
					// clear out any existing audit trail info, since it will already be there from the Job that spawned us..
					if(job_tmp.containsKey("audit_trail"))
						job_tmp.put("audit_trail", "");
					// we only wanna run on localhost, that's all we have the data for.
					Vector tasks_tmp = (Vector)job_tmp.get("tasks");
					// Every task of the job is pinned to "(current_server)", so whichever server
					// receives it runs it there instead of redistributing it.
					for(int xx=0;xx<tasks_tmp.size();xx++){
						Properties task_tmp = (Properties)tasks_tmp.elementAt(xx);
						task_tmp.put("use_dmz", "(current_server)");
					}
					Start.checkStatus(tracker, this);
					// Only a known DMZ instance name or Any DMZ takes this single-instance path.
					if(DMZServerCommon.dmzInstanceNames.containsKey(use_dmz) || use_dmz.equalsIgnoreCase("Any DMZ")){
						String use_dmz2 = use_dmz;
						if(use_dmz2.equalsIgnoreCase("Any DMZ")){
							// pick a random instance from our list if they want any DMZ to be chosen....
							Enumeration keys = DMZServerCommon.dmzInstanceNames.keys();
							Vector dmz_names = new Vector();
							while(keys.hasMoreElements())
								dmz_names.addElement(keys.nextElement().toString());
							// With three names, nextInt(4) yields 0 to 3. A 0 is raised to 1, so
							// the chosen index is 0, 0, 1 or 2. nextInt never exceeds the size, so
							// the clamp below leaves the value unchanged.
							int random_id = new Random().nextInt(dmz_names.size() - 0 + 1) + 0;
							if(random_id > dmz_names.size())
								random_id = dmz_names.size();
							if(random_id==0)
								random_id = 1;
							use_dmz2 = dmz_names.elementAt(random_id-1).toString();
						}
						// runOnDmz appends its messages to this vector, and they are drained into
						// msg in order.
						Vector log = new Vector();
						
						// runOnDmz replaces tempItems with the DMZ result; on a version 11 failure
						// the error is rethrown.
						tempItems = runOnDmz(job_tmp, use_dmz2, tempItems, log);
						while(log.size()>0){
							msg(""+log.remove(0));
						}
					}
					Start.checkStatus(tracker, this);
					// Each DMZ instance is run in turn. Each one receives the items returned by
					// the previous one, so the results chain through all instances.
					if(use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All DMZ") || use_dmz.equalsIgnoreCase("All DMZ Recursive")){
						// set some stuff as to where to run on the dmz tunnels....
						Enumeration keys = DMZServerCommon.dmzInstanceNames.keys();
						while(keys.hasMoreElements()){
							Vector log = new Vector();
							tempItems = runOnDmz(job_tmp, keys.nextElement().toString(), tempItems, log);
							while(log.size()>0){
								msg(""+log.remove(0));
							}
							Start.checkStatus(tracker, this);
						}
					}
					if(use_dmz.startsWith("agent:")){
						if(Integer.parseInt(System.getProperty("branevik.version", "10"))>=11){
							String response_id = Common.makeBoundary(10);
							// The agent name is everything after the first colon, trimmed, so
							// "agent: build1" gives "build1".
							String agent_name = use_dmz.substring(use_dmz.indexOf(":")+1).trim();
							if(task_bridge!=null){
								// An empty string means the job was handed over. Any other text
								// becomes the exception message.
								String result = (String)task_bridge.getClass().getDeclaredMethod("runAgent", new Class[]{String.class, String.class, Properties.class}).invoke(task_bridge, new Object[]{agent_name, response_id, job_tmp});
								if(!result.equals("")){
									throw new Exception(result);
								}
								msg("Waiting for agent to pickup the job. id="+response_id);
								try{
									// Polls once a second until the bridge returns an empty
									// string, meaning the agent has started. A result starting
									// with "Agent Error:" aborts at any poll.
									String started_result = (String)task_bridge.getClass().getDeclaredMethod("checkIfAgentSartedToWorkOnJOb", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
									if(started_result.startsWith("Agent Error:")){
										throw new Exception(started_result);
									}
									while(!started_result.equals("")){
										Start.checkStatus(tracker, this);
										Thread.sleep(1000);
										started_result = (String)task_bridge.getClass().getDeclaredMethod("checkIfAgentSartedToWorkOnJOb", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
										if(started_result.startsWith("Agent Error:")){
											throw new Exception(started_result);
										}
									}
									msg("Agent working on the job...id="+response_id);
									Properties response = (Properties)task_bridge.getClass().getDeclaredMethod("getAgentResponse", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
									
									if(response.containsKey("error")){
										throw new Exception(response.getProperty("error", "Agent Error:"));
									}
									// getAgentLog returns an empty string until the response
									// carries a log, so this loop polls every 100 ms until one
									// arrives.
									String log = getAgentLog(response);
									while(log.equals("")){
										Start.checkStatus(tracker, this);
										Thread.sleep(100);
										response = (Properties)task_bridge.getClass().getDeclaredMethod("getAgentResponse", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
										if(response.containsKey("error")){
											throw new Exception(response.getProperty("error", "Agent Error:"));
										}
										log = getAgentLog(response);
									}
									msg("Agent finished working on the job...id="+response_id);
									msg("---------------------------------------AGENT START-------------------------------------------");
									msg(log);
									msg("---------------------------------------AGENT END---------------------------------------------");
								}catch(Exception e){
									try{
										task_bridge.getClass().getDeclaredMethod("removeResponseFromAgent", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
									}catch (Exception ee) {
										msg("Error: Could not clear the response! Error message: "+ee);
									}
									throw e;
								}
							}else{
								throw new Exception("Misssing TaskBridge!");
							}
						}else{
							String agent_name = use_dmz.substring(use_dmz.indexOf(":")+1).trim();
							// On older versions agents live in the shared registeredAgents vector.
							// It is created empty if absent and stored back, so the registry
							// exists afterwards.
							Vector agents = ServerStatus.siVG("registeredAgents");
							if(agents==null)
								agents = new Vector();
							ServerStatus.siPUT("registeredAgents", agents);
							Vector queue = null;
							Properties responses = null;
							// The scan holds the shared vector's lock. If several agents share the
							// name, the last one's queue and responses are used.
							synchronized(agents){
								for(int x=0;x<agents.size();x++){
									Properties agent = (Properties)agents.elementAt(x);
									if(agent.getProperty("name").equals(agent_name)){
										queue = (Vector)agent.get("queue");
										responses = (Properties)agent.get("responses");
									}
								}
							}
							if(queue==null){
								throw new Exception("Agent not found!");
							}
							// Both wait loops below watch the same job_tmp object. The first ends
							// once it leaves the queue, and the second once response_received is
							// set on it; its log is then read from it.
							String response_id = Common.makeBoundary(10);
							try{
								job_tmp.put("response_id", response_id);
								job_tmp.put("job_log_date_format", System.getProperty("branevik.log_date_format", "MM/dd/yyyy hh:mm:ss aa"));
								responses.put(response_id, job_tmp);
								queue.addElement(job_tmp);
								msg("Waiting for agent to pickup the job. id="+response_id);
								while(queue.contains(job_tmp)){
									Start.checkStatus(tracker, this);
									Thread.sleep(1000);
								}
								msg("Agent working on the job...id="+response_id);
								while(!job_tmp.containsKey("response_received")){
									Start.checkStatus(tracker, this);
									Thread.sleep(1000);
								}
								msg("Agent finished working on the job...id="+response_id);
								msg("---------------------------------------AGENT START-------------------------------------------");
								msg(job_tmp.getProperty("log"));
								msg("---------------------------------------AGENT END---------------------------------------------");
							}finally{
								// The response entry is removed whether the agent finished or the
								// wait ended with an exception.
								responses.remove(response_id);
							}
						}
					}
					// Replicated servers are asked for All, All Internal, Opposite Internal and
					// All DMZ Recursive, but not for plain All DMZ.
					if(use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal") || use_dmz.equalsIgnoreCase("Opposite Internal") || use_dmz.equalsIgnoreCase("All DMZ Recursive")){
						
						Properties pp = new Properties();
						pp.put("data", job_tmp);
						pp.put("items", tempItems);
						pp.put("need_response", "true");
						pp.put("use_dmz", use_dmz);
						msg("Sending requests to replicated servers to run job:"+tempItems.size()+":"+use_dmz+":"+name_tmp);
						if(Integer.parseInt(System.getProperty("branevik.version", "10"))>=11){
							try{
								// A null result means no clustered server answered. Exceptions
								// here, including the "errors" one, are logged and rethrown, as
								// on older versions.
								Properties val = (Properties)task_bridge.getClass().getDeclaredMethod("runLinkedJob", new Class[]{Properties.class}).invoke(task_bridge, new Object[]{pp});
								if(val==null){
									msg("No other clustered servers responded to the request to run this Linked job.");
								}else{
									msg("Got a response from other clustered servers for running this linked job.");
									// log_ entries are printed line by line with the use_dmz value
									// as prefix. Each data_ entry's newItems replaces tempItems,
									// so the last one processed wins, and an errors entry aborts
									// the task.
									Enumeration keys = val.keys();
									while(keys.hasMoreElements()) {
										String key = keys.nextElement().toString();
										if(key.startsWith("log_")) {
											String log = "" + val.remove(key);
											BufferedReader br = new BufferedReader(new StringReader(log));
											String data = "";
											while((data = br.readLine()) != null) {
												msg(use_dmz + ":" + data);
											}
										} else if(key.startsWith("data_")) {
											Properties result_info = (Properties) val.get(key);
											tempItems = (Vector) result_info.remove("newItems");
											if(result_info.containsKey("errors"))
												throw new Exception("" + result_info.get("errors"));
										}
									}
								}
							}catch (Exception e) {
								msg(e);
								throw e;
							}
						}else{
							if(SharedSessionReplicated.remote_host_ports.size()>0){
								SharedSessionReplicated.send(Common.makeBoundary(7), "branevik.JobScheduler.runJob", "info", pp);
								long start = System.currentTimeMillis();
								// pp is read back for response_num and val, which are set outside
								// this method. Polling stops at the first response or after
								// 3,600,000 ms, i.e. one hour, and a timeout leaves tempItems
								// unchanged.
								while(pp.getProperty("response_num", "0").equals("0") && (System.currentTimeMillis()-start)<3600000){
									Thread.sleep(1000);
									Start.checkStatus(tracker, this);
								}
								Properties val = (Properties)pp.get("val");
								if(val!=null){
									Enumeration keys = val.keys();
									while(keys.hasMoreElements()) {
										String key = keys.nextElement().toString();
										if(key.startsWith("log_")) {
											String log = "" + val.remove(key);
											BufferedReader br = new BufferedReader(new StringReader(log));
											String data = "";
											while((data = br.readLine()) != null) {
												msg(use_dmz + ":" + data);
											}
										} else if(key.startsWith("data_")) {
											Properties result_info = (Properties) val.get(key);
											tempItems = (Vector) result_info.remove("newItems");
											if(result_info.containsKey("errors"))
												throw new Exception("" + result_info.get("errors"));
										}
									}
								}
							}else{
								msg("No replicated servers found, so ignoring Link request.");
							}
						}
					}
				}else if(link.startsWith("plugin:")){
					// The plugin name is the third colon-separated part, so "plugin:X:Y" gives
					// "Y". Unlike job links, info is passed without cloning, so variables set by
					// the plugin's tasks land directly in the caller's info.
					String name_tmp = Common.dots(link.split(":")[2].trim());
					Vector plugins = ServerStatus.VG("plugins");
					boolean found = false;
					// Stops at the first QualaLor plugin whose subItem matches; if none match,
					// the items pass through unchanged.
					for(int x=0;!found && x<plugins.size();x++){
						Vector v = (Vector)plugins.elementAt(x);
						for(int xx=0;!found && xx<v.size();xx++){
							Properties plugin = (Properties)v.elementAt(xx);
							// Match is by pluginName QualaLor, ignoring case, and an exact
							// subItem. The found flag ends both loops after the first hit.
							if(plugin.getProperty("pluginName").equalsIgnoreCase("QualaLor") && plugin.getProperty("subItem","").equals(name_tmp)){
								found = true;
								Vector connections_tmp = (Vector)plugin.get("connections");
								Vector tasks_tmp = (Vector)plugin.get("tasks");
								msg("Jumping to: "+link);
								Vector threads2 = new Vector();
								parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, threads2, d, false, pending_connections, 500, this.pools, true);
								parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, threads2, d, true, pending_connections, 500, this.pools, false);
								tempItems = (Vector)info.get("newItems");
								info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0")) - 1)+"");
							}
						}
					}
				}
			}else{
				msg("Skipping link task sicne there were no items passed to it.");
			}
			
			// The linked result comes first, then each filtered-out item not already present.
			// indexOf compares with equals, so an item equal to a returned one is not added twice.
			newItems = tempItems;
			for(int x=0;x<filtered_out_items.size();x++){
				if(newItems.indexOf(filtered_out_items.elementAt(x))<0){
					newItems.addElement(filtered_out_items.elementAt(x));
				}
			}
			// The stat is recorded from the first output item only, and is skipped when the output
			// is empty.
			if(newItems.size()>0)
				addStat((Properties)newItems.elementAt(0), true);
		}catch(Exception e){
			// Every exception from the whole run ends here: it is stored in error, logged, and not
			// rethrown.
			msg(error = e);
			log(false, e.toString(), null);
		}
	}
	/**
	 * Returns the plain log field unless gzipped_response is present. In that case the value is
	 * url-decoded, Base64-decoded and read as an XML Properties object whose log replaces it, and
	 * a missing log throws. It returns an empty string when neither field is present, which the
	 * caller treats as not finished.
	 */
	public String getAgentLog(Properties response) throws Exception {
		String log = "";
		if(response.containsKey("log")){
			log = response.getProperty("log", "");
		}
		if(response.containsKey("gzipped_response")){
			Properties agent_response = null;
			byte decodedBytes[] = Base64.decode(Common.url_decode(response.getProperty("gzipped_response")));
			
			agent_response = (Properties)Common.readXMLObject(new ByteArrayInputStream(decodedBytes));
			// When the decoded object cannot be read, all three forms of the payload are logged
			// for diagnosis.
			if(agent_response==null){
				msg("Could not understand agent response (raw):"+response.getProperty("gzipped_response"));
				msg("Could not understand agent response (url decoded):"+Common.url_decode(response.getProperty("gzipped_response")));
				msg("Could not understand agent response (base64 decoded):"+new String(decodedBytes));
			}
			if(!agent_response.containsKey("log")){
				String error = "Validation Error: 'log' field missing in Agent response.";
				msg(error);
				throw new Exception(error);
			}
			log = agent_response.getProperty("log");
		}
		return log;
	}
	/**
	 * Version 11 or higher delegates to the task bridge, appends the returned log lines to the
	 * caller's vector and returns the bridge's tempItems. Older versions delegate to
	 * SharedSessionReplicated. Bridge errors are logged and rethrown.
	 */
	public Vector runOnDmz(Properties job_tmp, String use_dmz, Vector tempItems, Vector log) throws Exception{
		if(Integer.parseInt(System.getProperty("branevik.version", "10"))>=11){
			try{
				Properties result = (Properties)task_bridge.getClass().getDeclaredMethod("runOnDmz", new Class[]{Properties.class, String.class, Vector.class, Vector.class}).invoke(task_bridge, new Object[]{job_tmp, use_dmz, tempItems, log});
				log.addAll((Vector)result.get("log"));
				// The caller's input vector is emptied, so callers must replace their reference
				// with the returned vector, as run does.
				tempItems.removeAllElements();
				return (Vector) result.get("tempItems");
			}catch (Exception e) {
				msg(e);
				throw e;
			}
		}
		return SharedSessionReplicated.runOnDmz(job_tmp, use_dmz, tempItems, log);
	}
}
