/*
 * Static helpers behind the test client. loadConfigs reads test configurations from a file or a
 * directory, and httpGetCall and httpPostCall send one command to the web interface and return the
 * reply body. getElements, getElement and readXMLObject turn XML replies into nested Properties,
 * Vector and String values. The two HTTP calls fill the command from the given config and read and
 * write the auth cookie held in it, so that config is the state shared with the caller. The
 * remaining methods build clients, default client settings and directory paths, and probe a raw
 * socket.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.xml.XmlStreamHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

public class Utils {
	/**
	 * A path ending in / is scanned as a directory one level deep, with each file name appended
	 * straight onto the path, so the slash is needed for the joined names. Any other path is read
	 * as one file.
	 */
	public static Vector loadConfigs(String path) throws Exception {
		Vector configurations = new Vector();
		if (path.endsWith("/")) {
			Paths.get(new File(path).toURI());
			String list[] = new File_S(path).list();
			for (int x = 0; list != null && x < list.length; x++) {
				File_S f = new File_S((path) + list[x]);
				// Subdirectories are skipped. A file whose name ends in neither _prefs.properties
				// nor _prefs.XML leaves p empty and is not added.
				if (f.isFile()) {
					Properties p = new Properties();
					// An old _prefs.properties file is split by key prefix into admin, VFS and
					// port parts and written next to it as .XML; the split config is what is
					// added to the list.
					if (f.getName().endsWith("_prefs.properties")) {
						// backward compatibility: convert a properties file to an XML config
						try {
							InputStream in = new FileInputStream(f);
							p.load(in);
						} catch (Exception e) {
							Log.msg(e);
						}
						Properties config = new Properties();
						Properties admin_user = new Properties();
						Properties server_item = new Properties();
						Properties test_vfs_config = new Properties();
						Properties test_port_item = new Properties();
						Enumeration keys = p.keys();
						while (keys.hasMoreElements()) {
							String key = keys.nextElement().toString();
							// For example, test_vfs_url=x becomes url=x in the VFS part and
							// test_server_admin_pass=y becomes pass=y in the admin part;
							// unprefixed keys stay in the top-level config.
							if (key.startsWith("test_server_admin_")) {
								admin_user.put(key.substring("test_server_admin_".length()), p.getProperty(key));
							} else if (key.startsWith("test_vfs_")) {
								test_vfs_config.put(key.substring("test_vfs_".length()), p.getProperty(key));
							} else if (key.startsWith("portItem_")) {
								test_port_item.put(key.substring("portItem_".length()), p.getProperty(key));
							} else {
								config.put(key, p.getProperty(key));
							}
						}
						// Converted configs always come with admin testing off and the port item
						// disabled, whatever the old file said.
						admin_user.put("test_admin_actions", "false");
						admin_user.put("test_admin_user", "false");
						config.put("admin_user", admin_user);
						Vector v1 = new Vector();
						v1.add(test_vfs_config);
						config.put("test_vfs_configs", v1);
						test_port_item.put("enabled", "false");
						Vector v = new Vector();
						v.add(test_port_item);
						config.put("portItems", v);
						// An empty or unreadable old file writes nothing and is not added.
						if (!p.isEmpty()) {
							Common.writeXMLObject(f.getPath() + ".XML", config, "config");
							p = config;
						}
					}
					if (f.getName().endsWith("_prefs.XML")) {
						// A _prefs.XML file replaces p with whatever the StAX reader returns.
						p = (Properties) XmlStreamHandler.readXMLStAX(new FileInputStream(f));
					}
					if (!p.isEmpty()) {
						configurations.add(p);
					}
				}
			}
		} else {
			Properties p = null;
			// The stream is closed in finally whether parsing works or throws.
			InputStream in = new FileInputStream(path);
			try {
				// Only the exact upper-case .XML suffix selects the XML reader; anything else is
				// loaded as a properties file.
				if (path.endsWith(".XML")) {
					p = (Properties) XmlStreamHandler.readXMLStAX(in);
				} else {
					p = new Properties();
					p.load(in);
				}
			} finally {
				in.close();
			}
			if (p != null && !p.isEmpty()) {
				configurations.add(p);
			}
		}

		return configurations;
	}

	public static String getUploadDir() {
		// The system property overrides ./Upload/; either way dir gives the result forward slashes
		// and a trailing slash.
		return Utils.dir(System.getProperty("branevik.test.upload_dir", "./Upload/"));
	}

	public static String getDownloadDir() {
		return Utils.dir(System.getProperty("branevik.test.download_dir", "./Download/"));
	}

	public static String dir(String path) {
		path = path.replace('\\', '/');
		return path.endsWith("/") ? path : path + "/";
	}

	public static void telnet(String host, int port) throws Exception {
		Log.msg("Telnet host : " + host + " and port : " + port);
		Socket tmp = new Socket();
		// wait at most 2 seconds for the server's first data
		tmp.setSoTimeout(2000);
		// connect is given no timeout, so only the read below is bounded by the 2 seconds.
		tmp.connect(new InetSocketAddress(host, port));
		if (tmp.isConnected()) {
			Log.msg("Telnet : Connected.");
		}
		try {
			byte[] b = new byte[(16384)];
			// A single read of at most 16384 bytes; the text is built with the platform charset.
			int bytesRead = tmp.getInputStream().read(b);
			if (bytesRead > 0) {
				Log.msg("Telnet : data : " + new String(b, 0, bytesRead));
			} else if (bytesRead < 0) {
				// server closed the connection right after it was opened
				tmp.close();
				Log.msg("Telnet : Socket Closed.");
			}
		} catch (Exception e) {
			if (e instanceof SocketTimeoutException) {
				// no data within the timeout, the connection is still open
				Log.msg("Telnet : " + e.getMessage());
			} else {
				Log.msg(e);
			}
		}
	}

	public static String httpGetCall(String path, String command, Properties config) throws Exception {
		command = Constants.replaceVariables(command, config);
		VRL u = new VRL((config.getProperty("url", "").endsWith("/") ? config.getProperty("url", "") : config.getProperty("url", "") + "/") + path + "?" + command);
		String result = "";
		URLConnection urlc = URLConnection.openConnection(u, config);
		int code = 0;
		try {
			urlc.setRequestMethod("GET");
			urlc.setUseCaches(false);
			urlc.setDoOutput(false);

			// The cookie header is always sent, empty when no cookie is known yet; GET never
			// stores a new one.
			urlc.setRequestProperty("Cookie", "CrushAuth=" + config.getProperty("crushAuth", "") + ";");
			urlc.setReadTimeout(10000);

			code = urlc.getResponseCode();
			// The body is read before the status check so the error message can include it.
			result = consumeResponse(urlc.getInputStream());

			// Any status outside 200–299 throws with code, message and body; the finally block
			// disconnects in every case.
			if (code < 200 || code > 299) {
				throw new Exception("Error : Response code : " + code + " Response message : " + urlc.getResponseMessage() + " Result : " + result);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			urlc.disconnect();
			urlc = null;
		}
		return result;
	}

	public static String httpPostCall(String path, String command, Properties config) throws Exception {
		Log.msg("HTTP POST: command  : " + command);
		command = Constants.replaceVariables(command, config);
		VRL u = new VRL((config.getProperty("url", "").endsWith("/") ? config.getProperty("url", "") : config.getProperty("url", "") + "/") + path);
		String result = "";
		URLConnection urlc = URLConnection.openConnection(u, config);
		int code = 0;
		try {
			urlc.setRequestMethod("POST");
			urlc.setUseCaches(false);
			urlc.setDoOutput(true);

			// Unlike GET, the cookie header is left out until one is known.
			if (!config.getProperty("crushAuth", "").equals("")) {
				urlc.setRequestProperty("Cookie", "CrushAuth=" + config.getProperty("crushAuth", "") + ";");
			}
			// The command is the UTF-8 form body; the read timeout set next still covers waiting
			// for the response.
			urlc.getOutputStream().write(command.getBytes("UTF8"));
			urlc.setReadTimeout(10000);

			code = urlc.getResponseCode();
			result = consumeResponse(urlc.getInputStream());

			// With no cookie yet in config, a reply without one counts as a failed login and
			// throws. Otherwise the first cookie is stored into the passed config and reused by
			// later calls on that same Properties.
			if (config.getProperty("crushAuth", "").equals("") && (urlc.getCookie("CrushAuth") == null)) {
				throw new Exception("Login failed, no CrushAuth cookie");
			} else {
				if (config.getProperty("crushAuth", "").equals("")) {
					config.put("crushAuth", urlc.getCookie("CrushAuth"));
				}
			}
			String cookie = "";
			if (urlc.getHeaderField("SET-COOKIE") != null) {
				cookie = urlc.getHeaderField("SET-COOKIE");
			}

			if (code < 200 || code > 299) {
				throw new Exception("Error : Response code : " + code + " Response message : " + urlc.getResponseMessage() + " Result : " + result);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			urlc.disconnect();
			urlc = null;
		}
		return result;
	}

	/**
	 * Gets the XML element properties.
	 * 
	 * @param input
	 *            the input
	 * 
	 * @return the XML element properties
	 */
	public static Properties getElements(String input) throws Exception {
		Element element;

		// Only the root's children become keys; the root element contributes no name.
		element = Common.getSaxBuilder().build(new ByteArrayInputStream(input.getBytes("UTF8"))).getRootElement();
		return getElement(element, 0);
	}

	public static Properties getElement(Element el, int n) throws Exception {
		// n grows by one for each child visited and is passed down, so it counts siblings as well
		// as depth. Once it passes 40, the nested call returns null and that child is dropped. For
		// example, the 41st child of the root, if it has untyped children, recurses with n = 41
		// and is skipped.
		if (n > 40) {
			return null;
		}
		List l = el.getChildren();
		Properties p = new Properties();
		// Keys are tag names, so a repeated tag overwrites and only its last sibling is kept.
		for (int x = 0; x < l.size(); x++) {
			n++;
			Element el2 = (Element) l.get(x);
			boolean hasChildren = false;
			if (el2.getChildren() != null && el2.getChildren().size() > 0) {
				// Children that have children but no properties or vector type become nested
				// Properties keyed by tag name; typed ones go to getElements(Element).
				if (!el2.getAttributeValue("type", "string").equalsIgnoreCase("properties") && !el2.getAttributeValue("type", "string").equalsIgnoreCase("vector")) {
					Object child = getElement(el2, n);
					if (child != null) {
						p.put(el2.getName(), child);
					}
				} else {
					p.put(el2.getName(), getElements(el2));
				}
			} else if (el2.getChildren() != null && el2.getChildren().size() > 0) {
				p.put(el2.getName(), getElements(el2));
			} else {
				// Leaves also go to getElements(Element), where an untyped leaf gives its text
				// because type defaults to string.
				Object o = getElements(el2);
				if (o != null) {
					p.put(el2.getName(), o);
				}
			}
		}

		return p;
	}

	public static Object getElements(Element element) {
		Object result = null;
		// type defaults to string. A type other than properties, vector or string returns null,
		// and the caller drops the element.
		if (element.getAttributeValue("type", "string").equalsIgnoreCase("properties")) {
			result = new Properties();
			List items2 = element.getChildren();
			// An empty properties or vector element returns null instead of an empty container, so
			// it is left out of its parent.
			if (items2.size() == 0) {
				return null;
			}
			for (int x = 0; x < items2.size(); x++) {
				Element element2 = (Element) items2.get(x);
				Object o = getElements(element2);
				String keyName = element2.getName();
				// The key is the name attribute when present, else the tag name.
				keyName = element2.getAttributeValue("name", keyName);
				if (o != null) {
					((Properties) result).put(keyName, o);
				}
			}
		} else if (element.getAttributeValue("type", "string").equalsIgnoreCase("vector")) {
			result = new Vector();
			List items2 = element.getChildren();

			if (items2.size() == 0) {
				return null;
			}
			for (int x = 0; x < items2.size(); x++) {
				Element element2 = (Element) items2.get(x);
				Object o = getElements(element2);
				if (o != null) {
					((Vector) result).addElement(o);
				}
			}
		} else if (element.getAttributeValue("type", "string").equalsIgnoreCase("string")) {
			result = element.getText();
		}
		return result;
	}

	public static Object readXMLObject(InputStream in) throws Exception {
		Object result = null;

		Document doc = Common.getSaxBuilder().build(in);
		// Same mapping as getElements(String), starting from the document's root at depth 0.
		result = getElement(doc.getRootElement(), 0);
		in.close();
		return result;
	}

	public static String consumeResponse(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		int ch;
		// Each byte becomes one char with no charset decoding, so every char holds a value from 0
		// to 255.
		while ((ch = in.read()) != -1) {
			sb.append((char) ch);
		}
		in.close();
		return sb.toString();
	}

	/* Builds the client for a config's url through Common.getClient; when no client
	 * comes back, the thrown exception explains why for the url's protocol. */
	public static GenericClient clientFor(String url, String header, Vector log) throws Exception {
		String base = Common.getBaseUrl(url);
		// A blank base url skips Common.getClient and goes straight to building the explanation.
		GenericClient c = base.trim().equals("") ? null : Common.getClient(base, header, log);
		if (c != null) {
			return c;
		}
		String protocol = "";
		// A url that fails to parse leaves protocol empty, which adds no reason to the message.
		try {
			protocol = new VRL(url).getProtocol().toLowerCase();
		} catch (Exception e) {
			// url did not even parse
		}
		String why = "";
		if (protocol.equals("smb3")) {
			why = " An smb3:// URL has to name the share - smb3://host/share/ - because the client mounts the share itself. The host on its own is not enough, which is what left the url empty here.";
		} else if (protocol.equals("nfs")) {
			why = " The NFS client is only built when branevik.version is 12 or branevik.v12_beta is on.";
		} else if (!protocol.equals("")) {
			why = " There is no client for \"" + protocol + "\" in this build.";
		}
		throw new Exception("Could not build a client for " + new VRL(url).safe() + "." + why);
	}

	public static Properties getDefaultClientConfigs(VRL vrl) {
		Properties p = new Properties();
		// Protocol matching ignores case. HTTP and HTTPS share one set, SFTP gets another, and any
		// other protocol gets an empty Properties.
		if (vrl.getProtocol().equalsIgnoreCase("HTTP") || vrl.getProtocol().equalsIgnoreCase("HTTPS")) {
			// Multi-Threaded HTTP Client Options
			p.put("multi", "true");
			// Multiple Large File Download - over HTTP(S)
			p.put("multi_segmented_download", "true");
			// All values are strings, including the thread counts.
			p.put("multi_segmented_download_threads", "5");
			// Multiple Large File Upload - over HTTP(S)
			p.put("multi_segmented_upload_threads", "5");
			// Gzip Compression Options
			p.put("receive_compressed", "false");
			p.put("expect_100", "true");
			p.put("send_compressed", "false");
			// HTTPs Options
			p.put("verifyHost", "true");
			// Multiple Connect Consistent Hashing for Uploads and Downloads (good for Load Balanced Servers)
			p.put("haDownload", "false");
			p.put("haUpload", "false");
			p.put("secure_data", "false");

			p.put("webdav_full_url_on_rename", "false");
			// Enable DMZ Stat Caching for WebDAV
			p.put("dmz_stat_caching", "true");
		} else if (vrl.getProtocol().equalsIgnoreCase("SFTP")) {
			// The script hooks and the SSH key entries below default to empty strings.
			p.put("simple", "false");

			// scripts run after login, listing, download and upload
			p.put("after_login_script", "");
			p.put("after_dir_script", "");
			p.put("after_download_script", "");
			p.put("after_upload_script", "");

			// scripts run before login and upload
			p.put("before_login_script", "");
			p.put("before_upload_script", "");

			// script run before logout
			p.put("before_logout_script", "");

			p.put("ssh_private_key", ""); // used for SSH authentication
			p.put("ssh_private_key_pass", ""); // used for SSH authentication
			p.put("ssh_two_factor", "false");

			// Do/Do not send MDTM command
			p.put("no_mdtm", "false");
		}

		return p;
	}
}
