package branevik.server;

import branevik.handlers.PreviewWorker;
import branevik.handlers.TaskBridge;
import branevik.server.as2v2.As2V2Store;

import com.branevik.client.Common;
import com.branevik.client.File_S;

import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the file-transfer server's status and settings (a host program that is not here),
 * kept in memory. Only the members the tasks call. The settings are the host's settings file,
 * read once at first use (see the static block at the end).
 */
public class ServerStatus {
	/** The running server. */
	public static ServerStatus thisObj = new ServerStatus();
	/** The server's preview workers (PreviewWorker), in the order they are tried. */
	public Vector previewWorkers = new Vector();

	/** The server's settings (for example "plugins", a Vector of plug-in configurations, and
	 * "tunnels", the tunnels the server defines for its tunnel clients). */
	public static Properties server_settings = new Properties();
	/** The server's run-time information (for example "registeredAgents"). */
	public static Properties server_info = new Properties();

	/** A setting that is a list; an empty list when it is not set. */
	public static Vector VG(String key) {
		Object o = server_settings.get(key);
		return o instanceof Vector ? (Vector) o : new Vector();
	}

	/** A run-time list, or null when it is not set. */
	public static Vector siVG(String key) {
		return (Vector) server_info.get(key);
	}

	public static void siPUT(String key, Object value) {
		server_info.put(key, value);
	}

	/** The server's statistics store (none here: the AS2 tasks then record no console statistics). */
	public branevik.handlers.TaskBridge statTools = null;

	/**
	 * The server starts: its settings come from <branevik.prefs>server_settings.XML (default ./,
	 * the tree's XML object format; no file, no settings): "tunnels", "preview_workers" (each
	 * worker's prefs), "dmz_instances" (name to the instance's command port host:port, listed for
	 * DMZSocket in Common.System2 "dmz_host_ports"), "registered_agents" (the agents' names; each
	 * is served by TaskBridge.serveAgent), "job_statistics_enabled", the smtp_ settings, and
	 * "as2_receipt_port" (the AS2 receipt endpoint listens on it from the start).
	 */
	static {
		Object o = Common.readXMLObject(new File_S(System.getProperty("branevik.prefs", "./") + "server_settings.XML"));
		if (o instanceof Properties)
			server_settings.putAll((Properties) o);
		for (Object prefs : VG("preview_workers"))
			thisObj.previewWorkers.addElement(new PreviewWorker((Properties) prefs));
		if (!(server_settings.get("dmz_instances") instanceof Properties))
			server_settings.put("dmz_instances", new Properties());
		Common.System2.put("dmz_host_ports", server_settings.get("dmz_instances"));
		Vector agents = new Vector();
		for (Object name : VG("registered_agents")) {
			Properties agent = new Properties();
			agent.put("name", name);
			agent.put("queue", new Vector());
			agent.put("responses", new Properties());
			agents.addElement(agent);
			TaskBridge.serveAgent(agent);
		}
		siPUT("registeredAgents", agents);
		try {
			if (server_settings.get("as2_receipt_port") != null)
				As2V2Store.receiptUrl();
		} catch (Exception e) {
			Common.log("SERVER", 0, "AS2 receipt endpoint:" + e);
		}
	}
}
