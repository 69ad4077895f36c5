package com.branevik.test;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
* Engine code only. A load test is worthless if the server's own connection
* caps and "ban after N failures" numbers stop the sessions long before the
* server itself has been put to work.
* <p>
* Before a run this raises whichever of those numbers are too low for the
* planned number of sessions. When the run is over restore() hands the
* changed values back through ServerPrefs.
*
*/
public class TestServerLimits {

	// THE workflow
	//   1. raise(sessions, ...) : raises whatever is below what the test needs
	//   2. run the test
	//   3. restore()            : puts the values back

	public static final String BACKUP_FILE = "server_limits_backup.XML";
	public static final String SETTINGS_FILE = "server_settings_backup.XML";
	// spare connections on top of what the sessions themselves need
	public static final int HEADROOM = 20;

	// server-wide connection caps ("max_connected_users" is per port and is
	// handled separately, found by port number)
	public static final String[] CONCURRENCY = {"max_users", "max_connection_single_ip"};

	// failure counts after which an IP gets banned
	public static final String[] HAMMERING = {"login_hammer_attempts", "hammer_attempts",
			"chammer_attempts", "hammer_attempts_http"};

	AdminUser admin = null;
	ServerPrefs prefs = null;

	public TestServerLimits(AdminUser admin_user){
		admin = admin_user;
		prefs = new ServerPrefs(admin_user);
	}

	// The number of connections one session uses at its peak. With segmented
	// http transfers a session holds one main connection plus the larger of
	// the upload and download thread counts (default 5 each).
	public static long perSession(Properties cfg){
		// With no config, one connection per session is assumed.
		if(cfg == null) return 1;
		// "do_big"=false: one connection per session
		if(cfg.getProperty("do_big", "true").equals("false")) return 1;
		// segmented transfers only apply to http protocols
		String p = cfg.getProperty("protocol", "").toLowerCase();
		boolean http = p.startsWith("http");
		if(http && cfg.getProperty("conn_setting_multi", "true").equals("true")){
			long up = number(cfg.getProperty("conn_setting_multi_segmented_upload_threads", "5"), 5);
			long down = number(cfg.getProperty("conn_setting_multi_segmented_download_threads", "5"), 5);
			// The result is always at least 2 here. For example, 8 upload and 3 download threads
			// give 1 + 8 = 9 connections per session.
			return 1 + Math.max(1, Math.max(up, down));
		}
		return 1;
	}

	// short form for callers that don't know the connections per session;
	// assumes one connection per session
	public static String wouldRefuse(Properties settings, Properties port_item, long sessions){
		return wouldRefuse(settings, port_item, sessions, 1);
	}

	// Lists, as readable text, every setting that is too low for the given
	// number of sessions; empty when nothing is in the way.
	//
	// "per_session" (see perSession) multiplies the number of connections
	// each session needs.
	public static String wouldRefuse(Properties settings, Properties port_item, long sessions, long per_session){
		// With no settings there is nothing to compare, so nothing is reported.
		if(settings == null) return "";
		// Worked example: 100 sessions at 6 connections each plus HEADROOM 20 gives need = 620. A
		// per_session of 0 or less is counted as 1.
		long need = sessions * Math.max(1, per_session) + HEADROOM;
		String out = "";
		for(int x = 0; x < CONCURRENCY.length; x++){
			// -1 stands for a missing or unreadable value. Values below 0 are never reported, so
			// only a real cap that is too small is listed.
			long v = number(settings.getProperty(CONCURRENCY[x], ""), -1);
			if(v >= 0 && v < need)
				out += (out.equals("")?"":" ") + CONCURRENCY[x] + " is " + v + ".";
		}
		if(port_item != null){
			long v = number(port_item.getProperty("max_connected_users", ""), -1);
			if(v >= 0 && v < need)
				out += (out.equals("")?"":" ") + "The port allows " + v + " connection(s).";
		}
		for(int x = 0; x < HAMMERING.length; x++){
			long v = number(settings.getProperty(HAMMERING[x], ""), -1);
			if(v >= 0 && v < need)
				out += (out.equals("")?"":" ") + HAMMERING[x] + " is " + v + ", so the IP every session comes from would be banned part way through.";
		}
		return out;
	}

	static long number(String s, long def){
		// Null input or anything that is not a whole number falls back to def, because the
		// exception is caught.
		try{ return Long.parseLong(s.trim()); }catch(Exception e){}
		return def;
	}

	// "per_session": how many connections one session holds at once
	// (see perSession), NOT the number of sessions. Defaults to 1.
	public void raise(long sessions, String port, String never_ban_ips) throws Exception{
		raise(sessions, port, never_ban_ips, 1);
	}
	public void raise(long sessions, String port, String never_ban_ips, long per_session) throws Exception{
		Object o = admin.getServerItem("server_settings");
		if(!(o instanceof Properties)) throw new Exception("Could not read the server's settings, so nothing was changed.");
		Properties settings = (Properties)o;

		// setting path (slash separated) -> the new value
		Properties want = new Properties();
		// This must match the formula in wouldRefuse, so that the settings it reports as too low
		// are exactly the ones raised here.
		long need = sessions * Math.max(1, per_session) + HEADROOM;
		if(per_session > 1) Log.msg("One session opens up to " + per_session + " connection(s) at once (segmented transfers), so " + sessions + " session(s) need room for " + need + ".");
		for(int x = 0; x < CONCURRENCY.length; x++){
			// A setting is only raised when it exists, is non-negative and is below need. Values
			// that are already high enough are never lowered.
			if(number(settings.getProperty(CONCURRENCY[x], ""), -1) >= 0
					&& number(settings.getProperty(CONCURRENCY[x], ""), -1) < need)
				want.put("server_settings/" + CONCURRENCY[x], "" + need);
		}
		for(int x = 0; x < HAMMERING.length; x++){
			if(number(settings.getProperty(HAMMERING[x], ""), -1) >= 0
					&& number(settings.getProperty(HAMMERING[x], ""), -1) < need)
				// generous: sessions dropping mid-login read as failures too
				want.put("server_settings/" + HAMMERING[x], "" + (need * 2));
		}
		String port_key = portKey(settings, port);
		// portKey and portItem run the same search. When port_key is non-empty, portItem finds the
		// same entry and does not return null.
		if(!port_key.equals("") && number(portItem(settings, port).getProperty("max_connected_users",""), -1) >= 0
				&& number(portItem(settings, port).getProperty("max_connected_users",""), -1) < need)
			want.put(port_key, "" + need);

		// add the given IPs to never_ban, skipping ones already listed
		if(!never_ban_ips.trim().equals("")){
			String never = settings.getProperty("never_ban", "");
			String add = "";
			String[] ips = never_ban_ips.split(",");
			for(int x = 0; x < ips.length; x++){
				if(ips[x].trim().equals("")) continue;
				if((","+never+",").indexOf(","+ips[x].trim()+",") >= 0) continue;
				// IPs are trimmed, and empty entries from stray commas are skipped.
				add += (add.equals("")?"":",") + ips[x].trim();
			}
			if(!add.equals(""))
				want.put("server_settings/never_ban", never.trim().equals("")?add:never + "," + add);
		}

		// Nothing is passed to prefs when no setting needs raising.
		if(want.size() == 0){
			Log.msg("The server already allows " + sessions + " session(s); its settings are left alone.");
			return;
		}

		Log.msg("The server's own settings are in the way of " + sessions + " session(s).");

		// save on a per-property basis
		Enumeration e = want.keys();
		// Each setting path is handed to prefs.set one at a time, so only the changed values go
		// through ServerPrefs.
		while(e.hasMoreElements()){
			String key = e.nextElement().toString();
			prefs.set(key, want.getProperty(key));
		}
	}

	// writes the server back the way we found it
	public void restore(){
	    prefs.finish();
	}

	// the settings path of that ONE port's connection cap, or "" if no such port
	static String portKey(Properties settings, String port){
		// If server_list is missing or is not a Vector, it is treated as empty, giving "". Every
		// entry is expected to be a Properties.
		Vector list = settings.get("server_list") instanceof Vector ? (Vector)settings.get("server_list") : new Vector();
		for(int x = 0; x < list.size(); x++){
			// Ports are compared as trimmed text, and the first matching entry wins. The index x
			// becomes part of the path.
			if(((Properties)list.elementAt(x)).getProperty("port","").trim().equals(port.trim()))
				return "server_settings/server_list/" + x + "/max_connected_users";
		}
		return "";
	}

	public static Properties portItem(Properties settings, String port){
		Vector list = settings.get("server_list") instanceof Vector ? (Vector)settings.get("server_list") : new Vector();
		for(int x = 0; x < list.size(); x++){
			if(((Properties)list.elementAt(x)).getProperty("port","").trim().equals(port.trim()))
				return (Properties)list.elementAt(x);
		}
		// Returns null when no entry has that port. wouldRefuse then skips the port check.
		return null;
	}

}
