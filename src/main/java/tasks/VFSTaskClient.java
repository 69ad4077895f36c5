/*
 * Implements the GenericClient operations as a read-only view of one user's virtual file system.
 * login2 takes the server group from the URL host and loads that user's VFS and user record, so it
 * has to run before list or stat. list and stat pass only entries accepted by
 * LIST_handler.checkName under the user's file_filter. The change operations return false and the
 * stream methods return null.
 */
package tasks;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.UserTools;
import branevik.server.LIST_handler;
import branevik.server.VFS;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class VFSTaskClient extends GenericClient {

	VFS uVFS = null;
	Properties user = null;
	String url = "";
	Properties config = new Properties();
	public VFSTaskClient(String url, String header, Vector log) {
		super(header, log);
		if(url.endsWith("/"))
			url = url.substring(0, url.lastIndexOf("/"));
		this.url = url;
		config.put("protocol", "VFS");
	}

	public String login2(String username, String password, String clientid) throws Exception {
		config.put("username", username);
		config.put("password", password);
		if(clientid!=null)
			config.put("clientid", clientid);
		config.put("serverGroup", new VRL(url).getHost());
		// uVFS and user stay null until this runs, and list and stat dereference both.
		uVFS = UserTools.ut.getVFS(config.getProperty("serverGroup"), config.getProperty("username"));
		user = UserTools.ut.getUser(config.getProperty("serverGroup"), config.getProperty("username"), true);
		// Returns an empty string; this code checks no password.
		return "";
	}

	public Vector list(String start_path, Vector list) throws Exception {
		Vector list2 = new Vector();
		// The listing goes into a fresh vector, so only entries passing the filter reach the
		// caller's list, which is returned with them appended.
		uVFS.appendListing(start_path, list2, "", 1, 1000, true, null, null, null);
		for(int x = 0; x < list2.size(); x++){
			Properties p = (Properties)list2.elementAt(x);
			if(LIST_handler.checkName(p, false, false, user.getProperty("file_filter", ""), null))
				list.addElement(p);
		}
		return list;
	}

	public boolean delete(String filePath) throws Exception {
		return false;
	}

	public boolean makedir(String filePath) throws Exception {
		return false;
	}
	public boolean makedirs(String filePath) throws Exception {
		return false;
	}
	public boolean rename(String rnfr, String rnto) throws Exception {
		return false;
	}

	public Properties stat(String filePath) throws Exception {
		Properties p = uVFS.get_item(filePath);
		// An item rejected by the filter is reported as null, the same as a missing one.
		if(LIST_handler.checkName(p, false, false, user.getProperty("file_filter", ""), null))
			return p;
		else
			return null;
	}

	public boolean mdtm(String filePath, long date) throws Exception {
		return false;
	}

	protected InputStream download3(String filePath, long startPos, long endPos, boolean binary)
			throws Exception {
		return null;
	}

	protected OutputStream upload3(String filePath, long startPos, boolean truncate, boolean binary)
			throws Exception {
		return null;
	}

}
