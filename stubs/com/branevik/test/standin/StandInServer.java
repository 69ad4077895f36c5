package com.branevik.test.standin;

import com.branevik.client.Common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stands in for the file-transfer server the test program (com.branevik.test.Start) tests, which
 * is a separate product and cannot be had here. A plain stand-in on 127.0.0.1, kept in memory:
 *
 * - its admin web API at http://127.0.0.1:port/WebInterface/function/ (the commands the admin,
 *   provisioning, vfs and port steps (with raise_server_limits) send: login with the auth cookie and c2f token,
 *   getSessionTimeout, getUserName, getUserInfo, getCustomForm, getXMLListing, logout,
 *   getUserList, getServerSettingItems, getServerItem, setServerItem, dumpStack, getAdminXMLListing,
 *   adminAction newFolder/deleteItem, getUser and setUserItem xmlItem=user); any other command
 *   answers that this server does not have it;
 * - an SFTP server (Apache MINA SSHD) on the same users: password (and keyboard-interactive)
 *   logins, each user's home the folder of its first FILE: VFS item, else root/users/name/.
 *
 * Users live in server groups; admin users have the (CONNECT) admin right. Admin file paths are
 * absolute paths under the root, which dumpStack gives as the server's working dir. The server
 * settings are only kept (read and written); permissions, limits, PGP, OTP and delegated admins
 * are not part of the stand-in.
 *
 * java com.branevik.test.standin.StandInServer root http_port sftp_port admin:password [user:password ...]
 */
public class StandInServer {

	File root = null;
	int http_port = 0;
	int sftp_port = 0;
	HttpServer http = null;
	SshServer sshd = null;
	/** Server group -> user name -> {user, permissions, vfs_items}. */
	Properties groups = new Properties();
	/** Auth cookie -> {username, c2f}. */
	Properties sessions = new Properties();
	Properties server_settings = new Properties();

	public StandInServer(String root, int http_port, int sftp_port) throws IOException {
		this.root = new File(root).getCanonicalFile();
		this.root.mkdirs();
		this.http_port = http_port;
		this.sftp_port = sftp_port;
		server_settings.put("max_users", "200");
		server_settings.put("max_connection_single_ip", "50");
		server_settings.put("random_password_length", "8");
		server_settings.put("min_password_length", "3");
		server_settings.put("blank_passwords", "false");
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		for (int x = 3; x < args.length; x++) {
			String[] up = args[x].split(":", 2);
			s.addUser("MainUsers", up[0], up[1], x == 3);
		}
		s.start();
		System.out.println("Stand-in server: http://127.0.0.1:" + s.getHttpPort() + "/ sftp://127.0.0.1:" + s.getSftpPort() + "/ root " + s.root);
	}

	public synchronized void addUser(String group, String name, String password, boolean admin) {
		Properties user = new Properties();
		user.put("username", name);
		user.put("password", password);
		if (admin)
			user.put("site", "(CONNECT)");
		Properties u = new Properties();
		u.put("user", user);
		Properties permissions = new Properties();
		Vector vfs_items = new Vector();
		if (!admin) {
			// One mount at "/": the folder users/name/ of the root, with every right.
			permissions.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
			Properties item = new Properties();
			item.put("url", "FILE:" + new File(root, "users/" + name).getPath() + "/");
			item.put("type", "DIR");
			Vector one = new Vector();
			one.addElement(item);
			Properties mount = new Properties();
			mount.put("name", name);
			mount.put("path", "/");
			mount.put("vfs_item", one);
			vfs_items.addElement(mount);
		}
		u.put("permissions", permissions);
		u.put("vfs_items", vfs_items);
		users(group).put(name, u);
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", http_port), 50);
		http.createContext("/WebInterface/function/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String reply;
				try {
					reply = command(ex);
				} catch (Exception e) {
					reply = "failure: " + e;
				}
				byte[] b = reply.getBytes("UTF8");
				ex.getResponseHeaders().add("Content-Type", reply.startsWith("<?xml") ? "text/xml" : "text/plain");
				ex.sendResponseHeaders(200, b.length);
				OutputStream out = ex.getResponseBody();
				out.write(b);
				out.close();
			}
		});
		http.start();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(sftp_port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(root, "standin_host.key").toPath()));
		sshd.setPasswordAuthenticator(new PasswordAuthenticator() {
			public boolean authenticate(String username, String password, ServerSession session) {
				Properties u = findUser(username);
				return u != null && ((Properties) u.get("user")).getProperty("password", "").equals(password);
			}
		});
		sshd.setFileSystemFactory(new VirtualFileSystemFactory() {
			public Path getUserHomeDir(SessionContext session) throws IOException {
				return home(session.getUsername()).toPath();
			}
		});
		sshd.setSubsystemFactories(Arrays.asList(new SftpSubsystemFactory()));
		sshd.start();
		Vector server_list = new Vector();
		String[] ports = { "HTTP", "" + getHttpPort(), "SFTP", "" + getSftpPort() };
		for (int x = 0; x < ports.length; x += 2) {
			Properties item = new Properties();
			item.put("serverType", ports[x]);
			item.put("ip", "127.0.0.1");
			item.put("port", ports[x + 1]);
			item.put("linkedServer", "MainUsers");
			server_list.addElement(item);
		}
		server_settings.put("server_list", server_list);
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		try {
			if (sshd != null)
				sshd.stop(true);
		} catch (IOException e) {
		}
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getSftpPort() {
		return sshd.getPort();
	}

	public File getRoot() {
		return root;
	}

	public Properties getServerSettings() {
		return server_settings;
	}

	synchronized Properties users(String group) {
		if (!groups.containsKey(group))
			groups.put(group, new Properties());
		return (Properties) groups.get(group);
	}

	public synchronized Properties findUser(String name) {
		for (Enumeration e = groups.elements(); e.hasMoreElements();) {
			Properties u = (Properties) ((Properties) e.nextElement()).get(name);
			if (u != null)
				return u;
		}
		return null;
	}

	/** The user's home: the folder of its first FILE: VFS item, else root/users/name/. */
	File home(String name) {
		File home = new File(root, "users/" + name);
		Properties u = findUser(name);
		Vector vfs = u == null ? null : (Vector) u.get("vfs_items");
		if (vfs != null && vfs.size() > 0) {
			Vector items = (Vector) ((Properties) vfs.elementAt(0)).get("vfs_item");
			String url = items == null || items.size() == 0 ? "" : ((Properties) items.elementAt(0)).getProperty("url", "");
			if (url.toUpperCase().startsWith("FILE:"))
				home = new File(Common.url_decode(url.substring(5)));
		}
		home.mkdirs();
		return home;
	}

	/** A file under the root for an admin path; null for a path outside it. */
	File adminFile(String path) throws IOException {
		File f = new File(path).getCanonicalFile();
		return f.getPath().equals(root.getPath()) || f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
	}

	static String result(String status, Object data) throws Exception {
		Properties p = new Properties();
		p.put("response_status", status);
		if (data != null)
			p.put("response_data", data);
		return Common.getXMLString(p, "result");
	}

	static Properties params(String s) {
		Properties p = new Properties();
		String[] pairs = s == null ? new String[0] : s.split("&");
		for (int x = 0; x < pairs.length; x++) {
			int eq = pairs[x].indexOf('=');
			if (eq > 0)
				p.put(pairs[x].substring(0, eq), Common.url_decode(pairs[x].substring(eq + 1)));
		}
		return p;
	}

	/** An XML object sent as a form value: url-encoded once more ("+" as %2B), so decoded again. */
	static Object xmlParam(Properties p, String key) {
		String xml = Common.url_decode(p.getProperty(key, ""));
		if (xml.trim().equals(""))
			return null;
		return Common.readXMLObject(new ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	String command(HttpExchange ex) throws Exception {
		InputStream in = ex.getRequestBody();
		String body = new String(in.readAllBytes(), "UTF8");
		Properties p = params(ex.getRequestMethod().equalsIgnoreCase("GET") ? ex.getRequestURI().getRawQuery() : body);
		String command = p.getProperty("command", "");
		if (command.equals("login")) {
			Properties u = findUser(p.getProperty("username", ""));
			if (u == null || !((Properties) u.get("user")).getProperty("password", "").equals(p.getProperty("password", "")))
				return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><loginResult><response>failure</response><message>Wrong user name or password.</message></loginResult>";
			String auth = Common.makeBoundary(30);
			Properties session = new Properties();
			session.put("username", p.getProperty("username", ""));
			session.put("c2f", auth.substring(auth.length() - 4));
			sessions.put(auth, session);
			ex.getResponseHeaders().add("Set-Cookie", "CrushAuth=" + auth + "; path=/; HttpOnly");
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><loginResult><response>success</response><c2f>" + session.getProperty("c2f") + "</c2f></loginResult>";
		}
		String cookie = "" + ex.getRequestHeaders().getFirst("Cookie");
		int at = cookie.indexOf("CrushAuth=");
		String auth = at < 0 ? "" : cookie.substring(at + 10).split(";")[0].trim();
		Properties session = (Properties) sessions.get(auth);
		if (session == null || (p.containsKey("c2f") && !p.getProperty("c2f").equals(session.getProperty("c2f"))))
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><commandResult><response>failure: not logged in</response></commandResult>";
		String username = session.getProperty("username");
		Properties me = findUser(username);
		boolean admin = me != null && ((Properties) me.get("user")).getProperty("site", "").indexOf("(CONNECT)") >= 0;
		if (command.equals("logout")) {
			sessions.remove(auth);
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><commandResult><response>Logged out.</response></commandResult>";
		} else if (command.equals("getSessionTimeout")) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><commandResult><response>600</response></commandResult>";
		} else if (command.equals("getUserName")) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><commandResult><username>" + username + "</username><response>" + username + "</response></commandResult>";
		} else if (command.equals("getUserInfo")) {
			Properties info = new Properties();
			info.put("username", username);
			info.put("user_priv_options", admin ? "(CONNECT)" : "");
			return Common.getXMLString(info, "userInfo");
		} else if (command.equals("getCustomForm")) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><commandResult><response></response></commandResult>";
		} else if (command.equals("getXMLListing")) {
			Properties listing = new Properties();
			listing.put("path", p.getProperty("path", "/"));
			listing.put("listing", list(new File(home(username), Common.dots(p.getProperty("path", "/")))));
			return Common.getXMLString(listing, "listingInfo");
		} else if (!admin) {
			return result("failure: Access Denied", null);
		} else if (command.equals("dumpStack")) {
			return "Stand-in server\nWorking dir: " + root.getPath() + "/\n";
		} else if (command.equals("getUserList")) {
			Vector names = new Vector(users(p.getProperty("serverGroup", "MainUsers")).keySet());
			Properties list = new Properties();
			list.put("user_list", names);
			Properties data = new Properties();
			data.put("user_list", list);
			return result("OK", data);
		} else if (command.equals("getServerSettingItems")) {
			Properties values = new Properties();
			String[] keys = p.getProperty("keys", "").split(",");
			for (int x = 0; x < keys.length; x++)
				if (server_settings.get(keys[x].trim()) != null)
					values.put(keys[x].trim(), server_settings.get(keys[x].trim()));
			Properties data = new Properties();
			data.put("result_value", values);
			return result("OK", data);
		} else if (command.equals("getServerItem")) {
			Object o = settingsItem(p.getProperty("key", ""));
			if (o == null)
				return result("failure: no item " + p.getProperty("key", ""), null);
			Properties data = new Properties();
			data.put("result_value", o);
			return result("OK", data);
		} else if (command.equals("setServerItem")) {
			// One value at a slash path; sent url-encoded once more like the XML values, so decoded again.
			String key = p.getProperty("key", "");
			Object parent = settingsItem(key.substring(0, Math.max(0, key.lastIndexOf('/'))));
			if (!(parent instanceof Properties))
				return result("failure: no item " + key, null);
			((Properties) parent).put(key.substring(key.lastIndexOf('/') + 1), Common.url_decode(p.getProperty("data", "")));
			return result("OK", null);
		} else if (command.equals("getAdminXMLListing")) {
			File dir = adminFile(p.getProperty("path", "/"));
			if (dir == null)
				return result("failure: Access Denied", null);
			StringBuffer sb = new StringBuffer();
			File[] items = dir.listFiles();
			for (int x = 0; items != null && x < items.length; x++) {
				sb.append("lp = {};\n");
				sb.append("lp.href_path=\"" + Common.url_encode(items[x].getPath(), "/") + "\";\n");
				sb.append("lp.type=\"" + (items[x].isDirectory() ? "DIR" : "FILE") + "\";\n");
				sb.append("lp.name=\"" + Common.url_encode(items[x].getName()) + "\";\n");
				sb.append("l[l.length]=lp;\n");
			}
			Properties listing = new Properties();
			listing.put("path", p.getProperty("path", "/"));
			listing.put("listing", sb.toString());
			return Common.getXMLString(listing, "listingInfo");
		} else if (command.equals("adminAction")) {
			File f = adminFile(new File(p.getProperty("path", "/"), p.getProperty("name", "")).getPath());
			if (f == null || p.getProperty("name", "").equals(""))
				return result("failure: Access Denied", null);
			if (p.getProperty("action", "").equals("newFolder"))
				return result(f.mkdirs() ? "OK" : "failure: could not make " + f, null);
			if (p.getProperty("action", "").equals("deleteItem")) {
				Common.recurseDelete_U(f.getPath(), false);
				return result(f.exists() ? "failure: could not delete " + f : "OK", null);
			}
			return result("failure: no admin action " + p.getProperty("action", "") + " in this stand-in", null);
		} else if (command.equals("getUser")) {
			Properties u = (Properties) users(p.getProperty("serverGroup", "MainUsers")).get(p.getProperty("username", ""));
			if (u == null)
				return result("failure: no user " + p.getProperty("username", ""), null);
			Vector vfs = new Vector();
			Vector mounts = (Vector) u.get("vfs_items");
			for (int x = 0; x < mounts.size(); x++) {
				Properties mount = (Properties) mounts.elementAt(x);
				Vector items = (Vector) mount.get("vfs_item");
				Properties item = (Properties) Common.CLONE(items == null || items.size() == 0 ? new Properties() : items.elementAt(0));
				item.put("name", mount.getProperty("name", ""));
				item.put("path", mount.getProperty("path", "/"));
				Vector one = new Vector();
				one.addElement(item);
				vfs.addElement(one);
			}
			Properties user_items = new Properties();
			user_items.put("user", Common.CLONE(u.get("user")));
			user_items.put("permissions", Common.CLONE(u.get("permissions")));
			user_items.put("vfs_items", vfs);
			Properties data = new Properties();
			data.put("user_items", user_items);
			return result("OK", data);
		} else if (command.equals("setUserItem") && p.getProperty("xmlItem", "").equals("user")) {
			Properties group = users(p.getProperty("serverGroup", "MainUsers"));
			String name = p.getProperty("username", "");
			if (p.getProperty("data_action", "").equals("delete"))
				return result(group.remove(name) == null ? "failure: no user " + name : "OK", null);
			Object user = xmlParam(p, "user");
			if (!(user instanceof Properties) || name.equals(""))
				return result("failure: no user given", null);
			Object permissions = xmlParam(p, "permissions");
			Object vfs_items = xmlParam(p, "vfs_items");
			Properties u = new Properties();
			u.put("user", user);
			u.put("permissions", permissions instanceof Properties ? permissions : new Properties());
			u.put("vfs_items", vfs_items instanceof Vector ? vfs_items : new Vector());
			if (!p.getProperty("old_username", "").equals(""))
				group.remove(p.getProperty("old_username"));
			group.put(name, u);
			return result("OK", null);
		}
		return result("failure: the command " + command + (p.containsKey("xmlItem") ? " xmlItem=" + p.getProperty("xmlItem") : "") + " is not in this stand-in server", null);
	}

	/** A server_settings item by its slash path ("server_settings/server_list/0/port"). */
	Object settingsItem(String key) {
		String[] parts = key.split("/");
		if (!parts[0].equals("server_settings"))
			return null;
		Object o = server_settings;
		for (int x = 1; x < parts.length && o != null; x++) {
			if (o instanceof Properties)
				o = ((Properties) o).get(parts[x]);
			else if (o instanceof Vector && parts[x].matches("\\d+") && Integer.parseInt(parts[x]) < ((Vector) o).size())
				o = ((Vector) o).elementAt(Integer.parseInt(parts[x]));
			else
				o = null;
		}
		return o;
	}

	static Vector list(File dir) {
		Vector v = new Vector();
		File[] items = dir.listFiles();
		for (int x = 0; items != null && x < items.length; x++) {
			Properties item = new Properties();
			item.put("name", items[x].getName());
			item.put("type", items[x].isDirectory() ? "DIR" : "FILE");
			item.put("size", "" + items[x].length());
			v.addElement(item);
		}
		return v;
	}
}
