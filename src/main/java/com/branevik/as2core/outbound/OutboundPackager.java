/*
 * Turns exactly one payload into an AS2 message. The MIME part is optionally compressed, signed
 * and encrypted, in that order. The result is streamed to the body file, and the HTTP header lines
 * are built from OutboundSettings. Signing yields the MIC of the signed content. With compression
 * on as well, a MIC of the uncompressed part is also kept, so a receipt may confirm either one.
 */
package com.branevik.as2core.outbound;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.crypto.SMime;

import jakarta.mail.internet.MimeBodyPart;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Packages payloads into an AS2 message: MIME part, optional compression, signature, encryption, headers. */
public class OutboundPackager {
	/**
	 * Supplies the six random bytes that, together with the uuid and the clock, make up each
	 * Message-ID.
	 */
	final SecureRandom random;

	public OutboundPackager(SecureRandom random) {
		this.random = random;
	}

	/**
	 * Writes the message body to body and returns the message. One payload per message (AS2 1.2);
	 * extraHeaders (may be null) are added to the HTTP headers.
	 */
	public PackagedMessage packageTo(Path body, List<Payload> payloads, OutboundSettings s, String uuid, Map<String, String> extraHeaders) throws Exception {
		if (payloads.size() != 1)
			throw new Exception("one payload per message");
		MimeBodyPart part = SMime.payloadPart(payloads.get(0));
		List<Mic> mics = new ArrayList<Mic>();
		Mic[] mic = new Mic[1];
		// a receiver may compute the MIC of a compressed message over the content it decompressed
		Mic uncompressed = s.compress && s.signDigest != null ? SMime.mic(part, s.signDigest) : null;
		// Each step wraps the previous part, so the signature covers the compressed content and
		// the encryption covers the signature.
		if (s.compress)
			part = SMime.compress(part);
		if (s.signDigest != null)
			part = SMime.sign(part, s.signDigest, s.signKey, s.signCert, mic);
		if (s.cipher != null)
			part = SMime.encrypt(part, s.cipher, s.partnerCert);
		String contentType;
		try (OutputStream out = Files.newOutputStream(body)) {
			contentType = SMime.writeBody(part, out);
		}
		byte[] r = new byte[6];
		random.nextBytes(r);
		// With uuid abc and no messageIdDomain, the id reads <abc.{millis in hex}.{random in
		// hex}@as2>. BigInteger with signum 1 keeps the random value non-negative, and leading
		// zero bytes drop out of its hex.
		String messageId = "<" + uuid + "." + Long.toHexString(System.currentTimeMillis()) + "." + new java.math.BigInteger(1, r).toString(16) + "@" + (s.messageIdDomain == null ? "as2" : s.messageIdDomain) + ">";
		List<String> h = new ArrayList<String>();
		h.add("AS2-Version: " + s.version.header);
		h.add("AS2-From: " + As2Ids.format(s.as2From));
		h.add("AS2-To: " + As2Ids.format(s.as2To));
		h.add("Message-ID: " + messageId);
		h.add("Subject: " + s.subject);
		h.add("From: " + s.from);
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		h.add("Date: " + df.format(new Date()));
		h.add("Mime-Version: 1.0");
		h.add("Content-Type: " + contentType);
		if (s.userAgent != null)
			h.add("User-Agent: " + s.userAgent);
		if (s.mdnMode != MdnMode.NONE) {
			// ASYNC points the receipt request at receiptUrl, while SYNC puts the From value here.
			h.add("Disposition-Notification-To: " + (s.mdnMode == MdnMode.ASYNC ? s.receiptUrl : s.from));
			if (s.mdnOptions != null)
				h.add("Disposition-Notification-Options: " + s.mdnOptions);
			if (s.mdnMode == MdnMode.ASYNC)
				h.add("Receipt-Delivery-Option: " + s.receiptUrl);
		}
		if (extraHeaders != null)
			for (Map.Entry<String, String> e : extraHeaders.entrySet())
				h.add(e.getKey() + ": " + e.getValue());
		// The signed-content MIC goes first, then the uncompressed one. Without signing, both are
		// null and the list stays empty.
		if (mic[0] != null)
			mics.add(mic[0]);
		if (uncompressed != null)
			mics.add(uncompressed);
		// The size is read after the try block closed the stream, so it counts every byte written.
		return new PackagedMessage(uuid, messageId, Collections.unmodifiableList(h), body, Files.size(body), s.mdnMode, Collections.unmodifiableList(mics));
	}
}
