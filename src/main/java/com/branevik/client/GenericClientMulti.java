package com.branevik.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Replication: one primary destination and its replicas. Reads go to the primary; every write,
 * delete, rename, folder and date change goes to all of them. A path under the primary url's
 * folder maps to the same place under each replica url's folder.
 */
public class GenericClientMulti extends GenericClient {
	Vector clients = new Vector(); // GenericClient, the primary first
	Vector vrls = new Vector(); // VRL of each client's url
	String primary_dir = "/";

	public GenericClientMulti(String url, String header, Vector log, Vector replica_urls) {
		super(header, log);
		this.url = Common.getBaseUrl(url);
		primary_dir = Common.all_but_last(new VRL(url).getPath());
		add(url, header, log);
		for (int x = 0; x < replica_urls.size(); x++)
			add("" + replica_urls.elementAt(x), header, log);
	}

	void add(String u, String header, Vector log) {
		GenericClient c = Common.getClient(u, header, log);
		if (c == null)
			throw new IllegalArgumentException("No client for " + new VRL(u).safe());
		clients.addElement(c);
		vrls.addElement(new VRL(u));
	}

	GenericClient c(int x) {
		return (GenericClient) clients.elementAt(x);
	}

	/** The path on client x. */
	String path(int x, String path) {
		if (x == 0 || !path.startsWith(primary_dir))
			return path;
		String dir = ((VRL) vrls.elementAt(x)).getPath();
		return (dir.endsWith("/") ? dir : dir + "/") + path.substring(primary_dir.length());
	}

	public String login2(String username, String password, String clientid) throws Exception {
		String r = c(0).login(username, password, clientid);
		for (int x = 1; x < clients.size(); x++)
			c(x).login(((VRL) vrls.elementAt(x)).getUsername(), ((VRL) vrls.elementAt(x)).getPassword(), clientid);
		return r;
	}

	public void logout() throws Exception {
		for (int x = 0; x < clients.size(); x++)
			c(x).logout();
	}

	public void close() throws Exception {
		super.close();
		for (int x = 0; x < clients.size(); x++)
			c(x).close();
	}

	public Vector list(String path, Vector list) throws Exception {
		return c(0).list(path, list);
	}

	public Properties stat(String path) throws Exception {
		return c(0).stat(path);
	}

	protected InputStream download3(String path, long start, long end, boolean binary) throws Exception {
		return c(0).download(path, start, end, binary);
	}

	protected OutputStream upload3(String path, long start, boolean truncate, boolean binary) throws Exception {
		final OutputStream[] outs = new OutputStream[clients.size()];
		for (int x = 0; x < outs.length; x++)
			outs[x] = c(x).upload(path(x, path), start, truncate, binary);
		return new OutputStream() {
			public void write(int b) throws IOException {
				for (int x = 0; x < outs.length; x++)
					outs[x].write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				for (int x = 0; x < outs.length; x++)
					outs[x].write(b, off, len);
			}

			public void flush() throws IOException {
				for (int x = 0; x < outs.length; x++)
					outs[x].flush();
			}

			public void close() throws IOException {
				for (int x = 0; x < outs.length; x++)
					outs[x].close();
			}
		};
	}

	public boolean delete(String path) throws Exception {
		boolean ok = c(0).delete(path);
		for (int x = 1; x < clients.size(); x++)
			c(x).delete(path(x, path));
		return ok;
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		boolean ok = c(0).rename(from, to, overwrite);
		for (int x = 1; x < clients.size(); x++)
			c(x).rename(path(x, from), path(x, to), overwrite);
		return ok;
	}

	public boolean makedir(String path) throws Exception {
		boolean ok = c(0).makedir(path);
		for (int x = 1; x < clients.size(); x++)
			c(x).makedir(path(x, path));
		return ok;
	}

	public boolean makedirs(String path) throws Exception {
		boolean ok = c(0).makedirs(path);
		for (int x = 1; x < clients.size(); x++)
			c(x).makedirs(path(x, path));
		return ok;
	}

	public boolean mdtm(String path, long modified) throws Exception {
		boolean ok = c(0).mdtm(path, modified);
		for (int x = 1; x < clients.size(); x++)
			c(x).mdtm(path(x, path), modified);
		return ok;
	}

	public String doCommand(String command) throws Exception {
		String r = super.doCommand(command);
		for (int x = 0; x < clients.size(); x++)
			c(x).doCommand(command);
		return r;
	}

	public void setConfig(String key, Object value) {
		super.setConfig(key, value);
		for (int x = 0; x < clients.size(); x++)
			c(x).setConfig(key, value);
	}

	public void setConfigObj(Properties p) {
		super.setConfigObj(p);
		for (int x = 0; x < clients.size(); x++)
			c(x).setConfigObj(p);
	}

	public void setupConfig(Properties prefs, Properties item) {
		super.setupConfig(prefs, item);
		for (int x = 0; x < clients.size(); x++)
			c(x).setupConfig(prefs, item);
	}
}
