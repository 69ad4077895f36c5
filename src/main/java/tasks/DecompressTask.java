/*
 * Decompresses each item whose URL matches the source filter by streaming it from a source client,
 * through an Apache Commons Compress decoder, into an upload on a destination client. run sorts
 * items into matched ones and pass-through ones, which go straight to newItems. It then calls
 * decompress for each match and, when delete_original is true, repoints the item at the output
 * path. decompress opens fresh clients on every attempt and retries per the "retry" preference,
 * rethrowing the last failure so that run records the error.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class DecompressTask extends Task{
    
   
    public DecompressTask(Properties  prefs,Vector items , Properties info , Vector threads){
        super(prefs,items , info , threads);
    }
    
    /**
     * Runs the whole task on the calling thread and returns null, so callers get no follow-on task
     * from it.
     */
    public Task go(){
        
       run();
       return null;
      
        
    }
    @Override
    public void run() {
    	
        try {
        	Vector foundFiles = new Vector();
            int processed = 0;      
            Properties decompressitem;   
            String url;    
            String filePath;
            
            for (int x = 0; x < items.size(); x++) {       
        		Start.checkStatus(tracker, this);
                decompressitem = (Properties) items.elementAt(x);
                lastItem = decompressitem;
                url = decompressitem.getProperty("url");  
               
                // The decoded URL must match the decoded, variable-expanded sourceFilter; with
                // process_first true only the first match is taken. For example, with three
                // matching items the counter is 1 after the first, so the other two go to newItems
                // untouched.
                if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), decompressitem, info)), Common.url_decode(url), false, 0) && 
                		(processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
                    Start.checkStatus(tracker, this);
                    foundFiles.addElement(decompressitem);
                    processed++;
                }else{
                    newItems.addElement(decompressitem);
                }     
            }
            
            for(int x=0; x < foundFiles.size(); x++){               
            	decompressitem = (Properties)foundFiles.elementAt(x);

                lastItem = decompressitem;
                Start.checkStatus(tracker, this);

    	        // The output path is expanded per item, so item fields inside the template can
    	        // give each file its own destination.
    	        filePath = replace_vars_line(prefs.getProperty("filePath"), decompressitem, info);

                decompress(decompressitem, filePath, prefs.getProperty("compression_type"));
                
                // Since the compressed source was deleted in decompress, the item is rewritten to
                // describe the decompressed file; otherwise it still points at the original.
                if(prefs.getProperty("delete_original", "false").equals("true")){
                	decompressitem.put("name", Common.last(filePath));
                	decompressitem.put("the_file_name", Common.last(filePath));
                    decompressitem.put("the_file_path", filePath);
                    decompressitem.put("url", new VRL(filePath).toString());
                }
                Start.checkStatus(tracker, this);
                this.newItems.add(decompressitem);
                log(true, "true", foundFiles);
                addStat(decompressitem, true);
            }
        } catch (Exception e) {
            // Items in foundFiles that were not reached are not passed on; only lastItem is
            // re-added, and the indexOf check keeps it from being added twice.
            drainLog(true);
            error = e;
            msg(e);
            log(false, e.toString(), null);
            if(newItems.indexOf(lastItem ) < 0)
                newItems.addElement(lastItem);
        }
    }
    
	public boolean decompress(Properties item, String outputPath, String mode) throws Exception{
		VRL vrl, vrl2;
		GenericClient cOut, cIn;
		InputStream compress_in = null;
		long max_bytes = -1;
		
        Properties tempPrefs = null;
    	// One more than the retry setting: "2" gives three attempts; a non-numeric value throws
    	// before any attempt.
    	int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
    	int retry_attempt = 0;
    	while(retry_attempt < retries){  	
    		vrl = new VRL(item.getProperty("url"));
			cIn = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
			compress_in = null;

			tempPrefs = GenericClient.copyConnectionItems(item);
			this.setClientConfig(tempPrefs, cIn, vrl);
    		// S3 clients log in with the parent folder of the object path; every other client uses
    		// a fixed label.
    		if(cIn instanceof S3CrushClient)
    			cIn.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
    		else
    			cIn.login(vrl.getUsername(), vrl.getPassword(), "DecompressTask");
    		
			Start.checkStatus(tracker, this);
			max_bytes = -1;
			// Only the first tar entry is extracted; its size caps the copy so the loop stops at
			// the end of that entry instead of reading the headers that follow.
			if(mode != null && mode.equals("TAR")){
				compress_in = new TarArchiveInputStream(cIn.download(vrl.getPath(), 0, -1, true));
				TarArchiveEntry entry;
				entry = ((TarArchiveInputStream)compress_in).getNextTarEntry();
				max_bytes = entry.getSize();
			}else{
				// Short names map to the factory's format constants; any other non-empty value is
				// passed to the factory as given.
				if(mode != null && mode.equals("BZ2")){
					mode = CompressorStreamFactory.BZIP2;
				}else if(mode != null && mode.equals("GZ")){
					mode = CompressorStreamFactory.GZIP;
				}else if(mode != null && mode.equals("LZMA")){
					mode = CompressorStreamFactory.LZMA;
				}else if(mode != null && mode.equals("PACK200")){
					mode = CompressorStreamFactory.PACK200;
				}else if(mode != null && mode.equals("XZ")){
					mode = CompressorStreamFactory.XZ;
				}else if(mode != null && mode.equals("Z")){
					mode = CompressorStreamFactory.Z;
				}
				// An empty or null mode lets the factory detect the format from the stream's
				// leading bytes.
				if(mode == null || mode.equals(""))
					compress_in = new CompressorStreamFactory().createCompressorInputStream(cIn.download(vrl.getPath(), 0, -1, true));
				else
					compress_in = new CompressorStreamFactory().createCompressorInputStream(mode, cIn.download(vrl.getPath(), 0, -1, true));
			}
			try{

	    		Start.checkStatus(tracker, this);
	    		lastItem = item;
	    		vrl2 = new VRL(outputPath);
	    		Start.checkStatus(tracker, this);
	    		msg("Compressing file entry:" + vrl.safe() + " to " + vrl2.safe());
				cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));

				try{
		    		// The destination is configured from the task preferences, while the source
		    		// used the item's own connection settings.
		    		this.setClientConfig(prefs, cOut, vrl2);
		    		cOut.setupConfig(prefs, item);
		    		if(cOut instanceof S3CrushClient)
		    			cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
		    		else
		    			cOut.login(vrl2.getUsername(), vrl2.getPassword(), "DecompressTask");
		    		// An existing output file is removed first so the upload starts a fresh file
		    		// at offset 0.
		    		if(cOut.stat(vrl2.getPath())!=null)
		    			cOut.delete(vrl2.getPath());
		    		OutputStream out = cOut.upload(vrl2.getPath(), 0, true, true);

					byte b[] = new byte[65535];
					int bytesRead=0;
					long total_bytes_read = 0;
					// Copies until read returns -1 or, when max_bytes is positive, until exactly
					// that many bytes are written.
					while(bytesRead >=0 && (max_bytes <= 0 || max_bytes - total_bytes_read > 0)){
						// Shrinks the buffer for the final read so it cannot cross the entry end:
						// for a 100000-byte entry, after 65535 bytes the buffer becomes 34465.
						if(max_bytes > 0 && b.length > max_bytes - total_bytes_read){
							b = new byte[(int)(max_bytes - total_bytes_read)];
						}
						Start.checkStatus(tracker, this);
						bytesRead = compress_in.read(b);
						if(bytesRead > 0){
							total_bytes_read += bytesRead;
							out.write(b, 0, bytesRead);
						}
					}
					compress_in.close();
					out.close();
			        
			        // The source is deleted only after both streams closed without error.
			        if(prefs.getProperty("delete_original", "false").equals("true")){
			        	cIn.delete(vrl.getPath());
			        }
				}catch(Exception e){
	                msg(e);
	    			if(cOut != null)
	    				cOut.logout();
	    			compress_in.close();
	    			if(cIn != null)
	    				cIn.logout();
	                throw e;
				}

    			compress_in.close();
    			if(cIn != null)
    				cIn.logout();
    			if(cOut != null)
    				cOut.logout();
    			Start.checkStatus(tracker, this);
		        drainLog();
	    		// Success leaves the retry loop at once.
	    		break;
			}catch(Exception e){
				compress_in.close();
    			if(cIn != null)
    				cIn.logout();
    			retry_attempt++;
                drainLog();
                // On the last attempt the exception reaches run. Otherwise it waits retry_delay
                // seconds ("5" gives 5000 ms), optionally scaled by set_power_of_two_delay using
                // the zero-based attempt.
                if(retry_attempt >= retries)
                	throw e;
                msg("Retrying (" + (retry_attempt+1) + "):" + e);
                long delay = (Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000);
                if(prefs.getProperty("power_of_two_delay", "false").equals("true"))
                	delay = set_power_of_two_delay(delay, retry_attempt - 1);

                Thread.sleep((delay));
			}
		}
    	// Reached only after a successful copy; failures always end in an exception.
    	return true;
    }
}
