package branevik.handlers;

import branevik.server.VFS;

import com.branevik.client.Common;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the file-transfer server's user store (the server is a host program that is not
 * here). Users are read from a folder of user XML files (Common's XML object format) under
 * branevik.users_location (default "./users/"): <group>/<user>/user.XML (the user's settings),
 * <group>/<user>/VFS.XML (the user's virtual folders: virtual path to an item whose "vItems"
 * holds the real {url}) and <group>/groups.XML (group name to a Vector of user names), where
 * group is the user connection group. Only the members the tasks call.
 */
public class UserTools {
	public static UserTools ut = new UserTools();

	static File folder(String group) {
		return new File(System.getProperty("branevik.users_location", "./users/"), group);
	}

	/** Adds the names of the connection group's users to users, sorted. */
	public static void refreshUserList(String group, Vector users) {
		String[] names = folder(group).list();
		if (names == null)
			return;
		Arrays.sort(names);
		for (int x = 0; x < names.length; x++)
			if (new File(folder(group), names[x] + "/user.XML").isFile())
				users.addElement(names[x]);
	}

	/** The connection group's groups: group name to a Vector of user names; empty when it has none. */
	public static Properties getGroups(String group) {
		File f = new File(folder(group), "groups.XML");
		return f.isFile() ? (Properties) Common.readXMLObject(f) : new Properties();
	}

	/** The user's settings, or null when there is no such user. */
	public Properties getUser(String group, String username, boolean flatten) {
		File f = new File(folder(group), username + "/user.XML");
		if (!f.isFile())
			return null;
		Properties user = (Properties) Common.readXMLObject(f);
		if (!user.containsKey("username"))
			user.put("username", username);
		return user;
	}

	public Properties getUser(String group, String username, boolean flatten, boolean cache) {
		return getUser(group, username, flatten);
	}

	/** The user's virtual file system; no folders when the user has none. */
	public VFS getVFS(String group, String username) {
		File f = new File(folder(group), username + "/VFS.XML");
		return new VFS(f.isFile() ? (Properties) Common.readXMLObject(f) : new Properties());
	}
}
