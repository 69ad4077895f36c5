/*
 * Bridges the task's older call style to the as2core packaging and client classes. createMessage
 * builds the body with SMime and keeps its Content-Type in the instance, so doPost must follow on
 * the same instance to send that body. doPost writes its own headers and sends through As2Client
 * over the socket it is given. It then either returns the verified synchronous MDN's fields or
 * leaves the message waiting in pendingAsync. The static receiveAsyncMdn matches an incoming MDN
 * against those waiting sends and stores it in mdnResponses, which all instances share.
 */
package com.branevik.client;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.client.As2Client;
import com.branevik.as2core.client.ClientOptions;
import com.branevik.as2core.client.MdnTrust;
import com.branevik.as2core.client.Outcome;
import com.branevik.as2core.client.RawMdn;
import com.branevik.as2core.client.SendResult;
import com.branevik.as2core.crypto.CipherAlg;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.SMime;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.PackagedMessage;
import com.branevik.as2core.outbound.Payload;

import jakarta.mail.internet.MimeBodyPart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

/**
 * The v1 AS2 engine of the As2 task: builds a message (compress, sign, encrypt) and POSTs it,
 * returning the MDN's fields. Keystore passwords may be the stored (obfuscated) task values or
 * plain text. Asynchronous MDNs reach mdnResponses through receiveAsyncMdn, which the host's
 * receipt endpoint calls.
 */
public class As2Msg {
	/** Algorithm names as the task settings spell them, to the numbers createMessage takes. */
	public static Properties algorithmLookup = new Properties();
	/** Received MDNs by message id: Properties with mdnInfo and mdn_item. */
	public static Hashtable mdnResponses = new Hashtable();
	/** Asynchronous sends waiting for their MDN: message id to the partner certificate. */
	static Hashtable pendingAsync = new Hashtable();

	/**
	 * Indexed by the digest numbers from algorithmLookup. Index 0 is null, meaning no signature,
	 * and "sha256" gives 4, which selects SHA256.
	 */
	static final DigestAlg[] DIGESTS = { null, DigestAlg.MD5, DigestAlg.SHA1, DigestAlg.SHA224, DigestAlg.SHA256, DigestAlg.SHA384, DigestAlg.SHA512 };
	/**
	 * Indexed by the cipher number minus 10, so "aes256" gives 15, which selects CIPHERS[5],
	 * AES256.
	 */
	static final CipherAlg[] CIPHERS = { CipherAlg.DES, CipherAlg.TRIPLE_DES, CipherAlg.RC2, CipherAlg.AES128, CipherAlg.AES192, CipherAlg.AES256 };

	static {
		// Names must match exactly as stored here. Both "none" and the empty string give 0, which
		// turns the step off.
		String[][] names = { { "none", "0" }, { "", "0" }, { "md5", "1" }, { "sha1", "2" }, { "sha-1", "2" }, { "sha", "2" }, { "sha224", "3" }, { "sha-224", "3" }, { "sha256", "4" },
				{ "sha-256", "4" }, { "sha384", "5" }, { "sha-384", "5" }, { "sha512", "6" }, { "sha-512", "6" }, { "des", "10" }, { "3des", "11" }, { "tripledes", "11" },
				{ "rc2", "12" }, { "aes128", "13" }, { "aes-128", "13" }, { "aes192", "14" }, { "aes-192", "14" }, { "aes256", "15" }, { "aes-256", "15" } };
		for (int x = 0; x < names.length; x++)
			algorithmLookup.put(names[x][0], names[x][1]);
	}

	/**
	 * Set by createMessage and read by doPost for the Content-Type header. It stays null until
	 * createMessage has written a body.
	 */
	String content_type = null;

	/**
	 * Builds the message body from file (File_U: written beside it as as2_*.encrypted and returned;
	 * byte[]: returned as bytes) and puts its MIC ("base64, micalg") into msgInfo as mic.
	 * otherParams become MIME headers of the payload part.
	 */
	public Object createMessage(Properties msgInfo, Object file, boolean compress, int signAlg, String signKsFormat, String signKsPath, String signKsPass, String signKeyPass,
			String signAlias, int encAlg, String encKsFormat, String encKsPath, String encKsPass, String encAlias, String fileName, Properties otherParams) throws Exception {
		// Every entry becomes a header of the payload part, and its Content-Type entry, if
		// present, is also the part's type.
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for (Enumeration en = otherParams.propertyNames(); en.hasMoreElements();) {
			String k = (String) en.nextElement();
			headers.put(k, otherParams.getProperty(k));
		}
		final Object source = file;
		// file must be a File or a byte[]. The source lambda opens a fresh stream each time it is
		// asked for the bytes.
		long size = file instanceof File ? ((File) file).length() : ((byte[]) file).length;
		MimeBodyPart part = SMime.payloadPart(new Payload(fileName, headers.get("Content-Type"), size, () -> source instanceof File ? (InputStream) new FileInputStream((File) source)
				: new ByteArrayInputStream((byte[]) source), headers));
		if (compress)
			part = SMime.compress(part);
		Mic[] mic = new Mic[1];
		// With a digest number, the key and certificate under signAlias sign the part and sign
		// fills mic. With 0, the MIC is a SHA-256 digest of the possibly compressed part.
		if (signAlg > 0) {
			KeyStore ks = load(signKsFormat, signKsPath, signKsPass);
			X509Certificate cert = (X509Certificate) ks.getCertificate(signAlias);
			// The key password passes through password, like the keystore password, so either
			// stored form is accepted.
			PrivateKey key = (PrivateKey) ks.getKey(signAlias, password(signKeyPass).toCharArray());
			if (key == null || cert == null)
				throw new Exception("Could not load key alias " + signAlias + " from specified keystore:" + signKsPath);
			part = SMime.sign(part, DIGESTS[signAlg], key, cert, mic);
		} else {
			mic[0] = SMime.mic(part, DigestAlg.SHA256);
		}
		// Encryption runs after the MIC is taken, so the MIC covers the signed or plain content
		// and not the ciphertext.
		if (encAlg > 0)
			part = SMime.encrypt(part, CIPHERS[encAlg - 10], certificate(encKsFormat, encKsPath, encKsPass, encAlias));
		// mic[0] is set on both branches above, so there is always a MIC to format here.
		msgInfo.put("mic", mic[0].format(DigestAlg.MicalgStyle.AS2));
		if (file instanceof File) {
			// The output name joins all_but_last of the slash-normalized input path, "as2_", a
			// makeBoundary(11) value and ".encrypted".
			File_U out = new File_U(Common.all_but_last(((File) file).getPath().replace('\\', '/')) + "as2_" + Common.makeBoundary(11) + ".encrypted");
			try (OutputStream o = Files.newOutputStream(out.toPath())) {
				content_type = SMime.writeBody(part, o);
			}
			return out;
		}
		// A byte[] input keeps the body in memory and returns it as bytes.
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		content_type = SMime.writeBody(part, b);
		return b.toByteArray();
	}

	/**
	 * POSTs the body createMessage made over sock (TLS is layered on for https) and returns the
	 * MDN's fields (lower-case names), oid (the Message-ID), async and mdn_http_response. A
	 * failed exchange, an untrusted MDN or no MDN throws. encAlias2 names the certificate the MDN
	 * must be signed with.
	 */
	public Properties doPost(Socket sock, String s1, String s2, boolean expect100, Object outData, String as2From, String as2To, String subject, String from, String url,
			String responseUrl, boolean async, String signKsPath, String signKsPass, String signKeyPass, boolean acceptAnyCert, String tlsKsPath, String tlsKsPass,
			String tlsKeyPass, String encKsFormat, String encKsPath, String encKsPass, String encAlias, String encAlias2, Properties otherParams, String use_dmz, String micAlgs,
			String mic) throws Exception {
		URI u = new URI(url);
		String user = null, pass = null;
		if (u.getRawUserInfo() != null) {
			String ui = u.getRawUserInfo();
			// Plus signs become %2B before decoding, so a literal + is kept instead of turning
			// into a space. For example, userinfo a+b:p%40q gives user a+b and password p@q.
			// Without a colon, the password is empty.
			user = URLDecoder.decode((ui.indexOf(':') < 0 ? ui : ui.substring(0, ui.indexOf(':'))).replace("+", "%2B"), "UTF8");
			pass = ui.indexOf(':') < 0 ? "" : URLDecoder.decode(ui.substring(ui.indexOf(':') + 1).replace("+", "%2B"), "UTF8");
		}
		// target is the url without its user info and fragment, and the credentials go to
		// ClientOptions instead.
		URI target = new URI(u.getScheme(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null);
		if (u.getScheme().equalsIgnoreCase("https")) {
			// TLS is layered over the socket passed in, with port 443 when the url names none. The
			// handshake runs here, before anything is sent.
			SSLSocket ss = Common.getSSLSocket(tlsKsPath, password(tlsKsPass), password(tlsKeyPass), acceptAnyCert, sock, u.getHost(), u.getPort() > 0 ? u.getPort() : 443);
			ss.startHandshake();
			sock = ss;
		}
		// The certificate under encAlias2 is the one the MDN must verify with, both here and in
		// receiveAsyncMdn.
		X509Certificate partner = certificate(encKsFormat, encKsPath, encKsPass, encAlias2);
		Path body;
		boolean temp = false;
		if (outData instanceof File) {
			body = ((File) outData).toPath();
		} else {
			// A byte[] body is written to a temporary file because PackagedMessage carries a path,
			// and the finally below deletes it.
			body = Files.createTempFile("as2", ".body");
			Files.write(body, (byte[]) outData);
			temp = true;
		}
		// The part after @ keeps only letters, digits, dots and hyphens of the parsed AS2-From, so
		// a value "My Co_1" would become "MyCo1". This oid serves as both uuid and Message-ID.
		String oid = "<" + java.util.UUID.randomUUID() + "@" + As2Ids.parse(as2From).replaceAll("[^A-Za-z0-9.-]", "") + ">";
		List<String> h = new ArrayList<String>();
		h.add("AS2-Version: 1.2");
		h.add("AS2-From: " + As2Ids.format(as2From));
		h.add("AS2-To: " + As2Ids.format(as2To));
		h.add("Message-ID: " + oid);
		h.add("Subject: " + subject);
		h.add("From: " + from);
		h.add("Date: " + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
		h.add("Mime-Version: 1.0");
		h.add("Content-Type: " + content_type);
		h.add("Disposition-Notification-To: " + (async ? responseUrl : from));
		// A receipt is always requested, with its signature optional, and micAlgs is passed
		// through unchanged.
		h.add("Disposition-Notification-Options: signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=" + micAlgs);
		if (async)
			h.add("Receipt-Delivery-Option: " + responseUrl);
		List<Mic> mics = new ArrayList<Mic>();
		// The mic text from createMessage is split at its last comma: the Base64 before it is the
		// digest, and the name after it goes to DigestAlg.lookup. Without a comma past the first
		// character, no expected MIC is set.
		if (mic != null && mic.indexOf(',') > 0)
			mics.add(new Mic(Base64.getDecoder().decode(mic.substring(0, mic.lastIndexOf(',')).trim()), DigestAlg.lookup(mic.substring(mic.lastIndexOf(',') + 1))));
		PackagedMessage pm = new PackagedMessage(oid, oid, h, body, Files.size(body), async ? MdnMode.ASYNC : MdnMode.SYNC, mics);
		final Socket s = sock;
		MdnTrust trust = new MdnTrust(Collections.singletonList(partner), CryptoPolicy.LEGACY, true, false, false, true);
		// Registered before the send, so receiveAsyncMdn can match an MDN that arrives before send
		// returns.
		if (async)
			pendingAsync.put(oid, partner);
		SendResult r;
		try {
			// The supplier ignores its url, address and timeout arguments and returns the socket
			// prepared above.
			r = new As2Client((uri, address, timeout) -> s, new ClientOptions(30000, 300000, user, pass, expect100)).send(pm, target, trust);
		} finally {
			// The temporary body is deleted even when send throws, while a File body is left in
			// place.
			if (temp)
				Files.delete(body);
		}
		Properties mdnInfo = new Properties();
		mdnInfo.put("oid", oid);
		// async comes from the client's outcome, not from the async argument.
		mdnInfo.put("async", "" + (r.outcome() == Outcome.ASYNC_PENDING));
		if (r.outcome() == Outcome.ASYNC_PENDING)
			return mdnInfo;
		// Any other outcome clears the pending entry, so a later asynchronous MDN for this message
		// is no longer matched.
		pendingAsync.remove(oid);
		if (r.rawMdn() == null || r.outcome() == Outcome.MDN_INVALID)
			throw new Exception("AS2 POST to " + new VRL(url).safe() + " failed: " + r.outcome() + (r.httpStatus() > 0 ? " HTTP " + r.httpStatus() : "") + " " + r.detail());
		// readMdn runs with pinByKey true, unsigned MDNs refused and the LEGACY policy, so SHA-1
		// and MD5 signatures are accepted. It throws when the MDN does not verify.
		mdnInfo.putAll(SMime.readMdn(r.rawMdn().contentType(), r.rawMdn().body(), trust.partnerCertificates(), true, false, CryptoPolicy.LEGACY));
		mdnInfo.put("mdn_http_response", httpText(r.rawMdn()));
		return mdnInfo;
	}

	/**
	 * An asynchronous MDN the host received: when it verifies with the certificate of a send
	 * waiting for it, its fields go to mdnResponses under that message id (the raw MDN written to
	 * mdn_file, the mdn_item's url), and true is returned.
	 */
	public static boolean receiveAsyncMdn(String contentType, byte[] body, File mdn_dir) {
		// Each waiting send is tried in turn, and readMdn checks only against that send's
		// certificate. A failure just moves on to the next one.
		Enumeration en = pendingAsync.keys();
		while (en.hasMoreElements()) {
			String oid = (String) en.nextElement();
			Map<String, String> f;
			try {
				f = SMime.readMdn(contentType, body, Collections.singletonList((X509Certificate) pendingAsync.get(oid)), true, false, CryptoPolicy.LEGACY);
			} catch (Exception e) {
				continue;
			}
			// A valid signature alone is not enough, because the MDN must also name this message
			// id. Several waiting sends may share one partner certificate.
			if (!oid.equals(f.get("original-message-id")))
				continue;
			try {
				// Removed before saving, so each pending entry is claimed at most once, even if
				// saving then fails.
				pendingAsync.remove(oid);
				String name = oid.replace('<', '_').replace('>', '_').replace('/', '_') + ".mdn";
				File out = new File(mdn_dir, name);
				mdn_dir.mkdirs();
				Files.write(out.toPath(), body);
				Properties mdnInfo = new Properties();
				mdnInfo.putAll(f);
				mdnInfo.put("oid", oid);
				mdnInfo.put("async", "true");
				mdnInfo.put("mdn_http_response", httpText(new RawMdn(contentType, body)));
				Properties mdn_item = new Properties();
				mdn_item.put("url", out.toURI().toURL().toExternalForm());
				mdn_item.put("name", name);
				mdn_item.put("the_file_name", name);
				mdn_item.put("size", "" + body.length);
				mdn_item.put("type", "FILE");
				Properties entry = new Properties();
				entry.put("mdnInfo", mdnInfo);
				entry.put("mdn_item", mdn_item);
				// Keyed by the same oid that doPost returned to its caller.
				mdnResponses.put(oid, entry);
				return true;
			} catch (Exception e) {
				// A save failure is logged and returns false, and the send stays removed from
				// pendingAsync.
				Common.log("AS2", 0, "AS2 MDN for " + oid + " could not be kept: " + e);
				return false;
			}
		}
		return false;
	}

	static String httpText(RawMdn raw) throws Exception {
		// Gives a header line, a blank line and then the body. ISO-8859-1 maps each byte to one
		// char, so binary content survives one to one.
		return "Content-Type: " + raw.contentType() + "\r\n\r\n" + new String(raw.body(), "ISO-8859-1");
	}

	/** A stored (obfuscated) password decoded; text that is not one is used as it is. */
	static String password(String stored) {
		// A null password becomes the empty string.
		if (stored == null)
			return "";
		try {
			// Text that encryptDecrypt rejects with an exception is used as given.
			return Common.encryptDecrypt(stored, false);
		} catch (Exception e) {
			return stored;
		}
	}

	static KeyStore load(String format, String path, String pass) throws Exception {
		// A path ending in .PFX, in any case, loads as PKCS12 whatever format says.
		KeyStore ks = KeyStore.getInstance(path.toUpperCase().endsWith(".PFX") ? "PKCS12" : format);
		try (InputStream in = new FileInputStream(new File_S(path))) {
			ks.load(in, password(pass).toCharArray());
		}
		return ks;
	}

	static X509Certificate certificate(String format, String path, String pass, String alias) throws Exception {
		X509Certificate c = (X509Certificate) load(format, path, pass).getCertificate(alias);
		// A missing alias fails here with the keystore path, instead of as a null later.
		if (c == null)
			throw new Exception("Could not load key alias " + alias + " from specified keystore:" + path);
		return c;
	}
}
