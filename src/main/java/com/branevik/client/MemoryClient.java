package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The client for memory:// urls: files and folders kept in this JVM, shared by every memory
 * client of the same host, so what one uploads the next can read. Needs no login.
 */
public class MemoryClient extends GenericClient {

	static class Entry {
		boolean dir;
		byte[] data = new byte[0];
		long modified = System.currentTimeMillis();
	}

	static final Hashtable<String, Entry> store = new Hashtable<String, Entry>();
	String host = "";

	public MemoryClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		this.host = new VRL(url).getHost();
		config.put("protocol", "memory");
	}

	String key(String path) {
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return host + ":" + (path.startsWith("/") ? path : "/" + path);
	}

	Entry get(String path) {
		String k = key(path);
		if (k.equals(host + ":/")) {
			Entry root = new Entry();
			root.dir = true;
			return root;
		}
		return store.get(k);
	}

	Properties item(String path, Entry e) {
		String p = key(path).substring(host.length() + 1);
		return makeItem(Common.last(p), e.dir, e.data.length, e.modified, "memory://" + host + p + (e.dir && !p.equals("/") ? "/" : ""), Common.all_but_last(p));
	}

	public Properties stat(String path) throws Exception {
		Entry e = get(path);
		return e == null ? null : item(path, e);
	}

	public Vector list(String path, Vector list) throws Exception {
		Entry e = get(path);
		if (e == null)
			throw new FileNotFoundException("The system cannot find the path specified:" + path);
		if (!e.dir)
			return addItem(list, path, e);
		String prefix = key(path).endsWith("/") ? key(path) : key(path) + "/";
		synchronized (store) {
			for (Enumeration<String> keys = store.keys(); keys.hasMoreElements();) {
				String k = keys.nextElement();
				if (k.startsWith(prefix) && k.indexOf('/', prefix.length()) < 0)
					addItem(list, k.substring(host.length() + 1), store.get(k));
			}
		}
		return list;
	}

	Vector addItem(Vector list, String path, Entry e) {
		list.addElement(item(path, e));
		return list;
	}

	protected InputStream download3(String path, long start, long end, boolean binary) throws Exception {
		Entry e = get(path);
		if (e == null || e.dir)
			throw new FileNotFoundException("The system cannot find the file specified:" + path);
		int from = (int) Math.min(Math.max(0, start), e.data.length);
		int to = end > 0 ? (int) Math.min(end, e.data.length) : e.data.length;
		return new ByteArrayInputStream(e.data, from, Math.max(0, to - from));
	}

	protected OutputStream upload3(final String path, final long start, final boolean truncate, boolean binary) throws Exception {
		Entry parent = get(Common.all_but_last(key(path).substring(host.length() + 1)));
		if (parent == null || !parent.dir)
			throw new FileNotFoundException("The system cannot find the path specified:" + path);
		return new ByteArrayOutputStream() {
			public void close() throws IOException {
				synchronized (store) {
					Entry e = get(path);
					byte[] old = e == null ? new byte[0] : e.data;
					int pos = (int) Math.max(0, start);
					byte[] data = new byte[Math.max(pos + count, truncate ? 0 : old.length)];
					System.arraycopy(old, 0, data, 0, Math.min(old.length, truncate ? pos : old.length));
					System.arraycopy(buf, 0, data, pos, count);
					Entry n = new Entry();
					n.data = data;
					store.put(key(path), n);
				}
			}
		};
	}

	/** Folders are deleted with everything in them. */
	public boolean delete(String path) throws Exception {
		String k = key(path);
		synchronized (store) {
			if (store.remove(k) == null)
				return false;
			store.keySet().removeIf(x -> x.startsWith(k + "/"));
		}
		return true;
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		String f = key(from), t = key(to);
		synchronized (store) {
			if (!store.containsKey(f) || (!overwrite && store.containsKey(t)))
				return false;
			Hashtable<String, Entry> moved = new Hashtable<String, Entry>();
			for (String k : store.keySet())
				if (k.equals(f) || k.startsWith(f + "/"))
					moved.put(t + k.substring(f.length()), store.get(k));
			delete(from);
			store.putAll(moved);
		}
		return true;
	}

	public boolean makedir(String path) throws Exception {
		synchronized (store) {
			Entry parent = get(Common.all_but_last(key(path).substring(host.length() + 1)));
			if (get(path) != null || parent == null || !parent.dir)
				return false;
			Entry e = new Entry();
			e.dir = true;
			store.put(key(path), e);
		}
		return true;
	}

	public boolean mdtm(String path, long modified) throws Exception {
		Entry e = get(path);
		if (e == null)
			return false;
		e.modified = modified;
		return true;
	}
}
