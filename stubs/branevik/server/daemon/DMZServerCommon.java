package branevik.server.daemon;

import java.util.Properties;

/**
 * Stand-in for the file-transfer server's DMZ link (a host program that is not here): the
 * instances of the server running in a DMZ that this one is connected to (none until the host
 * adds them; SharedSessionReplicated runs their jobs here). Only the members the tasks call.
 */
public class DMZServerCommon {
	/** The connected DMZ instances by name. */
	public static Properties dmzInstanceNames = new Properties();
}
