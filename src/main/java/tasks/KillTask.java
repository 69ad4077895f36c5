/*
 * Ends the job with the status named by end_status: "completed", "polling", or cancelled for any
 * other value. All input items are passed on, and a stat is recorded for the first item, as
 * success only for completed. Completed and polling hold the tracker at "canceling" for about ten
 * seconds before setting their following status.
 */
package tasks;

import java.util.Properties;
import java.util.Vector;

public class KillTask extends Task {
    public KillTask(Properties prefs, Vector items, Properties info, Vector tasks) {
		super(prefs, items, info, tasks);
	}
	public Task go(){
        run();
        return null;
    }

    public void run(){
        newItems.addAll(items);
        msg("Killing task");
        // Status is held at "canceling" through ten one-second sleeps, then errors are cleared and
        // status goes back to "running". An exception during the sleeps skips these last steps
        // silently.
        if(this.prefs.getProperty("end_status", "").equalsIgnoreCase("completed")){
      		this.tracker.put("final_status", "completed");
      		if(items.size()>0)
      			addStat((Properties)items.elementAt(0), true);
      		try{
                for(int x=0;x<10;x++){
					this.tracker.put("status", "canceling");
					Thread.sleep(1000);
                }
                if(tracker.get("errors")!=null)
	                ((Vector)tracker.get("errors")).removeAllElements();
                tracker.put("status", "running");
            }catch(Exception e){
            }
    	}else if(this.prefs.getProperty("end_status", "").equalsIgnoreCase("polling")){
    		// Polling uses the same ten-second wait but leaves the errors list untouched and ends
    		// with status "polling".
    		if(items.size()>0)
    			addStat((Properties)items.elementAt(0), false);
    		this.tracker.put("final_status", "polling");
            try{
                for(int x=0;x<10;x++){
                	tracker.put("status", "canceling");
    				Thread.sleep(1000);
                }
                tracker.put("status", "polling");
            }catch(Exception e){
            }
    	}else{
            // default is cancelled
    		if(items.size()>0)
    			addStat((Properties)items.elementAt(0), false);
    		// The default path clears errors and sets "cancelled" at once, with no wait.
    		this.tracker.put("final_status", "cancelled");
            if(tracker.get("errors")!=null)
                ((Vector)tracker.get("errors")).removeAllElements();
            tracker.put("status", "cancelled");
    	}
    }
}
