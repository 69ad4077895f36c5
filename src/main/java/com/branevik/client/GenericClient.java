package com.branevik.client;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * The base of every client. Paths are absolute from the root of the client's url ("/dir/file").
 *
 * login, download and upload are the entry points; a client implements login2, download3 and
 * upload3. Listing items are Properties with name, type (FILE or DIR), size, modified (ms), url,
 * permissions, month, day, time_or_year, root_dir, owner, group, link, num_items and protocol.
 */
public class GenericClient {
	/** Month names indexed 1 to 12, as the "MM" date format gives them. */
	public static String[] months = { "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/** The client's base url, ending in "/". */
	public String url = "";
	public Properties config = new Properties();
	/** The config keys setupConfig takes from the task's settings. */
	public String[] fields = new String[] { "username", "password", "clientid" };
	/** The job's info, for clients that report on it. */
	public Properties job_info = null;
	/** The current transfer's streams. */
	public InputStream in = null;
	public OutputStream out = null;

	/**
	 * SimpleDateFormat is not thread-safe, and these belong to one client. They format in the
	 * default time zone.
	 */
	public SimpleDateFormat mm = new SimpleDateFormat("MM", Locale.US);
	public SimpleDateFormat dd = new SimpleDateFormat("dd", Locale.US);
	public SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
	public SimpleDateFormat yyyy = new SimpleDateFormat("yyyy", Locale.US);

	String header = "";
	Vector log_lines = null;
	String last_md5 = "";

	/** Lines the client logs go to log (when given), for the task to show in its job log. */
	public GenericClient(String header, Vector log) {
		this.header = header == null ? "" : header;
		this.log_lines = log;
	}

	public String login(String username, String password, String clientid) throws Exception {
		return login2(username, password, clientid);
	}

	public String login2(String username, String password, String clientid) throws Exception {
		// Properties rejects null values, so a missing user or password is stored as "".
		config.put("username", username == null ? "" : username);
		config.put("password", password == null ? "" : password);
		if (clientid != null)
			config.put("clientid", clientid);
		return "";
	}

	public void logout() throws Exception {
		close();
	}

	/** Ends the current transfer: closes its streams. */
	public void close() throws Exception {
		InputStream i = in;
		OutputStream o = out;
		in = null;
		out = null;
		try {
			if (i != null)
				i.close();
		} finally {
			if (o != null)
				o.close();
		}
	}

	/** Adds the items of a folder (or of a single file) to list. */
	public Vector list(String path, Vector list) throws Exception {
		return list;
	}

	/** The item at path, or null when there is none. */
	public Properties stat(String path) throws Exception {
		return null;
	}

	/** Reads path from start to end (exclusive); -1 for end reads to the end. */
	public InputStream download(String path, long start, long end, boolean binary) throws Exception {
		in = download3(path, start, end, binary);
		// Keeping the stream in in lets close() and "abort" end the download.
		return in;
	}

	protected InputStream download3(String path, long start, long end, boolean binary) throws Exception {
		throw new IOException(getClass().getName() + " cannot download.");
	}

	/**
	 * Writes path from start, cutting the file there first when truncate. The MD5 of what was
	 * written is getLastMd5() once the stream is closed.
	 */
	public OutputStream upload(String path, long start, boolean truncate, boolean binary) throws Exception {
		final MessageDigest md5 = MessageDigest.getInstance("MD5");
		// This is reset so a previous upload's hash is not reported while this one is open.
		last_md5 = "";
		// Inside this class, out is FilterOutputStream's wrapped stream, not the client's field.
		out = new FilterOutputStream(upload3(path, start, truncate, binary)) {
			boolean closed = false;

			public void write(int b) throws IOException {
				out.write(b);
				md5.update((byte) b);
			}

			// Without this override, FilterOutputStream would pass the array on byte by byte.
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				md5.update(b, off, len);
			}

			public void close() throws IOException {
				// digest() resets the MessageDigest, so a second close would otherwise store the
				// hash of no bytes.
				if (closed)
					return;
				closed = true;
				// If closing throws, last_md5 stays "".
				super.close();
				// BigInteger drops leading zero digits, so the hash can be shorter than 32
				// characters.
				last_md5 = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
			}
		};
		return out;
	}

	protected OutputStream upload3(String path, long start, boolean truncate, boolean binary) throws Exception {
		throw new IOException(getClass().getName() + " cannot upload.");
	}

	/** Creates an empty file. */
	public void upload_0_byte(String path) throws Exception {
		upload(path, 0, true, true).close();
	}

	public String getLastMd5() {
		return last_md5;
	}

	public boolean delete(String path) throws Exception {
		return false;
	}

	public boolean rename(String from, String to) throws Exception {
		return rename(from, to, false);
	}

	/** Without overwrite, a rename onto an existing item fails. */
	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		return false;
	}

	public boolean makedir(String path) throws Exception {
		return false;
	}

	/** Makes the folder and any missing parents. */
	public boolean makedirs(String path) throws Exception {
		// The loop builds "/a/", then "/a/b/", and so on. Empty parts from leading or doubled
		// slashes are skipped.
		String[] parts = path.split("/");
		String p = "/";
		boolean ok = true;
		for (int x = 0; x < parts.length; x++) {
			if (parts[x].equals(""))
				continue;
			p += parts[x] + "/";
			if (stat(p) == null)
				ok = makedir(p);
		}
		return ok;
	}

	/** Sets the modification time (ms). */
	public boolean mdtm(String path, long modified) throws Exception {
		return false;
	}

	/** The size of the item, 0 when there is none. */
	public long getLength(String path) throws Exception {
		Properties p = stat(path);
		return p == null ? 0 : Long.parseLong(p.getProperty("size", "0"));
	}

	/** The modification time (ms) of the item, 0 when there is none. */
	public long getLastModified(String path) throws Exception {
		Properties p = stat(path);
		return p == null ? 0 : Long.parseLong(p.getProperty("modified", "0"));
	}

	/** A protocol command; "abort" ends the current transfer. Commands a client does not know give "". */
	public String doCommand(String command) throws Exception {
		if (command.trim().equalsIgnoreCase("abort"))
			close();
		return "";
	}

	public Properties getConfig() {
		return config;
	}

	public String getConfig(String key, String default_value) {
		Object o = config.get(key);
		return o == null ? default_value : o.toString();
	}

	/** A null value removes the key. */
	public void setConfig(String key, Object value) {
		// Properties cannot hold null, so null means removal.
		if (value == null)
			config.remove(key);
		else
			config.put(key, value);
	}

	public void setConfigObj(Properties p) {
		// Keys in p overwrite ones already set.
		if (p != null)
			config.putAll(p);
	}

	/** Takes this client's fields from the task's settings, or from the item where the settings lack one. */
	public void setupConfig(Properties prefs, Properties item) {
		for (int x = 0; x < fields.length; x++) {
			Object val = prefs == null ? null : prefs.get(fields[x]);
			// The task's settings win over the item. A field found in neither keeps its current
			// config value.
			if (val == null && item != null)
				val = item.get(fields[x]);
			if (val != null)
				config.put(fields[x], val);
		}
	}

	/** The text settings an item carries, to set up a client for it. */
	public static Properties copyConnectionItems(Properties item) {
		Properties p = new Properties();
		if (item != null) {
			for (Enumeration e = item.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				// Only String values are copied.
				if (item.get(key) instanceof String)
					p.put(key, item.get(key));
			}
		}
		return p;
	}

	/**
	 * Reads a listing line "permissions num owner group size yyyyMMddHHmmss ... /path" into an item.
	 * The date fields are made from the yyyyMMddHHmmss time.
	 */
	public Properties parseStat(String line) throws Exception {
		// The limit of 7 keeps the seventh field whole, spaces included.
		String[] t = line.trim().split("\\s+", 7);
		String rest = t.length > 6 ? t[6] : "";
		// When rest does not start with "/", the path starts at the first " /", so "x y /a b/c"
		// gives "/a b/c". Without " /", the path is rest's last word.
		String path = rest.startsWith("/") ? rest : rest.indexOf(" /") >= 0 ? rest.substring(rest.indexOf(" /") + 1) : rest.substring(rest.lastIndexOf(' ') + 1);
		boolean dir = t[0].startsWith("d");
		String name = Common.last(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
		SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// The time is read in the default time zone. A folder's size becomes 1 whatever the line
		// says.
		Properties item = makeItem(name, dir, Long.parseLong(t[4]), yyyyMMddHHmmss.parse(t[5]).getTime(), null, Common.all_but_last(path));
		// These replace makeItem's defaults with the line's own values.
		item.put("permissions", t[0]);
		item.put("num_items", t[1]);
		item.put("owner", t[2]);
		item.put("group", t[3]);
		return item;
	}

	/** The client's url with the user and password it logged in with (when it carries none), for listed items to log in again. */
	protected String loginUrl() {
		// The url is left as it is when it already carries a user or no user is set.
		if (new VRL(url).getUserInfo() != null || getConfig("username", "").equals(""))
			return url;
		return url.replace("://", "://" + VRL.vrlEncode(getConfig("username", "")) + ":" + VRL.vrlEncode(getConfig("password", "")) + "@");
	}

	/** A listing item; item_url is left out when null. */
	protected Properties makeItem(String name, boolean dir, long size, long modified, String item_url, String root_dir) {
		Properties item = new Properties();
		// CR is written as "%0A" and LF as "%0D", as the other listings do.
		item.put("name", name.replaceAll("\r", "%0A").replaceAll("\n", "%0D"));
		item.put("type", dir ? "DIR" : "FILE");
		item.put("permissions", dir ? "drwxrwxrwx" : "-rwxrwxrwx");
		// Folders always report size 1.
		item.put("size", "" + (dir ? 1 : size));
		if (item_url != null)
			item.put("url", item_url);
		item.put("link", "false");
		item.put("num_items", "1");
		item.put("owner", "user");
		item.put("group", "group");
		item.put("protocol", config.getProperty("protocol", "file").toLowerCase());
		item.put("root_dir", root_dir);
		Date d = new Date(modified);
		item.put("modified", "" + modified);
		// "MM" gives "01" to "12", which indexes months from 1.
		item.put("month", months[Integer.parseInt(mm.format(d))]);
		item.put("day", dd.format(d));
		String time_or_year = hhmm.format(d);
		// As in ls, items from another year show the year instead of HH:mm, and so do all items
		// when branevik.ls.year is "true".
		if (!yyyy.format(d).equals(yyyy.format(new Date())) || System.getProperty("branevik.ls.year", "false").equals("true"))
			time_or_year = yyyy.format(d);
		item.put("time_or_year", time_or_year);
		return item;
	}

	/** At most end - start bytes of in. */
	public InputStream getLimitedInputStream(InputStream in, long start, long end) {
		// The count lives in an array so the inner class can change it. With start 100 and end 250
		// the limit is 150 bytes. A negative start counts as 0, and an end below start gives 0
		// bytes.
		final long[] left = { Math.max(0, end - Math.max(0, start)) };
		return new FilterInputStream(in) {
			public int read() throws IOException {
				if (left[0] <= 0)
					return -1;
				int b = super.read();
				// End of stream (-1) does not use up the count.
				if (b >= 0)
					left[0]--;
				return b;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (left[0] <= 0)
					return -1;
				// The cast is safe because the value is at most len.
				int n = super.read(b, off, (int) Math.min(len, left[0]));
				if (n > 0)
					left[0] -= n;
				return n;
			}
		};
	}

	public void log(String s) {
		if (log_lines != null)
			log_lines.addElement(s);
		// Lines always go to the common log under header, whether or not log_lines is set.
		Common.log(header, 2, s);
	}

	public void log(Exception e) {
		if (log_lines != null)
			log_lines.addElement("" + e);
		Common.log(header, 2, e);
	}
}
