/*
 * Runs an external command for each item whose URL matches the source filter, as a local process
 * or by sending it to a DMZ host over a socket. Arguments are split by a separator, filled with
 * item variables and sanitized; the working directory and environment also come from filled prefs.
 * Worker threads read stdout and stderr into a shared process_status map while a watcher checks
 * task status and ends the process or socket when that check throws. Exit code and output are
 * stored on the item and in info; a nonzero code fails the item unless ignore_error is true, and
 * any error stops the loop.
 */
package tasks;

import com.branevik.client.Common;
import com.branevik.client.DMZSocket;
import com.branevik.client.Worker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

public class ExecuteTask extends Task{
	public ExecuteTask(Properties prefs, Vector items, Properties info, Vector threads){
        super(prefs, items, info, threads);
    }
    public void run(){
		Properties fake_item = null;
		try{
			// Setting the system property branevik.security.exec to "false" disables this task
			// entirely.
			if(System.getProperty("branevik.security.exec", "true").equals("false")){
				throw new Exception("BRANEVIK RESTRICTED MODE BLOCKS EXECUTE.");
			}
			Properties user_info = (Properties)info.get("user_info");
			if(user_info == null){
				user_info = new Properties();
				user_info.put("lastUploadStats", new Vector());
			}
			// A placeholder item lets the command run once with an empty list; it is removed from
			// newItems at the end.
			if(items.size()==0){
				fake_item = new Properties();
	    		fake_item.put("url", "virtual://nothing");
	    		fake_item.put("name", "fake empty name");
	    		fake_item.put("the_file_name", "fake empty name");
	    		fake_item.put("the_file_path", "/nothing/");
	    		items.addElement(fake_item);
			}
			msg("item list size:" + items.size());
			// When the command or argument text contains "password", debug messages and process
			// output lines are not echoed.
			boolean msg_enabled = !prefs.getProperty("command", "").contains("password") && !prefs.getProperty("argument", "").contains("password");
			outerFor:
			for(int x=0; x<items.size(); x++){
				QualaLor.Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				String arguments_after = "";
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter", "*"), item, info)), Common.url_decode(url), false, 0)){
					QualaLor.Start.checkStatus(tracker, this);
					String command = Common.sanitizeDOSExec(replace_vars_line(prefs.getProperty("command"), item, info));
					String argument = prefs.getProperty("argument", "");
					// Only a task named with _UNSAFE_VARIABLE fills the whole argument string
					// before splitting, so values holding the separator become extra arguments.
					// Example: "a;{name}" with name "x;y" gives three arguments here, otherwise
					// two with "x;y" as one.
					if(prefs.getProperty("name", "").indexOf("_UNSAFE_VARIABLE")>=0){
						if(msg_enabled == true) msg("Applying _UNSAFE_VARIABLE logic before:" + argument);
						argument = replace_vars_line(argument, item, info);
						if(msg_enabled == true) msg("Applying _UNSAFE_VARIABLE logic after:" + argument);
					}
					String args[] = argument.split(prefs.getProperty("separator", ";"));
					for(int xx=0; xx<args.length; xx++){
						args[xx] = replace_vars_line(args[xx], item, info);
						args[xx] = Common.sanitizeDOSExec(args[xx]);
						arguments_after += args[xx] + " ";
					}
					if(msg_enabled == true){
						msg("command before:" + prefs.getProperty("command"));
						msg("argument before:" + argument);
						
						msg("command after:" + command);
						msg("argument after:" + arguments_after);
					}
					QualaLor.Start.checkStatus(tracker, this);

					java.lang.Process proc = null;
					java.net.Socket sock = null;
					final StringBuffer proc_status = new StringBuffer();
					try{
						// The command and its arguments go to exec as an array, so no shell parses
						// them.
						String commandArgs[] = new String[args.length+1];
						commandArgs[0] = command;
						for(int xx=0; xx<args.length; xx++){
							commandArgs[xx+1] = args[xx]; 
						}
						// The working directory defaults to {real_path}; if it names a file, its
						// parent directory is used.
						com.branevik.client.File_U parent = new com.branevik.client.File_U(replace_vars_line(prefs.getProperty("workingDirectory", "{real_path}"), item, info));
						if(parent.isFile()){
							parent = (com.branevik.client.File_U)parent.getParentFile();
						}
						String[] env = null;
						if(prefs.getProperty("environment_vars", "").trim().equals("")==false){
							env = prefs.getProperty("environment_vars", "").trim().split(";");
							for(int xx=0; xx<env.length; xx++){
								env[xx] = replace_vars_line(env[xx].trim(), item, info);
							}
						}
						// A non-null env replaces the whole environment, so on non-Windows hosts
						// without configured variables the process gets only this PATH.
						if(env==null && com.branevik.client.Common.machine_is_windows()==false){
							env = new String[]{"PATH=/opt/local/bin:/opt/local/sbin:/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/usr/X11/bin"};
						}
						
						QualaLor.Start.checkStatus(tracker, this);
						// run the command on the chosen DMZ host instead of locally
						if(prefs.getProperty("use_dmz", "false").equalsIgnoreCase("false")==false && prefs.getProperty("use_dmz", "false").equals("")==false && prefs.getProperty("use_dmz", "false").equalsIgnoreCase("no")==false && prefs.getProperty("use_dmz", "false").equalsIgnoreCase("(current_server)")==false){
							sock = DMZSocket.getDmzHostPortSock(prefs.getProperty("use_dmz", "false"));
							sock.getOutputStream().write("X".getBytes());
							Properties p = new Properties();
							p.put("commandArgs", commandArgs);
							if(env!=null)
								p.put("env", env);
							p.put("parent", replace_vars_line(prefs.getProperty("workingDirectory", "{real_path}"), item, info));
							java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
			        		java.io.ObjectOutputStream tempOut = new java.io.ObjectOutputStream(baos);
			        		tempOut.reset();
			    			tempOut.writeUnshared(p);
			    			tempOut.flush();
			    			tempOut.reset();
			    			tempOut.close();
			    			sock.getOutputStream().write(baos.toByteArray());
			    			sock.getOutputStream().flush();
						}else{
							proc = Runtime.getRuntime().exec(commandArgs, env, parent);
						}
						final java.lang.Process fproc = proc;
						final java.net.Socket fsock = sock;
						final Thread thisThread = Thread.currentThread();
						final Task thisObj = this;
						// The watcher polls each second until proc_status is marked DONE; if the
						// status check throws, it interrupts the task thread, destroys the process
						// and closes the socket.
						Worker.startWorker(new Runnable(){
							public void run(){
								Thread.currentThread().setName(thisThread.getName() + "_process_watcher");
								while(proc_status.length()==0){
									try{
										Thread.sleep(1000);
										if(proc_status.length()==0){
											QualaLor.Start.checkStatus(tracker, thisObj);
										}
									}catch(InterruptedException e1){
									}catch(Exception e){
										msg(e);
										msg("Aborting process thread...");
										thisThread.interrupt();
										if(fproc!=null)
											fproc.destroy();
										try{
											if(fsock!=null)
												fsock.close();
										}catch(Exception e2){
										
										}
										break;
									}
								}
							}
						});
						
						BufferedReader proc_error = null;;
						BufferedReader proc_in = null;
						// In DMZ mode the socket carries all output, so no stderr reader is
						// started.
						if(proc!=null){
							proc_error = new BufferedReader(new InputStreamReader(proc.getErrorStream()), 65535);
							proc_in = new BufferedReader(new InputStreamReader(proc.getInputStream()), 65535);
						}else{
							proc_in = new BufferedReader(new InputStreamReader(sock.getInputStream()), 65535);
						}
						final BufferedReader proc_in_f = proc_in;
						final BufferedReader proc_error_f = proc_error;
						
						int eCode = 0;
						final Properties process_status = new Properties();
						// Each stdout line is echoed if allowed and stored as lastLine and
						// appended to totalData under a lock shared with the stderr reader;
						// reading stops at end of stream or once done is set, then in_done is
						// marked.
						Worker.startWorker(new Runnable(){
							public void run(){
								try{
									String data = "";
									while((data=proc_in_f.readLine())!=null && process_status.containsKey("done")==false){
										QualaLor.Start.checkStatus(tracker, thisObj);
										if(msg_enabled == true){
											msg(data);
										}
										synchronized(process_status){
											process_status.put("lastLine", data);
											process_status.put("totalData", process_status.getProperty("totalData","") + data + "\r\n");
										}
									}
								}catch(Exception e){
									msg(e);;
								}
								process_status.put("in_done", "true");
							}
						});
						if(proc_error_f!=null){
							Worker.startWorker(new Runnable(){
								public void run(){
									String data = "";
									try{
										while((data=proc_error_f.readLine())!=null && process_status.containsKey("done")==false){
											QualaLor.Start.checkStatus(tracker, thisObj);
											if(msg_enabled == true){
												msg(data);
											}
											synchronized(process_status){
												process_status.put("totalData", process_status.getProperty("totalData","") + data + "\r\n");
											}
										}
									}catch(Exception e){
										msg(e);;
									}
									process_status.put("error_done", "true");
								}
							});
						}

						// Waits for the stdout reader, polling every 100 ms; if the status check
						// throws, done is set and the reader closed so the worker stops before the
						// error is rethrown.
						while(process_status.containsKey("in_done")==false){
							try{
								QualaLor.Start.checkStatus(tracker, thisObj);
							}catch(Exception e){
								msg(e);;
								process_status.put("done", "true");
								if(proc_in_f!=null)
									proc_in_f.close();
								throw e;
							}
							Thread.sleep(100);
						}

						while(proc_error_f!=null && process_status.containsKey("error_done")==false){
							try{
								QualaLor.Start.checkStatus(tracker, thisObj);
							}catch(Exception e){
								msg(e);;
								process_status.put("done", "true");
								if(proc_error_f!=null)
									proc_error_f.close();
								throw e;
							}
							Thread.sleep(100);
						}
						if(proc_error!=null) proc_error.close();
						// A local process has stdin closed and its exit code taken from waitFor; a
						// DMZ host's exit code is parsed from the last output line.
						if(proc!=null){
							proc.getOutputStream().close();
							eCode = proc.waitFor();
						}else{
							// the DMZ host sends the exit code as its last line
							eCode = Integer.parseInt(process_status.getProperty("lastLine", "").trim());
							sock.close();
						}
						item.put("error_code", eCode+"");
						// Marking DONE stops the watcher thread.
						proc_status.append("DONE");
						item.put("execute_log", process_status.getProperty("totalData", "").trim());
						info.put("last_execute_log", process_status.getProperty("totalData", "").trim());
						if(eCode!=0 && prefs.getProperty("ignore_error", "false").equals("false")){
							throw new Exception("Process exit error:" + eCode);
						}
						log(true, "true", item);
						QualaLor.Start.checkStatus(tracker, this);
						proc = null;
						sock = null;
					}catch(Exception e){
						error = e;
						msg(e);;
						item.put("execute_log", e.getMessage() + ":" + item.getProperty("execute_log", ""));
						log(false, e.toString(), null);
					}
					// Marking DONE again stops the watcher on the error path, and
					// Thread.interrupted clears any interrupt it raised so later steps are not cut
					// short.
					proc_status.append("DONE");
					Thread.interrupted();
					// proc and sock are nulled on success, so this cleanup runs only after a
					// failure.
					if(proc!=null){
						proc.getErrorStream().close();
						proc.getInputStream().close();
						proc.getOutputStream().close();
						proc.destroy();
					}
					if(sock!=null){
						sock.getInputStream().close();
						sock.close();
					}
					addStat(item, true);
					if(msg_enabled == true){
						msg("DEBUG MODE\r\nThis command was just executed:\r\n" + command + " " + arguments_after);
					}
					// Any error, from this item or earlier, or process_first ends the loop.
					if(error!=null || prefs.getProperty("process_first", "false").equals("true")){
						break outerFor;
					}
				}
			}
			newItems = items;
		}catch(Exception e){
			error = e;
			msg(e);;
			log(false, e.toString(), null);
			// The item being handled when the error occurred is passed on if it is not already in
			// newItems.
			if(newItems.indexOf(lastItem)<0){
				newItems.addElement(lastItem);
			}
		}
		if(fake_item!=null){
			newItems.remove(fake_item);
		}
	}
}
