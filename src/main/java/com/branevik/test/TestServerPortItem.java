/*
 * Load-tests one server port by running a configured number of simulated user sessions in parallel
 * worker threads, optionally creating dedicated test accounts first and deleting them afterwards.
 * testPortItem may raise server limits through the admin connection, runs testPortItem2, and
 * restores the limits in a finally block. testPortItem2 gets one configuration per user from
 * create_users and starts a worker per entry running simulateUserActivity. It waits until the
 * started sessions reach their idle phase, sets close_sessions so they tear down, then waits for
 * them to finish before logging the success and failure tallies. The counters are shared across
 * worker threads and updated under three lock objects.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class TestServerPortItem extends TestBraneVikServer{
	
	/**
	 * Filled from config keys prefixed "conn_setting_" with the prefix stripped, so
	 * "conn_setting_timeout" is stored as "timeout"; each generated user config gets it when it is
	 * non-empty.
	 */
	Properties connection = new Properties();
	/**
	 * Number of sessions to simulate and users to prepare; it stays 1 when the key is absent or
	 * its value fails to parse.
	 */
	long concurrent_users = 1;
	boolean session_log = false;
	/**
	 * Set once by testPortItem2 after the ramp-up wait; every session's keep-alive loop polls it
	 * to know when to stop.
	 */
	boolean close_sessions = false;
	/**
	 * Parsed from the "url" config entry and used for host and port in log sections, and for the
	 * path and credentials in user creation and cleanup; create_users reassigns it from the same
	 * url.
	 */
	VRL vrl = null;
	
	/**
	 * Counts sessions that reached the keep-alive phase or failed before it; testPortItem2 waits
	 * for it to reach the number of sessions started.
	 */
	long closable_count = 0;
	Object sync_closable_count = new Object();
	
	/**
	 * Counts worker runnables that have returned, whether their session succeeded or threw.
	 */
	long finished_count = 0;
	Object sync_finished_count = new Object();
	
	/**
	 * Outcome tallies written by setStatus from worker threads and reported at the end of
	 * testPortItem2.
	 */
	long success = 0;
	long failed = 0;
	Object  sync_status = new Object();
	
	public TestServerPortItem(Properties config, String repeat_interval)
			throws Exception {
		super(config);
		Enumeration<Object> keys = this.config.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (key.startsWith("conn_setting_")) {
				this.connection.put(key.substring("conn_setting_".length()), this.config.getProperty(key));
			}
		}
		// A malformed value is only logged, leaving the default of 1.
		if (this.config.containsKey("concurrent_users")) {
			try {
				this.concurrent_users = Long.parseLong(this.config.getProperty("concurrent_users", "1"));
			} catch (Exception e) {
				Log.msg(e);
			}
		}
		session_log = this.config.getProperty("session_log", "false").equals("true");
		vrl = new VRL(this.config.getProperty("url", ""));
	}
	
	
	public void testPortItem() throws Exception{
		TestServerLimits tsl =  null;
		// Limits are raised only when requested and an admin connection exists; otherwise tsl
		// stays null and the finally block skips the restore.
		if(this.config.getProperty("raise_server_limits", "false").equals("true")){//set server limits
			if(admin_user != null){
				Log.setLogSection("TestPortItemServerLimits|" + this.vrl.getHost()+ ":" + this.vrl.getPort() + "|");
				tsl = new TestServerLimits(admin_user);
				tsl.raise(this.concurrent_users, this.vrl.getPort()+"", this.config.getProperty("never_ban_ips", ""), TestServerLimits.perSession(config));
			}			
		}
		try{
			testPortItem2();
		} finally{
			if(tsl!=null){
				Log.setLogSection("TestPortItemServerLimits|" + this.vrl.getHost()+ ":" + this.vrl.getPort() + "|");
				tsl.restore();
			}
		}
	}
	
	
	/**
	 * Run the specified number of concurrent users
	 */
	void testPortItem2() throws Exception{
		//Create the users in the queue, used for the test
		Vector unique_users = this.create_users();
		Log.setLogSection("TestPortItem|" + this.vrl.getHost()+ ":" + this.vrl.getPort());
		Log.msg("Simulate users activity. Count: " + unique_users.size());	
		Log.msg("================================================================================================================================");
		Log.msg("Start sessions.");
		Log.msg("=================================================================================================================================");
		long started = 0;
		// started counts only workers whose startWorker call did not throw, and it is the target
		// of both waits below.
		for(int x=0; x < unique_users.size(); x++){
			if(Start.isStopRequested()){
				Log.msg("Stop requested. No more new sessions. Started: "+ started + " of " + unique_users.size());
				break;
			}
			// Ramp-up: pause 3 seconds before starting the users at index 49, 99, 149 and so on,
			// so sessions are added in batches instead of all at once.
			if((x+1) % 50 == 0 ){
				try{
					Thread.sleep(3000);
				}catch(Exception e1){}
				Log.msg("================================================================================================================================");
				Log.msg("Add new sessions.");
				Log.msg("=================================================================================================================================");
			}
					
			// Copied into final locals so the anonymous Runnable can capture them.
			final Properties user_config = (Properties)unique_users.get(x);
			final long index = x;
			try{				
				Worker.startWorker(new Runnable() {
					public void run(){				
						Thread.currentThread().setName("Test PortItem: "+index);
						try {
							simulateUserActivity(user_config);
						} catch (Exception e) {
							Log.msg(e);
						}
						// Reached whether simulateUserActivity returned or threw, so
						// finished_count can reach started.
						increase_finished();
					}
				},"Test PortItem: "+index);
				started ++;			
			}catch(Exception e1){
				Log.msg(e1);
			}
		}
		int loop = 0;
		// Waits at most about 500 seconds (500 one-second sleeps) for every started session to go
		// idle; a stop request ends the wait early, and on timeout the close proceeds anyway.
		while(this.closable_count < started && loop < 500 && !Start.isStopRequested()){
			loop ++;
			try{
				Thread.sleep(1000);
			}catch(Exception e1){}
		}
		Log.msg("================================================================================================================================");
		Log.msg("Close all sessions.");
		Log.msg("=================================================================================================================================");
		loop = 0;
		this.close_sessions = true;
		// Second wait, also capped at about 500 seconds, but not cut short by a stop request, so
		// sessions get time to delete their data.
		while(this.finished_count < started && loop < 500){
			loop ++;
			try{
				Thread.sleep(1000);
			}catch(Exception e1){}
		}
		
		Log.msg("===========================================================Test Port Item Result=================================================");
		Log.msg("|Result=| Success! Session count: " + this.success + " | ---- | Failed! Session count: " + this.failed +" |");
		Log.msg("=================================================================================================================================");
		
		//delete unique users
		if(this.config.getProperty("unic_test_users", "").equals("true")){
			this.deleteUniqueUsers(unique_users);
		}
	}
	
	
	public void increase_cloasable(){
		synchronized(this.sync_closable_count){
			this.closable_count ++;
		}
	}
	public void increase_finished(){
		synchronized(this.sync_finished_count){
			this.finished_count ++;
		}
	}
	
	/**
	 * true increments success and false increments failed, both under one lock.
	 */
	public void setStatus(boolean status){
		synchronized(this.sync_status){
			if(status)
				this.success ++;
			else
				this.failed ++;
		}
	}
	
	

    
    
    
    /************************************************************************************************************************************************************************************/
    /**
     * The main test
     */
    public void simulateUserActivity(final Properties test_config)  throws Exception{
    	// Download and upload directories are created when missing; their paths go into the
    	// session parameters.
    	File_S download = new File_S(Utils.getDownloadDir());
		if(!download.exists()){
			download.mkdirs();
		}
		File_S upload = new File_S(Utils.getUploadDir());
		if(!upload.exists()){
			upload.mkdirs();
		}
		Properties tvfs_params = new Properties();
		tvfs_params.put("url", test_config.getProperty("url",""));
		tvfs_params.put("download_path", download.getPath());
		tvfs_params.put("upload_path", upload.getPath());
		tvfs_params.put("ignore_folder_rename", "false");
		// Present only when create_users attached the conn_setting_ values.
		if(test_config.get("connection_settings") != null){
			tvfs_params.put("connection_settings", test_config.get("connection_settings"));
		}
		
		// Copies every config key starting with "do_", plus "big_files", into the session
		// parameters.
		Enumeration keys = this.config.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			if(key.startsWith("do_") || key.equals("big_files")){
				tvfs_params.put(key, this.config.getProperty(key, ""));
			}
		}
		
		TestVFS tvfs = null;
		VRL vrl = new VRL(test_config.getProperty("url",""));
		String username = vrl.getUsername();
		// Defaults to "0"; only usernames TestNames recognises as test users give their own id, so
		// sessions sharing one account all log index 0.
		String index = "0";
		if(TestNames.isTestUser(username)){
			index = TestNames.userIdOf(username);
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat ("dd_MM_yyyy_HH_mm_ss");
		Date date = new Date();
		// The timestamp has second resolution, so the value from Common.makeBoundary(10) is
		// appended to it in the folder name.
		String base_name = TestNames.folder("session_"+index, formatter.format(date) + "_"+Common.makeBoundary(10));
		String base_path = vrl.getPath() + base_name + "/";
		// success becomes true only after the deletion step; wait_for_finish records whether the
		// session was already counted as closable.
		boolean success = false;
		boolean wait_for_finish = false;
		Vector log = null;
		try{
			tvfs = new TestVFS(tvfs_params);
			tvfs.log("Simulate User Activity! URL="+vrl);
			
			Thread.sleep(300);
			
			//** Create base session folder.
			tvfs.task("Create the session folder");
			tvfs.createFolder(base_path);
			
			Thread.sleep(300);
			
			//* Listing 
			if(tvfs.does("list")){
				tvfs.task("List the session folder");
				tvfs.log("Stat folder: " + base_path);
				tvfs.list(base_path, false);
				
				Thread.sleep(300);
			}
			
			
			tvfs.log("Base folder created: " + base_path);
			
			//** Stat base session folder
			if(tvfs.does("stat")){
				tvfs.task("Stat the session folder");
				Properties stat = tvfs.stat(base_path);
				// A null stat right after creation is treated as a failed folder creation and
				// handled by the catch block.
				if(stat == null){
					throw new Exception("ERROR: Folder creation failed! Path"+base_path );
				}
				
				Thread.sleep(300);
			}
				
			if(tvfs.does("big")){
				tvfs.task("Upload/download");
				tvfs.testBigUploadDownload(base_path, index+"", true);
			}
			
			
			// Counted as closable before the keep-alive loop so testPortItem2's first wait can
			// end; the catch block checks wait_for_finish so the session is not counted twice.
			wait_for_finish = true;
			this.increase_cloasable();
			
			tvfs.task("Stay connected");
			//cheks the status of the base folder so that the session don't timeout
			int loop = 0;
			// Keep-alive: stat the folder every 300 ms until close_sessions is set, for at most
			// 5000 rounds, which is about 25 minutes of sleeping.
			while(loop < 5000){
				if(this.close_sessions)
					break;
				if(tvfs.does("stat")){
					tvfs.stat(base_path);
				}
				Thread.sleep(300);
				loop ++;
			}
			
			tvfs.log("------------------------------------------------------------------------------------------");
			tvfs.log("Deconstruction: Delete test data.");
			Thread.sleep(300);
			if(!tvfs.does("delete")){
				tvfs.log("\"Delete\" is switched off, leaving "+base_path+" on the server.");
			}else{
				tvfs.task("Delete the session folder");
				tvfs.delete_folder(base_path);
			}
			
			tvfs.log("------------------------------------------------------------------------------------------");
			success = true;
		}catch(Exception e){
			// A session failing before the keep-alive phase must still count as closable, or the
			// first wait in testPortItem2 would run until its cap.
			if(!wait_for_finish)
				this.increase_cloasable();
			
			try {
				if(tvfs != null){
					tvfs.log(e);
					if(tvfs.does("delete")){
						tvfs.log("Remove test data. Delete base folder. Path= "+base_path);
						tvfs.delete_folder(base_path);
					}
				}else{
					// With no TestVFS there is no session log, so log(e) builds a stack-trace log
					// for the finally block to store.
					log = log(e);
				}
			} catch (Exception ee) {
				Log.msg(ee);
			}
			Log.msg("Failed:  Sessions : + " + index + " Error: " + e);
			Log.msg(e);
			// The finally block still runs: it logs out, stores the session log, and records the
			// failure through setStatus(false).
			return;
		}
		finally{
			if(tvfs!=null)
				tvfs.logout();	
			
			String log_path = "Session log disabled!";
			if(this.session_log){
				Properties session_log = new Properties();
				session_log.put("index", index+"");
				session_log.put("success", success+"");
				if(tvfs != null){
					// The returned path is shown in the "Finished Session" message.
					log_path = Log.store_session_log(tvfs.log, session_log);
				}else{
					log_path = Log.store_session_log(log, session_log);
				}
			}
			
			this.setStatus(success);
			
			Log.msg("Finished Session index = "+index+" status = "+(success ? " SUCCESS!" : " FAILED")+" session_log_path = "+log_path);
		}
    }
    
    
    	
		
    
    /************************************************************************************************************************************************************************************/
    /**
     * Create the unique users
     */
    public Vector create_users() throws Exception{
    	// Returns one Properties per simulated user, each with at least a url; when
    	// unic_test_users is "true" and an admin connection exists, each entry names a dedicated
    	// account and its serverGroup, otherwise each reuses the configured url.
    	Vector unique_users = new Vector();  
    	Log.setLogSection("TestPortItemUniqueUsersCreation|" + this.vrl.getHost()+ ":" + this.vrl.getPort() + "|");

    	
	    Properties temp_user = new Properties();
		temp_user.put("url", this.config.getProperty("url", ""));	
		// Logged in as the configured user and used to create per-user folders in the default
		// vfs_mode; it is logged out after the loop, including after the early break.
		TestVFS tvfs = new TestVFS(temp_user);
	    
	    boolean unique = this.config.getProperty("unic_test_users", "").equals("true");
    	if(unique && admin_user!=null){
    		TestNames.validate(TestNames.user(0));
    		Log.msg("Create unique test users. Count=" + this.concurrent_users);
    	} 
    	for(int x=0; x<this.concurrent_users; x++){
    		if(Start.isStopRequested()){
    			Log.msg("Stop requested. Test users created: "+ unique_users.size());
    			break;
    		}
    		Properties user = new Properties();
	    	//create unique users for the test
	        //uses admin login required 
			if(unique && admin_user != null){
	    		// Defaults to MainUsers; when a server_list item's port equals the URL's port, its
	    		// linkedServer is used, and the last match wins.
	    		String serverGroup = "MainUsers";
	    		vrl = new VRL(this.config.getProperty("url", ""));
	    		int port = vrl.getPort();
	    		Object server_port_items = admin_user.getServerItem("server_settings/server_list");
	    		if(server_port_items instanceof Vector){
	    			Vector port_items = (Vector)server_port_items;
	    			for( int xx=0; xx < port_items.size(); xx ++){
	    				Properties port_item = (Properties)port_items.get(xx);
	    				if(port_item.getProperty("port","").equals(port+"")){
	    					serverGroup = port_item.getProperty("linkedServer", "MainUsers");
	    				}
	    			}
	    		}
	    		
	    		// With create_test_users not "true", existing accounts in the group accepted by
	    		// TestNames.isOwnTestUser are reused, up to concurrent_users. The break then
	    		// leaves the outer loop, so there may be fewer users than requested, and these
	    		// entries get no connection_settings.
	    		if(!this.config.getProperty("create_test_users","true").equals("true")){

	    			Vector all_users = admin_user.getUserList(serverGroup);
	    			for( int xx=0; xx< all_users.size(); xx++){
	    				String user_name = (String)all_users.get(xx);
	        			if(TestNames.isOwnTestUser(user_name)){	        				
	            			Properties existing_user = new Properties();
	            			existing_user.put("user_name", user_name);
	            			existing_user.put("serverGroup", serverGroup);
	            			String tmp_url = vrl.toString();
	            			String url = vrl.getProtocol()+"://" + user_name +":"+vrl.getPassword()+tmp_url.substring(tmp_url.indexOf('@'));
	            			existing_user.put("url", url);
	            			existing_user.put("close", "false");
	            			unique_users.add(existing_user);
	            			if(unique_users.size() == this.concurrent_users)
	            				break;
	        			}
	    			}
	    			break;
	    		}
	    		String test_username = "";
	    		test_username = TestNames.user(x);
	
	    		user.put("url", this.config.getProperty("url", ""));
	    		if(this.connection.size() > 0)
	    			user.put("connection_settings", this.connection);
	    		String result = "";
	    		// With vfs_mode empty, a folder is made under the configured user's path and that
	    		// user is duplicated with add_username_to_vfs; any other mode builds the account
	    		// from scratch in createUserAt.
	    		if(this.config.getProperty("vfs_mode", "").equals("")){	
	    			//create unique users with VFS root in subfolder of present users VFS
	    			tvfs.createFolder(vrl.getPath() + test_username + "/");
	    			Properties command_data = new Properties();
	    			command_data.put("serverGroup", serverGroup );
	    			command_data.put("user_name", vrl.getUsername());
	    			command_data.put("new_user", test_username);
	    			command_data.put("add_username_to_vfs", "true");
	    			command_data.put("password", vrl.getPassword());
	            //create the test-user
	            result = admin_user.duplicateUser(command_data);
	    		}else{
	    			result = this.createUserAt(serverGroup, test_username, vrl.getPassword());
	    		}
	    		
	    		// A result containing "error" in any letter case aborts creation of all remaining
	    		// users.
	    		if(result.toLowerCase().contains("error")){
	    			throw new Exception("Error on user creation! Error message: " + result);
	    		}
	    		String tmp_url = vrl.toString();
	    		String url = vrl.getProtocol()+"://" + test_username +":"+vrl.getPassword()+tmp_url.substring(tmp_url.indexOf('@'));
	    		user.put("url", url);
	    		user.put("user_name", test_username );
	    		user.put("serverGroup", serverGroup );
	    		Thread.sleep(300);
	    	}else{
	    		user.put("url", this.config.getProperty("url", ""));
	    	}
	    	
    		// Replaces the shared reference put above with a per-user copy.
    		if(this.connection.size() >0)
    			user.put("connection_settings", this.connection.clone());
    		unique_users.add(user);
    	}
		tvfs.logout();
    	return unique_users;
    }
    
    /**
     * Builds an account whose single VFS mount at "/" points to the vfs_profile URL when vfs_mode
     * is "profile", or else to a FILE: directory made under vfs_path; for example, vfs_path
     * "tests" and user u1 give /tests/u1/ and FILE:/tests/u1/.
     */
    String createUserAt(String serverGroup, String test_username, String password) throws Exception{
    	String url;
		if(this.config.getProperty("vfs_mode","server").equals("profile")){
			url = this.config.getProperty("vfs_profile","");
			if(url.equals("")){
				throw new Exception("No connection profile for the test users to work in.");
			}			
		}else{
			// Adds any missing leading and trailing slash to the base path.
			String base = this.config.getProperty("vfs_path","/").trim();
			if(!base.startsWith("/")){
				base = "/" + base;
			}
			if(!base.endsWith("/")){
				base = base + "/";
			}
			String dir = base + test_username+"/";
			Log.msg("Create the folder of "+test_username+" on the server: "+dir);
			admin_user.adminXMLCreateDirectory(dir, false);
			url = "FILE:"+dir;
		}
			
    	Properties u = new Properties();
        u.put("root_dir","/");
        u.put("username",test_username);
        u.put("password",password);
        u.put("max_logins","0");
        u.put("userVersion","6");
        u.put("version","1.0");
        long now = System.currentTimeMillis();
        u.put("created_time",now+"");
        u.put("updated_time",now+"");
        Properties privs = new Properties();
        // Grants the full set of listed privileges on the mount root.
        privs.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
        Properties item = new Properties();
        item.put("url",  url);
        item.put("type", "DIR");
        Vector one = new Vector();
        one.addElement(item);
        Properties mount = new Properties();
        mount.put("name", test_username);
        mount.put("path",  "/");
        mount.put("vfs_item", one);
        Vector vfs_items = new Vector();
        vfs_items.addElement(mount);
        
        Properties data = new Properties();
		data.put("serverGroup", serverGroup);
        data.put("user_name", test_username);
        // The user, its permissions and its VFS are each serialised to XML under the root names
        // given.
        data.put("user", Common.getXMLString(u,"user"));
        data.put("permissions", Common.getXMLString(privs,"privs"));
        data.put("vfs_items", Common.getXMLString(vfs_items,"VFS"));
    	return admin_user.createUser(data);
    }
    
    
    
    public void deleteUniqueUsers(Vector unique_users) throws Exception{
    	 //cleanup 
        if(this.config.getProperty("delete_test_users", "true").equals("true")){
        // Runs only when delete_test_users is "true" or absent.
        Properties temp_user = new Properties();
		temp_user.put("url", this.config.getProperty("url", ""));
		Log.setLogSection("TestPortItemUniqueUsersDelete|" + this.vrl.getHost()+ ":" + this.vrl.getPort() + "|");
		TestVFS tvfs = new TestVFS(temp_user);
        Log.msg("Delete unique test users. Count=" + this.concurrent_users);
        // Folder removal and account deletion are caught separately, so one failure neither skips
        // the account deletion nor stops the remaining users.
        for(int x=0; x< unique_users.size(); x ++){
        	Properties command_data = (Properties)unique_users.get(x);
        	try {
        		String user_name = command_data.getProperty("user_name", "");
        		//delete the folder of the test-user
            	if(this.config.getProperty("vfs_mode", "server").equals("server") && !this.config.getProperty("vfs_path", "").trim().equals("")){
            		String base = this.config.getProperty("vfs_path", "").trim();
            		if(!base.endsWith("/"))
            			base = base + "/";
            		admin_user.adminXMLDeleteDirectory(base + user_name, false);
            	} else{
            		if(tvfs.stat(this.vrl.getPath() + user_name + "/") != null)
            			tvfs.delete_folder(this.vrl.getPath() + user_name + "/");//remove test data
            	}
            	
			} catch (Exception e) {
				Log.msg(e);
			}   
			try {
				// The user entry itself is passed, carrying user_name and serverGroup.
				admin_user.deleteUser(command_data);//delete test-user
			} catch (Exception e) {
				Log.msg(e);
			}
			Thread.sleep(300);	
        }      
		tvfs.logout();
       }
    }
    
    


	 
	public Vector log(Exception exception){
		Vector log = new Vector();
		// Every frame line is prefixed with the log config name, or "BraneVik_Test" when that name
		// is empty, and the current timestamp.
		String log_date= "|_"+ (Log.current_config.equals("") ? "BraneVik_Test" : Log.current_config) +"_|_"+Log.logDateFormat.format(new Date())+"_|_";
		
		StackTraceElement[] ste = exception.getStackTrace();
		// The first line holds the thread name and the exception; then one line per stack frame
		// follows.
		log.add(Thread.currentThread().getName() + "_:_" + exception.toString());
		for(int x=0; x<ste.length; x++){
			log.add(log_date+ste[x].getClassName()+"."+ste[x].getMethodName()+"_:_"+ste[x].getLineNumber());	
		}
		return log;
	 }
}
