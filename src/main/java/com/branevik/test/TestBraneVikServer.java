/*
 * Drives a server test run from a Properties config. The constructor builds one shared AdminUser
 * from the "admin_user" entry and may empty the session log directory. test() then either walks a
 * "steps" Vector through runSteps or, without one, runs the admin, provisioning, VFS and port
 * sections in that fixed order. The loops and the later sections stop early once
 * Start.isStopRequested() reports true, and every admin-dependent test receives the same
 * admin_user instance. At the end test() logs that admin out if it is still logged in, then
 * returns an empty string.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class TestBraneVikServer extends TestBraneVik {
	
	/**
	 * Shared by the limited-admin, PGP, OTP, provisioning, admin-user and port tests. It stays
	 * null when the config has no "admin_user" entry, and most of those checks then throw.
	 */
	AdminUser admin_user = null;

	public TestBraneVikServer(Properties d) throws Exception{
		super(d);
		
		if(config.get("admin_user")!=null){
			Properties admin_config = (Properties)config.get("admin_user");
			admin_user = new AdminUser(admin_config);
		}
		
		// Clears off the session logs.
		// clear_session_logs = this can be true or false.
		if(config.getProperty("clear_session_logs", "false").equals("true") && new File_S(Log.sessions_dir).exists()){
			Common.recurseDelete_U(Log.sessions_dir, false);
		}
	}
	
	@Override
	public String test() throws Exception{
		// Only a Vector counts as a step list; any other value falls through to the fixed-order
		// sections.
		if(config.get("steps") instanceof Vector){
			// Per-server step list.
			runSteps((Vector)config.get("steps"));
		}else{
			// Configs without a step list.
			if(config.get("admin_user")!=null){
				testAdminUser((Properties)config.get("admin_user"));
			}
			if(config.get("provision_users")!=null && !Start.isStopRequested()){
				provisionUsers((Properties)config.get("provision_users"));
			}
			if(config.get("test_vfs_configs")!=null && !Start.isStopRequested()){
				testVFSConfigs((Vector)config.get("test_vfs_configs"));
			}
			if(config.get("portItems")!=null && !Start.isStopRequested()){
				testPortItems((Vector)config.get("portItems"));
			}
		}
		// Runs after either path, so whichever AdminUser is set (possibly via setAdminUser) is
		// logged out once.
		if(admin_user!=null && admin_user.isLoggedIn()){
			admin_user.logout_call();
		}
		return "";
	}
	
	// Runs the enabled steps in order, each one by its "kind".
	protected void runSteps(Vector steps) throws Exception{
		// Step numbers in messages count from 1 and include disabled steps, so with step 2
		// disabled the next message reads "Step 3/3".
		for(int x=0; x<steps.size(); x++){
			if(Start.isStopRequested()){
				Log.msg("Stop requested. Skipping the remaining steps.");
				break;
			}
			Properties step = (Properties)steps.elementAt(x);
			if(!step.getProperty("enabled", "true").equals("true")){
				continue;
			}
			String kind = step.getProperty("kind", "");
			String name = step.getProperty("step_name", kind);
			Log.msg("=== Step "+(x+1)+"/"+steps.size()+": "+name+" ===");
			// Wraps the step so the vfs and port kinds can reuse the list methods with the step as
			// the item config. Those methods read "enabled" again with a default of "false", so a
			// vfs step without enabled=true passes here but is logged as disabled.
			Vector one = new Vector();
			one.addElement(step);
			if(kind.equals("admin")){
				// The shared admin config, with the step's test flags on top.
				Properties admin_config = (Properties)config.get("admin_user");
				if(admin_config==null){
					throw new Exception("Step "+(x+1)+" checks the admin, but the configuration has no admin user.");
				}
				// Cloned so the step's flags never change the shared admin config. Both flags
				// default to "false", so an admin step that sets neither does nothing.
				Properties merged = (Properties)admin_config.clone();
				merged.put("test_admin_actions", step.getProperty("test_admin_actions", "false"));
				merged.put("test_admin_user", step.getProperty("test_admin_user", "false"));
				testAdminUser(merged);
			}else if(kind.equals("limited_admin")){
				if(admin_user==null){
					throw new Exception("Step "+(x+1)+" tests a limited admin, but the configuration has no admin user.");
				}
				// the shared admin url replaces the step's own
				Properties merged = (Properties)step.clone();
				Properties admin_config = (Properties)config.get("admin_user");
				if(admin_config!=null){
					merged.put("url", admin_config.getProperty("url", ""));
				}
				new TestLimitedAdmin(merged, admin_user).test();
			}else if(kind.equals("pgp")){
				if(admin_user==null){
					throw new Exception("Step "+(x+1)+" tests PGP, but the configuration has no admin user.");
				}
				Properties merged = (Properties)step.clone();
				Properties admin_config = (Properties)config.get("admin_user");
				if(admin_config!=null){
					merged.put("url", admin_config.getProperty("url", ""));
				}
				new TestPGP(merged, admin_user).test();
			}else if(kind.equals("otp")){
				if(admin_user==null){
					throw new Exception("Step "+(x+1)+" tests OTP, but the configuration has no admin user.");
				}
				Properties merged = (Properties)step.clone();
				Properties admin_config = (Properties)config.get("admin_user");
				if(admin_config!=null){
					merged.put("url", admin_config.getProperty("url", ""));
				}
				new TestOtp(merged, admin_user).test();
			}else if(kind.equals("vfs")){
				testVFSConfigs(one);
			}else if(kind.equals("port")){
				testPortItems(one);
			}else{
				// A missing kind reads as "" and lands here too, aborting all remaining steps.
				throw new Exception("Step "+(x+1)+": unknown kind \""+kind+"\".");
			}
		}
	}
	
	// Checks that the server answers on its url's host and port.
	protected void testServerConnection(Properties c) throws Exception{
		String url = c.getProperty("url", "");
		if(url.equals("")){
			throw new Exception("Missing server's url!");
		}
		VRL vrl = new VRL(url);
		Utils.telnet(vrl.getHost(), vrl.getPort());
	}
	
	protected void testAdminUser(Properties admin_user_config) throws Exception{
		// The two flags are independent; when both are set, the connection check runs before the
		// admin-user test.
		if(admin_user_config.getProperty("test_admin_actions", "false").equals("true")){
			Log.setLogSection("Test Admin Actions");
			testServerConnection(admin_user_config);
		}
		if(admin_user_config.getProperty("test_admin_user", "false").equals("true")){
			Log.setLogSection("Test Admin User");
			if(admin_user==null){
				throw new Exception("Missing Amdin user configs!");
			}
			TestAdminUser admin = new TestAdminUser(admin_user_config);
			admin.setAdminUser(admin_user);
			// close() runs even when testAdmin throws, and its own failure is only logged, so it
			// cannot replace testAdmin's exception.
			try{
				admin.testAdmin();
			}finally{
				try{
					admin.close();
				}catch(Exception e){
					Log.msg(e);
				}
			}
		}
	}

	// Creates - or removes - the test users through the admin API.
	protected void provisionUsers(Properties provision_config) throws Exception{
		// Enabled unless set otherwise; any action except "delete" provisions users.
		if(!provision_config.getProperty("enabled", "true").equals("true")){
			return;
		}
		if(admin_user==null){
			throw new Exception("Missing admin user configs! Creating test users goes through the admin API.");
		}
		TestProvisionUsers users = new TestProvisionUsers(provision_config);
		users.setAdminUser(admin_user);
		
		if(provision_config.getProperty("action", "create").equals("delete")){
			users.cleanUp();
		}else{
			users.provision();
		}
	}

	//VFS config for testing.
	public void testVFSConfigs(Vector vfs_configs) throws Exception{
		for(int x=0; x<vfs_configs.size(); x++){
			if(Start.isStopRequested()){
				Log.msg("Stop requested. Skipping the remaining VFS items.");
				break;
			}
			Properties vfs_config = (Properties)vfs_configs.get(x);
			VRL vfs_vrl = new VRL(vfs_config.getProperty("url", ""));
			// The port is left out when getPort() is not positive, for example "TestVFS|host|"
			// instead of "TestVFS|host:8080|".
			Log.setLogSection("TestVFS|"+vfs_vrl.getHost()+(vfs_vrl.getPort()>0?":"+vfs_vrl.getPort():"")+"|");
			if(vfs_config.getProperty("enabled", "false").equals("true")){
				TestVFS tvfs = new TestVFS(vfs_config);
				tvfs.instant_log = true;
				// An enabled item with neither scenario flag set only logs tvfs.log.
				if(vfs_config.getProperty("all_scenario", "false").equals("true")){
					tvfs.testAllScenario();
				}
				if(vfs_config.getProperty("test_session_renewal", "false").equals("true")){
					tvfs.testCredentialSessionRenewal();
				}
				Log.msg(tvfs.log);
			}else{
				Log.msg("VFS: "+new VRL(vfs_config.getProperty("url", "")).safe()+" Test VFS item disabled!");
			}
		}
	}

	public void testPortItems(Vector vfs_configs) throws Exception{
		for(int x=0; x<vfs_configs.size(); x++){
			if(Start.isStopRequested()){
				Log.msg("Stop requested. Skipping the remaining port items.");
				break;
			}
			Properties port_item = (Properties)vfs_configs.get(x);
			VRL vrl = new VRL(port_item.getProperty("url", ""));
			Log.setLogSection("TestPortItem|"+vrl.getHost()+":"+vrl.getPort()+"|");
			if(port_item.getProperty("enabled", "false").equals("true")){
				TestServerPortItem test_port_item = new TestServerPortItem(port_item, "portItem");
				// Passed as is, so a port item can run with a null admin user.
				test_port_item.setAdminUser(admin_user);
				test_port_item.testPortItem();
			}else{
				Log.msg("Port item: "+new VRL(port_item.getProperty("url", "")).safe()+" Test Port Item disabled!");
			}
		}	
	}

	/**
	 * Replaces the admin built by the constructor; test() later logs out this one instead.
	 */
	public void setAdminUser(AdminUser auser) {
		this.admin_user = auser;
	}	
}
