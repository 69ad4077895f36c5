/*
 * Drops items whose URL matches the source filter and passes every other item into newItems,
 * stopping at the limit_size cap when one is set. With process_first true only the first match is
 * dropped and later matches are kept like non-matching items.
 */
package tasks;

import com.branevik.client.Common;
import com.branevik.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class ExcludeTask extends Task{
	public ExcludeTask(Properties prefs, Vector items, Properties info, Vector threads){
        super(prefs, items, info, threads);
    }
    public Task go(){
        run();
        return null;
    }
	public void run(){
		try{
			int processed = 0;
			boolean size_exclude_msg = false;
			for(int x=0; x<items.size(); x++){
				QualaLor.Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
						
				String filter = replace_vars_line(prefs.getProperty("sourceFilter"), item, info);
				filter = Common.url_decode(filter);
				if(Common.do_search(filter, Common.url_decode(url), false, 0) && (processed==0 || prefs.getProperty("process_first", "false").equals("false"))){
					processed++;
					QualaLor.Start.checkStatus(tracker, this);
					msg("excluding:" + new VRL(url).safe());
					log(true, "true", item);
					addStat(item, true);
				}else{
					// limit_size is filled per item and compared with newItems before adding; once
					// reached, every later kept item is dropped, with the message and stat
					// recorded once. Example: limit 2 and five kept items pass the first two and
					// drop three.
					if(prefs.getProperty("limit_size", "").equals("")==false && newItems.size()>=Integer.parseInt(replace_vars_line(prefs.getProperty("limit_size"), item, info))){
						if(size_exclude_msg==false){
							size_exclude_msg = true;
							msg("excluding the rest of the list due to size of list:" + prefs.getProperty("limit_size"));
							addStat(item, true);
						}
					}else{
						newItems.addElement(item);
						addStat(item, false);
					}
				}
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
