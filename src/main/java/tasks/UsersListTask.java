/*
 * Builds a list of user names from a user connection group and runs another task once for each of
 * them. The list starts as either every user or the members of the named find groups. It is then
 * narrowed by the exclude groups, the include and exclude name filters, and an optional filter on
 * the URLs of each user's virtual folders. For each user left, the named task is started with that
 * user placed into info. The caller's user values are put back afterwards. Any exception is stored
 * in error and logged rather than rethrown.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;

import branevik.handlers.UserTools;
import branevik.server.VFS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class UsersListTask extends Task {

	public UsersListTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	
	public void run(){
		try{
			// Incoming items are passed on unchanged; the called task gets its items from
			// filter_lookup instead.
			newItems = items;
			Vector users = new Vector();
			Vector allowedGroupUsernames = new Vector();
			Vector excludeGroupUsernames = new Vector();
			
			// This placeholder is only a variable source for replace_vars_line; when items exist,
			// the first item takes its place.
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://");
        	fake_item.put("name", "fake empty name");
        	fake_item.put("the_file_name", "fake empty name");
        	fake_item.put("the_file_path", "/nothing/");
        	if(items.size() > 0)
        		fake_item = (Properties)items.elementAt(0);

			// Each setting is trimmed before variables are expanded, so spaces produced by the
			// expansion itself are kept.
			String findGroups = replace_vars_line(prefs.getProperty("findGroups", "").trim(), fake_item, info);
			String findUserFilters = replace_vars_line(prefs.getProperty("findUserFilters", "").trim(), fake_item, info);
			String excludeGroups = replace_vars_line(prefs.getProperty("excludeGroups", "").trim(), fake_item, info);
			String excludeUserFilters = replace_vars_line(prefs.getProperty("excludeUserFilters", "").trim(), fake_item, info);
			String includeVFSURL = replace_vars_line(prefs.getProperty("includeVFSURL", "").trim(), fake_item, info);
			String userConnectionGroup = replace_vars_line(prefs.getProperty("userConnectionGroup", "").trim(), fake_item, info);
			
			// An empty value or "*" loads every user in the group. Otherwise the named groups are
			// merged without duplicates; for example "admins, staff" is split on commas and each
			// name is trimmed.
			if(findGroups.equals("") || findGroups.equals("*")){
				UserTools.refreshUserList(userConnectionGroup, users);
			}else{
				Properties groups = UserTools.getGroups(userConnectionGroup);
				String groups2[] = findGroups.split(",");
				for(int xx=0; xx<groups2.length; xx++){
					// Group names missing from the groups map are skipped without a message.
					Vector v = (Vector)groups.get(groups2[xx].trim());
					if(v!=null){
						allowedGroupUsernames.addAll(v);
						msg("Adding find group users:"+groups2[xx].trim());
					}
					Start.checkStatus(tracker, this);
				}
				for(int x = 0; x < allowedGroupUsernames.size(); x++){
					String s = allowedGroupUsernames.elementAt(x).toString();
					// indexOf keeps each name once, at the cost of a linear scan per name.
					if(users.indexOf(s)<0){
						users.addElement(s);
						msg("Adding user:"+s);
					}
					Start.checkStatus(tracker, this);
				}
			}
			
			msg("Loaded user list:"+users.size());
			
			if(excludeGroups.equals("") || excludeGroups.equals("*")){
				// all
			}else{
				Properties groups = UserTools.getGroups(userConnectionGroup);
				String groups2[] = excludeGroups.split(",");
				
				for(int xx=0; xx<groups2.length; xx++){
					Vector v = (Vector)groups.get(groups2[xx].trim());
					if(v!=null){
						// Each group's whole Vector is stored as one element, which is why the
						// loop below casts each element back to a Vector.
						excludeGroupUsernames.addElement(v);
						msg("Adding exclude group users:"+groups2[xx].trim());
					}
					Start.checkStatus(tracker, this);
				}
				for(int x = 0; x < users.size(); x++){
					String s = users.elementAt(x).toString();
					for(int xx=0; xx<excludeGroupUsernames.size(); xx++){
						Vector exclude_users = (Vector)excludeGroupUsernames.get(xx);
						if(exclude_users.indexOf(s)>=0){
							// removeElement drops only the first match, so looping removes any
							// duplicate entries of the same name as well.
							while(users.removeElement(s)){
								msg("Removing user:"+s);
							}
							// the next user has moved into this slot
							x--;
							break;
						}
					}
					Start.checkStatus(tracker, this);
				}
			}
			
			msg("Loaded user list:"+users.size());
			
			Vector v = new Vector();
			for(int x = 0; x < users.size(); x++){
				String s = users.elementAt(x).toString();
				// A user is kept if any comma-separated filter matches it; the indexOf check skips
				// the remaining filters once the user has been added.
				String filters2[] = findUserFilters.split(",");
				for(int xx=0; xx<filters2.length; xx++){
					if(v.indexOf(s)>=0)continue;
					
					if(Common.do_search(filters2[xx].trim(), s, false, 0)){
						v.addElement(s);
						msg("Adding user:"+s);
					}
				}
				Start.checkStatus(tracker, this);
			}
			// Walking backwards lets removeElementAt shift only entries already checked. The break
			// stops checking a name that has just been removed.
			for(int x = v.size() - 1; x >= 0; x--){
				String s = v.elementAt(x).toString();
				String filters2[] = excludeUserFilters.split(",");
				for(int xx=0; xx<filters2.length; xx++){
					if(Common.do_search(filters2[xx].trim(), s, false, 0)){
						v.removeElementAt(x);
						msg("Removing user:"+s);
						break;
					}
				}
				Start.checkStatus(tracker, this);
			}
			users = v;
			// Maps each user name to the first vItems entry of every folder whose url matched.
			// These entries become the items handed to the called task.
			Properties filter_lookup = new Properties();
			v = new Vector();
			if(includeVFSURL.equals("") || includeVFSURL.equals("*")){
				// all
			}else{
				// URL filters are split on semicolons, unlike the comma-separated filters above.
				String filters2[] = includeVFSURL.split(";");
				// Walking backwards with addElement leaves v in the reverse order of users.
				for(int x = users.size() - 1; x >= 0; x--){
					String s = users.elementAt(x).toString();
					VFS uVFS = UserTools.ut.getVFS(userConnectionGroup, s);
					for(int y=0; y<uVFS.homes.size(); y++){
						Properties virtual = (Properties)uVFS.homes.elementAt(y);
						Enumeration keys = virtual.keys(); 
						while(keys.hasMoreElements()){
							String key = keys.nextElement().toString();
							// Only Properties-valued entries are examined, and only the url of the
							// first vItems element is tested against the filters.
							if(virtual.get(key) instanceof Properties){
								Properties dir_item = (Properties)virtual.get(key);
								if(dir_item.containsKey("vItems")){
									Vector vItems = (Vector)dir_item.get("vItems");
									if(vItems.size()>0){
										dir_item = (Properties)vItems.elementAt(0);
										String vfs_url = dir_item.getProperty("url", "");
										for(int xx=0; xx<filters2.length; xx++){
											if(Common.do_search(filters2[xx].trim(), vfs_url, false, 0)){
												if(v.indexOf(s)<0)
													v.addElement(s);
												Vector temp_items = (Vector)filter_lookup.get(s);
												if(temp_items==null)
													temp_items = new Vector();
												temp_items.addElement(dir_item);
												filter_lookup.put(s, temp_items);
												msg("Adding user:"+s);
												break;
											}
										}
									}
								}
								Start.checkStatus(tracker, this);
							}
							Start.checkStatus(tracker, this);
						}
					}
				}
				// users is replaced only when a URL filter is set. With no filter, filter_lookup
				// stays empty and every called task gets an empty item list.
				users = v;
			}
			
			
			msg("Loaded user list:"+users.size());
			
			// The original user is read while user_info is removed. finally restores only the
			// values that were non-null, so otherwise the last per-user values stay in info.
			Properties origonal_user = (Properties)info.get("user");
			Properties origonal_user_info = (Properties)info.remove("user_info");
			try{
				Vector tasks2 = tasks_2;
				for(int x = 0; x < users.size(); x++){
					Start.checkStatus(tracker, this);
					String s = users.elementAt(x).toString();
					// Users for whom getUser returns null are skipped.
					Properties user = UserTools.ut.getUser(userConnectionGroup, s, true, false);
					if(user!=null){
						msg("Running task for user:"+s);
						info.put("user", user);
						info.put("user_info", user);
						for(int xx=0; xx<tasks2.size(); xx++){
							Start.checkStatus(tracker, this);
							Properties pp = (Properties)tasks2.elementAt(xx);
							// A task matches by name equal to taskToCall, or by connectionID equal
							// to jump_task_id or taskToCall. Only the first match runs, because of
							// the break.
							if(pp.getProperty("name","").equalsIgnoreCase(prefs.getProperty("taskToCall","")) ||
									pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", "")) || 
									pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("taskToCall", ""))
								){
								// A single synthetic success connection points doTasks at the
								// matched task's connectionID.
								Vector connections = new Vector();
								Properties p = new Properties();
								p.put("type", "success");
								p.put("hasBreakPoint", "false");
								p.put("connectionID", pp.getProperty("connectionID"));
								connections.addElement(p);
								
								Vector threads2 = new Vector();
								
								Vector temp_items = (Vector)filter_lookup.get(s);
								if(temp_items==null)
									temp_items = new Vector();
								Vector pending_connections = new Vector();
								// Both calls share their arguments, except that the two boolean
								// flags are swapped: false/true first, then true/false.
								parentObj.doTasks(connections, tasks2, tracker, temp_items, info, threads2, d, false, pending_connections, 1, pools, true);
								parentObj.doTasks(connections, tasks2, tracker, temp_items, info, threads2, d, true, pending_connections, 1, pools, false);
								// jumpCount is decremented once per user run; a non-numeric value
								// throws and ends the whole loop through the outer catch.
								info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0"))-1)+"");
								break;
							}
						}
					}
				}
			}finally{
				if(origonal_user!=null)
					info.put("user", origonal_user);
				if(origonal_user_info!=null)
					info.put("user_info", origonal_user_info);
			}
		}catch(Exception e){
			// The failure is recorded on the task rather than propagated.
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
