/*
 * Splits the incoming items into those whose decoded url passes the decoded sourceFilter test and
 * the rest, then sorts the passing ones by one property named in prefs and puts the others after
 * them. The passing items are stored in newItems, so they are sorted where they stand, and the
 * others keep their original order. If anything throws, the error is recorded and the catch makes
 * sure lastItem and every non-matching item still end up in newItems.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;

import java.util.Properties;
import java.util.Vector;

public class SortTask extends Task{
	public SortTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);	
	}
	public Task go(){
		run();
		return null;
	}
	public void run(){
		Vector other_items = new Vector();
		try{
			Properties item = null;
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker, this);
				item = (Properties)items.elementAt(x);
				lastItem = item;
				String this_item_encoded = item.getProperty("url");
				
				if(Common.do_search(
						Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), 
						Common.url_decode(this_item_encoded), false, 0)){
					newItems.addElement(item);
				}else{
					other_items.addElement(item);
				}
				Start.checkStatus(tracker, this);
			}
			
			Properties item1, item2;
			// A key written as a variable, such as "{size}", is stripped to the bare property name
			// "size".
			String key = prefs.getProperty("sort_variable", "name");
			if(key.startsWith("{") && key.endsWith("}"))
				key = key.substring(1, key.length() - 1);
			// The sort fills one position at a time: item1 at position x is compared with every
			// later item, and any later item that should come first is swapped into x.
			for(int x=0; x<newItems.size(); x++){
				item1 = (Properties)newItems.elementAt(x);
				lastItem = item1;
				for(int xx=x; xx<newItems.size(); xx++){
					item2 = (Properties)newItems.elementAt(xx);
					lastItem = item2;
					
					String s1 = item1.getProperty(key, "").trim();
					String s2 = item2.getProperty(key, "").trim();
					boolean swap = false;
					
					if(prefs.getProperty("sort_direction").equalsIgnoreCase("ascending")){
						if(prefs.getProperty("sort_type", "").equalsIgnoreCase("text")){
							if(s2.compareTo(s1) < 0){
								swap = true;
							}
						}else{
							// Numbers are compared as longs unless either value contains a dot, in
							// which case both are compared as floats, so "10" vs "9.5" uses Float.
							// An empty or non-numeric value throws NumberFormatException, which
							// ends the sort in the catch.
							if(s1.indexOf(".") < 0 && s2.indexOf(".") < 0){
								if(Long.parseLong(s2) < Long.parseLong(s1)){
									swap = true;
								}	
							}else{
								if(Float.parseFloat(s2) < Float.parseFloat(s1)){
									swap = true;
								}
							}
						}
					}else{
						if(prefs.getProperty("sort_type", "").equalsIgnoreCase("text")){
							if(s2.compareTo(s1) > 0){
								swap = true;
							}
						}else{
							if(s1.indexOf(".") < 0 && s2.indexOf(".") < 0){
								if(Long.parseLong(s2) > Long.parseLong(s1)){
									swap = true;
								}	
							}else{
								if(Float.parseFloat(s2) > Float.parseFloat(s1)){
									swap = true;
								}
							}
						}
					}
					if(swap){	
						newItems.setElementAt(item2, x);
						newItems.setElementAt(item1, xx);
						// item1 follows the new occupant of position x, so later comparisons use
						// the current best. For example, ascending numeric [3,1,2] becomes [1,3,2]
						// at x=0, and then 1 is kept against 2.
						item1 = item2;
					}
				}
			}
			
			// Items that failed the filter follow the sorted ones, unsorted.
			newItems.addAll(other_items);
			if(newItems.size() > 0)
				addStat((Properties)newItems.elementAt(0), true);
			log(true, "true", lastItem);
		}catch(Exception e){
			this.error = e;
			msg(e);
			log(false, e.toString(), null);
			// lastItem may be an item from either list, so it is re-added only if it is missing,
			// and the same duplicate check applies to the non-matching items.
			if(newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
			for(int x=0; x<other_items.size(); x++){
				if(newItems.indexOf(other_items.elementAt(x)) < 0)
					newItems.addElement(other_items.elementAt(x));
			}
		}	
	}
}
