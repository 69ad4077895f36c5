/*
 * Drives one user's test session against a web interface over HTTP. The constructor fills in
 * credentials and a client id, and login_call posts the login and records when the session should
 * be renewed. Every other command first calls reconnect, which logs in again once that moment has
 * passed. The shared config Properties carries the credentials, the auth cookie that
 * Utils.httpPostCall stores there on the first login, and the c2f token from the login reply.
 * Per-command requests use a copy from getCommandConfig, so their extra keys stay out of config.
 * login runs the full opening sequence of calls, and close logs out and makes every later
 * reconnect throw.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.HTTPClient;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;

public class UserWebCommands {
	protected Properties config = null;
	protected Properties user_info = null;
	/**
	 * Epoch millis after which reconnect logs in again. A value of 0 means no login yet or logged
	 * out; isLoggedIn reads that as not logged in, and reconnect treats it as expired.
	 */
	long session_timeout = 0;
	/**
	 * Set once by close and never cleared; after that reconnect throws, so no command can run.
	 */
	boolean isClosed = false;

	public UserWebCommands(Properties config) {
		this.config = (Properties) Common.CLONE(config);
		if (config.containsKey("url")) {
			// set user info
			VRL u = new VRL(config.getProperty("url", ""));
			if (!this.config.containsKey("username")) {
				this.config.put("username", u.getUsername());
			}
			if (!this.config.containsKey("password")) {
				this.config.put("password", u.getPassword());
			}
		}
		// A client id is made with Common.makeBoundary(4) only when the caller supplied none, and
		// it is sent as clientid on every login.
		if (!this.config.containsKey("client_id")) {
			this.config.put("client_id", Common.makeBoundary(4));
		}

	}

	public HTTPClient getHttpClient() throws Exception {
		VRL u = new VRL(config.getProperty("url", ""));
		// Only http and https urls get a client; any other protocol returns null.
		if (u.getProtocol().toLowerCase().equals("http") || u.getProtocol().toLowerCase().equals("https")) {
			String http_url = config.getProperty("url", "");
			if (u.getUsername().equals("") && http_url.indexOf(":", 6) < 0) {
				// set url authentication now
				http_url = Common.replace_str(http_url, "://", "://" + config.getProperty("username", "") + ":" + config.getProperty("password", ""));
			}
			HTTPClient http_client = new HTTPClient(http_url, "Test : " + config.getProperty("username", ""), new Vector());
			// The client also gets an explicit login with the same credentials before it is
			// returned.
			http_client.login(config.getProperty("username", ""), config.getProperty("password", ""), "Test : " + config.getProperty("username", ""));
			return http_client;
		}
		return null;
	}

	public String login() throws Exception {
		// login user here.
		login_call();
		// get user name
		String user_name_result = Utils.httpGetCall("WebInterface/function/", "command=getUserName&c2f={c2f}", config);
		try {

			Properties p = Utils.getElements(user_name_result);
			// A username mismatch throws inside this try, so the catch below only logs it and
			// login carries on.
			if (p.containsKey("username") && !config.getProperty("username", "").equals(p.getProperty("username", ""))) {
				throw new Exception("Invalid user! " + user_name_result);
			}
			if (p.containsKey("response")) {
				user_name_result = p.getProperty("response", "");
			}
		} catch (Exception e) {
			Log.msg(e);
		}
		Log.msg("Get Username" + (this instanceof AdminUser ? "(Admin)" : "") + " : " + ucSG("username") + " Result : " + user_name_result);
		getUserInfo();
		// get message form
		Properties command_config = getCommandConfig();
		command_config.put("command_form", "messageForm");
		// Calling reconnect before each request logs in again if the session deadline passed
		// during the earlier calls.
		reconnect();
		String custom_message_form_result = Utils.httpPostCall("WebInterface/function/", "command=getCustomForm&form={command_form}&c2f={c2f}", command_config);
		Log.msg("Get CustomForm : messageForm : " + (this instanceof AdminUser ? "(Admin)" : "") + " : " + ucSG("username") + " Result : " + custom_message_form_result);
		// get common listing as we are at root.
		list("/");
		// get adv upload form
		command_config = getCommandConfig();
		command_config.put("command_form", "commonUploadForm");
		reconnect();
		String common_upload_form_result = Utils.httpPostCall("WebInterface/function/", "command=getCustomForm&form={command_form}&c2f={c2f}", command_config);
		Log.msg("Get CustomForm : commonUploadForm : " + (this instanceof AdminUser ? "(Admin)" : "") + " : " + ucSG("username") + " Result : " + common_upload_form_result);
		command_config = getCommandConfig();
		command_config.put("command_form", "uploadForm");
		reconnect();
		String upload_form_result = Utils.httpPostCall("WebInterface/function/", "command=getCustomForm&form={command_form}&c2f={c2f}", command_config);
		Log.msg("Get CustomForm : uploadForm : " + (this instanceof AdminUser ? "(Admin)" : "") + " : " + ucSG("username") + " Result : " + upload_form_result);
		// A request that gets a non-2xx status throws out of login; otherwise Success! is returned
		// whatever text the forms came back with.
		return "Success!";
	}

	public void getUserInfo() throws Exception {
		reconnect();
		Properties command_config = getCommandConfig();
		command_config.put("command_path", Common.url_encode("/"));
		// get user info
		String user_info_result = Utils.httpPostCall("WebInterface/function/", "command=getUserInfo&path={command_path}&c2f={c2f}", command_config);
		try {
			// On a parse failure user_info keeps its previous value, which is null before the
			// first success, and the raw reply is logged instead.
			user_info = (Properties) Common.readXMLObject(new ByteArrayInputStream(user_info_result.getBytes("UTF8")));
		} catch (Exception e) {
			Log.msg(e);
		}
		if (user_info != null) {
			user_info_result = "Success!";
			config.put("user_info", user_info);
		}
		Log.msg("Get UserInfo" + (this instanceof AdminUser ? "(Admin)" : "") + " : " + ucSG("username") + " Result : " + user_info_result);
	}

	public Properties list(String path) throws Exception {
		reconnect();
		Properties result = new Properties();
		// get common listing.
		Properties command_config = getCommandConfig();
		command_config.put("command_path", Common.url_encode(path));
		// When the reply does not parse, list returns the empty Properties made above and logs the
		// raw reply.
		String get_XML_Listing_result = Utils.httpPostCall("WebInterface/function/", "command=getXMLListing&command_format=JSONOBJ&path={command_path}&c2f={c2f}", command_config);
		try {
			result = (Properties) Common.readXMLObject(new ByteArrayInputStream(get_XML_Listing_result.getBytes("UTF8")));
			get_XML_Listing_result = "Success!";
		} catch (Exception e) {
			Log.msg(e);
		}
		Log.msg("Get XML Listing : " + (this instanceof AdminUser ? "(Admin)" : "") + " : " + ucSG("username") + " Result : " + get_XML_Listing_result);
		return result;
	}

	public Properties stat(String path) throws Exception {
		reconnect();
		Properties command_config = getCommandConfig();
		command_config.put("command_path", Common.url_encode(path));
		String stat_result = Utils.httpPostCall("WebInterface/function/", "command=stat&path={command_path}&format=stat_dmz&c2f={c2f}", command_config);
		try {
			Common.readXMLObject(new ByteArrayInputStream(stat_result.getBytes("UTF8")));
			stat_result = "Success!";
		} catch (Exception e) {
			Log.msg(e);
		}
		Log.msg("Stat : " + (this instanceof AdminUser ? "(Admin)" : "") + " : " + ucSG("username") + " Result : " + stat_result);
		return new Properties();
	}

	public void login_call() throws Exception {
		// Uses the shared config directly, so on the first call httpPostCall requires the auth
		// cookie in the reply and stores it there. A reply without the cookie throws out of this
		// method.
		String login_result = Utils.httpPostCall("WebInterface/function/", "command=login&username={username}&password={password}&clientid={client_id}", config);
		// Only an XML reply is parsed; any other text is logged as it came.
		if (login_result.indexOf("<?xml version=") >= 0) {
			try {
				Properties p = Utils.getElements(login_result);
				if (p.containsKey("response")) {
					login_result = p.getProperty("response", "");
				}
				if (p.containsKey("message")) {
					login_result += " Message : " + p.getProperty("message", "");
				}
				if (p.containsKey("c2f")) {
					// Kept in config so the {c2f} placeholders of later requests, built from
					// config or from getCommandConfig copies, can carry it.
					ucPUT("c2f", p.getProperty("c2f", ""));
				}
				// A failure reply is thrown and caught just below, so it is only logged and the
				// method goes on to ask for the timeout.
				if (login_result.indexOf("failure") >= 0) {
					throw new Exception(login_result);
				}
			} catch (Exception e) {
				Log.msg(e);
			}
		}
		Log.msg("Login : " + (this instanceof AdminUser ? "(Admin)" : "") + " : " + ucSG("username") + " Result : " + login_result);
		// get session timeout
		String get_session_timeout_result = Utils.httpGetCall("WebInterface/function/", "command=getSessionTimeout&c2f={c2f}", config);
		try {
			Properties ps = Utils.getElements(get_session_timeout_result);
			if (ps.containsKey("response")) {
				get_session_timeout_result = ps.getProperty("response", "");
			}
			if (get_session_timeout_result.indexOf("failure") >= 0) {
				throw new Exception(get_session_timeout_result);
			}
		} catch (Exception e) {
			Log.msg(e);
		}
		// set session timeout time.
		session_timeout = (System.currentTimeMillis() + ((Integer.parseInt(get_session_timeout_result) - 30) * 1000));
		Log.msg("Get Session timeout : " + (this instanceof AdminUser ? "(Admin)" : "") + " : " + ucSG("username") + " Result : " + get_session_timeout_result);
	}

	public boolean isLoggedIn() {
		if (session_timeout > 0) {
			return true;
		}
		return false;
	}

	protected void reconnect() throws Exception {
		if (isClosed) {
			throw new Exception("User is already closed.");
		}
		// A session_timeout of 0 is always in the past, so the first command after construction or
		// logout logs in.
		if (System.currentTimeMillis() >= session_timeout) {
			// login user here.
			login_call();
		}
	}

	public void logout_call() throws Exception {
		// The auth cookie and c2f stay in config, so the next login sends them again.
		String login_result = Utils.httpPostCall("WebInterface/function/", "command=logout", config);
		if (login_result.indexOf("<?xml version=") >= 0) {
			try {
				Properties p = Utils.getElements(login_result);
				if (p.containsKey("response")) {
					login_result = p.getProperty("response", "");
				}
				if (p.containsKey("message")) {
					login_result += " Message : " + p.getProperty("message", "");
				}
				if (login_result.indexOf("failure") >= 0) {
					throw new Exception(login_result);
				}
			} catch (Exception e) {
				Log.msg(e);
			}
		}

		// Cleared even when logout failed, so the next reconnect logs in anew.
		session_timeout = 0;

	}

	public String ucSG(String data) {
		return config.getProperty(data, "");
	}

	public void ucPUT(String key, Object val) {
		config.put(key, val);
	}

	public String uiSG(String data) {
		// Only usable after getUserInfo has parsed a reply; until then user_info is null.
		return user_info.getProperty(data, "");
	}

	public void uiPUT(String key, Object val) {
		user_info.put(key, val);
	}

	public void close() {
		if (!isClosed) {
			// The flag is set first, so any reconnect after this point throws.
			isClosed = true;
			try {
				// Logout runs before config is dropped because it needs the url and cookie stored
				// there.
				logout_call();
			} catch (Exception e) {
				Log.msg(e);
			}
			if (config != null) {
				config = null;
			}
			if (user_info != null) {
				user_info = null;
			}
		}
	}

	/**
	 * Copies only the six connection keys, leaving keys such as command_path or user_info behind.
	 * For example, a config with url, username and c2f gives a copy holding just those three. A
	 * cookie that httpPostCall stores into the copy is not written back.
	 */
	public Properties getCommandConfig() {
		Properties p = new Properties();
		if (config.containsKey("url")) {
			p.put("url", config.getProperty("url", ""));
		}
		if (config.containsKey("username")) {
			p.put("username", config.getProperty("username", ""));
		}
		if (config.containsKey("password")) {
			p.put("password", config.getProperty("password", ""));
		}
		if (config.containsKey("client_id")) {
			p.put("client_id", config.getProperty("client_id", ""));
		}
		if (config.containsKey("crushAuth")) {
			p.put("crushAuth", config.getProperty("crushAuth", ""));
		}
		if (config.containsKey("c2f")) {
			p.put("c2f", config.getProperty("c2f", ""));
		}
		return p;
	}

}
