/*
 * Obtains, caches, decodes and revokes OAuth 2.0 and OpenID Connect tokens over HTTP, and reads
 * user and group claims from identity providers and from cloud instance metadata services. Most
 * request methods follow one pattern: build connection options with getHttpConfig, open a
 * URLConnection on a VRL, write a form body or set bearer headers, read the reply with
 * Common.consumeResponse, close and disconnect in finally, then flatten the JSON reply into a
 * Properties of string values. State is shared through static maps: Common.oauth_access_tokens
 * caches issued access tokens, Common.refresh_tokens maps a configured refresh token to its latest
 * replacement, opnid_config_cache holds discovery documents for ten minutes, and Common.System2
 * holds cloud VM probe results for one minute. The VM token loaders call assertCloudVm first, so a
 * host without a reachable metadata service fails before any token request.
 */
package com.branevik.security.auth;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.JobBroker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SecurityTokenService {
	/**
	 * Keyed by discovery URL; each value is a Properties holding "start" (fetch time in ms, as
	 * text) and "config" (the flattened discovery document). Written only by
	 * get_open_id_configuration.
	 */
	public static Properties opnid_config_cache = new Properties();

	/**
	 * Returns true only when the token has a non-empty access_token, numeric start and lifetime
	 * values, and more than 300 seconds of its lifetime left. A null token, a missing field or a
	 * value with any non-digit character returns false.
	 */
	public static boolean tokenCacheStillValid(Properties acces_token) {
		if (acces_token == null)
			return false;
		if (acces_token.getProperty("access_token", "").equals(""))
			return false;

		// The start is read from "time" (set by the refresh and VM loaders) or, when that is
		// absent, from "token_start" (set by the client credential grant), so one check serves
		// both caches.
		String start = acces_token.getProperty("time", acces_token.getProperty("token_start", "")).trim();
		String expires_in = acces_token.getProperty("expires_in", "").trim();
		if (!start.matches("[0-9]+") || !expires_in.matches("[0-9]+"))
			return false;
		// Example: expires_in 3600 gives a window of (3600 - 300) * 1000 = 3,300,000 ms, so a
		// token stored at time T is reused until T plus 55 minutes. An expires_in of 300 or less
		// makes the window zero or negative, so such a token is never reused.
		return System.currentTimeMillis() - Long.parseLong(start) < (Long.parseLong(expires_in) - 300) * 1000;
	}

	/**
	 * Exchanges a refresh token for a new access token at oauth_url and returns access_token,
	 * expires_in and time, plus refresh_token, scope and token_type when the reply has them. With
	 * cache=true a still-valid earlier result is returned without any request. A non-2xx reply
	 * throws an IOException carrying the response body.
	 */
	public static Properties oauth_renew_tokens(Properties config) throws Exception {
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		String refresh_token = config.getProperty("refresh_token", "");
		String client_id = config.getProperty("client_id", "");
		String client_secret = config.getProperty("client_secret", "");
		String oauth_url = config.getProperty("oauth_url", "");
		boolean cache = config.getProperty("cache", "").equals("true");

		// The cache key joins client id, secret and the configured refresh token with "~", so an
		// entry stored for one secret or refresh token is never returned for another. An expired
		// entry is removed so that the request below can replace it.
		if (cache && Common.oauth_access_tokens.containsKey(client_id + "~" + client_secret + "~" + refresh_token)) {
			Properties acces_token = (Properties) Common.oauth_access_tokens.get(client_id + "~" + client_secret + "~" + refresh_token);
			if (tokenCacheStillValid(acces_token))
				return acces_token;
			Common.oauth_access_tokens.remove(client_id + "~" + client_secret + "~" + refresh_token);
		}
		// When an earlier renewal got a rotated refresh token, Common.refresh_tokens maps the
		// configured token to the newer one, and the newer one is what gets posted. The cache key
		// above keeps using the configured token, so cached entries stay reachable after rotation.
		String last_refresh_token = refresh_token;
		if (Common.refresh_tokens != null && Common.refresh_tokens.containsKey(refresh_token)) {
			last_refresh_token = Common.refresh_tokens.getProperty(refresh_token, refresh_token);
			String log_info = "OAuth renew token : Found previous refresh token.";
			if (debug)
				SecurityTokenService.log(log_info);
			else
				Common.log("SERVER", 2, log_info);
		}
		String full_form = "";
		// A client id containing "~google_jwt~" selects the JWT bearer grant: the refresh_token
		// setting then holds a service account JSON document, the first "~" segment of the client
		// id is the user and the third is the scope. Example: "u~google_jwt~s" gives user "u" and
		// scope "s"; with fewer than three segments the split index throws.
		if (client_id.contains("~google_jwt~")) {
			String assertion = SecurityTokenService.getGoogleJwtAssertion(refresh_token, client_id.split("~")[0], client_id.split("~")[2]);
			full_form += "&assertion=" + assertion;
			full_form += "&grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer";
		} else if (!config.getProperty("request_body", "").trim().equals("")) {
			full_form = config.getProperty("request_body", "");
		} else {
			// Default refresh grant: every value is url-encoded, and the last known refresh token
			// is sent rather than the configured one.
			full_form = "client_id=" + Common.url_encode(client_id);
			full_form += "&client_secret=" + Common.url_encode(client_secret);
			full_form += "&refresh_token=" + Common.url_encode(last_refresh_token);
			full_form += "&grant_type=refresh_token";
		}
		VRL vrl = new VRL(oauth_url);
		String log_info = "OAuth Renew Token: Client id: " + client_id + " OAuth URL: " + vrl.safe();
		if (debug)
			SecurityTokenService.log(log_info);
		else
			Common.log("SERVER", 2, log_info);

		// timeout and use_dmz are passed on only when non-blank; see getHttpConfig.
		Properties http_config = SecurityTokenService.getHttpConfig(debug, log, config.getProperty("timeout", ""), config.getProperty("use_dmz", ""));

		URLConnection urlc = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			urlc = URLConnection.openConnection(vrl, http_config);
			urlc.setDoOutput(true);
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body is written and the stream closed before the status is read; out is then set
			// to null so finally does not close it a second time.
			out = urlc.getOutputStream();
			out.write(full_form.getBytes("UTF8"));
			out.close();
			out = null;
			int code = urlc.getResponseCode();
			in = urlc.getInputStream();
			// The body is consumed before the status check so that it can become the exception
			// message below. In debug mode the connection's HTTP trace is printed and cleared by
			// log(Vector).
			String result = Common.consumeResponse(in);
			if (debug)
				log(log);
			if (code < 200 || code > 299)
				throw new IOException(result);
			// Only the key names of the reply are logged, never the token values. The body is
			// parsed again for each field read below; with json-simple a non-JSON body parses to
			// null and fails here with a NullPointerException, and a JSON array fails the cast.
			log_info = "OAuth response keys: " + ((JSONObject) JSONValue.parse(result)).keySet();
			if (debug)
				SecurityTokenService.log(log_info);
			else
				Common.log("SERVER", 2, log_info);
			String access_token = "";
			// Values are turned into text by string concatenation, so a numeric expires_in of 3600
			// becomes "3600".
			if (((JSONObject) JSONValue.parse(result)).get("access_token") != null)
				access_token = "" + ((JSONObject) JSONValue.parse(result)).get("access_token");

			String expire_in = "";
			if (((JSONObject) JSONValue.parse(result)).get("expires_in") != null)
				expire_in = "" + ((JSONObject) JSONValue.parse(result)).get("expires_in");

			String refresh = "";
			// A refresh_token in the reply means the server issued a new one; the cast to String
			// throws if that value is not a string.
			if (((JSONObject) JSONValue.parse(result)).get("refresh_token") != null) {
				refresh = (String) ((JSONObject) JSONValue.parse(result)).get("refresh_token");
				log_info = "OAuth renew token : Got refresh token.";
				if (debug)
					SecurityTokenService.log(log_info);
				else
					Common.log("SERVER", 2, log_info);

				// The task bridge is created on first use by reflection through the common class
				// loader and kept in JobBroker.task_bridge for later calls.
				if (JobBroker.task_bridge == null) {
					Constructor cons = Common.common_classLoader.loadClass("branevik.handlers.TaskBridge").getConstructor(new Class[] {});
					JobBroker.task_bridge = cons.newInstance(new Object[] {});
				}

				// updateRefreshToken receives the configured token, the new one and "true". A
				// failure there is only logged, so the caller still gets the new access token even
				// when the stored refresh token was not updated.
				try {
					JobBroker.task_bridge.getClass().getDeclaredMethod("updateRefreshToken", new Class[] { String.class, String.class, String.class }).invoke(JobBroker.task_bridge, new Object[] { refresh_token, refresh, "true" });
				} catch (Exception e) {
					if (debug)
						SecurityTokenService.log(e);
					else
						Common.log("SERVER", 2, e);
				}
			}
			Properties p = new Properties();
			// A trailing comma is stripped from expires_in, and an empty value defaults to 3600
			// seconds, so tokenCacheStillValid always finds a numeric lifetime unless the reply
			// held some other text.
			if (expire_in.endsWith(","))
				expire_in = expire_in.substring(0, expire_in.length() - 1);

			p.put("access_token", access_token);
			if (!refresh.equals(""))
				p.put("refresh_token", refresh);

			if (expire_in.endsWith(","))
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			if (expire_in.equals(""))
				expire_in = "3600";

			if (((JSONObject) JSONValue.parse(result)).get("scope") != null)
				p.put("scope", "" + ((JSONObject) JSONValue.parse(result)).get("scope"));

			if (((JSONObject) JSONValue.parse(result)).get("token_type") != null)
				p.put("token_type", "" + ((JSONObject) JSONValue.parse(result)).get("token_type"));

			p.put("expires_in", expire_in);
			// time records when the token was received; tokenCacheStillValid measures the
			// remaining lifetime from it.
			p.put("time", "" + System.currentTimeMillis());
			// Only a reply with a non-empty access token is cached; one without it is returned to
			// the caller but never reused.
			if (cache && !access_token.equals("")) {
				Common.oauth_access_tokens.put(client_id + "~" + client_secret + "~" + refresh_token, p);
			}
			return p;
		} finally {
			// Each close and the disconnect swallow their own errors, so a close failure does not
			// replace an exception already thrown by the request.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Decodes the payload of a JWT id token, checks that client_id appears in its aud claim and
	 * then has JwtSecurityHelper verify the signature. On success the result's "info" entry holds
	 * the claims as trimmed strings; on any failure the exception is logged and the result holds
	 * only "error". It never throws.
	 */
	public static Properties validate_id_token(Properties config) {
		String key_location = config.getProperty("key_location", "");
		String client_id = config.getProperty("client_id", "");
		String id_token = config.getProperty("id_token", "");
		boolean debug = config.getProperty("debug", "").equals("true");
		Properties p = new Properties();
		try {
			// The payload is the second dot-separated part, decoded as base64url; a token without
			// a dot throws here and ends in the error result.
			String payload_b64 = id_token.split("\\.")[1];
			byte[] decoded_bytes = Base64.getUrlDecoder().decode(payload_b64);
			String data = new String(decoded_bytes, "UTF-8");
			// A closing brace is appended when missing, so a payload cut short before its final
			// "}" can still parse.
			if (data.endsWith("}") == false) {
				data += "}";
			}
			JSONObject obj_a = (JSONObject) JSONValue.parse(data);
			String log_info = "Id Token keys: " + obj_a.keySet();
			if (debug)
				SecurityTokenService.log(log_info);
			else
				Common.log("SERVER", 2, log_info);
			Object[] ac = obj_a.entrySet().toArray();
			Properties pa = new Properties();
			for (int x = 0; x < ac.length; x++) {
				// The key is the entry's text before its first "=", so an entry printed as
				// "sub=123" yields the key "sub".
				String key = ac[x].toString().split("=")[0];
				// An emails array is reduced to its first element, stored as "email"; an empty
				// array throws and produces the error result.
				if (key.equals("emails")) {
					JSONArray ja = (JSONArray) obj_a.get(key);
					String email = (String) ja.get(0);
					pa.put("email", email);
				} else {
					pa.put(key.trim(), ("" + obj_a.get(key)).trim());
				}
			}
			// The audience check runs before the signature check and is given the raw aud value
			// and the trimmed client id.
			if (JwtSecurityHelper.audienceContains(obj_a.get("aud"), client_id.trim()) == false) {
				throw new Exception("Error: Invalid id token! Client id (" + client_id.trim() + ") not found in audience (aud): " + pa.getProperty("aud", ""));
			}
			Properties openid_config = new Properties();
			// openid_config is stored as an object, so it is read with get rather than
			// getProperty; when absent an empty Properties is passed on.
			if (config.get("openid_config") != null) {
				openid_config = (Properties) config.get("openid_config");
			}

			// If validateTokenSignature throws, the catch below returns the error result and no
			// "info" entry.
			JwtSecurityHelper.validateTokenSignature(id_token, key_location, client_id, pa, debug, openid_config);
			p.put("info", pa);
			return p;

		} catch (Exception e) {
			if (debug)
				SecurityTokenService.log(e);
			else
				Common.log("SERVER", 2, e);
			p.put("error", "" + e);
		}
		return p;
	}

	/**
	 * Loads an OpenID discovery document from openid_config_url and returns its top-level members
	 * as trimmed strings. HTTP and HTTPS URLs are fetched with GET; any other VRL scheme is read
	 * as a file through a GenericClient. A cached copy younger than ten minutes is returned
	 * through Common.CLONE without a fetch; an empty or memberless document throws.
	 */
	public static Properties get_open_id_configuration(Properties config) throws Exception {
		String openid_config_url = config.getProperty("openid_config_url", "");
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		if (opnid_config_cache.containsKey(openid_config_url)) {
			Properties openid_config = (Properties) opnid_config_cache.get(openid_config_url);
			// 60 * 10 * 1000 = 600,000 ms, so an entry older than ten minutes is fetched again and
			// then overwritten.
			if (System.currentTimeMillis() - Long.parseLong(openid_config.getProperty("start")) < 60 * 10 * 1000) {
				return (Properties) Common.CLONE(openid_config.get("config"));
			}
		}

		String openid_config = "";
		Properties info = new Properties();
		VRL vrl = new VRL(openid_config_url);
		if (vrl.getProtocol().equalsIgnoreCase("HTTPS") || vrl.getProtocol().equalsIgnoreCase("HTTP")) {
			// use_dmz starts as "false" and becomes "(current_server)" whenever the server runs in
			// DMZ mode.
			String use_dmz = "false";
			if (Common.dmz_mode && use_dmz.equals("false"))
				use_dmz = "(current_server)";

			Properties http_config = new Properties();
			http_config.put("use_dmz", use_dmz);
			http_config.put("acceptAnyCert", "false");
			
			if(debug) {
				http_config.put("http_log", log);
				http_config.put("http_log_header", "CrushOIDC:");
			}
			
			URLConnection urlc = null;
			InputStream in = null;
			try {
				urlc = URLConnection.openConnection(vrl, http_config);
				urlc.setRequestMethod("GET");
				urlc.setRequestProperty("Accept", "application/json");
				// The status code is read but not compared; an error reply is rejected later only
				// if its body is empty or not a JSON object.
				urlc.getResponseCode();
				in = urlc.getInputStream();
				String result = Common.consumeResponse(in);
				openid_config = result;
				if(debug)
					log(log);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (urlc != null) {
					try {
						urlc.disconnect();
					} catch (Exception e) {
					}
				}
			}
		} else {
			// Other schemes go through the file client for the VRL's base URL, logging in with the
			// user name and password held in the VRL.
			GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "", log);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (vrl.getConfig().size() > 0)
					c.setConfigObj(vrl.getConfig());
				c.login(vrl.getUsername(), vrl.getPassword(), "");
				Properties item = c.stat(vrl.getPath());
				if (item == null) {
					throw new Exception("Error: File not found! Verify the file path or ensure the file exists. VRL: " + vrl.safe());
				}
				// Files larger than 2,097,152 bytes (2 MB) are refused before download, based on
				// the size reported by stat.
				long fileSize = Long.parseLong(item.getProperty("size"));
				if (fileSize > 2097152L) {
					throw new Exception("Error: Open Id: Invalid file size! Maximum allowed size is 2 MB. File:" + vrl.safe());
				}

				// The whole file is copied into memory and decoded as UTF-8.
				Common.streamCopier(c.download(vrl.getPath(), 0L, -1L, true), baos, false, true, true);
				openid_config = baos.toString("UTF-8");
			} catch (Exception e) {
				if (debug) {
					SecurityTokenService.log(e);
					SecurityTokenService.log(log);
				}
				// The exception is logged in debug mode and rethrown; finally logs the client out
				// on both paths.
				throw e;
			} finally {
				if (c != null)
					c.logout();
			}
		}
		if (debug)
			log(log);
		// Only top-level members are kept; nested objects and arrays become their JSON text
		// through string concatenation. An empty object leads to the same exception as an empty
		// body, and nothing is cached then.
		if (openid_config != null && !openid_config.equals("")) {
			JSONObject jo = (JSONObject) JSONValue.parse(openid_config);
			Object[] a = jo.entrySet().toArray();
			for (int i = 0; i < a.length; i++) {
				String key = a[i].toString().split("=")[0];
				info.put(key.trim(), ("" + jo.get(key)).trim());
			}
			if (info.size() > 0) {
				Properties p = new Properties();
				p.put("start", "" + System.currentTimeMillis());
				p.put("config", info);
				// The caller receives the same info object that is put in the cache, while later
				// cache hits go through Common.CLONE.
				opnid_config_cache.put(openid_config_url, p);
				return info;
			} else {
				throw new Exception("Error: Could not load open id configuration!");
			}
		} else {
			throw new Exception("Error: Could not load open id configuration!");
		}
	}

	/**
	 * Collects a Microsoft Graph profile for the access token: the /me fields, the claims decoded
	 * from the token itself, and the user's group names and ids. Only the profile request has to
	 * succeed; a token that cannot be decoded or a failed group lookup is logged and leaves those
	 * entries out.
	 */
	public static Properties get_ms_user_info(Properties config) throws Exception {
		String access_token = config.getProperty("access_token", "");
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		
		Properties http_config = SecurityTokenService.getHttpConfig(debug, log);

		URLConnection urlc = null;
		InputStream in = null;
		String result = "";
		try {
			urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/me"), http_config);
			urlc.setDoOutput(false);
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Authorization", "Bearer " + access_token);
			urlc.setRequestProperty("Accept", "application/json");
			urlc.setRequestProperty("Content-Type", "application/json");
			urlc.setRemoveDoubleEncoding(true);
			int code = urlc.getResponseCode();
			in = urlc.getInputStream();
			result = Common.consumeResponse(in);
			if(debug)
				log(log);
			// A non-2xx reply is logged at level 1 and thrown with the body as message, so the
			// caller gets no partial profile.
			if (code < 200 || code > 299) {
				if (debug)
					SecurityTokenService.log(result);
				else
					Common.log("SERVER", 1, result);
				throw new Exception(result);
			}

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		// Profile fields are stored under their own names as trimmed text; nested objects and
		// arrays become JSON text.
		JSONObject obj = (JSONObject) JSONValue.parse(result);
		Object[] a = obj.entrySet().toArray();
		String log_info = "Microsoft User Info keys: " + obj.keySet();
		if (debug)
			SecurityTokenService.log(log_info);
		else
			Common.log("SERVER", 2, log_info);

		Properties p = new Properties();
		for (int i = 0; i < a.length; i++) {
			String key = a[i].toString().split("=")[0];
			p.put(key.trim(), ("" + obj.get(key)).trim());
		}
		// Only a three-part token is decoded; an opaque token skips claim extraction and keeps the
		// profile and group data.
		if(access_token.split("\\.").length==3) {
			try {
				String access_payload = access_token.split("\\.")[1];
				byte[] decoded_bytes = Base64.getUrlDecoder().decode(access_payload);
				String data = new String(decoded_bytes, "UTF-8");
				if (data.endsWith("}") == false) {
					data += "}";
				}
				JSONObject obj_a = (JSONObject) JSONValue.parse(data);
				if (obj_a != null) {
					log_info = "Microsoft User Info Access token keys: " + obj_a.keySet();
					if (debug)
						SecurityTokenService.log(log_info);
					else
						Common.log("SERVER", 2, log_info);
					
					Object[] ac = obj_a.entrySet().toArray();
					Properties pa = new Properties();
					for (int i = 0; i < ac.length; i++) {
						String key = ac[i].toString().split("=")[0];
						if (obj_a.get(key) instanceof JSONArray) {
							StringBuilder array_value = new StringBuilder();
							JSONArray ja = (JSONArray) obj_a.get(key);
							for(int xx=0;xx< ja.size();xx++) {
								String ja_value = (ja.get(xx)).toString();
								array_value.append(ja_value + (xx!=ja.size()-1?",":""));
							}
							p.put("access_token_" + key, array_value.toString());
						}
						// Claims are stored under access_token_<key>, so a claim named id becomes
						// access_token_id and does not replace the profile's own id field.
						p.put("access_token_" + key.trim(), ("" + obj_a.get(key)).trim());
					}
				}
			} catch (Exception e) {
				if(debug)
					SecurityTokenService.log(e);
				else
					Common.log("SERVER", 2, e);
			}
		}
		try {
			// Memberships are paged: each reply's @odata.nextLink becomes the next URL, for at
			// most 10 pages of up to 200 entries, that is at most 2,000 memberships.
			String url = "https://graph.microsoft.com/v1.0/me/memberOf?$top=200";
			String groups = "";
			String group_ids = "";
			for (int x = 0; x < 10; x++) {
				// The trace vector is cleared and a fresh config built for each page, so the debug
				// output shows only that page's request.
				log.clear();
				http_config = SecurityTokenService.getHttpConfig(debug, log);
				URLConnection urlc2 = null;
				InputStream in2 = null;
				String result2 = "";
				int code2 = 0;
				try {
					urlc2 = URLConnection.openConnection(new VRL(url), http_config);
					urlc2.setDoOutput(false);
					urlc2.setRequestMethod("GET");
					urlc2.setRequestProperty("Authorization", "Bearer " + access_token);
					urlc2.setRequestProperty("Accept", "application/json");
					urlc2.setRequestProperty("Content-Type", "application/json");
					urlc2.setRemoveDoubleEncoding(true);
					code2 = urlc2.getResponseCode();
					in2 = urlc2.getInputStream();
					result2 = Common.consumeResponse(in2);
					if(debug)
						log(log);
				} finally {
					if (in2 != null) {
						try {
							in2.close();
						} catch (Exception e) {
						}
					}
					if (urlc2 != null) {
						try {
							urlc2.disconnect();
						} catch (Exception e) {
						}
					}
				}

				// A failed page throws out of the loop; the catch below logs it, and none of the
				// group keys are set, not even for pages already read.
				if (code2 < 200 || code2 > 299)
					throw new Exception(result2);

				Object obj_g = ((JSONObject) JSONValue.parse(result2)).get("value");
				if (obj_g != null && obj_g instanceof JSONArray) {
					JSONArray ja = (JSONArray) obj_g;
					for (int xx = 0; xx < ja.size(); xx++) {
						JSONObject value = (JSONObject) ja.get(xx);
						log_info = "get_ms_user_info:JSONObject Value1:" + value;
						if (debug)
							SecurityTokenService.log(log_info);
						else
							Common.log("SERVER", 2, log_info);
						// Names and ids are each appended with a trailing comma: two groups A and
						// B give "A,B,", and the trailing comma stays in the stored value.
						if (value.containsKey("displayName") && value.get("displayName") != null) {
							groups += value.get("displayName") + ",";
							log_info = "Microsoft User Info: Group: " + value.get("displayName");
							if (debug)
								SecurityTokenService.log(log_info);
							else
								Common.log("SERVER", 2, log_info);
						}
						if (value.containsKey("id") && value.get("id") != null) {
							group_ids += value.get("id") + ",";
							log_info = "Microsoft User Info: Group ID: " + value.get("id");
							if (debug)
								SecurityTokenService.log(log_info);
							else
								Common.log("SERVER", 2, log_info);
						}
					}
				}
				// A reply with no @odata.nextLink ends the loop; the cast throws if that member is
				// not a string.
				String next = (String) ((JSONObject) JSONValue.parse(result2)).get("@odata.nextLink");
				if (next == null)
					break;
				url = next;
			}
			// The group names are stored under both "group" and "microsoft_groups".
			p.put("group", groups);
			p.put("microsoft_groups", groups);
			p.put("microsoft_group_ids", group_ids);
		} catch (Exception e) {
			if (debug)
				SecurityTokenService.log(e);
			else
				Common.log("SERVER", 1, e);
		}

		return p;
	}

	/**
	 * Decodes the claims of a three-part JWT without any signature check and returns them as
	 * strings, with arrays joined by commas. A null or non-JWT token, or a payload that does not
	 * parse, gives an empty result; a failure partway clears what was already added, so the result
	 * is all or nothing.
	 */
	public static Properties get_access_token_info(String access_token) {
		Properties p = new Properties();
		if (access_token == null || access_token.split("\\.").length != 3)
			return p;
		try {
			byte[] decoded_bytes = Base64.getUrlDecoder().decode(access_token.split("\\.")[1]);
			JSONObject claims = (JSONObject) JSONValue.parse(new String(decoded_bytes, "UTF-8"));
			// No closing brace is appended here, so a payload cut short parses to null and the
			// result is empty.
			if (claims == null)
				return p;
			Object[] keys = claims.keySet().toArray();
			for (int x = 0; x < keys.length; x++) {
				Object value = claims.get(keys[x]);
				// Null claims are skipped because Properties, a Hashtable, rejects null values.
				if (value == null)
					continue;
				if (value instanceof JSONArray) {
					StringBuilder array_value = new StringBuilder();
					JSONArray ja = (JSONArray) value;
					for (int xx = 0; xx < ja.size(); xx++) {
						// Example: the array ["a","b","c"] becomes "a,b,c"; the comma is omitted
						// after the last element only.
						array_value.append(ja.get(xx) + (xx != ja.size() - 1 ? "," : ""));
					}
					p.put(keys[x].toString(), array_value.toString());
					continue;
				}
				p.put(keys[x].toString(), value.toString().trim());
			}
		} catch (Exception e) {
			Common.log("SERVER", 2, "Access token info lookup failed: " + e);
			p.clear();
		}
		return p;
	}

	/**
	 * Revokes without debug logging.
	 */
	public static void revoke_token(String revocation_endpoint, String token) {
		revoke_token(revocation_endpoint, token, false);
	}

	/**
	 * Revokes a token in the background: the request runs on a worker thread and this method
	 * returns at once, so the caller never learns the outcome. Errors inside the worker are logged
	 * there, and an IOException from starting the worker is logged here.
	 */
	public static void revoke_token(final String revocation_endpoint, final String token, final boolean debug) {
		try {
			Worker.startWorker(new Runnable() {
				@Override
				public void run() {
					Vector log = new Vector();
					try {
						String revoke_token = token;
						String full_form = "";
						String revocation_endpoint_url = revocation_endpoint;
						// If the token is a configured refresh token that was rotated, its latest
						// replacement is revoked instead, and the mapping is removed from
						// Common.refresh_tokens.
						if (Common.refresh_tokens != null && Common.refresh_tokens.containsKey(revoke_token))
							revoke_token = (String) Common.refresh_tokens.remove(revoke_token);
						// An endpoint with a query string is split: the query becomes the form
						// body with {token} replaced by the token, and the part before "?" is the
						// URL posted to. Example: "/revoke?token={token}&client_id=x" posts
						// "token=T&client_id=x" to "/revoke". Without "?" the body is "token="
						// plus the unencoded token.
						if (revocation_endpoint.contains("?")) {
							full_form = revocation_endpoint_url.substring(revocation_endpoint_url.indexOf("?") + 1, revocation_endpoint_url.length());
							full_form = Common.replace_str(full_form, "{token}", revoke_token);
							revocation_endpoint_url = revocation_endpoint_url.substring(0, revocation_endpoint_url.indexOf("?"));
						} else {
							full_form = "token=" + revoke_token;
						}
						
						Properties http_config = SecurityTokenService.getHttpConfig(debug, log);

						URLConnection urlc = null;
						OutputStream out = null;
						InputStream in = null;
						try {
							urlc = URLConnection.openConnection(new VRL(revocation_endpoint_url), http_config);
							urlc.setDoOutput(true);
							urlc.setRequestMethod("POST");
							urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							out = urlc.getOutputStream();
							out.write(full_form.getBytes("UTF8"));
							out.close();
							out = null;
							int code = urlc.getResponseCode();
							in = urlc.getInputStream();
							String result = Common.consumeResponse(in);
							if(debug)
								SecurityTokenService.log(log);
							// A non-2xx reply is only logged; nothing is retried.
							if (code < 200 || code > 299) {
								if (debug)
									SecurityTokenService.log("Error: Revoke refresh token: " + result);
								else
									Common.log("SERVER", 1, "Error: Revoke refresh token: " + result);
							}
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (Exception e) {
								}
							}
							if (in != null) {
								try {
									in.close();
								} catch (Exception e) {
								}
							}
							if (urlc != null) {
								try {
									urlc.disconnect();
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
						if (debug)
							SecurityTokenService.log(e);
						else
							Common.log("SERVER", 1, e);
					}
				}
			}, "CrushOIDC: Revoke refresh token.");
		} catch (IOException e) {
			if (debug)
				SecurityTokenService.log(e);
			else
				Common.log("SERVER", 1, e);
		}
	}

	/**
	 * Asks Google's tokeninfo endpoint about an id token and returns the reply's top-level fields
	 * as trimmed strings. The token is placed in the query string as given, and the response code
	 * is never read.
	 */
	public static Properties get_google_user_info_fom_id_token(String id_token) throws Exception {
		Properties p = new Properties();
		URLConnection urlc = null;
		InputStream in = null;
		String result = "";
		try {
			Vector log = new Vector();
			Properties http_config = getHttpConfig(false, log);
			urlc = URLConnection.openConnection(new VRL("https://oauth2.googleapis.com/tokeninfo?id_token=" + id_token), http_config);
			urlc.setRequestMethod("GET");
			urlc.setDoOutput(true);
			urlc.setUseCaches(false);
			in = urlc.getInputStream();
			result = URLConnection.consumeResponse(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		// Only key names are logged. A reply that is not a JSON object throws here.
		JSONObject obj = (JSONObject) JSONValue.parse(result);
		Common.log("SERVER", 2, "Google Id token keys: " + obj.keySet());
		Object[] a = obj.entrySet().toArray();
		for (int i = 0; i < a.length; i++) {
			String key = a[i].toString().split("=")[0];
			p.put(key.trim(), ("" + obj.get(key)).trim());
		}
		return p;
	}

	/**
	 * Builds a signed RS256 JWT assertion for Google's token endpoint from a service account JSON
	 * document passed as content. The issuer is client_email, the subject is user or, when user is
	 * empty, client_email, scope is added as a claim, and kid is private_key_id.
	 */
	public static String getGoogleJwtAssertion(String content, String user, String scope) throws Exception {
		String privateKey = "";
		String passphrase = "";
		String clientEmail = "";
		String privateKeyID = "";
		PrivateKey key = null;

		JSONObject jo = (JSONObject) JSONValue.parse(content);
		clientEmail = (String) jo.get("client_email");
		privateKeyID = (String) jo.get("private_key_id");
		privateKey = (String) jo.get("private_key");

		Common.configureBC();

		BufferedReader reader = new BufferedReader(new StringReader(privateKey));

		String line = null;
		String encoded_key = "";
		// Lines where "PRIVATE KEY" appears after the first character, such as the PEM BEGIN and
		// END lines, are skipped, and the remaining base64 lines are joined without separators.
		while ((line = reader.readLine()) != null) {
			if (line.indexOf("PRIVATE KEY") > 0)
				continue;
			encoded_key += line;
		}
		// The decoded bytes must be a PKCS#8 RSA key, otherwise generatePrivate throws and no
		// assertion is built.
		byte[] bytes = com.branevik.client.Base64.decode(encoded_key.getBytes("UTF8"));
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		key = kf.generatePrivate(keySpec);

		// These entries are the input read by JwtSecurityHelper.buildJwtAssertion; every value is
		// text except key, which holds the PrivateKey, and claims, which holds a Properties.
		Properties config = new Properties();
		config.put("issuer", clientEmail);
		config.put("audience", "https://oauth2.googleapis.com/token");
		if (!user.equals("")) {
			config.put("subject", user);
		} else {
			config.put("subject", clientEmail);
		}
		Properties claim = new Properties();
		claim.put("scope", scope);
		config.put("claims", claim);
		config.put("current_time", "true");
		config.put("jwt_id", "64");
		config.put("exp", "0.75");
		config.put("typ", "JWT");
		config.put("key", key);
		config.put("algorithm", "RS256");
		config.put("kid", privateKeyID);
		return SecurityTokenService.buildJwtAssertion(config);
	}

	/**
	 * Exchanges an authorization code for tokens and returns refresh_token, access_token and, when
	 * the server sends an id token, its decoded claims. It never throws: any failure is logged and
	 * reported under "error", possibly beside entries already set.
	 */
	public static Properties get_oauth_refresh_token(Properties config) {
		String oauth_url = config.getProperty("oauth_url", "");
		String oauth_access_code = config.getProperty("oauth_access_code", "");
		String server_url = config.getProperty("server_url", "");
		String oauth_client_id = config.getProperty("oauth_client_id", "");
		String oauth_client_secret = config.getProperty("oauth_client_secret", "");
		String oauth_client_scope = config.getProperty("oauth_client_scope", "");
		String code_verifier = config.getProperty("code_verifier", "");
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		Properties p = new Properties();
		try {
			URLConnection urlc = null;
			OutputStream out = null;
			InputStream in = null;
			// The body starts with '&', and only spaces in the scope are encoded; the code, redirect
			// URI and client secret are url-encoded, and other values are sent as given.
			String full_form = "&client_id=" + oauth_client_id;
			full_form += "&code=" + Common.url_encode(oauth_access_code);
			if (!oauth_client_scope.equals(""))
				full_form += "&scope=" + oauth_client_scope.replaceAll(" ", "%20");
			full_form += "&redirect_uri=" + Common.url_encode(server_url);
			full_form += "&grant_type=authorization_code";
			if (!oauth_client_secret.equals(""))
				full_form += "&client_secret=" + Common.url_encode(oauth_client_secret);
			if (!code_verifier.equals(""))
				full_form += "&code_verifier=" + code_verifier;
			byte[] post_data = full_form.getBytes("UTF8");
			
			Properties http_config = SecurityTokenService.getHttpConfig(debug, log);
			
			String result = "";
			int code = 0;
			try {
				// "token" is appended without a slash: a URL ending in "/oauth2/" becomes
				// "/oauth2/token", while one ending in "/oauth2" becomes "/oauth2token".
				if (!oauth_url.endsWith("/token") && !oauth_url.endsWith("/token/"))
					oauth_url += "token";
				urlc = URLConnection.openConnection(new VRL(oauth_url), http_config);
				urlc.setDoOutput(true);
				urlc.setRequestMethod("POST");

				out = urlc.getOutputStream();
				out.write(post_data);
				out.close();
				out = null;
				code = urlc.getResponseCode();
				// The HTTP trace is printed as soon as the status is known, before the body is
				// read.
				if (debug)
					SecurityTokenService.log(log);
				in = urlc.getInputStream();
				result = Common.consumeResponse(in);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (urlc != null) {
					try {
						urlc.disconnect();
					} catch (Exception e) {
					}
				}
			}
			// A non-2xx reply throws with the body as message, and the outer catch turns it into
			// the "error" entry.
			if (code < 200 || code > 299)
				throw new IOException(result);

			String refresh_token = (String) ((JSONObject) JSONValue.parse(result)).get("refresh_token");
			String access_token = (String) ((JSONObject) JSONValue.parse(result)).get("access_token");
			String id_token = "";
			// A three-part id token is decoded into a Properties of claims that also carries the
			// raw token under id_token; any other id token is stored as the raw string, so callers
			// must check the value's type.
			if (((JSONObject) JSONValue.parse(result)).get("id_token") != null) {
				id_token = (String) ((JSONObject) JSONValue.parse(result)).get("id_token");
			}
			if (refresh_token != null)
				p.put("refresh_token", refresh_token);
			if (access_token != null)
				p.put("access_token", access_token);

			if (!id_token.equals("")) {
				if (id_token.split("\\.").length == 3) {
					String payload = id_token.split("\\.")[1];
					byte[] decoded_bytes = Base64.getUrlDecoder().decode(payload);
					String data = new String(decoded_bytes, "UTF-8");
					if (data.endsWith("}") == false) {
						data += "}";
					}
					JSONObject obj_a = (JSONObject) JSONValue.parse(data);

					// Claims are handled as in validate_id_token, except that arrays other than
					// emails are joined with commas, for example ["a","b"] becomes "a,b".
					Object[] ac = obj_a.entrySet().toArray();
					Properties pp = new Properties();
					for (int i = 0; i < ac.length; i++) {
						String key = ac[i].toString().split("=")[0];
						if (key.equals("emails")) {
							JSONArray ja = (JSONArray) obj_a.get(key);
							String email = (String) ja.get(0);
							pp.put("email", email);
						} else {
							if (obj_a.get(key) instanceof JSONArray) {
								StringBuilder array_value = new StringBuilder();
								JSONArray ja = (JSONArray) obj_a.get(key);
								for (int xx = 0; xx < ja.size(); xx++) {
									String ja_value = ja.get(xx).toString();
									array_value.append(ja_value + (xx != ja.size() - 1 ? "," : ""));
								}
								pp.put(key, array_value.toString());
							} else {
								pp.put(key.trim(), ("" + obj_a.get(key)).trim());
							}
						}
					}
					pp.put("id_token", id_token);
					p.put("id_token", pp);

					// Access token claims are decoded only when the id token was a JWT. A decoding
					// failure is logged and leaves access_token_info out without failing the call.
					if (!access_token.equals("") && access_token.split("\\.").length == 3) {
						try {
							String access_payload = access_token.split("\\.")[1];
							byte[] bytes = Base64.getUrlDecoder().decode(access_payload);
							String claims_json = new String(bytes, "UTF-8");
							if (claims_json.endsWith("}") == false) {
								claims_json += "}";
							}
							JSONObject obj = (JSONObject) JSONValue.parse(claims_json);
							Object[] array = obj.entrySet().toArray();
							Properties info = new Properties();
							for (int x = 0; x < array.length; x++) {
								String key = array[x].toString().split("=")[0];
								if (key.equals("emails")) {
									JSONArray ja = (JSONArray) obj.get(key);
									String email = (String) ja.get(0);
									info.put("email", email);
								} else {
									if (obj.get(key) instanceof JSONArray) {
										StringBuilder array_value = new StringBuilder();
										JSONArray ja = (JSONArray) obj.get(key);
										for (int xx = 0; xx < ja.size(); xx++) {
											String ja_value = ja.get(xx).toString();
											array_value.append(ja_value + (xx != ja.size() - 1 ? "," : ""));
										}
										info.put(key, array_value.toString());
									} else {
										info.put(key, obj.get(key) + "");
									}
								}
							}
							p.put("access_token_info", info);
						} catch (Exception e) {
							if (debug) {
								log("OAuth2 token request to:" + oauth_url + " Error : " + e);
								log(e);
							} else {
								Common.log("SERVER", 1, "OAuth2 token request to:" + oauth_url + " Failed to parse access token: " + e);
							}
						}
					}
				} else {
					p.put("id_token", id_token);
				}
			}
		} catch (Exception e) {
			if (debug) {
				log("OAuth2 token request to:" + oauth_url + " Error : " + e);
				log(e);
			} else {
				Common.log("SERVER", 1, "OAuth2 token request to:" + oauth_url + " Error : " + e);
			}
			p.put("error", "Error message: " + e);
		}
		return p;
	}

	/**
	 * Builds a client credentials form body and delegates to the Properties overload, which caches
	 * the token. client_id and scope go into the body unencoded; only the secret is url-encoded.
	 */
	public static Properties oauth_client_credential_grant_token(String url, String client_id, String client_secret, String tenant, String scope) throws Exception {
		Properties p = new Properties();
		p.put("url", url);
		p.put("client_id", client_id);
		p.put("client_secret", client_secret);
		p.put("tenant", tenant);
		p.put("scope", scope);

		String request_body = "client_id=" + client_id;
		request_body += "&scope=" + scope;
		request_body += "&client_secret=" + Common.url_encode(client_secret);
		request_body += "&grant_type=client_credentials";
		p.put("request_body", request_body);
		return SecurityTokenService.oauth_client_credential_grant_token(p);
	}

	/**
	 * Turns a token endpoint reply into access_token and expires_in, plus token_type and scope
	 * when present. A reply that is not a JSON object or lacks access_token throws, quoting at
	 * most the first 200 characters of the body.
	 */
	public static Properties parseTokenResponse(String result) throws Exception {
		if (result == null)
			result = "";
		JSONObject token_json = null;
		try {
			token_json = (JSONObject) JSONValue.parse(result);
		} catch (Exception ex) {
		}
		String access_token = (token_json != null && token_json.get("access_token") != null) ? ("" + token_json.get("access_token")) : "";
		if (access_token.equals("")) {
			throw new Exception("Error OAUTH: The token endpoint answered without an access_token: " + (result.length() > 200 ? (result.substring(0, 200) + "...") : result));
		}
		// expires_in is kept only when it is all digits after trimming a trailing comma: "3600,"
		// becomes "3600", while "3600.5" or a missing value becomes "3600".
		String expire_in = (token_json.get("expires_in") == null) ? "" : ("" + token_json.get("expires_in")).trim();
		if (expire_in.endsWith(","))
			expire_in = expire_in.substring(0, expire_in.length() - 1);
		if (!expire_in.matches("[0-9]+"))
			expire_in = "3600";

		Properties p = new Properties();
		p.put("access_token", access_token);
		p.put("expires_in", expire_in);
		if (token_json.get("token_type") != null)
			p.put("token_type", "" + token_json.get("token_type"));
		if (token_json.get("scope") != null)
			p.put("scope", "" + token_json.get("scope"));
		return p;
	}

	/**
	 * Posts request_body to url and returns the parsed token with token_start set, reusing a
	 * cached token while tokenCacheStillValid holds. The cache key joins client id, tenant and the
	 * Common.encryptDecrypt(..., true) results of secret and scope with "~". Errors are logged and
	 * rethrown.
	 */
	public static Properties oauth_client_credential_grant_token(Properties config) throws Exception {
		String url = config.getProperty("url", "");
		String client_id = config.getProperty("client_id", "");
		String client_secret = config.getProperty("client_secret", "");
		String client_secret_encrypted = Common.encryptDecrypt(client_secret, true);
		String tenant = config.getProperty("tenant", "");
		String scope = config.getProperty("scope", "");
		String scope_encrypted = Common.encryptDecrypt(scope, true);
		String request_body = config.getProperty("request_body", "");

		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		// An empty tenant falls back to the URL, so tokens from different endpoints still get
		// separate cache entries.
		if (tenant.equals(""))
			tenant = url;
		if (Common.oauth_access_tokens.containsKey(client_id + "~" + client_secret_encrypted + "~" + tenant + "~" + scope_encrypted)) {
			Properties acces_token = (Properties) Common.oauth_access_tokens.get(client_id + "~" + client_secret_encrypted + "~" + tenant + "~" + scope_encrypted);
			if (tokenCacheStillValid(acces_token))
				return acces_token;
			Common.oauth_access_tokens.remove(client_id + "~" + client_secret_encrypted + "~" + tenant + "~" + scope_encrypted);
		}
		Properties p = new Properties();

		try {
			URLConnection urlc = null;
			OutputStream out = null;
			InputStream in = null;
			byte[] post_data = request_body.getBytes("UTF8");
			
			Properties http_config = SecurityTokenService.getHttpConfig(debug, log, config.getProperty("timeout", ""), config.getProperty("use_dmz", ""));
			
			String result = "";
			int code = 0;
			try {
				urlc = URLConnection.openConnection(new VRL(url), http_config);
				urlc.setDoOutput(true);
				urlc.setRequestMethod("POST");
				urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				out = urlc.getOutputStream();
				out.write(request_body.getBytes("UTF8"));
				out.close();
				out = null;
				in = urlc.getInputStream();
				result = Common.consumeResponse(in);
				// Here the body is read before the status code; a failed request with an empty
				// body takes its message from getResponseMessage below.
				code = urlc.getResponseCode();
				if(debug)
					log(log);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (urlc != null) {
					try {
						urlc.disconnect();
					} catch (Exception e) {
					}
				}
			}
			if (code < 200 || code > 299) {
				if (result.equals("")) {
					result = "Error : " + urlc.getResponseMessage();
				}
				throw new Exception(result);
			}

			Properties parsed_access_token = parseTokenResponse(result);
			p.putAll(parsed_access_token);
			// token_start, not time, marks the start; tokenCacheStillValid falls back to it when
			// time is absent.
			p.put("token_start", "" + System.currentTimeMillis());

			Common.oauth_access_tokens.put(client_id + "~" + client_secret_encrypted + "~" + tenant + "~" + scope_encrypted, p);
			return p;
		} catch (Exception e) {
			if (debug)
				SecurityTokenService.log(e);
			else
				Common.log("SERVER", 1, e);
			throw e;
		}
	}

	public static String buildJwtAssertion(Properties p) throws Exception {
		return JwtSecurityHelper.buildJwtAssertion(p);
	}

	/**
	 * Any kind other than "google" gets the Azure message.
	 */
	public static String cloudVmNotPresentMessage(String kind) {
		if ("google".equals(kind))
			return "Error OAUTH: BraneVik is not running on a Google VM.";
		return "Error OAUTH: BraneVik is not running on an Azure VM.";
	}

	// throws unless BraneVik runs on the given cloud VM
	public static void assertCloudVm(String kind) throws Exception {
		if (!isCloudVm(kind))
			throw new Exception(cloudVmNotPresentMessage(kind));
	}

	// azure/google VM detection flags as JSON
	public static String detectCloudVmIdentity() {
		// Each kind goes through isCloudVm and its cache, so repeated calls cause at most one
		// probe per kind within each 60-second cache period.
		JSONObject flags = new JSONObject();
		flags.put("azure", Boolean.valueOf(isCloudVm("azure")));
		flags.put("google", Boolean.valueOf(isCloudVm("google")));
		return flags.toJSONString();
	}

	// one IMDS probe per kind per CLOUD_VM_CACHE_TTL_MS instead of one probe per call
	public static boolean isCloudVm(String kind) {
		Boolean cached = cachedCloudVm(kind);
		if (cached != null)
			return cached.booleanValue();
		// A probe exception counts as false, and false is cached too, so a host without a metadata
		// service is not probed again for 60 seconds.
		boolean ok = false;
		try {
			ok = probeCloudVmUncached(kind);
		} catch (Exception e) {
			ok = false;
		}
		putCloudVmCache(kind, ok);
		return ok;
	}

	/**
	 * Probe timeout passed to getHttpConfig, kept as text because the connection options are
	 * strings.
	 */
	public static final String CLOUD_VM_IMDS_TIMEOUT_MS = "1000";
	/**
	 * Each kind uses the key prefix plus kind for the result and that key plus ".until" for the
	 * expiry time in ms.
	 */
	static final String CLOUD_VM_CACHE_PREFIX = "branevik.cloud_vm.";
	/**
	 * 60,000 ms: a probe result is reused for one minute.
	 */
	static final long CLOUD_VM_CACHE_TTL_MS = 60000L;

	// cached probe result "true"/"false", valid while the ".until" property holds a future time in ms
	static Boolean cachedCloudVm(String kind) {
		String key = CLOUD_VM_CACHE_PREFIX + kind;
		String cached = Common.System2.getProperty(key, "");
		// A value other than "true" or "false", a non-numeric expiry or one already in the past
		// counts as no entry. Example: a result stored at time T is used until the clock passes T
		// + 60000.
		if (!cached.equals("true") && !cached.equals("false"))
			return null;
		try {
			if (Long.parseLong(Common.System2.getProperty(key + ".until", "0")) < System.currentTimeMillis())
				return null;
		} catch (NumberFormatException e) {
			return null;
		}
		return Boolean.valueOf(cached.equals("true"));
	}

	static void putCloudVmCache(String kind, boolean ok) {
		String key = CLOUD_VM_CACHE_PREFIX + kind;
		Common.System2.put(key, ok ? "true" : "false");
		Common.System2.put(key + ".until", "" + (System.currentTimeMillis() + CLOUD_VM_CACHE_TTL_MS));
	}

	static boolean probeCloudVmUncached(String kind) throws Exception {
		// Azure and Google use different metadata paths and a required request header; any kind
		// other than "google" probes the Azure path. A 2xx reply means the host is a VM of that
		// kind.
		String url = "http://" + Common.instance_metadata_address() + "/metadata/instance?api-version=2018-02-01";
		String headerName = "Metadata";
		String headerValue = "true";
		if ("google".equals(kind)) {
			url = "http://" + Common.instance_metadata_address() + "/computeMetadata/v1/";
			headerName = "Metadata-Flavor";
			headerValue = "Google";
		}
		URLConnection urlc = null;
		InputStream in = null;
		int code = 0;
		try {
			// A null log vector is passed, so the probe never records an HTTP trace.
			urlc = URLConnection.openConnection(new VRL(url), getHttpConfig(false, null, CLOUD_VM_IMDS_TIMEOUT_MS, ""));
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty(headerName, headerValue);
			urlc.setRequestProperty("Accept", "application/json");
			code = urlc.getResponseCode();
			in = urlc.getInputStream();
			Common.consumeResponse(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return code >= 200 && code <= 299;
	}

	public static Properties load_azure_vm_token(String resource, String client_id) throws Exception {
		return load_azure_vm_token(resource, client_id, "");
	}

	public static Properties load_azure_vm_token(String resource, String client_id, String timeout) throws Exception {
		return load_azure_vm_token(resource, client_id, timeout, "");
	}

	/**
	 * Requests a managed identity token for resource from the Azure instance metadata service,
	 * optionally for a given client_id. assertCloudVm runs first, so off Azure the call fails with
	 * the Azure message before any token request. Returns access_token, expires_in (default 3600)
	 * and time, or throws an IOException with the body.
	 */
	public static Properties load_azure_vm_token(String resource, String client_id, String timeout, String use_dmz) throws Exception {
		assertCloudVm("azure");
		URLConnection urlc = null;
		InputStream in = null;
		String result = "";
		int code = 0;
		try {
			// resource is url-encoded, and the client_id parameter is added only when client_id is
			// non-empty.
			urlc = URLConnection.openConnection(new VRL("http://" + Common.instance_metadata_address() + "/metadata/identity/oauth2/token?api-version=2018-02-01&resource=" + Common.url_encode(resource) + (!client_id.equals("") ? "&client_id=" + Common.url_encode(client_id) : "")), getHttpConfig(false, null, timeout, use_dmz));
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Metadata", "true");
			urlc.setRequestProperty("Accept", "application/json");
			// The query values are url-encoded already.
			urlc.setRemoveDoubleEncoding(true);
			code = urlc.getResponseCode();
			in = urlc.getInputStream();
			result = Common.consumeResponse(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		// Only a 2xx reply is parsed; a missing access_token gives an empty string rather than an
		// error.
		if (code >= 200 && code <= 299) {
			JSONObject result_json = (JSONObject) JSONValue.parse(result);
			String access_token = "";
			if (result_json.get("access_token") != null)
				access_token = "" + result_json.get("access_token");

			String expire_in = "3600";
			if (result_json.get("expires_in") != null)
				expire_in = "" + result_json.get("expires_in");

			String refresh = "";

			if (expire_in.endsWith(","))
				expire_in = expire_in.substring(0, expire_in.length() - 1);

			Properties token = new Properties();
			token.put("access_token", access_token);
			if (expire_in.endsWith(","))
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			if (expire_in.equals(""))
				expire_in = "3600";
			token.put("expires_in", expire_in);
			token.put("time", "" + System.currentTimeMillis());
			return token;
		} else {
			throw new IOException(result);
		}
	}

	public static Properties load_google_vm_token(String scopes) throws Exception {
		return load_google_vm_token(scopes, "");
	}

	public static Properties load_google_vm_token(String scopes, String timeout) throws Exception {
		return load_google_vm_token(scopes, timeout, "");
	}

	/**
	 * Requests the default service account's token from the Google metadata server, after
	 * assertCloudVm confirms a Google VM. Non-empty scopes are url-encoded into the query. Returns
	 * access_token, expires_in, time and token_type, or throws an IOException with the body.
	 */
	public static Properties load_google_vm_token(String scopes, String timeout, String use_dmz) throws Exception {
		assertCloudVm("google");
		URLConnection urlc = null;
		InputStream in = null;
		String result = "";
		int code = 0;
		try {
			urlc = URLConnection.openConnection(new VRL("http://" + Common.instance_metadata_address() + "/computeMetadata/v1/instance/service-accounts/default/token" + (scopes.equals("") ? "" : "?scopes=" + Common.url_encode(scopes))), getHttpConfig(false, null, timeout, use_dmz));
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Metadata-Flavor", "Google");
			urlc.setRequestProperty("Accept", "application/json");
			urlc.setRemoveDoubleEncoding(true);
			code = urlc.getResponseCode();
			in = urlc.getInputStream();
			result = Common.consumeResponse(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		if (code >= 200 && code <= 299) {
			JSONObject result_json = (JSONObject) JSONValue.parse(result);
			String access_token = "";
			if (result_json.get("access_token") != null)
				access_token = "" + result_json.get("access_token");

			String expire_in = "3600";
			if (result_json.get("expires_in") != null)
				expire_in = "" + result_json.get("expires_in");

			if (expire_in.endsWith(","))
				expire_in = expire_in.substring(0, expire_in.length() - 1);

			Properties token = new Properties();
			token.put("access_token", access_token);
			token.put("expires_in", expire_in);
			token.put("time", "" + System.currentTimeMillis());
			// token_type is copied through string concatenation, so a reply without it yields the
			// text "null".
			token.put("token_type", "" + result_json.get("token_type"));
			return token;
		} else {
			throw new IOException(result);
		}
	}

	/**
	 * Gets an app-only token from the Microsoft identity platform for tenant using a certificate:
	 * builds an RS256 client assertion signed with private_key, naming the certificate through
	 * x5t, and posts it with the client credentials grant. Returns access_token, expires_in and
	 * time, or throws an IOException with the reply body.
	 */
	public static Properties get_microsoft_cert_based_access_token(String client_id, String thumbprint, PrivateKey private_key, String tenant, String scope) throws Exception {
		String assertation = "";
		Properties jwt_config = new Properties();
		jwt_config.put("issuer", client_id);
		jwt_config.put("subject", client_id);
		jwt_config.put("audience", "https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/token");
		jwt_config.put("exp", "0.75");
		jwt_config.put("jwt_id", "64");
		jwt_config.put("current_time", "false");
		jwt_config.put("algorithm", "RS256");
		jwt_config.put("typ", "JWT");
		jwt_config.put("x5t", JwtSecurityHelper.x5tFromThumbprint(thumbprint));
		jwt_config.put("key", private_key);
		assertation = SecurityTokenService.buildJwtAssertion(jwt_config);

		URLConnection urlc = null;
		OutputStream out = null;
		InputStream in = null;
		String result = "";
		int code = 0;
		try {
			Vector log = new Vector();
			Properties http_config = getHttpConfig(false, log);
			
			urlc = URLConnection.openConnection(new VRL("https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/token"), http_config);
			urlc.setDoOutput(true);
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// client_id, the assertion and scope are sent without url-encoding.
			String body = "grant_type=client_credentials&client_id=" + client_id + "&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer&client_assertion=" + assertation + "&scope=" + scope;
			out = urlc.getOutputStream();
			out.write(body.getBytes("UTF8"));
			out.close();
			out = null;
			code = urlc.getResponseCode();
			in = urlc.getInputStream();
			result = Common.consumeResponse(in);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		if (code >= 200 && code <= 299) {
			JSONObject result_json = (JSONObject) JSONValue.parse(result);
			String access_token = "";
			if (result_json.get("access_token") != null)
				access_token = "" + result_json.get("access_token");

			String expire_in = "3600";
			if (result_json.get("expires_in") != null)
				expire_in = "" + result_json.get("expires_in");

			String refresh = "";

			if (expire_in.endsWith(","))
				expire_in = expire_in.substring(0, expire_in.length() - 1);

			Properties p = new Properties();
			p.put("access_token", access_token);
			if (expire_in.endsWith(","))
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			if (expire_in.equals(""))
				expire_in = "3600";
			p.put("expires_in", expire_in);
			p.put("time", "" + System.currentTimeMillis());
			return p;
		} else {
			throw new IOException(result);
		}
	}

	/**
	 * Decodes a three-part JWT's claims without verifying it, returning strings with arrays joined
	 * by commas and an emails array reduced to its first entry as email. A token without exactly
	 * three parts returns empty, a parse error is logged and keeps whatever was added before it,
	 * and a null token throws a NullPointerException.
	 */
	public static Properties parseAccessToken(String access_token) {
		Properties info = new Properties();
		if(access_token.split("\\.").length==3) {
			try {
				String access_payload = access_token.split("\\.")[1];
				byte[] bytes = Base64.getUrlDecoder().decode(access_payload);
				String claims_json = new String(bytes, "UTF-8");
				if (claims_json.endsWith("}") == false) {
					claims_json += "}";
				}
				JSONObject obj = (JSONObject) JSONValue.parse(claims_json);
				Object[] array = obj.entrySet().toArray();
				for (int x = 0; x < array.length; x++) {
					String key = array[x].toString().split("=")[0];
					if (key.equals("emails")) {
						JSONArray ja = (JSONArray) obj.get(key);
						String email = (String) ja.get(0);
						info.put("email", email);
					} else {
						if (obj.get(key) instanceof JSONArray) {
							StringBuilder array_value = new StringBuilder();
							JSONArray ja = (JSONArray) obj.get(key);
							for (int xx = 0; xx < ja.size(); xx++) {
								String ja_value = ja.get(xx).toString();
								array_value.append(ja_value + (xx != ja.size() - 1 ? "," : ""));
							}
							info.put(key, array_value.toString());
						} else {
							info.put(key, obj.get(key) + "");
						}
					}
				}
			} catch (Exception e) {
				Common.log("SERVER", 1, "Error OAUTH: Failed to parse access token: " + e);
			}
		}
		return info;
	}

	/**
	 * Fetches a user info JSON object from url with the bearer token and flattens it: arrays are
	 * joined with commas, other values become trimmed text.
	 */
	public static Properties get_idp_user_info(Properties config) throws Exception {
		String url = config.getProperty("url", "");
		String access_token = config.getProperty("access_token", "");
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		
		Properties http_config = getHttpConfig(false, log);
		
		URLConnection urlc = null;
		InputStream in = null;
		String result = "";
		try {
			urlc = URLConnection.openConnection(new VRL(url), http_config);
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Authorization", "Bearer " + access_token);
			urlc.setRequestProperty("Accept", "application/json");
			// The status code is read but not compared; a reply that is not a JSON object throws
			// during parsing below.
			urlc.getResponseCode();
			in = urlc.getInputStream();
			result = Common.consumeResponse(in);
			if(debug)
				log(log);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		JSONObject jo = (JSONObject) JSONValue.parse(result);
		Object[] a = jo.entrySet().toArray();
		String log_info = "IDP User Info keys: " + jo.keySet();
		if (debug)
			SecurityTokenService.log(log_info);
		else
			Common.log("SERVER", 2, log_info);
		Properties info = new Properties();
		for (int x = 0; x < a.length; x++) {
			String key = a[x].toString().split("=")[0];
			if (jo.get(key) instanceof JSONArray) {
				StringBuilder array_value = new StringBuilder();
				JSONArray ja = (JSONArray) jo.get(key);
				for (int xx = 0; xx < ja.size(); xx++) {
					String ja_value = ja.get(xx).toString();
					array_value.append(ja_value + (xx != ja.size() - 1 ? "," : ""));
				}
				info.put(key, array_value.toString());
			} else {
				info.put(key.trim(), ("" + jo.get(key)).trim());
			}
		}
		return info;
	}
	
    public static Properties getHttpConfig(boolean debug, Vector log) {
    	return getHttpConfig(debug, log, "", "");
    }
    
    public static Properties getHttpConfig(boolean debug, Vector log, String timeout) {
    	return getHttpConfig(debug, log, timeout, "");
    }
	
    /**
     * Builds the connection options used by every request here: acceptAnyCert is "false", timeout
     * and use_dmz are added trimmed and only when non-blank, and in debug mode the log vector,
     * when not null, receives the HTTP trace under a fixed header.
     */
    public static Properties getHttpConfig(boolean debug, Vector log, String timeout, String use_dmz) {
		Properties http_config = new Properties();
		http_config.put("acceptAnyCert", "false");
		if(timeout!=null && !timeout.trim().equals("")) {
			http_config.put("timeout", timeout.trim());
		}
		if(use_dmz!=null && !use_dmz.trim().equals("")) {
			http_config.put("use_dmz", use_dmz.trim());
		}
		if(debug) {
			if(log!=null)
				http_config.put("http_log", log);
			http_config.put("http_log_header", "CrushOIDC:");
		}
		return http_config;
    }
    
	/**
	 * Logs the exception at level 0, then one line per stack frame; null is ignored.
	 */
	public static void log(Exception e) {
		if (e == null)
			return;
		Common.log("SERVER", 0, "Exception: " + e);
		StackTraceElement[] elements = e.getStackTrace();
		for (StackTraceElement elm : elements) {
			log(elm.toString());
		}
	}
	

    /**
     * Prints each collected trace line and then clears the vector, so a second call prints
     * nothing; every entry must be a String or the cast throws.
     */
    public static void log(Vector log) {
		if ((log == null) || (log.size() <= 0))
			return;
		for (int x = 0; x < log.size(); x++)
			log((String) log.get(x));
		log.clear();
    }

    /**
     * All debug output goes to the SERVER log at level 0.
     */
    public static void log(String log) {
		Common.log("SERVER", 0, log);
    }

}
