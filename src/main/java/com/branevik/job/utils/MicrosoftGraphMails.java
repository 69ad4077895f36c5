/*
 * Reads and manages mail in a Microsoft Graph mailbox: it resolves a user id, turns a
 * slash-separated folder path into a Graph folder segment, lists messages, lists attachments, and
 * marks, copies or deletes messages. Message listing builds the server-side $search and $filter
 * from a simple "[SQ]" query syntax. The same syntax can also carry local-filter rules, which are
 * checked against each downloaded message after it has been flattened into Properties. Every
 * request takes its Authorization header from getBearer, which either asks an OAuth profile for a
 * token or uses a client-credential token cached inside the shared prefs object. The folder
 * segment from get_mails_folder is pasted between "users/<id>" and "messages", so callers resolve
 * the user id and the folder before any message call.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.OAuthClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MicrosoftGraphMails {

	/**
	 * Holds both the job settings read by every method and the client-credential token cache that
	 * getBearer writes into it.
	 */
	Properties prefs = null;
	
	/**
	 * Keeps the caller's Properties reference rather than a copy, so tokens cached by getBearer
	 * land in the caller's object and are reused by later instances built on it.
	 */
	public MicrosoftGraphMails(Properties prefs) {
		this.prefs = prefs;
	}
	
	/**
	 * Returns the access token without the "Bearer " prefix. It tries an OAuth connection profile
	 * first and falls back to a client-credential token. The result can be "" when the profile
	 * yields no token, and then requests go out with a bare "Bearer " header.
	 */
	public String getBearer() throws Exception{

		String ms_oauth_profile = prefs.getProperty("ms_oauth_profile", "").trim();
		
		// A profile made of only the start and end markers with nothing between them counts as
		// unset and falls through to the client-credential path.
		if(ms_oauth_profile.startsWith("{connect_start}") && ms_oauth_profile.endsWith("{connect_end}") && ms_oauth_profile.substring("{connect_start}".length(), ms_oauth_profile.length() - "{connect_end}".length()).trim().equals("")) {
			msg("ms_oauth_profile is not an OAuth connection profile, using Microsoft mails credentials.");
		}else if(ms_oauth_profile.equals("") == false) {
			// A null client means the text does not name an OAuth profile, so the code falls
			// through to client credentials.
			GenericClient oauth = OAuthClient.getClient(ms_oauth_profile);
			if (oauth != null) {
				try {
					Properties oauth_info = oauth.stat("");
					// A null stat result and a missing access_token key both yield "", and that
					// value is returned as-is rather than falling back.
					String token = oauth_info==null?"":oauth_info.getProperty("access_token", "");
					if(token.equals("")) {
						msg("OAuth profile did not provide an access token, Authorization header not added.");
					}else {
						msg("Using OAuth access token for Microsoft Graph: Bearer ****");
					}
					return token;
				} finally {
					// The logout runs after the token has been read from the stat result, even
					// when the return statement is taken.
					oauth.logout();
				}
			}else {
				msg("ms_oauth_profile is not an OAuth connection profile, using Microsoft mails credentials.");
			}
		}
		
		// Client-credential path: the secret stored in prefs is decrypted with
		// Common.encryptDecrypt only for the token request itself.
		Properties access_token = null;
		
		// The cache key joins client id, stored (encrypted) secret and tenant with "~", so changing
		// any one of them requests a new token instead of reusing one issued for the old
		// credentials. The plain secret stays out of it: the key sits in the job's settings.
		if(prefs.containsKey("ms_mails_access_tokens~" + prefs.getProperty("ms_mails_client_id", "") 
				+ "~" + prefs.getProperty("ms_mails_client_secret", "")
				+ "~" + prefs.getProperty("ms_mails_tenant", "")) == false) {
			
			// Cache miss: fetch a new token and store the whole token Properties under the
			// composite key.
			access_token = Common.ms_client_credential_grant_token(
					prefs.getProperty("ms_mails_client_id", ""),
					Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false),
					prefs.getProperty("ms_mails_tenant", ""),
					prefs.getProperty("ms_mails_scope", "https%3A%2F%2Fgraph.microsoft.com%2F.default"));
			
			prefs.put("ms_mails_access_tokens~" + prefs.getProperty("ms_mails_client_id", "")
					+ "~" + prefs.getProperty("ms_mails_client_secret", "")
					+ "~" + prefs.getProperty("ms_mails_tenant", ""), access_token);
		}else {
			
			// Cache hit: reuse the stored token unless the age check below says it is close to
			// expiry.
			access_token = (Properties) prefs.get("ms_mails_access_tokens~" + prefs.getProperty("ms_mails_client_id", "")
					+ "~" + prefs.getProperty("ms_mails_client_secret", "")
					+ "~" + prefs.getProperty("ms_mails_tenant", ""));
			
										//- 10 minutes
			if((System.currentTimeMillis() - Long.parseLong(access_token.getProperty("token_start","0"))) > ((Long.parseLong(access_token.getProperty("expires_in","0")) - 600) * 1000)) {
				
				// Refresh once more than expires_in minus 600 seconds have passed since
				// token_start. For example, expires_in 3600 means a refresh after 3000 s, or 50
				// minutes. If both keys are missing, the threshold is -600000 ms, so every call
				// fetches a new token.
				access_token = Common.ms_client_credential_grant_token(
						prefs.getProperty("ms_mails_client_id", ""),
						Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false),
						prefs.getProperty("ms_mails_tenant", ""),
						prefs.getProperty("ms_mails_scope", "https%3A%2F%2Fgraph.microsoft.com%2F.default"));
			}
		}
		
		// Returns null if the token response has no access_token entry.
		return access_token.getProperty("access_token");
	}
	
	

	/**
	 * Takes a path relative to the Graph v1.0 root, such as "users/<id>/mailFolders", and
	 * delegates to the full-URL variant.
	 */
	public String ms_graph_http_get_call(String command) throws Exception {
		return ms_graph_http_get_call_with_url("https://graph.microsoft.com/v1.0/" + command);
	}
	
	public String ms_graph_http_get_call_with_url(String url) throws Exception {

		String result = "";
		String error_message = "";
		// Up to five attempts with no pause between them. A 2xx response ends the loop. A non-2xx
		// response or any exception keeps the last error text and tries again.
		for(int x=0; x<5; x++) {
			try {
				URLConnection urlc = URLConnection.openConnection(new VRL(url), new Properties());
				// The query (and a nextLink) is url-encoded already.
				urlc.setRemoveDoubleEncoding(true);
				urlc.setRequestMethod("GET");
				// The token is fetched again on every attempt, so a refresh or a cache reload
				// happens between retries.
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				urlc.setRequestProperty("Content-Type", "application/json");
				urlc.setRequestProperty("Accept","*/*");
				int code = urlc.getResponseCode();
				// The body is read whatever the status code, so an error response's JSON becomes
				// the error message.
				result = Common.consumeResponse(urlc.getInputStream());
				if(prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
					msg("Microsoft Graph Response : URL : " + url + " Response" + result);
				}
				// Clearing error_message here is what marks success after earlier failed attempts.
				if (code >= 200 && code <= 299) {
					error_message = "";
					break;
				} else {
					error_message = result;
					msg(result);
				}
			}catch(Exception e) {
				msg(e);
				error_message = "Error : " + e;
			}
		}
		// After five failures, throws the last recorded response body or exception text.
		if(error_message.equals("") == false) {
			throw new Exception(error_message);
		}
		return result;
	}
	
	/**
	 * Resolves a mailbox name to its Graph user id. It first asks for the user directly, then
	 * scans the user list for an exact userPrincipalName match, and throws if neither finds an id.
	 */
	public String get_user_id(String ms_mails_user) throws Exception {
		
		String ms_user_id = "";
		
		try {
			// Any failure here, such as a parse problem, a missing user or HTTP errors after the
			// retries, is only logged, so the list scan below still runs.
			ms_user_id = (String) ((JSONObject) JSONValue.parse(ms_graph_http_get_call("users/" + ms_mails_user))).get("id");
			if(ms_user_id == null)
				ms_user_id = "";
		}catch(Exception e){
			msg(e);
		}

		if (ms_user_id.equals("")) {
			// Unlike the first lookup, a failure of this call propagates to the caller.
			String result = ms_graph_http_get_call("users/");
			Object obj = ((JSONObject) JSONValue.parse(result)).get("value");
			if (obj instanceof JSONArray) {
				JSONArray ja = (JSONArray) obj;
				for (int x = 0; x < ja.size(); x++) {
					if (ja.get(x) instanceof JSONObject) {
						JSONObject jo = (JSONObject) ja.get(x);
						// The comparison is case-sensitive and exact, and the first match returns
						// at once.
						if (jo.containsKey("userPrincipalName") && ((String) jo.get("userPrincipalName")).equals(ms_mails_user)) {
							return (String) jo.get("id");
						}
					}
				}
			}
		}

		if (ms_user_id.equals("")) {
			throw new Exception("Error : Could not find the user! " + ms_mails_user);
		}
		
		return ms_user_id;
	}

	/**
	 * Walks the path one folder at a time, matching displayName among the children of the previous
	 * level. It returns the Graph path segment. For example, "Inbox/Reports" gives
	 * "/mailFolders/ID1/" and then "/mailFolders/ID1/childFolders/ID2/", where ID1 and ID2 are the
	 * matched ids. The trailing slash lets callers append "messages" directly.
	 */
	public String get_mails_folder(String ms_user_id, String path) throws Exception {

		String command = "/mailFolders";
		
		// Empty segments are skipped, so leading, trailing or doubled slashes in the path make no
		// difference.
		String[] folders = path.split("/");
		for (int x = 0; x < folders.length; x++) {
			String folder = folders[x];
			
			if (folder.equals(""))
				continue;
			
			// After the first match the command ends with "/<id>/", so appending "childFolders"
			// lists that folder's children.
			if (command.equals("/mailFolders") == false)
				command += "childFolders";
			
			String result = "";
			try {
				// includeHiddenFolders=true lets hidden folders be matched by name as well.
				result = ms_graph_http_get_call("users/" + ms_user_id + command + "?includeHiddenFolders=true");
			}catch(Exception e) {
				// The user listing is logged only to help diagnose a wrong user id. The original
				// exception is rethrown either way.
				msg("Error: Error on listing mail folders! Username(Id): " + ms_user_id);
				msg("List users:");
				String users = "";
				try {
					users = ms_graph_http_get_call("users/");
					msg(users);
				}catch(Exception ee){
					msg("List users: " + ee);
				}
				throw e;
			}
			
			Object obj = ((JSONObject) JSONValue.parse(result)).get("value");
			if (obj instanceof JSONArray) {
				JSONArray ja = (JSONArray) obj;
				boolean found = false;
				for (int xx = 0; xx < ja.size(); xx++) {
					if (ja.get(xx) instanceof JSONObject) {
						JSONObject jo = (JSONObject) ja.get(xx);
						// The displayName comparison is case-sensitive, and the first matching
						// folder on the current page wins.
						if (jo.containsKey("displayName") && ((String) jo.get("displayName")).equals(folder)) {
							command += "/" + jo.get("id") + "/";
							found = true;
							break;
						}
					}
					// On the last entry of a page, the next page is loaded when @odata.nextLink is
					// present. Resetting xx to -1 makes the loop's increment restart it at index 0
					// of the new page.
					if (xx == ja.size() - 1 && ((JSONObject) JSONValue.parse(result)).get("@odata.nextLink") != null) {
						result = ms_graph_http_get_call_with_url((String) ((JSONObject) JSONValue.parse(result)).get("@odata.nextLink"));
						ja = (JSONArray) ((JSONObject) JSONValue.parse(result)).get("value");
						xx = -1;
					}
				}
				// Raised when no page contained the folder name, so a misspelled segment stops the
				// walk instead of listing the wrong folder.
				if (found == false) {
					throw new Exception("Error : Could not find folder: " + folder + "in path " + path);
				}
			}
		}

		return command;
	}
	
	/**
	 * Lists messages in a folder segment from get_mails_folder. It builds the query from the
	 * search and filter inputs, fetches the first page, and follows nextLink for more when more
	 * than 200 messages were asked for. Each page is flattened and run through the local filter by
	 * parse_message_result.
	 */
	public Vector get_messages(String ms_user_id, String ms_mails_folder, String ms_mails_search, String ms_mails_filter, int top) throws Exception {

		Vector messages = new Vector();
		
		// max_message keeps the requested total, and top is then capped at 200 for the per-request
		// $top.
		int max_message = top;
		
		if(top > 200)
			top = 200;
			
		String search = "?$top=" + top;
		String expand = "";
		
		Properties local_filter= new Properties();
		if (ms_mails_search.equals("") == false) {
			msg("Messages search: " + ms_mails_search);
			// Search conversion runs with filter=false, so clauses come out in the search syntax
			// with " AND "/" OR " joiners. LF_ and EXPAND clauses go into local_filter.
			ms_mails_search = convertInputQueryToMSGraphQuery(ms_mails_search, false, local_filter);
			// With the unread setting on and a search present, the unread condition is added to
			// the search here. The filter check below then skips it, so it is applied in exactly
			// one place.
			if(prefs.getProperty("ms_mail_unread", "false").equals("true")) {
				ms_mails_search = ms_mails_search + (ms_mails_search.equals("")?"":" AND ") + "(isread:false)";
			}
			msg("Messages search query parsed: " + ms_mails_search);
			search = "?$top=" + top + "&$search=\"" + Common.url_encode(ms_mails_search, ":") + "\"";
		}
		
		String filter = "";
		if (ms_mails_filter.equals("") == false) {
			msg("Messages filter: " + ms_mails_filter);
			// The filter uses the same local_filter as the search, so local rules from both inputs
			// are combined.
			ms_mails_filter = convertInputQueryToMSGraphQuery(ms_mails_filter, true, local_filter);
		}
		if(prefs.getProperty("ms_mail_unread", "false").equals("true") && ms_mails_search.equals("")) {
			ms_mails_filter = ms_mails_filter + (ms_mails_filter.equals("")?"":" and ") + "isRead eq false";
		}
		
		if (ms_mails_filter.equals("") == false) {
			msg("Messages filter query parsed: " + ms_mails_filter);
			// The encoded $filter is appended after "?$top=..." with "&". With no search or
			// filter, only $top is sent.
			filter = "&$filter=" + Common.url_encode(ms_mails_filter, ":(')");
		}
		
		// Removes the trailing slash of the folder segment before passing it to Common.last. The
		// result is compared with each message's parentFolderId in parse_message_result.
		String folder_id = ms_mails_folder;
		if(folder_id.endsWith("/")) {
			folder_id = folder_id.substring(0, folder_id.length() - 1);
		}
		folder_id = Common.last(folder_id);
		
		// mail_expand is removed from local_filter, not just read, so it is not later treated as a
		// field rule against the messages.
		if (local_filter.containsKey("mail_expand")) {
			expand = "&$expand=" + Common.url_encode((String) local_filter.remove("mail_expand"));
		}
		
		String result = "";
		
		try {
			result = ms_graph_http_get_call("users/" + ms_user_id + ms_mails_folder + "messages" + search + filter + expand);
		}catch(Exception e) {
			msg("Error on reading messages. Folder: " + ms_mails_folder + " Search: " + search + " Filter: " + filter);
			throw e;
		}

		// parse_message_result records its drop count into local_filter under
		// rejectedByLocalFilter, which is read back just below.
		Vector<Properties> new_messages = parse_message_result(result, folder_id, local_filter);
		messages.addAll(new_messages);
		
		if(local_filter.containsKey("rejectedByLocalFilter")) {
			msg("Messages dropped by local filter. Count: " + local_filter.getProperty("rejectedByLocalFilter", ""));
		}
		
		if(JSONValue.parse(result) != null) {
			Object next_url = ((JSONObject)JSONValue.parse(result)).get("@odata.nextLink");
			if(next_url != null && max_message > 200) {
				
				// Extra pages are fetched only when more than 200 were requested. For example,
				// 1000 gives 1000/200 = 5, reduced to 4, so one first page plus four more makes up
				// to 1000 messages. A request for 300 gives 1 extra page, and that page may add up
				// to 200 more.
				int loop = max_message / top;

				if(loop > 1)
					loop = loop - 1;
				
				for(int x = 0; x < loop; x++) {
					String url = (String)((JSONObject)JSONValue.parse(result)).get("@odata.nextLink");
					result = ms_graph_http_get_call_with_url(url);
					new_messages = parse_message_result(result, folder_id, local_filter);
					messages.addAll(new_messages);
					// Stops early when the mailbox runs out of pages.
					if(((JSONObject)JSONValue.parse(result)).get("@odata.nextLink") == null)
						break;
				}
			}
		}
		
		return messages;
	}
	
	public String convertInputQueryToMSGraphQuery(String text, boolean filter, Properties local_filter) {
		
		if(text.startsWith("[SQ]")) {
			text = text.substring("[SQ]".length());
			
			String filter_text = "";
			// Each match is a word followed by a colon, with the value running lazily until the
			// next whitespace-preceded "word:" or the end of the text.
			Pattern qp = Pattern.compile("(\\w+):\\s*(.*?)(?=\\s+\\w+:|$)");
			Matcher matcher = qp.matcher(text.trim());
			boolean next = false;
			next = matcher.find();
			// At most 50 clauses are read, and any further clauses are ignored.
			for(int x = 0; x < 50 && next; x++) {
			    String field = matcher.group(1).trim();
			    String value = matcher.group(2).trim();
			    boolean isOR = false;
			    // A value ending in " |" means "OR with the next clause". The two-character marker
			    // is cut off the value before it is parsed.
			    if(value.endsWith(" |")) {
			    	isOR = true;
			    	value = value.substring(0, value.length() - "|".length() - 1);
			    }
			    // The next match is looked up now, so the code below knows whether this clause is
			    // the last one.
			    next = matcher.find();
			    
			    // LF_mail_<name> clauses become local rules under mail_<name>, and EXPAND becomes
			    // mail_expand. Neither adds anything to the server query.
			    if(field.startsWith("LF_mail_") || field.equals("EXPAND")) {
			    	if(field.startsWith("EXPAND"))
			    		field = "mail_expand";
			    	else
			    		field = field.substring("LF_".length());
			    	local_filter.put(field, value);
				    if(next == false && filter_text.equals("") == false) {
				    	// When a local rule is the last clause, the joiner already appended after
				    	// the previous clause would dangle, so it is cut off.
				    	filter_text = filter_text.substring(0, filter_text.length() - (filter_text.endsWith(filter?"or":" OR ")?(filter?"or":" OR "):(filter?"and":" AND ")).length());
				    }else if(isOR && filter_text.endsWith(filter?"and":" AND ")) {
				    	filter_text = filter_text.substring(0, filter_text.length() - (filter?"and":" AND ").length());
				    	filter_text = filter_text + (filter?"or":" OR ");
				    }
				    value = "";
			    }else {
			    	if(filter)
			    		field = getFilterField(field);
					
			    	// A "|" inside a value splits it into alternatives that are ORed inside one
			    	// pair of parentheses. For example, "subject: a|b" in filter mode gives
			    	// "((subject eq 'a')or(subject eq 'b'))".
			    	if(value.contains("|")) {
				    	String or_text = "(";
				    	
				    	String[] queries = value.split("\\|");
					    for(int xx = 0; xx < queries.length; xx++) {
					    	String query = queries[xx];
					    	query = parseFieldQuery(field, query, filter);
					    	if(query.equals("") == false) {
						    	or_text += query;
						    	if(xx != queries.length - 1) {
						    		or_text += (filter?"or":" OR ");
						    	}
					    	}
					    }
						
					    or_text += ")";
				    	value = or_text;
				    }else {
				    	value = parseFieldQuery(field, value, filter);
				    }
			    }
			    
			    // Only clauses that produced text get a joiner after them, and only when another
			    // clause follows.
			    if(value.equals("") == false) {
				    filter_text += value;
				    if(x != 30 - 1 && next) {
					    if(isOR) {
					    	filter_text += (filter?"or":" OR ");
					    }else {
					    	filter_text += (filter?"and":" AND ");
					    }
				    }
			    }
			}
			text = filter_text;
			
		}
		return text;
	}
	
	/**
	 * Turns one field and value pair into a parenthesised query fragment, or "" when nothing
	 * usable remains. A leading "!" negates the fragment, and any other "!" in the value is
	 * deleted.
	 */
	public String parseFieldQuery(String field, String value, boolean filter) {
		
		String field_query = "";

		if(filter) {
			if(value.startsWith("!")) {
				value = value.substring(1);
				field_query += " not(";
				if(value.contains("!"))
					value = Common.replace_str(value, "!", "");
			}
			
    		// Field names containing date, size or number take comparison operators. For example,
    		// "size: >1000" becomes "(size gt 1000)".
    		if(field.toLowerCase().contains("date") || field.toLowerCase().contains("size") || field.toLowerCase().contains("number")) {

    			// Two-character operators are replaced first; otherwise ">=" would be split by the
    			// single-character replacements into " gt " followed by " eq ".
    			value = Common.replace_str(value, ">=", " ge ");
    			value = Common.replace_str(value, "<=", " le ");
    			value = Common.replace_str(value, "<", " lt ");
    			value = Common.replace_str(value, ">", " gt ");
    			value = Common.replace_str(value, "=", " eq ");
    			if(value.equals("") == false && value.equals("*") == false) {
    				field_query += "(" + field + value + ")";
    				if(field_query.startsWith(" not("))
    					field_query += ")";
    			}
    		}else {
		    	// "*x*" becomes a contains() test, a trailing "*" becomes startswith(), and a
		    	// plain value becomes an eq comparison.
		    	if(value.equals("*") == false && value.startsWith("*") && value.endsWith("*")) {

		    		value = value.substring(1, value.length() - "*".length());
	    			value = "(contains(" + field + ", '" + value + "'))";
		    		
		    	}else if(value.equals("*") == false && value.contains("*") && value.indexOf("*") != (value.length() - 1)) {
		    		// A "*" anywhere other than the end cannot be expressed in $filter, so the
		    		// code logs it, removes every "*" and falls back to an exact eq match.
		    		StringBuilder temp = new StringBuilder();
		    		temp.append("Error: Invalid Filter Parameter! Query part: ");
		    		temp.append(value);
		    		temp.append(". Suffix matching are not supported. Use Local Filter instead.");
		    		msg(temp.toString());
		    		value = Common.replace_str(value, "*", "");
		    		value = "(" + field + " eq '" + value + "')";
		    	}else if(value.equals("*") == false && value.endsWith("*")) {

		    		value = value.substring(0, value.length() - 1);
	    			value = "(startswith(" + field + ", '" + value + "'))";
		    	}else {
	    			value = "(" + field + " eq '" + value + "')";
		    	}

				if(value.equals("") == false && value.equals("*") == false) {
					field_query += value;
					if(field_query.startsWith(" not("))
						field_query += ")";
				}
    		}
    	}else {
			// Search mode: negation is written as "(NOT ...)" and closed at the end.
			if(value.startsWith("!")) {
				value = value.substring(1);
				field_query += "(NOT ";
				if(value.contains("!"))
					value = Common.replace_str(value, "!", "");
			}
	    	// In search mode, surrounding stars are dropped and the bare term is sent, while a
	    	// single trailing "*" is kept in the term.
	    	if(value.equals("*") == false && value.startsWith("*") && value.endsWith("*")) {

	    		value = value.substring(1, value.length() - "*".length());
				
	    	}
				
	    	// Leftover stars that are not at the end are logged and removed, as in filter mode.
	    	if(value.contains("*") && value.indexOf("*") != (value.length() - 1)) {
	    		StringBuilder temp = new StringBuilder();
	    		temp.append("Error: Invalid Search Parameter! Query part: ");
	    		temp.append(value);
	    		temp.append(". Suffix matching are not supported. Use Local Filter instead.");
	    		msg(temp.toString());
	    		value = Common.replace_str(value, "*", "");
	    	}
	    	if(value.equals("") == false && value.equals("*") == false) {
		    	// Values carrying a comparison operator are written as "(field value)", for
		    	// example "(size >1000)", and others as "(field:value)".
		    	if(value.contains("=") || value.contains(">") || value.contains("<")) {
		    		field_query += "(" + field + " " + value + ")";
		    	}else {
		    		// A value containing spaces is wrapped in backslash-escaped quotes, because
		    		// the whole search expression already sits inside double quotes in $search.
		    		// For example, "hello world" gives (subject:\"hello world\").
		    		if(value.contains(" "))
		    			value = "\\\"" + value + "\\\"";
		    		field_query += "(" + field + ":" + value + ")";
		    	}
	    	}
			if(field_query.toUpperCase().startsWith("(NOT "))
				field_query += ")";
    	}
    	
    	return field_query;
	}

	/**
	 * Maps short field names from the simple query syntax to Graph $filter property paths; any
	 * other name passes through unchanged.
	 */
	public String getFilterField(String field) {

    	// to, cc and bcc are only logged as unsupported and are still returned unchanged.
    	if(field.equals("to") || field.equals("cc") || field.equals("bcc")) {
    		msg("Error: Recipient filtering (toRecipients, ccRecipients, bccRecipients) failed. The Microsoft Graph API does not support using $filter on recipient collections. Use Search Filter (KQL) or Local filtering instead (Simple Query [SQ] field as LF_ and the message variable name).");
    	}
		
		if(field.equals("from"))
			field = "from/emailAddress/address";
		if(field.equals("body"))
			field = "body/content";
		if(field.equals("hasattachment"))
			field = "hasAttachments";
		if(field.equals("sent"))
			field = "sentDateTime";
		if(field.equals("received"))
			field = "receivedDateTime";
		if(field.equals("isread"))
			field = "isRead";
		
		return field;
	}
	
	/**
	 * Flattens one Graph message page into Properties keyed "mail_<field>" and drops messages that
	 * fail the local rules. When any message is rejected, the rejected count is written into
	 * local_filter.
	 */
	public static Vector parse_message_result(String result, String folder_id, Properties local_filter) throws Exception{
		Vector messages = new Vector();
    	int rejectedByLocalFilter = 0;
		Object obj = ((JSONObject) JSONValue.parse(result)).get("value");
		if (obj instanceof JSONArray) {
			JSONArray ja = (JSONArray) obj;
			for (int x = 0; x < ja.size(); x++) {
				if (ja.get(x) instanceof JSONObject) {
					Properties item = new Properties();
					JSONObject jo = (JSONObject) ja.get(x);
					// Skips messages whose parentFolderId differs from the expected folder id.
					// Messages without that property are kept.
					if(jo.containsKey("parentFolderId") && jo.get("parentFolderId") != null && ((String)jo.get("parentFolderId")).equals(folder_id) == false)
						continue;
					
					// Each entry's toString has the form "key=value", so the key is the text
					// before the first "=".
					Object[] a = (Object[]) jo.entrySet().toArray();
		            for (int i = 0; i < a.length; i++) {
		            	String key2 = a[i].toString().substring(0, a[i].toString().indexOf("="));
		            	
		            	// Nested objects get dedicated flat keys, such as mail_body_type and
		            	// mail_body_content for the body, or mail_from and mail_from_name for
		            	// from.
		            	if (key2.trim().equals("body")) {
		            		JSONObject body = ((JSONObject) jo.get(key2));
		            		
		            		if(body.containsKey("contentType")) {
		            			item.put("mail_body_type", String.valueOf(body.get("contentType")).trim());
		            		}
		            		if(body.containsKey("content")) {
		            			item.put("mail_body_content", String.valueOf(body.get("content")));
		            		}
						} else if (key2.trim().equals("from") && ((JSONObject)jo.get(key2)).get("emailAddress") != null) {
		            		JSONObject from = ((JSONObject) ((JSONObject)jo.get(key2)).get("emailAddress"));
		            		
		            		if(from.containsKey("name")) {
		            			item.put("mail_from_name", String.valueOf(from.get("name")).trim());
		            		}
		            		if(from.containsKey("address")) {
		            			item.put("mail_from", String.valueOf(from.get("address")).trim());
		            		}
						} else if (key2.trim().equals("sender") && ((JSONObject)jo.get(key2.trim())).get("emailAddress") != null) {
		            		JSONObject from = ((JSONObject) ((JSONObject)jo.get(key2.trim())).get("emailAddress"));
		            		
		            		if(from.containsKey("name")) {
		            			item.put("mail_sender_name", String.valueOf(from.get("name")).trim());
		            		}
		            		if(from.containsKey("address")) {
		            			item.put("mail_sender", String.valueOf(from.get("address")).trim());
		            		}
						} else if (key2.trim().equals("toRecipients") && jo.get(key2.trim()) instanceof JSONArray) {
							// Recipient lists become two comma-separated strings, one of addresses
							// and one of display names. Entries without emailAddress are skipped,
							// so the two lists can differ in length.
							JSONArray toa = (JSONArray) jo.get(key2.trim());
							String to = "";
							String to_names = "";
							for(int xx = 0; xx < toa.size(); xx++) {
								if(((JSONObject) toa.get(xx)).get("emailAddress") == null)
									continue;
								JSONObject to_obj = ((JSONObject) ((JSONObject) toa.get(xx)).get("emailAddress"));
								if(to_obj.get("address") != null) {
									to += (to.equals("")?"":",") + to_obj.get("address").toString().trim();
								}
								if(to_obj.get("name") != null) {
									to_names += (to_names.equals("")?"":",") + to_obj.get("name").toString().trim();
								}
							}
							item.put("mail_to", to);
							item.put("mail_to_names", to_names);
							
						} else if (key2.trim().equals("ccRecipients") && jo.get(key2.trim()) instanceof JSONArray) {
							JSONArray cca = (JSONArray) jo.get(key2.trim());
							String cc = "";
							String cc_names = "";
							for(int xx = 0; xx < cca.size(); xx++) {
								if(((JSONObject) cca.get(xx)).get("emailAddress") == null)
									continue;
								JSONObject cc_obj = ((JSONObject) ((JSONObject) cca.get(xx)).get("emailAddress"));
								if(cc_obj.get("address") != null) {
									cc += (cc.equals("")?"":",") + cc_obj.get("address").toString().trim();
								}
								if(cc_obj.get("name") != null) {
									cc_names += (cc_names.equals("")?"":",") + cc_obj.get("name").toString().trim();
								}
							}
							item.put("mail_cc", cc);
							item.put("mail_cc_names", cc_names);
							
						} else if (key2.trim().equals("bccRecipients") && jo.get(key2.trim()) instanceof JSONArray) {
							JSONArray bcca = (JSONArray) jo.get(key2.trim());
							String bcc = "";
							String bcc_names = "";
							for(int xx = 0; xx < bcca.size(); xx++) {
								if(((JSONObject) bcca.get(xx)).get("emailAddress") == null)
									continue;
								JSONObject bcc_obj = ((JSONObject) ((JSONObject) bcca.get(xx)).get("emailAddress"));
								if(bcc_obj.get("address") != null) {
									bcc += (bcc.equals("")?"":",") + bcc_obj.get("address").toString().trim();
								}
								if(bcc_obj.get("name") != null) {
									bcc_names += (bcc_names.equals("")?"":",") + bcc_obj.get("name").toString().trim();
								}
							}
							item.put("mail_bcc", bcc);
							item.put("mail_bcc_names", bcc_names);
							
						} else if (key2.trim().equals("replyTo") && jo.get(key2.trim()) instanceof JSONArray) {
							JSONArray r_toa = (JSONArray) jo.get(key2.trim());
							String reply_to = "";
							String reply_to_names = "";
							for(int xx = 0; xx < r_toa.size(); xx++) {
								if(((JSONObject) r_toa.get(xx)).get("emailAddress") == null)
									continue;
								JSONObject reply_to_obj = ((JSONObject) ((JSONObject) r_toa.get(xx)).get("emailAddress"));
								if(reply_to_obj.get("address") != null) {
									reply_to += (reply_to.equals("")?"":",") + reply_to_obj.get("address").toString().trim();
								}
								if(reply_to_obj.get("name") != null) {
									reply_to_names += (reply_to_names.equals("")?"":",") + reply_to_obj.get("name").toString().trim();
								}
							}
							item.put("mail_reply_to", reply_to);
							item.put("mail_reply_to_names", reply_to_names);
							
						} else if (key2.trim().equals("attachments") && jo.get(key2.trim()) instanceof JSONArray) {

							// Present only when the request expanded attachments. The attachments
							// are kept as a Vector of Properties, not a string, for the attachment
							// rules below.
							Vector attachments = parse_attachments((JSONArray) jo.get(key2.trim()));
							item.put("mail_attachments_count", String.valueOf(attachments.size()));
							item.put("attachments", attachments);
							
						} else {
							// Every other property is stored as its trimmed string form, so a JSON
							// null becomes "null".
							String value = String.valueOf(jo.get(key2)).trim();
							// For keys containing "time" whose value parses as an ISO-8601
							// instant, an epoch-millisecond copy "mail_<key>_millis" is added as
							// well. Values that fail to parse are silently skipped.
							if(key2.toLowerCase().contains("time") && value.equals("null") == false && value.isEmpty() == false) {
			            		try {
					            	Instant instant = Instant.parse(value);
					            	long millis = instant.toEpochMilli();
					            	item.put("mail_" + key2 + "_millis", String.valueOf(millis));
					            }catch(Exception e) {}
			            	}
							item.put("mail_" + key2.trim(), value);
						}
		            }
		            
		            // isRead and isDraft are also stored without the mail_ prefix, next to their
		            // mail_ copies.
		            if(jo.containsKey("isRead") && jo.get("isRead") != null) {
		            	item.put("isRead", jo.get("isRead").toString());
		            }
		            if(jo.containsKey("isDraft") && jo.get("isDraft") != null) {
		            	item.put("isDraft", jo.get("isDraft").toString());
		            }
		            
		            // A rule whose key is missing from the message is not applied at all, so the
		            // message is kept. The first failing rule rejects the message and ends the
		            // checks.
		            Enumeration keys = local_filter.keys();
		        	while (keys.hasMoreElements()) {
		        		String key = keys.nextElement().toString();
		        		if(key.startsWith("mail_attachments_") && item.containsKey("attachments")) {
		        			// The filter, set under the prefixed key, applies to the attachment field
		        			// the rest of the key names; one failing attachment drops the message.
		        			Properties attachment_filter = new Properties();
		        			attachment_filter.put(key.substring("mail_attachments_".length()), local_filter.getProperty(key, ""));
		        			key = key.substring("mail_attachments_".length());
		        			Vector atachments = (Vector)item.get("attachments");
			        		boolean found = false;
		        			for(int xx = 0; xx < atachments.size(); xx++) {
		        				Properties atachment = (Properties)atachments.get(xx);

		        				// Values starting with ">", "<" or "=" are numeric or date
		        				// comparisons, and check_logical_filter returns true when the
		        				// attachment fails.
		        				if(attachment_filter.getProperty(key, "").startsWith(">") || attachment_filter.getProperty(key, "").startsWith("<") || attachment_filter.getProperty(key, "").startsWith("=")) {
				        			if(check_logical_filter(attachment_filter, atachment, key)){
				        				found = true;
				    		        	rejectedByLocalFilter++;
				        				break;
				        			}
		        				}else {
		        					// Pattern rules use Common.do_search, and a false result
		        					// rejects the message. Attachments that lack the field are not
		        					// checked.
		        					if(atachment.containsKey(key) && Common.do_search(attachment_filter.getProperty(key, "*"), atachment.getProperty(key, ""), false, 0) == false ) {
		        						found = true;
		        						rejectedByLocalFilter++;
		        						break;
		        					}
		        				}
		        			}
		        			if(found) {
		        				item = null;
		        				break;
		        			}
		        		}else if(item.containsKey(key)) {
	        				// Same split as for attachments: comparison rules go to
	        				// check_logical_filter, and anything else is a Common.do_search
	        				// pattern against the flattened message value.
	        				if(local_filter.getProperty(key, "").startsWith(">") || local_filter.getProperty(key, "").startsWith("<") || local_filter.getProperty(key, "").startsWith("=")){
			        			if(check_logical_filter(local_filter, item, key)){
			        				item = null;
			    		        	rejectedByLocalFilter++;
			    		        	break;
			        			}
			        		}else if(Common.do_search(local_filter.getProperty(key, "*"), item.getProperty(key, ""), false, 0) == false ) {
		    		        	item = null;
		    		        	rejectedByLocalFilter++;
		    		        	break;
		    		        }
		        		}
		        	}
		        	if(item != null)
		        		messages.add(item);
				}
			}
		}
		
		// The counter is stored only when non-zero, so a page with no rejections leaves any
		// earlier count in place.
		if(rejectedByLocalFilter > 0) {
        	local_filter.put("rejectedByLocalFilter", String.valueOf(rejectedByLocalFilter));
		}
		return messages;
	}

	/**
	 * Returns true when the item fails the comparison, meaning it should be rejected. For example,
	 * rule ">1000" against "500" compares 500 > 1000, which is false, so the method returns true.
	 */
	public static boolean check_logical_filter(Properties local_filter, Properties item, String key) {
		try {
			
			long mv = 0;
			long fv = 0;
			
			// Strips the operator: two characters for ">=" or "<=", otherwise one.
			String value = local_filter.getProperty(key, "").startsWith(">=") || local_filter.getProperty(key, "").startsWith("<=") ? local_filter.getProperty(key, "").substring(2).trim() : local_filter.getProperty(key, "").substring(1).trim(); 
			// Keys containing "date" are compared as parsed dates in milliseconds, and all others
			// as long integers.
			if(key.toLowerCase().contains("date")) {
				mv = parseDate(item.getProperty(key, "")).getTime();
				fv = parseDate(value).getTime();
			} else {
				mv = Long.parseLong(item.getProperty(key, ""));
				fv = Long.parseLong(value);
			}
			
			// ">=" and "<=" are tested before ">" and "<", because those strings also start with
			// the single-character operators.
			if(local_filter.getProperty(key, "").startsWith(">=")) {
				if(mv >= fv) {
					return false;
				}else {
					return true;
				}
			}
			if(local_filter.getProperty(key, "").startsWith("<=")) {
				if(mv <= fv) {
					return false;
				}else {
					return true;
				}
			}
			if(local_filter.getProperty(key, "").startsWith(">")) {
				if(mv > fv) {
					return false;
				}else {
					return true;
				}
			}
			if(local_filter.getProperty(key, "").startsWith("<")) {
				if(mv < fv) {
					return false;
				}else {
					return true;
				}
			}
			if(local_filter.getProperty(key, "").startsWith("=")) {
				if(mv == fv) {
					return false;
				}else {
					return true;
				}
			}
			return false;
		}catch(Exception e) {
			// Unparseable numbers, or a null date from parseDate, end up here, and the item is
			// kept rather than rejected.
			return false;
		}
	}

	/**
	 * Tries four ISO-like patterns and returns the last one that parses, or null if none do.
	 * Patterns without X are read in the JVM's default time zone.
	 */
	public static Date parseDate(String date) {
		
		Date d = null;
		// The loop does not stop at the first success, so a later, more detailed pattern overrides
		// a date-only parse of the same text.
		for (String format : "yyyy-MM-dd,yyyy-MM-dd'T'HH:mm:ss,yyyy-MM-dd'T'HH:mm:ssX,yyyy-MM-dd'T'HH:mm:ss.SSSX".split(",")) {
		    try {
		    	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		    	d = sdf.parse(date);
		    } catch (Exception e) {
		    }
		}
		return d;
	}
	
	/**
	 * Lists a message's attachment metadata through the same folder segment used for messages.
	 */
	public Vector get_attachments(String ms_user_id, String ms_mails_folder, String message_id) throws Exception {

		String result = "";
		try {
			// $select limits the response to metadata fields, so the attachment content itself is
			// not downloaded.
			result = ms_graph_http_get_call("users/" + ms_user_id + ms_mails_folder + "messages/" + message_id + "/attachments?$select=id,name,size,contentType,lastModifiedDateTime");
		}catch(Exception e) {
			msg("Error on reading attachments of message. Folder: " + ms_mails_folder + " Message id: " + message_id);
			throw e;
		}
		
		Vector attachments = new Vector();
		Object obj = ((JSONObject) JSONValue.parse(result)).get("value");
		attachments = parse_attachments((JSONArray)obj);
		return attachments;
	}
	
	/**
	 * Flattens each attachment object into Properties under its own Graph key names, without a
	 * mail_ prefix. Time fields also get a "<key>_millis" copy, and non-object entries are
	 * skipped.
	 */
	public static Vector parse_attachments(JSONArray obj) {
		Vector attachments = new Vector();
		JSONArray ja = (JSONArray) obj;
		for(int x = 0; x < ja.size(); x++) {
			if(ja.get(x) instanceof JSONObject){
				Properties item = new Properties();
				JSONObject jo = (JSONObject) ja.get(x);
				
				Object[] a = (Object[]) jo.entrySet().toArray();
	            for (int i = 0; i < a.length; i++) {
	            	String key2 = a[i].toString().split("=")[0];
	            	String value = String.valueOf(jo.get(key2)).trim();
	            	if(key2.toLowerCase().contains("time") && value.equals("null") == false && value.isEmpty() == false) {
	            		try {
					    	Instant instant = Instant.parse(value);
					    	long millis = instant.toEpochMilli();
					    	item.put(key2 + "_millis", String.valueOf(millis));
					    }catch(Exception e) {}
	            	}
	            	item.put(key2.trim(), value);
	            }
	            attachments.add(item);
			}
		}
		return attachments;
	}
	
	/**
	 * PATCHes isRead=true on one message, with the same five-attempt retry loop as the GET calls.
	 */
	public void mark_message_as_read(String ms_user_id, String ms_mails_folder, String message_id) throws Exception {
		String command = "users/" + ms_user_id + ms_mails_folder + "messages/" + message_id;
		
		String error_message = "";
		for(int x=0; x<5; x++) {
			try {
				URLConnection urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/" + command), new Properties());
				
				urlc.setRemoveDoubleEncoding(true);
				urlc.setDoOutput(true);
				urlc.setRequestMethod("PATCH");
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				urlc.setRequestProperty("Content-Type","application/json; charset=utf-8");
				urlc.setRequestProperty("Accept","application/json; charset=utf-8");
				
				JSONObject data = new JSONObject();
				data.put("isRead", new Boolean(true));
				
				// json-simple's JSONObject.toString returns the same text as toJSONString, so the
				// declared length matches the bytes written.
				urlc.setLength(data.toJSONString().getBytes("UTF8").length);
				
				OutputStream out = urlc.getOutputStream();
				out.write(data.toString().getBytes("UTF8"));
				out.close();
				
				int code = urlc.getResponseCode();
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				
				if (code >= 200 && code <= 299) {
					error_message = "";
					if(prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
						msg("Microsoft Graph Response : URL : https://graph.microsoft.com/v1.0/" + command + " Response" + result);
					}
					break;
				} else {
					error_message = result;
					msg(result + "\r\n");
				}
			}catch(Exception e) {
				msg("Error on marking the email as read. Folder : " + ms_mails_folder + " Message id: " + message_id);
				msg(e);
				error_message = e.getMessage();
			}
		}
		
		if(error_message.equals("") == false) {
			throw new Exception(error_message);
		}
	}
	
	/**
	 * POSTs a copy request to the message's copy action. dest_folder_id must be a Graph folder id,
	 * such as the one embedded in a get_mails_folder result, not a display path.
	 */
	public void copy_message(String ms_user_id, String ms_mails_folder, String message_id, String dest_folder_id) throws Exception {
		String command = "users/" + ms_user_id + ms_mails_folder + "messages/" + message_id + "/copy";
		
		String error_message = "";
		for(int x=0; x<5; x++) {
			try {
				if(x>0) {
					msg("Retry on copy message : " + x + " message id : " + message_id);
				}
				URLConnection urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/" + command), new Properties());
				
				urlc.setRemoveDoubleEncoding(true);
				urlc.setDoOutput(true);
				urlc.setRequestMethod("POST");
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				urlc.setRequestProperty("Content-Type","application/json; charset=utf-8");
				urlc.setRequestProperty("Accept","application/json; charset=utf-8");
				
				JSONObject data = new JSONObject();
				data.put("destinationId", dest_folder_id);
				
				urlc.setLength(data.toJSONString().getBytes("UTF8").length);
				
				OutputStream out = urlc.getOutputStream();
				out.write(data.toString().getBytes("UTF8"));
				out.close();
				
				int code = urlc.getResponseCode();
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				
				if (code >= 200 && code <= 299) {
					error_message = "";
					if(prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
						msg("Microsoft Graph Response : URL : https://graph.microsoft.com/v1.0/" + command + " Response" + result);
					}
					break;
				} else {
					error_message = "Error : " + result;
					msg(result + "\r\n");
				}
			}catch(Exception e) {
				msg("Error on copying the email. Source folder : " + ms_mails_folder + " Message id: " + message_id + " Destination folder id: " + dest_folder_id);
				msg(e);
				error_message = "Error : " + e;
			}
		}
		
		if(error_message.equals("") == false) {
			throw new Exception(error_message);
		}
	}
	
	/**
	 * Sends a DELETE for the message with no request body, retrying up to five times. It logs the
	 * folder and message id once before throwing the final error.
	 */
	public void delete_message(String ms_user_id, String ms_mails_folder, String message_id) throws Exception {
		String command = "users/" + ms_user_id + ms_mails_folder + "messages/" + message_id;
		
		String error_message = "";
		for(int x=0; x<5; x++) {
			try {
				if(x>0) {
					msg("Retry on delete message : " + x + " message id : " + message_id);
				}
				URLConnection urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/" + command), new Properties());
				
				urlc.setRemoveDoubleEncoding(true);
				urlc.setRequestMethod("DELETE");
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				
				int code = urlc.getResponseCode();
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				
				if (code >= 200 && code <= 299) {
					error_message = "";
					if(prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
						msg("Microsoft Graph Response : URL : https://graph.microsoft.com/v1.0/" + command + " Response" + result);
					}
					break;
				} else {
					msg(result + "\r\n");
					error_message = result;
				}
			}catch(Exception e) {
				msg(e);
				error_message = "Error : " + e;
			}
		}
		
		if(error_message.equals("") == false) {
			msg("Error on deleting the message. Folder: " + ms_mails_folder + " Message id: " + message_id);
			throw new Exception(error_message);
		}
	}
	
	/**
	 * All log lines go to the "SERVER" channel at level 1 with a fixed prefix.
	 */
	public void msg(String s) {
		Common.log("SERVER", 1, "Microsoft Graph Mails:" + s);
	}
	
	/**
	 * Logs the thread name, the exception text, and one line per stack frame as class.method:line.
	 */
	public void msg(Exception e) {
        msg(Thread.currentThread().getName());
        msg(e.toString());
        StackTraceElement[] ste = e.getStackTrace();
        for (int x = 0; x < ste.length; x++) {
            msg(ste[x].getClassName() + "." + ste[x].getMethodName() + ":" + ste[x].getLineNumber());
        }
    }
}
