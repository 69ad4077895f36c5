package com.branevik.client;

import java.util.Date;
import java.util.Properties;

/**
 * The clients' own HTTP connection. This holds the request side that request signing reads
 * (AWSSignature): the URL, its settings, the method, the headers and the path encoding choice.
 */
public class URLConnection {
	VRL url = null;
	Properties config = null;
	String method = "GET";
	Properties request_props = new Properties();
	boolean remove_double_encoding = false;
	Date date = null;

	URLConnection(VRL url, Properties config) {
		this.url = url;
		this.config = config == null ? new Properties() : config;
	}

	public static URLConnection openConnection(VRL url, Properties config) {
		return new URLConnection(url, config);
	}

	public VRL getURL() {
		return url;
	}

	public Properties getConfig() {
		return config;
	}

	/** The Date header of the response; null before one arrived. */
	public Date getDate() {
		return date;
	}

	public void setRequestMethod(String method) {
		this.method = method;
	}

	public String getRequestMethod() {
		return method;
	}

	/** Sets a request header; a null value removes it. */
	public void setRequestProperty(String key, String value) {
		if (value == null)
			request_props.remove(key);
		else
			request_props.put(key, value);
	}

	public Properties getRequestProps() {
		return request_props;
	}

	public void setRemoveDoubleEncoding(boolean remove_double_encoding) {
		this.remove_double_encoding = remove_double_encoding;
	}

	public boolean getRemoveDoubleEncoding() {
		return remove_double_encoding;
	}

	/** Turns a percent sign encoded twice back into one: "%2520" gives "%20". */
	public static String remove_double_encoding_of_special_chars(String s) {
		return s.replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
	}
}
