/*
 * Pauses a task chain for a configured delay. It can poll a variable condition every 100 ms until
 * it holds, or fail once the deadline passes. It can then wait for sibling task threads to finish.
 * In that case the first waiter in the shared waitQueue in info acts as primary: it gathers the
 * items of the other queued waiters into its own newItems, rethrows their errors and releases them
 * through stopWaiting. Failures are stored in error and logged.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class WaitTask extends Task {
	/**
	 * Static, so all WaitTask instances share it while creating and joining the waitQueue kept in
	 * info.
	 */
	public static Object waitLock = new Object();
	public WaitTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	/**
	 * Runs on the caller's thread and returns null.
	 */
	public Task go(){
		run();
		return null;
	}
	public void run(){
		try{
			msg("waiting "+prefs.getProperty("delay")+ " "+
					prefs.getProperty("wait_time_unit", "")+".");
			
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://");
        	fake_item.put("name", "fake empty name");
        	fake_item.put("the_file_name", "fake empty name");
        	fake_item.put("the_file_path", "/nothing/");
        	if(items.size() > 0)
        		fake_item = (Properties)items.elementAt(0);
        	
			// delay is required; a missing or non-numeric value throws and is caught below.
			long delay = Long.parseLong(replace_vars_line(prefs.getProperty("delay"), fake_item, info));
			
			// An unrecognised unit leaves the multiplier at 0, so the deadline is the current
			// time. For example, a delay of 5 in minutes gives 5 * 60000 = 300000 ms.
			long multiplyer = 0;
			if(prefs.getProperty("wait_time_unit", "seconds").equalsIgnoreCase("milliseconds")){
				multiplyer=1;
			}else if(prefs.getProperty("wait_time_unit", "seconds").equalsIgnoreCase("seconds")){
				multiplyer=1000;
			}else if(prefs.getProperty("wait_time_unit", "").equalsIgnoreCase("minutes")){
				multiplyer=60000;
			}else if(prefs.getProperty("wait_time_unit", "").equalsIgnoreCase("hours")){
				// The int products 3,600,000 and 86,400,000 both fit in an int before being
				// widened.
				multiplyer=60000*60;
			}else if(prefs.getProperty("wait_time_unit", "").equalsIgnoreCase("days")){
				multiplyer=60000*60*24;
			}
			long start = System.currentTimeMillis();
			long end = System.currentTimeMillis()+(delay*multiplyer);
			String cond = prefs.getProperty("variableCondition", "equals").toLowerCase();
			boolean cond_found = false;
			// Without a condition, this loop simply sleeps in 100 ms steps until the deadline.
			while(System.currentTimeMillis()<=end && !cond_found){
				Start.checkStatus(tracker, this);
				if(prefs.getProperty("conditional_enabled", "false").equals("true")){
					
					Properties p = new Properties();
					p.put("url", "virtual://");
					if(items.size() > 0)
						p = (Properties)items.elementAt(0);
					String value1 = replace_vars_line(prefs.getProperty("variable1", ""), p, info);
					String value2 = replace_vars_line(prefs.getProperty("variable2", ""), p, info);
					if(cond.equals("equals")){
						if(value1.equals(value2)){
							cond_found = true;
						}
					}else if(cond.equals("contains")){
						if(value1.indexOf(value2)>=0){
							cond_found = true;
						}
					}else if(cond.equals("matches pattern")){
						// value2 is the pattern and value1 the text it is searched in; the negated
						// form below uses the same order.
						if(Common.do_search(value2, value1, false, 0)){
							cond_found = true;
						}
					}else if(cond.equals("!equal")){
						if(!value1.equals(value2)){
							cond_found = true;
						}
					}else if(cond.equals("!contain")){
						if(value1.indexOf(value2)<0){
							cond_found = true;
						}
					}else if(cond.equals("!match pattern")){
						if(!Common.do_search(value2, value1, false, 0)){
							cond_found = true;
						}
					}else if(cond.equals("greater than datetime")){
						// "MM/dd/yyyy HH:mm:ss"	
						SimpleDateFormat MMddyyyyHHmmss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						SimpleDateFormat MMddyyyy = new SimpleDateFormat("MM/dd/yyyy");
						SimpleDateFormat HHmmss = new SimpleDateFormat("HH:mm:ss");
						
						Date d1 = null;
						Date d2 = null;
						try{
						d1 = MMddyyyyHHmmss.parse(value1);
						}catch(Exception e){}
						try{
						d2 = MMddyyyyHHmmss.parse(value2);
						}catch(Exception e){}
						
						try{if(d1==null)
						d1 = MMddyyyy.parse(value1);
						}catch(Exception e){}
						try{if(d2==null)
						d2 = MMddyyyy.parse(value2);
						}catch(Exception e){}
						
						try{if(d1==null)
						d1 = HHmmss.parse(value1);
						}catch(Exception e){}
						try{if(d2==null)
						d2 = HHmmss.parse(value2);
						}catch(Exception e){}
						cond_found = d1.getTime()>d2.getTime();
					}else if(cond.equals("less than datetime")){
						// "MM/dd/yyyy HH:mm:ss"	
						SimpleDateFormat MMddyyyyHHmmss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						SimpleDateFormat MMddyyyy = new SimpleDateFormat("MM/dd/yyyy");
						SimpleDateFormat HHmmss = new SimpleDateFormat("HH:mm:ss");
						
						Date d1 = null;
						Date d2 = null;
						try{
						d1 = MMddyyyyHHmmss.parse(value1);
						}catch(Exception e){}
						try{
						d2 = MMddyyyyHHmmss.parse(value2);
						}catch(Exception e){}
						
						try{if(d1==null)
						d1 = MMddyyyy.parse(value1);
						}catch(Exception e){}
						try{if(d2==null)
						d2 = MMddyyyy.parse(value2);
						}catch(Exception e){}
						
						try{if(d1==null)
						d1 = HHmmss.parse(value1);
						}catch(Exception e){}
						try{if(d2==null)
						d2 = HHmmss.parse(value2);
						}catch(Exception e){}
						
						cond_found = d1.getTime()<d2.getTime();
					}
					if(cond_found){
						msg("Condition was met:"+value1+":"+cond+":"+value2);
					}
				}
				Thread.sleep(100);
			}
			// The error message reports the full wait period, converted from milliseconds to
			// seconds.
			if(prefs.getProperty("conditional_enabled", "false").equals("true") && !cond_found){
				throw new Exception("Condition not met in specified time period:"+Common.format_time_pretty((end-start)/1000));
			}
			
			if(prefs.getProperty("waitThreads", "false").equals("true")){
				Vector waitQueue = new Vector();
				boolean primary = false;
				// The first task to join the queue becomes primary; later joiners wait until the
				// primary calls stopWaiting on them.
				synchronized (waitLock) {
					if(info.containsKey("waitQueue")){
						waitQueue = (Vector)info.get("waitQueue");
					}else{
						info.put("waitQueue", waitQueue);
					}
					waitQueue.addElement(this);
					primary = waitQueue.size()==1;
				}
				Start.checkStatus(tracker, this);
				msg("waiting for existing threads to finish.");
				if(threads.size()==0){
					newItems = items;
				}
				long last_logged = System.currentTimeMillis();
				while(threads.size() > 0 && !end_here){
					boolean log_info = false;
					if(System.currentTimeMillis() - last_logged > 30000){
						last_logged = System.currentTimeMillis();
						log_info = true;
					}
					Start.checkStatus(tracker, this);
					if(log_info)
						msg("Threads size="+
								threads.size()+" primary="+primary+" newItems size="+newItems.size());
					// A snapshot lets the loop walk the threads while other tasks change the
					// shared vector.
					Vector threads2 = (Vector)threads.clone();
					for(int x=threads2.size()-1; primary && x>=0;x--){
						Start.checkStatus(tracker, this);
						Task t = (Task)threads2.elementAt(x);
						if(log_info)
							msg("WaitQueue contains:"+(waitQueue.indexOf(t)>0 && t!=this)+" index:"+x);
						// Index 0 of the queue is the primary, so only later waiters are merged.
						// Their items are added without duplicates, then each is stopped, unless
						// it recorded an error, which is rethrown here instead.
						if(waitQueue.indexOf(t)>0 && t!=this){
							for(int xx=0;xx<t.items.size();xx++){
								if(newItems.indexOf(t.items.elementAt(xx))<0){
									newItems.addElement(t.items.elementAt(xx));
								}
							}
							if(t.error!=null){
								throw t.error;
							}
							((WaitTask)t).stopWaiting();
						}
					}
					// When this task is the only thread left, the queue is cleared so that a later
					// wait forms a new one.
					if(primary && threads.size()==1 && threads.indexOf(this)==0){
						// only this task is left running, stop waiting
						waitQueue.removeAllElements();
						break;
					}
					Thread.sleep(100);
				}
				log(true, "true", null);
				// This task's own items are appended after those gathered from siblings, skipping
				// duplicates.
				for(int x=0;x<items.size();x++){
					Properties p = (Properties)items.elementAt(x);
					if(newItems.indexOf(p)<0){
						newItems.addElement(p);
					}
				}
			}else{
				newItems = items;
			}
			if(newItems.size()>0){
				addStat((Properties)newItems.elementAt(0), true);
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
	/**
	 * Setting end_here ends the thread-wait loop above for a non-primary waiter.
	 */
	public void stopWaiting(){
		end_here = true;
	}
}
