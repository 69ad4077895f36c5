/*
 * Runs one-off connection tests for configured task types and reports each outcome as an XML
 * commandResult whose response text is URL-encoded. test picks the Microsoft Graph mail, JMS or
 * Kafka check from the "type" property. Each of these checks catches its own failures and returns
 * an "ERROR: " response instead of throwing. normalizeRequestConfig decodes raw request values
 * before the JMS and Kafka clients see them. testPopImapTask instead returns a Vector of log
 * lines, and when a sample query is requested it closes the folder and store itself.
 */
package com.branevik.job.utils;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.VRL;
import com.branevik.job.utils.jms.CrushFTPJMSClient;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Store;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class TestTaskConnection {

	/**
	 * The type match is exact and case-sensitive, so a missing or differently cased type gets the
	 * invalid-type response; testPopImapTask is not reachable from here.
	 */
	public static String test(Properties settings) {
		if (settings.getProperty("type", "").equals("MicrosoftMails")) {
			return testMicrosoftMails(settings);
		} else if (settings.getProperty("type", "").equals("JMS")) {
			return testJMSTask(settings);
		} else if (settings.getProperty("type", "").equals("Kafka")) {
			return testKafkaTask(settings);
		}
		return "<commandResult><response>" + Common.url_encode("Error: Invalid task type!") + "</response></commandResult>";
	}

	public static String testKafkaTask(Properties request) {
		String test_result = "";
		try {
			Properties config = normalizeRequestConfig(request);
			BraneVikKafkaProducer producer = new BraneVikKafkaProducer(BraneVikKafkaProducer.loadConfig(config), new TaskTools());
			producer.testConnection();
			test_result = "<commandResult><response>" + Common.url_encode("Success!") + "</response></commandResult>";
		} catch (Exception e) {
			// The error text is built from the exception chain: a top-level
			// InvocationTargetException is dropped as noise, then up to seven causes are appended.
			// For example, wrapper, then IOException, then ConnectException gives " Caused by:
			// IOException... Caused by: ConnectException...". A cause that is not an Exception
			// fails the cast, and the text built so far is kept.
			String error = e + "";
			Common.log("SERVER", 1, e);
			if (e.getCause()!=null) {
				try {
					Exception ee = (Exception)e.getCause();
					if (error.contains("InvocationTargetException")) {
						error = "";
					}					
					error += " Caused by: " + ee;
					for(int xx=0;xx<6;xx++) {
						Common.log("SERVER", 1, e);					
						if (ee.getCause()!=null) {
							ee = (Exception)ee.getCause();
							error += " Caused by: " + ee;
						}else {
							break;
						}
					}
				}catch(Exception eee) {
					Common.log("SERVER", 1, eee);
				}
			}			
			test_result = "<commandResult><response>ERROR: " + Common.url_encode(error) + "</response></commandResult>";
		}
		return test_result;
	}

	public static String testMicrosoftMails(Properties request) {
		String test_result = "";
		try {
			// All three credentials must be non-empty before a token is requested; each missing
			// one produces its own message.
			if (request.getProperty("ms_mails_client_id", "").equals("")) {
				throw new Exception("Missing client id.");
			}
			if (request.getProperty("ms_mails_client_secret", "").equals("")) {
				throw new Exception("Missing secret id.");
			}
			if (request.getProperty("ms_mails_tenant", "").equals("")) {
				throw new Exception("Missing tenant.");				
			}
			// The secret is URL-decoded and then passed through encryptDecrypt with false. The
			// scope default is already URL-encoded and is passed on without decoding.
			Properties p = Common.ms_client_credential_grant_token(
					Common.url_decode(request.getProperty("ms_mails_client_id", "")), 
					Common.encryptDecrypt(Common.url_decode(request.getProperty("ms_mails_client_secret", "")), false), 
					Common.url_decode(request.getProperty("ms_mails_tenant", "")),
					request.getProperty("ms_mails_scope", "https%3A%2F%2Fgraph.microsoft.com%2F.default"));				
			String access_token = p.getProperty("access_token", "");
			if (access_token.equals("")) {
				throw new Exception("Authentication failed.");
			}
			// The second dot-separated segment of the token, which in a JWT is the claims payload,
			// is decoded and searched as text. Since "Mail.ReadWrite" contains "Mail.Read", either
			// grant passes. A token without dots skips this check.
			if (access_token.split("\\.").length > 1) {
				String signature = access_token.split("\\.")[1];
				byte[] decoded_bytes = Base64.decode(signature);
				String data = new String(decoded_bytes, "UTF-8");
				if (!data.contains("Mail.ReadWrite") && !data.contains("Mail.Read")) {
					throw new Exception("Missing permission of : Mail.ReadWrite and Mail.Read.");
				}
			}
			String result = "Authentication : Success!\n\n";
			// getBearer is overridden so every Graph call below reuses the token just obtained
			// instead of requesting a new one.
			MicrosoftGraphMails ms_graph_mails = new MicrosoftGraphMails(request) {
				@Override
				public String getBearer() throws Exception {
					return access_token;
				}					
			};

			result += "Test search and filter query:\n";
			
			String ms_user_id = Common.url_decode(request.getProperty("ms_mails_user", "").trim()); 
			// Only the exact value "true" makes the configured user be resolved through a Graph
			// lookup; otherwise it is used as given.
			if (request.getProperty("ms_mails_get_user_id", "").equals("true")) {
				ms_user_id = ms_graph_mails.get_user_id(ms_user_id);
			}					
			String ms_mails_folder = ms_graph_mails.get_mails_folder(ms_user_id, Common.url_decode(request.getProperty("ms_mails_folder_name", "").trim()));
			String ms_mails_search = Common.url_decode(request.getProperty("ms_mails_search", "").trim());
			// A leading "[TM]" marker is stripped case-insensitively, so "[tm]from:x" becomes
			// "from:x". The filter below gets the same treatment.
			if (ms_mails_search.toUpperCase().startsWith("[TM]")) {
				ms_mails_search = ms_mails_search.substring("[TM]".length());
			}
			String ms_mails_filter = Common.url_decode(request.getProperty("ms_mails_filter", "").trim());
			if (ms_mails_filter.toUpperCase().startsWith("[TM]")) {
				ms_mails_filter = ms_mails_filter.substring("[TM]".length());
			}
			// At most 10 messages are requested, and the loop below caps output at 10 as well.
			Vector messages = ms_graph_mails.get_messages(ms_user_id, ms_mails_folder, ms_mails_search, ms_mails_filter, 10);

			result += "Emails:\n";
			for (int x = 0; x < messages.size() && x < 10; x++) {
				if(x > 0) {
					result += "\n";
				}
				Properties message = (Properties) messages.get(x);
				String fields = "mail_sentDateTime,mail_receivedDateTime,mail_from,mail_sender,mail_to,mail_bcc,mail_cc,mail_reply_to,mail_subject,mail_hasAttachments,mail_isRead,isDraft,mail_importance,mail_attachments_count";
				String[] keys = fields.split(",");
				for (int xx = 0; xx < keys.length; xx++) {
					String key = keys[xx];
					// Only keys that are present and non-empty are printed, in the fixed order
					// above; messages are separated by a blank line.
					if (message.containsKey(key) && !message.getProperty(key, "").equals("")) {
						result += "[" + key + " = " + message.getProperty(key, "") + "]" + "\n";
					}
				}
			}
			test_result = "<commandResult><response>" + Common.url_encode(result) + "</response></commandResult>";
		} catch (Exception e) {
			Common.log("SERVER", 1, e);
			test_result = "<commandResult><response>ERROR: " + Common.url_encode(e.getMessage()) + "</response></commandResult>";
		}
		return test_result;
	}

	/**
	 * An empty jms_config_data skips the test entirely and returns an empty string rather than a
	 * commandResult.
	 */
	public static String testJMSTask(Properties request) {
		String test_result = "";
		try {
			if (!request.getProperty("jms_config_data", "").equals("")) {
				Properties config = normalizeRequestConfig(request);
				Properties p = new Properties();
				// After normalization, jms_config_data holds properties-format text, which is
				// parsed as UTF-8 into the client settings.
				ByteArrayInputStream bais = new ByteArrayInputStream(config.getProperty("jms_config_data", "").getBytes("UTF8"));
				p.load(bais);
				CrushFTPJMSClient jms_client = CrushFTPJMSClient.createClient(p, config, new TaskTools());
				jms_client.testConnection();
				test_result = "<commandResult><response>" + Common.url_encode("Success!") + "</response></commandResult>";
			}
		} catch (Throwable e) {
			Common.log("SERVER", 1, e);
			test_result = "<commandResult><response>ERROR: " + Common.url_encode(e instanceof Exception && e.getMessage() != null ? e.getMessage() : e.toString()) + "</response></commandResult>";
		}
		return test_result;
	}

	/**
	 * Returns a new Properties with every key decoded; the incoming request is left unchanged.
	 */
	public static Properties normalizeRequestConfig(Properties request) throws Exception{
		Properties p = new Properties();
		for (Enumeration keys = request.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement().toString();
			// In each value a form-encoded '+' becomes a space, then the value is URL-decoded (so
			// an encoded "%2B" stays a '+'), and the result is VRL-decoded, in that order; a key
			// with a non-String value yields null from getProperty.
			String value = VRL.vrlDecode(Common.url_decode(request.getProperty(key).replace('+', ' ')));
			p.put(key, value);
		}
		return p;
	}
	
	/**
	 * Tests POP3/IMAP connection and optionally runs a simple query
	 * @param request Request properties containing server details, credentials, and mail_simple_query
	 * @return Vector of log messages including connection results and query results if simple query was provided
	 */
	public static Vector testPopImapTask(Properties request) throws Exception {
		// The request is modified in place: mail_debug defaults to "true", and close_after_connect
		// is always overwritten.
		if (!request.containsKey("mail_debug")) {
			request.put("mail_debug", "true");
		}

		
		// With a query, the store must stay open after connecting so the folder can be searched
		// here; without one, connectMailStore is told to close it.
		if(!request.getProperty("mail_simple_query", "").equals("")) {
			request.put("close_after_connect", "false");
		}else {
			request.put("close_after_connect", "true");
		}
		Properties connect_results = MailProtocolHelper.connectMailStore(request);
		Vector log_msgs = (Vector) connect_results.get("log_msgs");
		
		if (!request.getProperty("mail_simple_query", "").equals("")) {
			log_msgs.add("Simple Query result:");
			
			Folder srcMailFolder = null;
			Store mailStore = null;
			try {
				// Folder and store are taken out of connect_results, so closing them falls to the
				// finally block below.
				srcMailFolder = (Folder) connect_results.remove("srcMailFolder");
				mailStore = (Store) connect_results.remove("mailStore");

				// The third argument is true only for mail_unread equal to "true", ignoring case.
				Message[] messages = MailProtocolHelper.getMessages(srcMailFolder, request, request.getProperty("mail_unread", "false").equalsIgnoreCase("true"));
				// The count covers every match, while the listing below shows at most the first
				// 10.
				log_msgs.addElement("Found " + messages.length + " messages matching query.");		
				log_msgs.addElement("Emails:");
				for (int x=0; x < messages.length && x < 10; x++) {
					Message message = messages[x];
					log_msgs.addElement("--- Message " + (x+1) + " ---");
					if (message.getSentDate() != null) {
						log_msgs.addElement("[mail_sentDateTime = " + message.getSentDate() + "]");
					}
					if (message.getReceivedDate() != null) {
						log_msgs.addElement("[mail_receivedDateTime = " + message.getReceivedDate() + "]");
					}
					if (message.getFrom() != null && message.getFrom().length > 0) {
						log_msgs.addElement("[mail_from = " + message.getFrom()[0].toString() + "]");
					}
					Address[] to = message.getRecipients(Message.RecipientType.TO);
					if (to != null && to.length > 0) {
						// Only the first address is shown plus a count of the rest, e.g. three TO
						// recipients give "[mail_to = a (+2 more)]".
						log_msgs.addElement("[mail_to = " + to[0].toString() + (to.length > 1 ? " (+" + (to.length-1) + " more)" : "") + "]");
					}
					Address[] cc = message.getRecipients(Message.RecipientType.CC);
					if (cc != null && cc.length > 0) {
						log_msgs.addElement("[mail_cc = " + cc[0].toString() + (cc.length > 1 ? " (+" + (cc.length-1) + " more)" : "") + "]");
					}
					Address[] bcc = message.getRecipients(Message.RecipientType.BCC);
					if (bcc != null && bcc.length > 0) {
						log_msgs.addElement("[mail_bcc = " + bcc[0].toString() + (bcc.length > 1 ? " (+" + (bcc.length-1) + " more)" : "") + "]");
					}
					if (message.getReplyTo() != null && message.getReplyTo().length > 0) {
						log_msgs.addElement("[mail_reply_to = " + message.getReplyTo()[0].toString() + "]");
					}
					if (message.getSubject() != null) {
						log_msgs.addElement("[mail_subject = " + message.getSubject() + "]");
					}
					log_msgs.addElement("[mail_isRead = " + message.isSet(Flags.Flag.SEEN) + "]");
					log_msgs.addElement("[isDraft = " + message.isSet(Flags.Flag.DRAFT) + "]");
					String contentType = message.getContentType();
					if (contentType != null) {
						// Attachment presence is inferred from the content type alone: only
						// multipart/mixed reports true, so other multipart types report false.
						log_msgs.addElement("[mail_hasAttachments = " + contentType.toLowerCase().contains("multipart/mixed") + "]");
					}
				}

			} finally {
				try {
					if (srcMailFolder != null) {
						srcMailFolder.close(true); //expunge the messages that have the delete flag set.
					}
				} catch (Exception e) {
					// Close quietly
				}
				// The store is closed in its own try, so a failure while closing the folder does
				// not leave the store open.
				try {
					if (mailStore != null) {
						mailStore.close();
					}
				} catch (Exception e) {
					// Close quietly
				}
			}
		}
		return log_msgs;
	}
	
 
}
