/*
 * Signs an HTTP request with AWS Signature Version 4. sign works out the host, region and service,
 * then writes the date, payload hash and token headers onto the connection. authorization then
 * builds the canonical request from those headers, hashes it into a string to sign, and HMACs that
 * with a key derived by signatureKey. regionFromHost and serviceFromHost read the scope off known
 * storage host names when the task leaves it blank.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AWSSignature {
	public static final String ALGORITHM = "AWS4-HMAC-SHA256";
	public static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";
	private static final char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Returns true when Common.V() returns 12 or more, or otherwise when the system property
	 * branevik.v12_beta is exactly "true".
	 */
	public static boolean enabled() {
		if(Common.V() < 12 && !System.getProperty("branevik.v12_beta", "false").equals("true")) {
			return false;
		}
		return true;
	}
	
	//	Signs the request with AWS Signature Version 4.
	//	With unsigned_payload the body hash is sent as UNSIGNED-PAYLOAD.
	public static void sign(URLConnection urlc, String access_key, String secret_key, String session_token, String region_name, String service_name, byte[] payload, boolean unsigned_payload) throws Exception {
		if(!AWSSignature.enabled()) {
			throw new Exception("AWS Signature requires BraneVik 12, or the v12_beta preference on 11.");
		}
		// A date already on the connection is reused, so the x-amz-date header and the credential
		// scope agree with it.
		Date date = urlc.getDate();
		if(date == null) {
			date = new Date();
		}
		VRL vrl = urlc.getURL();
		String host = vrl.getHost();
		// The port becomes part of the signed Host value except for 80 and 443; a VRL on port
		// 9000, for example, signs as host:9000.
		if(vrl.getPort() != 80 && vrl.getPort() != 443) {
			host += ":" + vrl.getPort();
		}
		if(region_name == null || region_name.trim().equals("")) {
			region_name = regionFromHost(host);
		}
		if(service_name == null || service_name.trim().equals("")) {
			service_name = serviceFromHost(host);
		}
		if(region_name.trim().equals("") || service_name.trim().equals("")) {
			throw new Exception("AWS Signature: the region and the service could not be read off " + host + ", set them on the task.");
		}
		urlc.setRequestProperty("Host", host);
		// A null payload is hashed as an empty byte array.
		String payload_hash = (unsigned_payload ? AWSSignature.UNSIGNED_PAYLOAD : hex(sha256(payload == null ? new byte[0] : payload)));
		urlc.setRequestProperty("x-amz-content-sha256", payload_hash);
		urlc.setRequestProperty("x-amz-date", amzDate(date));
		if(session_token != null && !session_token.trim().equals("")) {
			//	Temporary credentials.
			urlc.setRequestProperty("x-amz-security-token", session_token.trim());
		} else {
			urlc.setRequestProperty("x-amz-security-token", null);
		}
		// This step must come last, because authorization reads the request properties and so
		// signs the Host and x-amz-* headers set above.
		urlc.setRequestProperty("Authorization", authorization(urlc.getRequestMethod(), requestTarget(urlc), urlc.getRequestProps(), payload_hash, date, access_key.trim(), secret_key, region_name.trim(), service_name.trim(), urlc.getConfig()));
	}
	
	//	The canonical URI is the request path, encoded the same way urlc encodes it.
	public static String requestTarget(URLConnection urlc) {
		String target = Common.url_encode(urlc.getURL().getPath(), "/.#@&?!\\=+~");
		if(urlc.getRemoveDoubleEncoding()) {
			target = URLConnection.remove_double_encoding_of_special_chars(target);
		}
		// A relative path still yields an absolute canonical URI, so bucket/key becomes
		// /bucket/key.
		if(!target.startsWith("/")) {
			target = "/" + target;
		}
		return(target);
	}
	
	public static String authorization(String verb, String target, Properties request, String payload_hash, Date date, String access_key, String secret_key, String region_name, String service_name, Properties config) throws Exception {
		SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd", Locale.US);
		yyyymmdd.setTimeZone(TimeZone.getTimeZone("GMT"));
		String datestamp = yyyymmdd.format(date);
		String amzdate = amzDate(date);
		
		// Only the first '?' splits the target, so /b/k?x=1 gives the URI /b/k and the query x=1.
		int q = target.indexOf("?");
		String canonical_uri = (q < 0 ? target : target.substring(0, q));
		String canonical_querystring = canonicalQueryString(q < 0 ? "" : target.substring(q + 1));
		//	only host, content-type and x-amz-* headers are signed
		Vector names = new Vector();
		Properties values = new Properties();
		for(Enumeration keys = request.keys(); keys.hasMoreElements();) {
			String key = "" + keys.nextElement();
			String low = key.trim().toLowerCase(Locale.ROOT);
			if(low.equals("host") || low.equals("content-type") || low.startsWith("x-amz-")) {
				// Header names are compared in lower case, so Host and host count as one header
				// whose name is listed once, and the value read last from the properties wins.
				if(!values.containsKey(low)) {
					names.addElement(low);
				}
				values.put(low, ("" + request.getProperty(key)).trim());
			}
		}
		String[] sorted = new String[names.size()];
		for(int x = 0; x < sorted.length; x++) {
			sorted[x] = names.elementAt(x) + "";
		}
		Arrays.sort(sorted);
		String canonical_headers = "";
		String signed_headers = "";
		// Each header line ends with a newline and the canonical request adds one more, which
		// leaves a blank line before the signed list. With host and x-amz-date set, signed_headers
		// becomes host;x-amz-date.
		for(int x = 0; x < sorted.length; x++) {
			canonical_headers += sorted[x] + ":" + values.getProperty(sorted[x]) + "\n";
			signed_headers += (signed_headers.equals("") ? "" : ";") + sorted[x];
		}
		String canonical_request = verb.trim().toUpperCase(Locale.ROOT) + "\n" + canonical_uri + "\n" + canonical_querystring + "\n" + canonical_headers + "\n" + signed_headers + "\n" + payload_hash;
		// Only the logged and stored copy has the token masked; the hash below uses the real
		// canonical request.
		String shown_request = canonical_request;
		if(values.getProperty("x-amz-security-token") != null) {
			shown_request = canonical_request.replace("x-amz-security-token:" + values.getProperty("x-amz-security-token") + "\n", "x-amz-security-token:********\n");
		}
		if(config != null) {
			// The canonical request, with any session token masked, is copied into the config so a
			// caller can compare it with the server's version when a signature is rejected.
			config.put("canonical_request", shown_request);
		}
		Common.log("AWS_SIGNATURE", 2, "canonical_request:----------------\n" + shown_request + "\n----------------");
		String credential_scope = datestamp + "/" + region_name + "/" + service_name + "/aws4_request";
		String string_to_sign = AWSSignature.ALGORITHM + "\n" + amzdate + "\n" + credential_scope + "\n" + hex(sha256(canonical_request.getBytes("UTF8")));
		Common.log("AWS_SIGNATURE", 2, "string_to_sign:----------------\n" + string_to_sign + "\n----------------");
		// The signature is the lowercase hex HMAC of the string to sign under the derived key.
		String signature = hex(hmacSHA256(string_to_sign.getBytes("UTF8"), signatureKey(secret_key, datestamp, region_name, service_name)));
		return(AWSSignature.ALGORITHM + " Credential=" + access_key + "/" + credential_scope + ", SignedHeaders=" + signed_headers + ", Signature=" + signature);
	}
	
	//	Query pairs sorted by name, then by value.
	public static String canonicalQueryString(String query) {
		// A blank query gives an empty canonical string.
		if(query.trim().equals("")) {
			return("");
		}
		String[] pairs = query.split("&");
		String[] sortable = new String[pairs.length];
		for(int x = 0; x < pairs.length; x++) {
			int eq = pairs[x].indexOf("=");
			//	name and value joined by a \0, so equal names sort by their value
			sortable[x] = (eq < 0 ? pairs[x] : pairs[x].substring(0, eq)) + "\0" + (eq < 0 ? "" : pairs[x].substring(eq + 1));
		}
		// Because \0 sorts below every other char, a name sorts before a longer name it prefixes,
		// so a=2 comes before ab=1. For example, b=2&a=1&a=0 becomes a=0&a=1&b=2, and a pair
		// without '=' such as flag comes back as flag=.
		java.util.Arrays.sort(sortable);
		String canonical = "";
		for(int x = 0; x < sortable.length; x++) {
			// indexOf(0) finds the \0 separator added above.
			int sep = sortable[x].indexOf(0);
			canonical += (x > 0 ? "&" : "") + sortable[x].substring(0, sep) + "=" + sortable[x].substring(sep + 1);
		}
		return(canonical);
	}
	
	private static String bareHost(String host) {
		// Lowercases the host and cuts it at the first ':', so Host:9000 becomes host.
		host = (host + "").toLowerCase(java.util.Locale.ROOT);
		if(host.indexOf(":") >= 0) {
			host = host.substring(0, host.indexOf(":"));
		}
		return(host);
	}
	
	private static boolean isRegion(String label) {
		//	us-west-2, cn-north-1, us-gov-west-1
		return(label.matches("[a-z]{2}(-gov|-iso[a-z]?)?-[a-z]+-[0-9]+"));
	}
	
	//	A label that is s3 or starts with s3-
	private static boolean hasS3Label(String[] parts) {
		for(int x = 0; x < parts.length; x++) {
			if(parts[x].equals("s3") || parts[x].startsWith("s3-")) {
				return(true);
			}
		}
		return(false);
	}
	
	public static String regionFromHost(String host) {
		host = bareHost(host);
		// For an Oracle host, the label right before .oraclecloud.com is the region; with no dot
		// in front of it, the whole prefix is returned.
		if(host.endsWith(".oraclecloud.com") && host.indexOf("-") >= 0) {
			//	objectstorage.us-ashburn-1.oraclecloud.com
			String s = host.substring(0, host.indexOf(".oraclecloud.com"));
			return(s.substring(s.lastIndexOf(".") + 1));
		}
		else if(host.endsWith(".cloudflarestorage.com") || host.endsWith(".googleapis.com")) {
			//	CloudFlare and Google sign with the region auto
			return("auto");
		}
		boolean aws = host.endsWith(".amazonaws.com");
		String[] parts = host.split("\\.");
		// Non-AWS hosts qualify only with an s3 label, and with no region label they give a blank,
		// which makes sign throw.
		if(aws || hasS3Label(parts)) {
			//	Scan back to front for a region label.
			for(int x = parts.length - 1; x >= 0; x--) {
				if(isRegion(parts[x])) {
					return(parts[x]);
				}
			}
			//	an amazonaws.com host without a region label signs as us-east-1
			return(aws ? "us-east-1" : "");
		}
		return("");
	}
	
	//	A blank means the service could not be told from the host.
	public static String serviceFromHost(String host) {
		host = bareHost(host);
		if(host.endsWith(".oraclecloud.com") || host.endsWith(".cloudflarestorage.com") || host.endsWith(".googleapis.com")) {
			return("s3");
		}
		boolean aws = host.endsWith(".amazonaws.com");
		String[] parts = host.split("\\.");
		if(aws) {
			//	the third label from the end, or the label before a region label
			String service = (parts.length >= 3 ? parts[parts.length - 3] : parts[0]);
			// The loop runs down to index 1 and keeps overwriting, so the region label nearest the
			// front decides. For sqs.us-east-2.amazonaws.com the default is us-east-2, and the
			// region match then gives sqs.
			for(int x = parts.length - 1; x > 0; x--) {
				if(isRegion(parts[x])) {
					service = parts[x - 1];
				}
			}
			if(service.startsWith("s3")) {
				//	s3-accelerate and the other s3 variants sign as s3
				service = "s3";
			}
			return(service);
		} else {
			// Outside AWS, only an s3 label names a service.
			return(hasS3Label(parts) ? "s3" : "");
		}
	}
	
	public static String amzDate(Date date) {
		// Formats in GMT like the datestamp in authorization, so that datestamp is always the
		// first eight characters of this value.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return(f.format(date));
	}
	
	public static byte[] sha256(byte[] data) throws Exception {
		return(MessageDigest.getInstance("SHA-256").digest(data));
	}
	
	public static byte[] hmacSHA256(byte[] data, byte[] key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return(mac.doFinal(data));
	}
	
	public static byte[] signatureKey(String secret_key, String datestamp, String region_name, String service_name) throws Exception {
		// Each step uses the previous result as the HMAC key, chaining the date, region, service
		// and the fixed aws4_request, so the key is bound to one day and one scope.
		byte[] k = ("AWS4" + secret_key).getBytes("UTF8");
		k = hmacSHA256(datestamp.getBytes("UTF8"), k);
		k = hmacSHA256(region_name.getBytes("UTF8"), k);
		k = hmacSHA256(service_name.getBytes("UTF8"), k);
		return(hmacSHA256("aws4_request".getBytes("UTF8"), k));
	}
	
	public static String hex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for(int x = 0; x < bytes.length; x++) {
			// Masking with 0xFF maps a negative byte into 0..255, so -1 becomes ff and 15 becomes
			// 0f.
			int v = (bytes[x] & 0xFF);
			chars[x * 2] = hexArray[v >>> 4];
			chars[x * 2 + 1] = hexArray[v & 0x0F];
		}
		return(new String(chars));
	}
}
