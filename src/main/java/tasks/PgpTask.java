/*
 * Runs a PGP step over a list of file items. run keeps the items whose url matches the
 * sourceFilter pattern and passes the rest straight to newItems. It then hands the matches to key
 * inspection, encryption or decryption, chosen by the encryption_method preference. encrypt and
 * decrypt load their keys once through load_key, either from the keystore reached via task_bridge
 * or from any VRL, and reuse them for every item. Each file is streamed through PGPLib from a
 * source client to a temporary destination and then renamed, and the item is rewritten to describe
 * the new file before it goes into newItems. Per-item failures are collected and the last one is
 * rethrown after the loop, so run's catch records it in error.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.KeyStore;
import com.didisoft.pgp.PGPLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class PgpTask extends Task{

	public PgpTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the work synchronously on the caller's thread and returns null, so no follow-on task is
	 * handed back.
	 */
	public Task go(){
		run();
		return null;
	}

	public void run(){
		try{
			Vector valid_items_pgp=new Vector();
	
			int items_done=0;
			for(int x=0;x<items.size();x++){
				Start.checkStatus(this.tracker, this);
				Properties item=(Properties)items.elementAt(x);
				lastItem=item;
				String url=item.getProperty("url");
				// The pattern has its variables resolved against the item, and both pattern and
				// url are URL-decoded before comparing, so encoded characters match as plain text.
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)){
					// Unless process_first is exactly "false" (the default), only the first match
					// is processed and later matches pass through unchanged; e.g. three matches
					// with process_first "true" give one processed item and two items copied to
					// newItems.
					if(items_done==0 || prefs.getProperty("process_first", "false").equals("false")){
						items_done++;
						Start.checkStatus(this.tracker, this);
						{valid_items_pgp.addElement(item);}
					}else{
						this.newItems.addElement(item);
					}
				}else{
					this.newItems.addElement(item);
				}
			}
			msg("PGP filtering has "+valid_items_pgp.size()+" items.");
	
			if(valid_items_pgp.size()>=0){
				Start.checkStatus(this.tracker, this);
				// encryption_method is compared ignoring case: "info" inspects keys, "encrypt"
				// encrypts, and anything else, including an empty value, decrypts.
				if(prefs.getProperty("encryption_method", "").equalsIgnoreCase("info")){
					get_key_params(valid_items_pgp);
				}else if(prefs.getProperty("encryption_method", "").equalsIgnoreCase("encrypt")){
					encrypt(valid_items_pgp);
				}else{
					decrypt(valid_items_pgp);
				}
			}
		}catch(Exception e){
			// The failure is stored in error and logged, and lastItem, the item in progress when
			// the exception escaped, is added to newItems unless it is already there, so it is not
			// lost from the output.
			this.error=e;
			msg(e);
			this.drainLog(true);
			log(false, e.toString(), null);
			
			if(this.newItems.indexOf(lastItem)<0)
				this.newItems.addElement(this.lastItem);
		}
	}

	/**
	 * Returns false without touching anything on an empty list, otherwise true; if any item
	 * failed, every item is still tried and the last failure is thrown at the end.
	 */
	public boolean encrypt(Vector valid_items_pgp) throws Exception {
		Exception pending_error=null;
		Start.checkStatus(this.tracker, this);
		if(valid_items_pgp.isEmpty())
			return false;

        PGPLib pgp=new PGPLib();
        // With ascii_armor on, the armor header is built from the appname system property,
        // upper-cased and padded with spaces.
        if(prefs.getProperty("ascii_armor", "false").equals("true"))
        	pgp.setAsciiVersionHeader(System.getProperty("appname", "BraneVik").toUpperCase() + "#                                        ");
        msg("PGPLib:"+pgp.getAsciiVersionHeader());
    	pgp.setUseExpiredKeys(true);

    	ByteArrayOutputStream baos_public_key=null;
    	ByteArrayOutputStream baos_private_key=null;
    	// key_password is stored encoded and Common.encryptDecrypt with false decodes it;
    	// variables are resolved against the first item only, so every item in the run shares this
    	// password and these keys.
    	String private_pass=this.replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""), false), (Properties)valid_items_pgp.get(0), info);
    	// A key_path starting with "password:" selects passphrase (PBE) encryption, so no key is
    	// loaded and both key buffers stay null.
    	if(!prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
	    	baos_public_key=(ByteArrayOutputStream)load_key(this.replace_vars_line(prefs.getProperty("key_path"), (Properties)valid_items_pgp.get(0), info), false);
	    	if(prefs.getProperty("sign", "false").equals("true")){
	    		String private_path=this.replace_vars_line(prefs.getProperty("private_key_path"), (Properties)valid_items_pgp.get(0), info);
	    		// A key taken from the internal keystore (a pgp:/ path) is unlocked with a fixed
	    		// passphrase instead of key_password.
	    		if(private_path.toLowerCase().startsWith("pgp:/"))
	    			private_pass="branevik";
		    	baos_private_key=(ByteArrayOutputStream)load_key(private_path, true);
	    	}
    	}
		for(int xx=0;xx<valid_items_pgp.size();xx++){
			Start.checkStatus(this.tracker, this);
			Properties item=(Properties)valid_items_pgp.elementAt(xx);
			lastItem=item;
			// Directories are passed on untouched; the_file_type wins over type, and FILE is
			// assumed when neither is set.
			if(item.getProperty("the_file_type", item.getProperty("type","FILE")).equalsIgnoreCase("DIR")){
				newItems.addElement(item);
				continue;
			}
			VRL vrl=new VRL(item.getProperty("url"));
			VRL vrl2=null;
			// S3 output is written straight to the final name plus ".pgp" because no rename
			// follows for S3; other protocols write "name.encrypting.pgp" and rename after
			// success, e.g. report.csv becomes report.csv.encrypting.pgp and then report.csv.pgp.
			if(new VRL(item.getProperty("url")).getProtocol().equalsIgnoreCase("S3")){
				vrl2=new VRL(Common.all_but_last(item.getProperty("url"))+item.getProperty("the_file_name")+".pgp");
			}else{
				vrl2=new VRL(Common.all_but_last(item.getProperty("url"))+item.getProperty("the_file_name")+".encrypting.pgp");
			}
			msg("PGP encrypt src:"+vrl.safe()+" dest:"+vrl2.safe());


			GenericClient c=getClient(vrl, prefs, item);
			GenericClient cOut=getClient(vrl2, prefs, item);
			msg("Encrypting "+vrl.safe());
			try{
				Start.checkStatus(this.tracker, this);
				OutputStream c_out=cOut.upload(vrl2.getPath(), 0, true, true);
				Properties tail_stat=null;
				String cypher=prefs.getProperty("encryption_cypher","").trim();
				// A cypher other than empty or NULL overrides the recipient key's preferred
				// algorithms; pgp is shared by all items, so the override stays set for later
				// items.
				if(!(cypher.equals("") || cypher.equalsIgnoreCase("NULL"))){
					pgp.setOverrideKeyAlgorithmPreferences(true);
					pgp.setCypher(cypher);
				}
				InputStream c_in=null;
				// The source is stat'ed before downloading so its original size is known for the
				// size hint written after encryption.
				if(prefs.getProperty("hint_decrypted_size", "true").equals("true")){
					tail_stat=c.stat(vrl.getPath());
				}
				c_in=c.download(vrl.getPath(), 0, -1, true);
				try{
					if(prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
						// In password mode the passphrase is resolved per item, and integrity
						// protection is driven by a system property rather than a task preference.
						pgp.encryptStreamPBE(c_in, item.getProperty("the_file_name"), this.replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""), false), item, info), c_out, prefs.getProperty("ascii_armor","false").equals("true"), System.getProperty("branevik.pgp_integrity_protect","false").equals("true"));
					}else{
						if(prefs.getProperty("sign", "false").equals("true")){
							// Fresh ByteArrayInputStreams wrap the buffered key bytes for each
							// item, because reading a stream consumes it.
							pgp.signAndEncryptStream(c_in, item.getProperty("the_file_name"),new ByteArrayInputStream(baos_private_key.toByteArray()), private_pass, new ByteArrayInputStream(baos_public_key.toByteArray()), c_out, prefs.getProperty("ascii_armor","false").equals("true"), System.getProperty("branevik.pgp_integrity_protect","false").equals("true"));
						}else{
							pgp.encryptStream(c_in, item.getProperty("the_file_name"), new ByteArrayInputStream(baos_public_key.toByteArray()), c_out, prefs.getProperty("ascii_armor","false").equals("true"), System.getProperty("branevik.pgp_integrity_protect","false").equals("true"));
						}
					}
					if(prefs.getProperty("hint_decrypted_size", "true").equals("true")){
						// For binary output the stream is closed, the written file's size is read,
						// and a second upload appends a marker plus the original size at that
						// offset; e.g. a 1000-byte source encrypted to 1200 bytes gets the trailer
						// written at offset 1200 carrying 1000.
						if(prefs.getProperty("ascii_armor","false").equals("false")){
							if(c_out!=null){
							c_out.close();
							}

							// append the original size as a trailer to the encrypted file
							long pos=Long.parseLong(c.stat(vrl2.getPath()).getProperty("size"));
							c_out=cOut.upload(vrl2.getPath(), pos, false, true);
							c_out.write((":::BRANEVIK#"+tail_stat.getProperty("size")).getBytes());
							c_out.close();
						}else{
							if(c_out!=null){
								c_out.close();
							}
							// Armored output cannot carry a binary trailer, so the size is sent as
							// a SITE command through the source client; any failure is wrapped as
							// an IOException so it takes the cleanup path below.
							try{c.doCommand("SITE PGP_HEADER_SIZE "+tail_stat.getProperty("size")+" "+vrl2.getPath());}catch(Exception e){throw new IOException(e);}
						}
					}
				}catch(Exception e){
					// The destination is closed and deleted if it exists, so no partial encrypted
					// file is left behind; c_out is set to null so finally does not close it
					// twice, and delete errors are only logged so the original exception is
					// rethrown.
					if(c_out!=null){
						c_out.close();
						c_out=null;

						// delete partial.
						try{
							if(cOut!=null && cOut.stat(vrl2.getPath())!=null){
								cOut.delete(vrl2.getPath());
							}
						}catch(Exception ee){msg(ee);}
					}
					throw e;
				}finally{
					if(c_in!=null)
						c_in.close();
					if(c_out!=null)
						c_out.close();
				}

				// delete_original defaults to "true"; a failed delete aborts this item before the
				// rename, leaving the temporary .encrypting.pgp file in place.
				if(prefs.getProperty("delete_original", "true").equals("true")){
					if(!c.delete(vrl.getPath())){
						throw new Exception("delete original failed! "+vrl.safe());
					}
				}
				if(!vrl2.getProtocol().equalsIgnoreCase("S3")){
					// When rename fails, the temporary file is copied to the final name and then
					// deleted; only if that also fails does the item fail.
					if(!cOut.rename(vrl2.getPath(), Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"), true)){
						try{
							Common.streamCopier(cOut.download(vrl2.getPath(), 0L, -1, true),cOut.upload(Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"), 0, true, true),false,true,true);
							cOut.delete(vrl2.getPath());
						}catch(Exception e2){
							msg(e2);
							msg("Fail rename from:"+vrl2.getPath());
							msg("Fail rename to:"+Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"));

							throw new Exception("rename from temp encrypting name failed! "+Common.last(item.getProperty("url"))+".encrypting.pgp");
						}
					}
				}
				

				// The item is rewritten to describe the encrypted output, so later steps see the
				// .pgp file; name mirrors the new the_file_name.
				item.put("url", Common.replace_str(vrl2.toString(), ".encrypting.pgp", ".pgp"));
				item.put("the_file_name", item.getProperty("the_file_name")+".pgp");
				item.put("name", item.getProperty("the_file_name"));
				item.put("the_file_md5", cOut.getLastMd5());
				item.put("md5", cOut.getLastMd5());
				try{
					// A failed size lookup is only logged and the item still passes on.
					item.put("size", cOut.stat(Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp")).getProperty("size"));
				}catch(Exception e){msg(e);}
				copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));
				// With process_first "true" the result goes to the front of newItems so it is
				// handled before passed-through items.
				if(prefs.getProperty("process_first", "false").equals("true"))
					newItems.insertElementAt(item, 0);
				else
					newItems.addElement(item);
				addStat(item, true);
			}catch(Exception e){
				// Errors are remembered rather than thrown, so the remaining items still get
				// processed. Only the last error is rethrown after the loop. The failed item is
				// passed on once, so it is not lost from the output list.
				pending_error=e;
				if(newItems.indexOf(item)<0)
					newItems.addElement(item);
				msg(e);
				// A failure mentioning "key size" adds hints about installing the
				// unlimited-strength JCE policy files.
				if((""+e).indexOf("key size")>=0){
					msg("WARNING: Max encryption strength is 128bit.");
					msg("Strong cryptography extensions are not installed. " +
							" Some SSH clients may fail to connect as they expect AES256 to be available.");
					msg("The files must be downloaded manually and installed in your Java lib/security folder.");
					msg("Find from Google: https://www.google.com/search?q=java+jce+policy");
					msg("Java6 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html");
					msg("Java7 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
					msg("OS X install location: /System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home/lib/security/");
					msg("Windows install location: C:\\Program Files\\Java\\jre6\\lib\\security\\");
				}
			}finally{
				// Clients are returned to the cache whether the item succeeded or failed.
				cache_client(vrl, c);
				cache_client(vrl2, cOut);
			}
			Start.checkStatus(this.tracker, this);
		}
		if(pending_error!=null)
			throw pending_error;
		return true;
	}

	/**
	 * Same contract as encrypt: false on an empty list, true on success, and the last per-item
	 * failure thrown after all items were tried.
	 */
	public boolean decrypt(Vector valid_items_pgp) throws Exception {
		Exception pending_error=null;
		Start.checkStatus(this.tracker, this);
		if(valid_items_pgp.isEmpty())
			return false;

        PGPLib pgp=new PGPLib();
        msg("PGPLib:"+pgp.getAsciiVersionHeader());
    	pgp.setUseExpiredKeys(true);

    	String private_pass=this.replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""), false), (Properties)valid_items_pgp.get(0), info);
    	ByteArrayOutputStream baos_public_key=null;
    	Object baos_private_key=null;
    	// Here key_path names the private key, the reverse of encrypt, and public_key_path is
    	// loaded only when verify is "true".
    	if(!prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
    		String private_path=this.replace_vars_line(prefs.getProperty("key_path"), (Properties)valid_items_pgp.get(0), info);

    		if(private_path.toLowerCase().startsWith("pgp:/"))
    			private_pass="branevik";
	    	baos_private_key=load_key(private_path, true);
	    	if(prefs.getProperty("verify", "false").equals("true")){
		    	baos_public_key=(ByteArrayOutputStream)load_key(this.replace_vars_line(prefs.getProperty("public_key_path"), (Properties)valid_items_pgp.get(0), info), false);
	    	}
    	}
		for(int xx=0;xx<valid_items_pgp.size();xx++){
			Start.checkStatus(this.tracker, this);
			Properties item=(Properties)valid_items_pgp.elementAt(xx);
			lastItem=item;
			if(item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")){
				newItems.addElement(item);
				continue;
			}
			VRL vrl=new VRL(item.getProperty("url"));
			VRL vrl2=null;

			// S3 output is written straight to its final name, the_file_name or the
			// decrypt_file_name template when one other than {name} is set; other protocols write
			// "name.decrypting" and rename to the recovered name afterwards.
			if(new VRL(item.getProperty("url")).getProtocol().equalsIgnoreCase("S3")){
				String temp_name=item.getProperty("the_file_name");
				if(!prefs.getProperty("decrypt_file_name", "{name}").trim().equals("{name}")){
					temp_name=replace_vars_line(prefs.getProperty("decrypt_file_name", "{name}").trim(), item, info);
				}
				vrl2=new VRL(Common.all_but_last(item.getProperty("url"))+temp_name);
			}else{
				vrl2=new VRL(Common.all_but_last(item.getProperty("url"))+item.getProperty("the_file_name")+".decrypting");
			}
			msg("PGP decrypt src:"+vrl.safe()+" dest:"+vrl2.safe());


			GenericClient c=getClient(vrl, prefs, item);
			GenericClient cOut=getClient(vrl2, prefs, item);
			msg("Decrypting "+vrl.safe());
			Start.checkStatus(this.tracker, this);
			
			try{
				String realName=null;
				InputStream c_in=c.download(vrl.getPath(), 0, -1, true);
				OutputStream c_out=cOut.upload(vrl2.getPath(), 0, true, true);
				// verified stays true in the branches that do not verify, so only a failed
				// signature check trips the test below.
				boolean verified=true;
				try{
					// decryptStreamPBE and decryptStream return the file name stored inside the
					// PGP data; the verify branches leave realName null, so it is derived from the
					// source name below.
					if(prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
						realName=pgp.decryptStreamPBE(c_in, private_pass, c_out);
					}else{
						if(prefs.getProperty("verify", "false").equals("true") && baos_private_key instanceof KeyStore){
							verified=pgp.decryptAndVerifyStream(c_in, (KeyStore)baos_private_key, private_pass, c_out);
						}else if(prefs.getProperty("verify", "false").equals("true")){
							verified=pgp.decryptAndVerifyStream(c_in, new ByteArrayInputStream(((ByteArrayOutputStream)baos_private_key).toByteArray()), private_pass , new ByteArrayInputStream(baos_public_key.toByteArray()), c_out);
						}else{
							if(baos_private_key instanceof KeyStore)
								realName=pgp.decryptStream(c_in, (KeyStore)baos_private_key, private_pass, c_out);
							else
								realName=pgp.decryptStream(c_in, new ByteArrayInputStream(((ByteArrayOutputStream)baos_private_key).toByteArray()), private_pass, c_out);
						}
					}
					// A failed signature check throws here so the catch below deletes the
					// decrypted output.
					if(!verified){
						throw new Exception("Verification failed while decrypting!");
					}
					// A decrypt_file_name template other than {name} takes priority over the
					// embedded name.
					if(!prefs.getProperty("decrypt_file_name", "{name}").trim().equals("{name}")){
						realName=replace_vars_line(prefs.getProperty("decrypt_file_name", "{name}").trim(), item, info);
					}
					if(realName!=null)
						realName=Common.last(Common.dots(realName));
					// Colons and slashes become underscores so the embedded name cannot point
					// outside the source directory.
					if(realName!=null && (realName.indexOf(":")>=0 || realName.indexOf("/")>=0)){
						realName=realName.replace(':', '_').replace('/', '_');
					}
					// An embedded name of "filename" or "pgp" is treated as no name.
					if(realName!=null && realName.equalsIgnoreCase("filename")){
						realName=null;
					}
					if(realName!=null && realName.equalsIgnoreCase("pgp")){
						realName=null;
					}
					if(realName!=null && (realName.indexOf("/")>=0 || realName.indexOf("\\")>=0)){
						realName=Common.last(realName);
					}
					// Without a usable name, a .pgp or .gpg suffix is cut off the source name,
					// e.g. data.csv.pgp gives data.csv; any other source name is kept as it is.
					if((realName==null || realName.equals("")) && (vrl.toString().toUpperCase().endsWith(".PGP") || vrl.toString().toUpperCase().endsWith(".GPG"))){
						realName=Common.last(vrl.getName().substring(0, vrl.getName().length()-4));
					}
					if(realName==null || realName.equals("")){
						realName=Common.last(vrl.getName());
					}
				}catch(Exception e){
					if(c_out!=null){
						c_out.close();
						c_out=null;
						// delete partial.
						try{
							if(cOut!=null && cOut.stat(vrl2.getPath())!=null)
								cOut.delete(vrl2.getPath());
						}catch(Exception ee){msg(ee);}
					}
					throw e;
				}finally{
					if(c_in!=null)
						c_in.close();
					if(c_out!=null)
						c_out.close();
				}

				// The source is also deleted when its name equals realName ignoring case, since
				// vrl3 then points at the source path and the decrypted file takes its place.
				if(prefs.getProperty("delete_original", "true").equals("true") || item.getProperty("name","no_name").equalsIgnoreCase(realName)){
					c.delete(vrl.getPath());
				}

				// The final path is the recovered name in the source item's directory.
				VRL vrl3=new VRL(Common.all_but_last(item.getProperty("url"))+realName);
				// when using an S3 task we will have already done the rename!
				if(vrl2.getProtocol().equalsIgnoreCase("S3")){
					vrl3=vrl2;
				}else{
					if(!cOut.rename(vrl2.getPath(), vrl3.getPath(), true)){
						try{
							Common.streamCopier(cOut.download(vrl2.getPath(), 0L, -1, true),cOut.upload(vrl3.getPath(), 0, true, true),false,true,true);
							cOut.delete(vrl2.getPath());
						}catch(Exception e2){
							msg(e2);
							throw new Exception("rename from temp decrypting name failed! "+vrl2.safe());
						}
					}
				}
				// The item now describes the decrypted file, including its protocol.
				item.put("url", vrl3.toString());
				item.put("protocol", vrl3.getProtocol());
				item.put("the_file_name", realName);
				item.put("name", realName);
				item.put("the_file_md5", cOut.getLastMd5());
				item.put("md5", cOut.getLastMd5());

				try {
					item.put("size", cOut.stat(vrl3.getPath()).getProperty("size"));
				} catch (Exception e) {
					msg(e);
				}
				copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass",""));
				if(prefs.getProperty("process_first", "false").equals("true"))
					newItems.insertElementAt(item, 0);
				else
					newItems.addElement(item);
				addStat(item, true);

			}catch(Exception e){
				// An "error setting asymmetric cipher" failure adds hints about installing the
				// unlimited-strength JCE policy files.
				if((""+e).toLowerCase().indexOf("error setting asymmetric cipher")>=0){
					msg("WARNING: Max encryption strength is 128bit.");
					msg("Strong cryptography extensions are not installed.  Decryption won't work with this key as a result.");
					msg("The files must be downloaded manually and installed in your Java lib/security folder.");
					msg("Find from Google: https://www.google.com/search?q=java+jce+policy");
					msg("Java6 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html");
					msg("Java7 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
					msg("OS X install location: /System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home/lib/security/");
					msg("Windows install location: C:\\Program Files\\Java\\jre7\\lib\\security\\");
				}
				pending_error=e;
				// The failed item is passed on once, so it is not lost from the output list.
				if(newItems.indexOf(item)<0)
					newItems.addElement(item);
				msg(e);
			}finally{
				// Clients are returned to the cache whether the item succeeded or failed.
				cache_client(vrl, c);
				cache_client(vrl2, cOut);
			}
			Start.checkStatus(this.tracker, this);
		}
		if(pending_error!=null)
			throw pending_error;
		return true;
	}

	/**
	 * Returns either the whole KeyStore or a ByteArrayOutputStream holding one key's text or
	 * downloaded key bytes; callers that cast the result to ByteArrayOutputStream rely on the
	 * second case.
	 */
	private Object load_key(String private_key_in, boolean private_key) throws Exception {
		msg("Loading key:"+private_key_in);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		if(private_key_in!=null && private_key_in.toUpperCase().startsWith("PGP://")){
			// The keystore is fetched by calling task_bridge's no-argument getPGPKeystore method
			// reflectively.
			KeyStore pgpk=(KeyStore)task_bridge.getClass().getDeclaredMethod("getPGPKeystore").invoke(task_bridge);
			private_key_in=VRL.vrlDecode(private_key_in.substring("PGP://".length()).trim());
			if(private_key_in.endsWith("/"))
				private_key_in=private_key_in.substring(0, private_key_in.length()-1);
			// KEYSTORE, AUTO or an empty name returns the whole keystore so PGPLib can choose the
			// matching key itself.
			if(private_key_in.equalsIgnoreCase("KEYSTORE") || private_key_in.equalsIgnoreCase("AUTO") || private_key_in.equalsIgnoreCase("")){
				return pgpk;
			}else{
				KeyPairInformation[] pki=pgpk.listKeys();
				boolean found_key=false;
				for(int x=0;x<pki.length && found_key==false;x++){
					// A key matches on its user ID ignoring case, or exactly on user ID plus "$$$"
					// plus the hex key ID, which tells apart keys sharing a user ID; the first
					// match ends the loop.
					if(pki[x].getUserID().equalsIgnoreCase(private_key_in) || (pki[x].getUserID()+"$$$"+pki[x].getKeyIDHex()).equals(private_key_in)){
						found_key=true;
						// private_key selects which half of the pair is exported, as UTF-8 text.
						if(private_key)
							baos.write(pki[x].getPrivateKeyAsString().getBytes("UTF8"));
						else
							baos.write(pki[x].getPublicKeyAsString().getBytes("UTF8"));
					}
				}
				if(!found_key)
					throw new Exception(private_key_in+" not found in keystore!");
				return baos;
			}
		}else{
			// Any other path is read as a VRL; when Common.V() is 10 or higher, settings embedded
			// in the VRL are passed to the client.
			VRL vrl=new VRL(private_key_in);
			Properties settings=new Properties();
			if(Common.V()>=10){
				if(vrl.getConfig()!=null && vrl.getConfig().size()>0)
					settings.putAll(vrl.getConfig());
			}
			GenericClient cKey=getClient(vrl, settings, new Properties());
			// The whole key file is copied into memory so each item can reread it.
			Common.streamCopier(null,null,cKey.download(vrl.getPath(), 0L, -1, true), baos, false,true,true);
			cache_client(vrl, cKey);
			return baos;
		}
	}

	/**
	 * Only items with the file protocol are inspected and passed on; items of other protocols, or
	 * whose lookup throws, are not added to newItems, and errors are only logged.
	 */
	public boolean get_key_params(Vector valid_items_pgp) throws Exception {
		Start.checkStatus(this.tracker, this);
		for(int x=0;x<valid_items_pgp.size();x++){
			Start.checkStatus(this.tracker, this);
			try{
				Properties item=(Properties)valid_items_pgp.elementAt(x);
				lastItem=item;
				VRL vrl=new VRL(item.getProperty("url"));
				if(vrl.getProtocol().equalsIgnoreCase("file")){
					String key_path=vrl.getPath();
					// The info string is split on ";" and then "=", and each pair is stored as
					// pgp_ plus its key, e.g. "bits=2048;algo=RSA" gives pgp_bits=2048 and
					// pgp_algo=RSA; a string with no ";" is not parsed at all.
					String infos=Common.getPgpKeyInfo(key_path);
					if(infos.contains(";")){
						String infosa[]=infos.split(";");
						for(int xx=0;xx<infosa.length;xx++){
							if(infosa[xx].trim().contains("=")){
								String xinfos[]=infosa[xx].trim().split("=");
								if(xinfos.length>1){
									String key=xinfos[0].trim();
									String value=xinfos[1].trim();
									if(value.endsWith(";"))
										value=value.substring(0,value.length()-1);
									item.put("pgp_"+key, value);
								}
							}
						}
					}
					newItems.addElement(item);
				}
			}catch(Exception e){
				msg(e);
			}
		}
		return true;
	}
}
