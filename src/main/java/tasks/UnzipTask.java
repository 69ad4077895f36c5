/*
 * Extracts zip, tar and tar.gz archives named by task items into a destination folder and passes
 * the resulting file items onward. run walks the items and matches each one against the
 * sourceFilter preference. It then either extracts in-process through unzip or untar, or runs an
 * external command on a local archive. unzip and untar read the archive through one client and
 * write through another. Each file entry is streamed to an upload, and a cloned item carrying the
 * file's size, modification time and hash is added to newItems. Both retry the whole archive, and
 * unzip can also reconnect in the middle of an entry through resume.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * <p>Title: UnzipTask</p>
 * <p>Description: This is used to unzip files in a task.</p>
 */
public class UnzipTask extends Task {

	/**
	 * Digest shared by every extracted file in unzip and untar. It is created on first use from
	 * the hash algorithm system property (MD5 by default) and reset before each later entry.
	 */
	MessageDigest md5 = null;

	public UnzipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the extraction synchronously on the caller's thread and always returns null.
	 */
	public Task go() {
		run();
		return null;
	}

	@Override
	public void run() {
		// An exception ends the loop, so later items are neither extracted nor forwarded. The
		// catch records the exception and forwards lastItem.
		try {
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				// Kept so the catch block can forward it. unzip and untar overwrite it with each
				// file item they create.
				lastItem = item;
				String url = item.getProperty("url");
				// The sourceFilter is variable-substituted and URL-decoded, then matched against
				// the decoded item URL. Items that don't match are forwarded unchanged.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
					Start.checkStatus(tracker, this);
					// Suffixes are compared case-insensitively. An item that matches the filter
					// but has any other extension is neither extracted nor added to newItems.
					if (item.getProperty("url", "").toLowerCase().endsWith(".zip") || item.getProperty("url", "").toLowerCase().endsWith(".tar") || item.getProperty("url", "").toLowerCase().endsWith(".tar.gz")) {
						VRL vrl = new VRL(item.getProperty("url", ""));
						// destPath defaults to the folder that holds the archive, so by default
						// files land next to it.
						VRL vrl2 = new VRL(replace_vars_line(prefs.getProperty("destPath", Common.all_but_last(vrl.getPath())), item, info));
						msg("Unzipping " + vrl.safe());
						boolean ok = false;

						// With neither mode set, in-process extraction is chosen and written back
						// into prefs, so later items see it as well.
						if (prefs.getProperty("internal_zip", "").equals("") && prefs.getProperty("external_zip", "").equals("")) {
							prefs.put("internal_zip", "true");
						}
						if (prefs.getProperty("internal_zip", "").equals("true")) {
							Start.checkStatus(tracker, this);
							// Both tar forms go to untar, which adds the gzip layer itself.
							// Everything else reaching here ends in .zip.
							if (item.getProperty("url", "").toLowerCase().endsWith(".tar") || item.getProperty("url", "").toLowerCase().endsWith(".tar.gz")) {
								ok = untar(vrl, vrl2, item);
							} else {
								ok = unzip(vrl, vrl2, item);
							}
						} else if (prefs.getProperty("external_zip", "").equals("true")) {
							// Execution is refused only when this system property is exactly
							// "false". The thrown exception lands in run's catch.
							if (System.getProperty("branevik.security.exec", "true").equals("false"))
								throw new Exception("BRANEVIK RESTRICTED MODE BLOCKS EXECUTE.");
							// This mode needs a local path. The command runs in the archive's own
							// folder and extracts into "./" there, so destPath is not used.
							String path = new VRL(item.getProperty("url", "")).getPath();
							path = Common.sanitizeDOSExec(Common.url_decode(path));
							Start.checkStatus(tracker, this);
							// When machine_is_x is true, ditto -xk is used. Otherwise unzip -o -q
							// is used, which overwrites existing files quietly.
							Process proc = Runtime.getRuntime().exec(Common.machine_is_x() ? new String[] { "ditto", "-xk", path, "./" } : new String[] { "unzip", "-o", "-q", path, "-d", "./" }, null, new File_U(path).getParentFile());
							final StringBuffer errors = new StringBuffer();
							// Drains one process stream line by line into a buffer and the task
							// log, so the child process is not held up by a full pipe.
							class Discarder implements Runnable {
								InputStream in = null;
								StringBuffer results = null;

								public Discarder(InputStream in, StringBuffer results) {
									this.in = in;
									this.results = results;
								}

								@Override
								public void run() {
									BufferedReader proc_in = new BufferedReader(new InputStreamReader(in));
									String data = "";
									try {
										// Each line is stored with CRLF appended. A read error
										// ends draining silently.
										while ((data = proc_in.readLine()) != null) {
											results.append(data + "\r\n");
											msg(data);
										}
										proc_in.close();
									} catch (Exception e) {
									}
								}
							}
							// Standard output goes only to msg and a throwaway buffer. Standard
							// error is collected in errors.
							Worker.startWorker(new Discarder(proc.getInputStream(), new StringBuffer()));
							Thread errorReader = new Thread(new Discarder(proc.getErrorStream(), errors));
							errorReader.start();
							Start.checkStatus(tracker, this);
							int exit_code = proc.waitFor();
							// Joining the error reader before testing errors ensures all of stderr
							// has been counted.
							errorReader.join();
							// Success needs exit code 0 and no stderr output at all, so a warning
							// printed to stderr also counts as failure.
							if (exit_code == 0 && errors.length() == 0) {
								ok = true;
							}
							if (ok) {
								// The local archive is deleted only after success. Otherwise the
								// archive item itself is forwarded.
								if (prefs.getProperty("delete_zip", "").equals("true")) {
									msg("Deleting:" + vrl.safe());
									new File_U(path).delete();
								} else {
									newItems.addElement(item);
								}
							} else {
								newItems.addElement(item);
							}
						}

						// Logged once per archive. With process_first, the task stops after the
						// first archive it handles, and later items are left unprocessed.
						log(ok, ok + "", item);
						if (prefs.getProperty("process_first", "false").equals("true"))
							return;
					}
				} else {
					newItems.addElement(item);
				}
			}
		} catch (Exception e) {
			// error keeps the exception for the caller. lastItem is added only if no equal item is
			// already in newItems, so it is not forwarded twice.
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
	}

	/**
	 * Extracts one zip archive and returns true once an attempt succeeds. After the last failed
	 * attempt the exception is rethrown to run.
	 */
	public boolean unzip(VRL vrl, VRL vrl2, Properties item) throws Exception {
		// Attempts are retry plus one; for example, retry=2 gives three attempts.
		int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
		int retry_attempt = 0;
		while (retry_attempt < retries) {
			// A fresh reading client per attempt, configured with connection settings copied from
			// the item.
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
			try {
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				setClientConfig(prefs, c, vrl);
				c.setupConfig(tempPrefs, item);
				// An S3CrushClient logs in with the archive's folder as its last argument. Other
				// clients get the fixed string "UnzipTask".
				if (c instanceof S3CrushClient)
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				else
					c.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
				try {
					setClientConfig(prefs, cOut, vrl2);
					if (cOut instanceof S3CrushClient)
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "UnzipTask");
					cOut.makedirs(vrl2.getPath());
					String dest_dir = vrl2.getPath();
					String filename = Common.last(vrl.getPath());
					// This preference has no default here, so it must be present. When "true",
					// files go into a subfolder named after the archive minus its last extension:
					// data.zip with destination /out/ extracts into /out/data/.
					if (prefs.getProperty("unzip_in_folder").equals("true")) {
						dest_dir = dest_dir + filename.substring(0, filename.lastIndexOf(".")) + "/";
					}
					Start.checkStatus(tracker, this);
					// The archive is read straight from the download stream with no local copy.
					// Names are decoded as UTF-8 using Unicode extra fields, and the last flag
					// comes from allow_stored_entries_with_data_descriptor.
					ZipArchiveInputStream zin = new ZipArchiveInputStream(c.download(vrl.getPath(), 0, -1, true), "UTF8", true, prefs.getProperty("allow_stored_entries_with_data_descriptor", "true").equals("true"));
					try {
						ArchiveEntry entry = null;
						// Holds "modifiedMillis:path" strings for directory entries, so their
						// times can be set after all files are written.
						Vector folders = new Vector();
						// Counts every entry read, skipped ones included, so resume can advance to
						// the same entry.
						long entry_count = 0;
						while ((entry = zin.getNextEntry()) != null) {
							Start.checkStatus(tracker, this);
							entry_count++;
							String entry_path = entry.getName();
							// With skip_not_readeable_entry, entries whose data the stream cannot
							// decode, such as an unsupported method, are skipped.
							if (prefs.getProperty("skip_not_readeable_entry", "false").equals("true") && zin.canReadEntryData(entry) == false) {
								msg("Can't read Zip entry data :" + entry.getName());
								continue;
							}
							entry_path = entryPath(entry_path);
							if (entry.isDirectory()) {
								msg("Unzipping item:" + dest_dir + entry_path);
								cOut.makedirs(dest_dir + entry_path);
								folders.addElement("" + entry.getLastModifiedDate().getTime() + ":" + dest_dir + entry_path);
							} else {
								// filter out file by file filtering.
								if (Common.V() >= 10) {
									String zip_file_filter = replace_vars_line(prefs.getProperty("unzip_file_filter", "*"), item, info);
									zip_file_filter = Common.url_decode(zip_file_filter);
									if (zip_file_filter.trim().equals(""))
										zip_file_filter = "*";
									// Entries whose destination URL plus entry path fails
									// unzip_file_filter are skipped. An empty filter is treated as
									// "*", which keeps everything. This check only runs when
									// Common.V() returns 10 or more.
									if (!Common.do_search(zip_file_filter, Common.url_decode(vrl2.toString() + entry_path), false, 0))
										continue;
								}
								msg("Unzipping item:" + dest_dir + entry_path);
								cOut.makedirs(Common.all_but_last(dest_dir + entry_path));
								byte[] b = new byte[32768];
								int bytes_read = 0;
								Start.checkStatus(tracker, this);
								OutputStream out = cOut.upload(dest_dir + entry_path, 0, true, true);

								// Each file gets a clone of the archive item with its location
								// rewritten. It is added to newItems before its data is copied, so
								// a failure during the copy still forwards it through lastItem.
								Properties newItem = (Properties) item.clone();
								String unzip_in_folder = "";
								if (prefs.getProperty("unzip_in_folder").equals("true")) {
									unzip_in_folder = filename.substring(0, filename.lastIndexOf(".")) + "/";
								}
								VRL vrlNew = new VRL(vrl2.toString() + unzip_in_folder + entry_path);
								newItem.put("url", vrlNew.toString());
								newItem.put("protocol", vrlNew.getProtocol());
								newItem.put("name", Common.last(vrlNew.getPath()));
								newItem.put("the_file_name", Common.last(vrlNew.getPath()));
								// path is relative to the extraction root and always starts with a
								// slash; for example, entry docs/a.txt gives /docs/a.txt.
								String item_path = entry_path;
								if (!item_path.startsWith("/"))
									item_path = "/" + item_path;
								newItem.put("path", item_path);
								newItem.put("the_file_path", item_path);
								lastItem = newItem;
								newItems.addElement(newItem);

								copyOverImportantKeys(newItem, cOut.getConfig("ssh_private_key_pass", ""));

								addStat(newItem, true);
								long totalBytes = 0;
								if (md5 == null) {
									md5 = MessageDigest.getInstance(System.getProperty("branevik.hash_algorithm", "MD5"));
								} else {
									md5.reset();
								}
								// Counts read failures across the whole entry. When it exceeds
								// retries, the copy is aborted.
								int reconnect_retries = 0;
								// The outer loop runs until read returns -1. The inner loop
								// retries a single read after reconnecting, and breaks as soon as
								// a read succeeds.
								while (bytes_read >= 0) {
									for (int xx = 0; xx <= retries; xx++) {
										Start.checkStatus(tracker, this);
										try {
											bytes_read = zin.read(b);
											break;
										} catch (Exception e) {
											reconnect_retries++;
											msg(e);
											// The broken stream and the source client are closed
											// before a new connection is opened.
											try {
												if (zin != null)
													zin.close();
											} catch (Exception ez) {
												msg(ez);
											}
											try {
												if (c != null)
													c.close();
											} catch (Exception ec) {
												msg(ec);
											}
											if (reconnect_retries > retries) {
												throw new Exception("Too many retries (" + reconnect_retries + ")!  Aborting.");
											}
											// reconnect and skip forward to the current entry and offset
											for (int xxx = 0; xxx <= retries; xxx++) {
												// resume reopens the archive, advances past
												// entry_count entries and skips the bytes already
												// written, so output continues without gaps. It gets
												// up to retries plus one tries, 300 ms apart.
												zin = resume(vrl, tempPrefs, item, entry_count, totalBytes);
												if (zin != null)
													break;
												Thread.sleep(300);
											}
											if (zin == null) {
												throw e;
											}
										}
									}
									// A read of 0 writes nothing. Only -1 ends the entry.
									if (bytes_read > 0) {
										out.write(b, 0, bytes_read);
										md5.update(b, 0, bytes_read);
										totalBytes += bytes_read;
									}
								}
								// The size counts bytes actually written, not the size in the
								// entry header.
								newItem.put("size", "" + totalBytes);
								newItem.put("the_file_size", "" + totalBytes);

								out.close();
								// Entry times are applied only when the system property is set to
								// something other than "true". By default, the current time is
								// recorded as modified.
								if (System.getProperty("branevik.disable_mdtm_modifications", "true").equals("true") == false) {
									cOut.mdtm(dest_dir + entry_path, entry.getLastModifiedDate().getTime());
									newItem.put("modified", "" + entry.getLastModifiedDate().getTime());
								} else {
									newItem.put("modified", "" + System.currentTimeMillis());
								}
								// The digest is rendered as unsigned lowercase hex. Padding to 32
								// digits matches a 128-bit digest such as MD5.
								String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
								while (hash.length() < 32) {
									// BigInteger drops leading zeros
									hash = "0" + hash;
								}
								newItem.put("the_file_md5", hash);

								Start.checkStatus(tracker, this);
							}
						}
						// Folder times are set only after every file is written, and the entries
						// are taken in reverse archive order.
						for (int x = folders.size() - 1; x >= 0; x--) {
							Start.checkStatus(tracker, this);
							String s = folders.elementAt(x) + "";
							if (System.getProperty("branevik.disable_mdtm_modifications", "true").equals("true") == false)
								cOut.mdtm(s.substring(s.indexOf(":") + 1), Long.parseLong(s.substring(0, s.indexOf(":"))));
						}
					} catch (Exception e) {
						msg(e);
						if (zin != null) {
							// Logs how many bytes had been consumed and produced when the failure
							// happened, before the exception is rethrown to the retry loop.
							msg(
									"Compressed count: " + zin.getCompressedCount() + " Uncompressed count: " + zin.getUncompressedCount()
							);
							zin.close();
						}
						throw e;
					}
					zin.close();
				} finally {
					// Runs on both success and failure, so the output client is always logged out.
					if (cOut != null) {
						cOut.logout();
					}
				}
				// The source archive is deleted only after a whole attempt succeeds. Otherwise it
				// is forwarded along with the extracted files.
				if (prefs.getProperty("delete_zip", "").equals("true")) {
					msg("Deleting:" + vrl.safe());
					c.delete(vrl.getPath());
				} else {
					newItems.addElement(item);
				}
				drainLog();
				Start.checkStatus(tracker, this);
				if (c != null) {
					c.logout();
				}
				break;
			} catch (Exception e) {
				if (c != null) {
					c.logout();
				}
				retry_attempt++;
				Start.checkStatus(tracker, this);
				drainLog();
				if (retry_attempt < retries) {
					msg("Retrying (" + (retry_attempt + 1) + "):" + e);
					// retry_delay is in seconds; 5 gives 5000 ms. With power_of_two_delay, it is
					// scaled with the zero-based attempt index.
					long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000;
					if (prefs.getProperty("power_of_two_delay", "false").equals("true")) {
						delay = set_power_of_two_delay(delay, retry_attempt - 1);
					}
					Thread.sleep(delay);
					Start.checkStatus(tracker, this);
				} else {
					throw e;
				}
			}
		}
		return true;
	}

	/**
	 * Same flow as unzip for tar and tar.gz. It has no mid-entry reconnect and does not restore
	 * folder times.
	 */
	public boolean untar(VRL vrl, VRL vrl2, Properties item) throws Exception {
		int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
		int retry_attempt = 0;
		while (retry_attempt < retries) {
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
			try {
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				setClientConfig(prefs, c, vrl);
				c.setupConfig(tempPrefs, item);
				if (c instanceof S3CrushClient)
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				else
					c.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
				try {
					setClientConfig(prefs, cOut, vrl2);
					if (cOut instanceof S3CrushClient)
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "UnzipTask");
					cOut.makedirs(vrl2.getPath());
					String dest_dir = vrl2.getPath();
					String filename = Common.last(vrl.getPath());
					// For x.tar.gz the ".gz" is dropped first, so the subfolder becomes "x" and
					// not "x.tar".
					if (filename.toUpperCase().endsWith(".TAR.GZ")) {
						// extracts TAR.GZ to foldername without ".TAR".
						filename = filename.substring(0, filename.lastIndexOf("."));
					}
					if (prefs.getProperty("unzip_in_folder").equals("true")) {
						dest_dir = dest_dir + filename.substring(0, filename.lastIndexOf(".")) + "/";
					}
					Start.checkStatus(tracker, this);
					InputStream final_in = c.download(vrl.getPath(), 0, -1, true);
					// A .gz path gets gzip decompression between the download and the tar reader.
					if (vrl.getPath().toUpperCase().endsWith(".GZ"))
						final_in = new CompressorStreamFactory().createCompressorInputStream("gz", final_in);

					TarArchiveInputStream tin = new TarArchiveInputStream(final_in);
					try {
						TarArchiveEntry entry = null;
						while ((entry = tin.getNextTarEntry()) != null) {
							Start.checkStatus(tracker, this);
							String entry_path = entryPath(entry.getName());
							if (entry.isDirectory()) {
								msg("Untarring item:" + dest_dir + entry_path);
								cOut.makedirs(dest_dir + entry_path);
							} else {
								// filter out file by file filtering.
								if (Common.V() >= 10) {
									String zip_file_filter = replace_vars_line(prefs.getProperty("unzip_file_filter", "*"), item, info);
									zip_file_filter = Common.url_decode(zip_file_filter);
									if (zip_file_filter.trim().equals(""))
										zip_file_filter = "*";
									if (!Common.do_search(zip_file_filter, Common.url_decode(vrl2.toString() + entry_path), false, 0))
										continue;
								}
								msg("Untarring item:" + dest_dir + entry_path);
								cOut.makedirs(Common.all_but_last(dest_dir + entry_path));
								byte[] b = new byte[(1024 * 32)];
								int bytes_read = 0;
								Start.checkStatus(tracker, this);
								OutputStream out = cOut.upload(dest_dir + entry_path, 0, true, true);

								Properties newItem = (Properties) item.clone();
								String unzip_in_folder = "";
								if (prefs.getProperty("unzip_in_folder").equals("true")) {
									unzip_in_folder = filename.substring(0, filename.lastIndexOf(".")) + "/";
								}
								VRL vrlNew = new VRL(vrl2.toString() + unzip_in_folder + entry_path);
								newItem.put("url", vrlNew.toString());
								newItem.put("protocol", vrlNew.getProtocol());
								newItem.put("name", Common.last(vrlNew.getPath()));
								newItem.put("the_file_name", Common.last(vrlNew.getPath()));
								String item_path = entry_path;
								if (!item_path.startsWith("/"))
									item_path = "/" + item_path;
								newItem.put("path", item_path);
								newItem.put("the_file_path", item_path);
								lastItem = newItem;
								newItems.addElement(newItem);

								copyOverImportantKeys(newItem, cOut.getConfig("ssh_private_key_pass", ""));
								addStat(newItem, true);
								long totalBytes = 0;
								if (md5 == null) {
									md5 = MessageDigest.getInstance(System.getProperty("branevik.hash_algorithm", "MD5"));
								} else {
									md5.reset();
								}
								// Reading is bounded by the size in the tar header. The buffer
								// shrinks for the final chunk; a 40000-byte entry reads 32768
								// bytes, then uses a 7232-byte buffer. A new buffer is allocated
								// for each entry.
								long max_bytes = entry.getSize();
								long total_bytes_read = 0;
								while (bytes_read >= 0) {
									Start.checkStatus(tracker, this);
									try {
										// Stops exactly at the entry size, so the read never runs
										// into the next header.
										if (max_bytes - total_bytes_read <= 0) {
											break;
										}
										if (b.length > max_bytes - total_bytes_read) {
											b = new byte[(int) (max_bytes - total_bytes_read)];
										}
										bytes_read = tin.read(b);
										if (bytes_read > 0)
											total_bytes_read += bytes_read;
									} catch (Exception e) {
										// Any read error closes the stream and the source client
										// and is rethrown. Recovery comes only from retrying the
										// whole archive.
										msg(e);
										try {
											if (tin != null)
												tin.close();
										} catch (Exception ez) {
											msg(ez);
										}
										try {
											if (c != null)
												c.close();
										} catch (Exception ec) {
											msg(ec);
										}
										throw e;
									}
									if (bytes_read > 0) {
										out.write(b, 0, bytes_read);
										md5.update(b, 0, bytes_read);
										totalBytes += bytes_read;
									}
								}
								newItem.put("size", "" + totalBytes);
								newItem.put("the_file_size", "" + totalBytes);

								out.close();
								if (System.getProperty("branevik.disable_mdtm_modifications", "true").equals("true") == false) {
									cOut.mdtm(dest_dir + entry_path, entry.getLastModifiedDate().getTime());
									newItem.put("modified", "" + entry.getLastModifiedDate().getTime());
								} else {
									newItem.put("modified", "" + System.currentTimeMillis());
								}
								String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
								while (hash.length() < 32) {
									// BigInteger drops leading zeros
									hash = "0" + hash;
								}
								newItem.put("the_file_md5", hash);

								Start.checkStatus(tracker, this);
							}
						}
					} catch (Exception e) {
						msg(e);
						tin.close();
						throw e;
					}
					tin.close();
				} finally {
					if (cOut != null) {
						cOut.logout();
					}
				}
				if (prefs.getProperty("delete_zip", "").equals("true")) {
					msg("Deleting:" + vrl.safe());
					c.delete(vrl.getPath());
				} else {
					newItems.addElement(item);
				}
				drainLog();
				Start.checkStatus(tracker, this);
				if (c != null) {
					c.logout();
				}
				break;
			} catch (Exception e) {
				if (c != null) {
					c.logout();
				}
				retry_attempt++;
				Start.checkStatus(tracker, this);
				drainLog();
				if (retry_attempt < retries) {
					msg("Retrying (" + (retry_attempt + 1) + "):" + e);
					long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000;
					if (prefs.getProperty("power_of_two_delay", "false").equals("true")) {
						delay = set_power_of_two_delay(delay, retry_attempt - 1);
					}
					Thread.sleep(delay);
					Start.checkStatus(tracker, this);
				} else {
					throw e;
				}
			}
		}
		return true;
	}

	/**
	 * Reopens the archive with a fresh login and reads entry_count headers to land on the same
	 * entry. It then skips skip_bytes of that entry's uncompressed data. For example, entry_count
	 * 3 with skip 65536 reads three headers, then discards 65536 bytes. Returns null on any
	 * failure so the caller can try again.
	 */
	private ZipArchiveInputStream resume(VRL vrl, Properties conn_settings, Properties item, long entry_count, long skip_bytes) {
		try {
			msg("Reconnect to: " + vrl.safe());
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
			setClientConfig(prefs, c, vrl);
			c.setupConfig(conn_settings, item);
			if (c instanceof S3CrushClient)
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			else
				c.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
			ZipArchiveInputStream zin = new ZipArchiveInputStream(c.download(vrl.getPath(), 0, -1, true), "UTF8", true, prefs.getProperty("allow_stored_entries_with_data_descriptor", "true").equals("true"));
			ArchiveEntry entry = null;
			int count = 0;
			while (count < entry_count && (entry = zin.getNextEntry()) != null) {
				count++;
			}
			msg("Resume entry: " + entry.getName());
			zin.skip(skip_bytes);
			return zin;
		} catch (Exception e) {
			msg(e);
		}
		return null;
	}

	/** An entry's name as a path under the destination folder: decoded, with forward slashes, no parent steps and no leading slash. */
	static String entryPath(String name) {
		String entry_path = Common.url_decode(name);
		entry_path = entry_path.replace('\\', '/');
		entry_path = Common.replace_str(entry_path, "..", ""); // strip parent references to prevent path traversal
		entry_path = Common.dots(entry_path);
		// A leading slash is removed so the result is relative and joins the destination folder
		// directly.
		if (entry_path.startsWith("/")) {
			entry_path = entry_path.substring(1);
		}
		return entry_path;
	}
}
