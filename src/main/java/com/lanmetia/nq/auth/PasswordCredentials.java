/*
 * Immutable holder of a user name, password and domain used for logon. Any of the three may be
 * null, since the constructor does not check them.
 */
package com.lanmetia.nq.auth;

/**
 * A user name, password and domain.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class PasswordCredentials extends Credentials {
	private final String user;
	private final String password;
	private final String domain;

	public PasswordCredentials(String user, String password, String domain) {
		this.user = user;
		this.password = password;
		this.domain = domain;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		// The password is left out so that logging this object does not show it.
		return "PasswordCredentials [user=" + user + ", domain=" + domain + "]";
	}
}
