package com.lanmetia.nq.client;

/**
 * Stand-in for the SMB client engine's mount object (absent from this tree): a server and share
 * name.
 */
public class Mount {
	private final Server server;
	private final String shareName;

	public Mount(Server server, String shareName) {
		this.server = server;
		this.shareName = shareName;
	}

	public Server getServer() {
		return server;
	}

	public String getShareName() {
		return shareName;
	}
}
