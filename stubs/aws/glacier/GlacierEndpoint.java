package aws.glacier;

import com.branevik.client.Common;
import com.branevik.job.utils.AWSSignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the Amazon S3 Glacier REST endpoint (API 2012-06-01), which cannot be had here.
 * It serves, on the HTTP(S) server it is given, the calls GlacierClient makes: list vaults,
 * start an inventory-retrieval job, describe a job and get its output. Vaults and archives are
 * kept in memory (addArchive fills them); a job takes its vault's inventory when it is started
 * and has succeeded from then on. Every request must carry a valid AWS Signature Version 4 for
 * the endpoint's keys. main serves a folder's vaults on its own.
 */
public class GlacierEndpoint implements HttpHandler {
	final String access_key;
	final String secret_key;
	final HttpServer server;
	/** vault name to a Vector of archives (JSONObject) */
	final Properties vaults = new Properties();
	/** job id to job (JSONObject, with its inventory under "output") */
	final Properties jobs = new Properties();

	public GlacierEndpoint(HttpServer server, String access_key, String secret_key) {
		this.server = server;
		this.access_key = access_key;
		this.secret_key = secret_key;
		server.createContext("/", this);
	}

	/** Serves on the server (an HttpsServer for https:// urls) until stop. */
	public static GlacierEndpoint start(HttpServer server, String access_key, String secret_key) {
		GlacierEndpoint endpoint = new GlacierEndpoint(server, access_key, secret_key);
		server.start();
		return endpoint;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * java aws.glacier.GlacierEndpoint root port (0: a free one): every folder of root is a vault
	 * and every file under it an archive (described by its path in the vault). Serves TLS on
	 * 127.0.0.1 with a throw-away key store and made-up keys, and prints the url a job uses.
	 */
	public static void main(String[] args) throws Exception {
		File ks = File.createTempFile("glacier-endpoint", ".p12");
		ks.delete();
		ks.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "pkcs12", "-keystore", ks.getPath(), "-storepass", "changeit", "-alias", "glacier", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "30").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(Common.getSSLContext(ks.getPath(), null, "changeit", "changeit", "TLS", true, false)));
		String secret = UUID.randomUUID().toString().replace("-", "");
		GlacierEndpoint endpoint = start(server, "AKGLACIER", secret);
		for (File vault : new File(args[0]).listFiles(File::isDirectory)) {
			endpoint.vaults.put(vault.getName(), new Vector());
			for (Path f : Files.walk(vault.toPath()).filter(Files::isRegularFile).toList())
				endpoint.addArchive(vault.getName(), vault.toPath().relativize(f).toString(), Files.size(f), new Date(f.toFile().lastModified()));
		}
		System.out.println("Glacier stand-in: glacier://AKGLACIER:" + secret + "@127.0.0.1:" + server.getAddress().getPort() + "/<vault>/ (acceptAnyCert=true), vaults " + endpoint.vaults.keySet());
	}

	static String time(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	/** Stores an archive in the vault (made when missing) and returns its id. */
	public synchronized String addArchive(String vault, String description, long size, Date created) {
		Vector archives = (Vector) vaults.get(vault);
		if (archives == null)
			vaults.put(vault, archives = new Vector());
		JSONObject a = new JSONObject();
		a.put("ArchiveId", UUID.randomUUID().toString().replace("-", ""));
		a.put("ArchiveDescription", description);
		a.put("CreationDate", time(created));
		a.put("Size", size);
		// The tree hash is left empty, whereas Glacier gives each archive's SHA-256 tree hash.
		a.put("SHA256TreeHash", "");
		archives.addElement(a);
		return "" + a.get("ArchiveId");
	}

	/** The Authorization header this request should carry, made with the endpoint's secret key. */
	String expectedAuthorization(HttpExchange ex, byte[] body) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=" + access_key + "/"))
			return "";
		String[] scope = auth.substring(auth.indexOf('=') + 1, auth.indexOf(',')).split("/");
		String signed = auth.substring(auth.indexOf("SignedHeaders=") + 14, auth.indexOf(", Signature="));
		Properties headers = new Properties();
		for (String name : signed.split(";"))
			headers.put(name, "" + ex.getRequestHeaders().getFirst(name));
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = f.parse(ex.getRequestHeaders().getFirst("x-amz-date"));
		String target = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
		return AWSSignature.authorization(ex.getRequestMethod(), target, headers, AWSSignature.hex(AWSSignature.sha256(body)), date, access_key, secret_key, scope[2], scope[3], null);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			// Only the signature is checked: unlike Glacier, a stale x-amz-date or a missing
			// x-amz-glacier-version header is not refused.
			if (!expectedAuthorization(ex, body).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 403, error("InvalidSignatureException", "The request signature we calculated does not match the signature you provided."));
				return;
			}
			String[] p = ex.getRequestURI().getPath().split("/");
			String method = ex.getRequestMethod();
			synchronized (this) {
				if (p.length == 3 && method.equals("GET")) {
					JSONArray list = new JSONArray();
					for (Object name : vaults.keySet()) {
						JSONObject v = new JSONObject();
						v.put("VaultName", name);
						v.put("NumberOfArchives", ((Vector) vaults.get(name)).size());
						list.add(v);
					}
					JSONObject r = new JSONObject();
					r.put("VaultList", list);
					reply(ex, 200, r);
				} else if (p.length >= 5 && !vaults.containsKey(p[3])) {
					reply(ex, 404, error("ResourceNotFoundException", "Vault not found: " + p[3]));
				} else if (p.length == 5 && p[4].equals("jobs") && method.equals("POST")) {
					JSONObject job = new JSONObject();
					job.put("JobId", UUID.randomUUID().toString().replace("-", ""));
					job.put("Action", "InventoryRetrieval");
					job.put("VaultARN", "arn:aws:glacier:us-east-1:000000000000:vaults/" + p[3]);
					job.put("CreationDate", time(new Date()));
					job.put("CompletionDate", time(new Date()));
					// Done at once, where a Glacier inventory job takes hours.
					job.put("Completed", Boolean.TRUE);
					job.put("StatusCode", "Succeeded");
					JSONObject inventory = new JSONObject();
					inventory.put("VaultARN", job.get("VaultARN"));
					inventory.put("InventoryDate", time(new Date()));
					JSONArray archives = new JSONArray();
					// A snapshot of the vault as it is now; Glacier refreshes a vault's inventory
					// only about daily.
					archives.addAll((Vector) vaults.get(p[3]));
					inventory.put("ArchiveList", archives);
					jobs.put(job.get("JobId"), job);
					jobs.put(job.get("JobId") + "/output", inventory);
					ex.getResponseHeaders().add("x-amz-job-id", "" + job.get("JobId"));
					ex.getResponseHeaders().add("Location", ex.getRequestURI().getPath() + "/" + job.get("JobId"));
					reply(ex, 202, null);
				} else if ((p.length == 6 || (p.length == 7 && p[6].equals("output"))) && p[4].equals("jobs") && method.equals("GET") && jobs.containsKey(p[5])) {
					reply(ex, 200, (JSONObject) jobs.get(p[5] + (p.length == 7 ? "/output" : "")));
				} else {
					reply(ex, 404, error("ResourceNotFoundException", "Not found: " + method + " " + ex.getRequestURI().getPath()));
				}
			}
		} catch (Exception e) {
			reply(ex, 500, error("ServiceUnavailableException", "" + e));
		} finally {
			ex.close();
		}
	}

	static JSONObject error(String code, String message) {
		JSONObject e = new JSONObject();
		e.put("code", code);
		e.put("message", message);
		e.put("type", "Client");
		return e;
	}

	static void reply(HttpExchange ex, int code, JSONObject json) throws IOException {
		byte[] b = json == null ? new byte[0] : json.toJSONString().getBytes("UTF8");
		if (json != null)
			ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
