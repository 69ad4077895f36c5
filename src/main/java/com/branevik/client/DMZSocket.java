package com.branevik.client;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * Sockets to the server's DMZ instances. The host lists the instances it is connected to in
 * Common.System2 "dmz_host_ports" (Properties: instance name to "host:port" of the instance's
 * command port).
 */
public class DMZSocket {

	/** A connected socket to the named DMZ instance's command port. */
	public static Socket getDmzHostPortSock(String dmz_name) throws IOException {
		Object hosts = Common.System2.get("dmz_host_ports");
		// A dmz_host_ports entry that is not a Properties counts as no instances at all.
		String host_port = hosts instanceof Properties ? ((Properties) hosts).getProperty(dmz_name) : null;
		if (host_port == null)
			throw new IOException("No DMZ instance named " + dmz_name + ".");
		// The split is at the last ":", so a host holding colons keeps them. A value with no ":"
		// makes substring throw rather than connect.
		return new Socket(host_port.substring(0, host_port.lastIndexOf(":")), Integer.parseInt(host_port.substring(host_port.lastIndexOf(":") + 1)));
	}
}
