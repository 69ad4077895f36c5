/*
 * Presents the remote folder a url names as a local FUSE file system. Each kernel callback maps
 * its mount path onto that folder, borrows a logged-in client from a shared pool, and answers
 * through the client's stat, list, upload, download, rename and delete calls. Stat results are
 * cached per path, and create, rename, rmdir, truncate and unlink drop the affected keys; write
 * updates the cached size in place. Open streams sit in a transfer cache keyed by "read:" or
 * "write:" plus the path, so sequential calls keep one stream going. release closes those streams
 * and hands their clients back.
 */
package com.branevik.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import jnr.ffi.Platform;
import jnr.ffi.Pointer;
import jnr.ffi.types.mode_t;
import jnr.ffi.types.off_t;
import jnr.ffi.types.size_t;

import ru.serce.jnrfuse.ErrorCodes;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;
import ru.serce.jnrfuse.struct.Statvfs;

public class CrushFuseJNR extends FuseStubFS{
	boolean debug = false;
	VRL vrl = null;
	/**
	 * Idle clients: getClient takes from the front and releaseClient appends after closing.
	 */
	Vector pool = new Vector();
	Properties config = new Properties();
	/**
	 * Path to the client's stat result; entries never expire and are removed only explicitly. Null
	 * results are not stored, so a missing path is asked for again on every call.
	 */
	Properties statCache = new Properties();
	/**
	 * Each entry holds "c" (the client), "in" or "out" (the open stream), "pos" (the next expected
	 * offset, as text) and, after end of file or failure, "closed".
	 */
	Properties transferCache = new Properties();
	String volname = null;
	String mount_path = null;
	String[] options = new String[0];

	public CrushFuseJNR(boolean debug, String url, String volname, boolean buffered){
		init_mount(debug, url, volname, buffered);
	}
	/**
	 * Example: on Windows a volname of "Z" becomes the mount path "Z:\". The volname field keeps
	 * "Z", because it was set before the local copy changed.
	 */
	public void init_mount(boolean debug, String url, String volname, boolean buffered){
		vrl = new VRL(url);
		this.debug = debug;
		this.volname = volname;
		mount_path = "/tmp/" + volname;
		msg("init_mount:" + volname);
		// Mount options give the volume name and stop macOS from writing AppleDouble and xattr
		// files. Linux libfuse knows none of those but the file system name.
		options = new String[] { "-ovolname=" + volname, "-ofsname=" + volname, "-onoappledouble", "-onoapplexattr", "-oauto_xattr" };
		// Linux gets only the file system name.
		if(Platform.getNativePlatform().getOS() == Platform.OS.LINUX){
			options = new String[] { "-ofsname=" + volname };
		}
		if(Platform.getNativePlatform().getOS().toString().equalsIgnoreCase("windows")){
			if(volname.indexOf(":") < 0){
				volname = volname + ":";
			}
			if(!volname.endsWith("\\")){
				volname = volname + "\\";
			}
			mount_path = volname;
		}
	}
	public void mount(){
		try{
			// Linux FUSE needs the mount point directory to exist already.
			if(Platform.getNativePlatform().getOS() == Platform.OS.LINUX) new java.io.File(mount_path).mkdirs();
			// Blocks until unmount. FUSE's own debug output is on only when the system property
			// branevik.fuse.debug is exactly "true".
			super.mount(Paths.get(mount_path), true, (System.getProperty("branevik.fuse.debug", "false").equals("true")), options);
		}catch(Throwable t){
			t.printStackTrace();
			throw t;
		}
	}
	/**
	 * Returns a pooled client if there is one, else a new logged-in one, or null if configuring or
	 * logging in throws.
	 */
	private GenericClient getClient(String path){
		synchronized(pool){
			// Finder metadata files are kept in memory instead of on the remote server
			if(path.endsWith(".DS_Store")){
				return Common.getClient("memory:///", "ds_store_memory", null);
			}
			if(pool.size() > 0){
				GenericClient c = (GenericClient)pool.remove(0);
				msg("getClient:" + c + " (" + path + ")");
				return c;
			}
			GenericClient c = Common.getClient("" + vrl, "CrushFuse:", null);
			try{
				config.put("username", vrl.getUsername());
				config.put("password", vrl.getPassword());
				c.setConfigObj(config);
				c.login(vrl.getUsername(), vrl.getPassword(), "");
				msg("getClient:" + c + " (" + path + ")");
				return c;
			}catch(Exception e){
				msg(e);
			}
		}
		return null;
	}
	/**
	 * A client goes back to the pool already closed. One whose close throws is not pooled, and
	 * memory clients are never pooled.
	 */
	private void releaseClient(GenericClient c){
		if(!(c instanceof MemoryClient))
			msg("releaseClient:" + c);
		try{
			c.close();
			if(!(c instanceof MemoryClient)){
				pool.addElement(c);
			}
		}catch (Exception e) {
			msg(e);
		}
	}
	private Properties stat(GenericClient c, String path) throws Exception{
		if(statCache.containsKey(path))
			return (Properties)statCache.get(path);
		
		Properties stat = c.stat(path);
		if(stat != null){
			statCache.put(path, stat);
		}
		return stat;
	}
	@Override
	public int create(String path, @mode_t long mode, FuseFileInfo fi){
		// Each callback converts its path once here, so cache keys and client calls all use the
		// client's form.
		path = fixPath(path);
		msg("create:" + path);
		GenericClient c = getClient(path);
    	try {
			Properties stats = stat(c, path);
			if(stats!=null)
				return -ErrorCodes.EEXIST();
			// The memory client gets its parent folders made first so the empty file has somewhere
			// to go.
			if(c instanceof MemoryClient)
				c.makedirs(Common.all_but_last(path));
			stats = stat(c, Common.all_but_last(path));
			c.upload_0_byte(path);
			// The next getattr then asks the client and sees the new file.
			statCache.remove(path);
		} catch (Exception e) {
			msg(e);
			return -ErrorCodes.EIO();
		} finally{
			releaseClient(c);
		}
		return 0;
	}
	@Override
	public int getattr(String path, FileStat stat) {
		path = fixPath(path);
		msg("getattr:" + path);
		GenericClient c = getClient(path);
    	try {
			Properties p = stat(c, path);
			if(p!=null){
				// Any type other than FILE is shown as a directory, and a missing type counts as
				// FILE. Permissions are always 0777.
				stat.st_mode.set((p.getProperty("type", "FILE").equalsIgnoreCase("FILE") ? FileStat.S_IFREG : FileStat.S_IFDIR) | 0777);
                stat.st_uid.set(getContext().uid.get());
                stat.st_gid.set(getContext().gid.get());
                stat.st_size.set(Long.parseLong(p.getProperty("size", "0")));
                
                // The seconds field gets milliseconds divided by 1000 and the nanosecond field the
                // rest of the milliseconds.
                stat.st_mtim.tv_nsec.set(Long.parseLong(p.getProperty("modified", "" + System.currentTimeMillis())) % 1000 * 1000000);
                // Example: modified "5123" gives tv_sec 5 and tv_nsec 123000000. A missing value
                // uses the current time.
                stat.st_mtim.tv_sec.set(Long.parseLong(p.getProperty("modified", "" + System.currentTimeMillis())) / 1000);
				return 0;
			}
		} catch (Exception e) {
			msg(e);
		} finally{
			releaseClient(c);
		}
		// A missing path and any exception both report ENOENT.
		return -ErrorCodes.ENOENT();
	}
	@Override
	public int mkdir(String path, @mode_t long mode) {
		path = fixPath(path);
		// Folders use a trailing slash, so their stat cache key differs from the bare form getattr
		// uses.
		if(!path.endsWith("/"))
			path += "/";
		msg("mkdir:" + path);
		GenericClient c = getClient(path);
    	try {
			Properties stats = stat(c, path);
			if(stats!=null)
				return -ErrorCodes.EEXIST();
			c.makedir(path);
		} catch (Exception e) {
			msg(e);
			return -ErrorCodes.EIO();
		} finally{
			releaseClient(c);
		}
		return 0;
	}
	@Override
	public int readdir(String path, Pointer buf, FuseFillDir filter, @off_t long offset, FuseFileInfo fi) {
		path = fixPath(path);
		if(!path.endsWith("/"))
			path += "/";
		msg("readdir:" + path);
		GenericClient c = getClient(path);
    	try {
			Properties p = stat(c, path);
			if(p==null)
				return -ErrorCodes.ENOENT();
			if(p.getProperty("type").equalsIgnoreCase("FILE"))
				return -ErrorCodes.ENOTDIR();
			
            // Passing offset 0 to the filler hands FUSE the whole listing in this one call.
            filter.apply(buf, ".", null, 0);
            filter.apply(buf, "..", null, 0);
            Vector v = new Vector();
            c.list(path, v);
    		for(int x=0; x<v.size(); x++){
    			Properties item = (Properties)v.elementAt(x);
    			filter.apply(buf, item.getProperty("name"), null, 0);
    		}
		} catch (Exception e) {
			msg(e);
			return -ErrorCodes.EIO();
		} finally{
			releaseClient(c);
		}
		return 0;
	}
	@Override
	public int statfs(String path, Statvfs stbuf){
		path = fixPath(path);
		msg("statfs:" + path);
		// 1024^3 blocks of 1024 bytes reports 1 TiB total, all of it free.
		stbuf.f_blocks.set(1024 * 1024 * 1024);
		stbuf.f_frsize.set(1024);
		stbuf.f_bfree.set(1024 * 1024 * 1024);
		stbuf.f_bavail.set(1024 * 1024 * 1024);
		stbuf.f_flag.set(3102);
		return super.statfs(path, stbuf);
	}
	@Override
	public int rename(String path, String newName){
		path = fixPath(path);
		newName = fixPath(newName);
		msg("rename:" + path + "    to:" + newName);
		GenericClient c = getClient(path);
    	try {
			Properties stats = stat(c, path);
			if(stats==null)
				return -ErrorCodes.ENOENT();
			
			// The target's parent folder must exist and be a directory.
			Properties new_stats = stat(c, Common.all_but_last(newName));
			if(new_stats==null)
				return -ErrorCodes.ENOENT();
			if(!new_stats.getProperty("type").equalsIgnoreCase("DIR"))
				return -ErrorCodes.ENOTDIR();

			c.rename(path, newName);
			statCache.remove(path);
			statCache.remove(newName);
		} catch (Exception e) {
			msg(e);
			return -ErrorCodes.EIO();
		} finally{
			releaseClient(c);
		}
		return 0;
	}
	@Override
	public int rmdir(String path){
		path = fixPath(path);
		if(!path.endsWith("/"))
			path += "/";
		msg("rmdir:" + path);
		GenericClient c = getClient(path);
    	try {
			Properties p = stat(c, path);
			if(p==null)
				return -ErrorCodes.ENOENT();
			if(!p.getProperty("type").equalsIgnoreCase("DIR"))
				return -ErrorCodes.ENOTDIR();
			c.delete(path);
			statCache.remove(path);
			// Both the "/x/" and "/x" keys are dropped, since getattr looks the folder up without
			// the slash.
			statCache.remove(path.substring(0, path.length() - 1));
		} catch (Exception e) {
			msg(e);
			return -ErrorCodes.EIO();
		} finally{
			releaseClient(c);
		}
		return 0;
	}
	@Override
	public int truncate(String path, long offset){
		path = fixPath(path);
		msg("truncate:" + path);
		GenericClient c = getClient(path);
    	try {
			Properties p = stat(c, path);
			if(p==null)
				return -ErrorCodes.ENOENT();
			if(!p.getProperty("type").equalsIgnoreCase("FILE"))
				return -ErrorCodes.EISDIR();
			// Truncation is done by opening an upload at the given offset and closing it at once,
			// without writing any data.
			c.upload(path, offset, true, true).close();
			statCache.remove(path);
		} catch (Exception e) {
			msg(e);
			return -ErrorCodes.EIO();
		} finally{
			releaseClient(c);
		}
		return 0;
	}
	@Override
	public int unlink(String path){
		path = fixPath(path);
		msg("unlink:" + path);
		GenericClient c = getClient(path);
    	try {
			Properties p = stat(c, path);
			if(p==null)
				return -ErrorCodes.ENOENT();
			c.delete(path);
			statCache.remove(path);
		} catch (Exception e) {
			msg(e);
			return -ErrorCodes.EIO();
		} finally{
			releaseClient(c);
		}
		return 0;
	}
	@Override
	public int open(String path, FuseFileInfo fi){
		path = fixPath(path);
		return 0;
	}
	@Override
	public synchronized int read(String path, Pointer buf, @size_t long size, @off_t long offset, FuseFileInfo fi){
		path = fixPath(path);
		GenericClient c = null;
		Properties cache = (Properties)transferCache.get("read:" + path);
		// A closed entry means the previous call reached end of file or failed; removing it lets a
		// later read start a new download. A read at (or past) that end returns 0; one before it
		// (the kernel's read-ahead threads may ask out of order) starts that new download now.
		if(cache != null && cache.getProperty("closed", "false").equals("true")){
			transferCache.remove("read:" + path);
			if(offset >= Long.parseLong(cache.getProperty("pos", "-1")))
				return 0;
			cache = null;
		}
		// The first read takes a client and keeps it in the entry until end of file, failure or
		// release.
		if(cache == null){
			cache = new Properties();
			c = getClient(path);
			if(c == null)
				return -ErrorCodes.EIO();
			cache.put("c", c);
			transferCache.put("read:" + path, cache);
		}else{
			c = (GenericClient)cache.get("c");
		}

		
	    try {
			Properties p = stat(c, path);
			if(p==null)return -ErrorCodes.ENOENT();
			if(p.getProperty("type").equalsIgnoreCase("DIR"))return -ErrorCodes.EISDIR();
			InputStream in = null;
			in = (InputStream)cache.get("in");
			// a non-sequential read restarts the download at the requested offset
			if(Long.parseLong(cache.getProperty("pos", "0"))  != offset){
				msg("read: offset reset:" + path + ":" + cache.getProperty("pos", "0") + ":" + offset);
				if(in!=null)
					in.close();
				// The client is closed as well as the stream before the new download starts on it.
				c.close();
				in = null;
			}
			
			if(in==null){
				msg("read:STARTING DOWNLOAD" + path + ":" + cache.getProperty("pos", "0") + ":" + offset);
				in = c.download(path, offset, -1, true);
				cache.put("in", in);
			}
			
			// The loop fills the buffer until it is full or the stream returns -1. Example: size
			// 4096 with chunks of 1000 and 3096 gives pos 4096.
			byte[] b = new byte[(int)size];

			int bytes_read = 0;
			int pos = 0;
			while(bytes_read >=0 && (b.length-pos) > 0){
				bytes_read = in.read(b, pos, b.length-pos);
				if(bytes_read>0)
					pos += bytes_read;
			}
			
			buf.put(0, b, 0, pos);
			
			// At end of stream the client is taken out of the entry and closed, so release does
			// not pool it.
			if(bytes_read < 0){
				cache.remove("c");
				cache.remove("in");

				cache.put("closed", "true");
				
				in.close();
				c.close();

			}
				
			// Example: offset 8192 with 4096 bytes read stores "12288", so a following read at
			// 12288 continues the same stream.
			cache.put("pos", "" + (offset + pos));
			
			return pos;
		} catch (Exception e) {
			// With "pos" gone, the closed check reads -1, so the next read at any offset of -1 or
			// more returns 0 and clears the entry, and the read after that starts over.
			cache.remove("pos");
			cache.remove("c");
			cache.remove("in");

			cache.put("closed", "true");

			try {
				c.close();
			} catch (Exception e1) {
				msg(e1);
			}
			msg(e);
			try {
				c.close();
			} catch (Exception e1) {
			}
		}
	    return -1;
	}
	@Override
	public int write(String path, Pointer buf, @size_t long size, @off_t long offset, FuseFileInfo fi){
		path = fixPath(path);

		GenericClient c = null;
		Properties cache = null;
		// Creating the entry under this lock gives one entry and one client per path even with
		// concurrent writers.
		synchronized(transferCache){
			cache = (Properties)transferCache.get("write:" + path);
	        
			if(cache == null){
				cache = new Properties();
				c = getClient(path);
				if(c == null)
					return -ErrorCodes.EIO();
				cache.put("c", c);
				transferCache.put("write:" + path, cache);
			}else{
				c = (GenericClient)cache.get("c");
			}
		}
			
	        // Writes to one path are serialized on its entry while other paths proceed.
	        synchronized(cache){
			    try {
					Properties stat = stat(c, path);
					if(stat==null)return -ErrorCodes.ENOENT();
					// A missing type defaults to DIR here, so it reports EISDIR.
					if(!stat.getProperty("type", "DIR").equalsIgnoreCase("FILE"))return -ErrorCodes.EISDIR();
					OutputStream out = null;
					out = (OutputStream)cache.get("out");
					// a non-sequential write restarts the upload at the requested offset
					if(Long.parseLong(cache.getProperty("pos", "0"))  != offset){
						msg("write: OFFSET CHANGE" + path + ":" + cache.getProperty("pos", "0") + ":" + offset + " size=" + size);
						if(out!=null)
							out.close();
						if(c!=null)
							c.close();
						out = null;
						cache.remove("pos");
						cache.remove("out");
					}
					
					if(out==null){
						msg("write: UPLOAD STARTED" + path + ":" + cache.getProperty("pos", "0") + ":" + offset + " size=" + size);
						// The upload starts at the write's offset.
						out = c.upload(path, offset, false, true);
						cache.put("out", out);
					}
					byte[] b = new byte[(int)size];
					buf.get(0, b, 0, (int)size);
					out.write(b);
					// getattr sees the grown size before release. Example: cached size 10000, 4096
					// bytes at 8192 gives 12288.
					stat.put("size", "" + Math.max(offset+size, Long.parseLong(stat.getProperty("size", "0"))));

					cache.put("pos", "" + (offset+size));

					return (int)size;
				} catch (Exception e) {
					// The entry is dropped from the transfer cache, so the next write builds a
					// fresh entry with a new client.
					cache.remove("pos");
					cache.remove("c");
					cache.remove("out");
					transferCache.remove("write:" + path);

					cache.put("closed", "true");

					try {
						if(c!=null)
							c.close();
					} catch (Exception e1) {
						msg(e1);
					}
					msg(e);
				}
			    return -1;
		   }
		}
	@Override
	public int release(String path, FuseFileInfo info) {
		path = fixPath(path);
		msg("release:" + path);
		
		// Both entries are removed first, then their streams are closed, and only then are their
		// clients returned to the pool.
		Properties cache_read = (Properties)transferCache.remove("read:" + path);
		try {
			if(cache_read!=null)
				if(cache_read.containsKey("in"))
					((InputStream)cache_read.remove("in")).close();
		} catch (IOException e) {
			msg(e);
		}
		Properties cache_write = (Properties)transferCache.remove("write:" + path);
		try {
			if(cache_write!=null)
				if(cache_write.containsKey("out"))
					((OutputStream)cache_write.remove("out")).close();
		} catch (Exception e) {
			msg(e);
		}
		if(cache_read!=null)
			releaseClient((GenericClient)cache_read.remove("c"));
		if(cache_write!=null)
			releaseClient((GenericClient)cache_write.remove("c"));
		return 0;
	}

	/**
	 * A path of the mount (from its root, "/") as the client's path: the mount's root is the
	 * folder the url names. Each kernel call's path is fixed once, at its start.
	 */
	private String fixPath(String path){
		// Example: url path "/data" and mount path "/a/b" give "/data/a/b"; the mount root "/"
		// gives "/data/".
		String root = vrl.getPath().endsWith("/") ? vrl.getPath() : vrl.getPath() + "/";
		return root + path.substring(1);
	}
	public void msg(String s){
		// Logging happens only in debug mode. It goes to a shared Vector stored in the system
		// properties when one is present, otherwise to stdout.
		if(!debug)
			return;
		Vector logDisk = (Vector)System.getProperties().get("com.branevik.client.crushdrive.log");
		if(logDisk!=null)
			logDisk.addElement("CrushDrive:" + s);
		else
			System.out.println(new Date() + ":CrushFuse:" + s);
	}
	/**
	 * Logs the thread and exception, then each stack frame as class.method:line, all through
	 * msg(String), so nothing is logged when debug is off.
	 */
	public void msg(Exception e){
		StackTraceElement[] ste = e.getStackTrace();
		msg(Thread.currentThread().getName() + ":" + e.toString());
		for(int x=0; x<ste.length; x++){
			msg(ste[x].getClassName() + "." + ste[x].getMethodName() + ":" + ste[x].getLineNumber());
		}
	}
}
