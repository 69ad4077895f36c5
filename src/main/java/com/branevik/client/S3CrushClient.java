package com.branevik.client;

import com.branevik.job.utils.AWSSignature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The client for s3://access_key:secret_key@host[:port]/bucket/key urls: Amazon S3 or any
 * S3-compatible store, over HTTPS with path-style requests signed with AWS Signature Version 4.
 *
 * The first path segment is the bucket and the rest the object key; a folder is a key prefix
 * ending in "/" (makedir writes an empty "folder/" object). "/" lists the buckets. The region
 * is read off the host (us-east-1 when it names none). Callers log in with the folder of the
 * path they work on as the client id; with ignore_login_errors set, a failing login is only logged.
 *
 * getEC2Credentials and getEC2Region ask the instance metadata service (IMDSv2) at
 * Common.instance_metadata_address().
 *
 * A task's settings may set acceptAnyCert (through setupConfig) for a server with a certificate of its own.
 */
public class S3CrushClient extends GenericClient {

	/** The SHA-256 of an empty body. */
	static final String EMPTY = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

	public S3CrushClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "s3");
		fields = new String[] { "username", "password", "clientid", "acceptAnyCert" };
	}

	public String login2(String username, String password, String clientid) throws Exception {
		super.login2(VRL.vrlDecode(username), VRL.vrlDecode(password), clientid);
		try {
			String bucket = clientid == null ? "" : bucket(clientid);
			URLConnection urlc = request(bucket.equals("") ? "GET" : "HEAD", bucket.equals("") ? "/" : "/" + bucket, null, EMPTY);
			int code = urlc.getResponseCode();
			String body = URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
			// A bucket that does not exist yet is no login failure: makedirs may create it.
			if (code == 401 || code == 403 || (code != 404 && code >= 300))
				throw new IOException("S3 login failed:" + code + " " + urlc.getResponseMessage() + " " + body);
		} catch (Exception e) {
			if (!getConfig("ignore_login_errors", "false").equals("true"))
				throw e;
			log(e);
		}
		return "";
	}

	/** The bucket of a path: its first segment. */
	static String bucket(String path) {
		String[] parts = path.split("/");
		for (int x = 0; x < parts.length; x++)
			if (!parts[x].equals(""))
				return parts[x];
		return "";
	}

	/** The key of a path: everything after the bucket. */
	static String key(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		return p.indexOf('/') < 0 ? "" : p.substring(p.indexOf('/') + 1);
	}

	/**
	 * A signed request for path (unencoded "/bucket/key") with an encoded query, whose body has
	 * the SHA-256 payload_hash (hex).
	 */
	URLConnection request(String method, String path, String query, String payload_hash) throws Exception {
		VRL v = new VRL(url);
		String host = v.getHost() + (v.getPort() == 443 ? "" : ":" + v.getPort());
		URLConnection urlc = URLConnection.openConnection(new VRL("https://" + host + Common.url_encode(path, "/~") + (query == null ? "" : "?" + query)), config);
		// The path and query are encoded here as S3 signs them; the connection keeps them so.
		urlc.setRemoveDoubleEncoding(true);
		urlc.setRequestMethod(method);
		sign(urlc, host, getConfig("username", ""), getConfig("password", ""), "s3", payload_hash);
		return urlc;
	}

	/**
	 * Signs a request with AWS Signature Version 4 for service, in the region the host names
	 * (us-east-1 when it names none); host is the Host header (host[:port]).
	 */
	static void sign(URLConnection urlc, String host, String access_key, String secret_key, String service, String payload_hash) throws Exception {
		Date date = new Date();
		urlc.setRequestProperty("Host", host);
		urlc.setRequestProperty("x-amz-content-sha256", payload_hash);
		urlc.setRequestProperty("x-amz-date", AWSSignature.amzDate(date));
		String region = AWSSignature.regionFromHost(host);
		urlc.setRequestProperty("Authorization", AWSSignature.authorization(urlc.getRequestMethod(), AWSSignature.requestTarget(urlc), urlc.getRequestProps(), payload_hash, date, access_key, secret_key, region.equals("") ? "us-east-1" : region, service, null));
	}

	/** Sends a request with no body and returns its response text; any status but the accepted ones throws it. */
	String call(String method, String path, String query, int... accepted) throws Exception {
		URLConnection urlc = request(method, path, query, EMPTY);
		try {
			int code = urlc.getResponseCode();
			String body = URLConnection.consumeResponse(urlc.getInputStream());
			for (int x = 0; x < accepted.length; x++)
				if (code == accepted[x])
					return body;
			throw new IOException(method + " " + path + ":" + code + " " + urlc.getResponseMessage() + " " + body);
		} finally {
			urlc.disconnect();
		}
	}

	static Document xml(String s) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes("UTF8")));
	}

	static String text(Element e, String name) {
		NodeList n = e.getElementsByTagName(name);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent();
	}

	static long iso8601(String s) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.parse(s).getTime();
	}

	Properties item(String path, boolean dir, long size, long modified) {
		String p = dir && !path.endsWith("/") ? path + "/" : path;
		String bare = p.endsWith("/") && p.length() > 1 ? p.substring(0, p.length() - 1) : p;
		return makeItem(p.equals("/") ? "/" : Common.last(bare), dir, size, modified, loginUrl() + p.substring(1), Common.all_but_last(bare));
	}

	public Vector list(String path, Vector list) throws Exception {
		String bucket = bucket(path);
		if (bucket.equals("")) {
			NodeList buckets = xml(call("GET", "/", null, 200)).getElementsByTagName("Bucket");
			for (int x = 0; x < buckets.getLength(); x++) {
				Element b = (Element) buckets.item(x);
				list.addElement(item("/" + text(b, "Name") + "/", true, 0, iso8601(text(b, "CreationDate"))));
			}
			return list;
		}
		String prefix = key(path);
		if (!prefix.equals("") && !prefix.endsWith("/"))
			prefix += "/";
		String token = "";
		do {
			String query = "list-type=2&delimiter=%2F&prefix=" + Common.url_encode(prefix, "~") + (token.equals("") ? "" : "&continuation-token=" + Common.url_encode(token, "~"));
			Element result = xml(call("GET", "/" + bucket, query, 200)).getDocumentElement();
			NodeList contents = result.getElementsByTagName("Contents");
			for (int x = 0; x < contents.getLength(); x++) {
				Element c = (Element) contents.item(x);
				String key = text(c, "Key");
				if (!key.equals(prefix))
					list.addElement(item("/" + bucket + "/" + key, key.endsWith("/"), Long.parseLong(text(c, "Size")), iso8601(text(c, "LastModified"))));
			}
			NodeList prefixes = result.getElementsByTagName("CommonPrefixes");
			for (int x = 0; x < prefixes.getLength(); x++)
				list.addElement(item("/" + bucket + "/" + text((Element) prefixes.item(x), "Prefix"), true, 0, System.currentTimeMillis()));
			token = text(result, "IsTruncated").equals("true") ? text(result, "NextContinuationToken") : "";
		} while (!token.equals(""));
		return list;
	}

	public Properties stat(String path) throws Exception {
		String bucket = bucket(path);
		String key = key(path);
		if (bucket.equals(""))
			return item("/", true, 0, System.currentTimeMillis());
		if (key.equals("") || key.equals("/")) {
			URLConnection urlc = request("HEAD", "/" + bucket, null, EMPTY);
			int code = urlc.getResponseCode();
			urlc.disconnect();
			return code == 200 ? item("/" + bucket + "/", true, 0, System.currentTimeMillis()) : null;
		}
		if (!key.endsWith("/")) {
			URLConnection urlc = request("HEAD", path, null, EMPTY);
			int code = urlc.getResponseCode();
			urlc.disconnect();
			if (code == 200) {
				Date modified = urlc.getHeaderField("Last-Modified") == null ? new Date() : new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(urlc.getHeaderField("Last-Modified"));
				return item(path, false, Long.parseLong(urlc.getHeaderField("Content-Length")), modified.getTime());
			}
			key += "/";
		}
		// A folder exists while some key starts with it.
		String query = "list-type=2&max-keys=1&prefix=" + Common.url_encode(key, "~");
		Element result = xml(call("GET", "/" + bucket, query, 200, 404)).getDocumentElement();
		if (result.getElementsByTagName("Contents").getLength() == 0)
			return null;
		return item("/" + bucket + "/" + key, true, 0, System.currentTimeMillis());
	}

	protected InputStream download3(String path, long start, long end, boolean binary) throws Exception {
		URLConnection urlc = request("GET", path, null, EMPTY);
		if (start > 0 || end > 0)
			urlc.setRequestProperty("Range", "bytes=" + Math.max(0, start) + "-" + (end > 0 ? "" + (end - 1) : ""));
		int code = urlc.getResponseCode();
		if (code != 200 && code != 206) {
			String body = URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
			throw new IOException("GET " + path + ":" + code + " " + urlc.getResponseMessage() + " " + body);
		}
		return urlc.getInputStream();
	}

	/** The object is written to a temporary file and sent, hashed and signed, when the stream is closed. */
	protected OutputStream upload3(final String path, long start, boolean truncate, boolean binary) throws Exception {
		if (start > 0)
			throw new IOException("S3 objects cannot be written from an offset:" + path);
		final File temp = File.createTempFile("s3upload", ".tmp");
		final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		return new FilterOutputStream(new FileOutputStream(temp)) {
			boolean closed = false;

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				sha256.update(b, off, len);
			}

			public void write(int b) throws IOException {
				out.write(b);
				sha256.update((byte) b);
			}

			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				super.close();
				try {
					put(path, temp, sha256.digest());
				} finally {
					temp.delete();
				}
			}
		};
	}

	void put(String path, File f, byte[] hash) throws IOException {
		try {
			URLConnection urlc = request("PUT", path, null, AWSSignature.hex(hash));
			urlc.setLength(f.length());
			try (InputStream in = new FileInputStream(f)) {
				Common.copyStreams(in, urlc.getOutputStream(), false, false);
			}
			int code = urlc.getResponseCode();
			String body = URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
			if (code != 200)
				throw new IOException("PUT " + path + ":" + code + " " + urlc.getResponseMessage() + " " + body);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public boolean delete(String path) throws Exception {
		Properties item = stat(path);
		if (item == null)
			return false;
		return delete2(item.getProperty("type").equals("DIR") && !path.endsWith("/") ? path + "/" : path);
	}

	/** Deletes without looking first: the object, the folder object of a path ending in "/", or the bucket of "/bucket/". */
	public boolean delete2(String path) throws Exception {
		String key = key(path);
		call("DELETE", key.equals("") ? "/" + bucket(path) : path, null, 200, 204);
		return true;
	}

	/** "/bucket/" creates the bucket, "/bucket/folder/" the empty folder object. */
	public boolean makedir(String path) throws Exception {
		if (!path.endsWith("/"))
			path += "/";
		if (key(path).equals(""))
			call("PUT", "/" + bucket(path), null, 200);
		else
			call("PUT", path, null, 200);
		return true;
	}

	String metadata(String method, String path, String token) throws Exception {
		URLConnection urlc = URLConnection.openConnection(new VRL("http://" + Common.instance_metadata_address() + path), config);
		urlc.setRequestMethod(method);
		if (token == null)
			urlc.setRequestProperty("X-aws-ec2-metadata-token-ttl-seconds", "21600");
		else
			urlc.setRequestProperty("X-aws-ec2-metadata-token", token);
		try {
			int code = urlc.getResponseCode();
			String body = URLConnection.consumeResponse(urlc.getInputStream());
			if (code != 200)
				throw new IOException("Instance metadata " + path + ":" + code + " " + urlc.getResponseMessage() + " " + body);
			return body.trim();
		} finally {
			urlc.disconnect();
		}
	}

	/**
	 * The instance role's temporary credentials (AccessKeyId, SecretAccessKey, Token, Expiration,
	 * Code ...). "lookup" takes the role the instance wears.
	 */
	public Properties getEC2Credentials(String instance_profile_name) throws Exception {
		String token = metadata("PUT", "/latest/api/token", null);
		String role = instance_profile_name;
		if (role.equals("lookup"))
			role = metadata("GET", "/latest/meta-data/iam/security-credentials/", token).split("\n")[0].trim();
		JSONObject json = (JSONObject) JSONValue.parse(metadata("GET", "/latest/meta-data/iam/security-credentials/" + role, token));
		Properties p = new Properties();
		for (Object key : json.keySet())
			p.put("" + key, "" + json.get(key));
		return p;
	}

	/** The region the instance runs in. */
	public String getEC2Region() throws Exception {
		return metadata("GET", "/latest/meta-data/placement/region", metadata("PUT", "/latest/api/token", null));
	}
}
