/*
 * Fetches messages from a Microsoft Graph mailbox folder and writes their attachments, their
 * bodies or both as files to a destination URL, adding each written file to newItems. run reads
 * the user, folder, search, filter and message limit from prefs, with variables replaced against
 * the first item and info. It gets the messages from the helper built by getMicrosoftGraphMails,
 * then streams each matching attachment or body through store_attachment. A message that produced
 * a file can then be marked read, copied to another folder and deleted, in that order. A "[TM]"
 * prefix on the search or the filter switches to a test mode that only logs fields.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.job.utils.MicrosoftGraphMails;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class MicrosoftMailsTask extends Task {

	public MicrosoftMailsTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the whole job on the calling thread and returns null instead of a follow-on task.
	 */
	public Task go() {
		run();

		return null;
	}

	public void run() {
		try {
			// With no input items a placeholder item is added, because every pref expansion below
			// reads items.get(0) as its variable source.
			if (items.size() == 0) {
				Properties fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			MicrosoftGraphMails ms_graph_mails = getMicrosoftGraphMails();
			msg("Starting Microsoft mailbox processing...");
			String ms_user_id = replace_vars_line(prefs.getProperty("ms_mails_user", "").trim(), (Properties) items.get(0), info);
			ms_user_id = Common.replace_str(ms_user_id, "@", "%40");
			ms_user_id = Common.replace_str(ms_user_id, "#", "%23");
			ms_user_id = Common.replace_str(ms_user_id, "&", "%26");
			ms_user_id = Common.replace_str(ms_user_id, "!", "%21");
			msg("Microsoft mailbox account user: " + ms_user_id);
			// When this pref is true, the encoded value is discarded: the raw user string is
			// resolved by get_user_id and its result is used unchanged in the URLs below.
			if (prefs.getProperty("ms_mails_get_user_id", "").equals("true")) {
				String ms_mails_user = replace_vars_line(prefs.getProperty("ms_mails_user", "").trim(), (Properties) items.get(0), info);
				ms_user_id = ms_graph_mails.get_user_id(ms_mails_user);
			}
			// The returned folder fragment is placed between the user id and "messages/" in the
			// attachment URL built below, so its leading and trailing slashes shape that URL.
			String ms_mails_folder = ms_graph_mails.get_mails_folder(ms_user_id, replace_vars_line(prefs.getProperty("ms_mails_folder_name", "").trim(), (Properties) items.get(0), info));
			msg("Mailbox folder: " + replace_vars_line(prefs.getProperty("ms_mails_folder_name", "").trim(), (Properties) items.get(0), info));
			String ms_mails_search = replace_vars_line(prefs.getProperty("ms_mails_search", "").trim(), (Properties) items.get(0), info);
			boolean test_mode = false;
			// A "[TM]" prefix in any letter case on either the search or the filter turns on test
			// mode, and the prefix is stripped before the query is sent; "[tm]subject:x" sends
			// "subject:x".
			if (ms_mails_search.toUpperCase().startsWith("[TM]")) {
				test_mode = true;
				ms_mails_search = ms_mails_search.substring("[TM]".length());
			}
			String ms_mails_filter = replace_vars_line(prefs.getProperty("ms_mails_filter", "").trim(), (Properties) items.get(0), info);
			if (ms_mails_filter.toUpperCase().startsWith("[TM]")) {
				test_mode = true;
				ms_mails_filter = ms_mails_filter.substring("[TM]".length());
			}
			int top = 200;
			String ms_mails_max_messages = replace_vars_line(prefs.getProperty("ms_mails_max_messages", "").trim(), (Properties) items.get(0), info);
			msg("Max message number: " + ms_mails_max_messages);
			// Integer.parseInt throws on an empty or non-numeric setting, and the outer catch then
			// ends the run before any message is fetched.
			int max_message = Integer.parseInt(ms_mails_max_messages);
			Vector messages = ms_graph_mails.get_messages(ms_user_id, ms_mails_folder, ms_mails_search, ms_mails_filter, max_message);
			if (!test_mode) {
				msg("Connected.");
				msg("Number of messages: " + messages.size());
				for (int x = 0; x < messages.size(); x++) {
					// Start.checkStatus is consulted once per message here, once per attachment
					// below and once per buffer read in store_attachment.
					Start.checkStatus(tracker, this);
					Properties message = (Properties) messages.get(x);
					// mail_index carries the message position into ms_info and from there into
					// every stored item.
					message.put("mail_index", "" + x);
					// When log_first_skipped is "true", only messages with an index below 10 are
					// logged; otherwise every message is logged. The same test guards most log
					// lines below.
					if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
						msg("Messaage id : " + message.getProperty("mail_id", ""));
					}
					boolean found = false;
					// The copy folder name is expanded for each message, so its pattern can use
					// that message's fields.
					String ms_mails_copy_folder_name = replace_vars_line2(prefs.getProperty("ms_mails_copy_folder_name", "").trim(), message, (Properties) items.get(0), info);
					if (prefs.getProperty("ms_mails_save_attachments", "false").equals("true")) {
						Vector attachments = new Vector();
						// Attachments already carried in the message are used as they are;
						// otherwise they are fetched from Graph by message id.
						if (message.containsKey("attachments") && message.get("attachments") != null) {
							attachments.addAll((Vector) message.get("attachments"));
						} else {
							attachments = ms_graph_mails.get_attachments(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
						}
						if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
							msg("Attachments : " + attachments.size());
						}
						for (int xx = 0; xx < attachments.size(); xx++) {
							Start.checkStatus(tracker, this);
							Properties attachment = (Properties) attachments.get(xx);
							// mail_type is set to the attachment name for use in filename
							// patterns. Because ms_info takes the message first and the attachment
							// second, attachment keys win when names clash.
							attachment.put("mail_type", attachment.getProperty("name", ""));
							Properties ms_info = new Properties();
							ms_info.putAll(message);
							ms_info.putAll(attachment);
							// An attachment is saved only when its name matches
							// ms_mails_file_filter and its size is at least
							// ms_mails_file_min_bytes; with a minimum of 1024, a 500-byte
							// attachment is skipped. A missing or non-numeric size makes
							// Long.parseLong throw, which ends the run.
							if (Common.do_search(replace_vars_line2(prefs.getProperty("ms_mails_file_filter"), ms_info, (Properties) items.get(0), info), attachment.getProperty("name", ""), false, -1)
									&& Long.parseLong(replace_vars_line2(prefs.getProperty("ms_mails_file_min_bytes"), ms_info, (Properties) items.get(0), info)) <= Long.parseLong(attachment.getProperty("size", ""))) {
								Properties item = null;
								String error_message = "";
								// Up to five attempts are made. A non-2xx response or an exception
								// records error_message and moves to the next attempt, and a
								// non-null item ends the loop.
								for (int xxx = 0; xxx < 5; xxx++) {
									try {
										if (xxx > 0) {
											if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
												msg("Retry on save attachment : " + xxx + " " + ("attachment id : " + attachment.getProperty("id", "")));
											}
										}
										// The raw attachment bytes are fetched directly from the
										// Graph $value endpoint with the helper's bearer token and
										// streamed straight into store_attachment.
										URLConnection urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/users/" + ms_user_id + ms_mails_folder + "messages/" + message.getProperty("mail_id", "") + "/attachments/" + attachment.getProperty("id", "") + "/$value"), new Properties());
										// The user segment is url-encoded already.
										urlc.setRemoveDoubleEncoding(true);
										urlc.setRequestMethod("GET");
										urlc.setRequestProperty("Authorization", "Bearer " + ms_graph_mails.getBearer());
										urlc.setRequestProperty("Accept", "*/*");
										int code = urlc.getResponseCode();
										if (code < 200 || code > 299) {
											// For a non-2xx code, the response stream is read in
											// full and becomes both the logged text and the error
											// kept for the final failure.
											String result = Common.consumeResponse(urlc.getInputStream());
											error_message = result;
											msg(result);
											continue;
										}
										item = store_attachment(urlc.getInputStream(), ms_info, x);
									} catch (Exception e) {
										msg(e);
										error_message = "Error : " + e;
										continue;
									}
									if (item != null) {
										error_message = "";
										break;
									}
								}

								// After five failed attempts, the last error text is thrown. This
								// stops processing of every remaining message, not only this
								// attachment.
								if (item == null) {
									throw new Exception(error_message);
								}

								newItems.addElement(item);
								addStat(item, true);
								// found records that this message produced at least one file,
								// which enables the mark-as-read, copy and delete steps below.
								found = true;
							}
						}
					}
					if (prefs.getProperty("ms_mails_body_as_file", "false").equals("true")) {
						if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
							msg("Store the email body as a file.");
						}
						// The body is held in memory as UTF-8. The stream is rewound before
						// each attempt, so a retry after a failed first attempt sends the
						// whole body again.
						ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(message.getProperty("mail_body_content", "").getBytes("UTF8"));
						// A Graph body type of "text" maps to the "txt" extension, and other
						// values stay as they are; "html" gives mail_type "body.html".
						String body_type = message.getProperty("mail_body_type", "txt").trim();
						if (body_type.equals("text")) {
							body_type = "txt";
						}
						message.put("mail_type", "body." + body_type);
						Properties item = null;
						String error_message = "";
						for (int xx = 0; xx < 5; xx++) {
							try {
								if (xx > 0) {
									msg("Retry on save body of email as file : " + xx);
								}
								byteArrayInputStream.reset();
								item = store_attachment(byteArrayInputStream, message, x);
							} catch (Exception save_error) {
								error_message = "Error : " + save_error;
								msg(save_error);
								continue;
							}
							if (item != null) {
								error_message = "";
								break;
							}
						}

						if (item == null) {
							throw new Exception(error_message);
						}

						newItems.addElement(item);
						addStat(item, true);
						// On the body path, mark-as-read and copy run here. Mark-as-read runs
						// again in the found block below, so a message can be marked twice;
						// the copy below is skipped on this path.
						if (prefs.getProperty("ms_mails_mark_as_read", "false").equals("true") && message.getProperty("isRead", "true").toLowerCase().equals("false")) {
							ms_graph_mails.mark_message_as_read(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
						}
						if (!ms_mails_copy_folder_name.equals("")) {
							// The trailing "/" is removed from the folder fragment before
							// Common.last, and the result of Common.last is used as the
							// destination folder id.
							String result = ms_graph_mails.get_mails_folder(ms_user_id, ms_mails_copy_folder_name);
							if (result.endsWith("/")) {
								result = result.substring(0, result.length() - 1);
							}
							String dest_folder_id = Common.last(result);
							msg("Copy the message to the mailbox folder: " + ms_mails_copy_folder_name + " Message id : " + message.getProperty("mail_id", ""));
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
								msg("Attempting to copy the message to the mailbox folder: " + ms_mails_copy_folder_name + " Message id : " + message.getProperty("mail_id", ""));
							}
							ms_graph_mails.copy_message(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""), dest_folder_id);
						}
						found = true;
					}
					if (found) {
						if (prefs.getProperty("ms_mails_mark_as_read", "false").equals("true") && message.getProperty("isRead", "true").toLowerCase().equals("false")) {
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
								msg("Attempting to mark message as read. Message id : " + message.getProperty("mail_id", ""));
							}
							ms_graph_mails.mark_message_as_read(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
								msg("Marked as read. Message id : " + message.getProperty("mail_id", ""));
							}
						}
					}

					if (found) {
						// The copy runs here only when body-as-file is off, because that path has
						// already copied the message.
						if (!ms_mails_copy_folder_name.equals("") && !prefs.getProperty("ms_mails_body_as_file", "false").equals("true")) {
							String result = ms_graph_mails.get_mails_folder(ms_user_id, ms_mails_copy_folder_name);
							if (result.endsWith("/")) {
								result = result.substring(0, result.length() - 1);
							}
							String dest_folder_id = Common.last(result);
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
								msg("Attempting to copy the message to the mailbox folder: " + ms_mails_copy_folder_name + " Message id : " + message.getProperty("mail_id", ""));
							}
							ms_graph_mails.copy_message(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""), dest_folder_id);
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
								msg("Copied to folder: " + prefs.getProperty("ms_mails_copy_folder_name", "").trim());
							}
						}
					}
					if (found) {
						// Deletion comes last because the mark-as-read and copy calls before it
						// address the message by its id in the source folder.
						if (prefs.getProperty("ms_mails_delete_after_process", "false").equals("true")) {
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
								msg("Attempting to delete message. Message id : " + message.getProperty("mail_id", ""));
							}
							ms_graph_mails.delete_message(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
								msg("Deleted. Message id : " + message.getProperty("mail_id", ""));
							}
						}
					}
				}
			} else {
				msg("[Test Mode]: Test search and filter query:");
				msg("[Emails: Size: " + messages.size() + "]");
				// Test mode writes no files. It logs the non-empty listed fields of at most the
				// first ten messages.
				for (int x = 0; x < messages.size() && x < 10; x++) {
					msg("[Email index:" + x + "]");
					Properties message_props = (Properties) messages.get(x);
					String fields = "mail_sentDateTime,mail_receivedDateTime,mail_from,mail_sender,mail_to,mail_bcc,mail_cc,mail_reply_to,mail_subject,mail_hasAttachments,mail_isRead,isDraft,mail_importance,mail_attachments_count";
					String[] keys = fields.split(",");
					for (int xx = 0; xx < keys.length; xx++) {
						String key = keys[xx];
						if (message_props.containsKey(key) && !message_props.getProperty(key, "").equals("")) {
							msg("[" + key + " = " + message_props.getProperty(key, "") + "]");
						}
					}
				}
				// A placeholder item is added to newItems so the task still passes one item on
				// although no file was written.
				messages = new Vector();
				Properties fake_item = new Properties();
				fake_item.put("url", "virtual://");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				newItems.addElement(fake_item);
			}
		} catch (Exception e) {
			// Any failure ends the whole run. The exception is kept in error, the log is drained
			// and written, and lastItem is appended to newItems unless it is already there.
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if (lastItem != null && newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}

	/**
	 * Uploads the stream to the folder given by ms_mails_download_url, naming the file from
	 * ms_mails_filename_pattern, and returns an item describing the written file. Its stream,
	 * upload and client are closed whether the upload succeeds or fails.
	 */
	private Properties store_attachment(InputStream in, Properties ms_info, int message_number) throws Exception {
		Properties item = new Properties();
		item.put("the_file_path2", "");

		String url = replace_vars_line2(prefs.getProperty("ms_mails_download_url", ""), ms_info, (Properties) items.get(0), info);
		// A trailing slash is forced so the file name can be appended directly to both the URL and
		// the path.
		if (!url.endsWith("/")) {
			url += "/";
		}
		VRL vrl = new VRL(url);
		item.put("url", vrl.toString());
		if (item.getProperty("url").indexOf(":") < 3) {
			if (item.getProperty("url").startsWith("/")) {
				item.put("url", "file:/" + item.getProperty("url"));
			} else {
				item.put("url", "file://" + item.getProperty("url"));
			}
		}
		item.put("modified", "" + d.getTime());

		String file_name = replace_vars_line2(prefs.getProperty("ms_mails_filename_pattern", "").trim(), ms_info, (Properties) items.get(0), info).trim();
		String decoded = "";
		// The name is URL-decoded at most eight times, stopping at the first pass that leaves it
		// unchanged, so names encoded more than once still end up decoded.
		for (int x = 0; x < 8; x++) {
			decoded = Common.url_decode(file_name);
			if (decoded.equals(file_name)) {
				break;
			} else {
				file_name = decoded;
			}
		}
		// Path separators, characters that are unsafe in file names, and "%" become "_";
		// "a/b?.pdf" becomes "a_b_.pdf".
		file_name = file_name.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('\"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_').replace('%', '_');
		// An empty, "." or ".." name is replaced by "attachment_" plus the message index and the
		// current milliseconds, which keeps the file inside the target folder.
		if (file_name.trim().equals("") || file_name.trim().equals(".") || file_name.trim().equals("..")) {
			file_name = "attachment_" + message_number + "_" + System.currentTimeMillis();
		}
		item.put("the_file_name", file_name);
		item.put("name", file_name);
		item.put("url", item.getProperty("url") + file_name);
		if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10)) {
			msg("VRL results in:" + vrl.safe());
		}
		// Keys in ms_info replace same-named keys set above, such as name for an attachment. The
		// keys set after this line take precedence over ms_info.
		item.putAll(ms_info);
		item.put("the_file_path", "" + vrl.getPath() + file_name);
		item.put("type", "FILE");
		item.put("path", "/" + file_name);
		item.put("mail_index", ms_info.getProperty("mail_index", "0"));
		// modified is replaced with the message's lastModifiedDateTime_millis, or "0" when that is
		// missing, overriding the current time set earlier.
		item.put("modified", ms_info.getProperty("lastModifiedDateTime_millis", "0"));

		OutputStream out = null;
		String body_text = "";
		long total_bytes = 0;
		GenericClient client = null;
		if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10)) {
			msg("Connecting to:" + vrl.safe());
		}
		client = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));

		try {

			setClientConfig(prefs, client, vrl);
			client.setConfig("simple", prefs.getProperty("simple", "false"));
			client.setConfig("use_dmz", item.getProperty("use_dmz", "false"));

			if (vrl.getConfig().size() > 0) {
				setClientConfig(vrl.getConfig(), client, vrl);
			}

			// For S3 clients the login uses Common.all_but_last of the destination path; other
			// clients log in with a fixed label.
			if (client instanceof S3CrushClient) {
				client.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			} else {
				client.login(vrl.getUsername(), vrl.getPassword(), "PopImapTask");
			}

			if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10)) {
				msg("Making folders for:" + new VRL(Common.all_but_last(vrl.toString())).safe());
			}
			// Folders are created before the upload opens, so a new destination path can be
			// written.
			client.makedirs(vrl.getPath());
			if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10)) {
				msg("Writing file: " + " " + file_name + " to:" + vrl.safe() + " Mail id : " + ms_info.getProperty("mail_id", ""));
			}
			out = client.upload(vrl.getPath() + file_name, 0, true, true);

			int bytesRead = 0;
			byte[] buf = new byte[32768];
			// Data is copied in 32 KB blocks until read returns -1. A zero-length read writes
			// nothing and the loop goes round again.
			while (bytesRead >= 0) {
				Start.checkStatus(tracker, this);
				bytesRead = in.read(buf);
				if (bytesRead > 0) {
					out.write(buf, 0, bytesRead);
					total_bytes = total_bytes + bytesRead;
				}
			}

		} catch (Exception e) {
			msg(e);
			// abort is sent only if an upload stream was opened. The exception is rethrown so that
			// the caller's retry loop counts the attempt as failed.
			if (out != null && client != null) {
				client.doCommand("abort");
			}
			throw e;
		} finally {
			// Closing a ByteArrayInputStream has no effect, which is why the body retries in run
			// can reset and reread the same stream.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (client != null) {
				client.logout();
			}
		}

		// Both size fields record the bytes actually written, not the size Graph reported.
		item.put("size", "" + total_bytes);
		item.put("the_file_size", "" + total_bytes);
		if (vrl.getConfig().size() > 0) {
			item.putAll(vrl.getConfig());
		}

		return item;
	}

	/**
	 * Builds the Graph helper. A copy of prefs is made only when variable replacement changes the
	 * oauth profile name, so the shared prefs object is never modified.
	 */
	private MicrosoftGraphMails getMicrosoftGraphMails() {
		Properties graph_prefs = prefs;
		if (items.size() > 0) {
			String ms_oauth_profile = replace_vars_line(prefs.getProperty("ms_oauth_profile", ""), (Properties) items.get(0), info).trim();
			if (!ms_oauth_profile.equals(prefs.getProperty("ms_oauth_profile", ""))) {
				graph_prefs = new Properties();
				graph_prefs.putAll(prefs);
				graph_prefs.put("ms_oauth_profile", ms_oauth_profile);
			}
		}
		// The local subclass sends the helper's msg calls to this task's own log.
		class MicrosoftGraphMailsWrapper extends MicrosoftGraphMails {
			Task t = null;

			public MicrosoftGraphMailsWrapper(Properties prefs, Task t) {
				super(prefs);
				this.t = t;
			}

			public void msg(Exception e) {
				t.msg(e);
			}

			public void msg(String s) {
				t.msg(s);
			}
		}
		return new MicrosoftGraphMailsWrapper(graph_prefs, this);
	}

}
