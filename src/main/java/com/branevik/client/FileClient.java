/*
 * Maps the generic client's operations onto the local file system through File_U, turning each
 * File into a listing item with item and makeItem. Reads skip to start and are cut at end; writes
 * go through a RandomAccessFile channel placed at start.
 */
package com.branevik.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;

/** The client for file:// urls: paths are the local file system's. */
public class FileClient extends GenericClient {

	public FileClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "file");
	}

	Properties item(File f) {
		String path = f.getPath().replace('\\', '/');
		if (f.isDirectory() && !path.endsWith("/"))
			path += "/";
		String name = f.getName().equals("") ? "localhost" : f.getName();
		return makeItem(name, f.isDirectory(), f.length(), f.lastModified(), "file://" + (path.startsWith("/") ? "" : "/") + path, Common.all_but_last(f.getPath().replace('\\', '/')));
	}

	public Properties stat(String path) throws Exception {
		File_U f = new File_U(path);
		return f.exists() ? item(f) : null;
	}

	public Vector list(String path, Vector list) throws Exception {
		File_U f = new File_U(path);
		if (!f.exists())
			throw new FileNotFoundException("The system cannot find the path specified:" + path);
		// A plain file lists as itself; listFiles can give null, which the loop guard covers.
		File[] children = f.isDirectory() ? f.listFiles() : new File[] { f };
		for (int x = 0; children != null && x < children.length; x++)
			list.addElement(item(children[x]));
		return list;
	}

	protected InputStream download3(String path, long start, long end, boolean binary) throws Exception {
		File_U f = new File_U(path);
		if (!f.isFile())
			throw new FileNotFoundException("The system cannot find the file specified:" + path);
		InputStream fin = new FileInputStream(f);
		// The skip is capped at the file's length so a start past the end does not end in
		// EOFException.
		if (start > 0)
			fin.skipNBytes(Math.min(start, f.length()));
		// Only a positive end limits the stream, to end - start bytes: start 10, end 25 gives 15
		// bytes.
		return end > 0 ? getLimitedInputStream(fin, start, end) : fin;
	}

	protected OutputStream upload3(String path, long start, boolean truncate, boolean binary) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(new File_U(path), "rw");
		// A negative start counts as 0; with truncate a 100-byte file written from 40 keeps its
		// first 40 bytes.
		start = Math.max(0, start);
		if (truncate)
			raf.setLength(start);
		raf.seek(start);
		return Channels.newOutputStream(raf.getChannel());
	}

	/** Folders are deleted with everything in them. */
	public boolean delete(String path) throws Exception {
		File_U f = new File_U(path);
		if (!f.exists())
			return false;
		// A symbolic link to a folder is deleted as the link itself, without entering the target's
		// contents.
		File[] children = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
		for (int x = 0; children != null && x < children.length; x++)
			delete(children[x].getPath());
		return f.delete();
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		File_U f = new File_U(from), t = new File_U(to);
		if (!f.exists() || (!overwrite && t.exists()))
			return false;
		if (overwrite)
			Files.move(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.move(f.toPath(), t.toPath());
		return true;
	}

	public boolean makedir(String path) throws Exception {
		return new File_U(path).mkdir();
	}

	public boolean makedirs(String path) throws Exception {
		File_U f = new File_U(path);
		// mkdirs gives false when the folder already exists, so that case counts as success.
		return f.mkdirs() || f.isDirectory();
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return new File_U(path).setLastModified(modified);
	}
}
