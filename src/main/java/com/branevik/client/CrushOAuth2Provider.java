package com.branevik.client;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * The security provider that gives the mail stores the SASL mechanism XOAUTH2 (added with
 * Security.addProvider before an IMAP or POP3 login with mail.*.sasl.mechanisms=XOAUTH2). The
 * client sends "user=" + user + "\1auth=Bearer " + token + "\1\1" as its first response. The token
 * is the property mail.sasl.mechanisms.oauth2.oauthToken of the mail session, or else the password
 * the store logs in with; the user is the store's user name.
 */
public class CrushOAuth2Provider extends Provider {

	public CrushOAuth2Provider() {
		super("CrushOAuth2Provider", "1.0", "SASL XOAUTH2 client");
		put("SaslClientFactory.XOAUTH2", Factory.class.getName());
	}

	public static class Factory implements SaslClientFactory {

		public SaslClient createSaslClient(String[] mechanisms, String authorization_id, String protocol, String server_name, Map<String, ?> props, CallbackHandler handler) throws SaslException {
			for (int x = 0; x < mechanisms.length; x++)
				if (mechanisms[x].equals("XOAUTH2"))
					return new Client(props == null ? null : (String) props.get("mail.sasl.mechanisms.oauth2.oauthToken"), handler);
			return null;
		}

		public String[] getMechanismNames(Map<String, ?> props) {
			return new String[] { "XOAUTH2" };
		}
	}

	static class Client implements SaslClient {
		String token;
		CallbackHandler handler;
		boolean complete = false;

		Client(String token, CallbackHandler handler) {
			this.token = token;
			this.handler = handler;
		}

		public String getMechanismName() {
			return "XOAUTH2";
		}

		public boolean hasInitialResponse() {
			return true;
		}

		/** The first call answers with user and token; a later challenge is the server's error, answered empty so it can end the exchange. */
		public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
			if (complete)
				return new byte[0];
			NameCallback name = new NameCallback("user");
			PasswordCallback password = new PasswordCallback("token", false);
			try {
				handler.handle(new Callback[] { name, password });
			} catch (Exception e) {
				throw new SaslException("XOAUTH2: no user name", e);
			}
			String bearer = token != null && !token.equals("") ? token : password.getPassword() == null ? "" : new String(password.getPassword());
			complete = true;
			return ("user=" + name.getName() + "\u0001auth=Bearer " + bearer + "\u0001\u0001").getBytes(StandardCharsets.UTF_8);
		}

		public boolean isComplete() {
			return complete;
		}

		public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
			throw new IllegalStateException("XOAUTH2 has no security layer");
		}

		public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
			throw new IllegalStateException("XOAUTH2 has no security layer");
		}

		public Object getNegotiatedProperty(String name) {
			return null;
		}

		public void dispose() {
		}
	}
}
