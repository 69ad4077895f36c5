/*
 * Loads or saves a named list cache kept in the shared info map under "cache_" plus cache_name,
 * stored in a file reached through a client. In read mode (the default), the serialized Vector at
 * cache_folder plus cache_name is read into info, or an empty Vector is stored when the file is
 * absent. Any other mode writes the in-memory Vector to a .tmp file, removes the old file and
 * renames the temp file over it. With no items, a placeholder item supplies the values for
 * variable replacement.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

public class FindCacheTask extends Task{
	public FindCacheTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads); 
	}
	public void run() {
		Properties fake_item = null;
		try {
			newItems=(Vector)items.clone();
			if(this.items.size()==0){
				// No items, so use a dummy item for variable replacement.
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			Properties item = (Properties)items.elementAt(0);
			// The path is built from the first item, which is the placeholder when the list was
			// empty.
			String url=replace_vars_line(prefs.getProperty("cache_folder") + prefs.getProperty("cache_name"), item, info);
			if(url.startsWith("/"))
				url = "file:/" + url;
			if(url.indexOf(":////") < 0){
				url = Common.replace_str(url, "\\", "/");
				url=Common.replace_str(url, "://", ":\\\\");
				url=Common.replace_str(url, "//", "/");
				url=Common.replace_str(url, ":\\\\", "://");
			}
			VRL vrl=new VRL(url);
		    msg("FindCache:"+vrl.safe());
			Properties tempPrefs = GenericClient.copyConnectionItems(item);
				
			GenericClient c=Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));
			setClientConfig(prefs, c, vrl);
			c.setupConfig(tempPrefs, null);
			if(c instanceof S3CrushClient){
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			}
			else
				c.login(vrl.getUsername(), vrl.getPassword(), "FindCacheTask");
			
			Start.checkStatus(tracker, this);
	
			Vector listCache=null;
			try{
				if(prefs.getProperty("cache_mode", "read").equals("read")){
					// Read the cache if it exists, otherwise start with an empty one.
					if(c.stat(vrl.getPath())==null){
						listCache=new Vector();
						info.put("cache_" + prefs.getProperty("cache_name"), listCache);
					}else{
						ObjectInputStream ois=new ObjectInputStream(c.download(vrl.getPath(), 0, -1, true));
						// Limits the object graph depth to 25 and accepts only the listed packages
						// and byte; the trailing !* rejects every other class.
						ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("maxdepth=25;java.lang.*;java.util.*;java.text.*;sun.util.calendar.*;java.math.*;com.branevik.**;branevik.**;com.lanmetia.**;javax.net.**;java.io.*;java.net.*;byte;!*"));
						listCache=(Vector)ois.readUnshared();
						ois.close();
						if(listCache==null)
							listCache=new Vector();
						info.put("cache_" + prefs.getProperty("cache_name"), listCache);
					}
				}else{
					// Save the in-memory cache to a temp file, then move it over the old cache.
					listCache=(Vector)info.get("cache_" + prefs.getProperty("cache_name"));
					// When no cache Vector exists in info, nothing is written.
					if(listCache!=null){
						// Locking the Vector keeps code that synchronizes on the same list from
						// changing it during serialization.
						synchronized (listCache) {
							
							VRL vrl_tmp = new VRL(replace_vars_line(prefs.getProperty("cache_folder") + prefs.getProperty("cache_name"), item, info));
							ObjectOutputStream oos=new ObjectOutputStream(c.upload(vrl.getPath()+".tmp", 0, true, true));
							oos.writeUnshared(listCache);
							oos.flush();
							oos.reset();
							oos.close();
							
							
							// For file urls, the existing file is deleted directly at the path
							// built from the same folder and name; other protocols delete it
							// through the client, only if stat finds it.
							if(vrl_tmp.getProtocol().equalsIgnoreCase("FILE")){
								File_U f = new File_U(vrl_tmp.getPath());
								
								f.delete();
							}
							else
							{
								if ( c.stat(vrl.getPath()) != null){
								c.delete(vrl.getPath());
								}
							}
							
							if(!c.rename(vrl.getPath()+".tmp", vrl.getPath(), true)){
								throw new Exception("Rename of temp cache file to real name failed! "+vrl.safe()+".tmp");
							}
							
						}
					}
				}
			}catch(Exception e){
				// Errors mentioning "exists" are ignored.
				if((""+e).toLowerCase().indexOf("exists") < 0){
					throw e;
				}
			}
	
			c.logout();
		} catch (Exception e) {
			drainLog(true);
			error=e;
			msg(e);
			log(false, e.toString(), null);
		}
		if(fake_item != null)
			newItems.remove(fake_item);
	}
}
