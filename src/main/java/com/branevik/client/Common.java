package com.branevik.client;

import com.branevik.xml.XmlStreamHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

/**
 * Static helpers shared by the clients, the job engine and its tasks: logging, URL and path text,
 * wildcard matching, cloning, the XML object format (through XmlStreamHandler), stream copying and
 * the client factory.
 */
public class Common {

	/** Settings the host hands the engine (enterprise_level, alerts_queue, global_variables ...). */
	public static Properties System2 = new Properties();
	/** Where optional libraries and custom task classes are loaded from; the host may replace it. */
	public static ClassLoader common_classLoader = Common.class.getClassLoader();
	/** The TLS protocols used when no branevik.tls_version_client property is set. */
	public static String DEFAULT_TLS_VERSION = "TLSv1.2,TLSv1.3";

	/**
	 * One generator is shared by all threads; SecureRandom may be used concurrently.
	 */
	static final SecureRandom random = new SecureRandom();
	static final Object log_lock = new Object();
	/**
	 * SimpleDateFormat keeps state between calls, so log formats with it only while holding
	 * log_lock.
	 */
	static final SimpleDateFormat log_date = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);

	/** The product version: the same branevik.version property CopyTask and LinkTask read, 10 when unset. */
	public static int V() {
		// A value that is not a number throws NumberFormatException here, unlike the log level,
		// which falls back to 0.
		return Integer.parseInt(System.getProperty("branevik.version", "10").trim());
	}

	/**
	 * Logs at a level (0 always, 1 normal, 2 and 3 debug) and says whether that level is on. The
	 * level that is on comes from branevik.log_debug_level (0 when unset). Lines go to the file
	 * named by branevik.log_location, or to standard out when that is unset.
	 */
	public static boolean log(String tag, int level, String s) {
		int on = 0;
		try {
			// The property is read on every call, so changing it takes effect at once, and a value
			// that is not a number counts as 0.
			on = Integer.parseInt(System.getProperty("branevik.log_debug_level", "0").trim());
		} catch (NumberFormatException e) {
		}
		if (level > on)
			return false;
		// An empty message only asks whether the level is on; the Throwable overload relies on
		// this to test level 2 before it writes a stack.
		if (s == null || s.equals(""))
			return true;
		synchronized (log_lock) {
			String line = log_date.format(new Date()) + "|" + tag + "|" + s;
			String location = System.getProperty("branevik.log_location", "");
			if (location.equals("")) {
				System.out.println(line);
			} else {
				// The file is opened in append mode for each line; when it cannot be opened or
				// written, the line goes to standard out instead.
				try (FileOutputStream out = new FileOutputStream(location, true)) {
					out.write((line + "\r\n").getBytes("UTF8"));
				} catch (Exception e) {
					System.out.println(line);
				}
			}
		}
		return true;
	}

	/** Logs the exception and, at level 2, its stack. */
	public static boolean log(String tag, int level, Throwable e) {
		boolean on = log(tag, level, "" + e);
		// Stack lines are written only when both the asked level and level 2 are on, and they are
		// written at level 2.
		if (on && e != null && log(tag, 2, "")) {
			StackTraceElement[] ste = e.getStackTrace();
			for (int x = 0; x < ste.length; x++)
				log(tag, 2, ste[x].getClassName() + "." + ste[x].getMethodName() + ":" + ste[x].getLineNumber());
		}
		return on;
	}

	// ---------------------------------------------------------------- text

	public static String url_encode(String s) {
		return url_encode(s, "");
	}

	/**
	 * Percent-encodes the UTF-8 bytes of everything but letters, digits, "-", "_", "." and the
	 * characters in keep. A space becomes %20.
	 */
	public static String url_encode(String s, String keep) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (int x = 0; x < b.length; x++) {
			// The mask makes bytes of multi-byte characters 128 to 255 rather than negative, so
			// "é" gives "%C3%A9".
			int c = b[x] & 0xFF;
			// The c < 128 test keeps a non-ASCII byte from matching a character in keep, so such
			// bytes are always encoded.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || (c < 128 && keep.indexOf(c) >= 0))
				sb.append((char) c);
			else
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return sb.toString();
	}

	/** Decodes %XX sequences as UTF-8. A "+" stays a "+", and a "%" not followed by two hex digits stays as it is. */
	public static String url_decode(String s) {
		if (s == null || s.indexOf('%') < 0)
			return s;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (int x = 0; x < b.length; x++) {
			// Both digits must exist, so a trailing "%4" is copied unchanged. Bytes of non-ASCII
			// characters are negative here and never count as hex digits.
			if (b[x] == '%' && x + 2 < b.length && Character.digit(b[x + 1], 16) >= 0 && Character.digit(b[x + 2], 16) >= 0) {
				baos.write(Character.digit(b[x + 1], 16) * 16 + Character.digit(b[x + 2], 16));
				x += 2;
			} else {
				baos.write(b[x]);
			}
		}
		// The bytes are decoded as a whole, so "%C3%A9" becomes "é"; malformed sequences become
		// U+FFFD.
		return new String(baos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Replaces every occurrence of find, literally. */
	public static String replace_str(String s, String find, String replace) {
		if (s == null || find == null || find.equals(""))
			return s;
		return s.replace(find, replace == null ? "" : replace);
	}

	/** Everything up to and including the last "/": "/a/b.txt" gives "/a/", "/a/b/" gives "/a/b/". */
	public static String all_but_last(String s) {
		if (s == null)
			return null;
		// With no "/" the result is "", so "b.txt" gives "".
		return s.substring(0, s.lastIndexOf('/') + 1);
	}

	/** Everything after the last "/": "/a/b.txt" gives "b.txt", "/a/b/" gives "". */
	public static String last(String s) {
		if (s == null)
			return null;
		// With no "/" the whole text is returned.
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/** Removes ".." path segments so a name cannot climb out of the folder it is joined to. */
	public static String dots(String s) {
		if (s == null)
			return null;
		String last = null;
		// The loop repeats until nothing changes, because one pass can leave a new ".." behind:
		// "/../../a" gives "/../a" and then "/a".
		while (!s.equals(last)) {
			last = s;
			s = replace_str(s, "/../", "/");
			s = replace_str(s, "\\..\\", "\\");
			s = replace_str(s, "/..\\", "/");
			s = replace_str(s, "\\../", "\\");
			if (s.startsWith("../") || s.startsWith("..\\"))
				s = s.substring(3);
			if (s.endsWith("/..") || s.endsWith("\\.."))
				s = s.substring(0, s.length() - 2);
			if (s.equals(".."))
				s = "";
		}
		return s;
	}

	/** A name with the characters that are unsafe in a file name replaced by "_". */
	public static String safe_filename_characters(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			// Control characters below 32 are replaced too.
			sb.append("\\/:*?\"<>|".indexOf(c) >= 0 || c < 32 ? '_' : c);
		}
		return sb.toString();
	}

	public static boolean do_search(String pattern, String text, boolean case_sensitive, int start) {
		return do_search(pattern, text, case_sensitive, start, false);
	}

	/**
	 * Wildcard match of the whole text (from position start) against pattern: "*" matches any run
	 * of characters, "?" any one. With regex, a pattern that is a valid regular expression
	 * matching the whole text also counts.
	 */
	public static boolean do_search(String pattern, String text, boolean case_sensitive, int start, boolean regex) {
		if (pattern == null || text == null)
			return false;
		// A start at or past the end leaves "", which only "" or a run of "*" matches.
		if (start > 0)
			text = start < text.length() ? text.substring(start) : "";
		if (regex) {
			try {
				// An invalid expression, or one that does not match, falls through to the wildcard
				// match, so "a*" still works as a wildcard.
				if (java.util.regex.Pattern.compile(pattern, case_sensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(text).matches())
					return true;
			} catch (java.util.regex.PatternSyntaxException e) {
			}
		}
		if (!case_sensitive) {
			pattern = pattern.toUpperCase();
			text = text.toUpperCase();
		}
		// This is a greedy match with backtracking: star holds the last "*" seen, and mark holds
		// the text position where that "*" began matching.
		int p = 0, t = 0, star = -1, mark = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				p++;
				t++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = t;
			} else if (star >= 0) {
				// On a mismatch, the last "*" takes one more character and matching resumes after
				// it. With no "*" seen, the match fails.
				p = star + 1;
				t = ++mark;
			} else {
				return false;
			}
		}
		// Trailing "*"s match nothing, so "ab*" matches "ab".
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}

	/** A random string of letters and digits. */
	public static String makeBoundary(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < len; x++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	// ---------------------------------------------------------------- objects

	/** A deep copy of Properties, Vector, Hashtable and byte[] trees; other values are shared. */
	public static Object CLONE(Object o) {
		// Properties must be tested before Hashtable, which it extends; otherwise a Properties
		// would come back as a plain Hashtable.
		if (o instanceof Properties) {
			Properties p = new Properties();
			for (Enumeration e = ((Properties) o).keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				p.put(key, CLONE(((Properties) o).get(key)));
			}
			return p;
		} else if (o instanceof Vector) {
			Vector v = new Vector();
			for (int x = 0; x < ((Vector) o).size(); x++)
				v.addElement(CLONE(((Vector) o).elementAt(x)));
			return v;
		} else if (o instanceof Hashtable) {
			Hashtable h = new Hashtable();
			for (Enumeration e = ((Hashtable) o).keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				h.put(key, CLONE(((Hashtable) o).get(key)));
			}
			return h;
		} else if (o instanceof byte[]) {
			return ((byte[]) o).clone();
		}
		// Strings, numbers and every other object type are returned as the same instance, not
		// copied.
		return o;
	}

	/** The serialized form of an object (the first half of a detached copy; CLONE2 is the second). */
	public static Object CLONE1(Object o) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		// Every object in the tree must be Serializable, or NotSerializableException is thrown.
		oos.writeObject(o);
		oos.close();
		return baos.toByteArray();
	}

	public static Object CLONE2(Object b) throws Exception {
		// b must be the byte[] that CLONE1 returned.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream((byte[]) b));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	/** Adds the entries of src that dest lacks; null values are skipped. */
	public static void putAllSafe(Properties dest, Properties src) {
		if (dest == null || src == null)
			return;
		for (Enumeration e = src.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object val = src.get(key);
			// Keys that dest already has keep their values.
			if (val != null && !dest.containsKey(key))
				dest.put(key, val);
		}
	}

	// ---------------------------------------------------------------- XML object format

	/** The XML object format of XmlStreamHandler as a string. */
	public static String getXMLString(Object obj, String root) throws Exception {
		return XmlStreamHandler.getXMLString(obj, root, true);
	}

	/** Reads the XML object format; null when the input cannot be read or parsed. */
	public static Object readXMLObject(InputStream in) {
		try {
			return XmlStreamHandler.readXMLStAX(in);
		} catch (Exception e) {
			log("SERVER", 1, e);
			return null;
		} finally {
			try {
				// The stream is closed whether the read succeeds or fails.
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/** Reads the XML object format from a file; null when it is missing or cannot be parsed. */
	public static Object readXMLObject(File f) {
		if (!f.exists())
			return null;
		try {
			return XmlStreamHandler.readXMLObject(f.toURI().toURL());
		} catch (Exception e) {
			log("SERVER", 1, e);
			return null;
		}
	}

	public static void writeXMLObject(String path, Object obj, String root) throws Exception {
		String error = XmlStreamHandler.writeXMLObject(new File_B(path), obj, root);
		// An empty error text means the write succeeded.
		if (!error.equals(""))
			throw new Exception("Could not write " + path + ": " + error);
	}

	// ---------------------------------------------------------------- streams

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String consumeResponse(InputStream in) throws java.io.IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyStreams(in, baos, true, true);
		return new String(baos.toByteArray(), "UTF8");
	}

	public static void copyStreams(InputStream in, OutputStream out, boolean close_in, boolean close_out) throws java.io.IOException {
		try {
			byte[] b = new byte[65536];
			int bytes_read = 0;
			// A read of 0 bytes is not the end; only -1 ends the copy.
			while ((bytes_read = in.read(b)) >= 0) {
				if (bytes_read > 0)
					out.write(b, 0, bytes_read);
			}
			out.flush();
		} finally {
			// The streams are closed as asked even when the copy fails, and the exception still
			// propagates.
			if (close_in)
				in.close();
			if (close_out)
				out.close();
		}
	}

	public static void streamCopier(InputStream in, OutputStream out, boolean async, boolean close_in, boolean close_out) throws Exception {
		streamCopier(null, null, in, out, async, close_in, close_out);
	}

	/**
	 * Copies in to out, on a worker thread when async. The sockets, when given, are closed once the
	 * copy ends.
	 */
	public static void streamCopier(final Socket sock1, final Socket sock2, final InputStream in, final OutputStream out, boolean async, final boolean close_in, final boolean close_out) throws Exception {
		// On the worker, copy failures are only logged at level 2. The synchronous path below
		// throws them to the caller.
		Runnable r = new Runnable() {
			public void run() {
				try {
					copyStreams(in, out, close_in, close_out);
				} catch (Exception e) {
					log("SERVER", 2, e);
				} finally {
					try {
						if (sock1 != null)
							sock1.close();
						if (sock2 != null)
							sock2.close();
					} catch (Exception e) {
					}
				}
			}
		};
		if (async) {
			// When no worker takes the job, nothing is copied or closed here, and the caller gets
			// the exception.
			if (!Worker.startWorker(r, "streamCopier"))
				throw new java.io.IOException("No worker free to copy the stream.");
		} else {
			try {
				copyStreams(in, out, close_in, close_out);
			} finally {
				if (sock1 != null)
					sock1.close();
				if (sock2 != null)
					sock2.close();
			}
		}
	}

	// ---------------------------------------------------------------- formats

	public static String format_bytes_short(long bytes) {
		return format_bytes(bytes, "0.0", "");
	}

	public static String format_bytes_short2(long bytes) {
		return format_bytes(bytes, "0.00", " ");
	}

	static String format_bytes(long bytes, String pattern, String gap) {
		String[] units = { "B", "KB", "MB", "GB", "TB", "PB" };
		double d = bytes;
		int u = 0;
		// Division stops at PB. For example, 1536 gives "1.5KB" from format_bytes_short and "1.50
		// KB" from format_bytes_short2.
		while (Math.abs(d) >= 1024 && u < units.length - 1) {
			d /= 1024;
			u++;
		}
		// Values under 1024 print as whole numbers, so 500 gives "500B".
		if (u == 0)
			return bytes + gap + units[0];
		// Locale.US makes the decimal mark always ".".
		return new java.text.DecimalFormat(pattern, java.text.DecimalFormatSymbols.getInstance(Locale.US)).format(d) + gap + units[u];
	}

	/** Seconds as "1 day, 2 hours, 3 minutes, 4 seconds", leaving out the parts that are zero. */
	public static String format_time_pretty(long secs) {
		long[] size = { 86400, 3600, 60, 1 };
		String[] name = { "day", "hour", "minute", "second" };
		String s = "";
		for (int x = 0; x < size.length; x++) {
			// For example, 90061 gives "1 day, 1 hour, 1 minute, 1 second".
			long n = secs / size[x];
			secs -= n * size[x];
			if (n != 0)
				s += (s.equals("") ? "" : ", ") + n + " " + name[x] + (n == 1 ? "" : "s");
		}
		return s.equals("") ? "0 seconds" : s;
	}

	// ---------------------------------------------------------------- machine

	static String os() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}

	/** macOS */
	public static boolean machine_is_x() {
		return os().startsWith("mac");
	}

	public static boolean machine_is_linux() {
		return os().indexOf("linux") >= 0;
	}

	public static boolean machine_is_windows() {
		return os().startsWith("windows");
	}

	/** Unix other than Linux and macOS (Solaris, AIX, the BSDs ...). */
	public static boolean machine_is_unix() {
		return !machine_is_windows() && !machine_is_x() && !machine_is_linux();
	}

	// ---------------------------------------------------------------- stored passwords

	/**
	 * The settings' stored-password encoding: encrypt gives a deterministic base64 text, and
	 * decrypt turns it back. Text that was not made this way fails to decrypt.
	 */
	public static String encryptDecrypt(String s, boolean encrypt) throws Exception {
		// Null and "" come back unchanged in both directions.
		if (s == null || s.equals(""))
			return s;
		// The key and IV are the two 16-byte halves of one SHA-256 digest of a constant. The
		// output therefore depends only on the text, and equal texts encrypt equally.
		byte[] k = MessageDigest.getInstance("SHA-256").digest("branevik.stored.settings".getBytes("UTF8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
		if (encrypt)
			return Base64.encodeBytes(cipher.doFinal(s.getBytes("UTF8")));
		// Decryption uses the strict decoder after trim. Text that was not made by encrypt throws
		// instead of returning.
		return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(s.trim())), "UTF8");
	}

	// ---------------------------------------------------------------- TLS

	/** Enables the comma separated TLS protocols on an SSL socket; other sockets are left alone. */
	public static void configureSSLTLSSocket(Socket sock, String versions) throws Exception {
		if (!(sock instanceof SSLSocket) || versions == null || versions.trim().equals(""))
			return;
		// Spaces around names are trimmed, as in "TLSv1.2, TLSv1.3". An unknown protocol name
		// makes setEnabledProtocols throw IllegalArgumentException.
		String[] v = versions.split(",");
		for (int x = 0; x < v.length; x++)
			v[x] = v[x].trim();
		((SSLSocket) sock).setEnabledProtocols(v);
	}

	// ---------------------------------------------------------------- clients

	/**
	 * The client class for each protocol (upper case), made with a (String url, String header,
	 * Vector log) constructor. A client added to the library adds its line here.
	 */
	public static Properties client_classes = new Properties();
	static {
		client_classes.put("FILE", "com.branevik.client.FileClient");
		client_classes.put("MEMORY", "com.branevik.client.MemoryClient");
		client_classes.put("NFS", "com.branevik.client.NFSClient");
		client_classes.put("S3", "com.branevik.client.S3CrushClient");
		client_classes.put("GLACIER", "com.branevik.client.GlacierClient");
		client_classes.put("SFTP", "com.branevik.client.SFTPSynergyClient");
		client_classes.put("OAUTH", "com.branevik.client.OAuthClient");
	}

	/** A client for the url's protocol, not yet logged in; null (logged) when the protocol has none. */
	public static GenericClient getClient(String url, String header, Vector log) {
		VRL v = new VRL(url);
		String class_name = client_classes.getProperty(v.getProtocol().toUpperCase());
		if (class_name == null) {
			log("SERVER", 0, "No client for the protocol " + v.getProtocol() + ":" + v.safe());
			return null;
		}
		try {
			// The client receives only the base url (protocol, user, host and port); the path is
			// dropped.
			return (GenericClient) Class.forName(class_name).getConstructor(String.class, String.class, Vector.class).newInstance(getBaseUrl(url), header, log);
		} catch (Exception e) {
			log("SERVER", 0, "No client for " + v.safe() + ":" + e);
			return null;
		}
	}

	/**
	 * The client for a task's destination. When Common.System2 "replication" (Properties) names
	 * replica urls for the task (a Vector of url Strings under the task's name), the client
	 * writes to the url and to each replica (GenericClientMulti); otherwise it is getClient's.
	 */
	public static GenericClient getClientReplication(String url, String header, Vector log, String task_name) {
		Object replication = System2.get("replication");
		// Replicas are looked up by task name. A missing name, or a value that is not a non-empty
		// Vector, gives the plain client.
		Object replicas = replication instanceof Properties && task_name != null ? ((Properties) replication).get(task_name) : null;
		if (!(replicas instanceof Vector) || ((Vector) replicas).size() == 0)
			return getClient(url, header, log);
		try {
			return new GenericClientMulti(url, header, log, (Vector) replicas);
		} catch (Exception e) {
			log("SERVER", 0, "No replicating client for task " + task_name + ":" + e);
			return null;
		}
	}

	public static String getBaseUrl(String url) {
		return getBaseUrl(url, true);
	}

	/** protocol://[user:password@]host[:port]/ of a url; the port only when it is not the protocol's default. */
	public static String getBaseUrl(String url, boolean with_user) {
		VRL v = new VRL(url);
		String base = v.getProtocol() + "://";
		if (with_user && v.getUserInfo() != null)
			base += v.getUserInfo() + "@";
		base += v.getHost();
		// A port of 0 or less is left out, as is the protocol's default.
		if (v.getPort() > 0 && v.getPort() != VRL.defaultPort(v.getProtocol()))
			base += ":" + v.getPort();
		return base + "/";
	}

	/**
	 * The size of the file at url; for a file that ends in an encryption trailer
	 * (":::BRANEVIK#size", written by PgpTask), the size it had before encryption.
	 */
	public static long getFileSize(String url) {
		VRL v = new VRL(url);
		GenericClient c = getClient(url, "", null);
		try {
			c.login(v.getUsername(), v.getPassword(), "");
			long size = c.getLength(v.getPath());
			// Only the last 40 bytes are read. The trailer is 12 marker characters plus at most 19
			// digits, which is 31 bytes and fits.
			InputStream in = c.download(v.getPath(), Math.max(0, size - 40), -1, true);
			String tail = new String(in.readAllBytes(), "ISO-8859-1");
			in.close();
			int x = tail.lastIndexOf(":::BRANEVIK#");
			// The digits must run to the end of what was read, so the trailer counts only as the
			// file's last bytes. A 19-digit value above Long.MAX_VALUE throws, and the method
			// returns 0.
			if (x >= 0 && tail.substring(x + 12).matches("[0-9]{1,19}"))
				return Long.parseLong(tail.substring(x + 12));
			return size;
		} catch (Exception e) {
			log("SERVER", 1, e);
			return 0;
		} finally {
			try {
				c.logout();
			} catch (Exception e) {
			}
		}
	}

	// ---------------------------------------------------------------- previews (search)

	/**
	 * The preview image of an item, relative to previews_path ("/" + the item's path + "/p" +
	 * size + "/" + frame + ".jpg"); null when it does not exist.
	 */
	public static String getPreviewPath(String previews_path, String url, String size, int frame) {
		String path = new VRL(url).getPath();
		// The leading "/" is stripped and added back, so the result starts with exactly one. For
		// example, path "/a/b.jpg" with size "1" and frame 2 gives "/a/b.jpg/p1/2.jpg".
		String the_dir = "/" + (path.startsWith("/") ? path.substring(1) : path) + "/p" + size + "/" + frame + ".jpg";
		// previews_path must end with "/", because the relative path is appended without its "/".
		if (!new File_U(previews_path + the_dir.substring(1)).exists())
			return null;
		return the_dir;
	}

	/** The keyword index text kept beside an item's previews (index.txt in that folder), or "". */
	public static String getKeywordsContent(String dir) {
		// dir must end with a separator.
		File_U f = new File_U(dir + "index.txt");
		if (!f.exists())
			return "";
		try {
			return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF8");
		} catch (Exception e) {
			log("SERVER", 1, e);
			return "";
		}
	}

	// HTTP/S3/Glacier

	/**
	 * host[:port] of the cloud instance metadata service (EC2 credentials and region): the
	 * branevik.instance_metadata_address property, else the link-local address the clouds use.
	 */
	public static String instance_metadata_address() {
		return System.getProperty("branevik.instance_metadata_address", "169.254.169.254");
	}

	// ---------------------------------------------------------------- SFTP/FUSE

	/** Set once SFTPSynergyBC has set up the SSH library. */
	public static boolean synergy_bc_used = false;
	/** Set by a host that added the BouncyCastle provider bc_provider to the JVM; the SSH library then uses it too. */
	public static boolean global_added_bc = false;
	public static java.security.Provider bc_provider = null;

	// Job engine

	static final ThreadLocal<Boolean> inert_values = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/** True while the current thread fills a raw template (tasks.Task.beginRawTemplate): filled-in values are then pinned. */
	public static boolean inertValuesEnabled() {
		// The flag is per thread, so filling a template on one thread does not pin values on
		// another.
		return inert_values.get();
	}

	public static void setInertValuesEnabled(boolean enabled) {
		inert_values.set(enabled);
	}

	/** A value with its variable syntax pinned: "{", "}" and "%" become the private-use characters U+E000, U+E001 and U+E002. */
	public static String inertValue(String s) {
		if (s == null)
			return null;
		// Characters are swapped one for one, so lengths and positions stay the same.
		return s.replace('{', '\uE000').replace('}', '\uE001').replace('%', '\uE002');
	}

	// OAuth

	/** Access tokens the token services cached, by client, secret and refresh token or tenant. */
	public static Properties oauth_access_tokens = new Properties();
	/** The latest refresh token a provider rotated in, under the refresh token first configured. */
	public static Properties refresh_tokens = new Properties();
	/** Set by a host that runs as a DMZ instance: its outgoing requests go through the internal server. */
	public static boolean dmz_mode = false;

	/** Adds the BouncyCastle provider bc_provider to the JVM once (global_added_bc). */
	public static synchronized void configureBC() {
		if (bc_provider == null)
			bc_provider = new org.bouncycastle.jce.provider.BouncyCastleProvider();
		// The provider is added only when none of that name is registered, so repeated calls or a
		// host-added provider do not register it twice.
		if (java.security.Security.getProvider(bc_provider.getName()) == null)
			java.security.Security.addProvider(bc_provider);
		global_added_bc = true;
	}

	/** The refresh token grant against oauth_url (SecurityTokenService.oauth_renew_tokens). */
	public static Properties oauth_renew_tokens(String refresh_token, String client_id, String client_secret, String oauth_url, boolean debug) throws Exception {
		Properties config = new Properties();
		config.put("refresh_token", refresh_token);
		config.put("client_id", client_id);
		config.put("client_secret", client_secret);
		config.put("oauth_url", oauth_url);
		config.put("debug", "" + debug);
		return com.branevik.security.auth.SecurityTokenService.oauth_renew_tokens(config);
	}

	/**
	 * A client credentials token of Microsoft's login for the tenant (access_token, expires_in,
	 * token_start). scope goes into the form as given, so it is url-encoded already.
	 */
	public static Properties ms_client_credential_grant_token(String client_id, String client_secret, String tenant, String scope) throws Exception {
		return com.branevik.security.auth.SecurityTokenService.oauth_client_credential_grant_token("https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/token", client_id, client_secret, tenant, scope);
	}

	static final String[] text_functions = { "upper", "lower", "trim", "url_encode", "url_decode", "base64", "base64_decode" };

	/**
	 * Fills the text functions in s, innermost first: open + name + ":" + text + close, for
	 * example "{upper:{trim: a }}" gives "A". The names are upper, lower, trim, url_encode,
	 * url_decode, base64 and base64_decode (UTF-8). Other braces are left as they are. With
	 * url_encode_results each result is url-encoded as it goes in.
	 */
	public static String textFunctions(String s, String open, String close, boolean url_encode_results) throws Exception {
		if (s == null)
			return null;
		while (true) {
			int start = -1;
			String name = null;
			for (int x = 0; x < text_functions.length; x++) {
				// The rightmost opener of any name is the innermost call, because its text cannot
				// contain another opener.
				int i = s.lastIndexOf(open + text_functions[x] + ":");
				if (i > start) {
					start = i;
					name = text_functions[x];
				}
			}
			// The nearest close after the opener ends the call. No close leaves the opener and
			// everything after it unchanged.
			int end = start < 0 ? -1 : s.indexOf(close, start + open.length() + name.length() + 1);
			if (end < 0)
				return s;
			String text = s.substring(start + open.length() + name.length() + 1, end);
			String result = text;
			if (name.equals("upper"))
				result = text.toUpperCase();
			else if (name.equals("lower"))
				result = text.toLowerCase();
			else if (name.equals("trim"))
				result = text.trim();
			else if (name.equals("url_encode"))
				result = url_encode(text);
			else if (name.equals("url_decode"))
				result = url_decode(text);
			else if (name.equals("base64"))
				result = java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF8"));
			else if (name.equals("base64_decode"))
				result = new String(java.util.Base64.getDecoder().decode(text.trim()), "UTF8");
			// A result that spells an opener, for example url_decode giving "{upper:", is
			// evaluated on a later pass. With url_encode_results every level is encoded again, so
			// "{upper:{trim: a b}}" gives "A%2520B".
			s = s.substring(0, start) + (url_encode_results ? url_encode(result) : result) + s.substring(end + close.length());
		}
	}

	// File and command tasks

	/**
	 * A command or argument for Runtime.exec. On Windows a command line is parsed again (and by
	 * cmd.exe for scripts), so its special characters &|<>^ are escaped with ^; elsewhere the
	 * arguments reach the program as they are and nothing changes.
	 */
	public static String sanitizeDOSExec(String s) {
		if (s == null || !machine_is_windows())
			return s;
		// For example, "a&b" gives "a^&b", and "^" itself becomes "^^".
		return s.replaceAll("([&|<>^])", "^$1");
	}

	/** The connectionID of the job's first Find task (in the tasks list), or "" when it has none. */
	public static String getFirstFindInJobConnectionId(Properties settings) {
		Vector tasks = (Vector) settings.get("tasks");
		for (int x = 0; tasks != null && x < tasks.size(); x++) {
			// Each entry of tasks must be a Properties, or a ClassCastException is thrown.
			Properties task = (Properties) tasks.elementAt(x);
			if (task.getProperty("type", "").equalsIgnoreCase("Find"))
				return task.getProperty("connectionID", "");
		}
		return "";
	}

	// PGP

	/**
	 * The parameters of the first key in a PGP key file (public or secret, armoured or binary), as
	 * "key=value;" pairs: user_id, key_id (16 hex digits), fingerprint, algorithm, key_size, created,
	 * expires ("never" or a date), private (true for a secret key file), revoked.
	 */
	public static String getPgpKeyInfo(String path) throws Exception {
		org.bouncycastle.openpgp.PGPPublicKey key = null;
		boolean secret = false;
		// The decoder stream accepts both armoured and binary keys, so both file kinds read alike.
		try (InputStream in = org.bouncycastle.openpgp.PGPUtil.getDecoderStream(new java.io.FileInputStream(new File_S(path)))) {
			Object o = new org.bouncycastle.openpgp.bc.BcPGPObjectFactory(in).nextObject();
			if (o instanceof org.bouncycastle.openpgp.PGPPublicKeyRing)
				key = ((org.bouncycastle.openpgp.PGPPublicKeyRing) o).getPublicKey();
			else if (o instanceof org.bouncycastle.openpgp.PGPSecretKeyRing) {
				key = ((org.bouncycastle.openpgp.PGPSecretKeyRing) o).getPublicKey();
				secret = true;
			} else
				throw new Exception("No PGP key in " + path);
		}
		java.util.Iterator ids = key.getUserIDs();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The array is indexed by the OpenPGP public-key algorithm number. Empty entries and
		// numbers past the end print as the number.
		String[] algorithms = { "", "RSA", "RSA", "RSA", "", "", "", "", "", "", "", "", "", "", "", "", "ElGamal", "DSA", "ECDH", "ECDSA", "ElGamal", "", "EdDSA", "", "", "X25519", "X448", "Ed25519", "Ed448" };
		StringBuffer sb = new StringBuffer();
		// Only the first user id is reported.
		sb.append("user_id=").append(ids.hasNext() ? ids.next() : "").append(";");
		// The key id always has 16 digits with leading zeros, and a negative long prints in its
		// two's-complement form.
		sb.append("key_id=").append(String.format("%016X", key.getKeyID())).append(";");
		sb.append("fingerprint=").append(org.bouncycastle.util.encoders.Hex.toHexString(key.getFingerprint()).toUpperCase()).append(";");
		sb.append("algorithm=").append(key.getAlgorithm() < algorithms.length && !algorithms[key.getAlgorithm()].equals("") ? algorithms[key.getAlgorithm()] : "" + key.getAlgorithm()).append(";");
		sb.append("key_size=").append(key.getBitStrength()).append(";");
		sb.append("created=").append(sdf.format(key.getCreationTime())).append(";");
		// Validity 0 means the key never expires; the seconds are a long, so multiplying by 1000
		// does not overflow.
		sb.append("expires=").append(key.getValidSeconds() > 0 ? sdf.format(new Date(key.getCreationTime().getTime() + key.getValidSeconds() * 1000)) : "never").append(";");
		sb.append("private=").append(secret).append(";");
		sb.append("revoked=").append(key.hasRevocation()).append(";");
		return sb.toString();
	}

	// Mail

	/**
	 * Sends one message through the SMTP server smtp_server ("host[:port]", port 25 when none is
	 * given) and returns "SUCCESS" or the error text. server_ip is the calling server's own address
	 * (the SMTP session does not need it). to, cc and bcc hold addresses separated by "," or ";".
	 * smtp_user logs in when it is not empty. smtp_ssl speaks TLS from the start on port 465, and
	 * requires STARTTLS on any other port; the server's certificate and name are checked. The body
	 * goes as HTML or plain text (UTF-8). files (null entries are skipped) and remoteFiles
	 * (Properties with "vrl", a VRL, and "prefs", the client's settings, downloaded through their
	 * client) are attached under their names, base64-encoded so their bytes arrive unchanged. fileMimeTypes lines "type ext" name the content type
	 * of a file by its extension; other files get the type their name suggests.
	 */
	public static String send_mail(String server_ip, String to_user, String cc_user, String bcc_user, String from_user, String reply_to_user, String subject, String body, String smtp_server, String smtp_user, String smtp_pass, boolean smtp_ssl, boolean html, File_B[] files, Vector fileMimeTypes, Vector remoteFiles) {
		try {
			String host = smtp_server.trim();
			int port = 25;
			// A ":" at position 0 is not taken as a port separator. A port that is not a number
			// makes the method return the "ERROR:" text.
			if (host.lastIndexOf(":") > 0) {
				port = Integer.parseInt(host.substring(host.lastIndexOf(":") + 1).trim());
				host = host.substring(0, host.lastIndexOf(":")).trim();
			}
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", "" + port);
			// smtp_user must not be null; "" means sending without a login.
			props.put("mail.smtp.auth", "" + !smtp_user.equals(""));
			if (smtp_ssl) {
				// Port 465 starts TLS at once. On other ports STARTTLS is required, so the send
				// fails rather than going out in plain text.
				props.put(port == 465 ? "mail.smtp.ssl.enable" : "mail.smtp.starttls.required", "true");
				props.put("mail.smtp.starttls.enable", "" + (port != 465));
				props.put("mail.smtp.ssl.checkserveridentity", "true");
				// The mail property takes protocols separated by spaces, while DEFAULT_TLS_VERSION
				// separates them with commas.
				props.put("mail.smtp.ssl.protocols", DEFAULT_TLS_VERSION.replace(',', ' '));
			}
			jakarta.mail.Session session = jakarta.mail.Session.getInstance(props);
			jakarta.mail.internet.MimeMessage m = new jakarta.mail.internet.MimeMessage(session);
			m.setFrom(new jakarta.mail.internet.InternetAddress(from_user));
			if (reply_to_user != null && !reply_to_user.trim().equals(""))
				m.setReplyTo(jakarta.mail.internet.InternetAddress.parse(reply_to_user.replace(';', ',')));
			String[] recipients = { to_user, cc_user, bcc_user };
			jakarta.mail.Message.RecipientType[] types = { jakarta.mail.Message.RecipientType.TO, jakarta.mail.Message.RecipientType.CC, jakarta.mail.Message.RecipientType.BCC };
			for (int x = 0; x < recipients.length; x++)
				if (recipients[x] != null && !recipients[x].trim().equals(""))
					m.setRecipients(types[x], jakarta.mail.internet.InternetAddress.parse(recipients[x].replace(';', ',')));
			m.setSubject(subject, "UTF-8");
			m.setSentDate(new Date());
			jakarta.mail.internet.MimeMultipart parts = new jakarta.mail.internet.MimeMultipart();
			jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
			if (html)
				text.setContent(body, "text/html; charset=UTF-8");
			else
				text.setText(body, "UTF-8");
			parts.addBodyPart(text);
			for (int x = 0; files != null && x < files.length; x++) {
				if (files[x] == null)
					continue;
				String type = null;
				String ext = files[x].getName().indexOf(".") >= 0 ? files[x].getName().substring(files[x].getName().lastIndexOf(".") + 1) : "";
				// An extension matches a line that ends in " " plus that extension, ignoring case.
				// The last matching line wins, and a file without an extension matches lines that
				// end in a space.
				for (int xx = 0; fileMimeTypes != null && xx < fileMimeTypes.size(); xx++)
					if (fileMimeTypes.elementAt(xx).toString().toLowerCase().endsWith(" " + ext.toLowerCase()))
						type = fileMimeTypes.elementAt(xx).toString().substring(0, fileMimeTypes.elementAt(xx).toString().lastIndexOf(" "));
				jakarta.mail.internet.MimeBodyPart part = new jakarta.mail.internet.MimeBodyPart();
				// A null type lets attachFile take the type from the file name.
				part.attachFile(files[x], type, "base64");
				parts.addBodyPart(part);
			}
			for (int x = 0; remoteFiles != null && x < remoteFiles.size(); x++) {
				Properties p = (Properties) remoteFiles.elementAt(x);
				VRL vrl = (VRL) p.get("vrl");
				GenericClient c = getClient(getBaseUrl(vrl.toString()), "QualaLor7", new Vector());
				byte[] b = null;
				try {
					c.setConfigObj((Properties) p.get("prefs"));
					// S3 clients log in with the folder part of the path; the other clients log in
					// with "".
					c.login(vrl.getUsername(), vrl.getPassword(), c instanceof S3CrushClient ? all_but_last(vrl.getPath()) : "");
					InputStream in = c.download(vrl.getPath(), 0, -1, true);
					b = in.readAllBytes();
					in.close();
				} finally {
					c.logout();
				}
				jakarta.mail.internet.MimeBodyPart part = new jakarta.mail.internet.MimeBodyPart();
				part.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(b, jakarta.activation.FileTypeMap.getDefaultFileTypeMap().getContentType(vrl.getName()))));
				part.setFileName(vrl.getName());
				part.setHeader("Content-Transfer-Encoding", "base64");
				parts.addBodyPart(part);
			}
			// With no attachments the message is a single part, not a multipart.
			if (parts.getCount() > 1)
				m.setContent(parts);
			else if (html)
				m.setContent(body, "text/html; charset=UTF-8");
			else
				m.setText(body, "UTF-8");
			if (smtp_user.equals(""))
				jakarta.mail.Transport.send(m);
			else
				jakarta.mail.Transport.send(m, smtp_user, smtp_pass);
			return "SUCCESS";
		} catch (Exception e) {
			log("SERVER", 1, e);
			return "ERROR:" + e;
		}
	}

	// Messaging

	/**
	 * A TLS context. keystore is a key store file with its passwords, used when use_keystore is
	 * set ("builtin" names the server's own, which is not here); truststore is a trust store file,
	 * or "builtin" for the JVM's default trust. acceptAnyCert trusts any server certificate.
	 */
	public static javax.net.ssl.SSLContext getSSLContext(String keystore, String truststore, String keystore_pass, String key_pass, String protocol, boolean use_keystore, boolean acceptAnyCert) throws Exception {
		javax.net.ssl.KeyManager[] key_managers = null;
		if (use_keystore) {
			java.security.KeyStore ks = loadKeyStore(keystore, keystore_pass);
			javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
			// An empty key_pass falls back to keystore_pass.
			kmf.init(ks, (key_pass == null || key_pass.equals("") ? (keystore_pass == null ? "" : keystore_pass) : key_pass).toCharArray());
			key_managers = kmf.getKeyManagers();
		}
		javax.net.ssl.TrustManager[] trust_managers = null;
		if (acceptAnyCert) {
			trust_managers = new javax.net.ssl.TrustManager[] { new TrustManagerCustom() };
		} else if (truststore != null && !truststore.equals("") && !truststore.equals("builtin")) {
			javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			// The trust store is loaded without a password, so its integrity is not checked;
			// certificates are still read.
			tmf.init(loadKeyStore(truststore, null));
			trust_managers = tmf.getTrustManagers();
		}
		javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance(protocol);
		ctx.init(key_managers, trust_managers, null);
		return ctx;
	}

	static java.security.KeyStore loadKeyStore(String path, String pass) throws Exception {
		if (path == null || path.equals("builtin"))
			throw new Exception("Error: the server's built-in key store is not available here; give a key store file.");
		java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
		try (InputStream in = new java.io.FileInputStream(path)) {
			ks.load(in, pass == null ? null : pass.toCharArray());
		}
		return ks;
	}

	/** Takes the comma separated cipher suites in disabled off the socket's (or server socket's) enabled ones. */
	public static void setEnabledCiphers(String disabled, SSLSocket sock, javax.net.ssl.SSLServerSocket server_sock) {
		if (disabled == null || disabled.trim().equals(""))
			return;
		// One of sock and server_sock must be non-null.
		String[] enabled = sock != null ? sock.getEnabledCipherSuites() : server_sock.getEnabledCipherSuites();
		Vector keep = new Vector();
		for (int x = 0; x < enabled.length; x++)
			if (("," + disabled.toUpperCase().replace(" ", "") + ",").indexOf("," + enabled[x].toUpperCase() + ",") < 0)
				keep.addElement(enabled[x]);
		String[] v = (String[]) keep.toArray(new String[0]);
		if (sock != null)
			sock.setEnabledCipherSuites(v);
		else
			server_sock.setEnabledCipherSuites(v);
	}

	// AS2

	/** The running Java's feature version (17, 21, 25 ...). */
	public static int javaFeatureVersion() {
		return Runtime.version().feature();
	}

	public static Socket getSocket(String protocol, VRL vrl, String use_dmz, String auth) throws java.io.IOException {
		return getSocket(protocol, vrl, use_dmz, auth, 0);
	}

	/**
	 * A plain socket connected to the url's host and port. A use_dmz other than false/no/null/""
	 * names a DMZ instance to go through; this host has none, so that fails. An
	 * http://[user:pass@]proxy:port value (StompClient's proxy route) goes through that proxy with
	 * CONNECT.
	 */
	public static Socket getSocket(String protocol, VRL vrl, String use_dmz, String auth, int timeout) throws java.io.IOException {
		String dmz = use_dmz == null ? "" : use_dmz.trim();
		boolean proxy = dmz.toLowerCase().startsWith("http://");
		// "false", "no", "null" and "" all mean a direct connection.
		if (!(dmz.equals("") || dmz.equalsIgnoreCase("false") || dmz.equalsIgnoreCase("no") || dmz.equalsIgnoreCase("null") || proxy))
			throw new java.io.IOException("no DMZ instance " + dmz + " to connect through");
		VRL to = proxy ? new VRL(dmz) : vrl;
		Socket s = new Socket();
		try {
			// A timeout of 0 waits without limit.
			s.connect(new java.net.InetSocketAddress(to.getHost(), to.getPort()), timeout);
			if (proxy)
				proxyConnect(s, vrl.getHost() + ":" + vrl.getPort(), to);
		} catch (java.io.IOException e) {
			// The socket is closed on any failure before the exception is rethrown.
			s.close();
			throw e;
		}
		return s;
	}

	/** Asks the HTTP proxy on sock for a tunnel to target (host:port). */
	static void proxyConnect(Socket sock, String target) throws java.io.IOException {
		proxyConnect(sock, target, null);
	}

	/** As above, logging in to the proxy (Basic) when its url names a user. */
	private static void proxyConnect(Socket sock, String target, VRL proxy) throws java.io.IOException {
		String user = proxy == null ? null : VRL.vrlDecode(proxy.getUsername());
		// The proxy's user and password are vrl-decoded before they go into the Basic header.
		String auth = user == null || user.equals("") ? "" : "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + (proxy.getPassword() == null ? "" : VRL.vrlDecode(proxy.getPassword()))).getBytes("UTF8")) + "\r\n";
		OutputStream out = sock.getOutputStream();
		out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n" + auth + "\r\n").getBytes("UTF8"));
		out.flush();
		InputStream in = sock.getInputStream();
		String status = "";
		String line = "";
		// The proxy's answer is read a byte at a time, so nothing after its blank line is taken from the tunnel.
		for (int b = in.read(); b >= 0; b = in.read()) {
			if (b != '\n') {
				line += (char) b;
				continue;
			}
			// The first line is the status. Header lines after it are skipped up to the blank
			// line.
			if (status.equals(""))
				status = line.trim();
			else if (line.trim().equals(""))
				break;
			line = "";
		}
		// Only 200 opens the tunnel; "HTTP/1.1 200 Connection established" passes. A stream that
		// ends early is judged on the status it gave.
		if (status.split(" ").length < 2 || !status.split(" ")[1].equals("200"))
			throw new java.io.IOException("the proxy refused the tunnel to " + target + ": " + status);
	}

	/**
	 * TLS over a connected socket (client mode, not yet handshaked): the client key from the
	 * keystore at ks_path (JKS, or PKCS12 for .pfx/.p12) when one is named, any server
	 * certificate trusted only with accept_any.
	 */
	public static SSLSocket getSSLSocket(String ks_path, String ks_pass, String key_pass, boolean accept_any, Socket sock, String host, int port) throws java.io.IOException {
		try {
			return sslSocket(ks_path, ks_pass, key_pass, accept_any, sock, host, port);
		} catch (java.io.IOException e) {
			// IOExceptions pass through unchanged, while other setup failures are wrapped, so
			// callers catch a single type.
			throw e;
		} catch (Exception e) {
			throw new java.io.IOException("TLS setup failed: " + e, e);
		}
	}

	static SSLSocket sslSocket(String ks_path, String ks_pass, String key_pass, boolean accept_any, Socket sock, String host, int port) throws Exception {
		javax.net.ssl.KeyManager[] km = null;
		if (ks_path != null && !ks_path.equals("")) {
			// The file extension alone decides between PKCS12 and JKS.
			java.security.KeyStore ks = java.security.KeyStore.getInstance(ks_path.toLowerCase().endsWith(".pfx") || ks_path.toLowerCase().endsWith(".p12") ? "PKCS12" : "JKS");
			try (InputStream in = new java.io.FileInputStream(new File_S(ks_path))) {
				ks.load(in, (ks_pass == null ? "" : ks_pass).toCharArray());
			}
			javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
			// A null key_pass becomes "" here, with no fallback to ks_pass, unlike getSSLContext.
			kmf.init(ks, (key_pass == null ? "" : key_pass).toCharArray());
			km = kmf.getKeyManagers();
		}
		javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
		ctx.init(km, accept_any ? new javax.net.ssl.TrustManager[] { new TrustManagerCustom() } : null, null);
		// autoClose is true, so closing the TLS socket also closes sock.
		SSLSocket ss = (SSLSocket) ctx.getSocketFactory().createSocket(sock, host, port, true);
		if (!accept_any) {
			javax.net.ssl.SSLParameters params = ss.getSSLParameters();
			// The server's certificate must name host, so host must be the name the server
			// presents, not only an address that reaches it.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ss.setSSLParameters(params);
		}
		// The property is read each time, so a changed value applies to the next socket.
		configureSSLTLSSocket(ss, System.getProperty("branevik.tls_version_client", DEFAULT_TLS_VERSION));
		ss.setUseClientMode(true);
		return ss;
	}

	// Server test program

	/** The host's encryption password; the server sets its own. Nothing here sets or decodes it. */
	public static char[] encryption_password = new char[0];

	/** Copies a file; without overwrite an existing target is kept. */
	public static void copy(String from, String to, boolean overwrite) throws Exception {
		File t = new File_U(to);
		if (t.exists() && !overwrite)
			return;
		copyStreams(new java.io.FileInputStream(new File_U(from)), new FileOutputStream(t), true, true);
	}

	/**
	 * The digest of salt + s + salt2 under the MessageDigest algorithm named ("SHA" is SHA-1):
	 * base64 text, else hex (upper case with upper).
	 */
	public static String getHash(String s, boolean base64, String algorithm, String salt, String salt2, boolean upper) throws Exception {
		byte[] d = MessageDigest.getInstance(algorithm).digest((salt + s + salt2).getBytes("UTF8"));
		if (base64)
			return Base64.encodeBytes(d);
		// BigInteger drops leading zero bytes, and the fixed width puts them back: a SHA-256
		// digest of 32 bytes always gives 64 digits.
		String hex = String.format("%0" + (d.length * 2) + "x", new java.math.BigInteger(1, d));
		return upper ? hex.toUpperCase() : hex;
	}

	/** A parser of XML text into jdom 1 documents. */
	public static org.jdom.input.SAXBuilder getSaxBuilder() {
		return new org.jdom.input.SAXBuilder();
	}

	/** Deletes path and everything under it; with keep_base the folder itself stays, emptied. */
	public static void recurseDelete_U(String path, boolean keep_base) {
		File f = new File_U(path);
		// listFiles returns null when path is not a folder or cannot be read, and the loop then
		// does nothing.
		File[] list = f.listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			// A link to a folder is deleted as a link and not followed, so nothing outside path is
			// removed.
			if (list[x].isDirectory() && !java.nio.file.Files.isSymbolicLink(list[x].toPath()))
				recurseDelete_U(list[x].getPath(), false);
			else
				list[x].delete();
		}
		// File.delete fails without an exception when the folder is not empty, for example when a
		// file inside could not be deleted.
		if (!keep_base)
			f.delete();
	}
}
