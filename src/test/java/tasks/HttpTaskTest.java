/*
 * Runs Http task jobs through JobRun against a loopback com.sun.net.httpserver server and checks
 * both what arrived and what the task wrote back. The handler stores each request in requests as
 * Properties: the method, the raw path plus query, the lower-cased headers (first value only) and
 * the body bytes. It takes its status code from answers. Every test shares these static vectors,
 * so each one clears requests first. The last test also starts a second loopback server that
 * answers instance metadata calls and points the task at it through system properties.
 */
package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.branevik.client.Common;
import com.branevik.job.utils.AWSSignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs with the Http task run through Start, against a loopback HTTP server that records what
 * arrives and answers with the codes queued in answers (200 when none is queued), its body chunked.
 */
class HttpTaskTest {
	static HttpServer server;
	static String base;
	/**
	 * Vector is synchronized, so the server's handler thread can add entries while the test thread
	 * reads them.
	 */
	static final Vector<Properties> requests = new Vector<>();
	static final Vector<Integer> answers = new Vector<>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Properties r = new Properties();
			r.put("method", ex.getRequestMethod());
			r.put("uri", ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
			// Header names are lower-cased so that lookups do not depend on the case the client
			// sent. Only the first value of a repeated header is kept.
			ex.getRequestHeaders().forEach((k, v) -> r.put(k.toLowerCase(Locale.ROOT), v.get(0)));
			r.put("body", ex.getRequestBody().readAllBytes());
			requests.add(r);
			// Queued codes are used first in, first out, and once the queue is empty every request
			// gets 200.
			int code = answers.isEmpty() ? 200 : answers.remove(0);
			// A length of 0 makes the server send the response body with chunked transfer
			// encoding.
			ex.sendResponseHeaders(code, 0);
			try (OutputStream out = ex.getResponseBody()) {
				// A 200 answers with two newline-ended lines, and any other code answers with one
				// line naming the code, which the queue test expects to find on the item.
				out.write((code == 200 ? "line 1\nline 2\n" : "boom " + code + "\n").getBytes("UTF8"));
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Wraps one header line in the form that the task's headers vector holds: a Properties with
	 * the whole line under value.
	 */
	static Properties header(String line) {
		Properties h = new Properties();
		h.put("value", line);
		return h;
	}

	static String body(Properties request) throws Exception {
		return new String((byte[]) request.get("body"), "UTF8");
	}

	@Test
	void aPostArrivesAsSentAndTheResponseLandsOnTheItem() throws Exception {
		requests.clear();
		// {name} in the URL, body and header is replaced for each item, so f1.txt fills all three.
		// The password is stored through Common.encryptDecrypt and must reach the server decrypted
		// inside the Basic header.
		Properties http = task("Http", "post", "destUrl", base + "/api/{name}?x=1", "httpMethod", "POST", "post", "a={name}&b=2",
				"username", "user1", "password", Common.encryptDecrypt("pa:ss", true), "maxFiles", "100", "delay", "0");
		Vector headers = new Vector();
		headers.add(header("X-Item: {name}"));
		headers.add(header("Content-Type: application/x-www-form-urlencoded"));
		http.put("headers", headers);
		JobRun r = JobRun.run(job("http_post", http), items(item("file:///in/f1.txt")));
		assertEquals("completed", r.status());
		assertEquals(1, requests.size());
		Properties got = requests.get(0);
		assertEquals("POST", got.get("method"));
		assertEquals("/api/f1.txt?x=1", got.get("uri"));
		assertEquals("f1.txt", got.get("x-item"));
		assertEquals("application/x-www-form-urlencoded", got.get("content-type"));
		// The expected header base64-encodes the username, a colon and the password. A colon
		// inside the password stays as it is.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user1:pa:ss".getBytes("UTF8")), got.get("authorization"));
		assertEquals("a=f1.txt&b=2", body(got));
		Properties item = (Properties) r.newItems("post").get(0);
		assertEquals("200", item.getProperty("http_response_code"));
		// The server's two lines come back joined with CRLF, and the final line break is dropped.
		assertEquals("line 1\r\nline 2", item.getProperty("http_response_log"));
	}

	@Test
	void fileUploadsArriveByteExact(@TempDir Path dir) throws Exception {
		requests.clear();
		// 200000 random bytes from seed 7 cover every byte value, so any text decoding or
		// line-ending change during upload would show in the comparison.
		byte[] b = new byte[200000];
		new Random(7).nextBytes(b);
		File f = dir.resolve("f.bin").toFile();
		Files.write(f.toPath(), b);
		// A post of {file} sends the item's file as the raw request body.
		Properties put = task("Http", "put", "destUrl", base + "/up/{name}", "httpMethod", "PUT", "post", "{file}", "maxFiles", "100", "delay", "0");
		// file=upload sends the file as a part named upload. The assertions below expect note and
		// submit as plain parts around it.
		Properties form = task("Http", "form", "destUrl", base + "/form/", "httpMethod", "POST", "post", "alt_filename={name}&file=upload&note=n1&submit=Send",
				"maxFiles", "100", "delay", "0");
		Vector headers = new Vector();
		headers.add(header("Content-Type: multipart/form-data"));
		form.put("headers", headers);
		JobRun r = JobRun.run(job("http_upload", put, form), items(item("file://" + f.getPath(), "size", "" + b.length)));
		assertEquals("completed", r.status());
		assertEquals(2, requests.size());

		Properties got = requests.get(0);
		assertEquals("PUT /up/f.bin", got.get("method") + " " + got.get("uri"));
		// A file sent as a raw PUT body goes out as application/binary.
		assertEquals("application/binary", got.get("content-type"));
		assertArrayEquals(b, (byte[]) got.get("body"));

		got = requests.get(1);
		String type = got.getProperty("content-type");
		assertTrue(type.startsWith("multipart/form-data; boundary="), type);
		// In the body, each multipart delimiter is two dashes followed by the boundary taken from
		// the Content-Type header.
		String boundary = "--" + type.substring(type.indexOf('=') + 1);
		byte[] form_body = (byte[]) got.get("body");
		// The Content-Length header must match the received body, so the form goes out with a
		// declared length.
		assertEquals(got.getProperty("content-length"), "" + form_body.length);
		// ISO-8859-1 maps each byte to one char and back, so the binary file can be located inside
		// the text and compared byte for byte.
		String text = new String(form_body, "ISO-8859-1");
		assertTrue(text.startsWith(boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nn1\r\n"), text.substring(0, 200));
		String part_head = boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"f.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		// start is the offset of the first file byte, which comes directly after the upload part's
		// headers.
		int start = text.indexOf(part_head) + part_head.length();
		assertArrayEquals(b, text.substring(start, start + b.length).getBytes("ISO-8859-1"));
		// After the file come CRLF, the submit part and the closing delimiter with its two
		// trailing dashes, and nothing else.
		assertEquals("\r\n" + boundary + "\r\nContent-Disposition: form-data; name=\"submit\"\r\n\r\nSend\r\n" + boundary + "--\r\n", text.substring(start + b.length));
	}

	@Test
	void aFailedRequestIsRetriedThenReplayedFromTheQueue() throws Exception {
		requests.clear();
		// Two 500 answers: one for the first attempt and one for the single retry that retries 1
		// allows.
		answers.add(500);
		answers.add(500);
		Properties http = task("Http", "notify_QUEUE", "destUrl", base + "/q", "httpMethod", "POST", "post", "id={name}",
				"retries", "1", "retry_delay", "10", "maxFiles", "100", "delay", "0");
		JobRun r = JobRun.run(job("http_queue", http), items(item("file:///in/q1.txt")));
		// Both attempts failed, so the run ends completed-errors, yet the item still leaves the
		// task carrying the 500.
		assertEquals("completed-errors", r.status());
		assertEquals(2, requests.size());
		Properties item = (Properties) r.newItems("notify_QUEUE").get(0);
		assertEquals("500", item.getProperty("http_response_code"));
		// the error body the server sent with the 500
		assertEquals("boom 500", item.getProperty("http_response_log"));
		// The failed request is kept in HttpTask.queue_failed under the job name joined to the
		// task name. The test needs at least one entry.
		int queued = ((Vector) HttpTask.queue_failed.get("http_queue_notify_QUEUE")).size();
		assertTrue(queued >= 1);

		requests.clear();
		// The second run first replays every queued request and then sends the new item, so
		// requests holds queued + 1 entries in that order. The queue key is gone afterwards.
		r = JobRun.run(job("http_queue", http), items(item("file:///in/q2.txt")));
		assertEquals("completed", r.status());
		assertEquals(queued + 1, requests.size());
		for (int x = 0; x < queued; x++)
			assertEquals("POST /q id=q1.txt", requests.get(x).get("method") + " " + requests.get(x).get("uri") + " " + body(requests.get(x)));
		assertEquals("id=q2.txt", body(requests.get(queued)));
		assertEquals(null, HttpTask.queue_failed.get("http_queue_notify_QUEUE"));
	}

	@Test
	void withoutMaxFilesAndDelayTheResponseIsSavedToAUrl(@TempDir Path dir) throws Exception {
		requests.clear();
		// With neither maxFiles nor delay set, save_result writes the response to
		// save_result_file, and save_result_add adds the saved file as an item.
		Properties http = task("Http", "fetch", "destUrl", base + "/get/{name}", "httpMethod", "GET", "save_result", "true",
				"save_result_file", "file://" + dir + "/{name}.resp", "save_result_add", "true");
		JobRun r = JobRun.run(job("http_save", http), items(item("file:///in/s1.txt")));
		assertEquals("completed", r.status());
		assertEquals("GET /get/s1.txt", requests.get(0).get("method") + " " + requests.get(0).get("uri"));
		// The saved file holds the body as sent, with LF line ends, unlike http_response_log.
		assertEquals("line 1\nline 2\n", Files.readString(dir.resolve("s1.txt.resp")));
		Vector out = r.newItems("fetch");
		// The saved file's item is the last of the task's new items, named after {name}.resp.
		assertEquals("s1.txt.resp", ((Properties) out.get(out.size() - 1)).getProperty("name"));
	}

	/** iam_lookup signs with the instance role's credentials from a loopback instance metadata stand-in (IMDSv2). */
	@Test
	void awsSignatureWithTheInstanceRole() throws Exception {
		// A second loopback server answers IMDSv2-style calls. A PUT to the token path with a TTL
		// header gets a token, and every other path requires that token in its header.
		HttpServer imds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("GMT"));
		imds.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String answer = null;
			if (path.equals("/latest/api/token") && ex.getRequestMethod().equals("PUT") && ex.getRequestHeaders().getFirst("X-aws-ec2-metadata-token-ttl-seconds") != null)
				answer = "tok-1";
			else if (!"tok-1".equals(ex.getRequestHeaders().getFirst("X-aws-ec2-metadata-token")))
				answer = null;
			else if (path.equals("/latest/meta-data/iam/security-credentials/web-role"))
				answer = "{\"Code\":\"Success\",\"Type\":\"AWS-HMAC\",\"AccessKeyId\":\"ASIAEXAMPLE\",\"SecretAccessKey\":\"role/secret\",\"Token\":\"session-token\",\"Expiration\":\""
						+ iso.format(new Date(System.currentTimeMillis() + 6 * 3600000L)) + "\"}";
			else if (path.equals("/latest/meta-data/placement/region"))
				answer = "eu-north-1";
			// Unknown paths and requests without the token leave answer null and get 401.
			byte[] b = answer == null ? "denied".getBytes() : answer.getBytes();
			ex.sendResponseHeaders(answer == null ? 401 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		imds.start();
		// Points the task's metadata lookups at this server. The beta flag is set alongside, and
		// both properties are cleared in finally so later tests see neither.
		System.setProperty("branevik.instance_metadata_address", "127.0.0.1:" + imds.getAddress().getPort());
		System.setProperty("branevik.v12_beta", "true");
		try {
			requests.clear();
			// Cleared so that the role credentials come from this server and not from an earlier
			// lookup.
			HttpTask.instance_role_cache.clear();
			// aws_access_key iam_lookup makes the task use the instance role. The role name is
			// carried encrypted in aws_secret_key and matches the only credentials path this
			// server serves. The region comes from placement/region.
			Properties http = task("Http", "signed", "destUrl", base + "/sig/{name}", "httpMethod", "PATCH", "post", "{\"a\":1}",
					"http_auth_type", "aws", "aws_access_key", "iam_lookup", "aws_secret_key", Common.encryptDecrypt("web-role", true), "aws_service", "execute-api",
					"maxFiles", "100", "delay", "0");
			Vector headers = new Vector();
			headers.add(header("Content-Type: application/json"));
			http.put("headers", headers);
			JobRun r = JobRun.run(job("http_aws", http), items(item("file:///in/s.txt")));
			assertEquals("completed", r.status());
			Properties got = requests.get(0);
			assertEquals("PATCH /sig/s.txt {\"a\":1}", got.get("method") + " " + got.get("uri") + " " + body(got));
			// The session token from the role credentials travels in x-amz-security-token.
			assertEquals("session-token", got.get("x-amz-security-token"));
			String auth = got.getProperty("authorization");
			assertTrue(auth.startsWith("AWS4-HMAC-SHA256 Credential=ASIAEXAMPLE/") && auth.contains("/eu-north-1/execute-api/aws4_request"), auth);
			// the signature is valid for what arrived
			Properties signed = new Properties();
			// 14 is the length of "SignedHeaders=", so the slice is the semicolon-separated list
			// of signed header names. The values they arrived with are collected for re-signing.
			for (String name : auth.substring(auth.indexOf("SignedHeaders=") + 14, auth.indexOf(", Signature=")).split(";"))
				signed.put(name, got.getProperty(name));
			SimpleDateFormat amz = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
			amz.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Recomputes the SigV4 authorization from what the server received: the body's
			// SHA-256, the parsed x-amz-date and the role's key, secret, region and service. An
			// equal result shows the task signed exactly these bytes and headers.
			assertEquals(auth, AWSSignature.authorization("PATCH", got.getProperty("uri"), signed, AWSSignature.hex(AWSSignature.sha256((byte[]) got.get("body"))),
					amz.parse(got.getProperty("x-amz-date")), "ASIAEXAMPLE", "role/secret", "eu-north-1", "execute-api", null));
		} finally {
			System.clearProperty("branevik.instance_metadata_address");
			System.clearProperty("branevik.v12_beta");
			imds.stop(0);
		}
	}
}
