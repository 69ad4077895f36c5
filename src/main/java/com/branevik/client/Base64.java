package com.branevik.client;

/** Base64 as the clients use it: decode takes standard or URL-safe text, with or without padding and line breaks. */
public class Base64 {

	public static String encodeBytes(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	public static byte[] decode(String s) {
		// Whitespace goes first so the padding count below sees only base64 characters.
		s = s.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
		// Unpadded input is padded to a multiple of four, so "YQ" becomes "YQ==" and decodes to
		// one byte.
		while (s.length() % 4 != 0)
			s += "=";
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static byte[] decode(byte[] b) {
		return decode(new String(b, java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}
