package branevik.server.as2v2;

import branevik.server.ServerStatus;

import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.client.As2Client;
import com.branevik.as2core.client.MdnTrust;
import com.branevik.as2core.client.Outcome;
import com.branevik.as2core.client.RawMdn;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.client.As2Msg;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the file-transfer server's AS2 v2 side (part of the host program, which is not
 * here), behind TaskBridge.as2v2: the outbound record store, kept in memory, and the receipt
 * endpoint for asynchronous MDNs, an HTTP listener on 127.0.0.1 at PATH, on the host's setting
 * as2_receipt_port (ServerStatus; unset: a free port). The
 * store verifies every MDN itself with the record's trust settings, so its outcome is the one
 * that counts. MDNs for v1 sends go to As2Msg.receiveAsyncMdn (written under the temp folder's
 * as2_mdn/).
 */
public class As2V2Store {
	public static final String PATH = "/as2v2/mdn/";
	/** uuid to record: the out_record fields, then outcome, detail, settled, raw_b64, raw_ct. */
	static final Properties records = new Properties();
	static HttpServer server = null;

	/** The receipt URL (http://127.0.0.1:port/as2v2/mdn/), starting the listener on first use. */
	public static synchronized String receiptUrl() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(ServerStatus.server_settings.getProperty("as2_receipt_port", "0"))), 0);
			server.createContext(PATH, new HttpHandler() {
				public void handle(HttpExchange x) {
					try {
						byte[] body = x.getRequestBody().readAllBytes();
						receive(x.getRequestHeaders().getFirst("Content-Type"), body);
						x.sendResponseHeaders(200, -1);
					} catch (Exception e) {
						try {
							x.sendResponseHeaders(500, -1);
						} catch (Exception e2) {
						}
					}
					x.close();
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public static Properties call(Properties req) throws Exception {
		String op = req.getProperty("op", "");
		Properties a = new Properties();
		a.put("ok", "true");
		if (op.equals("gate")) {
			receiptUrl();
			a.put("ready", "true");
			a.put("path", PATH);
			a.put("task_version", ServerStatus.server_settings.getProperty("as2v2_task_version", "1.2"));
			a.put("product_version", "stand-in");
			a.put("policy_floor", ServerStatus.server_settings.getProperty("as2v2_task_policy_floor", ""));
			return a;
		}
		if (op.equals("out_record")) {
			Properties r = (Properties) req.clone();
			r.put("settled", "false");
			records.put(req.getProperty("uuid"), r);
			return a;
		}
		if (op.equals("out_poll")) {
			String[] uuids = req.getProperty("uuids", "").split(",");
			for (int x = 0; x < uuids.length; x++) {
				Properties r = (Properties) records.get(uuids[x]);
				if (r == null)
					continue;
				synchronized (r) {
					a.put("r." + uuids[x] + ".settled", r.getProperty("settled"));
					// the row's state is the Outcome name the task settles on
					a.put("r." + uuids[x] + ".state", r.getProperty("outcome", "ASYNC_PENDING"));
					a.put("r." + uuids[x] + ".detail", r.getProperty("detail", ""));
					a.put("r." + uuids[x] + ".item.mic", r.getProperty("pm.mic.0", ""));
				}
			}
			return a;
		}
		Properties r = (Properties) records.get(req.getProperty("uuid", ""));
		if (r == null)
			return failure("no AS2 v2 record " + req.getProperty("uuid", ""));
		if (op.equals("out_receipt")) {
			if (r.getProperty("raw_b64") == null)
				return failure("no receipt archived for " + r.getProperty("pm.message_id"));
			a.put("raw_b64", r.getProperty("raw_b64"));
			return a;
		}
		if (op.equals("out_result")) {
			String outcome = req.getProperty("outcome", "FATAL");
			String detail = req.getProperty("detail", "");
			if (r.getProperty("settled").equals("true") && outcome.equals("ASYNC_PENDING")) {
				// the receipt came first and settled the record; the task's poll picks it up
				a.put("outcome", outcome);
				a.put("state", outcome);
				a.put("detail", "");
				return a;
			}
			if (!req.getProperty("raw_b64", "").equals("")) {
				Object[] j = As2Client.judge(r.getProperty("pm.message_id"), mics(r), new RawMdn(req.getProperty("raw_ct"), Base64.getDecoder().decode(req.getProperty("raw_b64"))), trust(r));
				outcome = ((Outcome) j[0]).name();
				detail = (String) j[1];
			}
			synchronized (r) {
				r.put("outcome", outcome);
				r.put("detail", detail);
				if (!req.getProperty("raw_b64", "").equals("")) {
					r.put("raw_b64", req.getProperty("raw_b64"));
					r.put("raw_ct", req.getProperty("raw_ct", ""));
				}
				r.put("settled", "" + (!outcome.equals("ASYNC_PENDING") && (req.getProperty("final", "").equals("true") || !outcome.equals("RETRYABLE"))));
			}
			a.put("outcome", outcome);
			a.put("state", outcome);
			a.put("detail", detail);
			a.put("item.mic", r.getProperty("pm.mic.0", ""));
			return a;
		}
		return failure("unknown op " + op);
	}

	/** An MDN posted to the endpoint: settles the waiting v2 record it answers, else goes to the v1 engine. */
	static void receive(String contentType, byte[] body) throws Exception {
		RawMdn raw = new RawMdn(contentType, body);
		for (Enumeration en = records.elements(); en.hasMoreElements();) {
			Properties r = (Properties) en.nextElement();
			// the MDN may come before the task reported its ASYNC_PENDING result
			if (!"ASYNC".equals(r.getProperty("pm.mdn_mode")) || r.getProperty("settled").equals("true"))
				continue;
			Object[] j = As2Client.judge(r.getProperty("pm.message_id"), mics(r), raw, trust(r));
			if (((String) j[1]).startsWith("the MDN answers another message"))
				continue;
			synchronized (r) {
				r.put("outcome", ((Outcome) j[0]).name());
				r.put("detail", j[1]);
				r.put("raw_b64", Base64.getEncoder().encodeToString(body));
				r.put("raw_ct", contentType);
				r.put("settled", "true");
			}
			return;
		}
		As2Msg.receiveAsyncMdn(contentType, body, new File(System.getProperty("java.io.tmpdir"), "as2_mdn"));
	}

	static List<Mic> mics(Properties r) {
		List<Mic> l = new ArrayList<Mic>();
		for (int x = 0; x < Integer.parseInt(r.getProperty("pm.mic_count", "0")); x++) {
			String m = r.getProperty("pm.mic." + x);
			l.add(new Mic(Base64.getDecoder().decode(m.substring(0, m.lastIndexOf(','))), DigestAlg.lookup(m.substring(m.lastIndexOf(',') + 1))));
		}
		return l;
	}

	static MdnTrust trust(Properties r) throws Exception {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (int x = 0; x < Integer.parseInt(r.getProperty("trust.cert_count", "0")); x++)
			certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(r.getProperty("trust.cert." + x)))));
		return new MdnTrust(certs, CryptoPolicy.valueOf(r.getProperty("trust.policy", "modern").toUpperCase()), r.getProperty("trust.pin_by_key").equals("true"),
				r.getProperty("trust.accept_unsigned").equals("true"), r.getProperty("trust.require_mic").equals("true"), r.getProperty("trust.lenient_omid").equals("true"));
	}

	static Properties failure(String error) {
		Properties a = new Properties();
		a.put("ok", "false");
		a.put("error", error);
		return a;
	}
}
