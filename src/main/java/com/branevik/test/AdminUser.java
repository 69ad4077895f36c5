/*
 * Drives an administrative session against the web function endpoint. Each admin command calls
 * reconnect(), fills a config from getCommandConfig() with its own parameters, and posts one of
 * the templates in Constants. It then parses the XML reply into Properties, takes response_status
 * or response_data, and logs the outcome. Directory helpers split a path into parent and last
 * name, and checkAdminXMLPathExist-style lookups list the parent to test whether a path exists.
 * duplicateUser chains getUser, an in-place rewrite of the fetched user, and createUser.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.VRL;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

public class AdminUser extends UserWebCommands {
	/**
	 * Cached working directory, filled lazily by getHomeDir. It stays null while no dump line has
	 * matched, so the dump is fetched again on each call until one does.
	 */
	String home_dir = null;
	public AdminUser(Properties config) {
		super(config);
	}
	@Override
	public String login()throws Exception{
		return login("(CONNECT)");
	}
	/**
	 * Logs in through the parent first, then throws unless required_priv occurs as a substring of
	 * user_priv_options. For example, "(CONNECT)" passes against "(CONNECT)(USER_ADMIN)".
	 */
	public String login(String required_priv)throws Exception{
		String result = super.login();
		if(uiSG("user_priv_options").indexOf(required_priv)<0){
			throw new Exception("No admin privs! Needed "+required_priv+", this user has : "+uiSG("user_priv_options"));
		}
		return result;
	}
	/**
	 * Returns the Vector at response_data.user_list.user_list. A parse or cast error is only
	 * logged, and the empty Vector comes back, so failure looks the same as an empty group.
	 */
	public Vector getUserList(String serverGroup)throws Exception{
		reconnect();
		Properties command_config=getCommandConfig();
		command_config.put("serverGroup",serverGroup);
		Vector user_list=new Vector();
		String user_list_result="";
		Object parsed=null;
		// Until parsing succeeds this variable holds the raw reply, so the log shows raw text on
		// failure and response_status on success.
		user_list_result=Utils.httpPostCall(Constants.PATH_WEB_FUNCTION,Constants.COMMAND_GET_USER_LIST,command_config);
		try{
			byte[] response_bytes=user_list_result.getBytes("UTF8");
			parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
			if(parsed instanceof Properties){
				Properties response_data=(Properties)((Properties)parsed).get("response_data");
				user_list=(Vector)((Properties)response_data.get("user_list")).get("user_list");
				user_list_result=((Properties)parsed).getProperty("response_status","");
			}
		}catch(Exception e){
			Log.msg(e);
		}
		// Inside an AdminUser the instanceof test always holds, so "(Admin)" is always logged.
		Log.msg("Get UserList"+((this instanceof AdminUser)?"(Admin)":"")+" : "+ucSG("username")+" Result : "+user_list_result);
		return (user_list);
	}
	/**
	 * Returns response_data.result_value, which is null if that key is absent. The empty
	 * Properties is returned only when the reply is not Properties or parsing throws.
	 */
	public Properties getServerSettingItems(String keys)throws Exception{
		reconnect();
		Properties server_settings=new Properties();
		Object parsed=null;
		Properties command_config=getCommandConfig();
		command_config.put("keys",keys);
		String server_settings_result=Utils.httpPostCall(Constants.PATH_WEB_FUNCTION,Constants.COMMAND_GET_SERVER_SETTING_ITEMS,command_config);
		try{
			byte[] response_bytes=server_settings_result.getBytes("UTF8");
			parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
			if(parsed instanceof Properties){
				Properties response_data=(Properties)((Properties)parsed).get("response_data");
				server_settings=(Properties)response_data.get("result_value");
				server_settings_result=((Properties)parsed).getProperty("response_status","");
			}
		}catch(Exception e){
			Log.msg(e);
		}
		Log.msg("Get Server Settings Items"+((this instanceof AdminUser)?"(Admin)":"")+" : "+ucSG("username")+" Result : "+server_settings_result);
		return (server_settings);
	}
	/**
	 * The fallback is a bare Object rather than null, so callers must check the returned type
	 * before casting.
	 */
	public Object getServerItem(String key)throws Exception{
		reconnect();
		Object server_item=new Object();
		Properties command_config=getCommandConfig();
		command_config.put("key",key);
		Object parsed=null;
		String server_item_result=Utils.httpPostCall(Constants.PATH_WEB_FUNCTION,Constants.COMMAND_GET_SERVER_ITEM,command_config);
		try{
			byte[] response_bytes=server_item_result.getBytes("UTF8");
			parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
			if(parsed instanceof Properties){
				Properties response_data=(Properties)((Properties)parsed).get("response_data");
				server_item=(Object)response_data.get("result_value");
				server_item_result=((Properties)parsed).getProperty("response_status","");
			}
		}catch(Exception e){
			Log.msg(e);
		}
		Log.msg("Get Server Item"+((this instanceof AdminUser)?"(Admin)":"")+" : "+ucSG("username")+" Result : "+server_item_result);
		return (server_item);
	}
	/**
	 * Get Admin XML Listing	
	 * @return vector of item properties (name, type, path) 
	 * @exception Exception
	 */
	public Vector adminXMLItems(String path, String serverGroup)throws Exception{
		// Unlike getAdminXMLListing, parse failures propagate to the caller here instead of being
		// logged.
		reconnect();
		Properties command_config = getCommandConfig();
		// replaceVariables inserts values verbatim, so the path is URL-encoded before it goes into
		// the {command_path} slot.
		command_config.put("command_path",Common.url_encode(path));
		command_config.put("serverGroup",serverGroup);
		String raw = Utils.httpPostCall(Constants.PATH_WEB_FUNCTION, Constants.COMMAND_GET_ADMIN_XML_LISTING, command_config);
		byte[] response_bytes=raw.getBytes("UTF8");
		Object parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
		// A reply without a listing key reads as empty text and yields an empty Vector.
		String listing = parsed instanceof Properties ? (String)((Properties)parsed).get("listing") : null;
		Vector out = new Vector();
		BufferedReader reader = new BufferedReader(new StringReader(listing==null? "" : listing));
		String line = reader.readLine();
		String href = "", type = "", item_name = "";
		// The listing is script-like text. lp.* assignments set fields for one entry, and a line
		// starting l[l.length] closes it. For example, lp.href_path="/a/b"; then lp.type="DIR";
		// then l[l.length]=lp gives {name=b, type=DIR, path=/a/b/}.
		while(line != null){
			line = line.trim();
			if(line.startsWith("lp.href_path="))
				href = Common.url_decode(listingValue(line));
			else if(line.startsWith("lp.type="))
				type = listingValue(line);
			else if(line.startsWith("lp.name="))
				item_name = Common.url_decode(listingValue(line));
			else if(line.startsWith("l[l.length]")){
				// An entry with no href is dropped. The fields are reset either way, so values
				// never carry into the next entry.
				if(!href.equals("")){
					Properties item = new Properties();
					item.put("name", item_name.equals("")? Common.last(href) : item_name);
					// Only a type equal to DIR, ignoring case, is kept as DIR; every other type,
					// including empty, becomes FILE.
					item.put("type", type.equalsIgnoreCase("DIR")? "DIR" : "FILE");
					// Directory paths are given a trailing slash only when they lack one, so /a/b
					// becomes /a/b/ and /a/b/ is unchanged.
					item.put("path", type.equalsIgnoreCase("DIR") && !href.endsWith("/")? href +"/" : href);
					out.addElement(item);
				}
				href = ""; type = ""; item_name = "";
			}
			line = reader.readLine();
		}
		Log.msg("Get Admin XML Items (Admin) : "+ucSG("username")+" "+path+" : "+out.size()+" item(s)");
		return out;
	}
	/**
	 * Takes the text after the first '=', trims it, drops one trailing ';', then strips one pair
	 * of surrounding quotes. For example, lp.type = "DIR"; becomes DIR. A lone quote character is
	 * kept, because the length must exceed 1.
	 */
	static String listingValue(String line){
		String v = line.substring(line.indexOf("=") + 1).trim();
		if(v.endsWith(";")) v = v.substring(0, v.length() - 1).trim();
		if(v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
		return v;
	}
	/**
	 * Get Admin XML Listing	
	 * @return vector of all items path or empty vector if nothing or not found 
	 * @exception Exception
	 */
	public Vector getAdminXMLListing(String path, String serverGroup)throws Exception{
		// Returns href_path values exactly as listed, still URL-encoded, with the surrounding
		// quote syntax removed. Errors are logged, and whatever was collected before them is
		// returned.
		reconnect();
		Vector admin_xml_list=new Vector();
		Properties command_config=getCommandConfig();
		command_config.put("command_path",Common.url_encode(path));
		command_config.put("serverGroup",serverGroup);
		String admin_xml_list_result="";
		Object parsed=null;
		admin_xml_list_result=Utils.httpPostCall(Constants.PATH_WEB_FUNCTION,Constants.COMMAND_GET_ADMIN_XML_LISTING,command_config);
		try{
			byte[] response_bytes=admin_xml_list_result.getBytes("UTF8");
			parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
			if(parsed instanceof Properties){
				String list_lines=(String)((Properties)parsed).get("listing");
				BufferedReader reader=new BufferedReader(new StringReader(list_lines));
				String line=reader.readLine();
				while(line!=null){
					// Lines are not trimmed here, so only lines starting exactly with the quoted
					// prefix count.
					if(line.startsWith("lp.href_path=\"")){
						String href_path=Common.replace_str(line,"lp.href_path=\"","").trim();
						// Only the two-character suffix "; is cut. For example,
						// lp.href_path="/a/b/"; becomes /a/b/, while a line without the semicolon
						// keeps its closing quote.
						if(href_path.endsWith("\";")){
							href_path=href_path.substring(0,href_path.length()-2);
						}
						admin_xml_list.add(href_path);
					}
					line=reader.readLine();
				}
				// On success the log shows the reply's path property rather than a status.
				admin_xml_list_result=((Properties)parsed).getProperty("path","");
			}
		}catch(Exception e){
			Log.msg(e);
		}
		Log.msg("Get Admin XML Listing "+((this instanceof AdminUser)?"(Admin)":"")+" : "+ucSG("username")+" Result : "+admin_xml_list_result);
		return admin_xml_list;
	}
	/**
	 * Admin XML create Directory	
	 * @return string connect result or OK 
	 * @exception Exception
	 */
	public String adminXMLCreateDirectory(String path)throws Exception{
		return adminXMLCreateDirectory(path, true);
	}
	
	/**
	 * With look_first, an existing path returns "OK" and no request is sent. Without it, newFolder
	 * is posted; if isOk rejects the status, a listing check turns an already-present path into
	 * "OK (it was already there)".
	 */
	public String adminXMLCreateDirectory(String path, boolean look_first)throws Exception{
		reconnect();
		if(look_first && adminXMLPathExist(path)) return "OK";
		Properties command_config=getCommandConfig();	
		command_config.put("command_action","newFolder");
		// The trailing slash is dropped first so that last and all_but_last split on the final
		// segment; for example, /a/b/ gives the name b.
		String command_path=path.endsWith("/")?path.substring(0,path.length()-1):path;
		command_config.put("command_name",Common.last(command_path));
		command_path=Common.all_but_last(command_path);
		command_config.put("command_path",Common.url_encode(command_path));
		String admin_create_directory_result="";
		Object parsed=null;
		admin_create_directory_result=Utils.httpPostCall(Constants.PATH_WEB_FUNCTION,Constants.COMMAND_ADMIN_ACTION,command_config);
		byte[] response_bytes=admin_create_directory_result.getBytes("UTF8");
		parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
		if(parsed instanceof Properties){
			// response_status may be null when absent, and isOk counts null as failure.
			admin_create_directory_result=(String)((Properties)parsed).get("response_status");
		}

		if(!look_first && !isOk(admin_create_directory_result)){
			if(adminXMLPathExist(path)) admin_create_directory_result = "OK (it was already there)";
		}

		Log.msg("Admin XML create Directory "+((this instanceof AdminUser)?"(Admin)":"")+" : "+ucSG("username")+" Path : "+path+" Result : "+admin_create_directory_result);
		return admin_create_directory_result;
	}
	/**
	 * Fails on null or when the lower-cased text contains error, fail, exception or denied
	 * anywhere. Everything else passes, including an empty string. For example, "Access Denied"
	 * gives false and "OK" gives true.
	 */
	public static boolean isOk(String result){
		if(result == null) return false;
		String s = result.toLowerCase();
		if(s.indexOf("error")<0 && s.indexOf("fail")<0 && s.indexOf("exception")<0 && s.indexOf("denied")<0) return true;
		return false;
	}
	public String adminXMLDeleteDirectory(String path)throws Exception{
		return adminXMLDeleteDirectory(path, true);
	}
	/**
	 * With look_first, a missing path throws before anything is posted. deleteItem uses the same
	 * name/parent split as newFolder.
	 */
	public String adminXMLDeleteDirectory(String path, boolean look_first)throws Exception{
		reconnect();
		if(look_first && !adminXMLPathExist(path)){
			Log.msg("Admin XML Delete Item. Could not found "+((this instanceof AdminUser)?"(Admin)":"")+" : "+ucSG("username")+" Path : "+path);
			throw new Exception(" Admin XML Delete Item:  Could not found! Path : "+path);
		}
		Properties command_config=getCommandConfig();	
		command_config.put("command_action","deleteItem");
		String command_path=path.endsWith("/")?path.substring(0,path.length()-1):path;
		command_config.put("command_name",Common.last(command_path));
		command_path=Common.all_but_last(command_path);
		command_config.put("command_path",Common.url_encode(command_path));
		String admin_delete_Item_result="";
		Object parsed=null;
		admin_delete_Item_result=Utils.httpPostCall(Constants.PATH_WEB_FUNCTION,Constants.COMMAND_ADMIN_ACTION,command_config);
		byte[] response_bytes=admin_delete_Item_result.getBytes("UTF8");
		parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
		if(parsed instanceof Properties){
			admin_delete_Item_result=(String)((Properties)parsed).get("response_status");
		}
		Log.msg("Admin XML Delete Item. "+((this instanceof AdminUser)?"(Admin)":"")+" : "+ucSG("username")+" Path : "+path+" Result : "+admin_delete_Item_result);
		return admin_delete_Item_result;
	}
	/**
	 * Admin XML path Exist	
	 * @return true if path is found or false if not 
	 * @exception Exception
	 */
	public boolean adminXMLPathExist(String path)throws Exception{
		boolean exist = false;
		// Trailing slashes are stripped before splitting, so /a/b/ and /a/b look up the same
		// parent and name.
		String name=Common.last(path.endsWith("/")?path.substring(0,path.length()-1):path);
		String parent_path=Common.all_but_last(path.endsWith("/")?path.substring(0,path.length()-1):path);
		// The server group is fixed as MainUsers whatever the caller works with.
		Vector v=getAdminXMLListing(parent_path,"MainUsers");
		String search_path=parent_path+name;
		for(int x=0;x<v.size();x++){
			String v_path=Common.url_decode((String)v.get(x));
			// A leading slash is added to a listed href only when the search path has one, so
			// relative and absolute forms compare equal.
			if(!v_path.startsWith("/") && search_path.startsWith("/")){
				v_path="/"+v_path;
			}
			if(v_path.equals(search_path)){
				return true;
			}
		}
		return exist;
	}
	public String getThreadDump() throws Exception{
		// Uses a GET call with the base config, without reconnect() or getCommandConfig().
		return Utils.httpGetCall(Constants.PATH_WEB_FUNCTION, Constants.COMMAND_GET_DUMP_STACK, config);
	}
	/**
	 * Scans the dump for lines starting "Working dir:" and keeps the trimmed remainder. If several
	 * lines match, the last one wins.
	 */
	public String getHomeDir() throws Exception{
		if(home_dir==null){
			String thread_dump = getThreadDump();
			BufferedReader reader = new BufferedReader(new StringReader(thread_dump));
			String line = reader.readLine();
			while(line != null){
				if (line.startsWith("Working dir:")){
					home_dir = Common.replace_str(line, "Working dir:", "").trim();
				}
				line = reader.readLine();
			}
		}
		return home_dir;
	}
	
	
	/**
	 * Get user information
	 * @param data Properties containing serverGroup and user_name
	 * @return Properties stores all data produced by the function
	 * @exception Exception
	 */
	public Properties getUser(Properties data)throws Exception{
		reconnect();
		Properties command_config=getCommandConfig();
		command_config.put("serverGroup",data.getProperty("serverGroup",""));
		command_config.put("user_name",data.getProperty("user_name",""));
		String get_user_result=Utils.httpPostCall(Constants.PATH_WEB_FUNCTION,Constants.COMMAND_GET_USER,command_config);
		byte[] response_bytes=get_user_result.getBytes("UTF8");
		Object parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
		if(parsed instanceof Properties){
			get_user_result=(String)((Properties)parsed).get("response_status");
		}
		Log.msg("Get user. (Admin) ServerGroup : "+data.getProperty("serverGroup","")+" Username: "+data.getProperty("user_name","")+" Result : "+get_user_result);
		return (Properties)parsed;
	}
	static void putXml(Properties command_config, String key, String xml){
		command_config.put(key, postXml(xml));
	}
	/**
	 * After URL-encoding, each %2B is encoded again as %252B, so a '+' that url_encode turned into
	 * %2B arrives as %252B.
	 */
	public static String postXml(String xml){
		return Common.url_encode(xml).replace("%2B", "%252B");// double encode '+'s
	}
	/**
	 * Sends data_action=new with the user, permissions and vfs_items XML taken from data; missing
	 * ones are sent as encoded empty strings. Returns response_status, or the raw reply if it did
	 * not parse to Properties.
	 */
	public String createUser(Properties data)throws Exception{
		reconnect();
		Properties command_config=getCommandConfig();
		command_config.put("data_action","new");
		command_config.put("serverGroup",data.getProperty("serverGroup",""));
		command_config.put("command_user_name",data.getProperty("user_name",""));
		putXml(command_config, "user", data.getProperty("user",""));
		putXml(command_config, "permissions", data.getProperty("permissions",""));
		putXml(command_config, "vfs_items", data.getProperty("vfs_items",""));
		String user_creation_result=Utils.httpPostCall(Constants.PATH_WEB_FUNCTION,Constants.COMMAND_SET_USER_ITEM,command_config);
		byte[] response_bytes=user_creation_result.getBytes("UTF8");
		Object parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
		if(parsed instanceof Properties){
			user_creation_result=(String)((Properties)parsed).get("response_status");
		}
		Log.msg("Create user. (Admin) ServerGroup : "+data.getProperty("serverGroup","")+" Username: "+data.getProperty("user_name","")+" Result : "+user_creation_result);
		return user_creation_result;
	}
	/**
	 * Mutates both the fetched structures and data itself. user_name, user, permissions and
	 * vfs_items in data are overwritten before createUser reads them.
	 */
	public String duplicateUser(Properties data)throws Exception{
		reconnect();
		Properties response=getUser(data);
		Properties response_data=(Properties)response.get("response_data");
		Properties user_items=(Properties)response_data.get("user_items");
		Properties user=(Properties)user_items.get("user");
		user.put("user_name",data.getProperty("new_user"));
		// data.user_name is switched so that createUser sends the new name as command_user_name.
		data.put("user_name",data.getProperty("new_user"));
		user.put("username",data.getProperty("new_user"));
		// A missing or empty password leaves the source user's password in the copy.
		if(!data.getProperty("password","").equals("")){
			user.put("password",data.getProperty("password"));
		}
		Properties permissions=(Properties)user_items.get("permissions");
		Vector vfs_items_org=(Vector)user_items.get("vfs_items");
		Vector vfs_items=new Vector();
		// Privileges given to a rewritten directory when the source has no entry for it.
		String permission="(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)";
		// Source vfs_items is a Vector of Vectors of item Properties. It is flattened into one
		// Vector of {name, path, vfs_item=[item]} wrappers.
		for(int x=0;x<vfs_items_org.size();x++){
			Vector items_org=(Vector)vfs_items_org.get(x);
			for(int xx=0;xx<items_org.size();xx++){
				Properties item_org=(Properties)items_org.get(xx);
				VRL vrl=new VRL(item_org.getProperty("url",""));
				// add_username_to_vfs defaults to true. Only FILE-protocol DIR items are
				// rewritten; all others are copied as they are.
				if(data.getProperty("add_username_to_vfs","true").equals("true")){
					if(vrl.getProtocol().toUpperCase().equals("FILE") && item_org.getProperty("type","").equals("DIR")){
						String url=item_org.getProperty("url","")+data.getProperty("new_user")+"/";	
						String name=data.getProperty("new_user");
						String vfs_path=item_org.getProperty("path","/")+item_org.getProperty("name","")+"/";
						String item_permission=permission;
						// Privilege keys are upper-cased full VFS paths. The source entry is moved
						// to the new folder's key: with path / and name data, /DATA/ is removed
						// and its value is stored under /BOB/.
						if(permissions.containsKey(vfs_path.toUpperCase())){
							item_permission =(String)permissions.remove(vfs_path.toUpperCase());
						}
						permissions.put(item_org.getProperty("path","/")+data.getProperty("new_user").toUpperCase()+"/",item_permission);
						item_org.put("url",url);
						item_org.put("name",name);
					}
				}
				Properties item=new Properties();
				// remove moves name and path out of item_org, so they live only on the wrapper
				// while item_org keeps the rest.
				item.put("name",item_org.remove("name"));
				item.put("path",item_org.remove("path"));
				Vector v=new Vector();
				v.add(item_org);
				item.put("vfs_item",v);
				vfs_items.add(item);
			}
		}
		
		String user_xml=Common.getXMLString(user,"user");
		String permissions_xml=Common.getXMLString(permissions,"privs");
		String vfs_items_xml=Common.getXMLString(vfs_items,"VFS");
		data.put("user",user_xml);
		data.put("permissions",permissions_xml);
		data.put("vfs_items",vfs_items_xml);
		return createUser(data);
	}
	
	/**
	 * Uses the same setUserItem command as createUser, with data_action=delete. user, permissions
	 * and vfs_items are sent as minimal XML: a bare header plus empty permissions and vfs vectors.
	 */
	public String deleteUser(Properties data)throws Exception{
		reconnect();
		Properties command_config=getCommandConfig();
		command_config.put("data_action","delete");
		command_config.put("serverGroup",data.getProperty("serverGroup",""));
		command_config.put("command_user_name",data.getProperty("user_name",""));
		String xml_head="<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		String permission_head="<?xml version=\"1.0\" encoding=\"UTF-8\"?><permissions type=\"vector\"></permissions>";
		String vfs_items_head="<?xml version=\"1.0\" encoding=\"UTF-8\"?><vfs type=\"vector\"></vfs>";
		putXml(command_config, "user", xml_head);
		putXml(command_config, "permissions", permission_head);
		putXml(command_config, "vfs_items", vfs_items_head);
		String user_delete_result=Utils.httpPostCall(Constants.PATH_WEB_FUNCTION,Constants.COMMAND_SET_USER_ITEM,command_config);
		byte[] response_bytes=user_delete_result.getBytes("UTF8");
		Object parsed=Utils.readXMLObject(new ByteArrayInputStream(response_bytes,0,response_bytes.length));
		if(parsed instanceof Properties){
			user_delete_result=(String)((Properties)parsed).get("response_status");
		}
		Log.msg("Delete User. (Admin) ServerGroup : "+data.getProperty("serverGroup","")+" Username: "+data.getProperty("user_name","")+" Result : "+user_delete_result);
		return user_delete_result;
	}
}
