package branevik.server.daemon;

import branevik.server.ServerStatus;

import java.util.Properties;

/**
 * Stand-in for the file-transfer server's DMZ link (a host program that is not here): the
 * instances of the server running in a DMZ that this one is connected to, the host's settings
 * "dmz_instances" (ServerStatus; SharedSessionReplicated runs their jobs here). Only the members
 * the tasks call.
 */
public class DMZServerCommon {
	/** The connected DMZ instances by name (to their command port's host:port). */
	public static Properties dmzInstanceNames = (Properties) ServerStatus.server_settings.get("dmz_instances");
}
