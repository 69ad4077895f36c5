/*
 * Performs a Kerberos password logon of user@realm through a JAAS LoginContext. Each call builds
 * its own configuration and callback handler, both bound to that principal. The resulting Subject,
 * which holds the tickets, is wrapped in a RealmContext. The single instance keeps no state
 * between calls.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Kerberos logons to realms, done by the JDK's Krb5LoginModule; the KDC of the realm comes from
 * the JDK's Kerberos configuration.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class RealmManager {

	/**
	 * One shared instance; it has no fields, so concurrent calls share nothing.
	 */
	private static final RealmManager INSTANCE = new RealmManager();

	/**
	 * A user's logon to one realm: the Subject holding the TGT.
	 */
	public static class RealmContext {
		/**
		 * Subject filled in by the login module on success.
		 */
		private final Subject subject;

		RealmContext(Subject subject) {
			this.subject = subject;
		}

		public Subject getSubject() {
			return subject;
		}
	}

	private RealmManager() {
	}

	public static RealmManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Logs user@realm on with the password.
	 *
	 * @throws NqException -18 when the KDC refuses the logon
	 */
	public RealmContext getRealmContext(String user, String password, String realm, MountParams mountParams)
			throws NqException {
		TraceLog.get().enter("user@realm=", user + "@" + realm, 700);
		// The principal is simply user and realm joined with "@", so a user that already contains
		// "@" is not split.
		final String principal = user + "@" + realm;
		// The entry is the same whatever application name is asked for, so the "nq" name below
		// needs no external JAAS file.
		Configuration configuration = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				Map<String, String> options = new HashMap<>();
				// refreshKrb5Config reloads the Kerberos configuration on each logon, and storeKey
				// keeps the long-term key in the Subject.
				options.put("refreshKrb5Config", "true");
				options.put("storeKey", "true");
				options.put("principal", principal);
				return new AppConfigurationEntry[] { new AppConfigurationEntry(
						"com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};
		try {
			// The handler answers the name prompt with the principal and the password prompt with
			// the password. Any other callback makes the login fail.
			LoginContext loginContext = new LoginContext("nq", new Subject(), callbacks -> {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback) {
						((NameCallback) callback).setName(principal);
					} else if (callback instanceof PasswordCallback) {
						((PasswordCallback) callback).setPassword(null == password ? new char[0] : password.toCharArray());
					} else {
						throw new UnsupportedCallbackException(callback);
					}
				}
			}, configuration);
			loginContext.login();
			// The enter and exit traces at level 700 are paired on both the success and the
			// failure path.
			TraceLog.get().exit(700);
			return new RealmContext(loginContext.getSubject());
		} catch (LoginException e) {
			TraceLog.get().exit(e, 700);
			// Every LoginException, not only a refusal by the KDC, is reported as code -18.
			throw new NqException("Kerberos logon of " + principal + " failed: " + e.getMessage(), e, -18);
		}
	}
}
