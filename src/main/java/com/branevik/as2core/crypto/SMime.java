package com.branevik.as2core.crypto;

import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.outbound.Payload;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * The S/MIME steps of AS2 on BouncyCastle: the payload part, compression (RFC 5402), signing with
 * the MIC of the signed part, encryption, writing the HTTP body, and reading a (signed) MDN.
 */
public class SMime {
	/**
	 * One provider instance is handed to each builder through setProvider.
	 */
	static final BouncyCastleProvider BC = new BouncyCastleProvider();

	/** The payload as a binary MIME part. */
	public static MimeBodyPart payloadPart(Payload p) throws Exception {
		// A null type makes both the data source and the Content-Type header use
		// application/octet-stream.
		final String type = p.contentType() == null ? "application/octet-stream" : p.contentType();
		final Payload payload = p;
		MimeBodyPart part = new MimeBodyPart();
		// The source reopens the payload on every read of the content; reparse at the end reads it
		// once, and the returned part keeps only those bytes.
		part.setDataHandler(new DataHandler(new DataSource() {
			public InputStream getInputStream() throws IOException {
				return payload.source().open();
			}

			public OutputStream getOutputStream() throws IOException {
				throw new IOException("read only");
			}

			public String getContentType() {
				return type;
			}

			public String getName() {
				return payload.name();
			}
		}));
		part.setHeader("Content-Type", type);
		part.setHeader("Content-Transfer-Encoding", "binary");
		// Quotes are removed so the name cannot close the quoted filename early; a null or empty
		// name gives no Content-Disposition.
		if (p.name() != null && !p.name().equals(""))
			part.setHeader("Content-Disposition", "attachment; filename=\"" + p.name().replace("\"", "") + "\"");
		// The extra headers are set last, so one with the same name replaces the Content-Type,
		// transfer encoding or disposition set above.
		if (p.headers() != null)
			for (Map.Entry<String, String> e : p.headers().entrySet())
				part.setHeader(e.getKey(), e.getValue());
		return reparse(part);
	}

	public static MimeBodyPart compress(MimeBodyPart part) throws Exception {
		SMIMECompressedGenerator gen = new SMIMECompressedGenerator();
		gen.setContentTransferEncoding("binary");
		return reparse(gen.generate(part, new ZlibCompressor()));
	}

	/** The signed multipart (as a part) and, in mic[0], the MIC of the signed content. */
	public static MimeBodyPart sign(MimeBodyPart part, DigestAlg alg, PrivateKey key, X509Certificate cert, Mic[] mic) throws Exception {
		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		gen.setContentTransferEncoding("binary");
		// The signature name always ends in withRSA, so key must be an RSA key.
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build(alg.signatureAlg(), key, cert));
		// Only the signer's certificate travels in the signature.
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		MimeMultipart mm = gen.generate(part);
		MimeBodyPart signed = new MimeBodyPart();
		signed.setContent(mm);
		// Copies the multipart's Content-Type, with its boundary and micalg, onto the wrapping
		// part so writeBody returns it later.
		signed.setHeader("Content-Type", mm.getContentType());
		MimeBodyPart out = reparse(signed);
		// the digests exist once the multipart was written out (by reparse)
		mic[0] = new Mic((byte[]) gen.getGeneratedDigests().values().iterator().next(), alg);
		return out;
	}

	/** The MIC of an unsigned part: the digest of the part as sent, headers included. */
	public static Mic mic(MimeBodyPart part, DigestAlg alg) throws Exception {
		MessageDigest md = MessageDigest.getInstance(alg.jca);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// writeTo includes the part headers, so any header change after this call changes what the
		// MIC should be.
		part.writeTo(b);
		return new Mic(md.digest(b.toByteArray()), alg);
	}

	public static MimeBodyPart encrypt(MimeBodyPart part, CipherAlg alg, X509Certificate cert) throws Exception {
		SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
		gen.setContentTransferEncoding("binary");
		// The content key is encrypted to the public key of cert, so only that certificate's
		// private key opens the message.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(BC));
		return reparse(gen.generate(part, new JceCMSContentEncryptorBuilder(alg.oid).setProvider(BC).build()));
	}

	/** Writes the part's content (what goes after the HTTP headers) and returns its Content-Type. */
	public static String writeBody(MimeBodyPart part, OutputStream out) throws Exception {
		// The raw stream is the content without the part headers; those headers are sent as HTTP
		// headers instead.
		InputStream in = part.getRawInputStream();
		in.transferTo(out);
		in.close();
		// A folded value is joined onto one line for its HTTP header:
		// "multipart/signed;\r\n\tprotocol=..." becomes "multipart/signed; protocol=...".
		return part.getContentType().replaceAll("\\s*\\r?\\n\\s*", " ");
	}

	/** A part written out and read back, so that later steps see exactly the bytes that are sent. */
	static MimeBodyPart reparse(MimeBodyPart part) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		part.writeTo(b);
		// After this the bytes are fixed, so later steps and writeTo calls see the same boundary
		// and headers.
		return new MimeBodyPart(new ByteArrayInputStream(b.toByteArray()));
	}

	/**
	 * The fields of an MDN (lower-case names: disposition, original-message-id,
	 * received-content-mic ...; "signed" true/false; "text" the human-readable part). A signed MDN
	 * must verify with one of the trusted certificates (by its key; with pinByKey false the signer
	 * must also name that certificate) and use a digest the policy allows; an unsigned one is
	 * refused unless acceptUnsigned. Throws with the reason otherwise.
	 */
	public static Map<String, String> readMdn(String contentType, byte[] body, List<X509Certificate> trust, boolean pinByKey, boolean acceptUnsigned, CryptoPolicy policy) throws Exception {
		Map<String, String> out = new LinkedHashMap<String, String>();
		// A null type, a null body or an empty body throws before any parsing.
		if (contentType == null || body == null || body.length == 0)
			throw new Exception("the MDN is empty");
		MimeMultipart mm = new MimeMultipart(new ByteArrayDataSource(body, contentType));
		String ct = contentType.toLowerCase(Locale.ROOT);
		if (ct.startsWith("multipart/signed")) {
			SMIMESigned s = new SMIMESigned(mm);
			// Only the first signer is checked.
			SignerInformation si = (SignerInformation) s.getSignerInfos().getSigners().iterator().next();
			String oid = si.getDigestAlgOID();
			// Only SHA-1 and MD5 count as weak; the policy lets any other digest OID pass.
			boolean weak = oid.equals(OIWObjectIdentifiers.idSHA1.getId()) || oid.equals(PKCSObjectIdentifiers.md5.getId());
			if (weak && policy == CryptoPolicy.MODERN)
				throw new Exception("the MDN is signed with SHA-1 or MD5, which the MODERN policy refuses");
			boolean ok = false;
			// Stops at the first certificate that verifies; a null or empty trust list leaves ok
			// false, so the MDN is refused.
			for (int x = 0; trust != null && x < trust.size() && !ok; x++) {
				// With pinByKey false, a certificate the signer ID does not name is skipped; with
				// it true, each certificate is tried by its key alone.
				if (!pinByKey && !si.getSID().match(new X509CertificateHolder(trust.get(x).getEncoded())))
					continue;
				try {
					ok = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(trust.get(x)));
				} catch (Exception e) {
					ok = false;
				}
			}
			if (!ok)
				throw new Exception("the MDN signature does not verify with the partner certificate");
			out.put("signed", "true");
			// The signed content must itself be a multipart, the report.
			Object c = s.getContent().getContent();
			if (!(c instanceof MimeMultipart))
				throw new Exception("the signed MDN holds no report");
			mm = (MimeMultipart) c;
		} else if (ct.startsWith("multipart/report")) {
			if (!acceptUnsigned)
				throw new Exception("the MDN is not signed");
			out.put("signed", "false");
		} else {
			throw new Exception("the answer is not an MDN (" + contentType + ")");
		}
		boolean found = false;
		for (int x = 0; x < mm.getCount(); x++) {
			BodyPart bp = mm.getBodyPart(x);
			if (bp.isMimeType("message/disposition-notification")) {
				// The notification body is read as header lines, with names lower-cased; a
				// repeated name keeps its last value.
				InternetHeaders h = new InternetHeaders(((MimeBodyPart) bp).getRawInputStream());
				for (Enumeration en = h.getAllHeaders(); en.hasMoreElements();) {
					jakarta.mail.Header hd = (jakarta.mail.Header) en.nextElement();
					out.put(hd.getName().toLowerCase(Locale.ROOT), hd.getValue().trim());
				}
				found = true;
			} else if (bp.isMimeType("text/plain")) {
				// ISO-8859-1 maps each byte to one char, so no byte can fail to decode; a later
				// text/plain part overwrites an earlier one.
				out.put("text", new String(((MimeBodyPart) bp).getRawInputStream().readAllBytes(), "ISO-8859-1").trim());
			}
		}
		if (!found)
			throw new Exception("the MDN has no disposition notification");
		return out;
	}
}
