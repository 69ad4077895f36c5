/*
 * Runs a scripted end-to-end exercise against the remote file store named by the "url" setting. It
 * logs in, creates a timestamped base folder and a tree of folders, each with a small uploaded
 * text file. Each item is verified by stat, by listing and by a download round trip, then renamed
 * and renamed back. It then pushes files from a local upload folder and removes everything
 * recursively. Every step is gated by a "do_<name>" setting and uses the single client in field c,
 * which connect must set before any other call. Messages go either to the log Vector or straight
 * to Log.msg, depending on instant_log.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class TestVFS extends TestBraneVik {

	/**
	 * Stays null until connect assigns it; connect logs the previous client out before replacing
	 * it.
	 */
	GenericClient c = null;
	/**
	 * Buffers timestamped lines while instant_log is false; connect swaps in a new Vector when
	 * replacing a client, so earlier entries are no longer reachable through this field.
	 */
	public Vector log = new Vector();
	/**
	 * When true, each message goes straight to Log.msg instead of being buffered in log.
	 */
	public boolean instant_log = false;
	public static final int DELETE_TRIES = 5;
	// Wait between the tries of deleting a folder that is still there
	public static final long DELETE_WAIT = 1500L;
	// DELETE_TRIES is the maximum number of tries

	public TestVFS(Properties p) throws Exception {
		// The constructor connects at once, and connect rethrows login errors, so a bad URL or bad
		// credentials make construction fail.
		super(p);
		VRL vrl = new VRL(config.getProperty("url", ""));
		connect(vrl);
	}

	public boolean does(String what) {
		// A missing key means enabled, and only the exact text "true" counts; for example
		// do_list=TRUE switches listing off because equals is case-sensitive.
		return config.getProperty("do_" + what, "true").equals("true");
	}

	/**
	 * Precedence runs from the specific do_rename_folder or do_rename_file key, to do_rename, to
	 * the folder-only ignore flag with its test_vfs_ fallback key; for example do_rename=false
	 * with do_rename_file=true still renames the file but not the folder.
	 */
	public boolean doesRename(boolean folder) {
		String key = folder ? "do_rename_folder" : "do_rename_file";
		if (config.containsKey(key)) {
			return config.getProperty(key, "true").equals("true");
		}
		if (!does("rename")) {
			return false;
		}
		if (folder && config.getProperty("ignore_folder_rename",
				config.getProperty("test_vfs_ignore_folder_rename", "false")).equals("true")) {
			return false;
		}
		return true;
	}

	public void task(String name) {
		log("=== Task: " + name + " ===");
	}

	public void testAllScenario() throws Exception {
		// Stays empty until the folder name is known, so the catch block attempts cleanup only
		// once a base path has been computed.
		String base_path = "";
		try {
			VRL vrl = new VRL(config.getProperty("url", ""));
			task("Connect");
			log("Test VFS =" + vrl.safe());
			log("URL=" + vrl.safe());
			connect(vrl);

			if (does("list")) {
				task("List the path");
				list(vrl.getPath(), true);
			}
			SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
			Date date = new Date();

			String base_name = TestNames.folder("Test", formatter.format(date));
			// The folder name is appended directly to the URL path, so that path is expected to
			// end with a slash; otherwise the name is glued onto its last segment.
			base_path = vrl.getPath() + base_name + "/";

			task("Create the test folder");
			createFolder(base_path);

			if (does("stat")) {
				task("Stat");
				checkItemWithList(vrl.getPath(), base_name);
			}
			log(" Base folder created: " + base_path);

			if (does("list")) {
				task("Check the test folder is empty");
				Vector items = list(base_path, false);
				// A freshly created folder must list no entries, otherwise the scenario stops and
				// falls through to the cleanup in the catch block.
				if (items.size() != 0) {
					throw new Exception("ERROR: Created folder is not empty! Path" + base_path);
				}
			}

			createFolderStructure(base_path);

			if (does("big")) {
				task("Big upload/download");
				testBigUploadDownload(base_path);
			}

			if (does("list")) {
				task("List the test folder");
				list(base_path, true);
			}

			log("------------------------------------------------------------------------------------------");
			log("Deconstruction. Delete test data.");
			if (!does("delete")) {
				log("\"Delete\" is switched off, leaving " + base_path + " on the server.");
			} else {
				task("Delete the test folder");
				delete_folder(base_path);
			}
			log("------------------------------------------------------------------------------------------");

		} catch (Exception e) {
			// Errors end the scenario here instead of propagating, and a failure during the
			// cleanup delete is only logged as well.
			log(e);
			try {
				if (!base_path.equals("") && does("delete")) {
					log("Remove test data. Delete base folder. Path= " + base_path);
					delete_folder(base_path);
				}
			} catch (Exception ee) {
				log(ee);
			}
		}
	}
	
	public void testCredentialSessionRenewal() throws Exception {
		try {
			VRL vrl = new VRL(config.getProperty("url", ""));
			log("Test VFS =" + vrl.safe());
			log("URL=" + vrl.safe());
			connect(vrl);

			Vector items = list(vrl.getPath(), true);
			// The wait is given in seconds and is counted down one second at a time, so a stop
			// request is noticed within about a second.
			long loop = Long.parseLong(config.getProperty("test_session_renewal_wait", "3600"));
			task("Wait and list again");
			log("Wait " + loop + " sec.");
			while (loop > 0 && !Start.isStopRequested()) {
				Thread.sleep(1000);
				// Fires whenever the remaining count is a multiple of 60; with the default 3600
				// the first message appears immediately, before any sleep.
				if (loop % 60 == 0)
					log("Waited 1 min.");
				loop--;
			}
			// Listing again after the wait shows whether the same login still works once the
			// session has aged.
			items = list(vrl.getPath(), true);
			
			log("------------------------------------------------------------------------------------------");

		} catch (Exception e) {
			log(e);
		}

	}

	private void connect(String url) throws Exception {
		// Builds the address from the result of Common.getBaseUrl instead of the full URL given.
		VRL vrl = new VRL(Common.getBaseUrl(url));
		connect(vrl);
	}

	private void connect(VRL vrl) throws Exception {
		if (c != null) {
			// Logging out first keeps the old session from staying open; logout only logs its own
			// failures, so the reconnect continues regardless.
			logout();
			log = new Vector();
		}
		try {
			c = Utils.clientFor(vrl.toString(), "Test client: " + vrl.getHost() + vrl.getPath() + " ", log);
			// The configuration has to be set before login so that timeouts and connection
			// settings apply to the login itself.
			c.setConfigObj(getClientConfigs(vrl));

			c.login(vrl.getUsername(), vrl.getPassword(), "Test BraneVik ");
		} catch (Exception e) {
			log(e);
			throw e;
		}
	}

	/**
	 * List the path and check one item if exists
	 * 
	 * @param parent_path
	 * @param name
	 * @throws Exception
	 */
	public void checkItemWithList(String parent_path, String name) throws Exception {
		// Scans every entry of the unlogged listing for an exact, case-sensitive match on the
		// "name" property.
		Vector list = list(parent_path, false);
		boolean check = false;
		for (int x = 0; x < list.size(); x++) {
			Properties item = (Properties) list.get(x);
			if (item.getProperty("name").equals(name)) {
				check = true;
			}
		}
		if (!check) {
			log("Could not find item! Name=" + name + " In path=" + parent_path);
			// On a miss, the folder is listed again with its items logged so the log shows what
			// was actually there.
			list(parent_path, true);
			throw new Exception("ERROR: Failed item check! Name=" + name + " In path=" + parent_path);
		}
	}

	public Properties stat(String path) throws Exception {
		log("***************************** Stat of path: " + path);
		return c.stat(path);
	}

	/**
	 * List a given path
	 * 
	 * @param path
	 * @param log_items
	 *            if true then the method logs the items in the given folder
	 * @throws Exception
	 */
	public Vector list(String path, boolean log_items) throws Exception {
		log("List path: "+ path);
		Vector items = new Vector();
		// The client fills the supplied Vector, and each element is read back as a Properties
		// whose "url" is logged as a path.
		c.list(path, items);
		if (log_items) {
			log("*****************************List of path: " + path);
			for (int x = 0; x < items.size(); x++) {
				Properties item = (Properties) items.get(x);
				log(new VRL(item.getProperty("url")).getPath());
			}
			log("*****************************");
		}
		return items;
	}

	public void createFolder(String path) throws Exception {
		log("Create folder: " + path);
		boolean result = c.makedirs(path);
		if (!result) {
			throw new Exception("ERROR: Could not create folder! Path: " + path);
		}
		// Check base folder:
		log("Check base folder: " + path);
		// The short pause gives the server time before stat confirms the folder exists; a null
		// stat means creation failed even if makedirs reported success.
		Thread.sleep(300L);
		Properties base_fp = c.stat(path);
		if (base_fp == null) {
			throw new Exception("ERROR: Could not create folder! Path: " + path);
		}
	}

	/**
	 * Deletes the contents of the folder only; does not delete the folder itself. The deletion may take
	 * a while if there are a lot of items in the folder.
	 * 
	 * @param path
	 * @param depth how deep are we recursed
	 * @throws Exception
	 */
	void deleteContents(String path, int depth) throws Exception {
		// Depth starts at 0 for the folder passed in, so recursion gives up when it reaches a
		// folder 21 levels below it.
		if (depth > 20) {
			throw new Exception("ERROR: Folder nested deeper than 20 levels, giving up: " + path);
		}
		Vector items = new Vector();
		c.list(path, items);
		for (int x = 0; x < items.size(); x++) {
			Properties item = (Properties) items.get(x);
			String item_path = new VRL(item.getProperty("url", "")).getPath();
			// Skips entries without a URL and any entry that points back at the listed folder
			// itself, which would otherwise recurse forever.
			if (item_path.equals("") || item_path.equals(path)) {
				continue;
			}
			// A missing "type" counts as a file, and "DIR" is matched without regard to case.
			boolean is_dir = item.getProperty("type", "FILE").equalsIgnoreCase("DIR");
			if (is_dir) {
				// Recursing first empties each subfolder before its own delete call; the trailing
				// slash keeps the path in the same form as the one passed in, so the self-entry
				// check above still works.
				deleteContents(item_path.endsWith("/") ? item_path : item_path + "/", depth + 1);
			}
			log("Delete " + (is_dir ? "folder" : "file") + ": " + item_path);
			if (!c.delete(item_path)) {
				throw new Exception("ERROR: Could not delete " + (is_dir ? "folder" : "file") + "! Path: " + item_path);
			}
		}
	}

	/**
	 * Delete a given folder with its contents
	 * 
	 * @param path
	 * @throws Exception
	 */
	public void delete_folder(String path) throws Exception {
		log("Delete folder: " + path);
		// Check base folder:
		log("Check folder: " + path);
		Properties base_fp = c.stat(path);
		Thread.sleep(300L);
		if (base_fp == null) {
			throw new Exception("ERROR: Could not found folder! Path: " + path);
		}
		deleteContents(path, 0);
		boolean result = false; // the result of the delete command

		// Try delete the folder itself (could be still in a nonempty state)
		for (int x = 0; x < DELETE_TRIES && !result; x++) { 
			if (x > 0) {
				log("The folder is still there, trying again (" + (x + 1) + "/" + DELETE_TRIES + "): " + path);
				Thread.sleep(DELETE_WAIT); 
				if (c.stat(path) == null) { // Check again before deleting
					result = true;
					break;
				}
				deleteContents(path, 0);
			}
			result = c.delete(path);
		}
		if (!result) {
			throw new Exception("ERROR: Could not delete folder! Path: " + path);
		}
		// Check base folder:
		log("Check base folder: " + path);
		// After a successful delete call, stat must return null, so a server that reports success
		// but keeps the folder still fails the check.
		Thread.sleep(800L);
		base_fp = c.stat(path);
		if (base_fp != null) {
			throw new Exception("ERROR: Could not delete folder! Stat call found it. Path: " + path);
		}
	}

	public void upload(String path, InputStream input) throws Exception {
		log("Upload file: " + path);
		long start = System.currentTimeMillis();
		// Opens the remote write stream at offset 0, and the loop copies 65535-byte chunks until
		// read returns -1.
		OutputStream out = c.upload(path, 0L, true, true);
		try {
			byte[] b = new byte[65535];
			int bytesRead = 0;
			while (bytesRead >= 0) {
				bytesRead = input.read(b);
				if (bytesRead >= 0) {
					out.write(b, 0, bytesRead);
				}
			}
			out.close();
			input.close();
		} catch (Exception e) {
			if (out != null) {
				out.close();
			}
			if (input != null) {
				input.close();
			}
			log(e);
		}
		long end = System.currentTimeMillis();
		// Whole seconds come from integer division; for example 2500 ms logs "2s milis =2500".
		log("Time of upload only=" + ((end - start) / 1000L) + "s milis =" + (end - start));
		Date d = new Date();
		Thread.sleep(600L);
		// Passes mdtm the time captured after the copy, in milliseconds, with pauses on both sides
		// before stat verifies the file.
		c.mdtm(path, d.getTime());
		// Check uploaded file:
		log("Check uploaded file: " + path);
		Thread.sleep(600L);
		Properties file_stat = c.stat(path);
		if (file_stat == null) {
			throw new Exception("ERROR: Could not upload file! Path: " + path);
		}
	}

	/**
	 * 
	 * @param path
	 * @param download_path
	 * @return String if the download path is empty. In this case "String" means the downloaded file's
	 *         contents (not path!)
	 * @throws Exception
	 */
	public String download(String path, String download_path) throws Exception {
		log("Download file: " + path + " to " + download_path);
		// An empty download_path selects in-memory mode, where the returned string is the file
		// content decoded as UTF-8 chunk by chunk.
		if (download_path.equals("")) {
			StringBuilder sb = new StringBuilder();
			InputStream in = c.download(path, 0L, -1L, true);
			try {
				byte[] b = new byte[65535];
				int bytesRead = 0;
				while (bytesRead >= 0) {
					bytesRead = in.read(b);
					if (bytesRead >= 0) {
						sb.append(new String(b, 0, bytesRead, StandardCharsets.UTF_8));
					}
				}
				in.close();
			} catch (Exception e) {
				if (in != null) {
					in.close();
				}
				log(e);
			}
			download_path = sb.toString();
		} else {
			File f = new File(download_path);
			FileOutputStream fout = new FileOutputStream(f);
			Properties p = c.stat(path);
			// The expected length comes from the remote stat; a missing "size" becomes 0, so then
			// only an empty local file passes the size check below.
			long size = Long.parseLong(p.getProperty("size", "0"));
			long start = System.currentTimeMillis();
			InputStream in = c.download(path, 0L, -1L, true);
			try {
				byte[] b = new byte[32768];
				int bytesRead = 0;
				while (bytesRead >= 0) {
					bytesRead = in.read(b);
					if (bytesRead >= 0) {
						fout.write(b, 0, bytesRead);
					}
				}
				in.close();
				fout.close();
			} catch (Exception e) {
				// As in upload, stream errors are only logged, so a truncated download shows up
				// through the existence and size checks that follow.
				if (in != null) {
					in.close();
				}
				if (fout != null) {
					fout.close();
				}
				log(e);
			}
			long end = System.currentTimeMillis();
			log("Time of download= " + ((end - start) / 1000L) + "s milis =" + (end - start));
			f = new File(download_path);
			if (!f.exists())
				throw new Exception("Could not download the file! " + "File does not exist! Path=" + path
						+ " Download path=" + download_path);
			if (f.length() != size)
				throw new Exception("Could not download the file! " + "File size mismatch! Path=" + path
						+ " Download path=" + download_path);

		}
		// In file mode the local path is returned unchanged.
		return download_path;
	}

	public void createFolderStructure(String base_path) throws Exception {
		// Nothing here runs when the tree, upload, download and both renames are all switched off.
		if (!does("tree") && !does("upload") && !does("download") && !doesRename(true) && !doesRename(false)) {
			return;
		}
		log("----------------------------------------------------------------------------------------");
		log("Create Folder structure.");
		int level = 1;
		// Without "tree" the loop makes a single pass at the base folder and leaves by the break
		// below.
		int levels = does("tree") ? 5 : 1;
		String path = base_path;
		boolean uploaded_level1 = false; // flag that level1 file of the tree is eligible for
		// renaming
		for (int x = 0; x < levels; x++) {
			String dir_name = "Level" + level;
			if (does("tree")) {
				task("Folder tree");
				log("Create sub folder. Level=" + level);
				createFolder(path + dir_name);
				if (does("stat")) {
					checkItemWithList(path, dir_name);
				}
			}
			// Each level's file is uploaded into the current folder, beside LevelN rather than
			// inside it; for example level 2 writes base/Level1/uplevel2.txt.
			String file_name = "uplevel" + level + ".txt";
			String data = "This is a test upload through BraneVik Test. Level " + level;
			if (does("upload")) { // Upload:
				task("Upload");
				// A leftover file from an earlier run is deleted first so the upload starts from
				// nothing.
				Properties p = c.stat(path + file_name);
				if (p != null) {
					c.delete(path + file_name);
				}
				InputStream in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
				upload(path + file_name, in);
				if (level == 1) {
					uploaded_level1 = true;
				}
				if (does("download")) { // Download:
					task("Download");
					// Both sides are trimmed before comparison, so only leading and trailing
					// whitespace may differ.
					String download_data = download(path + file_name, "").trim();
					if (!data.trim().equals(download_data)) {
						throw new Exception(
								"Data mismatch! Uploaded data not equals with downloaded data! Path: " + path + file_name);
					}
				}
			}
			if (!does("tree")) {
				break;
			}
			// Descending into the new folder makes the next level nest inside this one.
			path = path + dir_name + "/";
			level++;
		}

		if (doesRename(true) || doesRename(false)) {
			level = 1;
			String dir_name = "Level" + level;
			String file_name = "uplevel" + level + ".txt";

			// The default characters "_ +=," test a space and punctuation in names.
			String rename_chars = config.getProperty("rename_chars",
					config.getProperty("test_vfs_rename_chars", "_ +=,"));
			// The folder rename needs Level1, which exists only when the tree was built; the file
			// rename needs the level-1 upload to have happened.
			if (does("tree") && doesRename(true)) { // 1st dir under base dir
				task("Rename a folder");
				testRename(base_path + dir_name, rename_chars);
			}
			if (uploaded_level1 && doesRename(false)) {
				task("Rename a file");
				testRename(base_path + file_name, rename_chars);
			}
		}
		log("----------------------------------------------------------------------------------------");
	}

	public void logout() throws Exception {
		try {
			c.logout();
		} catch (Exception e) {
			log("ERROR: Logout failed due to an error.");
			log(e);
		}
		log("Logged out.");
	}

	public void testRename(String path, String chars) throws Exception {
		log("Rename test. Rename from=" + path + " Rename special chars: " + chars);
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		// With the defaults, Level1 becomes "Level1_ +=,rename_test" next to it.
		String name = Common.last(path);
		name = name + chars + "rename_test";
		c.rename(path, Common.all_but_last(path) + name);
		Properties file_stat = c.stat(Common.all_but_last(path) + name);
		if (file_stat == null) {
			throw new Exception("ERROR: Could not rename file! Path: " + path);
		}
		checkItemWithList(Common.all_but_last(path), name); // Check file item:
		log("Rename test. Rename from=" + Common.all_but_last(path) + name + " Rename to: " + path);
		// Renaming back restores the original path so later steps and the final delete find the
		// item where they expect it.
		c.rename(Common.all_but_last(path) + name, path);
		Properties file_stat2 = c.stat(path);
		if (file_stat2 == null) {
			throw new Exception("ERROR: Could not rename file! Path: " + Common.all_but_last(path) + name);
		}
		checkItemWithList(Common.all_but_last(path), Common.last(path)); // Check file item:
	}

	public void testBigUploadDownload(String base_path) throws Exception {
		// Runs with no session suffix and keeps both the remote and the downloaded copies.
		testBigUploadDownload(base_path, "", false);
	}

	public void testBigUploadDownload(String base_path, String session_index, boolean delete) throws Exception {
		log("Test big upload/download.");
		File fu = new File(Utils.getUploadDir());
		fu.mkdirs();
		File[] files = fu.listFiles();
		if (files == null || files.length == 0) {
			log("Warning: Upload folder is empty!(" + fu.getPath() + ") Skip big upload test.");
			return;
		}
		Vector wanted = picked();
		if (wanted != null) {
			log("Only the picked file(s) of the Upload folder take part: " + wanted);
		}
		File fd = new File(Utils.getDownloadDir());
		fd.mkdirs();
		SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		Date date = new Date();
		// Example name: with session_index "3" a download of data.bin becomes
		// "data.bin_session_3_time_<timestamp>_<makeBoundary(5) value>", so repeated runs do not
		// overwrite earlier downloads.
		String download_file_name = (session_index.equals("") ? "" : ("_session_" + session_index)) + "_time_"
				+ formatter.format(date) + "_" + Common.makeBoundary(5);
		int used = 0;
		for (File f : files) {
			// Only regular files take part, and names starting with a dot are skipped; when
			// big_files is set, only the names listed there are used.
			if (f.isFile() && !f.getName().startsWith(".") && (wanted == null || wanted.contains(f.getName()))) {
				used++;
				InputStream in = new FileInputStream(f);
				upload(base_path + f.getName(), in);
				Thread.sleep(300L);
				String dpath = fd.getPath();

				if (!dpath.endsWith("/"))
					dpath += "/";
				if (does("download")) {
					download(base_path + f.getName(), dpath + f.getName() + download_file_name);	
				}
				Thread.sleep(300L);
				// When delete is true, the remote copy and the local download are removed after
				// each file.
				if (delete) {
					c.delete(base_path + f.getName());
					if (new File_S(dpath + f.getName() + download_file_name).exists()) {
						new File_S(dpath + f.getName() + download_file_name).delete();
					}
				}
				Thread.sleep(300L);
			}
		}
		if (used == 0)
			log("Warning: none of the Upload folder's files was picked for this step.");
	}

	/**
	 * Only certain file(s) of the upload folder take part in the test; their names are listed in the
	 * "big_files" setting, separated by "|".
	 * 
	 * @return names of the files picked for big upload test or null if none was picked
	 */
	Vector picked() {
		// Example: "a.bin| |b.iso" yields [a.bin, b.iso], while "|" alone yields null, so every
		// upload-folder file takes part.
		String s = config.getProperty("big_files", "").trim();
			if (s.equals("")) {
			return null;
		}
		Vector v = new Vector();
		String[] names = s.split("\\|");
		for (int x = 0; x < names.length; x++) {
			if (!names[x].trim().equals("")) {
				v.addElement(names[x].trim());
			}
		}
		return v.size() == 0 ? null : v;
	}

	public void log(Exception e) {
		if (!instant_log) {
			// In buffered mode, each stack frame becomes its own timestamped line of the form
			// class.method_:_line, after a line holding the thread name and the exception.
			StackTraceElement[] ste = e.getStackTrace();
			log.add(Thread.currentThread().getName() + "_:_" + e.toString());
			for (int x = 0; x < ste.length; x++) {
				log.add("|_" + Log.logDateFormat.format(new Date()) + "_|" + ste[x].getClassName() + "." + ste[x].getMethodName() + "_:_" + ste[x].getLineNumber());
			}
		} else {
			Log.msg(e);
		}
	}

	public void log(String s) {
		if (instant_log) {
			Log.msg(s);
		} else {
			log.add("|_" + Log.logDateFormat.format(new Date()) + "_|" + s);
		}
	}

	/**
	 * Starts from the VRL's own config when it is non-empty, otherwise from Utils defaults. A
	 * non-empty connection_settings object is then merged with it through Common.putAllSafe and
	 * becomes the result, so the timeout defaults below are written into that object.
	 */
	public Properties getClientConfigs(VRL vrl) {
		Properties p = new Properties();
		p.put("clientid", "Test BraneVik client");
		if (vrl.getConfig() != null && vrl.getConfig().size() > 0) {
			p = vrl.getConfig();
		} else {
			p = Utils.getDefaultClientConfigs(vrl);
		}
		if (config.containsKey("connection_settings")) {
			Properties conn_settings = (Properties) config.get("connection_settings");
			if (conn_settings.size() > 0) {
				Common.putAllSafe(conn_settings, p);
				p = conn_settings;
			}
		}
		// 20000 is filled in only where no value was given.
		if (!p.containsKey("timeout")) {
			p.put("timeout", "20000");
		}
		if (!p.containsKey("write_timeout")) {
			p.put("write_timeout", "20000");
		}
		if (!p.containsKey("read_timeout")) {
			p.put("read_timeout", "20000");
		}
		return p;
	}
}
