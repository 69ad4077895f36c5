/*
 * Starts or stops a named tunnel, keeping the live tunnel object in the shared info Properties
 * under its resolved name. On STOP, the stored Tunnel2 or StreamController is removed and stopped.
 * Otherwise, an existing entry is only reported. A new one is built by logging in a client,
 * fetching the tunnel definition from the server through a Tunnel2, and starting either that
 * Tunnel2 or a StreamController. A background worker then runs doTunnelWait, which watches the
 * tunnel until it or the job stops, then shuts it down, logs out and frees the name. Items pass
 * through to newItems unchanged.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.JobBroker;
import com.branevik.tunnel2.Tunnel2;
import com.branevik.tunnel3.StreamController;
import com.crushtunnel.gui.GUI;

import java.util.Properties;
import java.util.Vector;

public class TunnelTask extends Task{
	public TunnelTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);		
	}
	public void run(){
		Properties fake_item = null;
		try{
			if(!prefs.getProperty("destUrl").endsWith("/"))
				prefs.put("destUrl", prefs.getProperty("destUrl")+"/");
			// With no items, a placeholder item pointing at destUrl gives variable substitution
			// something to read. It is removed again at the end whether the run succeeded or
			// failed.
			if(items.size()==0){
				fake_item = new Properties();
				fake_item.put("url", prefs.getProperty("destUrl"));
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", prefs.getProperty("destUrl"));
				items.addElement(fake_item);
			}
			newItems.addAll(items);
			Start.checkStatus(tracker, this);
			Properties item = (Properties)items.elementAt(0);
			lastItem = item;
			
			Start.checkStatus(tracker, this);
			Start.checkStatus(tracker, this);
			log(true, "Connecting to destUrl:"+prefs.getProperty("destUrl"), null);
			// The tunnel name, and later the credentials and URL, are resolved against the first
			// item only.
			String tunnel_name = replace_vars_line(prefs.getProperty("tunnel_name", ""), (Properties)items.elementAt(0), info);
			
			if(prefs.getProperty("tunnel_action", "").equalsIgnoreCase("STOP")){
				msg("Finding prior tunnel:"+tunnel_name);
				// The type is checked before removing, so an entry of any other type stays in
				// info.
				if(info.get(tunnel_name) instanceof Tunnel2){
					Tunnel2 t = (Tunnel2)info.remove(tunnel_name);
					if(t!=null){
						msg("Stopping prior tunnel:"+tunnel_name);
						if(t.isActive()){
							t.stopThisTunnel();
						}
					}
				}else if(info.get(tunnel_name) instanceof StreamController){
					StreamController sc = (StreamController)info.remove(tunnel_name);
					if(sc!=null){
						msg("Stopping prior tunnel:"+tunnel_name);
						if(sc.isActive()){
							sc.startStopTunnel(false);
						}
					}
				}
			}else{
				if(info.containsKey(tunnel_name)){
					if(info.get(tunnel_name) instanceof StreamController){
						StreamController sc = (StreamController)info.get(tunnel_name);
						msg("Tunnel '"+tunnel_name+" already exists: active="+sc.isActive());
					}else{
						Tunnel2 t = (Tunnel2)info.get(tunnel_name);
						msg("Tunnel '"+tunnel_name+" already exists: active="+t.isActive());
					}
				}else{
					String password = prefs.getProperty("password", "");
					// A stored password is decrypted only when it is non-blank, and variables are
					// replaced after decryption.
					if(!password.trim().equals(""))
						password = Common.encryptDecrypt(password, false);
					password = replace_vars_line(password, (Properties)items.elementAt(0), info);
					String username = prefs.getProperty("username", "");
					username = replace_vars_line(username, (Properties)items.elementAt(0), info);
					String dest_url = prefs.getProperty("destUrl");
					dest_url = replace_vars_line(dest_url, (Properties)items.elementAt(0), info);
					
					GenericClient c = Common.getClient(dest_url, "QualaLor7", clientLogIn);
					VRL vrl = new VRL(dest_url);
					setClientConfig(prefs, c, vrl);
					// An S3CrushClient logs in with the parent path of the URL path; other clients
					// get an empty path.
					if(c instanceof S3CrushClient)
						c.login(username, password, Common.all_but_last(vrl.getPath()));
					else
						c.login(username, password, "");
					
					msg("Starting tunnel:"+tunnel_name);
					
					// Fetch this tunnel's configuration from the server.
					Tunnel2 t = new Tunnel2(dest_url, username, password, false);
					// The Tunnel2 reuses the client's crushAuth value, so the tunnel lookup runs
					// under the session just opened.
					t.setAuth(c.getConfig("crushAuth", ""));
					Properties serverTunnel = t.getTunnelItem(tunnel_name);
					if(serverTunnel==null || serverTunnel.size()==0){
						throw new Exception("Tunnel '"+tunnel_name+"' not found!");
					}else{
						// Now start the tunnel
						StreamController sc = null;
						// The tunnel_version setting defaults to tunnel2. For tunnel3, the Tunnel2
						// served only to fetch the definition and is marked inactive, so
						// doTunnelWait's loop then depends on the StreamController alone.
						if(serverTunnel.getProperty("tunnel_version", "tunnel2").equalsIgnoreCase("tunnel3")){
							t.setActive(false);
							sc = new StreamController(dest_url, username, password, null);
							sc.setTunnel(serverTunnel);
							sc.setAuth(c.getConfig("crushAuth", ""));
							sc.startThreads();
							info.put(tunnel_name, sc);
							msg("Tunnel3 started:"+tunnel_name);
						}else{
							t.setTunnel(serverTunnel);
							t.startThreads();
							info.put(tunnel_name, t);
							msg("Tunnel2 started:"+tunnel_name);
						}
						// Final copies let the anonymous Runnable reach these locals.
						final GenericClient mainConnection = c;
						final Tunnel2 t2 = t;
						final StreamController sc2 = sc;
						final String tunnel_name2 = tunnel_name;
						Worker.startWorker(new Runnable(){
							public void run(){
								doTunnelWait(t2, sc2, tunnel_name2, mainConnection);
							}
						});
						addStat(item, true);
					}
				}
			}
		}catch(Exception e){
			this.error = e;
			msg(e);
			log(false, e.toString(), null);
			if(newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
		if(fake_item!=null)
			newItems.remove(fake_item);
	}
	public void doTunnelWait(Tunnel2 t, StreamController sc, String tunnel_name, GenericClient c){
		try{Thread.sleep(10000);}catch(InterruptedException e){}
		// Polling continues while JobBroker still lists the task, either tunnel reports active,
		// and the lowercased status appears within the text "active,running,paused".
		while((JobBroker.indexOfRunningTask(tracker)>=0) && ((t.isActive() || (sc!=null && sc.isActive())) && "active,running,paused".indexOf(tracker.getProperty("status").toLowerCase())>=0)){
			try{
				Thread.sleep(1000);
				// Once a second it logs either the Tunnel2 send and get counts or the
				// StreamController's info lines, with each <br> turned into CRLF. Errors while
				// polling are swallowed so the loop keeps going.
				if(t.isActive()){
					msg("(Tunnel is Active: Out="+t.getSends()+", In="+t.getGets()+")");
				}else if(sc.isActive()){
					msg(Common.replace_str(GUI.getInfoLines(sc),"<br>", "\r\n"));
				}
			}catch(Exception e){}
		}
		msg("Stopping tunnel:"+tunnel_name+": active="+(t.isActive() || sc!=null && sc.isActive())+" Task status:"+tracker.getProperty("status"));
		// Each cleanup step has its own try, so a failure in one does not skip the rest. Removing
		// the name from info lets a later run start a new tunnel under that name instead of only
		// reporting it as existing.
		try{if(t.isActive()) t.stopThisTunnel();}catch(Exception e){};
		try{if(sc!=null) sc.startStopTunnel(false);}catch(Exception e){};
		try{c.logout();}catch(Exception e){};
		info.remove(tunnel_name);
	}
}
