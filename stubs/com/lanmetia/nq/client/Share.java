package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SMB client engine's share object (absent from this tree): its user and open
 * files, and the share list entry type.
 */
public class Share {
	public Map<byte[], File> files = new ConcurrentHashMap<>();
	private final User user;

	public Share(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public static void disconnectShareInternally(Mount mount, Server server, Share share) throws NqException {
		throw new NqException("No SMB engine in this build", -22);
	}

	/** One entry of a server's share list. */
	public static class Info {
		public String name;
		public int type;
		public String comment;
	}
}
