package com.lanmetia.nq.client;

import com.lanmetia.nq.auth.Credentials;

/**
 * Stand-in for the SMB client engine's user session (absent from this tree): its server and
 * credentials.
 */
public class User {
	private final Server server;
	private final Credentials credentials;

	public User(Server server, Credentials credentials) {
		this.server = server;
		this.credentials = credentials;
	}

	public Server getServer() {
		return server;
	}

	public Credentials getCredentials() {
		return credentials;
	}
}
