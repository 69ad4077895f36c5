package tasks;

import QualaLor.Start;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.OAuthClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.job.utils.AWSSignature;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class HttpTask extends Task {
	/**
	 * Both maps are static and shared by every HttpTask in the process. queue_history is keyed by
	 * the task name and queue_failed by schedule name plus task name.
	 */
	public static Properties queue_history = new Properties();
	public static Properties queue_failed = new Properties();
	/**
	 * This is per instance, so the 10-second limit on reporting the queue size applies only within
	 * one run.
	 */
	long last_queue_update = System.currentTimeMillis();
	public static final String IAM_LOOKUP = "iam_lookup";

	public HttpTask(Properties prefs, Vector items, Properties info, Vector tracker) {
		super(prefs, items, info, tracker);
	}

	@Override
	public void run() {
		Properties item = null;
		Properties fake_item = null;
		try {
			// HTTP calls dont need to have an item at all, but one will be needed if there are vars in the url or post.
			if (items.size() == 0) {
				String destPath = replace_vars_line(prefs.getProperty("destPath", ""), info, info);
				fake_item = new Properties();
				fake_item.put("url", destPath.equals("") ? "virtual://" : destPath);
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", destPath.equals("") ? "/nothing/" : destPath);
				items.addElement(fake_item);
			}
			this.newItems.addAll(items);
			Vector http_list = (Vector) HttpTask.queue_history.get(prefs.getProperty("name", ""));
			if (http_list == null) {
				http_list = new Vector();
				HttpTask.queue_history.put(prefs.getProperty("name", ""), http_list);
			}
			try {
				processFailedQueue(http_list);
			} catch (Exception e) {
				msg(e);
			}
			msg("HttpTask item count:" + items.size());
			for (int x = 0; x < items.size(); x++) {
				boolean success = false;
				Exception last_error = null;
				Start.checkStatus(this.tracker, this);
				// With "recent" set, only the last item is processed, and the break at the bottom
				// of the loop stops after it.
				if (prefs.getProperty("recent", "").equals("true")) {
					x = items.size() - 1;
				}
				item = (Properties) items.elementAt(x);
				lastItem = item;

				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(item.getProperty("url")), false, 0)) {
					Start.checkStatus(this.tracker, this);

					URLConnection urlc = null;
					try {
						// http_list is shared through the static queue_history by every run whose
						// prefs name is the same, so the throttle spans runs.
						synchronized (http_list) {
							http_list.addElement(System.currentTimeMillis() + "");
							for (int xx = http_list.size() - 1; xx >= 0; xx--) {
								// Timestamps older than maxFilesSeconds are pruned. If more than
								// maxFiles calls fall inside that window, the caller sleeps
								// "delay" milliseconds while it still holds the lock, so
								// concurrent runs of the same task name queue up behind it. For
								// example, with the defaults of 10 seconds and maxFiles 5, a sixth
								// call within 10 seconds waits.
								if (Long.parseLong("" + http_list.elementAt(xx)) < (System.currentTimeMillis() - (1000 * Integer.parseInt(prefs.getProperty("maxFilesSeconds", "10"))))) {
									http_list.removeElementAt(xx);
								}
							}
							if (http_list.size() > Integer.parseInt(prefs.getProperty("maxFiles", "5"))) {
								Thread.sleep(Integer.parseInt(prefs.getProperty("delay", "1000")));
							}
						}
						Vector v_items = new Vector();
						v_items.add(item);
						String destUrl = replace_vars(prefs.getProperty("destUrl"), v_items, info);
						String post = replace_vars(prefs.getProperty("post", ""), v_items, info);
						msg("url before:" + new VRL(prefs.getProperty("destUrl")).safe());
						msg("post before:" + prefs.getProperty("post"));
						msg("url after:" + new VRL(destUrl).safe());
						msg("post after:" + post);
						this.info.put("http_last_post", post + "");
						int retries = Integer.parseInt(replace_vars_line(prefs.getProperty("retries", "0"), item, info).trim());
						// A retries value of 0 still makes one attempt. A successful attempt
						// breaks out of the loop, and every failed attempt sleeps retry_delay
						// milliseconds, including the last one.
						for (int xx = 0; xx < (retries + 1); xx++) {
							Properties urlc_info = new Properties();
							Start.checkStatus(this.tracker, this);
							try {
								msg("Connecting to destUrl:" + new VRL(destUrl).safe());
								urlc_info.put("destUrl", destUrl);
								urlc = URLConnection.openConnection(new VRL(destUrl), prefs);
								urlc.setAllowPool(false);
								String http_timeout = replace_vars_line(prefs.getProperty("http_timeout", "30"), item, info).trim();
								urlc_info.put("setReadTimeout", http_timeout);
								urlc.setReadTimeout(Integer.parseInt(http_timeout) * 1000);
								urlc_info.put("setDoOutput", "true");
								urlc.setDoOutput(true);
								urlc_info.put("setDoInput", "true");
								urlc.setDoInput(true);

								// http_auth_type is only honored when AWS Signature is enabled on this server.
								//  With no explicit type the OAuth profile is tried first and basic auth is the fallback.
								String http_auth_type = AWSSignature.enabled() ? resolveAuthType() : "";
								urlc_info.put("http_auth_type", http_auth_type);
								if (http_auth_type.equals("") || http_auth_type.equals("oauth")) {
									String http_oauth_profile = replace_vars_line(prefs.getProperty("http_oauth_profile", ""), item, info).trim();
									urlc_info.put("http_oauth_profile", http_oauth_profile);
									boolean oauth_ok = applyOAuthHeader(http_oauth_profile, urlc, urlc_info);
									// An explicit OAuth selection never falls back to basic auth.
									if (!oauth_ok && !http_auth_type.equals("oauth")) {
										applyBasicHeader(item, urlc, urlc_info);
									}
								} else {
									// basic: use login information to allow sibling/chained to use the same Authorization credentials.
									if (http_auth_type.equals("basic")) {
										applyBasicHeader(item, urlc, urlc_info);
									}
								}
								urlc_info.put("setRequestMethod", prefs.getProperty("httpMethod").toUpperCase().trim());
								urlc.setRequestMethod(prefs.getProperty("httpMethod").toUpperCase().trim());
								configHeaders((Vector) prefs.get("headers"), item, urlc, urlc_info);

								// determine to upload highlighted file, or text post.
								boolean multipart = urlc.getContentType().indexOf("multipart") >= 0;
								if (prefs.getProperty("post", "").trim().equals("{file}") || multipart) {
									msg("Uploading file via HTTP:" + item.getProperty("name", item.getProperty("the_file_name")) + ":" + item.getProperty("size", item.getProperty("the_file_size")));

									// The configured headers are applied again after this line, so
									// a Content-Type header from the job overrides
									// application/binary.
									urlc.setRequestProperty("Content-Type", "application/binary");
									configHeaders((Vector) prefs.get("headers"), item, urlc, null);
									// Use the highlighted item as a VRL, download it and Stream it's data into the destUrl

									Properties tempPrefs = GenericClient.copyConnectionItems(item);
									
									String urlStr =  item.getProperty("url");
									VRL vrl = new VRL(urlStr);
									// The declared length is the item's size. A multipart upload
									// replaces it later with the full body length.
									urlc.setLength(Long.parseLong(item.getProperty("size", item.getProperty("the_file_size"))));
									GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
									try {
										setClientConfig(prefs, c, vrl);
										c.setupConfig(tempPrefs, item);
										if (c instanceof S3CrushClient) {
											// S3 clients log in with the parent folder of the
											// path. Other clients log in with an empty path.
											c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
										} else {
											c.login(vrl.getUsername(), vrl.getPassword(), "");
										}
										// The stream is read to its end, but it is not closed
										// here. c.logout in the finally block runs even when the
										// copy fails.
										InputStream in = c.download(vrl.getPath(), 0, -1, true);
										OutputStream os = null; 

										// gather necessary request items up-front.
										String boundary = "------" + Common.makeBoundary(34);
										String alt_filename = "";
										String end_post_item_val = "";
										String alt_content_type = "application/octet-stream"; 
										String alt_form_filename = "fileupload";
										if (multipart) {
											Vector params = new Vector();
											if (!post.equals("")) {
												String posts[] = post.split("&");
												for (int loop = 0; loop < posts.length; loop++) {
													if (posts[loop].split("=")[0].equalsIgnoreCase("alt_filename")) {
														alt_filename = posts[loop].substring(posts[loop].indexOf("=") + 1);
													} else if (posts[loop].split("=")[0].equalsIgnoreCase("file")) {
														alt_form_filename = posts[loop].substring(posts[loop].indexOf("=") + 1);
													} else if (posts[loop].split("=")[0].equalsIgnoreCase("submit")) {
														end_post_item_val = posts[loop].substring(posts[loop].indexOf("=") + 1);
													} else if (posts[loop].split("=")[0].equalsIgnoreCase("content-type")) {
														alt_content_type = posts[loop].substring(posts[loop].indexOf("=") + 1);
													} else {
														params.addElement(new String[] { posts[loop].split("=")[0], posts[loop].substring(posts[loop].indexOf("=") + 1) });
													}
												}
											}

											String filename = new VRL(destUrl).getName();
											if (!alt_filename.equals("")) {
												filename = alt_filename;
											} else if (filename.equals("") && new VRL(destUrl).toString().endsWith("/")) {
												filename = Common.makeBoundary(11); // just in case they didn't send the filename, but sent is as the default folder.
											}
											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											// The out stream is given here, so this pass writes
											// into baos and leaves the connection's output stream
											// unopened.
											getMultiPartOutputStream(urlc, boundary, params, filename, alt_content_type, alt_form_filename, baos, 0, false);
											writeEntry("submit", end_post_item_val, baos, boundary, false);
											// determine length of params + alt_filename + length... we'll send final entry with body loop.
											long total_size = baos.toByteArray().length;
											total_size += Long.parseLong(item.getProperty("size", item.getProperty("the_file_size")));
											// As an example, 500 buffered bytes, a 10000-byte file
											// and a 44-character boundary give 500 + 10000 + 48 =
											// 10548.
											total_size += (("\r\n" + boundary) + "--\r\n").getBytes("UTF8").length;

											// setup outputstream since we know the length
											if (http_auth_type.equals("aws")) {
												applyAWSSignature(item, urlc, urlc_info, null);
											}
											// The signature has to be applied before this call,
											// because it opens the connection's output stream.
											os = getMultiPartOutputStream(urlc, boundary, params, filename, alt_content_type, alt_form_filename, null, total_size, true);
										} else {
											if (http_auth_type.equals("aws")) {
												applyAWSSignature(item, urlc, urlc_info, null);
											}
											os = urlc.getOutputStream();
										}

										// write file payload.
										int bytes_read = 0;
										byte[] b = new byte[65535];
										// read returns -1 at the end of the stream, which ends the
										// loop. A read of 0 writes nothing and reads again.
										while (bytes_read >= 0) {
											bytes_read = in.read(b);
											if (bytes_read > 0) {
												os.write(b, 0, bytes_read);
											}
											Start.checkStatus(this.tracker, this);
										}
										msg("Finished writing " + (multipart ? "multipart " : "") + "file data...");

										// write final boundary
										if (multipart) {
											// The "\r\n" ends the file bytes. The submit entry and
											// the closing boundary then complete the body, which
											// has to add up to the total_size declared above.
											os.write("\r\n".getBytes("UTF8"));
											writeEntry("submit", end_post_item_val, os, boundary, true);
											os.write((boundary + "--\r\n").getBytes("UTF8"));
											os.flush();
											msg("Wrote final multipart boundary: " + boundary + "--\r\n");
										}
										os.flush();
									} finally {
										c.logout();
									}
									// After a file upload, the post text logged below is replaced
									// by a byte count taken from the item's "size" property.
									post = item.getProperty("size") + " bytes sent.";
								} else {
									byte[] post_bytes = post.equals("") ? null : post.getBytes("UTF8");
									// An empty post with no Content-Type set from the job removes
									// the header. This is recorded so that a queued replay removes
									// it too.
									if (post_bytes == null && !urlc.getRequestProps().containsKey("Content-Type")) {
										urlc_info.put("remove_content_type", "true");
										urlc.setRequestProperty("Content-Type", null);
									}
									if (http_auth_type.equals("aws")) {
										// An empty body is signed as zero bytes rather than as
										// null, so it is hashed and not treated as streamed.
										applyAWSSignature(item, urlc, urlc_info, post_bytes == null ? new byte[0] : post_bytes);
									}
									if (post_bytes != null) {
										urlc_info.put("post", post);
										OutputStream os = urlc.getOutputStream();
										os.write(post_bytes);
										os.close();
									} else {
										urlc_info.put("setDoOutput", "false");
										urlc.setDoOutput(false);
									}
								}

								String totalData = "";
								Properties newItem = null;
								msg("Download file:" + prefs.getProperty("save_result", "false"));
								// With save_result set, the response body is streamed to
								// save_result_file and is not read into totalData, so
								// http_response_log stays empty.
								if (prefs.getProperty("save_result", "false").equals("true")) {
									String vrl_str = replace_vars_line(prefs.getProperty("save_result_file"), item, info).trim();
									VRL vrl = new VRL(vrl_str);
									msg("Starting download to file:" + vrl.safe());
									GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
									try {
										setClientConfig(prefs, c, vrl);
										c.setConfig("use_dmz", item.getProperty("use_dmz", "false")); // add in DMZ credentials if set...
										if (c instanceof S3CrushClient) {
											c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
										} else {
											c.login(vrl.getUsername(), vrl.getPassword(), "");
										}
										Common.streamCopier(urlc.getInputStream(), c.upload(vrl.getPath(), 0, true, true), false, true, true);
										if (prefs.getProperty("save_result_add", "false").equals("true")) {
											newItem = c.stat(vrl.getPath());
											newItem.put("path", vrl.getPath());
											newItem.put("the_file_name", newItem.getProperty("name"));
											newItem.put("the_file_path", newItem.getProperty("path"));
											newItem.put("the_file_size", newItem.getProperty("size"));
											newItems.addElement(newItem);
											this.addStat(newItem, true);
										}
									} finally {
										c.logout();
									}
									msg("Download complete:" + vrl.safe());
								} else if (urlc.getResponseCode() != 204) { // 204 No content means to break out of reading the response code and just continue without error.
									try {
										BufferedReader in = new BufferedReader(new StringReader(URLConnection.consumeResponse(urlc.getInputStream())));
										String data = "";

										try {
											while ((data = in.readLine()) != null) {
												Start.checkStatus(this.tracker, this);
												if (prefs.getProperty("dont_log_http_result", "false").equals("false")) {
													msg(data);
												}
												totalData += data + "\r\n";
											}
										} catch (IOException ioex) {
											// a "zero byte" read error ends the response without failing the request.
											if (("" + ioex).indexOf("zero byte") < 0) {
												throw ioex;
											}
										}
										in.close();
									} catch (Exception e) {
										msg(e);
										throw e;
									}
								}

								msg("HTTP Response code:" + urlc.getResponseCode());
								if (newItem != null) {
									newItem.put("http_response_code", urlc.getResponseCode() + "");
									newItem.put("http_response_message", urlc.getResponseMessage());
									newItem.put("http_response_log", totalData.trim());
								}

								item.put("http_response_code", urlc.getResponseCode() + "");
								item.put("http_response_message", urlc.getResponseMessage() + "");
								item.put("http_response_log", totalData.trim());

								String set_cookie = urlc.getHeaderField("Set-Cookie"); // this may return null if no cookie is set.
								item.put("set-cookie", set_cookie == null ? "" : set_cookie);

								if (prefs.getProperty("success_response_codes", "200,204").trim().indexOf("" + urlc.getResponseCode()) < 0) {
									String s = "HTTP Response Code:" + urlc.getResponseCode() + ":" + urlc.getResponseMessage();
									msg(s);
									throw new Exception(s);
								}
								success = true;
								break;
							} catch (Exception e) {
								last_error = e;
								this.info.put("http_last_error", e + "");
								if (urlc != null) {
									urlc.disconnect();
								}
								log(false, "Error:" + e.toString(), item);
								msg(e);
								// Only tasks whose name ends in _QUEUE keep failed requests.
								// urlc_info holds everything needed to replay the request in a
								// later run, but a file upload body is not stored in it. The queue
								// is keyed by schedule name plus task name.
								if (prefs.getProperty("name", "").endsWith("_QUEUE")) {
									String queue_name = parentObj.getSettings().getProperty("scheduleName", "") + "_" + prefs.getProperty("name", "");
									Vector q = (Vector) queue_failed.get(queue_name);
									if (q == null) {
										queue_failed.put(queue_name, new Vector());
										q = (Vector) queue_failed.get(queue_name);
									}
									// The queue size is reported through task_bridge at most once
									// every 10 seconds per task instance.
									if (System.currentTimeMillis() - last_queue_update > 10000) {
										try {
											last_queue_update = System.currentTimeMillis();
											if (this.task_bridge != null) {
												this.task_bridge.getClass().getDeclaredMethod("updateQueueSize", new Class[] { String.class, String.class }).invoke(this.task_bridge, new Object[] { queue_name, q.size() + "" });
											}
										} catch (Exception ee) {
											msg(ee);
										}
									}
									// When the queue already holds 100000 entries, this throw ends
									// the current attempt; it is caught and the code goes on to
									// the retry delay.
									if (q.size() >= 100000) {
										throw new Exception("Max pending queue size of 100,000 limit reqched!  Aborting!!!");
									}
									q.addElement(urlc_info);
									msg("Added HTTP request to retry queue for next job run...:" + queue_name + ":" + q.size());
								}
								Thread.sleep(Long.parseLong(replace_vars_line(prefs.getProperty("retry_delay", "10000"), item, info).trim()));
							}
						}
						msg("This url was just called:\r\n" + new VRL(destUrl).safe() + "\r\n\r\n" + post);
					} catch (Exception e) {
						last_error = e;
						log(false, e.toString(), null);
						msg(e);
					} finally {
						if (urlc != null) {
							urlc.disconnect();
						}
					}
					// Failures inside the retry loop are held back until every attempt has run and
					// the connection is closed. Only then is the last one rethrown, which aborts
					// the remaining items through the outer catch.
					if (!success && last_error != null) {
						throw last_error;
					}
					log(true, "true", item);

					if (prefs.getProperty("process_first", "false").equals("true")) {
						break;
					}
				}
				if (prefs.getProperty("recent", "").equals("true")) {
					break;
				}
			}
		} catch (Exception e) {
			this.error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			// The item that failed is passed on even when it did not match, so the next task still
			// sees it.
			if (this.newItems.indexOf(lastItem) < 0) {
				this.newItems.addElement(lastItem);
			}
		}

		if (prefs.getProperty("name", "").endsWith("_QUEUE")) {
			String queue_name = parentObj.getSettings().getProperty("scheduleName", "") + "_" + prefs.getProperty("name", "");
			Vector q = (Vector) queue_failed.get(queue_name);
			if (q != null && System.currentTimeMillis() - last_queue_update > 10000) {
				try {
					last_queue_update = System.currentTimeMillis();
					if (this.task_bridge != null) {
						this.task_bridge.getClass().getDeclaredMethod("updateQueueSize", new Class[] { String.class, String.class }).invoke(this.task_bridge, new Object[] { queue_name, q.size() + "" });
					}
				} catch (Exception ee) {
					msg(ee);
				}
			}
		}

		if (fake_item != null) {
			this.newItems.remove(fake_item);
		}

	}

	public OutputStream getMultiPartOutputStream(URLConnection urlc, String boundary, Vector params, String alt_filename, String alt_content_type, String alt_form_filename, OutputStream out, long total_size, boolean log_info) throws Exception {
		// The boundary passed in starts with "--" plus the token, as the multipart body uses it,
		// so the two leading characters are cut off for the Content-Type header, which carries the
		// bare token.
		urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary.substring(2, boundary.length()));
		urlc.setLength(total_size);
		urlc.setUseCaches(true);
		urlc.setDoOutput(true);

		if (out == null) {
			out = urlc.getOutputStream();
		}

		for (int x = 0; x < params.size(); x++) {
			writeEntry(((String[]) params.elementAt(x))[0], ((String[]) params.elementAt(x))[1], out, boundary, log_info);
		}

		// write out boundary info
		StringBuffer sb = new StringBuffer();
		sb.append(boundary + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + alt_form_filename + "\"; filename=\"" + alt_filename + "\"\r\n");
		sb.append("Content-Type: " + alt_content_type + "\r\n");
		sb.append("\r\n");
		if (log_info) {
			msg("Writing entry:" + sb.toString());
		}
		out.write(sb.toString().getBytes("UTF-8"));
		out.flush();
		return out;
	}

	public void writeEntry(String key, String val, OutputStream out, String boundary, boolean log_info) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(boundary + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
		sb.append("\r\n");
		sb.append(val);
		sb.append("\r\n");
		if (log_info) {
			msg("Writing entry:" + sb.toString());
		}
		out.write(sb.toString().getBytes("UTF-8"));
	}

	public static Properties instance_role_cache = new Properties();

	/**
	 * Returns the credentials of the instance IAM role, cached by instance profile name.
	 *
	 * Cached credentials are reused until shortly before they expire, so the instance metadata service is
	 * asked at most once per credential set.
	 *
	 * @param instance_profile_name  the instance profile to look up; "" looks up the role this instance wears
	 */
	public static Properties instanceRoleCredentials(String instance_profile_name, Properties config) throws Exception {
		// The whole lookup runs under the cache lock, so concurrent callers for an expired profile
		// make one metadata call, and the others then get the cached result.
		synchronized (instance_role_cache) {
		Properties cached = (Properties) instance_role_cache.get(instance_profile_name);
		if (cachedCredentialsUsable(cached)) {
			return cached;
		}
		S3CrushClient metadata = new S3CrushClient("s3://" + "instance_role" + "/", "QualaLor7", new Vector());
		metadata.setConfigObj((Properties) Common.CLONE(config));
		// An empty profile name is sent as "lookup", and the cache keeps it under "".
		Properties credentials = metadata.getEC2Credentials(instance_profile_name.equals("") ? "lookup" : instance_profile_name);
		long expires = 0;
		try {
			expires = parseIamExpiration(credentials.getProperty("Expiration", ""));
		} catch (Exception e) {
			Common.log("QUALALOR", 1, e);
		}
		// Credentials are replaced an hour before they expire; without an expiration they are kept five minutes.
		credentials.put("usable_until", (expires > 0 ? (expires - 3600000L) : (System.currentTimeMillis() + 300000L)) + "");
		instance_role_cache.put(instance_profile_name, credentials);
		return credentials;
		}
	}

	/**
	 * Tells whether a set of credentials handed back by instanceRoleCredentials() may still be reused.
	 */
	public static boolean cachedCredentialsUsable(Properties cached) {
		if (cached == null) {
			return false;
		}
		try {
			// A missing or non-numeric usable_until counts as expired, so the credentials are
			// fetched again.
			return (System.currentTimeMillis() < Long.parseLong(cached.getProperty("usable_until", "0")));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns the name of the region this instance is running in.
	 *
	 * @param config  the job's prefs, copied onto the client that queries the instance metadata service
	 */
	public static String instanceRegion(Properties config) throws Exception {
		S3CrushClient metadata = new S3CrushClient("s3://" + "instance_role" + "/", "QualaLor7", new Vector());
		metadata.setConfigObj((Properties) Common.CLONE(config));
		return metadata.getEC2Region();
	}

	/**
	 * Parses the "Expiration" time handed back in the instance metadata service credentials into milliseconds, or
	 * 0 when there is none.
	 *
	 * The time is read as UTC.
	 */
	public static long parseIamExpiration(String expiration) throws Exception {
		if (expiration == null || expiration.trim().equals("")) {
			return 0;
		}
		// The literal Z means only whole-second UTC times match. Fractional seconds or offsets
		// throw a ParseException to the caller.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.parse(expiration.trim()).getTime();
	}

	/**
	 * Turns the "{slash}" placeholder in a secret key back into "/".
	 */
	public static String decodeSlashEncoding(String secret) {
		// For example, "ab{slash}cd" becomes "ab/cd".
		return Common.replace_str(secret, "{slash}", "/");
	}

	/**
	 * Returns the http_auth_type selected on the Auth tab: "none", "basic", "oauth" or "aws".
	 *
	 * An unknown value answers "".
	 */
	public String resolveAuthType() {
		// Matching ignores case and surrounding blanks, so " AWS " counts as "aws".
		String type = prefs.getProperty("http_auth_type", "").trim().toLowerCase();
		if (type.equals("none") || type.equals("basic") || type.equals("oauth") || type.equals("aws")) {
			return type;
		}
		return "";
	}

	/**
	 * Adds an Authorization: Basic header from the username and password fields, if there is a username at all.
	 *
	 * With no username set this adds nothing.
	 */
	public void applyBasicHeader(Properties item, URLConnection urlc, Properties urlc_info) throws Exception {
		if (prefs.getProperty("username", "").equals("")) {
			return;
		}
		String pass = prefs.getProperty("password", "");
		if (!pass.trim().equals("")) {
			// Decode the legacy encryption into a new var, so that it doesn't get saved when we save prefs
			pass = replace_vars_line(Common.encryptDecrypt(pass, false), item, info);
		}
		// The username is resolved for variables, and "username:password" is encoded as UTF-8
		// before being Base64-encoded.
		String header = "Basic " + Base64.encodeBytes((replace_vars_line(prefs.getProperty("username", ""), item, info) + ":" + pass).getBytes("UTF8")).trim();
		urlc_info.put("request_" + "Authorization", header);
		urlc.setRequestProperty("Authorization", header);
	}

	/**
	 * Signs the request with AWS Signature version 4.
	 *
	 * @param payload  The exact bytes about to be sent so their hash is signed, or null for a streamed body,
	 *                  which is then signed as UNSIGNED-PAYLOAD.
	 * @return  true when the request was signed, false when AWS Signature is not enabled on this server or the
	 *          keys are empty
	 */
	public boolean applyAWSSignature(Properties item, URLConnection urlc, Properties urlc_info, byte[] payload) throws Exception {
		if (!AWSSignature.enabled()) {
			msg("AWS Signature requires BraneVik 12, or the v12_beta preference on 11. Authorization header not added.");
			return false;
		}
		String access_key = replace_vars_line(prefs.getProperty("aws_access_key", ""), item, info).trim();
		String secret_key = prefs.getProperty("aws_secret_key", "");
		if (!secret_key.trim().equals("")) {
			// Decode the legacy encryption into a new var, so that it doesn't get saved when we save prefs
			secret_key = decodeSlashEncoding(replace_vars_line(Common.encryptDecrypt(secret_key, false), item, info));
		}
		// Both keys are needed to sign, except that iam_lookup may leave the secret key empty.
		if (access_key.equals("") || (secret_key.trim().equals("") && !access_key.equalsIgnoreCase(IAM_LOOKUP))) {
			msg("AWS Signature selected but the access key or the secret key is empty, Authorization header not added.");
			return false;
		}
		String session_token = replace_vars_line(prefs.getProperty("aws_session_token", ""), item, info);
		String region = replace_vars_line(prefs.getProperty("aws_region", ""), item, info).trim();

		// iam_lookup signs with the instance role's credentials; the secret key field names the instance profile.
		if (access_key.equalsIgnoreCase(IAM_LOOKUP)) {
			Properties credentials = instanceRoleCredentials(secret_key.trim(), prefs);
			access_key = credentials.getProperty("AccessKeyId", "");
			secret_key = credentials.getProperty("SecretAccessKey", "");
			session_token = credentials.getProperty("Token", "");
			if (access_key.equals("") || secret_key.equals("")) {
				throw new Exception("AWS Signature: the instance metadata service returned no credentials:" + credentials.getProperty("Code", ""));
			}
			msg("AWS Signature: signing with the instance role credentials, they expire " + credentials.getProperty("Expiration", ""));
			// With no region configured and none in the host name, ask the instance metadata service.
			if (region.equals("") && AWSSignature.regionFromHost(urlc.getURL().getHost()).equals("")) {
				region = instanceRegion(prefs);
				msg("AWS Signature: the URL names no region, the instance metadata service says " + region);
			}
		}
		// A streamed body cannot be hashed up front, so it is signed as UNSIGNED-PAYLOAD.
		boolean unsigned_payload = prefs.getProperty("aws_unsigned_payload", "false").equals("true");
		if (payload == null && !unsigned_payload) {
			msg("AWS Signature: this body is streamed and cannot be hashed up front, signing it as UNSIGNED-PAYLOAD. Only S3 accepts that.");
			unsigned_payload = true;
		}
		// The length sent has to match the signed body.
		if (payload != null) {
			urlc.setLength(payload.length);
		}
		AWSSignature.sign(urlc, access_key, secret_key, session_token, region, replace_vars_line(prefs.getProperty("aws_service", ""), item, info), payload, unsigned_payload);
		// The header value itself never reaches the log, only that the header was added.
		msg("Adding HTTP header:Authorization: AWS4-HMAC-SHA256 ****");
		return true;
	}

	/**
	 * Adds an Authorization: Bearer header from the OAuth connection profile's access token.
	 *
	 * @return  true when an OAuth profile was connected, false when no OAuth profile applies
	 */
	public boolean applyOAuthHeader(String http_oauth_profile, URLConnection urlc, Properties urlc_info) throws Exception {
		if (http_oauth_profile == null || http_oauth_profile.trim().equals("")) {
			return false;
		}
		http_oauth_profile = http_oauth_profile.trim();
		// A profile that is only the empty {connect_start}{connect_end} tags names no connection.
		if (http_oauth_profile.startsWith("{connect_start}") && http_oauth_profile.endsWith("{connect_end}")
				&& http_oauth_profile.substring(("{connect_start}").length(), http_oauth_profile.length() - ("{connect_end}").length()).trim().equals("")) {
			msg("http_oauth_profile is not an OAuth connection profile, Authorization header not added.");
			return false;
		}
		GenericClient oauth = OAuthClient.getClient(http_oauth_profile);
		if (oauth == null) {
			msg("http_oauth_profile is not an OAuth connection profile, Authorization header not added.");
			return false;
		}
		try {
			// stat("") hands back the profile's access token.
			Properties oauth_info = oauth.stat("");
			String access_token = (oauth_info == null ? "" : oauth_info.getProperty("access_token", ""));
			if (access_token.equals("")) {
				// Still answers true, so no basic header is added in its place.
				msg("OAuth profile did not provide an access token, Authorization header not added.");
				return true;
			}
			String header = "Bearer " + access_token;
			if (urlc_info != null) {
				urlc_info.put("request_" + "Authorization", header);
			}
			urlc.setRequestProperty("Authorization", header);
			// The header value itself never reaches the log, only that the header was added.
			msg("Adding HTTP header:Authorization: Bearer ****");
		} finally {
			oauth.logout();
		}
		return true;
	}

	/**
	 * True for the headers whose values get kept off the log: the authorization schemes, and anything keyed
	 * like a credential. Every other header value is logged as typed.
	 */
	public static boolean isSecretHeader(String key) {
		// Keys are compared after trimming and lower-casing with Locale.ROOT. Any key containing
		// token, secret, api-key, apikey or password is masked; for example "X-Auth-Token" is
		// masked.
		key = key.trim().toLowerCase(Locale.ROOT);
		if (key.equals("authorization") || key.equals("proxy-authorization")) {
			return true;
		}
		if (key.indexOf("token") >= 0 || key.indexOf("secret") >= 0 || key.indexOf("api-key") >= 0 || key.indexOf("apikey") >= 0 || key.indexOf("password") >= 0) {
			return true;
		}
		return false;
	}

	public void configHeaders(Vector headers, Properties item, URLConnection urlc, Properties urlc_info) {
		if (headers == null) {
			return;
		}
		for (int xxx = 0; xxx < headers.size(); xxx++) {

			Properties h = null;
			if (headers.elementAt(xxx) instanceof Properties) {
				h = (Properties) headers.elementAt(xxx);
				if (h.containsKey("value")) {
					// The header name is the text before the first colon and the value is
					// everything after it, so a value may itself contain colons. A line without a
					// colon uses the whole text as both the name and the value.
					String key = h.getProperty("value").split(":")[0].trim();
					key = replace_vars_line(key, item, info).trim();
					String val = h.getProperty("value").substring(h.getProperty("value").indexOf(":") + 1);
					val = replace_vars_line(val, item, info).trim();
					if (urlc_info != null) {
						// The request_ prefix marks the entries that processFailedQueue later
						// replays as headers.
						urlc_info.put("request_" + key, val);
					}
					urlc.setRequestProperty(key, val);
					// Secret header values are kept off the log; only that the header was set is logged.
					msg("Adding HTTP header:" + key + ": " + (isSecretHeader(key) ? "****" : val));
				}
			}
		}
	}

	public void processFailedQueue(Vector http_list) throws Exception {
		String queue_name = parentObj.getSettings().getProperty("scheduleName", "") + "_" + prefs.getProperty("name", "");
		Vector q1 = (Vector) queue_failed.get(queue_name);
		if (q1 != null) {
			msg("QUEUE_RETRY:Starting processing prior failed queue..." + q1.size() + " items.");
			Vector q2 = new Vector();
			// The pending entries are moved out under the lock. Entries that fail again go back
			// into q1, so they wait for the next run rather than being retried in this loop.
			synchronized (q1) {
				q2.addAll(q1);
				q1.removeAllElements();
			}
			for (int x = 0; x < q2.size(); x++) {
				synchronized (http_list) {
					http_list.addElement(System.currentTimeMillis() + "");
					for (int xx = http_list.size() - 1; xx >= 0; xx--) {
						if (Long.parseLong("" + http_list.elementAt(xx)) < (System.currentTimeMillis() - (1000 * Integer.parseInt(prefs.getProperty("maxFilesSeconds", "10"))))) {
							http_list.removeElementAt(xx);
						}
					}
					if (http_list.size() > Integer.parseInt(prefs.getProperty("maxFiles", "5"))) {
						Thread.sleep(Integer.parseInt(prefs.getProperty("delay", "1000")));
					}
				}
				Properties urlc_info = (Properties) q2.elementAt(x);

				Start.checkStatus(this.tracker, this);
				URLConnection urlc = null;
				try {
					msg("QUEUE_RETRY:Connecting to destUrl:" + new VRL(urlc_info.getProperty("destUrl")).safe());
					urlc = URLConnection.openConnection(new VRL(urlc_info.getProperty("destUrl")), prefs);
					urlc.setAllowPool(false);
					urlc.setReadTimeout(Integer.parseInt(urlc_info.getProperty("setReadTimeout")) * 1000);
					urlc.setDoOutput(urlc_info.getProperty("setDoOutput", "false").equals("true"));
					urlc.setDoInput(urlc_info.getProperty("setDoInput", "false").equals("true"));
					urlc.setRequestMethod(urlc_info.getProperty("setRequestMethod"));

					// The stored headers include any Authorization value captured at failure time.
					// OAuth and AWS are then applied again, so a fresh token or signature replaces
					// the stored one.
					Enumeration keys = urlc_info.keys();
					while (keys.hasMoreElements()) {
						String key = keys.nextElement() + "";
						if (key.startsWith("request_")) {
							urlc.setRequestProperty(key.substring(("request_").length()), urlc_info.getProperty(key));
						}
					}
					String post = urlc_info.getProperty("post", "");
					boolean aws = urlc_info.getProperty("http_auth_type", "").equals("aws");

					if (!aws) {
						// Prefer the OAuth profile stored with the queued request over the job's current one.
						applyOAuthHeader(urlc_info.getProperty("http_oauth_profile", prefs.getProperty("http_oauth_profile", "")), urlc, urlc_info);
					}
					if (post.equals("") && urlc_info.getProperty("remove_content_type", "").equals("true")) {
						urlc.setRequestProperty("Content-Type", null);
					}
					if (aws) {
						// Re-sign the stored post body; the last item supplies the variables.
						applyAWSSignature((this.lastItem == null ? new Properties() : this.lastItem), urlc, urlc_info, post.getBytes("UTF8"));
					}
					if (!post.equals("")) {
						msg("QUEUE_RETRY:post:" + post);
						OutputStream os = urlc.getOutputStream();
						os.write(post.getBytes("UTF8"));
						os.close();
					} else {
						urlc.setDoOutput(urlc_info.getProperty("setDoOutput", "false").equals("true"));
					}
					if (urlc.getResponseCode() != 204) { // 204 No content means to break out of reading the response code and just continue without error.
						try {
							BufferedReader in = new BufferedReader(new StringReader(URLConnection.consumeResponse(urlc.getInputStream())));
							String data = "";

							try {
								while ((data = in.readLine()) != null) {
									Start.checkStatus(this.tracker, this);
									if (prefs.getProperty("dont_log_http_result", "false").equals("false")) {
										msg("QUEUE_RETRY:" + data);
									}
								}
							} catch (IOException ioex) {
								// a "zero byte" read error ends the response without failing the request.
								if (("" + ioex).indexOf("zero byte") < 0) {
									throw ioex;
								}
							}
							in.close();
						} catch (Exception e) {
							msg(e);
							throw e;
						}
					}

					msg("QUEUE_RETRY:HTTP Response code:" + urlc.getResponseCode());
					if (prefs.getProperty("success_response_codes", "200,204").trim().indexOf("" + urlc.getResponseCode()) < 0) {
						String s = "HTTP Response Code:" + urlc.getResponseCode() + ":" + urlc.getResponseMessage();
						msg("QUEUE_RETRY:" + s);
						throw new Exception(s);
					}
				} catch (Exception e) {
					if (urlc != null) {
						urlc.disconnect();
					}
					msg(e);
					q1.addElement(urlc_info);
				}
				msg("QUEUE_RETRY:This url was just called:\r\n" + new VRL(urlc_info.getProperty("destUrl")).safe() + "\r\n\r\n" + urlc_info.getProperty("post"));
			}
			// The queue entry is dropped once it is empty, and an empty queue is still reported as
			// size 0 just below.
			if (q1.size() == 0) {
				HttpTask.queue_failed.remove(queue_name);
			}
			msg("QUEUE_RETRY:Finished processing prior failed queue..." + q1.size() + " items remain.");
			try {
				if (this.task_bridge != null) {
					this.task_bridge.getClass().getDeclaredMethod("updateQueueSize", new Class[] { String.class, String.class }).invoke(this.task_bridge, new Object[] { queue_name, q1.size() + "" });
				}
			} catch (Exception ee) {
				msg(ee);
			}
		}
	}
}
