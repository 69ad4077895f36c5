/*
 * Bundles the matching items of a task into one archive and passes every item on. run filters the
 * items with the sourceFilter pattern and works out the leading directory the matches share. It
 * then hands the matches to zip, zip_7z or zip_tar, chosen by the extension of filePath, or runs
 * an external zip command. The three archive methods open the output once through a client, stream
 * each source into an entry named relative to that directory, and add result items for the archive
 * to newItems. Sources to delete are collected in delete_later by those methods, and run removes
 * them only after the archive method returns.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class ZipTask extends Task {
	/** Sources put in an archive with delete_original set; run deletes them once the archive is finished. */
	Vector delete_later = new Vector();

	public ZipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the whole task on the calling thread and returns no follow-on task.
	 */
	public Task go() {
		run();
		return null;
	}

	/**
	 * Every input item is passed on in newItems whether or not it matched. Matched items are also
	 * collected in foundFiles, and their names are joined with a trailing comma for the status
	 * message. On any exception the error is stored and logged, and lastItem is added to newItems
	 * if it is not already there, so the item being worked on is not dropped.
	 */
	public void run() {
		try {
			Vector foundFiles = new Vector();
			String foundFilesStr = "";
			String root_dir = null;
			int processed = 0;
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// An item matches when its decoded url fits the decoded sourceFilter after
				// variable substitution. With process_first set to anything but "false", only the
				// first match is taken, because processed is nonzero for every later item.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					processed++;
					Start.checkStatus(tracker, this);
					String path = Common.all_but_last(new VRL(url).getPath());
					// The first match sets root_dir. Each later match shortens it with
					// Common.all_but_last until that match's path starts with it, so root_dir
					// stays a prefix of every matched path. The archive methods cut this prefix
					// off each source path to name its entry.
					if (root_dir != null) {
						while (!path.startsWith(root_dir)) {
							root_dir = Common.all_but_last(root_dir);
							continue;
						}
					} else {
						root_dir = path;
					}
					foundFiles.addElement(item);
					foundFilesStr += item.getProperty("name", "") + ",";

				}
				newItems.addElement(item);
			}
			if (foundFiles.size() > 0) {
				Properties zipitem = (Properties) foundFiles.elementAt(0);
				// The result item for the external routine is a copy of the first match, so
				// overwriting its name and url below leaves the source item unchanged.
				zipitem = (Properties) zipitem.clone();
				zipitem.put("type", "FILE");

				Start.checkStatus(tracker, this);
				msg("Zipping " + foundFilesStr);
				if (prefs.getProperty("internal_zip", "").equals("true")) {
					// Use java built in zip support
					Start.checkStatus(tracker, this);
					// The extension test ignores case. A name ending in ".TAR.GZ" goes to zip_tar,
					// which adds gzip, and any other name gets a zip archive.
					if (prefs.getProperty("filePath").toUpperCase().endsWith(".7Z"))
						zip_7z(root_dir, foundFiles);
					else if (prefs.getProperty("filePath").toUpperCase().endsWith(".TAR") || prefs.getProperty("filePath").toUpperCase().endsWith(".TAR.GZ"))
						zip_tar(root_dir, foundFiles);
					else
						zip(root_dir, foundFiles);
					// Deletion runs only after the archive method has returned without error; a
					// failed archive skips it. Each delete uses its own client, which is logged
					// out in finally even when the delete throws.
					for (int x = 0; x < delete_later.size(); x++) {
						Properties item = (Properties) delete_later.elementAt(x);
						VRL vrl2 = new VRL(item.getProperty("url"));
						GenericClient c = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
						try {
							setClientConfig(prefs, c, vrl2);
							c.setupConfig(GenericClient.copyConnectionItems(item), item);
							// S3 clients log in with Common.all_but_last of the path as the last
							// argument; every other client gets the fixed text "ZipTask".
							if (c instanceof S3CrushClient)
								c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
							else
								c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");
							c.delete(vrl2.getPath());
						} finally {
							c.logout();
						}
					}
				} else if (prefs.getProperty("external_zip", "").equals("true")) {
					// use external zip routine.
					if(System.getProperty("branevik.security.exec", "true").equals("false")){
						throw new Exception("BRANEVIK RESTRICTED MODE BLOCKS EXECUTE.");
					}else{
						String filePath = replace_vars_line(prefs.getProperty("filePath"), (Properties) foundFiles.elementAt(0), info);
						Start.checkStatus(tracker, this);
						// The command is built as an array and given to exec without a shell:
						// "zip", the output path, "-r", then each source path. Two sources
						// therefore give five elements.
						int offset = 3;
						String itemsStr[] = new String[foundFiles.size() + offset];
						itemsStr[0] = "zip";
						itemsStr[1] = Common.sanitizeDOSExec(filePath);
						itemsStr[2] = "-r";
						for(int x = 0; x < foundFiles.size(); x++) {
							VRL u = new VRL((String)((Properties)foundFiles.elementAt(x)).getProperty("url"));
							itemsStr[x + offset] = u.getPath();
						}
						Start.checkStatus(tracker, this);
						Process proc = Runtime.getRuntime().exec(itemsStr);
						StringBuffer errors = new StringBuffer();

						// Reads one stream of the child process line by line, appends each line
						// with "\r\n" to results and echoes it with msg. A read error ends it
						// quietly. Both streams are drained on worker threads, because a child
						// that fills an unread output pipe can block before exiting.
						class Discarder implements java.lang.Runnable {
							InputStream in = null;
							StringBuffer results;

							public Discarder(InputStream in, StringBuffer results) {
								this.in = in;
								this.results = results;
							}

							public void run() {
								BufferedReader proc_in = new BufferedReader(new InputStreamReader(in));
								String data = "";
								try {
									while ((data = proc_in.readLine()) != null) {
										results.append(data + "\r\n");
										msg(data);
									}
									proc_in.close();
								} catch (Exception e) {
								}
							}
						}
						// Standard output goes into a buffer that is thrown away; only standard
						// error is kept for the failure message.
						Worker.startWorker(new Discarder(proc.getInputStream(), new StringBuffer()));
						Worker.startWorker(new Discarder(proc.getErrorStream(), errors));
						Start.checkStatus(tracker, this);
						// A nonzero exit code becomes an exception, which run's catch block
						// reports, and no archive item is added.
						int exitCode = proc.waitFor();
						if (exitCode != 0) {
							throw new Exception("External zip failed with exit code " + exitCode + ": " + errors.toString());
						}
						// On success the result item takes the archive's name, path and url.
						// Setting exclude_zip_file to anything but "false" keeps it out of
						// newItems.
						addStat(zipitem, true);
						zipitem.put("name", Common.last(filePath));
						zipitem.put("the_file_name", Common.last(filePath));
						zipitem.put("the_file_path", filePath);
						zipitem.put("url", new VRL(filePath).toString());
						zipitem.put("type", "FILE");
						if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
							newItems.add(zipitem);
						}
					}
				}
				// If neither internal_zip nor external_zip is "true", no archive is written, yet
				// the log entry and the delete_original list removal still happen.
				log(true, "true", foundFiles);
				// Here delete_original only drops the sources from the outgoing list. With the
				// internal routines the files themselves were deleted above.
				if (prefs.getProperty("delete_original", "false").equals("true")) {
					for (int x = 0; x < foundFiles.size(); x++) {
						Properties item = (Properties) foundFiles.elementAt(x);
						newItems.remove(item);
					}
				}
			}
		} catch (Exception e) {
			drainLog(true);
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// indexOf prevents a second copy, since a matched item has usually been appended in
			// the loop already.
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
	}

	/**
	 * Writes every item in zipFiles into one zip archive at filePath, or, with single_file_zip set
	 * to "true", a separate archive per item. The output client cOut is logged in once and reused.
	 * Clients for non-local sources are pooled per base url in pools and stay logged in; local
	 * FILE sources get a new client that is logged out after each copy.
	 */
	public boolean zip(String root_dir, Vector zipFiles) throws Exception {
		// Normalises root_dir to forward slashes ending in exactly one slash. "/data/" becomes
		// "/data//" and then "/data/", and "C:\data" becomes "C:/data/".
		root_dir = root_dir.replace('\\', '/') + "/";
		if (root_dir.endsWith("//"))
			root_dir = root_dir.substring(0, root_dir.length() - 1);

		GenericClient cOut = null;
		try {
			Start.checkStatus(tracker, this);
			

			ZipArchiveOutputStream zout = null;
			VRL vrl = null;
			String outputPath = null;
			for (int xx = 0; xx < zipFiles.size(); xx++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) zipFiles.elementAt(xx);

				Properties zipitem = (Properties) item.clone();
				zipitem.put("type", "FILE");
				lastItem = item;
				// The output path is resolved from filePath with the current item's variables. In
				// single-file mode vrl is reset after each archive, so each archive is named from
				// its own item.
				if (vrl == null) {
					outputPath = replace_vars_line(prefs.getProperty("filePath"), item, info);
					vrl = new VRL(outputPath);
				}
				if (cOut == null) {
					cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));		
					setClientConfig(prefs, cOut, vrl);
					if(cOut instanceof S3CrushClient){
						cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					}else{
						cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
					}					
				}
				if (zout == null) {
					// An existing output whose type is not FILE, such as a folder, is rejected; a
					// null stat result passes.
					Properties output = cOut.stat(vrl.getPath());
					if (output != null && !output.getProperty("type").equalsIgnoreCase("FILE")) {
						throw new Exception("Zip output path must contains a filename at the end! Output path : " + outputPath);
					}
					zout = new ZipArchiveOutputStream(cOut.upload(vrl.getPath(), 0, true, true));
					// Level 9 is the strongest deflate setting. Zip64Mode.Always writes zip64
					// fields for every entry; without the zip64 preference the library's default
					// mode applies.
					zout.setLevel(9);
					if (prefs.getProperty("zip64", "false").equals("true")) {
						zout.setUseZip64(Zip64Mode.Always);
					}
				}

				VRL vrl2 = new VRL(item.getProperty("url"));

				try {
					if (vrl2.getPath().endsWith("/")) {
						// Entry names keep the slash at the end of root_dir and then drop it. With
						// root_dir "/data/" (length 6) and path "/data/sub/", substring(5) gives
						// "/sub/", and the name becomes "sub/". Folder names always end in "/",
						// which marks the entry as a directory.
						String itemName = vrl2.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (!itemName.endsWith("/"))
							itemName = itemName + "/";
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);
						msg("Creating folder:" + itemName);
						zout.putArchiveEntry(new ZipArchiveEntry(itemName));
					} else {
						Start.checkStatus(tracker, this);
						String itemName = vrl2.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						// For file names, everything up to and including the first colon is cut
						// and the rest trimmed. A name "c:/x.txt" becomes "/x.txt" and then
						// "x.txt".
						if (itemName.indexOf(":") >= 0)
							itemName = itemName.substring(itemName.indexOf(":") + 1).trim();
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);
						msg("Adding file zip entry:" + itemName);
						ZipArchiveEntry zae = new ZipArchiveEntry(itemName);
						// The entry time is the item's "modified" value in milliseconds, or the
						// current time when it is missing or "0". A non-numeric value makes
						// parseLong throw outside the inner try, which fails the archive.
						Long modified = System.currentTimeMillis();
						if (!item.getProperty("modified", "0").equals("0"))
							modified = Long.parseLong(item.getProperty("modified", "" + modified));
						try {
							zae.setTime(modified);
						} catch (Exception e) {
							msg(e);
						}
						zout.putArchiveEntry(zae);

						boolean pooled = false;
						GenericClient c = null;
						Vector pool_src = null;
						String base_url = Common.getBaseUrl(vrl2.toString());
						// pools maps a base url to the clients opened for it; only the first
						// client in each list is ever reused.
						pool_src = (Vector) pools.get(base_url);
						if (pool_src == null) {
							pool_src = new Vector();
							pools.put(base_url, pool_src);
						}
						try {
							// Local FILE sources are never pooled. They always get a fresh client,
							// and pooled stays false, so finally logs it out.
							if (!vrl2.getProtocol().toUpperCase().equals("FILE") && pool_src.size() > 0) {
								// re-use connection.
								c = (GenericClient) pool_src.get(0);
								pooled = true;
							} else {
								// make new connection
								c = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
								Properties tempPrefs = GenericClient.copyConnectionItems(item);
								setClientConfig(prefs, c, vrl2);
								c.setupConfig(tempPrefs, item);
								if(cOut instanceof S3CrushClient){
									c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
								}else{
									c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");
								}
								if (!vrl2.getProtocol().toUpperCase().equals("FILE")) {
									pooled = true;
									pool_src.add(c);
								}
							}
							// The source is copied in 65535-byte chunks until read returns -1, and
							// a zero-length read just loops again. Any failure while connecting or
							// copying is rethrown as "Zip task: error on access file" and aborts
							// the whole archive.
							InputStream in = c.download(vrl2.getPath(), 0, -1, true);
							byte[] b = new byte[65535];
							int bytesRead = 0;
							while (bytesRead >= 0) {
								Start.checkStatus(tracker, this);
								bytesRead = in.read(b);
								if (bytesRead > 0) {
									zout.write(b, 0, bytesRead);
								}
							}
							in.close();
							// The source is deleted only once the archive is finished, in run.
							if (prefs.getProperty("delete_original", "false").equals("true")) {
								delete_later.addElement(item);
							}
						} catch (Exception e) {
							Exception e1 = new Exception("Zip task: error on access file : " + e.toString());
							msg(e);
							throw e1;
						} finally {
							if (!pooled && c != null)
								c.logout();
						}
					}
					zout.closeArchiveEntry();
				} catch (ZipException e) {
					// A ZipException mentioning "duplicate" skips that item and the loop
					// continues. Any other ZipException closes the archive stream and is rethrown.
					if (e.toString().toLowerCase().indexOf("duplicate") < 0) {
						zout.close();
						throw e;
					}
				}

				Start.checkStatus(tracker, this);

				drainLog();
				// In single-file mode each item's archive is finished and closed right after its
				// entry, and a result item is added per archive. zout and vrl are reset so the
				// next item opens a new archive. cOut is closed but kept, so it is not logged in
				// again.
				if (prefs.getProperty("single_file_zip", "false").equals("true")) {
					addStat(zipitem, true);
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("zipitem", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));

					if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
						newItems.add(zipitem);
					}
					zout.finish();
					zout.flush();
					zout.close();
					zout = null;
					vrl = null;
					cOut.close();
				}
			}
			// Otherwise one archive holds every item. Its result item is a copy of lastItem, the
			// last item written, given the archive's name, path and url. finish writes the zip
			// central directory before the stream is closed.
			if (prefs.getProperty("single_file_zip", "false").equals("false")) {
				addStat(lastItem, true);
				if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
					Properties zipitem = (Properties) lastItem.clone();
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("type", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));
					newItems.add(zipitem);
				}
				zout.finish();
				zout.flush();
				zout.close();
				zout = null;
				vrl = null;
				cOut.close();
			}
		} catch (Exception e) {
			msg(e);
			error = e;
			throw e;
		} finally {
			// The output client is logged out whether the archive succeeded or failed.
			cOut.logout();
		}
		drainLog();
		return true;
	}
	
	/**
	 * Follows the same flow as zip but writes a 7z archive with LZMA2 compression.
	 * SevenZOutputFile writes straight to a java.io.File, so the output and every source must use
	 * the FILE protocol. A non-local source fails only when it is reached, after earlier entries
	 * were written. There is no pooling: each file gets its own client, which is logged out after
	 * its copy.
	 */
	public boolean zip_7z(String root_dir, Vector zipFiles) throws Exception {
		root_dir = root_dir.replace('\\', '/') + "/";
		if (root_dir.endsWith("//"))
			root_dir = root_dir.substring(0, root_dir.length() - 1);

		GenericClient cOut = null;
		try {
			Start.checkStatus(tracker, this);

			SevenZOutputFile zout = null;
			VRL vrl = null;
			String outputPath = null;
			for (int xx = 0; xx < zipFiles.size(); xx++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) zipFiles.elementAt(xx);

				Properties zipitem = (Properties) item.clone();
				zipitem.put("type", "FILE");
				lastItem = item;
				if (vrl == null) {
					outputPath = replace_vars_line(prefs.getProperty("filePath"), item, info);
					vrl = new VRL(outputPath);
				}
				if (cOut == null) {
					cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));		
					setClientConfig(prefs, cOut, vrl);
					if(cOut instanceof S3CrushClient){
						cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					}else{
						cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
					}					
				}
				if (zout == null) {
					Properties output = cOut.stat(vrl.getPath());
					// The existing-output check comes first, so a folder path fails with that
					// message even on a local protocol.
					if (output != null && !output.getProperty("type").equalsIgnoreCase("FILE")) {
						throw new Exception("7Zip output path must contains a filename at the end! Output path : " + outputPath);
					}
					if (!vrl.getProtocol().equalsIgnoreCase("FILE")) {
						throw new Exception("7Zip output path must be a local FILE location! Network protocols are not supported: " + vrl.getProtocol());
					}
					zout = new SevenZOutputFile(new File(vrl.getPath()));
					zout.setContentCompression(SevenZMethod.LZMA2);
				}

				VRL vrl2 = new VRL(item.getProperty("url"));
				if (!vrl2.getProtocol().equalsIgnoreCase("FILE")) {
					throw new Exception("7Zip source files must be a local FILE location! Network protocols are not supported: " + vrl2.getProtocol());
				}

				try {
					if (vrl2.getPath().endsWith("/")) {
						String itemName = vrl2.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (!itemName.endsWith("/"))
							itemName = itemName + "/";
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);
						msg("Creating folder:" + itemName);
						zout.putArchiveEntry(zout.createArchiveEntry(new File(vrl2.getPath()), itemName));
					} else {
						Start.checkStatus(tracker, this);
						String itemName = vrl2.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (itemName.indexOf(":") >= 0)
							itemName = itemName.substring(itemName.indexOf(":") + 1).trim();
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);
						msg("Adding file zip entry:" + itemName);
						// createArchiveEntry takes the directory flag and a date from the file on
						// disk. The date is then replaced by the item's "modified" value or the
						// current time.
						SevenZArchiveEntry zae = zout.createArchiveEntry(new File(vrl2.getPath()), itemName);
						Long modified = System.currentTimeMillis();
						if (!item.getProperty("modified", "0").equals("0"))
							modified = Long.parseLong(item.getProperty("modified", "" + modified));
						try {
							zae.setLastModifiedDate(new java.util.Date(modified));
						} catch (Exception e) {
							msg(e);
						}
						zout.putArchiveEntry(zae);

						GenericClient c = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
						try {
							Properties tempPrefs = GenericClient.copyConnectionItems(item);
							setClientConfig(prefs, c, vrl2);
							c.setupConfig(tempPrefs, item);
							if(cOut instanceof S3CrushClient){
								c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
							}else{
								c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");
							}
							InputStream in = c.download(vrl2.getPath(), 0, -1, true);
							byte[] b = new byte[65535];
							int bytesRead = 0;
							while (bytesRead >= 0) {
								Start.checkStatus(tracker, this);
								bytesRead = in.read(b);
								if (bytesRead > 0) {
									zout.write(b, 0, bytesRead);
								}
							}
							in.close();
							if (prefs.getProperty("delete_original", "false").equals("true")) {
								delete_later.addElement(item);
							}
						} catch (Exception e) {
							Exception e1 = new Exception("Zip task: error on access file : " + e.toString());
							msg(e);
							throw e1;
						} finally {
							c.logout();
						}
					}
					zout.closeArchiveEntry();
				} catch (ZipException e) {
					// Duplicate-entry ZipExceptions are skipped as in zip; any other ZipException
					// closes the archive and is rethrown.
					if (e.toString().toLowerCase().indexOf("duplicate") < 0) {
						zout.close();
						throw e;
					}
				}

				Start.checkStatus(tracker, this);
				drainLog();
				if (prefs.getProperty("single_file_zip", "false").equals("true")) {
					addStat(zipitem, true);
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("zipitem", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));

					if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
						newItems.add(zipitem);
					}
					// finish writes the 7z headers, and close then releases the output file.
					zout.finish();
					zout.close();
					zout = null;
					vrl = null;
					cOut.close();
				}
			}
			if (prefs.getProperty("single_file_zip", "false").equals("false")) {
				addStat(lastItem, true);
				if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
					Properties zipitem = (Properties) lastItem.clone();
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("type", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));
					newItems.add(zipitem);
				}
				zout.finish();
				zout.close();
				zout = null;
				vrl = null;
				cOut.close();
			}
		} catch (Exception e) {
			msg(e);
			error = e;
			throw e;
		} finally {
			cOut.logout();
		}
		drainLog();
		return true;
	}
	
	/**
	 * Follows the same flow as zip but writes a tar archive, gzip-compressed when the output path
	 * ends in ".gz" in any case. Output and sources may use any protocol the clients support, and
	 * non-local source clients are pooled as in zip.
	 */
	public boolean zip_tar(String root_dir, Vector zipFiles) throws Exception {
		root_dir = root_dir.replace('\\', '/') + "/";
		if (root_dir.endsWith("//"))
			root_dir = root_dir.substring(0, root_dir.length() - 1);

		GenericClient cOut = null;
		try {
			Start.checkStatus(tracker, this);
			

			TarArchiveOutputStream tout = null;
			VRL vrl = null;
			String outputPath = null;
			for (int xx = 0; xx < zipFiles.size(); xx++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) zipFiles.elementAt(xx);

				Properties zipitem = (Properties) item.clone();
				zipitem.put("type", "FILE");
				lastItem = item;
				if (vrl == null) {
					outputPath = replace_vars_line(prefs.getProperty("filePath"), item, info);
					vrl = new VRL(outputPath);
				}
				if (cOut == null) {
					cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));		
					setClientConfig(prefs, cOut, vrl);
					if(cOut instanceof S3CrushClient){
						cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					}else{
						cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
					}					
				}
				if (tout == null) {
					Properties output = cOut.stat(vrl.getPath());
					if (output != null && !output.getProperty("type").equalsIgnoreCase("FILE")) {
						throw new Exception("TAR output path must contains a filename at the end! Output path : " + outputPath);
					}					
					// The gzip compressor wraps the upload stream, and the tar stream wraps that,
					// so tar blocks are compressed on their way out.
					OutputStream final_out = cOut.upload(vrl.getPath(), 0, true, true);
					if(outputPath.toUpperCase().endsWith(".GZ"))
						 final_out = new CompressorStreamFactory().createCompressorOutputStream("gz", final_out);
					tout = new TarArchiveOutputStream(final_out);
					// LONGFILE_POSIX writes PAX headers for names longer than a plain tar header
					// holds. Big-number mode 2 is BIGNUMBER_POSIX, which uses PAX headers for
					// sizes and numbers too large for the octal header fields.
					tout.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
					tout.setBigNumberMode(2);
				}

				VRL vrl2 = new VRL(item.getProperty("url"));

				try {
					if (vrl2.getPath().endsWith("/")) {
						String itemName = vrl2.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (!itemName.endsWith("/"))
							itemName = itemName + "/";
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);
						msg("Adding tar folder entry:" + itemName);
						tout.putArchiveEntry(new TarArchiveEntry(itemName));
					} else {
						Start.checkStatus(tracker, this);
						String itemName = vrl2.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (itemName.indexOf(":") >= 0)
							itemName = itemName.substring(itemName.indexOf(":") + 1).trim();
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);
						msg("Adding tar file entry:" + itemName);
						// Tar stores the size in the header before the data, so "size" must match
						// the bytes downloaded. The library refuses writes past that size, and
						// closeArchiveEntry fails when fewer bytes arrive. A missing size gives 0,
						// and an unparsable one is only reported, leaving the size at 0.
						TarArchiveEntry tae = new TarArchiveEntry(itemName);						
						try {
							tae.setSize(Long.parseLong(item.getProperty("size", "0")));
						} catch (Exception e) {
							msg(e);
						}
						tout.putArchiveEntry(tae);

						boolean pooled = false;
						GenericClient c = null;
						Vector pool_src = null;
						String base_url = Common.getBaseUrl(vrl2.toString());
						pool_src = (Vector) pools.get(base_url);
						if (pool_src == null) {
							pool_src = new Vector();
							pools.put(base_url, pool_src);
						}
						try {
							if (!vrl2.getProtocol().toUpperCase().equals("FILE") && pool_src.size() > 0) {
								// re-use connection.
								c = (GenericClient) pool_src.get(0);
								pooled = true;
							} else {
								// make new connection
								c = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
								Properties tempPrefs = GenericClient.copyConnectionItems(item);
								setClientConfig(prefs, c, vrl2);
								c.setupConfig(tempPrefs, item);
								if(cOut instanceof S3CrushClient){
									c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
								}else{
									c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");
								}
								if (!vrl2.getProtocol().toUpperCase().equals("FILE")) {
									pooled = true;
									pool_src.add(c);
								}
							}
							InputStream in = c.download(vrl2.getPath(), 0, -1, true);
							byte[] b = new byte[65535];
							int bytesRead = 0;
							while (bytesRead >= 0) {
								Start.checkStatus(tracker, this);
								bytesRead = in.read(b);
								if (bytesRead > 0) {
									tout.write(b, 0, bytesRead);
								}
							}
							in.close();
							if (prefs.getProperty("delete_original", "false").equals("true")) {
								delete_later.addElement(item);
							}
						} catch (Exception e) {
							Exception e1 = new Exception("Zip task: error on access file : " + e.toString());
							msg(e);
							throw e1;
						} finally {
							if (!pooled && c != null)
								c.logout();
						}
					}
					tout.closeArchiveEntry();
				} catch (Exception e) {
					if (e.toString().toLowerCase().indexOf("duplicate") < 0) {
						tout.close();
						throw e;
					}
				}

				Start.checkStatus(tracker, this);

				drainLog();
				if (prefs.getProperty("single_file_zip", "false").equals("true")) {
					addStat(zipitem, true);
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("zipitem", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));

					if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
						newItems.add(zipitem);
					}
					// finish writes the tar end-of-archive blocks; close then closes the gzip
					// layer and the upload stream beneath it.
					tout.finish();
					tout.flush();
					tout.close();
					tout = null;
					vrl = null;
					cOut.close();
				}
			}
			// As in zip, one archive holds every item unless single_file_zip is "true", and its
			// result item copies lastItem.
			if (prefs.getProperty("single_file_zip", "false").equals("false")) {
				addStat(lastItem, true);
				if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
					Properties zipitem = (Properties) lastItem.clone();
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("type", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));
					newItems.add(zipitem);
				}
				tout.finish();
				tout.flush();
				tout.close();
				tout = null;
				vrl = null;
				cOut.close();
			}
		} catch (Exception e) {
			msg(e);
			error = e;
			throw e;
		} finally {
			// The output client is logged out on both success and failure.
			cOut.logout();
		}
		drainLog();
		return true;
	}
}
