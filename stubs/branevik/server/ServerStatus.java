package branevik.server;

import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the file-transfer server's status and settings (a host program that is not here),
 * kept in memory. Only the members the tasks call.
 */
public class ServerStatus {
	/** The server's settings (for example "plugins", a Vector of plug-in configurations). */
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

	/** The running server (none here: the tasks then record no AS2 console statistics). */
	public static ServerStatus thisObj = null;
	/** The server's statistics store. */
	public branevik.handlers.TaskBridge statTools = null;
}
