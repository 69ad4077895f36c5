package com.branevik.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * The clients' own HTTP(S) connection, one request per connection (HTTP/1.1, "Connection: close").
 *
 * Any method goes on the wire as given (GET, POST, PUT, PATCH, DELETE, HEAD ...). A body whose
 * length was set with setLength is streamed as it is written; otherwise it is held until the
 * response is asked for and sent with its length. The response of any status, 4xx and 5xx
 * included, is read by getInputStream; a chunked one through UnChunkInputStream.
 *
 * Settings (openConnection's config): timeout (ms, connect and read), acceptAnyCert ("true"
 * accepts any server certificate and host name), http_log (a Vector that gets the request and
 * status lines) and http_log_header (the text those lines start with). The TLS versions come
 * from the branevik.tls_version_client property, else Common.DEFAULT_TLS_VERSION.
 */
public class URLConnection {
	VRL url = null;
	Properties config = null;
	String method = "GET";
	Properties request_props = new Properties();
	boolean remove_double_encoding = false;
	Date date = null;

	boolean do_output = false;
	boolean do_input = true;
	boolean use_caches = false;
	boolean allow_pool = true;
	long length = -1;
	int read_timeout = -1;

	Socket sock = null;
	OutputStream body_out = null;
	ByteArrayOutputStream held_body = null;
	boolean response_read = false;
	int response_code = -1;
	String response_message = "";
	/** Response headers by lower case name; a repeated header keeps its last value. */
	Properties response_headers = new Properties();
	InputStream response_in = null;

	URLConnection(VRL url, Properties config) {
		this.url = url;
		this.config = config == null ? new Properties() : config;
	}

	public static URLConnection openConnection(VRL url, Properties config) {
		return new URLConnection(url, config);
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String consumeResponse(InputStream in) throws IOException {
		return Common.consumeResponse(in);
	}

	public VRL getURL() {
		return url;
	}

	public Properties getConfig() {
		return config;
	}

	/** The Date header of the response; null before one arrived. */
	public Date getDate() {
		return date;
	}

	public void setRequestMethod(String method) {
		this.method = method;
	}

	public String getRequestMethod() {
		return method;
	}

	/** Sets a request header; a null value removes it. */
	public void setRequestProperty(String key, String value) {
		if (value == null)
			request_props.remove(key);
		else
			request_props.put(key, value);
	}

	public Properties getRequestProps() {
		return request_props;
	}

	public void setRemoveDoubleEncoding(boolean remove_double_encoding) {
		this.remove_double_encoding = remove_double_encoding;
	}

	public boolean getRemoveDoubleEncoding() {
		return remove_double_encoding;
	}

	/** Turns a percent sign encoded twice back into one: "%2520" gives "%20". */
	public static String remove_double_encoding_of_special_chars(String s) {
		// Only "%25" followed by two hex digits is changed. "%25zz" stays as it is.
		return s.replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
	}

	public void setDoOutput(boolean do_output) {
		this.do_output = do_output;
	}

	public void setDoInput(boolean do_input) {
		this.do_input = do_input;
	}

	/** Nothing is cached; the choice is kept for the callers that set it. */
	public void setUseCaches(boolean use_caches) {
		this.use_caches = use_caches;
	}

	/** Connections are not pooled (each request closes its connection); the choice is kept for the callers that set it. */
	public void setAllowPool(boolean allow_pool) {
		this.allow_pool = allow_pool;
	}

	/** The length of the body to come: the body is then streamed as it is written. */
	public void setLength(long length) {
		this.length = length;
	}

	public void setReadTimeout(int ms) {
		this.read_timeout = ms;
	}

	/** The Content-Type of the request (the job's headers choose a multipart upload by it), "" when none is set. */
	public String getContentType() {
		// Properties keys are case-sensitive, so the header name is matched ignoring case.
		for (Enumeration e = request_props.keys(); e.hasMoreElements();) {
			String key = "" + e.nextElement();
			if (key.equalsIgnoreCase("Content-Type"))
				return request_props.getProperty(key);
		}
		return "";
	}

	/** The stream the request body is written to. */
	public OutputStream getOutputStream() throws IOException {
		// Repeated calls return the same stream. With a length set, the first call connects and
		// sends the headers at once.
		if (body_out != null)
			return body_out;
		do_output = true;
		if (length >= 0) {
			sendHeaders(length);
			body_out = new FilterOutputStream(sock.getOutputStream()) {
				// Passes whole arrays on, since FilterOutputStream would otherwise write one byte
				// at a time.
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				// Only flushes: the socket must stay open to read the response.
				public void close() throws IOException {
					flush();
				}
			};
		} else {
			// The held body is sent by readResponse, with its exact Content-Length.
			held_body = new ByteArrayOutputStream();
			body_out = held_body;
		}
		return body_out;
	}

	public int getResponseCode() throws IOException {
		readResponse();
		return response_code;
	}

	public String getResponseMessage() throws IOException {
		readResponse();
		return response_message;
	}

	/** A response header (any case of the name), null when the response has none. */
	public String getHeaderField(String name) throws IOException {
		readResponse();
		return response_headers.getProperty(name.toLowerCase(Locale.ROOT));
	}

	/** The response body, whatever the status: on 4xx and 5xx it is the error the server sent. */
	public InputStream getInputStream() throws IOException {
		readResponse();
		return response_in;
	}

	public void disconnect() throws IOException {
		Socket s = sock;
		// Cleared first, so a second call does nothing.
		sock = null;
		if (s != null)
			s.close();
	}

	void log(String s) {
		Object log = config.get("http_log");
		if (log instanceof Vector)
			((Vector) log).addElement(config.getProperty("http_log_header", "") + s);
	}

	/** The request path as it goes on the wire, encoded as AWSSignature.requestTarget signs it. */
	String target() {
		// The characters left unencoded must match AWSSignature.requestTarget, or a signed request
		// no longer matches its signature.
		String target = Common.url_encode(url.getPath(), "/.#@&?!\\=+~");
		if (remove_double_encoding)
			target = remove_double_encoding_of_special_chars(target);
		// An empty path gives "/".
		return target.startsWith("/") ? target : "/" + target;
	}

	void connect() throws IOException {
		// 0 means no limit, for the connect and, unless setReadTimeout was used, for reads.
		int timeout = Integer.parseInt(config.getProperty("timeout", "0").trim());
		Socket s = new Socket();
		s.connect(new InetSocketAddress(url.getHost(), url.getPort()), timeout);
		// read_timeout -1 means unset. An explicit 0 means no read limit.
		s.setSoTimeout(read_timeout >= 0 ? read_timeout : timeout);
		if (url.getProtocol().equalsIgnoreCase("https")) {
			boolean accept_any = config.getProperty("acceptAnyCert", "false").equalsIgnoreCase("true");
			try {
				SSLContext ctx = SSLContext.getDefault();
				if (accept_any) {
					ctx = SSLContext.getInstance("TLS");
					ctx.init(null, new TrustManager[] { new TrustManagerCustom() }, null);
				}
				// autoClose is true, so closing the TLS socket closes the plain one too.
				SSLSocket ss = (SSLSocket) ctx.getSocketFactory().createSocket(s, url.getHost(), url.getPort(), true);
				// The host name is checked against the certificate only when acceptAnyCert is off.
				if (!accept_any) {
					SSLParameters p = ss.getSSLParameters();
					p.setEndpointIdentificationAlgorithm("HTTPS");
					ss.setSSLParameters(p);
				}
				Common.configureSSLTLSSocket(ss, System.getProperty("branevik.tls_version_client", Common.DEFAULT_TLS_VERSION));
				ss.startHandshake();
				s = ss;
			} catch (IOException e) {
				// The plain socket is closed on any handshake failure. Non-IO errors are wrapped
				// in an IOException.
				s.close();
				throw e;
			} catch (Exception e) {
				s.close();
				throw new IOException(e);
			}
		}
		sock = s;
	}

	/** Connects and sends the request line and headers; body_length -1 sends no Content-Length. */
	void sendHeaders(long body_length) throws IOException {
		connect();
		StringBuilder sb = new StringBuilder();
		// The method is trimmed and upper-cased: " post" goes as "POST".
		sb.append(method.trim().toUpperCase(Locale.ROOT)).append(' ').append(target()).append(" HTTP/1.1\r\n");
		log(sb.toString().trim() + " " + url.getHost() + ":" + url.getPort());
		boolean host = false;
		for (Enumeration e = request_props.keys(); e.hasMoreElements();) {
			String key = "" + e.nextElement();
			// The caller's Content-Length and Connection are dropped, because they are always
			// written below from body_length and as "close".
			if (key.equalsIgnoreCase("Content-Length") || key.equalsIgnoreCase("Connection"))
				continue;
			host |= key.equalsIgnoreCase("Host");
			sb.append(key).append(": ").append(request_props.getProperty(key)).append("\r\n");
		}
		if (!host)
			sb.append("Host: ").append(url.getHost()).append(url.getPort() == VRL.defaultPort(url.getProtocol()) ? "" : ":" + url.getPort()).append("\r\n");
		if (body_length >= 0)
			sb.append("Content-Length: ").append(body_length).append("\r\n");
		sb.append("Connection: close\r\n\r\n");
		sock.getOutputStream().write(sb.toString().getBytes("UTF8"));
	}

	/** Sends what is left of the request and reads the status line and headers, once. */
	void readResponse() throws IOException {
		if (response_read)
			return;
		response_read = true;
		// No socket yet means the body was not streamed. It is either held, or there is none.
		if (sock == null) {
			byte[] body = held_body == null ? null : held_body.toByteArray();
			String m = method.toUpperCase(Locale.ROOT);
			// POST, PUT or PATCH with output on send "Content-Length: 0" even with nothing
			// written. A held body is sent with any method.
			boolean with_body = body != null || (do_output && (m.equals("POST") || m.equals("PUT") || m.equals("PATCH")));
			sendHeaders(with_body ? (body == null ? 0 : body.length) : -1);
			if (body != null)
				sock.getOutputStream().write(body);
		}
		// Pushes out the end of a streamed body.
		sock.getOutputStream().flush();
		BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
		String status;
		// Interim 1xx responses such as 100 Continue are skipped. Their headers are discarded and
		// the next status line is read.
		do {
			status = readLine(in);
			response_headers.clear();
			set_cookies.clear();
			for (String line = readLine(in); !line.equals(""); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0)
					response_headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				// Unlike other headers, every Set-Cookie is kept, in order.
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Set-Cookie"))
					set_cookies.addElement(line.substring(colon + 1).trim());
			}
		} while (status.matches("HTTP/\\S+ 1\\d\\d\\b.*"));
		String[] parts = status.split(" ", 3);
		if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
			throw new IOException("Not an HTTP response:" + status);
		response_code = Integer.parseInt(parts[1].trim());
		response_message = parts.length > 2 ? parts[2].trim() : "";
		log(status);
		try {
			// Locale.US lets English day and month names parse whatever the default locale. An
			// unparsable date gives null.
			SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			date = response_headers.containsKey("date") ? rfc1123.parse(response_headers.getProperty("date")) : null;
		} catch (Exception e) {
			date = null;
		}
		UnChunkInputStream body = new UnChunkInputStream(in);
		body.setChunked(response_headers.getProperty("transfer-encoding", "").toLowerCase(Locale.ROOT).indexOf("chunked") >= 0);
		final long[] left = { -1 };
		// These responses have no body, so reads end at once instead of waiting for the server to
		// close.
		if (method.equalsIgnoreCase("HEAD") || response_code == 204 || response_code == 304)
			left[0] = 0;
		else if (!body.isChunked() && response_headers.containsKey("content-length"))
			left[0] = Long.parseLong(response_headers.getProperty("content-length").trim());
		response_in = new FilterInputStream(body) {
			public int read() throws IOException {
				byte[] b = new byte[1];
				// The 0xFF mask makes a byte 0xFF return 255, not -1 (end of stream).
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (left[0] == 0)
					return -1;
				// Never reads past Content-Length: with 10 bytes left, a read of 8192 asks for 10.
				int n = in.read(b, off, left[0] > 0 ? (int) Math.min(len, left[0]) : len);
				if (n > 0 && left[0] > 0)
					left[0] -= n;
				return n;
			}
		};
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// CR is dropped and LF ends the line. End of stream returns a partial line, and throws
		// only when no byte was read.
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (line.size() == 0)
					throw new IOException("The server closed the connection without a response.");
				break;
			}
			if (c != '\r')
				line.write(c);
		}
		return new String(line.toByteArray(), "UTF8");
	}

	// Server test program

	/** Every Set-Cookie header of the response, in order. */
	Vector set_cookies = new Vector();

	/** The value of the named cookie the response sets, null when it sets none of that name. */
	public String getCookie(String name) throws IOException {
		readResponse();
		for (int x = 0; x < set_cookies.size(); x++) {
			// Only the "name=value" before the first ";" counts. The first cookie with a matching
			// name wins.
			String cookie = ("" + set_cookies.elementAt(x)).split(";")[0];
			int eq = cookie.indexOf('=');
			if (eq > 0 && cookie.substring(0, eq).trim().equals(name))
				return cookie.substring(eq + 1).trim();
		}
		return null;
	}
}
