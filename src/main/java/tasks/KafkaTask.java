/*
 * Publishes items to a Kafka topic through BraneVikKafkaProducer. The connection config is loaded
 * into prefs, logged with passwords masked, and the topic name is resolved against the first item.
 * For each item whose URL passes sourceFilter, it either sends one templated message and passes
 * every item on, or streams the item's file content as chunked messages. The producer is closed in
 * a finally block after the loop.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.job.utils.BraneVikKafkaProducer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class KafkaTask extends Task {
	
	public KafkaTask(Properties prefs, Vector items, Properties info, Vector tasks) {
		super(prefs, items, info, tasks);
	}
	
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			try {
				// A failure to set the context class loader is only logged and processing goes on.
				Thread.currentThread().setContextClassLoader(Common.common_classLoader);
			} catch (Exception e) {
				msg(e);
			}
			
			Properties fake_item = null;
			// The placeholder guarantees that items.get(0) below exists and that templated-message
			// mode can still send once with no input.
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			
			msg("Starting kafka processing...");
			msg("Loading kafka config...");			
			
			Properties props = new Properties();
			BraneVikKafkaProducer.loadConfig(prefs);
			props = (Properties) prefs.get("kafka_connection_config");		

			msg("Initializing Kafka producer...");		
			
			// Log the Kafka properties
			msg("KafkaTask: Kafka properties:");

			Enumeration keys = props.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				String value = props.getProperty(key);
				// For sasl.jaas.config everything from "password=" on is replaced by
				// password=****" followed by a quote; any other key containing "password" in any
				// case is masked completely.
				if (key.equals("sasl.jaas.config") && value.contains("password=")) {
					value = value.substring(0, value.indexOf("password=")) + "password=****\"";
				} else if (key.toLowerCase().indexOf("password") >= 0) {
					value = "****";
				}
				msg("Kafka Config -> " + key + " = " + value);
			}

			// Replace vars in topic name
			String topic_name = replace_vars_line(prefs.getProperty("kafka_topic_name", "test"), (Properties) items.get(0), info);
			props.put("kafka_topic_name", topic_name);
			msg("Kafka Config -> kafka_topic_name = " + topic_name);
			msg("Kafka Config -> kafka_costum_topic = " + prefs.getProperty("kafka_costum_topic", "false"));

			BraneVikKafkaProducer producer = new BraneVikKafkaProducer(prefs, getTaskTools());
			producer.testConnection();
			
			// Process items
			msg("Processing items with kafka...");

			try {
				for (int x = 0; x < items.size(); x++) {
					Start.checkStatus(tracker, this);
					Properties item = (Properties) items.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					
					if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
						
						Start.checkStatus(tracker, this);
						VRL vrl = new VRL(url);

						// if we are sending one kafka message only locally created
						if (prefs.getProperty("kafka_costum_topic", "false").equals("true")) {	
							// In templated mode only the first item that passes the filter sends a
							// message, with key and body resolved against that item; the whole
							// input list becomes the output.
							msg("KafkaTask one item only...");
							producer.sendData(topic_name, replace_vars_line(prefs.getProperty("kafka_message_key", ""), item, info), replace_vars_line(prefs.getProperty("kafka_topic_message", ""), item, info).getBytes("UTF8"));
							
							newItems = items; // Pass items to the next connection branch
							break;
						}
											
						// skip folders for sending messages to the topic
						if (vrl.getPath().endsWith("/") == false) {
							
							// Send file info to Kafka
							msg("KafkaTask item :" + vrl.safe());
							
							// Paths ending in "/" are skipped as folders before this point, so
							// only files are downloaded and counted.
							GenericClient.copyConnectionItems(item); 
							GenericClient c = getClient(vrl, prefs, item);
							Start.checkStatus(tracker, this);

							try {
								InputStream in = c.download(vrl.getPath(), 0L, -1L, true);
								// The buffer is 65535 bytes, so a 150000-byte file gives messages
								// of 65535, 65535 and 18930 bytes, keyed "0", "1" and "2".
								byte[] b = new byte[65535];
								int bytesRead = 0;
								int count = 0;

								// The file is streamed in 64 KB chunks, each sent as its own
								// message (the bytes read, not the whole buffer) keyed by its
								// chunk number, 0, 1, 2 and so on.
								while (bytesRead >= 0) {
									Start.checkStatus(tracker, this);
									bytesRead = in.read(b);
									if (bytesRead > 0) {
										producer.sendData(topic_name, ""+count, Arrays.copyOf(b, bytesRead));
										count++;
									}
								}
								in.close();
							} catch (Exception e) {
								String error_message = "" + e; 
								// An exception whose text contains "exists" is swallowed, and the
								// item is still logged, counted and passed on as a success.
								if (error_message.toLowerCase().indexOf("exists") >= 0) {
									// no push on exists exception
								} 
								else {
									throw e;
								}
							}
							
							c.logout();
							log(true, "true", item);
							addStat(item, true);
							newItems.add(item);
							
							// With process_first set, only the first file sent is processed.
							if (prefs.getProperty("process_first", "false").equals("true")) {
								break;
							}
						}
					}
				}

				msg("Finished processing items with kafka...");
			} 
			finally {
				producer.close();
			}
		} catch (Exception e) {
			this.error = e;

			String error_message = "" + e; 
			// Up to four levels of the cause chain are logged; a cause that is not an Exception
			// makes the cast fail, and that failure is logged instead.
			if (this.error.getCause() != null) {
				try {
					Exception ex = (Exception) this.error.getCause();
					for (int x = 0; x < 4; x++) {
						msg(ex);
						if (ex.getCause() != null) {
							ex = (Exception) ex.getCause();
						} 
						else {
							break;
						}
					}
				} catch (Exception ee) {
					msg(ee);
				}
			}

			drainLog(true);
			msg(e);
			msg(error_message);			
			log(false, e.toString(), null);
			// The item being processed when the error occurred is kept in the output if absent.
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}
}
