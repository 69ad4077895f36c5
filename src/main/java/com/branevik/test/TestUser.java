/*
 * Drives one account through UserWebCommands built from the config: testFiles lists "/" and
 * "/branevik", and testLogin logs in, holds the session, then closes it.
 */
package com.branevik.test;

import java.util.Properties;
import java.util.Vector;

/**
 * Tests user activity on one specific account.
 */
public class TestUser extends TestBraneVikServer{
	
	UserWebCommands user = null;
	final static String params = "url,username,password,client_id";
	
	public TestUser(Properties config) throws java.lang.Exception{
		super(config);
		this.user = new UserWebCommands(this.config);
	}
	
	public void testFiles() throws java.lang.Exception{
		
		Log.setLogSection("Test User: Files");
		
		Properties root_listing = this.user.list("/");
		// A null listing skips that folder; each listing entry is cast to Properties.
		if(root_listing != null){
	    	Vector list = (Vector)root_listing.get("listing");
	    	for(Object item : list){
	    		Properties properties = (Properties)item;
	    		
	    	}
		}
		
		Properties branevik_listing = this.user.list("/branevik");
		if(branevik_listing != null){
	    	Vector list = (Vector)branevik_listing.get("listing");
	    	for(Object item : list){
	    		Properties properties = (Properties)item;
	    		
	    	}
		}		
	}
	
	public void testLogin(long time) throws java.lang.Exception{
		this.user.login();
		
		// Holds the session at least 50 ms: testLogin(10) sleeps 50 ms, testLogin(200) sleeps 200
		// ms.
		if(time < 50) time = 50;
		Thread.sleep(time);
		this.user.close();
	}
}
