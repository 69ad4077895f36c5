package com.branevik.test;

import com.branevik.client.Common;

import java.util.Properties;
import java.util.Vector;

// Creates - or removes - the test users a test run brings along.
public class TestProvisionUsers{

	AdminUser admin_user = null;
	Properties config = null;

	public TestProvisionUsers(Properties d){
		config = d;
	}

	public void setAdminUser(AdminUser au){
		admin_user = au;
	}

	public void provision() throws Exception{
		Log.setLogSection("ProvisionUsers");
		if(admin_user==null){
			throw new Exception("Missing admin user! Creating test users needs the server node's admin login.");
		}
		// how many, where, and how: described by the config
		int count = count();
		String group = config.getProperty("server_group", "MainUsers");
		// Any source other than "new" copies from the template.
		boolean copy = !config.getProperty("source", "copy").equals("new");
		String template = config.getProperty("template_user", "").trim();
		if(copy && template.equals("")){
			throw new Exception("No template user to copy the test users from.");
		}
		boolean delete_after = config.getProperty("delete_after", "true").equals("true");

		// Fails early on a name the server would not keep as it is.
		TestNames.validate(TestNames.user(0));

		Log.msg((copy?"Copy ":"Create ")+count+" test user(s) in "+group+(copy?(" from "+template):"")+". Name: "+TestNames.userPrefix()+"<user id>");
		long start = System.currentTimeMillis();
		// What THIS run created.
		Vector made = new Vector();
		try{
			for(int x=0; x<count; x++){
				if(Start.isStopRequested()){
					Log.msg("Stop requested. "+made.size()+" of "+count+" test user(s) created.");
					break;
				}
				String name = TestNames.user(x);
				if(copy){
					copyUser(group, template, name);
				}else{
					createUser(group, name);
				}
				made.addElement(name);
			}
			Log.msg(made.size()+" test user(s) ready in "+((System.currentTimeMillis()-start)/1000)+"s.");
		}finally{
			if(delete_after){
				deleteUsers(group, made);
			}else{
				Log.msg("Keeping the test users. A port load test can use them, and \"Delete the test users\" removes them again.");
			}
		}
	}

	/**
	 * Defaults to 1 when "count" is absent; blanks are trimmed, and 0 or a negative number throws.
	 */
	int count() throws Exception{
		int c = 1;
		try{
			c = Integer.parseInt(config.getProperty("count", "1").trim());
		}catch(NumberFormatException e){
			throw new Exception("How many test users? \""+config.getProperty("count", "")+"\" is not a number.");
		}
		if(c<1){
			throw new Exception("How many test users? "+c+" is not enough.");
		}
		return c;
	}

	// Copies the template user under the new name through the admin API.
	void copyUser(String group, String template, String name) throws Exception{
		Properties data = new Properties();
		data.put("serverGroup", group);
		data.put("user_name", template);
		data.put("new_user", name);
		data.put("add_username_to_vfs", config.getProperty("add_username_to_vfs", "true"));
		data.put("password", config.getProperty("password", "1234"));
		String result = admin_user.duplicateUser(data);
		// Success is read from the reply text: any "error" in any case counts as failure.
		if(result.toLowerCase().indexOf("error")>=0){
			throw new Exception("Could not copy "+template+" to "+name+": "+result);
		}
	}

	// Creates a new account with a root dir, password and permissions from the config and no VFS items.
	void createUser(String group, String name) throws Exception{
		Properties p = new Properties();
		p.put("root_dir", config.getProperty("root_dir", "/"));
		p.put("username", name);
		p.put("password", config.getProperty("password", "1234"));
		// "0" is written as-is for max_logins; its meaning depends on the server.
		p.put("max_logins", "0");
		p.put("userVersion", "6");
		p.put("version", "1.0");
		long now = System.currentTimeMillis();
		p.put("created_time", ""+now);
		p.put("updated_time", ""+now);

		Properties privs = new Properties();
		privs.put("/", config.getProperty("permissions", "(read)(view)(resume)"));

		Properties data = new Properties();
		data.put("serverGroup", group);
		data.put("user_name", name);
		data.put("user", Common.getXMLString(p, "user"));
		data.put("permissions", Common.getXMLString(privs, "privs"));
		data.put("vfs_items", Common.getXMLString(new Vector(), "VFS"));
		String result = admin_user.createUser(data);
		if(result.toLowerCase().indexOf("error")>=0){
			throw new Exception("Could not create "+name+": "+result);
		}
	}

	/**
	 * One failed delete is logged and the rest continue; the count shows how many went through.
	 */
	void deleteUsers(String group, Vector names) throws Exception{
		int deleted = 0;
		for(int x=0; x<names.size(); x++){
			Properties data = new Properties();
			data.put("serverGroup", group);
			data.put("user_name", names.elementAt(x));
			try{
				admin_user.deleteUser(data);
				deleted++;
			}catch(Exception e){
				Log.msg(e);
			}
		}
		Log.msg(deleted+" of "+names.size()+" test user(s) deleted.");
	}

	// Deletes the test users found in the group: every run's, or only the run named by cleanup_id.
	public void cleanUp() throws Exception{
		Log.setLogSection("ProvisionUsers");
		if(admin_user==null){
			throw new Exception("Missing admin user! Deleting test users needs the server node's admin login.");
		}
		String group = config.getProperty("server_group", "MainUsers");
		String only = config.getProperty("cleanup_id", "").trim();
		// Without cleanup_id the bare marker matches every run's users. With it, the id is padded
		// exactly as testId does, so "ab" matches "BraneVikTest_ab____".
		String prefix = only.equals("")?TestNames.MARKER:(TestNames.MARKER+TestNames.pad(only)+TestNames.SEP);
		Vector all = admin_user.getUserList(group);
		Vector mine = new Vector();
		for(int x=0; x<all.size(); x++){
			if(((String)all.get(x)).startsWith(prefix)){
				mine.addElement(all.get(x));
			}
		}
		Log.msg("Found "+mine.size()+" user(s) named "+prefix+"* in "+group+(only.equals("")?" (every test run's)":(" (run "+only+" only)"))+".");
		deleteUsers(group, mine);
	}
}
