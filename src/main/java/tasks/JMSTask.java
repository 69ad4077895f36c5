/*
 * Connects to a JMS provider and either sends messages for the input items or stores received
 * messages as files. run builds the connection properties from the jms_config_data preference,
 * creates and connects the client, then checks producer mode before consumer mode; with neither
 * flag set it only connects and disconnects. The client is held in jms_client for both modes and
 * is disconnected in run's finally block. sendMessages sends a custom message or the contents of
 * each matching file. consumeMessages writes each message into a new file under a per-message
 * store URL.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;

/**
 * Task with JMS consumption or producing functionality
 */
public class JMSTask extends Task {

    public JMSTask(Properties prefs, Vector items, Properties info, Vector past_items)
    {
        super(prefs, items, info, past_items);
    }

    public Task go()
    {
        this.run();
        return null;
    }

	CrushFTPJMSClient jms_client = null;
    public void run()
    {
    	// InitialContext and provider classes are looked up through the thread context class
    	// loader; if setting it fails, the error is only logged.
    	try{Thread.currentThread().setContextClassLoader(Common.common_classLoader);}catch(Exception e){msg(e);}
		try {
			Properties fake_item = null;
			// Unlike a local placeholder, this one is added to items, so items.get(0) and
			// items.elementAt(0) below always find an item.
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}

			msg("Starting JMS processing...");
			Properties p = new Properties();
			if (!prefs.getProperty("jms_config_data", "").equals("")) {
				msg("Loading JMS config...");
				try {
					// The config text is substituted against the first item and parsed in
					// Properties format; a parse failure is logged and whatever was loaded is
					// kept.
					ByteArrayInputStream bais = new ByteArrayInputStream(replace_vars_line(prefs.getProperty("jms_config_data", ""), (Properties) items.get(0), info).getBytes("UTF8"));
					p.load(bais);
				} catch (Exception e) {
					msg(e);
				}
			}
			if (!p.containsKey("sasl.enabled.mechanisms")) {
			    p.put("sasl.enabled.mechanisms", "PLAIN");
			}
			msg("JMSTask: JMS properties:");
			Enumeration<Object> keys = p.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				// Values pass through maskIfSecret before logging so that secret settings are not
				// written out as plain text.
				String value = CrushFTPJMSClient.maskIfSecret(key, p.getProperty(key));
				msg("JMS Config -> " + key + " = " + value);
			}
			new InitialContext(p);
			jms_client = getJMSClient(p);
			if (prefs.getProperty("jms_producer_mode", "false").equals("true")) {
				sendMessages();
			} else if (prefs.getProperty("jms_consumer_mode", "false").equals("true")) {
				consumeMessages();
			}
		} catch (Throwable e) {
			// Errors such as linkage failures are wrapped because error holds an Exception; the
			// cause is appended to the message.
			if (!(e instanceof Exception)) {
				e = new Exception("Error: " + e + (e.getCause() != null ? " <- " + e.getCause() : ""), e);
			}
			error = (Exception) e;
			drainLog(true);
			msg((Exception) e);
			log(false, e.toString(), null);

			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		} finally {
			if (jms_client != null) {
				try {
					jms_client.disconnect();
				} catch (Exception e) {
					msg(e);
				}
				// Reset so that a later run on this task starts without a stale client.
				jms_client = null;
			}
		}
    }

	private void consumeMessages() throws Exception {
		msg("Processing incoming messages with JMS Consumer...");
		Long.parseLong(prefs.getProperty("jms_consumer_timeout", "1000"));
		// A negative limit becomes 1 and 0 skips the loop. Empty polls also count toward the
		// limit, so the default of 10 with no messages gives ten polls with a 300 ms sleep each.
		long jms_max_messages = Long.parseLong(prefs.getProperty("jms_consumer_max_message", "10"));
		if (jms_max_messages < 0)
			jms_max_messages = 1;
		CrushFTPJMSConsumer consumer = null;
		boolean made_dirs = false;
		try {
			consumer = jms_client.getConsumer();
			for (int x = 0; x < jms_max_messages; x++) {
				Start.checkStatus(tracker, this);
				Properties m_info = consumer.loadMessage();
				if (m_info == null) {
					Thread.sleep(300);
					continue;
				}
				String url = prefs.getProperty("jms_message_store_url", "");
				// The store URL is resolved per message from the message's own properties; the
				// trailing slash makes it a folder that file_name is appended to.
				url = replace_vars_line(url, m_info, info);
				if (!url.endsWith("/")) {
					url += "/";
				}
				VRL vrl = new VRL(url);
				String file_name = prefs.getProperty("jms_filename_pattern", "test.txt");
				file_name = replace_vars_line(file_name, m_info, info);
				// Path and reserved characters become underscores, so a/b:c is stored as a_b_c.
				file_name = file_name.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_');
				file_name = Common.dots(file_name);
				OutputStream out = null;
				// A new client is opened for each message and logged out in the inner finally
				// block.
				GenericClient c = getClient(vrl, prefs, (Properties) items.elementAt(0));
				// Folders are created only for the first stored message of the run.
				if (!made_dirs) {
					msg("Making folders for:" + new VRL(Common.all_but_last(vrl.toString())).safe());
					c.makedirs(vrl.getPath());
					made_dirs = true;
				}
				out = c.upload(vrl.getPath() + file_name, 0, true, true);
				try {
					consumer.consumeMessage(out);
					Properties item = c.stat(vrl.getPath() + file_name);
					msg("Proccessed message. Message stored at :  " + VRL.safe(item));
					// Message properties are merged into the stored file's entry, so later steps
					// can read them.
					item.putAll(m_info);
					newItems.addElement(item);
					addStat(item, true);
				} catch (Exception e) {
					msg(e);
					if (out != null && c != null) {
						// Aborts the upload that consumeMessage failed to finish.
						c.doCommand("abort");
					}
					// Oversized messages are skipped and the loop moves on; any other failure is
					// rethrown and ends consumption.
					if (e.toString().contains("Error: Message processing failed: Size limit exceeded 10 MB."))
						continue;
					throw e;
				} finally {
					if (out != null)
						try {
							out.close();
						} catch (Exception e2) {
						}
					if (c != null)
						c.logout();
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (consumer != null) {
				try {
					consumer.close();
				} catch (Exception e) {
					msg(e);
				}
			}
		}
		msg("Finished processing incoming messages with JMS Consumer...");
	}

	private void sendMessages() throws Exception {
		msg("Processing items with JMS Producer...");
			// Each item gets its own producer, closed in finally even when the item is skipped.
			for(int x=0;x<this.items.size();x++) {

				Start.checkStatus(tracker, this);

				CrushFTPJMSProducer producer = null;
				try
				{
					producer = jms_client.getProducer();
					Properties item = (Properties)this.items.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					// Items whose decoded url does not match the substituted sourceFilter are
					// skipped.
					if (!Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)),Common.url_decode(url), false, 0)) {
						continue;
					}

					Start.checkStatus(tracker, this);

					VRL vrl = new VRL(url);
					// Custom mode sends the substituted jms_message text as text or as UTF-8
					// bytes, depending on the flags, and passes all input items on as output. It
					// stops after the first matching item unless loop_items is true.
					if (prefs.getProperty("jms_custom_message", "false").equals("true")) {
						msg("JMSTask one item only...");
						String message = prefs.getProperty("jms_message", "");
						message = replace_vars_line(message, item, info);
						if (prefs.getProperty("jms_custom_message_text", "false").equals("true")) {
							producer.send(message);
						} else if (prefs.getProperty("jms_custom_message_bytes", "false").equals("true")) {
							producer.sendBytes(message.getBytes("UTF-8"));
						}
						msg("Sent custom message. Path: " + vrl.getPath());
						newItems = items;
						if (prefs.getProperty("loop_items", "false").equals("true")) {
							continue;
						} else {
							break;
						}
					}
					if (vrl.getPath().endsWith("/")) {
						continue;
					}

					if (prefs.getProperty("jms_send_file_message", "false").equals("true")) {
						msg("JMSTask item :" + vrl.safe());
						GenericClient c = getClient(vrl, prefs, item);
						try
						{
							Start.checkStatus(tracker, this);
							Properties size_check = c.stat(vrl.getPath());
							long size = Long.parseLong(size_check.getProperty("size"));
							// 10485760 bytes is 10 MB; larger files are skipped, not sent.
							if( size > 10485760L ){
								msg("Skip item :" + vrl.safe() + " as it is greater than 10 MB.");
								continue;
							}
							InputStream in = c.download(vrl.getPath(), 0, -1, true);
							producer.sendBytes(in, item);
						} catch (Exception e) {
							throw e;
						} finally {
							if (c != null) c.logout();
						}
						log(true, "true", item);
						addStat(item, true);
						newItems.add(item);
					}

					// With process_first set, only the first item that gets this far is handled.
					if( prefs.getProperty("process_first", "false").equals("true") ) {
						break;
					}
				}
				finally {
					if (producer != null) producer.close();
				}
			}
			msg("Finished processing items with JMS Producer...");
	}

	/**
	 * Returns a connected client; run disconnects it in its finally block.
	 */
	public CrushFTPJMSClient getJMSClient(Properties p) throws Exception {
		CrushFTPJMSClient jms_client = CrushFTPJMSClient.createClient(p, this.prefs, getTaskTools());
		jms_client.connect();
		return jms_client;
	}
}
