package branevik.handlers;

import QualaLor.Start;

import branevik.server.daemon.DMZServerCommon;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the file-transfer server's cluster replication (a host program that is not here):
 * this server has no cluster peers, and a job sent to one of its DMZ instances
 * (DMZServerCommon) runs here, as the instance would run it. Only the members the tasks call.
 */
public class SharedSessionReplicated {
	/** The cluster peers' host:port. */
	public static Vector remote_host_ports = new Vector();

	/** Sends a request to the cluster peers: there are none, so nothing is sent or answered. */
	public static void send(String id, String method, String key, Properties data) {
	}

	/**
	 * Runs a job on the named DMZ instance with the items (here, through Start); its log lines go
	 * into log and its resulting items come back.
	 */
	public static Vector runOnDmz(Properties job, String dmz_name, Vector items, Vector log) throws Exception {
		if (!DMZServerCommon.dmzInstanceNames.containsKey(dmz_name))
			throw new Exception("No DMZ instance named " + dmz_name + ".");
		return run(job, items, log);
	}

	/** Runs a job here through Start with the items, as a DMZ instance or an agent runs it: its log lines go into log and its resulting items come back. */
	public static Vector run(Properties job, Vector items, Vector log) throws Exception {
		Start s = new Start();
		Properties settings = s.getDefaults();
		settings.putAll(job);
		s.setSettings(settings);
		Properties info = new Properties();
		info.put("action", "event");
		info.put("event", new Properties());
		info.put("items", items.clone());
		s.run(info);
		if (info.getProperty("log_file") != null && new File(info.getProperty("log_file")).isFile())
			log.addAll(Files.readAllLines(new File(info.getProperty("log_file")).toPath()));
		Vector newItems = (Vector) info.get("newItems");
		return newItems == null ? new Vector() : newItems;
	}
}
