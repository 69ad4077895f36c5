/*
 * Sends one AS2 message as an HTTP/1.1 POST over a socket from the supplier and turns the answer
 * into a SendResult. send writes the request head from the packaged message's headers. It can wait
 * for 100-continue, then streams the body and reads the response head and body with the small
 * readers at the end. classify maps the status and MDN mode to an Outcome and hands a synchronous
 * MDN to judge. The socket is closed in every case.
 */
package com.branevik.as2core.client;

import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.crypto.SMime;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.PackagedMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Posts a packaged message over HTTP/1.1 and classifies the answer and its MDN. */
public class As2Client {
	final SocketSupplier supplier;
	final ClientOptions options;

	public As2Client(SocketSupplier supplier, ClientOptions options) {
		this.supplier = supplier;
		this.options = options;
	}

	public SendResult send(PackagedMessage pm, URI url, MdnTrust trust) {
		// Records whether any body bytes were written, so every result, including failures,
		// reports bodySent.
		boolean[] sent = new boolean[1];
		Socket s = null;
		try {
			s = supplier.connect(url, null, options.connectTimeoutMillis());
			s.setSoTimeout(options.readTimeoutMillis());
			OutputStream out = s.getOutputStream();
			InputStream in = new BufferedInputStream(s.getInputStream());
			StringBuilder h = new StringBuilder();
			String path = url.getRawPath() == null || url.getRawPath().equals("") ? "/" : url.getRawPath();
			if (url.getRawQuery() != null)
				path += "?" + url.getRawQuery();
			h.append("POST ").append(path).append(" HTTP/1.1\r\n");
			// getPort is -1 when the URL names no port, so the Host header then carries the host
			// alone.
			h.append("Host: ").append(url.getHost()).append(url.getPort() > 0 ? ":" + url.getPort() : "").append("\r\n");
			// Asking for close lets readBody read to the end of the stream when the answer has
			// neither a length nor chunking.
			h.append("Connection: close\r\n");
			for (String line : pm.headers())
				h.append(line).append("\r\n");
			h.append("Content-Length: ").append(pm.bodyLength()).append("\r\n");
			if (options.basicUser() != null)
				h.append("Authorization: Basic ").append(Base64.getEncoder().encodeToString((options.basicUser() + ":" + (options.basicPassword() == null ? "" : options.basicPassword())).getBytes(StandardCharsets.UTF_8))).append("\r\n");
			if (options.expect100())
				h.append("Expect: 100-continue\r\n");
			h.append("\r\n");
			out.write(h.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
			Map<String, String> headers = new LinkedHashMap<String, String>();
			int status = 0;
			// A final status such as 417 or 401 that arrives instead of 100 leaves status
			// non-zero, so the body is skipped and that answer is classified instead.
			if (options.expect100()) {
				// a partner that does not answer 100 within a second gets the body anyway
				s.setSoTimeout(1000);
				try {
					status = readHead(in, headers);
				} catch (SocketTimeoutException e) {
					status = 0;
				}
				// The normal read timeout is restored after the one-second wait for 100.
				s.setSoTimeout(options.readTimeoutMillis());
			}
			if (status == 0 || status == 100) {
				sent[0] = true;
				Files.copy(pm.body(), out);
				out.flush();
				// Headers from a 100 answer are cleared so they do not mix with the final answer's
				// headers.
				headers.clear();
				// Interim 100 answers are skipped until a final status arrives.
				do
					status = readHead(in, headers);
				while (status == 100);
			}
			byte[] body = readBody(in, headers);
			return classify(pm, trust, status, headers, body, sent[0]);
		} catch (IOException e) {
			// Timeouts and closed connections are IOExceptions and count as retryable.
			return new SendResult(Outcome.RETRYABLE, 0, null, "the exchange failed: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), null, sent[0]);
		} catch (Exception e) {
			// Any other failure is fatal, for example a NumberFormatException from a malformed
			// status line or length.
			return new SendResult(Outcome.FATAL, 0, null, "the message cannot be sent: " + e, null, sent[0]);
		} finally {
			try {
				if (s != null)
					s.close();
			} catch (IOException e) {
			}
		}
	}

	SendResult classify(PackagedMessage pm, MdnTrust trust, int status, Map<String, String> headers, byte[] body, boolean sent) {
		Duration retryAfter = null;
		try {
			// Only a number of seconds is understood; a missing header parses "" and an HTTP-date
			// also fails, and both leave retryAfter null.
			retryAfter = Duration.ofSeconds(Long.parseLong(headers.getOrDefault("retry-after", "").trim()));
		} catch (NumberFormatException e) {
		}
		// Only these statuses carry the partner's Retry-After.
		if (status == 408 || status == 429 || status >= 500)
			return new SendResult(Outcome.RETRYABLE, status, null, "HTTP " + status, retryAfter, sent);
		if (status < 200 || status > 299)
			return new SendResult(Outcome.FATAL, status, null, "HTTP " + status, null, sent);
		// Without a synchronous MDN the body is not examined.
		if (pm.mdnMode() == MdnMode.NONE)
			return new SendResult(Outcome.ACCEPTED, status, null, "", null, sent);
		if (pm.mdnMode() == MdnMode.ASYNC)
			return new SendResult(Outcome.ASYNC_PENDING, status, null, "", null, sent);
		if (body.length == 0)
			return new SendResult(Outcome.NO_MDN, status, null, "the partner answered HTTP " + status + " without an MDN", null, sent);
		RawMdn raw = new RawMdn(headers.get("content-type"), body);
		Object[] r = judge(pm.messageId(), pm.expectedMics(), raw, trust);
		return new SendResult((Outcome) r[0], status, raw, (String) r[1], null, sent);
	}

	/**
	 * The outcome and detail an MDN gives for a message: MDN_INVALID when it cannot be trusted or
	 * read, REJECTED for an error or failure disposition, MIC_MISMATCH, DELIVERED(_WITH_WARNING).
	 */
	public static Object[] judge(String messageId, java.util.List<Mic> mics, RawMdn raw, MdnTrust trust) {
		Map<String, String> f;
		try {
			// A signature, certificate or parse failure becomes MDN_INVALID, with the exception's
			// message as the detail.
			f = SMime.readMdn(raw.contentType(), raw.body(), trust.partnerCertificates(), trust.pinByKey(), trust.acceptUnsignedMdn(), trust.policy());
		} catch (Exception e) {
			return new Object[] { Outcome.MDN_INVALID, e.getMessage() == null ? e.toString() : e.getMessage() };
		}
		String disposition = f.getOrDefault("disposition", "");
		String d = disposition.toLowerCase(Locale.ROOT);
		int semi = d.indexOf(';');
		// The modifier is whatever follows the first ';'. For
		// "automatic-action/MDN-sent-automatically; processed/warning: dup" it is
		// "processed/warning: dup", which gives a warning; with no ';' the modifier is "" and the
		// MDN is rejected.
		String modifier = semi < 0 ? "" : d.substring(semi + 1).trim();
		if (!modifier.startsWith("processed"))
			return new Object[] { Outcome.REJECTED, "Disposition: " + disposition };
		if (modifier.indexOf("/error") >= 0 || modifier.indexOf("/failure") >= 0)
			return new Object[] { Outcome.REJECTED, "Disposition: " + disposition };
		boolean warning = modifier.indexOf("/warning") >= 0;
		String omid = f.get("original-message-id");
		// The id is compared exactly after trimming, so any difference in angle brackets or case
		// counts as another message.
		if (omid != null && !omid.trim().equals(messageId)) {
			if (!trust.lenientOriginalMessageId())
				return new Object[] { Outcome.MDN_INVALID, "the MDN answers another message (" + omid + ")" };
			warning = true;
		}
		String received = f.get("received-content-mic");
		// MIC checks apply only when the message produced MICs; an unsigned message skips them.
		if (mics.size() > 0) {
			if (received == null) {
				if (trust.requireMicOnSuccess())
					return new Object[] { Outcome.MDN_INVALID, "the MDN has no Received-Content-MIC" };
				warning = true;
			} else {
				boolean match = false;
				// A match against any one of the expected MICs is enough.
				for (Mic m : mics)
					match |= m.matches(received);
				if (!match)
					return new Object[] { Outcome.MIC_MISMATCH, "Received-Content-MIC " + received + " is not " + mics.get(0).format(com.branevik.as2core.crypto.DigestAlg.MicalgStyle.AS2) };
			}
		}
		return new Object[] { warning ? Outcome.DELIVERED_WITH_WARNING : Outcome.DELIVERED, "Disposition: " + disposition };
	}

	/** Reads a status line and headers (names lower-cased); returns the status. */
	static int readHead(InputStream in, Map<String, String> headers) throws IOException {
		String line = readLine(in);
		// Blank lines are skipped, such as the empty line that can follow a 100 answer.
		while (line.equals(""))
			line = readLine(in);
		// For "HTTP/1.1 200 OK" the status is p[1], "200".
		String[] p = line.split(" ");
		if (p.length < 2 || !p[0].startsWith("HTTP/"))
			throw new IOException("not an HTTP answer: " + line);
		int status = Integer.parseInt(p[1]);
		for (line = readLine(in); !line.equals(""); line = readLine(in)) {
			int x = line.indexOf(':');
			// A header line without a colon after its first character is ignored, and a repeated
			// name keeps only its last value.
			if (x > 0)
				headers.put(line.substring(0, x).trim().toLowerCase(Locale.ROOT), line.substring(x + 1).trim());
		}
		return status;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		// The stream is read byte by byte and CR is dropped, so both CRLF and a bare LF end a
		// line. At end of stream a partial line is returned, and an empty one throws.
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (b.size() == 0)
					throw new IOException("the connection closed");
				break;
			}
			if (c != '\r')
				b.write(c);
		}
		// ISO-8859-1 turns each byte into exactly one char.
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	/** The body by Content-Length, chunked, or up to the close. */
	static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.getOrDefault("transfer-encoding", ""))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (;;) {
				String size = readLine(in);
				// Chunk extensions after ';' are dropped and the size is hexadecimal, so "1a;x=y"
				// reads 26 bytes.
				int n = Integer.parseInt((size.indexOf(';') < 0 ? size : size.substring(0, size.indexOf(';'))).trim(), 16);
				if (n == 0)
					break;
				b.write(in.readNBytes(n));
				// This consumes the CRLF that ends each chunk's data.
				readLine(in);
			}
			return b.toByteArray();
		}
		if (headers.containsKey("content-length"))
			return in.readNBytes(Integer.parseInt(headers.get("content-length").trim()));
		// With no length given, the body runs to the connection's close, which the Connection:
		// close header asks for.
		return in.readAllBytes();
	}
}
