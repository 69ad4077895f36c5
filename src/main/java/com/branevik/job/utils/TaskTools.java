/*
 * Provides minimal task helpers: the other methods do nothing or return their input unchanged,
 * while msg writes lines to the SERVER log at level 1 with a fixed prefix.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.util.Properties;

public class TaskTools {

	public void addStat(Properties item, boolean b) {
		
	}

	public void setClientConfig(Properties prefs, GenericClient c_dest, VRL vrl) throws Exception{
	
	}

	public void checkJobStatus() throws Exception{}
	
	public String replace_vars_line(String the_line, Properties item) {
		return the_line;
	}	
	public void msg(String s) {
		Common.log("SERVER", 1, "Task test:" + s);
	}
	public void msg(Exception e) {
		// Logs the thread name, the exception, and then each stack frame as class.method:line,
		// each on its own log line.
		msg(Thread.currentThread().getName());
		msg(e.toString());
		StackTraceElement[] ste = e.getStackTrace();
		for(int x=0;x<ste.length;x++) {
			msg(ste[x].getClassName()+"."+ste[x].getMethodName()+":"+ste[x].getLineNumber());
		}
	}

}
