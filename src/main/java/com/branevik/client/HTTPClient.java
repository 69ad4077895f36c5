package com.branevik.client;

import java.io.InputStream;
import java.util.Vector;

/**
 * The client for the file-transfer server's own web protocol (http:// and https:// urls of its
 * web interface). login posts the web interface's login command to WebInterface/function/ and
 * keeps the session cookie and the c2f token the server answers with.
 */
public class HTTPClient extends GenericClient {

	public HTTPClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url.endsWith("/") ? url : url + "/";
		config.put("protocol", new VRL(url).getProtocol().toLowerCase());
	}

	public String login2(String username, String password, String clientid) throws Exception {
		super.login2(username, password, clientid);
		VRL u = new VRL(Common.getBaseUrl(url, false) + "WebInterface/function/");
		URLConnection urlc = URLConnection.openConnection(u, config);
		try {
			urlc.setRequestMethod("POST");
			urlc.setDoOutput(true);
			urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String body = "command=login&username=" + Common.url_encode(username) + "&password=" + Common.url_encode(password) + "&clientid=" + Common.url_encode(clientid == null ? "" : clientid);
			urlc.getOutputStream().write(body.getBytes("UTF8"));
			int code = urlc.getResponseCode();
			InputStream in = urlc.getInputStream();
			String result = Common.consumeResponse(in);
			String auth = urlc.getCookie("CrushAuth");
			if (code < 200 || code > 299 || auth == null || result.indexOf("<response>success</response>") < 0)
				throw new Exception("Login failed: " + code + " " + urlc.getResponseMessage() + " " + result);
			config.put("crushAuth", auth);
			int c2f = result.indexOf("<c2f>");
			if (c2f >= 0)
				config.put("c2f", result.substring(c2f + 5, result.indexOf("</c2f>", c2f)));
			log("Logged in to " + new VRL(url).safe() + " as " + username);
			return result;
		} finally {
			urlc.disconnect();
		}
	}
}
