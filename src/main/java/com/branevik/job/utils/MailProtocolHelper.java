/*
 * Connects to an IMAP or POP3 mailbox through Jakarta Mail, selects messages with a small query
 * language, and writes chosen body parts and attachments of each message to a destination client.
 * connectMailStore builds the session properties (SSL trust, STARTTLS, an optional XOAUTH2 token)
 * and returns the opened folder and store. getMessages turns the mail_simple_query pref into a
 * SearchTerm through parse and its helpers. processMessage filters one message by read state,
 * subject, sender and recipients, then passes its content to extractContent, which recurses into
 * multiparts and nested messages and uploads each accepted part. The destination GenericClient is
 * created on the first upload and handed back in every result, so the caller can reuse it for
 * later messages.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.CrushOAuth2Provider;
import com.branevik.client.GenericClient;
import com.branevik.client.OAuthClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.HeaderTerm;
import jakarta.mail.search.NotTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SentDateTerm;
import jakarta.mail.search.SizeTerm;
import jakarta.mail.search.SubjectTerm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.imap.IMAPNestedMessage;

public class MailProtocolHelper {

	private static final Pattern IP_PATTERN = Pattern.compile(
			"\\b((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?))\\b"
		);

	/**
	 * Token endpoint passed to Common.oauth_renew_tokens when the built-in XOAUTH2 path sees an
	 * office365.com or outlook.com host.
	 */
	private static final String MICROSOFT_TOKEN_ENDPOINT = "https://login.microsoftonline.com/common/oauth2/v2.0/token";

	/**
	 * Token endpoint passed to Common.oauth_renew_tokens when the built-in XOAUTH2 path sees a
	 * gmail.com host.
	 */
	private static final String GOOGLE_TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";

	/**
	 * Reads every setting from string values in request; mail_host, mail_protocol, mail_user,
	 * mail_pass and mail_inbox must be present. On success the result holds srcMailFolder and
	 * mailStore. On failure anything already opened is closed and the exception is rethrown. When
	 * close_after_connect is "true", the finally block closes both even on success, so the
	 * returned objects are closed and the call only proves the login and counts the messages.
	 */
	public static Properties connectMailStore(Properties request)
			throws Exception {
		Folder srcMailFolder = null;
		Store mailStore = null;
		Properties results = new Properties();
		String mail_host = request.getProperty("mail_host");
		int mail_port = Integer.parseInt(request.getProperty("mail_port", "0"));
		String mail_protocol = request.getProperty("mail_protocol");
		String mail_user = request.getProperty("mail_user");
		String mail_pass = request.getProperty("mail_pass");
		String mail_inbox = request.getProperty("mail_inbox");
		boolean mail_debug = request.getProperty("mail_debug", "false")
				.equals("true");
		boolean start_tls = request.getProperty("start_tls", "false").equals("true");
		boolean acceptAnyCert = request.getProperty("acceptAnyCert", "false").equals("true");
		boolean mail_partialfetch = request.getProperty("mail_partialfetch", "false").equals("true");
		int mail_fetchsize = Integer.parseInt(request.getProperty("mail_fetchsize", "1048576"));
		boolean close_after_connect = request.getProperty("close_after_connect", "false").equals("true");
		// A caller-supplied vector collects the log lines in place, so the caller can still read
		// them when this method throws and no result is returned.
		Vector log_msgs = (Vector) request.get("log_msgs");
		if( log_msgs==null ) {
			log_msgs = new Vector();
		}
		try{
			// Enterprise gate: enterprise_level must parse to a positive int. Otherwise the
			// exception goes through the catch block below and is rethrown.
			if (Integer.parseInt(Common.System2.getProperty(
					"enterprise_level", "0")) <= 0) {
				throw new Exception(
						"This feature is only for Enterprise licenses.");
			}
			Properties prop = new Properties();
			// These are JVM-wide system properties, so they affect every mail session in the
			// process and not just this one. Address parsing is lenient unless the named system
			// property says otherwise, and RFC 2231 and encoded-word file names are decoded and
			// encoded.
			System.setProperty("mail.mime.address.strict",
					System.getProperty("branevik.mail_mime_address_strict",
							"false"));
			System.setProperty("mail.mime.decodeparameters", "true");
			System.setProperty("mail.mime.encodefilename", "true");
			System.setProperty("mail.mime.decodefilename", "true");
			System.setProperty("jdk.security.allowNonCaAnchor", "true");
			// Each setting is written under both the imap and imaps prefixes because Jakarta Mail
			// reads only the prefix of the store protocol in use. The fetch size defaults to
			// 1048576 bytes (1 MiB), and the 300000 ms timeouts are five minutes.
			prop.put("mail.imap.partialfetch", "" + mail_partialfetch);
			prop.put("mail.imap.fetchsize", "" + mail_fetchsize);
			prop.put("mail.imaps.partialfetch", "" + mail_partialfetch);
			prop.put("mail.imaps.fetchsize", "" + mail_fetchsize);
			prop.setProperty("mail.imaps.timeout", "300000");
			prop.setProperty("mail.imap.timeout", "300000");
			// The stored password is kept encrypted and is decrypted here. An empty password is
			// left empty, which the OAuth paths rely on.
			if (!mail_pass.equals("")) {
				mail_pass = Common.encryptDecrypt(mail_pass, false);
			}
			boolean used_oauth_client = false;
			String oauth_token = "";
			String popimap_oauth_profile = request.getProperty("popimap_oauth_profile", "").trim();
			// A value that is only the {connect_start}/{connect_end} wrapper with blank text
			// between, such as "{connect_start} {connect_end}", counts as no profile. Any other
			// non-empty value is looked up as an OAuth client.
			if( (popimap_oauth_profile.startsWith("{connect_start}") && popimap_oauth_profile.endsWith("{connect_end}")) && popimap_oauth_profile.substring("{connect_start}".length(), popimap_oauth_profile.length() - "{connect_end}".length()).trim().equals("") ) {
				log_msgs.addElement("popimap_oauth_profile is not an OAuth connection profile, using mailbox credentials.");
			} else if( !popimap_oauth_profile.equals("") ) {
				GenericClient oauth = OAuthClient.getClient(popimap_oauth_profile);
				if( oauth==null ) {
					log_msgs.addElement("popimap_oauth_profile is not an OAuth connection profile, using mailbox credentials.");
				}else {
					// Marks that the profile path will supply the token. This also turns off the
					// built-in tilde-based XOAUTH2 blocks below.
					used_oauth_client = true;
					try {
						// The access_token returned by stat("") becomes the SASL token. An empty
						// token is only logged here and becomes fatal in the used_oauth_client
						// block further down. logout runs in finally, so the client is released
						// even when stat throws.
						Properties oauth_info = oauth.stat("");
						oauth_token = oauth_info == null ? "" : oauth_info.getProperty("access_token", "");
						if( oauth_token.equals("") ) {
							log_msgs.addElement("OAuth profile did not provide an access token, Authorization not added.");
						}
					}finally {
						oauth.logout();
					}
				}
			}
			// For imaps, the acceptAnyCert flag chooses between two configurations. One trusts
			// every host ("*") with identity checks off and the alternate socket factory class.
			// The other keeps server identity checks on and uses the strict validating factory.
			if (mail_protocol.equalsIgnoreCase("imaps")) {
				prop.put("mail.imap.ssl.enable", "true");
				prop.put("mail.imaps.ssl.enable", "true");
				if(	acceptAnyCert ) {
					prop.put("mail.imap.ssl.trust", "*");
					prop.put("mail.imaps.ssl.trust", "*");
					prop.put("mail.imap.ssl.checkserveridentity", "false");
					prop.put("mail.imaps.ssl.checkserveridentity", "false");
					prop.put("mail.imap.ssl.socketFactory.class", "branevik.handlers.SSLSocketFactoryLDAP");
					prop.put("mail.imaps.ssl.socketFactory.class", "branevik.handlers.SSLSocketFactoryLDAP");
				}else {
					prop.put("mail.imap.ssl.checkserveridentity", "true");
					prop.put("mail.imaps.ssl.checkserveridentity", "true");
					prop.put("mail.imap.ssl.socketFactory.class", "com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory");
					prop.put("mail.imaps.ssl.socketFactory.class", "com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory");
				}

				// The socket factory and providers are named as class strings, so the context
				// class loader is pointed at Common.common_classLoader to let Jakarta Mail load
				// them. A failure here is only logged.
				try{
					Thread.currentThread().setContextClassLoader(
							Common.common_classLoader);
				}catch(Exception e){
					log_msgs.addElement(e);
				}
				
				if( !used_oauth_client && (mail_host.endsWith("gmail.com") || mail_host.endsWith("office365.com") || mail_host.endsWith("outlook.com")) && mail_user.indexOf("~")>=0 ) {
					// IMAPS XOAUTH2
					Security.addProvider(new CrushOAuth2Provider());
					prop.put("mail.imaps.sasl.enable", "true");
					prop.put("mail.imaps.sasl.mechanisms", "XOAUTH2");

					if(mail_user.split("~").length<3) {
						throw new Exception("Error : Incorrect user name! It must contain: Email address, Client ID and Client secret separated with tilde!");
					}
					String client_id = mail_user.split("~")[1];
					String secret = Common.encryptDecrypt(mail_user.split("~")[2], false);
										
					if(client_id.equals("")) {
						throw new Exception("Error : Client Id is required!");
					}
					
					if(secret.equals("")) {
						throw new Exception("Error : Client secret is required!");
					}
					
					Properties token = null;
					// The decrypted mail_pass goes to oauth_renew_tokens as its first argument. On
					// the gmail branch the password is then cleared, so only the SASL token
					// property carries the credential. The Microsoft branch also puts the access
					// token into mail_pass.
					if(mail_host.contains("gmail.com")) {
						token = Common.oauth_renew_tokens(mail_pass, client_id, secret, GOOGLE_TOKEN_ENDPOINT, false);
						if(token != null && !token.getProperty("access_token", "").equals("")) {
							prop.put("mail.sasl.mechanisms.oauth2.oauthToken", token.getProperty("access_token", ""));
							log_msgs.addElement("XOAUTH2 : Got the access token.");
						}
						mail_pass = "";
					}else if(mail_host.contains("office365.com") || mail_host.contains("outlook.com")) {
						token = Common.oauth_renew_tokens(mail_pass, client_id, secret, MICROSOFT_TOKEN_ENDPOINT, false);
						if(token != null && !token.getProperty("access_token", "").equals("")) {
							prop.put("mail.sasl.mechanisms.oauth2.oauthToken", token.getProperty("access_token", ""));
							log_msgs.addElement("XOAUTH2 : Got the access token.");
						}
						mail_pass = token.getProperty("access_token", "");
					}else {
						throw new Exception("Error : XOAUTH2 Could not get access token.");
					}
					// Only the address before the first "~" is used as the login name.
					mail_user = mail_user.split("~")[0];
				}
				// STARTTLS follows the start_tls flag for both prefixes, independently of the SSL
				// settings above.
				prop.put("mail.imap.starttls.enable", "" + start_tls);
				prop.put("mail.imaps.starttls.enable", "" + start_tls);
			}

			// The POP3S setup has the same structure as the IMAPS block, using the pop3 and pop3s
			// prefixes and the same five-minute timeouts.
			if (mail_protocol.equalsIgnoreCase("pop3s")) {
				prop.setProperty("mail.pop3s.timeout", "300000");
				prop.setProperty("mail.pop3.timeout", "300000");
				prop.put("mail.pop3.starttls.enable", "" + start_tls);
				prop.put("mail.pop3s.starttls.enable", "" + start_tls);
				prop.put("mail.pop3.ssl.enable", "true");
				prop.put("mail.pop3s.ssl.enable", "true");
				if (acceptAnyCert) {
					prop.put("mail.pop3.ssl.trust", "*");
					prop.put("mail.pop3s.ssl.trust", "*");
					prop.put("mail.pop3.ssl.checkserveridentity", "false");
					prop.put("mail.pop3s.ssl.checkserveridentity", "false");
					prop.put("mail.pop3.ssl.socketFactory.class", "branevik.handlers.SSLSocketFactoryLDAP");
					prop.put("mail.pop3s.ssl.socketFactory.class", "branevik.handlers.SSLSocketFactoryLDAP");
				} else {
					prop.put("mail.pop3.ssl.checkserveridentity", "true");
					prop.put("mail.pop3s.ssl.checkserveridentity", "true");
					prop.put("mail.pop3.ssl.socketFactory.class", "com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory");
					prop.put("mail.pop3s.ssl.socketFactory.class", "com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory");
				}

				try {
					Thread.currentThread().setContextClassLoader(Common.common_classLoader);
				} catch (Exception e) {
					log_msgs.addElement(e);
				}

				// Same tilde-format XOAUTH2 handling as the IMAPS block, enabling SASL under the
				// pop3s prefix.
				if( !used_oauth_client && (mail_host.endsWith("gmail.com") || mail_host.endsWith("office365.com") || mail_host.endsWith("outlook.com")) && mail_user.indexOf("~")>=0 ) {
					// POP3S XOAUTH2
					Security.addProvider(new CrushOAuth2Provider());
					prop.put("mail.pop3s.sasl.enable", "true");
					prop.put("mail.pop3s.sasl.mechanisms", "XOAUTH2");

					if(mail_user.split("~").length<3) {
						throw new Exception("Error : Incorrect user name! It must contain: Email address, Client ID and Client secret separated with tilde!");
					}
					String client_id = mail_user.split("~")[1];
					String secret = Common.encryptDecrypt(mail_user.split("~")[2], false);

					if(client_id.equals("")) {
						throw new Exception("Error : Client Id is required!");
					}

					if(secret.equals("")) {
						throw new Exception("Error : Client secret is required!");
					}

					Properties token = null;
					if(mail_host.contains("gmail.com")) {
						token = Common.oauth_renew_tokens(mail_pass, client_id, secret, GOOGLE_TOKEN_ENDPOINT, false);
						if(token != null && !token.getProperty("access_token", "").equals("")) {
							prop.put("mail.sasl.mechanisms.oauth2.oauthToken", token.getProperty("access_token", ""));
							log_msgs.addElement("XOAUTH2 : Got the access token.");
						}
						mail_pass = "";
					}else if(mail_host.contains("office365.com") || mail_host.contains("outlook.com")) {
						token = Common.oauth_renew_tokens(mail_pass, client_id, secret, MICROSOFT_TOKEN_ENDPOINT, false);
						if(token != null && !token.getProperty("access_token", "").equals("")) {
							prop.put("mail.sasl.mechanisms.oauth2.oauthToken", token.getProperty("access_token", ""));
							log_msgs.addElement("XOAUTH2 : Got the access token.");
						}
						mail_pass = token.getProperty("access_token", "");
					}else {
						throw new Exception("Error : XOAUTH2 Could not get access token.");
					}
					mail_user = mail_user.split("~")[0];
				}
			}
			// The profile token applies to any protocol whose name starts with "imap" or "pop"
			// (case-insensitive), including plain imap and pop3, while the built-in path above
			// runs only for imaps and pop3s. The password is cleared and any "~" suffix is cut
			// from the user, so only the token authenticates.
			if( used_oauth_client ) {
				if( oauth_token.equals("") ) {
					throw new Exception("Error : XOAUTH2 Could not get access token.");
				}
				// Security.addProvider returns -1 and changes nothing when a provider with the
				// same name is already installed, so repeated connects do not stack providers.
				Security.addProvider(new CrushOAuth2Provider());
				if( mail_protocol.toLowerCase().startsWith("imap") ) {
					prop.put("mail.imap.sasl.enable", "true");
					prop.put("mail.imaps.sasl.enable", "true");
					prop.put("mail.imap.sasl.mechanisms", "XOAUTH2");
					prop.put("mail.imaps.sasl.mechanisms", "XOAUTH2");
				}else if( mail_protocol.toLowerCase().startsWith("pop") ) {
					prop.put("mail.pop3.sasl.enable", "true");
					prop.put("mail.pop3s.sasl.enable", "true");
					prop.put("mail.pop3.sasl.mechanisms", "XOAUTH2");
					prop.put("mail.pop3s.sasl.mechanisms", "XOAUTH2");
				}
				prop.put("mail.sasl.mechanisms.oauth2.oauthToken", oauth_token);
				log_msgs.addElement("XOAUTH2 : Got the access token.");
				mail_pass = "";
				if( mail_user.indexOf("~")>=0 ) {
					mail_user = mail_user.split("~")[0];
				}
			}
			// The protocol string from the request, for example "imaps", picks the Store
			// implementation.
			prop.put("mail.store.protocol", mail_protocol);
			if (mail_debug)
				prop.put("mail.debug", "true");
			Session session = null;
			if (prop.getProperty("mail.imaps.sasl.mechanisms", "")
					.equals("XOAUTH2")||
					prop.getProperty("mail.pop3s.sasl.mechanisms", "")
					.equals("XOAUTH2")) {
				session = Session.getInstance(prop, null);
			} else {
				session = Session.getInstance(prop, null);
			}
			session.setDebug(mail_debug);
			// The store comes from the same protocol key that the SASL and SSL properties were
			// keyed on.
			mailStore = session.getStore(prop
					.getProperty("mail.store.protocol"));

			log_msgs.addElement("Connecting to server " + prop.getProperty("mail.store.protocol") + "://" + mail_host + ":" + mail_port);
			// For OAuth paths the password here is empty or the access token, and the user is the
			// bare address.
			mailStore.connect(mail_host, mail_port, mail_user, mail_pass);
			srcMailFolder = mailStore.getFolder(mail_inbox);
			// READ_WRITE is needed because processMessage later sets the SEEN and DELETED flags
			// and copies messages out of this folder.
			srcMailFolder.open(Folder.READ_WRITE);
			// The messages are fetched here only so their count can be logged.
			Message[] messages = srcMailFolder.getMessages();
			log_msgs.addElement("Found " + messages.length + " messages.");
			
			results.put("srcMailFolder", srcMailFolder);
			results.put("mailStore", mailStore);
			log_msgs.add("Success!");
		}catch(Exception e) {
			try {
				if( srcMailFolder!=null ) {
					srcMailFolder.close(true);
				}
			}catch(Exception e2) {
				
			}
			try {
				if( mailStore!=null ) {
					mailStore.close();
				}
			}catch(Exception e2) {
				
			}
			throw e;
		}finally {
			// Runs after either the success path or the catch block, so with this flag the caller
			// never receives an open folder or store.
			if( close_after_connect ) {
				try {
					if( srcMailFolder!=null ) {
						srcMailFolder.close(true);
					}
				}catch(Exception e2) {
					
				}
				try {
					if( mailStore!=null ) {
						mailStore.close();
					}
				}catch(Exception e2) {
					
				}
			}
			// Set in finally so the log is part of every returned result.
			results.put("log_msgs", log_msgs);
		}
		return results;
	}

	/**
	 * An empty mail_simple_query gives no term. unreadOnly ANDs in a SEEN=false FlagTerm. With no
	 * term at all, every message is returned. For example, "is:read" with unreadOnly becomes
	 * And(seen, not seen) and matches nothing.
	 */
	public static Message[] getMessages(Folder srcMailFolder, Properties prefs,
			boolean unreadOnly) throws Exception {
		String searchQuery = prefs.getProperty("mail_simple_query", "").trim();
		SearchTerm term = searchQuery.equals("") ? null : parse(searchQuery);
		if (unreadOnly) {
			FlagTerm unreadTerm = new FlagTerm(
					new Flags(Flags.Flag.SEEN), false);
			term = (term == null ? unreadTerm : new AndTerm(term,
					unreadTerm));
		}
		if (term == null)
			return srcMailFolder.getMessages();
		else
			return srcMailFolder.search(term);
	}

	/**
	 * Handles one message from the request map: index is the zero-based position, and task_tools,
	 * prefs and srcMailFolder must be present. status is "expunged", "skipped" (with skip_reason),
	 * "error" or "processed". c_dest is put back whenever it is non-null, so a client created
	 * during extraction survives to the next call.
	 */
	public static Properties processMessage(Properties request) throws Exception {
		Properties result = new Properties();
		Message message = (Message) request.get("message");
		int x = Integer.parseInt(request.getProperty("index"));
		Properties prefs = (Properties) request.get("prefs");
		TaskTools task_tools = (TaskTools) request.get("task_tools");
		GenericClient c_dest = (GenericClient) request.get("c_dest");
		Folder srcMailFolder = (Folder) request.get("srcMailFolder");
		Folder dstMailFolder = (Folder) request.get("dstMailFolder");
		Vector newItems = (Vector) request.get("newItems");
		Vector clientLogIn = (Vector) request.get("clientLogIn");

		// An expunged message can no longer be read, so it is reported without touching any other
		// field.
		if (message.isExpunged()) {
			result.setProperty("status", "expunged");
            if (c_dest != null) {
                result.put("c_dest", c_dest);
            }
			return result;
		}
		// The date falls back from sent date to received date to the current time, so date is
		// never null.
		Date d = message.getSentDate();
		if (d == null)
			d = message.getReceivedDate();
		if (d == null)
			d = new Date();
		result.put("date", d);
		String subject = message.getSubject();

		if (subject == null)
			subject = "";
		// Without DOTALL, "." stops at line ends, so each line containing "base64url" is blanked.
		// A one-line subject containing it becomes "".
		subject = subject.replaceAll(".*base64url.*", "");
		// This placeholder is kept when the message has no From header or when reading it throws.
		String from = "unknown@domain.com";
		try {
			if (message.getFrom() != null && message.getFrom().length >= 1) {
				from = message.getFrom()[0].toString();
			}
		} catch (Exception e) {
		}
		String from_address = from; // E-Mail Address
		if (from_address.indexOf("<") >= 0 && from_address.indexOf(">") >= 0) {
			from_address = from_address.substring(
					from_address.indexOf("<") + 1,
					from_address.indexOf(">"));
		}
		Address[] to = message.getAllRecipients();
		// When the mail_unread pref resolves to "true", messages already flagged SEEN are skipped.
		// Each pref passes through replace_vars_line with empty Properties before it is compared.
		if (message.isSet(Flags.Flag.SEEN)
				&& task_tools.replace_vars_line(prefs.getProperty("mail_unread"),
						new Properties()).equalsIgnoreCase("true")) {
			result.setProperty("status","skipped");
			result.setProperty("skip_reason", "its already read");
			result.setProperty("from", from);
			result.setProperty("subject", subject);
            if (c_dest != null) {
                result.put("c_dest", c_dest);
            }
			return result;
		}
		// A false result from Common.do_search with the resolved subject filter skips the message.
		// The From filter below works the same way on the bare address.
		if (!Common.do_search(task_tools.replace_vars_line(prefs.getProperty("mail_subject_filter"), new Properties()), subject, false,
				0) ) {
			result.setProperty("status","skipped");
			result.setProperty("skip_reason", "subject doesn't match");
			result.setProperty("from", from);
			result.setProperty("subject", subject);
            if (c_dest != null) {
                result.put("c_dest", c_dest);
            }
			return result;
		}
        if (!Common.do_search(task_tools.replace_vars_line(prefs.getProperty("mail_from_filter"), new Properties()), from_address, false, 0) ) {
			result.setProperty("status","skipped");
			result.setProperty("skip_reason", "from doesn't match");
			result.setProperty("from", from);
			result.setProperty("subject", subject);
            if (c_dest != null) {
                result.put("c_dest", c_dest);
            }
			return result;
		}
		boolean found_one = false;
		// getAllRecipients covers To, Cc and Bcc. A message with no recipients passes only when
		// the To filter is the default "*". Otherwise one matching recipient is enough.
		if (to == null && prefs.getProperty("mail_to_filter", "*").equals("*") ) {
			found_one = true;
		}
		for (int xx = 0; to != null && xx < to.length; xx++) {
			if (Common.do_search(task_tools.replace_vars_line(prefs.getProperty("mail_to_filter", "*"), new Properties()),
					to[xx].toString(), false, 0)) {
				found_one = true;
			}
		}
		if (!found_one) {
			result.setProperty("status","skipped");
			result.setProperty("skip_reason", "to doesn't match");
			result.setProperty("from", from);
			result.setProperty("subject", subject);
            if (c_dest != null) {
                result.put("c_dest", c_dest);
            }
			return result;
		}
		// From here on, logs and extracted items use the bare address instead of the display form.
		from = from_address;
		task_tools.msg("Extracting message " + x + " from:" + from + " subject:"
				+ subject);
		Object msg_content = null;
		try {
			// If getContent fails, the MimeMessage copy constructor downloads the whole raw
			// message, fetched by number x + 1 because folder message numbers start at 1, and
			// parses it locally.
			msg_content = message.getContent();
		} catch (Exception e) {
			task_tools.msg("IMAP server bug, attempting raw message download and local parsing:" + e);
			try {
				MimeMessage raw = new MimeMessage((MimeMessage) srcMailFolder
						.getMessage(x + 1));
				try {
					msg_content = raw.getContent();
				} catch (UnsupportedEncodingException ee) {
					// Workaround for unsupported non-strict charsets:
					// fall back to raw bytes decoded as ISO-8859-1
					task_tools.msg("Unsupported charset, using raw bytes:" + ee);
					// ISO-8859-1 maps every byte to one character, so this decoding cannot fail
					// and keeps all bytes.
					InputStream in = raw.getInputStream();
					java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) >= 0) {
						bos.write(buf, 0, len);
					}
					in.close();
					msg_content = new String(bos.toByteArray(), "ISO-8859-1");
				}
			} catch (Exception ee) {
				task_tools.msg(ee);
				result.setProperty("status","error");
              if (c_dest != null) {
                  result.put("c_dest", c_dest);
              }
				return result;
			}
		}
		try{
			// new_extracted_files collects only this message's items so they can be counted
			// afterwards.
			Vector new_extracted_files = new Vector();
			Properties extractReq = new Properties();
			extractReq.put("content", msg_content);
			extractReq.setProperty("index", String.valueOf(x));
			extractReq.setProperty("subject", subject);
			extractReq.setProperty("from", from);
			extractReq.put("new_extracted_files", new_extracted_files);
			extractReq.put("originalMessage", message);
			extractReq.put("prefs", prefs);
			extractReq.put("newItems", newItems);
			extractReq.put("task_tools", task_tools);
			if( c_dest!=null ) {
				extractReq.put("c_dest", c_dest);
			}
			if( clientLogIn!=null ) {
				extractReq.put("clientLogIn", clientLogIn);
			}
			// The returned client replaces c_dest, so a client created during the first upload is
			// reused and passed back.
			c_dest = MailProtocolHelper.extractContent(extractReq);
			// count only attachments, not body parts
			int count = 0;
			for (int xx = 0; xx < new_extracted_files.size(); xx++) {
				Properties item = (Properties) new_extracted_files.elementAt(xx);
				if (!item.getProperty("body_type", "false").equals("true")) {
					count++;
				}
			}
			for (int xx = 0; xx < new_extracted_files.size(); xx++) {
				Properties item = (Properties) new_extracted_files.elementAt(xx);
				item.put("message_attachment_count", ""+count);
			}				
		}catch(Exception e) {
			task_tools.msg(e);
			result.setProperty("status","error");
           if (c_dest != null) {
               result.put("c_dest", c_dest);
           }
			return result;
		}
		// Order matters: SEEN is set before the copy and DELETED after it. DELETED only flags the
		// message; removal happens when the folder is expunged or closed with expunge.
		if (task_tools.replace_vars_line(prefs.getProperty("mail_read"), new Properties()).equalsIgnoreCase(
				"true")) {
			task_tools.msg("Marking message " + x + " as read.");
			message.setFlag(Flags.Flag.SEEN, true);
		}
		if (dstMailFolder != null) {
			srcMailFolder.copyMessages(new Message[] { message },
					dstMailFolder);
			task_tools.msg("Copying message " + x + " to copy folder.");
		}
		if (task_tools.replace_vars_line(prefs.getProperty("mail_delete"), new Properties()).equalsIgnoreCase(
				"true")) {
			task_tools.msg("Marking message " + x + " as deleted.");
			message.setFlag(Flags.Flag.DELETED, true);
		}
		result.setProperty("status","processed");
        if (c_dest != null) {
            result.put("c_dest", c_dest);
        }
		return result;
	}

	public static void testMailSimpleQuery(Properties connect_results, String query, Vector log_msgs) {
	}

	/**
	 * Query grammar: groups separated by " | " are ORed, and space-separated key:value elements
	 * within a group are ANDed. A "|" without spaces inside a value ORs terms of the same key, and
	 * a leading "!" on a value negates it. For example, "from:alice subject:report | to:a@x|b@x"
	 * becomes Or(And(From alice, Subject report), Or(To a@x, To b@x)). Returns null when nothing
	 * valid remains.
	 */
	public static SearchTerm parse(String query) throws Exception {
		// 1. Top Level OR Split (Groups are separated by " | ")
		String[] orParts = splitByString(query, " | ");

		Vector topLevelOrTerms = new Vector();

		// The " | " split must run before the space split. Otherwise the spaces around the pipe
		// would leave a lone "|" element with no colon, which would be dropped.
		for (int x = 0; x < orParts.length; x++) {
			String orPart = orParts[x].trim();
			if (orPart.length() == 0) continue;

			// 2. AND Level Split (Principal keys separated by space)
			// This returns a single SearchTerm (either a single criterion or an AndTerm group)
			SearchTerm andGroup = parseAndGroup(orPart);
			if (andGroup != null) {
				topLevelOrTerms.add(andGroup);
			}
		}

		// A single group is returned without an OrTerm wrapper.
		if (topLevelOrTerms.isEmpty()) return null;
		if (topLevelOrTerms.size() == 1) return (SearchTerm) topLevelOrTerms.get(0);

		SearchTerm[] orArray = new SearchTerm[topLevelOrTerms.size()];
		for (int x = 0; x < topLevelOrTerms.size(); x++) orArray[x] = (SearchTerm) topLevelOrTerms.get(x);
		return new OrTerm(orArray);
	}

	/**
	 * Splits on single spaces, so values cannot contain spaces. Elements without a colon or with
	 * an unknown key are dropped, and one surviving term is returned unwrapped.
	 */
	private static SearchTerm parseAndGroup(String andPart) {
		// Split by space for AND logic
		String[] andElements = andPart.split(" ");

		Vector andTerms = new Vector();

		for (int x = 0; x < andElements.length; x++) {
			String element = andElements[x].trim();
			if (element.length() == 0) continue;

			SearchTerm term = parseKeyElement(element);
			if (term != null) {
				andTerms.add(term);
			}
		}

		if (andTerms.isEmpty()) return null;
		if (andTerms.size() == 1) return (SearchTerm) andTerms.get(0);

		SearchTerm[] andArray = new SearchTerm[andTerms.size()];
		for (int x = 0; x < andTerms.size(); x++) andArray[x] = (SearchTerm) andTerms.get(x);
		return new AndTerm(andArray);
	}

	/**
	 * Only the key is lowercased, and the value keeps everything after the first colon. So
	 * "header-x-id:a:b" has the value "a:b", and a time value keeps its colons.
	 */
	private static SearchTerm parseKeyElement(String element) {
		// Split "key:value" by FIRST colon only
		int colonIndex = element.indexOf(":");
		if (colonIndex == -1) return null; // Skip invalid keys

		String key = element.substring(0, colonIndex).toLowerCase();
		String valuePart = element.substring(colonIndex + 1); // The rest is the value

		// Check within value for OR operator "|"
		// e.g. "to:a@mail.example|b@mail.example"
		// This becomes an OR condition OF identical specific terms
		String[] internalOrs = valuePart.split("\\|");

		Vector terms = new Vector();

		for (int x = 0; x < internalOrs.length; x++) {
			String val = internalOrs[x].trim();
			SearchTerm t = createSpecificTerm(key, val);
			if (t != null) terms.add(t);
		}

		if (terms.isEmpty()) return null;
		if (terms.size() == 1) return (SearchTerm) terms.get(0);

		SearchTerm[] array = new SearchTerm[terms.size()];
		for (int x = 0; x < terms.size(); x++) array[x] = (SearchTerm) terms.get(x);
		return new OrTerm(array);
	}

	/**
	 * "!" is stripped first and every "*" is removed, so "*report*" searches for "report". The
	 * string terms built from a bare pattern match case-insensitive substrings.
	 */
	private static SearchTerm createSpecificTerm(String key, String value) {
		boolean isNegated = value.startsWith("!");
		String cleanValue = isNegated ? value.substring(1) : value;
		String textValue = cleanValue.replace("*", "");

		SearchTerm term = null;

		try {
			if (key.equals("from")) {
				term = new FromStringTerm(textValue);
			} else if (key.equals("subject")) {
				term = new SubjectTerm(textValue);
			} else if (key.equals("body")) {
				term = new BodyTerm(textValue);
			} else if (key.equals("to")) {
				term = new RecipientStringTerm(Message.RecipientType.TO, textValue);
			} else if (key.equals("cc")) {
				term = new RecipientStringTerm(Message.RecipientType.CC, textValue);
			} else if (key.equals("bcc")) {
				term = new RecipientStringTerm(Message.RecipientType.BCC, textValue);
			} else if (key.equals("after") || key.equals("before") || key.equals("on")) {
				// Flexible date parsing
				Date d = parseFlexibleDate(textValue);
				if (d != null) {
					if (key.equals("after")) term = new SentDateTerm(ComparisonTerm.GT, d);
					else if (key.equals("before")) term = new SentDateTerm(ComparisonTerm.LT, d);
					else if (key.equals("on")) term = new SentDateTerm(ComparisonTerm.EQ, d);
				}
			} else if (key.equals("larger")) {
				// Sizes are bytes with strict comparison: "larger:1000" means size > 1000. A
				// non-number throws, and the catch below turns that into a dropped element.
				term = new SizeTerm(ComparisonTerm.GT, Integer.parseInt(textValue));
			} else if (key.equals("smaller")) {
				term = new SizeTerm(ComparisonTerm.LT, Integer.parseInt(textValue));
			} else if (key.equals("is")) {
				if (textValue.equalsIgnoreCase("read")) {
					term = new FlagTerm(new Flags(Flags.Flag.SEEN), true);
				} else if (textValue.equalsIgnoreCase("unread")) {
					term = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
				} else if (textValue.equalsIgnoreCase("flagged")) {
					term = new FlagTerm(new Flags(Flags.Flag.FLAGGED), true);
				} else if (textValue.equalsIgnoreCase("answered")) {
					term = new FlagTerm(new Flags(Flags.Flag.ANSWERED), true);
				} else if (textValue.equalsIgnoreCase("deleted")) {
					term = new FlagTerm(new Flags(Flags.Flag.DELETED), true);
				} else if (textValue.equalsIgnoreCase("draft")) {
					term = new FlagTerm(new Flags(Flags.Flag.DRAFT), true);
				}
			} else if (key.startsWith("header-")) {
				// header-<name>:value
				String headerName = key.substring("header-".length());
				term = new HeaderTerm(headerName, textValue);
			}
		} catch (Exception e) {
			return null;
		}

		if (term == null) return null;
		// Negation wraps each value separately, so "from:!a|b" is Or(Not(From a), From b).
		return isNegated ? new NotTerm(term) : term;
	}

	/**
	 * Literal, non-regex split that keeps empty pieces. "a | b | " yields "a", "b", "", and parse
	 * skips the empty piece.
	 */
	private static String[] splitByString(String text, String splitStr) {
		// Helper to split string by another string
		List parts = new ArrayList();

		int start = 0;
		int end;
		while ((end = text.indexOf(splitStr, start)) != -1) {
			parts.add(text.substring(start, end));
			start = end + splitStr.length();
		}
		parts.add(text.substring(start));

		String[] result = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++) result[i] = (String) parts.get(i);
		return result;
	}

	/**
	 * Patterns are tried most specific first. Those ending in 'Z' are parsed as UTC, the rest in
	 * the JVM default zone. Non-lenient parsing rejects out-of-range fields such as month 13. The
	 * result is null when no pattern fits.
	 */
	private static Date parseFlexibleDate(String dateStr) {
		String[] patterns = {
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			"yyyy-MM-dd'T'HH:mm:ss'Z'",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd"
		};
		for (int i = 0; i < patterns.length; i++) {
			try {
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(patterns[i]);
				if (patterns[i].endsWith("'Z'")) sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
				else sdf.setTimeZone(java.util.TimeZone.getDefault());
				sdf.setLenient(false);
				return sdf.parse(dateStr);
			} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Walks one content object and uploads each accepted part, reading the same request keys that
	 * processMessage builds. Recursive calls clone the request with new content; depth grows only
	 * for nested messages and feeds {mail_depth}. Returns c_dest, which may have been created on
	 * the first upload.
	 */
	public static GenericClient extractContent(Properties request) throws Exception {
		Object content = request.get("content");
		int index = Integer.parseInt(request.getProperty("index", "0"));
		String subject = request.getProperty("subject", "");
		String from = request.getProperty("from", "");
		int depth = Integer.parseInt(request.getProperty("depth", "0"));
		java.util.Vector new_extracted_files = (java.util.Vector) request.get("new_extracted_files");
		GenericClient c_dest = (GenericClient) request.get("c_dest");
		Message originalMessage = (Message) request.get("originalMessage");
		Properties prefs = (Properties) request.get("prefs");
		Vector newItems = (Vector) request.get("newItems");
		Vector clientLogIn = (Vector) request.get("clientLogIn");
		TaskTools task_tools = (TaskTools) request.get("task_tools");
		
		// Plain string content is wrapped in a one-part multipart with a text/plain part, so the
		// loop below saves it as body.txt.
		if (content instanceof java.lang.String) {
			Multipart m = new MimeMultipart();
			MimeBodyPart bp = new MimeBodyPart();
			bp.setText(content.toString());
			m.addBodyPart(bp);
			content = m;
		}

		if (content instanceof Multipart) {
			task_tools.msg("Checking body part count:" + ((Multipart) content).getCount());
			for (int x = 0; x < ((Multipart) content).getCount(); x++) {
				// task_tools.checkJobStatus runs before each part and again inside the copy loop.
				task_tools.checkJobStatus();
				MimeBodyPart part = (MimeBodyPart) ((Multipart) content).getBodyPart(x);
				Object mcontent = null;
				try {
					mcontent = part.getContent();
				} catch (IOException e) {
					// A "No content" IOException is only logged and the part continues with null
					// content. Any other IOException aborts the extraction.
					if (("" + e).indexOf("No content") >= 0) {
						task_tools.msg("" + e);
					} else {
						throw e;
					}
				}

				// An embedded multipart is recursed at the same depth and index, so its parts are
				// named as if they were direct parts.
				if (mcontent instanceof Multipart) {
					Properties subReq = (Properties) request.clone();
					subReq.put("content", mcontent);
					if( c_dest!=null ) {
						subReq.put("c_dest", c_dest);
					}
					c_dest = extractContent(subReq);
				} else if (mcontent instanceof IMAPNestedMessage && prefs.getProperty("recurse_messages", "true").equalsIgnoreCase("true")) {
					Properties subReq = (Properties) request.clone();
					subReq.put("content", ((IMAPNestedMessage) mcontent).getContent());
					subReq.setProperty("depth", String.valueOf(depth + 1));
					if( c_dest!=null ) {
						subReq.put("c_dest", c_dest);
					}
					c_dest = extractContent(subReq);
				} else {
					task_tools.checkJobStatus();
					String type = "";
					// Text parts get fixed names. Any part whose DataHandler has a name takes its
					// decoded file name instead, normalized to NFC so composed and decomposed
					// accents give the same name.
					if (part.isMimeType("text/html")) {
						type = "body.html";
					} else if (part.isMimeType("text/plain")) {
						type = "body.txt";
					} else if (part.isMimeType("text/xml")) {
						type = "body.xml";
					}

					if (part.getDataHandler().getName() != null) {
						type = java.text.Normalizer.normalize(MimeUtility.decodeText(part.getFileName()), java.text.Normalizer.Form.NFC);
					}

					String prepend = null;
					java.util.Date d = null;
					// An unnamed nested message is saved as .eml with its headers written first.
					// Its name is subject plus a date template, for example "Report
					// {dd}{MM}{yy}_{HH}{mm}{ss}_3_1.eml" for message index 3, part 1. Its sent or
					// received date becomes the file's modified time.
					if (type.equals("") && mcontent instanceof IMAPNestedMessage) {
						prepend = "";
						subject = ((IMAPNestedMessage) mcontent).getSubject();
						if (subject == null) subject = "";
						Enumeration headers = ((IMAPNestedMessage) mcontent).getAllHeaderLines();
						while (headers.hasMoreElements()) {
							prepend += headers.nextElement() + "\r\n";
						}
						type = subject.trim();
						type += " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						d = ((IMAPNestedMessage) mcontent).getSentDate();
						if (d == null) d = ((IMAPNestedMessage) mcontent).getReceivedDate();
						if (d == null) d = new Date();
					} else if (type.equals("") && mcontent instanceof MimeMessage) {
						prepend = "";
						subject = ((MimeMessage) mcontent).getSubject();
						if (subject == null) subject = "";
						Enumeration headers = ((MimeMessage) mcontent).getAllHeaderLines();
						while (headers.hasMoreElements()) {
							prepend += headers.nextElement() + "\r\n";
						}
						type = subject.trim();
						type += " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						d = ((MimeMessage) mcontent).getSentDate();
						if (d == null) d = ((MimeMessage) mcontent).getReceivedDate();
						if (d == null) d = new Date();
					} else if (type.equals("")) { // base 64 encoded raw email in-line
						type += " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties(), null), (InputStream) mcontent);
						task_tools.msg("Pulling out attachment base64decoded:" + index + ":" + type + ":" + message);

						Properties subReq = (Properties) request.clone();
						subReq.put("content", message.getContent());
						if( c_dest!=null ) {
							subReq.put("c_dest", c_dest);
						}
						c_dest = extractContent(subReq);
						continue;
					}

					// Forbidden characters are replaced, then padding to 200 characters and
					// cutting at 200 truncates the name to at most 200 characters before a final
					// trim.
					type = type.trim();
					type = replaceFileNameChars(type);
					type = ("" + type + "                                                                                                                                                                                                        ").substring(0, 200).trim();
					task_tools.msg("Pulling out attachment:" + index + ":" + type + ":" + (mcontent == null ? "null class" : "" + mcontent.getClass()));

					Properties item = new Properties();
					item.put("subject", subject);
					item.put("from", from);
					item.put("from_prefix", from.substring(0, from.indexOf("@") < 0 ? from.length() : from.indexOf("@")).trim());
					item.put("mail_index", "" + index);
					item.put("mail_type", "" + type);
					
					// Headers always come from the top-level message, even for parts of nested
					// messages. Keys are lowercased with "-" turned into "_", for example
					// header_x_originating_ip. Repeated values are joined with "; " and a missing
					// header gives "".
					if (originalMessage != null) {
						try {
							String[] targetHeaders = {
								"Received", "X-Originating-IP", "X-Forwarded-For", "Message-ID",
								"Return-Path", "Reply-To", "Date", "X-Mailer", "Content-Type"
							};

							for (String hName : targetHeaders) {
								String safeKey = "header_" + hName.toLowerCase().replace("-", "_");
								String[] hValues = originalMessage.getHeader(hName);

								if (hValues != null && hValues.length > 0) {
									item.put(safeKey, String.join("; ", hValues));
								} else {
									item.put(safeKey, "");
								}
							}
							
							String[] receivedHeaders = originalMessage.getHeader("Received");
							String sourceIp = "";
							if (receivedHeaders != null && receivedHeaders.length > 0) {
								sourceIp = extractSourceIp(receivedHeaders);
							}
							// The source IP comes from the last Received header. Any failure in
							// this block is logged and the item is kept without these keys.
							item.put("header_source_ip", (sourceIp != null) ? sourceIp : "");

						} catch (Exception e) {
							task_tools.msg("Failed to extract specific message headers: " + e);
						}
					}
					
					item.put("the_file_path2", "");
					item.put("url", task_tools.replace_vars_line(prefs.getProperty("mail_path"), item));
					if (item.getProperty("url").indexOf(":") < 3) {
						if (item.getProperty("url").startsWith("/")) {
							item.put("url", "file:/" + item.getProperty("url"));
						} else {
							item.put("url", "file://" + item.getProperty("url"));
						}
					}
					
					// The name is resolved in two passes. The type template is first filled with
					// the item's variables. Then the mail_name pref builds the final name, which
					// replaces the_file_name, name and both paths and is appended to url.
					item.put("the_file_name", type);
					type = replaceFileNameChars(task_tools.replace_vars_line(type, item).trim());
					item.put("mail_type", "" + type);
					item.put("the_file_name", type);
					item.put("the_file_path", task_tools.replace_vars_line(prefs.getProperty("mail_path"), item).trim().replace('\t', '_') + type);
					// For parts of the top-level message d is still null here, so the modified
					// time is the current time.
					if (d == null) d = new Date();
					item.put("modified", "" + d.getTime());
					
					String mail_name = task_tools.replace_vars_line(prefs.getProperty("mail_name"), item);
					mail_name = Common.replace_str(mail_name, "{mail_depth}", "" + depth);
					mail_name = Common.dots(mail_name);
					item.put("the_file_name", mail_name);
					item.put("name", mail_name);
					item.put("the_file_path", "/" + mail_name);
					item.put("path", "/" + mail_name);
					item.put("url", item.getProperty("url") + mail_name);

					// Text body parts are written only when mail_body is "true". Other parts need
					// mail_attachments "true" and a match against mail_file_filter. When neither
					// rule applies, ok stays false and the part is ignored.
					boolean ok = false;
					if (task_tools.replace_vars_line(prefs.getProperty("mail_body"), new Properties()).equalsIgnoreCase("true") && 
							(type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml"))) {
						ok = true;
					}
					if (task_tools.replace_vars_line(prefs.getProperty("mail_attachments"), new Properties()).equalsIgnoreCase("true") && 
							!type.equals("body.txt") && !type.equals("body.html") && !type.equals("body.xml")) {
						if (!Common.do_search(task_tools.replace_vars_line(prefs.getProperty("mail_file_filter"), item), type, false, -1)) {
							ok = false;
						} else {
							ok = true;
						}
					}

					if (ok) {
						VRL vrl = new VRL(item.getProperty("url"));
						task_tools.msg("VRL results in:" + vrl.safe());
						OutputStream out = null;
						InputStream in = null;
						boolean body = type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml");
						String bodyText = "";
						long totalBytes = 0;
						
						task_tools.msg("Connecting to:" + VRL.safe(item));
						try {
							// The client is created once, from the url of the first accepted part,
							// and returned so later parts and messages reuse it. An S3CrushClient
							// logs in with the target's parent path, and other clients log in with
							// "PopImapTask".
							if( c_dest==null ) {
								c_dest = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
								task_tools.setClientConfig(prefs, c_dest, vrl);
								c_dest.setConfig("simple", prefs.getProperty("simple", "false"));
								c_dest.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
								if( c_dest instanceof S3CrushClient ) {
									c_dest.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
								}else {
									c_dest.login(vrl.getUsername(), vrl.getPassword(), "PopImapTask");
								}
							}

							task_tools.msg("Making folders for:" + new VRL(Common.all_but_last(vrl.toString())).safe());
							c_dest.makedirs(Common.all_but_last(vrl.getPath()));

							task_tools.msg("Writing file to:" + vrl.safe());
							out = c_dest.upload(vrl.getPath(), 0, true, true);
							// For .eml parts the collected header lines are written before the
							// part's own bytes. getInputStream yields the content with its
							// transfer encoding already decoded.
							if (mcontent != null) {
								if (prepend != null) {
									out.write(prepend.getBytes("UTF8"));
								}
								in = part.getInputStream();
								int bytesRead = 0;
								byte b[] = new byte[32768];
								while (bytesRead >= 0) {
									task_tools.checkJobStatus();
									bytesRead = in.read(b);
									if (bytesRead > 0) {
										out.write(b, 0, bytesRead);
										totalBytes += bytesRead;
										if (body) {
											bodyText += new String(b, 0, bytesRead, "UTF8");
										}
									}
								}
							}
							// The stored body text is whatever part.getContent returns for the
							// text part.
							if (body) {
								bodyText = (String) part.getContent();
							}
						}finally {
							// Streams are closed even when the upload fails. c_dest stays open
							// because the caller owns it.
							if (in != null) in.close();
							if (out != null) out.close();
						}
						
						// Lines containing "base64url" are blanked in the body, as in the subject.
						item.put("body", bodyText.replaceAll(".*base64url.*", ""));
						item.put("body_type", body + "");
						item.put("size", totalBytes + "");
						item.put("the_file_size", totalBytes + "");

						// mail_size is a minimum byte size for attachments, and 0 turns it off.
						// With a limit of 1024, a 500-byte attachment is deleted from the
						// destination and left out of every list. Body parts are never checked.
						long mailSizeLimit = Long.parseLong(task_tools.replace_vars_line(prefs.getProperty("mail_size", "0"), new Properties()));
						if (!body && mailSizeLimit > 0 && totalBytes < mailSizeLimit) {
							boolean deleted = false;
							try { deleted = c_dest.delete(vrl.getPath()); }
							catch (Exception e) { task_tools.msg("Attachment delete error: /" + mail_name + " " + e); }
							task_tools.msg("Attachment size: " + totalBytes + " Minimum allowed files size is : " + mailSizeLimit + (deleted ? " Attachment deleted: /" : " Attachment NOT deleted, remove it manually: /") + mail_name);
						} else {
							// Kept items go into this message's list, into the caller's newItems
							// when given, and into the task statistics.
							new_extracted_files.addElement(item);
							if (newItems != null) newItems.addElement(item);
							task_tools.addStat(item, true);
						}
					}
				}
			}
			return c_dest;
		}
		return c_dest;
	}
	
	/**
	 * Replaces each character that is not usable in file names on common file systems with "_",
	 * for example "a:b/c?.txt" becomes "a_b_c_.txt".
	 */
	private static String replaceFileNameChars(String name) {
		return name.replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_');
	}

	/**
	 * Extracts the client IP from a list of "Received" headers.
	 * Logic:
	 * 1. Inspects the LAST Received header (the earliest hop in the path).
	 * 2. Finds the first IP in it that is not loopback or a private range.
	 * 3. Falls back to the first IP in that header when no such IP is found.
	 */
	public static String extractSourceIp(String[] receivedHeaders) {
		// Null or empty input gives "" rather than null.
		if (receivedHeaders == null || receivedHeaders.length == 0) {
			return "";
		}

		// 1. Get the LAST header (index = length - 1)
		String lastReceived = receivedHeaders[receivedHeaders.length - 1];

		// 2. Extract potential IPs from the last header
		// We iterate through the matches to find the first one that looks like a public/external IP
		Matcher m = IP_PATTERN.matcher(lastReceived);
		while (m.find()) {
			String ip = m.group(1);

			// 3. Filter out internal/infrastructure IPs
			// Private ranges: 10.x.x.x, 172.16-31.x.x, 192.168.x.x, 127.0.0.1
			if (ip.equals("127.0.0.1") || 
					ip.startsWith("10.") || 
					ip.startsWith("192.168.") || 
					ip.equals("0.0.0.0")) {
				continue;
			}

			// Check 172.16.0.0 - 172.31.255.255
			if (ip.startsWith("172.")) {
				try {
					String[] subs = ip.split("\\.");
					int second = Integer.parseInt(subs[1]);
					if (second >= 16 && second <= 31) {
						continue;
					}
				} catch (Exception e) {}
			}

			// First external IP in that header
			return ip;
		}

		// Fallback: If strict filtering failed (e.g. only localhost found), just return the first IP found in that header
		Matcher fallback = IP_PATTERN.matcher(lastReceived);
		if (fallback.find()) {
			return fallback.group(1);
		}

		return "";
	}
}
