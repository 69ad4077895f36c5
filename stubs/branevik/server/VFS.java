package branevik.server;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the file-transfer server's virtual file system of one user (the server is a host
 * program that is not here): the user's virtual folders, each kept at a real url, listed and
 * looked up through the project's clients (Common.getClient). Items carry their real url and the
 * virtual folder they are in (root_dir). Only the members the tasks call.
 */
public class VFS {
	/** The user's homes: each a Properties of virtual path ("/docs/") to its item, whose "vItems" Vector holds the real location ({url}). */
	public Vector homes = new Vector();

	public VFS(Properties virtual) {
		homes.addElement(virtual);
	}

	/** The virtual folders: virtual path (ending in "/") to real url (ending in "/"). */
	Properties folders() {
		Properties folders = new Properties();
		for (int x = 0; x < homes.size(); x++) {
			Properties virtual = (Properties) homes.elementAt(x);
			Enumeration keys = virtual.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				Object dir_item = virtual.get(key);
				if (!(dir_item instanceof Properties) || !(((Properties) dir_item).get("vItems") instanceof Vector))
					continue;
				Vector vItems = (Vector) ((Properties) dir_item).get("vItems");
				if (vItems.size() == 0)
					continue;
				String url = ((Properties) vItems.elementAt(0)).getProperty("url", "");
				folders.put(key.endsWith("/") ? key : key + "/", url.endsWith("/") ? url : url + "/");
			}
		}
		return folders;
	}

	/** The real url of a virtual path (the deepest virtual folder holding it), or null. */
	String getUrl(String path) {
		Properties folders = folders();
		String found = null;
		Enumeration keys = folders.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if ((path.startsWith(key) || (path + "/").equals(key)) && (found == null || key.length() > found.length()))
				found = key;
		}
		if (found == null)
			return null;
		return folders.getProperty(found) + path.substring(Math.min(found.length(), path.length()));
	}

	static GenericClient client(String url) throws Exception {
		VRL vrl = new VRL(url);
		GenericClient c = Common.getClient(url, "VFS", new Vector());
		c.login(vrl.getUsername(), vrl.getPassword(), "");
		return c;
	}

	/**
	 * Lists a virtual folder (one level, at most max entries) into list: the virtual folders in it,
	 * then its real entries.
	 */
	public void appendListing(String path, Vector list, String filter, int depth, int max, boolean real, Object a, Object b, Object c) throws Exception {
		if (!path.endsWith("/"))
			path += "/";
		Vector here = new Vector();
		Properties folders = folders();
		Enumeration keys = folders.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (!key.equals(path) && key.startsWith(path) && key.substring(path.length(), key.length() - 1).indexOf("/") < 0) {
				Properties item = get_item(key);
				if (item != null)
					here.addElement(item);
			}
		}
		String url = getUrl(path);
		if (url != null) {
			GenericClient client = client(url);
			try {
				client.list(new VRL(url).getPath(), here);
			} finally {
				client.logout();
			}
		}
		for (int x = 0; x < here.size() && list.size() < max; x++) {
			((Properties) here.elementAt(x)).put("root_dir", path);
			list.addElement(here.elementAt(x));
		}
	}

	/** The item at a virtual path (a virtual folder is named as in the VFS), or null when there is none. */
	public Properties get_item(String path) throws Exception {
		String url = getUrl(path);
		if (url == null)
			return null;
		GenericClient client = client(url);
		try {
			Properties item = client.stat(new VRL(url).getPath());
			if (item != null) {
				String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
				item.put("name", Common.last(p));
				item.put("root_dir", Common.all_but_last(p));
			}
			return item;
		} finally {
			client.logout();
		}
	}
}
