package branevik.handlers;

import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the file-transfer server's cluster replication (a host program that is not here):
 * this server has no cluster peers and no DMZ instances. Only the members the tasks call.
 */
public class SharedSessionReplicated {
	/** The cluster peers' host:port. */
	public static Vector remote_host_ports = new Vector();

	/** Sends a request to the cluster peers: there are none, so nothing is sent or answered. */
	public static void send(String id, String method, String key, Properties data) {
	}

	/** Runs a job on a DMZ instance: there is none here. */
	public static Vector runOnDmz(Properties job, String dmz_name, Vector items, Vector log) throws Exception {
		throw new Exception("No DMZ instance named " + dmz_name + ".");
	}
}
