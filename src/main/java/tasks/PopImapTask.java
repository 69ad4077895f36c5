/*
 * Pulls messages from a configured mail store through MailProtocolHelper and hands each one back
 * to that helper for handling, while counting skipped and processed messages. It runs only when
 * the enterprise_level system property is above zero. The order is: connect, optionally open a
 * copy folder, fetch, process each message, then close everything in a finally block and restore
 * the date field d. On a failure it can mark the last handled message unread before rethrowing.
 * The outer catch records the error and re-adds lastItem to the output.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.job.utils.MailProtocolHelper;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Store;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class PopImapTask extends Task {

	public PopImapTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		try {
			// A missing property counts as "0" and fails the check. A non-numeric value throws
			// NumberFormatException, and the outer catch handles that like any other failure.
			if(Integer.parseInt(com.branevik.client.Common.System2.getProperty("enterprise_level", "0"))<=0) {
				throw new Exception("This feature is only for Enterprise licenses.");
			}

			int skipped = 0;
			// Every input item is passed through to the output before any mail work starts.
			newItems.addAll(items);

			Start.checkStatus(tracker, this);

			// connecting and per-message handling are done by MailProtocolHelper
			Folder srcMailFolder = null;
			Folder dstMailFolder = null;
			Store mailStore = null;
			// The loop overwrites d with each message's date, so the entry value is kept here and
			// restored in the finally block.
			Date originalDate = d;
			Message lastMessage = null;
			int last_x = -1;

			GenericClient c_dest = null;
			try {
				Vector log_msgs = new Vector();
				try {
					Properties request = (Properties) prefs.clone();
					request.put("log_msgs", log_msgs);
					Properties connect_results = MailProtocolHelper.connectMailStore(request);
					srcMailFolder = (Folder) connect_results.remove("srcMailFolder");
					mailStore = (Store) connect_results.remove("mailStore");
				}finally {
					// The helper collects its log entries in log_msgs. Draining them in this
					// finally block logs them even when connecting throws. Entries that are
					// neither a String nor an Exception are dropped.
					while (log_msgs.size() > 0) {
						Object o = log_msgs.remove(0);
						if (o instanceof String) {
							msg((String) o);
						} else if (o instanceof Exception) {
							msg((Exception) o);
						}
					}
				}

				if (!prefs.getProperty("mail_copy_folder", "").equals("")) {
					dstMailFolder = mailStore.getFolder(prefs.getProperty("mail_copy_folder", ""));
				}

				// allow temp copy
				if (dstMailFolder != null) {
					dstMailFolder.open(Folder.READ_WRITE);
				}

				// get messages
				Message[] messages = MailProtocolHelper.getMessages(srcMailFolder, prefs, replace_vars_line(prefs.getProperty("mail_unread"), new Properties(), info).equalsIgnoreCase("true"));

				msg("Found " + messages.length + " messages.");

				int processed = 0;
				// With process_first set to "true", the loop stops after the first message whose
				// status is "processed". Skipped or errored messages do not count. For example,
				// the statuses skipped, skipped, processed end the loop after x=2.
				for (int x = 0; (x < messages.length) && (processed <= 0 || !prefs.getProperty("process_first", "false").equals("true")); x++) {
					Start.checkStatus(tracker, this);
					Message message = messages[x];
					Properties req = new Properties();
					req.put("message", message);
					req.setProperty("index", String.valueOf(x));
					req.put("prefs", prefs);
					req.put("newItems", newItems);
					req.put("task_tools", getTaskTools());
					if (srcMailFolder != null)
						req.put("srcMailFolder", srcMailFolder);
					if (dstMailFolder != null)
						req.put("dstMailFolder", dstMailFolder);
					if (c_dest != null)
						req.put("c_dest", c_dest);
					if(clientLogIn!=null)
						req.put("clientLogIn", clientLogIn);

					// The helper may return a destination client that is then passed into the next
					// call, so one connection is reused across messages and logged out in the
					// finally block.
					Properties res = MailProtocolHelper.processMessage(req);
					if (res.containsKey("c_dest")) {
						c_dest = (GenericClient) res.get("c_dest");
					}
					String status = res.getProperty("status", "error");

					// Expunged messages are not recorded as lastMessage, so a failure can only
					// mark a message that still exists as unread.
					if (!status.equals("expunged")) {
						lastMessage = message;
						last_x = x;

						if (res.containsKey("date")) {
							d = (Date) res.get("date");
						}

						// Skip logging is limited to the first 10 skipped messages only when
						// log_first_skipped is "true". Otherwise every skip is logged.
						if (status.equals("skipped")) {
							skipped++;
							// can log all, but risks filling up the log with nothing more than filtered messages
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped <= 10)
								msg("Skipping message " + x + " since " + res.getProperty("skip_reason") + ":" + prefs.getProperty("mail_host") + ":"
										+ prefs.getProperty("mail_port") + ":" + prefs.getProperty("mail_inbox", "Inbox") + ":"
										+ res.getProperty("from") + ":" + res.getProperty("subject"));
						} else if (!status.equals("error")) {
							if (status.equals("processed")) {
								processed++;
							}
						}
					}
				}

				msg("Finished processing " + processed + " messages.");
			} catch (Exception e) {
				// log and mark last message as unseen
				msg(e);

				// The message is marked unread only when the mail_read preference resolves to true
				// after variable replacement.
				if (replace_vars_line(prefs.getProperty("mail_read"), new Properties(), info).equalsIgnoreCase("true")) {
					msg("Marking message " + last_x + " as unread due to failure with extraction.");
					if (lastMessage != null) {
						lastMessage.setFlag(Flags.Flag.SEEN, false);
					}
				}

				throw e;
			} finally {
				try {
					if (c_dest != null) {
						c_dest.logout();
					}
				} catch (Exception ex) {
				}

				if (srcMailFolder != null) {
					// Passing true to Folder.close expunges messages flagged as deleted.
					srcMailFolder.close(true);
				}
				if (dstMailFolder != null && dstMailFolder.isOpen()) {
					dstMailFolder.close(true);
				}
				if (mailStore != null) {
					mailStore.close();
				}
				d = originalDate;
			}
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			drainLog(true);

			// lastItem is appended only when it is set and not already in the output.
			if (lastItem != null && newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}
}
