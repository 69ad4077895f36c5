/*
 * Sends job items as AS2 messages over HTTP POST, then waits for the MDN receipts and checks each
 * receipt's MIC against the MIC computed when the message was built. When as2_engine is "v2", run
 * hands the whole job to As2V2Door. Otherwise a worker thread is started first and polls
 * as2_sent_items each second, claiming entries from the static As2Msg.mdnResponses map by oid,
 * while the main loop filters, loads, builds, posts and queues each item. The two threads
 * coordinate through the sending and waiting flags. MIC mismatches and worker exceptions collect
 * in mdn_errors and are rethrown once every MDN has been handled.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.As2Msg;
import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class As2Task extends Task {
	/**
	 * Stays true while the main loop is still posting; the worker keeps polling and keeps
	 * resetting its MDN timeout clock for as long as it is true.
	 */
	boolean sending = true;
	/**
	 * Cleared only in the worker's finally block; the main thread spins on it after the last post,
	 * so run cannot finish before every MDN has been checked or the worker has failed.
	 */
	boolean waiting = true;
	/**
	 * Each entry is an as2_item holding item, an optional encrypted_item, mdn_item, msgInfo,
	 * mdnInfo and the oid; the main thread appends entries and the worker removes them.
	 */
	Vector as2_sent_items = new Vector();
	Vector failedItems = new Vector();
	/**
	 * Holds one CRLF-terminated line per MIC mismatch, plus the worker's exception text; any
	 * content makes run throw at the end.
	 */
	String mdn_errors = "";
	/**
	 * Lets the anonymous Runnable pass the task itself to Start.checkStatus, since this inside the
	 * Runnable would be the Runnable.
	 */
	Task thisObj = this;

	public As2Task(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
		try {
			Common.configureBC();
		} catch (Exception e1) {
			// A failure here is only logged, so the task is still built.
			Common.log("SERVER", 0, e1);
		}
	}

	public void run() {
		// With nothing to send, run returns without starting the worker, logging, or setting
		// error.
		if (items.size() == 0) return;
		if (prefs.getProperty("as2_engine", "").trim().equalsIgnoreCase("v2")) {
			As2V2Door.run(this);
			return;
		}
		// Holds the item currently being prepared and its as2_item until the post succeeds; the
		// catch block turns whatever remains into newItems.
		Vector temp_items_before_send = new Vector();
		try {
			// Started before the first send so that MDNs can be verified while later items are
			// still posting.
			Worker.startWorker(new Runnable() {
				public void run() {
					try {
						long mdnStart = System.currentTimeMillis();
						while (as2_sent_items.size() > 0 || sending) {
							if (sending)
								mdnStart = System.currentTimeMillis();
							
							// Because the clock restarts on every pass while sending is true,
							// mdnWaitSeconds counts only from the end of sending; with the default
							// 600, the worker throws 600000 ms after sending stops if any MDN is
							// still outstanding.
							if (System.currentTimeMillis() - mdnStart > (1000l * Long.parseLong(replace_vars_line(prefs.getProperty("mdnWaitSeconds", "600"), lastItem, info)))) {
								throw new Exception("Timeout reached while waiting for MDN responses." + as2_sent_items);
							}
							Start.checkStatus(tracker, thisObj);
							// Walks backwards so that removing index x does not shift entries not
							// yet visited; main-thread appends land past the start index.
							for (int x = (as2_sent_items.size() - 1); x >= 0; x--) {
								Start.checkStatus(tracker, thisObj);
								Properties as2_item = (Properties) as2_sent_items.elementAt(x);
								Properties item = (Properties) as2_item.get("item");
								Properties encrypted_item = (Properties) as2_item.get("encrypted_item");
								if (As2Msg.mdnResponses.containsKey(as2_item.getProperty("oid"))) {
									// MDN returned
									// compare MDN MIC to sent MDN MIC.
									as2_sent_items.removeElementAt(x);
									// Removing the response from the shared map claims it, so it
									// is handled only once.
									Properties as2_item2 = (Properties) As2Msg.mdnResponses.remove(as2_item.getProperty("oid"));
									Properties mdn_item = (Properties) ((Properties) as2_item2.get("mdn_item")).clone();

									Properties msgInfo = (Properties) ((Properties) as2_item.get("msgInfo")).clone();
									Properties mdnInfo = (Properties) ((Properties) as2_item2.get("mdnInfo")).clone();
									// After these four merges, item gains every msgInfo and
									// mdnInfo key it lacked, while its own existing values win on
									// any conflict.
									mdnInfo.putAll(item);
									msgInfo.putAll(item);
									item.putAll(msgInfo);
									item.putAll(mdnInfo);

									if (encrypted_item != null) {
										// Fresh clones are needed because the previous ones were
										// overwritten with item's values.
										msgInfo = (Properties) ((Properties) as2_item.get("msgInfo")).clone();
										mdnInfo = (Properties) ((Properties) as2_item2.get("mdnInfo")).clone();
										msgInfo.putAll(encrypted_item);
										mdnInfo.putAll(encrypted_item);
										encrypted_item.putAll(msgInfo);
										encrypted_item.putAll(mdnInfo);
									}

									msgInfo = (Properties) ((Properties) as2_item.get("msgInfo")).clone();
									mdnInfo = (Properties) ((Properties) as2_item2.get("mdnInfo")).clone();
									msgInfo.putAll(mdn_item);
									mdnInfo.putAll(mdn_item);
									mdn_item.putAll(msgInfo);
									mdn_item.putAll(mdnInfo);
									// If the parsed MDN has no Received-Content-MIC, the raw HTTP
									// response is scanned instead; for example,
									// "Received-Content-MIC: abc=, sha1\r\n" yields "abc=, sha1".
									// Nothing is taken unless a \r follows the header.
									if (mdnInfo.getProperty("Received-Content-MIC".toLowerCase(), "").equals("")) {
										int mic_pos = as2_item.getProperty("mdn_http_response", "").toUpperCase().indexOf("Received-Content-MIC".toUpperCase());
										if (mic_pos >= 0) {
											String received_content_mic = as2_item.getProperty("mdn_http_response", "").substring(mic_pos);
											int mic_end = received_content_mic.indexOf("\r");
											if (mic_end >= 0) {
												received_content_mic = received_content_mic.substring(received_content_mic.indexOf(":") + 1, mic_end).trim();
												mdnInfo.put("Received-Content-MIC".toLowerCase(), received_content_mic);
											}
										}
									}

									// Both MICs are normalised before comparing: spaces and commas
									// are dropped and the value is upper-cased, so "abc=, sha-256"
									// becomes "ABC=SHA256". A missing received MIC becomes "NONE"
									// and fails to match.
									String sendMic = Common.replace_str(msgInfo.getProperty("mic"), " ", "");
									String receiveMic = Common.replace_str(mdnInfo.getProperty("Received-Content-MIC".toLowerCase(), "NONE"), " ", "");
									sendMic = Common.replace_str(sendMic, ",", "").toUpperCase();
									receiveMic = Common.replace_str(receiveMic, ",", "").toUpperCase();
									sendMic = Common.replace_str(sendMic, "SHA-1", "SHA1");
									receiveMic = Common.replace_str(receiveMic, "SHA-1", "SHA1");
									sendMic = Common.replace_str(sendMic, "SHA-256", "SHA256");
									receiveMic = Common.replace_str(receiveMic, "SHA-256", "SHA256");
									String s = "";
									if (sendMic.equals(receiveMic)) {
										s = "AS2 send successful for file " + new VRL(item.getProperty("url")).safe() + ", MDN received and verified. " + sendMic;
										msg(s + mdnInfo);
										// The statistic is recorded only at verbosity 9 or above
										// and when the server status objects exist.
										if (Common.V() >= 9 && ServerStatus.thisObj != null && ServerStatus.thisObj.statTools != null)
											ServerStatus.thisObj.statTools.add_item_stat("127.0.0.2", tracker.getProperty("id") + "_" + parentObj.getSettings().getProperty("scheduleName", "job"), tracker.getProperty("SESSION_RID"),
													parentObj.getStatItem(item, s.trim(), true), "JOB:AS2:MIC");
										// An empty mdn_result marks a verified MDN; otherwise it
										// holds the mismatch text.
										s = "";
									} else {
										s = "AS2 send MIC (" + sendMic + ") did not match with received MIC (" + receiveMic + ") for file " + new VRL(item.getProperty("url")).safe();
										mdn_errors += s + "\r\n";
										msg(s);
										if (Common.V() >= 9 && ServerStatus.thisObj != null && ServerStatus.thisObj.statTools != null)
											ServerStatus.thisObj.statTools.add_item_stat("127.0.0.2", tracker.getProperty("id") + "_" + parentObj.getSettings().getProperty("scheduleName", "job"), tracker.getProperty("SESSION_RID"),
													parentObj.getStatItem(item, s.trim(), false), "JOB:AS2:MIC");
									}

									item.put("mdn_result", s);
									if (encrypted_item != null) encrypted_item.put("mdn_result", s);
									mdn_item.put("mdn_result", s);
									newItems.addElement(item);
									if (encrypted_item != null) newItems.addElement(encrypted_item);
									newItems.addElement(mdn_item);
								}
							}
							Start.checkStatus(tracker, thisObj);
							if (as2_sent_items.size() > 0 || sending) Thread.sleep(1000);
						}
					} catch (Exception e) {
						msg(e);
						mdn_errors += e;
						while (as2_sent_items.size() > 0) {
							Properties as2_item = (Properties) as2_sent_items.remove(0);
							Properties item = (Properties) as2_item.remove("item");
							Properties encrypted_item = (Properties) as2_item.remove("encrypted_item");
							Properties mdn_item = (Properties) as2_item.remove("mdn_item");
							
							item.put("mdn_result", e + "");
							if (encrypted_item != null) encrypted_item.put("mdn_result", e + "");
							if (mdn_item != null) mdn_item.put("mdn_result", e + "");
							
							newItems.addElement(item);
							if (encrypted_item != null) newItems.addElement(encrypted_item);
							if (mdn_item != null) newItems.addElement(mdn_item);
						}
					} finally {
						waiting = false;
					}
				}
			});

			for (int x = 0; x < items.size(); x++) {
				// Waits delay_interval seconds between items, but not before the first one.
				if (x > 0) Thread.sleep(Integer.parseInt(prefs.getProperty("delay_interval", "0")) * 1000);
				Start.checkStatus(tracker, this);
				// With recent set, the loop jumps to the last item, so only the newest one is
				// sent.
				if (prefs.getProperty("recent", "").equals("true")) x = items.size() - 1;

				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				temp_items_before_send.addElement(item);

				int total_sent = 0;

				String recipientUrl;
				Properties msgInfo;
				Properties as2_item;
				Properties item_original;
				Object outData;
				Properties mdnInfo;
				// Items whose decoded url does not match sourceFilter are skipped.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(item.getProperty("url")), false, 0) == false) continue;
				// Because copyPrefs is overlaid with item, item's own fields win over prefs.
				// Reported items are cloned from item_original so that prefs values do not leak
				// into them.
				Properties copyPrefs = (Properties) prefs.clone();
				copyPrefs.putAll(item);
				item_original = (Properties) item.clone();
				item.putAll(copyPrefs);

				Start.checkStatus(tracker, this);
				recipientUrl = prefs.getProperty("as2RecipientUrl", "http://127.0.0.1/");
				recipientUrl = replace_vars_line(recipientUrl, item, info);

				// Anything after '#' in the recipient url is split into per-message parameters.
				Properties otherParams = new Properties();
				if (recipientUrl.indexOf("#") >= 0) {
					String[] s = recipientUrl.substring(recipientUrl.indexOf("#") + 1).split("&");
					recipientUrl = recipientUrl.substring(0, recipientUrl.indexOf("#"));
					for (int xx = 0; xx < s.length; xx++) {
						otherParams.put(s[xx].split("=")[0].trim(), s[xx].substring(s[xx].indexOf("=") + 1).trim());
					}
				}
				msgInfo = new Properties();
				VRL vrl = new VRL(item.getProperty("url"));
				Object file = null;
				// Local files are passed as File_U; any other protocol is downloaded whole into
				// memory as a byte array.
				if (vrl.getProtocol().equalsIgnoreCase("file")) {
					file = new File_U(vrl.getPath());

				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Properties tempPrefs = GenericClient.copyConnectionItems(item);
					GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
					setClientConfig(prefs, c, vrl);
					c.setupConfig(tempPrefs, item);
					// S3 clients log in with the file's parent folder; other clients log in with
					// an empty path.
					if (c instanceof S3CrushClient) {
						c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					} else {
						c.login(vrl.getUsername(), vrl.getPassword(), "");
					}
					Start.checkStatus(tracker, this);
					try {
						Common.streamCopier(c.download(vrl.getPath(), 0, -1, true), baos, false, true, true);
					} catch (Exception e) {
						// Errors mentioning "exists" are swallowed, so whatever bytes were copied,
						// possibly none, are still sent.
						if ((e + "").toLowerCase().indexOf("exists") < 0) throw e;
					}
					c.logout();
					file = baos.toByteArray();
				}
				As2Msg m = new As2Msg();
				as2_item = new Properties();
				// Fills msgInfo, including the mic that is later compared against the MDN. A sign
				// or encrypt type missing from algorithmLookup makes Integer.parseInt throw.
				outData = m.createMessage(msgInfo, file,
				        replace_vars_line(prefs.getProperty("as2Compress", "false"), item, info).equals("true"), Integer.parseInt(As2Msg.algorithmLookup.getProperty(replace_vars_line(prefs.getProperty("as2SignType", "sha1"), item, info).toLowerCase())),
				        replace_vars_line(prefs.getProperty("as2SignKeystoreFormat", "JKS"), item, info),
				        replace_vars_line(prefs.getProperty("as2SignKeystorePath", "keystore"), item, info),
				        replace_vars_line(prefs.getProperty("as2SignKeystorePassword", "changeit"), item, info),
				        replace_vars_line(prefs.getProperty("as2SignKeyPassword", "changeit"), item, info),
				        replace_vars_line(prefs.getProperty("as2SignKeyAlias", "myKey"), item, info),
				        Integer.parseInt(As2Msg.algorithmLookup.getProperty(replace_vars_line(prefs.getProperty("as2EncryptType", "3des"), item, info).toLowerCase())),
				        replace_vars_line(prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), item, info),
				        replace_vars_line(prefs.getProperty("as2EncryptKeystorePath", "keystore"), item, info),
				        replace_vars_line(prefs.getProperty("as2EncryptKeystorePassword", "changeit"), item, info),
				        replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info),
				        vrl.getName(),
				        otherParams);
				        
				// When the built message is a file, encrypted_item describes that file, with url,
				// size, names and paths repointed at it; other output types get no encrypted_item.
				if (outData instanceof File_U) {
					File_U f = (File_U) outData;
					Properties encrypted_item = (Properties) item_original.clone();
					encrypted_item.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
					encrypted_item.put("size", f.length() + "");
					encrypted_item.put("name", f.getName());
					encrypted_item.put("the_file_name", f.getName());
					if (encrypted_item.containsKey("path"))
						encrypted_item.put("path", Common.all_but_last(encrypted_item.getProperty("path")) + f.getName());
					if (encrypted_item.containsKey("the_file_path"))
						encrypted_item.put("the_file_path", Common.all_but_last(encrypted_item.getProperty("the_file_path")) + f.getName());
					as2_item.put("encrypted_item", encrypted_item);
				} else if (outData instanceof File) {
					File f = (File) outData;
					Properties encrypted_item = (Properties) item_original.clone();
					encrypted_item.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
					encrypted_item.put("size", f.length() + "");
					encrypted_item.put("name", f.getName());
					encrypted_item.put("the_file_name", f.getName());
					if (encrypted_item.containsKey("path"))
						encrypted_item.put("path", Common.all_but_last(encrypted_item.getProperty("path")) + f.getName());
					if (encrypted_item.containsKey("the_file_path"))
						encrypted_item.put("the_file_path", Common.all_but_last(encrypted_item.getProperty("the_file_path")) + f.getName());
					as2_item.put("encrypted_item", encrypted_item);
				}
				// Tracked so that, if sending fails, the catch block reports this item's
				// encrypted_item.
				temp_items_before_send.addElement(as2_item);

				VRL vrl_recipient = new VRL(recipientUrl);
				mdnInfo = null;
				int loops = 0;
				// Makes up to six attempts. After failure k (1 to 5) it sleeps k seconds plus
				// delay_interval; the sixth failure is rethrown.
				while (loops < 6) {
					try {
						Start.checkStatus(tracker, this);
						mdnInfo = m.doPost(Common.getSocket("HTTP", vrl_recipient, prefs.getProperty("use_dmz", "false"), ""),
								"",
								"",
								replace_vars_line(prefs.getProperty("expect100", "false"), item, info).equals("true"),
								outData,
								replace_vars_line(prefs.getProperty("as2FromPartner", ""), item, info),
								replace_vars_line(prefs.getProperty("as2ToPartner", ""), item, info),
								replace_vars_line(prefs.getProperty("as2Subject", "AS2 Message"), item, info),
								replace_vars_line(prefs.getProperty("as2From", "AS2 User"), item, info),
								recipientUrl,
								replace_vars_line(prefs.getProperty("as2ResponseUrl", "http://127.0.0.1/"), item, info),
								replace_vars_line(prefs.getProperty("as2AsyncMdn", "false"), item, info).equals("true"),
								replace_vars_line(prefs.getProperty("as2SignKeystorePath", "keystore"), item, info),
								replace_vars_line(prefs.getProperty("as2SignKeystorePassword", "changeit"), item, info),
								replace_vars_line(prefs.getProperty("as2SignKeyPassword", "changeit"), item, info),
								prefs.getProperty("acceptAnyCert", "false").equals("true"),
								replace_vars_line(prefs.getProperty("keystore_path", ""), item, info),
								replace_vars_line(prefs.getProperty("keystore_pass", "changeit"), item, info),
								replace_vars_line(prefs.getProperty("key_pass", "changeit"), item, info),
								replace_vars_line(prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), item, info),
								replace_vars_line(prefs.getProperty("as2EncryptKeystorePath", "keystore"), item, info),
								replace_vars_line(prefs.getProperty("as2EncryptKeystorePassword", "changeit"), item, info),
								replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info),
								replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info),
								otherParams, prefs.getProperty("use_dmz", "false"), prefs.getProperty("as2_mic_alg", "optional, sha-256, sha1, md5"), msgInfo.getProperty("mic"));
						// Copies the post result into as2_item, which is where as2_item gets the
						// oid the worker matches on.
						as2_item.putAll(mdnInfo);
						as2_item.put("msgInfo", msgInfo);
						as2_item.put("mdnInfo", mdnInfo);
						// A clone, so the worker's merges do not change item_original.
						as2_item.put("item", item_original.clone());
						total_sent++;
						msg("AS2 item (" + total_sent + ") POST completed for " + new VRL(item.getProperty("url")).safe());
						break;
					} catch (Exception e) {
						if (loops >= 5) {
							throw e;
						} else {
							msg(e);
							Start.checkStatus(tracker, this);
							msg("Retrying (" + (loops + 1) + ") AS2 POST for " + new VRL(item.getProperty("url")).safe());
							Thread.sleep(1000 * (loops + 1));
							Thread.sleep(Integer.parseInt(prefs.getProperty("delay_interval", "0")) * 1000);
							loops++;
						}
					}
				}

				msg("Sent file:" + new VRL(item.getProperty("url")).safe() + ", MIC=" + msgInfo.getProperty("mic"));
				addStat(item, true);
				// For a synchronous MDN, the receipt is written beside the source file; for
				// example, oid "<a/b>" gives "_a_b_.mdn". If oid is missing, the resulting
				// exception falls back to original-message-id.
				if (mdnInfo.getProperty("async", "false").equals("false")) {
					// MDN must be available in the current client session.
					String filename = "";
					try {
						filename = mdnInfo.getProperty("oid").replace('<', '_').replace('>', '_').replace('/', '_') + ".mdn";
					} catch (Exception e) {
						msg(e);
						filename = mdnInfo.getProperty("Original-Message-ID".toLowerCase()).replace('<', '_').replace('>', '_').replace('/', '_') + ".mdn";
					}
					String mdnUrl = Common.all_but_last(item.getProperty("url")) + filename;
					// The MDN is written through a client for the source's protocol.
					VRL vrl_mdn = new VRL(mdnUrl);
					GenericClient c = getClient(vrl_mdn, prefs, item);
					byte[] b = mdnInfo.toString().getBytes("UTF8");
					OutputStream out = c.upload(vrl_mdn.getPath(), 0, true, true);
					out.write(b);
					out.close();
					cache_client(vrl_mdn, c);

					Properties mdn_item = (Properties) item_original.clone();
					mdn_item.put("url", mdnUrl);
					mdn_item.put("size", b.length + "");
					mdn_item.put("name", filename);
					mdn_item.put("the_file_name", filename);
					if (mdn_item.containsKey("path"))
						mdn_item.put("path", Common.all_but_last(mdn_item.getProperty("path")) + filename);
					if (mdn_item.containsKey("the_file_path"))
						mdn_item.put("the_file_path", Common.all_but_last(mdn_item.getProperty("the_file_path")) + filename);

					as2_item.put("mdn_item", mdn_item);

					// Registering the entry under its own oid lets the worker verify this
					// synchronous MDN on its next pass, through the same path as asynchronous
					// ones.
					As2Msg.mdnResponses.put(mdnInfo.getProperty("oid"), as2_item);
					as2_sent_items.addElement(as2_item);

				} else {
					// For an asynchronous MDN, the entry is only queued; the worker waits until a
					// response with its oid appears in As2Msg.mdnResponses.
					as2_sent_items.addElement(as2_item);
				}

				// After a successful post, the item and its as2_item are removed so a later
				// failure does not report them.
				temp_items_before_send.remove(item);
				temp_items_before_send.remove(as2_item);
				log(true, "true", item);
				// With process_first set, the loop stops after the first item sent.
				if (prefs.getProperty("process_first", "false").equals("true")) break;
				
			}
			msg("Waiting for " + as2_sent_items.size() + " MDN responses.");
			// Starts the worker's timeout clock and lets it exit once the queue is empty.
			sending = false;
			while (waiting) {
				Thread.sleep(100);
			}
			// Any MIC mismatch or worker error fails the whole task, but only after every item was
			// sent.
			if (mdn_errors.length() > 0) throw new Exception(mdn_errors);
		} catch (Exception e) {
			if (lastItem != null)
				lastItem.put("error", e + "");
			while (temp_items_before_send.size() > 0) {
				Properties item = (Properties) temp_items_before_send.remove(0);
				// An entry that carries an encrypted_item is reported as that item; anything else
				// is reported as is.
				if (item.containsKey("encrypted_item")) {
					newItems.add(item.get("encrypted_item"));
				} else
					newItems.add(item);
			}
			this.error = e;
			msg(e);
			// The failure is logged with its text and no item.
			log(false, e.toString(), null);
		}
	}

	
}
