/*
 * Encrypts or decrypts each item that passes the source filter, writing the result beside it in
 * the same directory through the item's own client connections. run loads the key store named by
 * cms_key_storage, splits items into matches and pass-throughs, then hands the matches to encrypt
 * or decrypt according to cms_encryption_method. Both paths write to a temporary name first, then
 * rename it to the final name and point the item's url, name, md5 and size at the result. A
 * failure on one item is remembered while the loop goes on, and the last such failure is rethrown
 * so that run records it as the task error.
 */
package tasks;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

/**
 * Encrypts or decrypts each matched item with a key/cert out of the configured key store. The
 * scheme is CMS enveloped data with RSA key transport and AES-256-CBC content encryption, built
 * and parsed with the BouncyCastle CMS jcajce classes.
 */
public class CMSTask extends Task {

    public CMSTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    /**
     * Runs the task on the calling thread and never returns a follow-on task.
     */
    public Task go() {
        run();
        return null;
    }

    @Override
    public void run() {
        try {
            Vector foundFiles = new Vector();
            int processed = 0;

            Properties replace_var_item = null;
            String keystoreFormat = "JKS";
            replace_var_item = new Properties();

            // The key store path may contain variables, which need an item to expand against; with
            // no items, a placeholder item supplies values so the expansion still works.
            if (items.size() == 0) {
                replace_var_item.put("url", "virtual://nothing");
                replace_var_item.put("name", "fake empty name");
                replace_var_item.put("the_file_name", "fake empty name");
                replace_var_item.put("the_file_path", "/nothing/");
            } else {
                replace_var_item = (Properties) items.elementAt(0);
            }

            // The expanded value is parsed as a VRL and only its path part is used, because the
            // key store is read with a FileInputStream below.
            String key_store_path = replace_vars_line(prefs.getProperty("cms_key_storage", ""), replace_var_item, info);
            key_store_path = new VRL(key_store_path).getPath();
            // The format is chosen by file name: a name holding .PFX or .P12 anywhere, in any
            // case, is loaded as PKCS12 (for example keys.p12), and every other name, such as
            // store.jks, is loaded as JKS.
            if (new File_S(key_store_path).getName().toUpperCase().indexOf(".PFX") >= 0 || new File_S(key_store_path).getName().toUpperCase().indexOf(".P12") >= 0)
                keystoreFormat = "PKCS12";

            KeyStore jks = KeyStore.getInstance(keystoreFormat);
            // The stored password is decoded by encryptDecrypt with false before use; a wrong
            // password or format makes load throw, which run's catch turns into the task error, so
            // no item is processed.
            jks.load(new FileInputStream(new File_S(key_store_path)), com.branevik.client.Common.encryptDecrypt(prefs.getProperty("cms_key_storage_password", ""), false).toCharArray());

            for (int x = 0; x < items.size(); x++) {
                QualaLor.Start.checkStatus(tracker, this);
                Properties item = (Properties) items.elementAt(x);
                lastItem = item;
                String url = item.getProperty("url");
                // An item is selected when its decoded url matches the expanded sourceFilter and
                // either nothing has been selected yet or process_first is "false". So with
                // process_first "true" only the first match is handled, and later matches go to
                // newItems unchanged, as do all non-matches.
                if (com.branevik.client.Common.do_search(com.branevik.client.Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), com.branevik.client.Common.url_decode(url), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
                    processed++;
                    QualaLor.Start.checkStatus(tracker, this);
                    foundFiles.addElement(item);
                } else {
                    newItems.addElement(item);
                }
            }
            msg("CMS filtering has " + foundFiles.size() + " items.");
            if (foundFiles.size() >= 0) {
                QualaLor.Start.checkStatus(tracker, this);
                // Any method value other than "encrypt" (compared ignoring case) takes the decrypt
                // path; a missing property means encrypt.
                if (!prefs.getProperty("cms_encryption_method", "encrypt").equalsIgnoreCase("encrypt")) {
                    decrypt(foundFiles, jks);
                    return;
                }
                encrypt(foundFiles, jks);
            }
        } catch (Exception e) {
            // Anything that escapes, including the last per-item error rethrown by encrypt or
            // decrypt, becomes the task error; lastItem is added to newItems only if it is not
            // already there, so it is neither dropped nor duplicated.
            error = e;
            drainLog(true);
            msg(e);
            log(false, e.toString(), null);
            if (newItems.indexOf(lastItem) < 0)
                newItems.addElement(lastItem);
        }
    }

    /**
     * Looks up the recipient certificate by cms_cert_alias once, then for each file opens a source
     * client and a destination client and streams the source through a CMS envelope into a
     * temporary file, which is then renamed. Directories pass through as they are. Returns true,
     * or throws the last per-file exception after every file has been tried.
     */
    public boolean encrypt(Vector files, KeyStore jks) throws Exception {
        Exception lastError = null;
        // The content encryptor below asks for the provider "BC" by name.
        Common.configureBC();
        X509Certificate cert = (X509Certificate) jks.getCertificate(prefs.getProperty("cms_cert_alias", ""));
        QualaLor.Start.checkStatus(tracker, this);

        for (int xx = 0; xx < files.size(); xx++) {
            QualaLor.Start.checkStatus(tracker, this);
            Properties item = (Properties) files.elementAt(xx);
            lastItem = item;

            VRL vrl = new VRL(item.getProperty("url"));
            // Example: the_file_name report.csv gives the temporary file
            // report.csv.cmsencrypting.cms next to the source, which is later renamed to
            // report.csv.cms.
            String tempName = item.getProperty("the_file_name") + ".cmsencrypting";
            VRL vrl2 = new VRL(com.branevik.client.Common.all_but_last(item.getProperty("url")) + tempName + ".cms");

            msg("CMS encrypt src:" + vrl.safe() + " dest:" + vrl2.safe());
            GenericClient c = com.branevik.client.Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
            try {
                this.setClientConfig(prefs, c, vrl);
                Properties tempPrefs = com.branevik.client.GenericClient.copyConnectionItems(item);
                c.setupConfig(tempPrefs, item);
                // S3 clients log in with the parent directory of the object path; other clients
                // get the string CMSTask as the third argument.
                if (c instanceof S3CrushClient)
                    c.login(vrl.getUsername(), vrl.getPassword(), com.branevik.client.Common.all_but_last(vrl.getPath()));
                else
                    c.login(vrl.getUsername(), vrl.getPassword(), "CMSTask");

                GenericClient cOut = com.branevik.client.Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
                try {
                    this.setClientConfig(prefs, cOut, vrl2);
                    tempPrefs = com.branevik.client.GenericClient.copyConnectionItems(item);
                    cOut.setupConfig(tempPrefs, null);
                    if (cOut instanceof S3CrushClient)
                        cOut.login(vrl2.getUsername(), vrl2.getPassword(), com.branevik.client.Common.all_but_last(vrl2.getPath()));
                    else
                        cOut.login(vrl2.getUsername(), vrl2.getPassword(), "CMSTask");

                    // the_file_type takes precedence over type, and FILE is assumed when both are
                    // missing; directories are not encrypted and go to newItems unchanged.
                    if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
                        newItems.addElement(item);
                    } else {
                        msg("CMS Encrypting " + vrl.safe());
                        QualaLor.Start.checkStatus(tracker, this);
                        try {
                            // RSA key transport to the configured certificate, AES-256-CBC content encryption.
                            org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator gen = new org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator();
                            gen.addRecipientInfoGenerator(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator(cert));
                            org.bouncycastle.operator.OutputEncryptor encryptor = new org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder(org.bouncycastle.cms.CMSAlgorithm.AES256_CBC).setProvider("BC").build();
                            OutputStream c_out = cOut.upload(vrl2.getPath(), 0, true, true);
                            OutputStream encryptingStream = gen.open(c_out, encryptor);
                            InputStream c_in = c.download(vrl.getPath(), 0, -1, true);
                            // Copies the plaintext into the encrypting stream; the rename, md5 and
                            // size lookups come only after this copy has finished.
                            com.branevik.client.Common.streamCopier(null, null, c_in, encryptingStream, false, true, true);

                            // The original is removed unless cms_delete_original is set to
                            // something other than "true"; this happens before the rename, so it
                            // runs even when the rename then fails.
                            if (prefs.getProperty("cms_delete_original", "true").equals("true"))
                                c.delete(vrl.getPath());
                            // Replacing .cmsencrypting.cms with .cms turns the temporary path into
                            // the final one; a false result aborts this file through the per-item
                            // catch.
                            if (!cOut.rename(vrl2.getPath(), com.branevik.client.Common.replace_str(vrl2.getPath(), ".cmsencrypting.cms", ".cms"), false))
                                throw new Exception("rename from temp encrypting name failed! " + vrl2.safe());
                            item.put("url", com.branevik.client.Common.replace_str(vrl2.toString(), ".cmsencrypting.cms", ".cms"));
                            item.put("the_file_name", item.getProperty("the_file_name") + ".cms");
                            item.put("name", item.getProperty("the_file_name"));
                            // Both md5 keys take the value the destination client reports after
                            // the upload.
                            item.put("the_file_md5", cOut.getLastMd5());
                            item.put("md5", cOut.getLastMd5());

                            try {
                                // A failed stat only logs a message, and the item keeps whatever
                                // size value it had before.
                                item.put("size", cOut.stat(com.branevik.client.Common.replace_str(vrl2.getPath(), ".cmsencrypting.cms", ".cms")).getProperty("size"));
                            } catch (Exception e) {
                                msg(e);
                            }

                            // With process_first "true" the result is placed at the front of
                            // newItems; otherwise it is appended in processing order.
                            if (prefs.getProperty("process_first", "false").equals("true")) {
                                newItems.insertElementAt(item, 0);
                            } else {
                                newItems.addElement(item);
                            }
                            addStat(item, true);

                        } catch (Exception e) {
                            // The error is kept and the loop moves on, so one bad file does not
                            // stop the others; only the last error survives to be thrown.
                            lastError = e;
                            msg(e);
                        }
                    }

                    QualaLor.Start.checkStatus(tracker, this);
                } finally {
                    cOut.logout();
                }
            } finally {
                c.logout();
            }
        }
        if (lastError != null)
            throw lastError;
        return true;
    }

    /**
     * Loads the private key under cms_cert_alias with the decoded cms_private_key_pass once, then
     * for each file streams the CMS envelope from the source through the recipient decryptor into
     * a temporary file and renames that file. It shares encrypt's client setup, directory
     * pass-through, item updates and error handling.
     */
    public boolean decrypt(Vector files, KeyStore jks) throws Exception {
        Exception lastError = null;
        PrivateKey private_key = null;
        private_key = (PrivateKey) jks.getKey(prefs.getProperty("cms_cert_alias", ""), com.branevik.client.Common.encryptDecrypt(prefs.getProperty("cms_private_key_pass", ""), false).toCharArray());

        for (int xx = 0; xx < files.size(); xx++) {
            QualaLor.Start.checkStatus(tracker, this);
            Properties item = (Properties) files.elementAt(xx);
            lastItem = item;
            VRL vrl = new VRL(item.getProperty("url"));
            // Example: report.csv.cms is decrypted into report.csv.cms.cmsdecrypting beside it.
            String tempName = item.getProperty("the_file_name") + ".cmsdecrypting";
            VRL vrl2 = new VRL(com.branevik.client.Common.all_but_last(item.getProperty("url")) + tempName);

            msg("CMS decrypt src:" + vrl.safe() + " dest:" + vrl2.safe());
            GenericClient c = com.branevik.client.Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
            try {
                this.setClientConfig(prefs, c, vrl);
                Properties tempPrefs = com.branevik.client.GenericClient.copyConnectionItems(item);
                c.setupConfig(tempPrefs, item);
                if (c instanceof S3CrushClient)
                    c.login(vrl.getUsername(), vrl.getPassword(), com.branevik.client.Common.all_but_last(vrl.getPath()));
                else
                    c.login(vrl.getUsername(), vrl.getPassword(), "CMSTask");

                GenericClient cOut = com.branevik.client.Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
                try {
                    this.setClientConfig(prefs, cOut, vrl2);
                    tempPrefs = com.branevik.client.GenericClient.copyConnectionItems(item);
                    cOut.setupConfig(tempPrefs, null);
                    if (cOut instanceof S3CrushClient)
                        cOut.login(vrl2.getUsername(), vrl2.getPassword(), com.branevik.client.Common.all_but_last(vrl2.getPath()));
                    else
                        cOut.login(vrl2.getUsername(), vrl2.getPassword(), "CMSTask");

                    if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
                        newItems.addElement(item);

                    } else {
                        msg("CMS Decrypting " + vrl.safe());
                        QualaLor.Start.checkStatus(tracker, this);
                        try {
                            String realName = null;
                            String password = Common.encryptDecrypt(prefs.getProperty("key_password", ""), false);
                            password = this.replace_vars_line(password, item, info);
                            InputStream c_in = c.download(vrl.getPath(), 0, -1, true);
                            OutputStream c_out = cOut.upload(vrl2.getPath(), 0, true, true);

                            org.bouncycastle.cms.CMSEnvelopedDataParser parser = new org.bouncycastle.cms.CMSEnvelopedDataParser(c_in);
                            // Only the first recipient listed in the envelope is tried with this
                            // private key.
                            org.bouncycastle.cms.RecipientInformation recInfo = getSingleRecipient(parser);
                            org.bouncycastle.cms.Recipient recipient = new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(private_key);
                            InputStream decryption_input_stream = recInfo.getContentStream(recipient).getContentStream();

                            // A name holding ':' or '/' has those characters turned into '_', the
                            // name "filename" in any case is discarded, and a name still
                            // containing '/' or '\\' keeps only its last segment.
                            if (realName != null && (realName.indexOf(":") >= 0 || realName.indexOf("/") >= 0))
                                realName = realName.replace(':', '_').replace('/', '_');
                            if (realName != null && realName.equalsIgnoreCase("filename"))
                                realName = null;
                            if (realName != null && (realName.indexOf("/") >= 0 || realName.indexOf("\\") >= 0))
                                realName = com.branevik.client.Common.last(realName);
                            // The name falls back to the source name without a trailing .cms in
                            // any case, so report.csv.cms becomes report.csv; a source without
                            // that suffix keeps its own name.
                            if (realName == null || realName.equals("")) {
                                if (vrl.toString().toUpperCase().endsWith(".CMS"))
                                    realName = com.branevik.client.Common.last(vrl.getName().substring(0, vrl.getName().length() - 4));
                            }
                            if (realName == null || realName.equals(""))
                                realName = com.branevik.client.Common.last(vrl.getName());
                            Common.streamCopier(null, null, decryption_input_stream, c_out, false, true, true);

                            // When the item's name equals the final name, as for a source without
                            // a .cms suffix, the rename below targets the source's own path, so
                            // the source is deleted first whatever cms_delete_original says.
                            if (prefs.getProperty("cms_delete_original", "true").equals("true") || item.getProperty("name", "no_name").equalsIgnoreCase(realName))
                                c.delete(vrl.getPath());

                            // The final file is placed in the source's directory under the derived
                            // name.
                            VRL vrl3 = new VRL(com.branevik.client.Common.all_but_last(item.getProperty("url")) + realName);
                            if (!cOut.rename(vrl2.getPath(), vrl3.getPath(), false))
                                throw new Exception("rename from temp decrypting name failed! " + vrl2.safe());
                            item.put("url", vrl3.toString());
                            item.put("the_file_name", realName);
                            item.put("name", realName);
                            item.put("the_file_md5", cOut.getLastMd5());
                            item.put("md5", cOut.getLastMd5());

                            try {
                                item.put("size", cOut.stat(vrl3.getPath()).getProperty("size"));
                            } catch (Exception e) {
                                msg(e);
                            }

                            if (prefs.getProperty("process_first", "false").equals("true")) {
                                newItems.insertElementAt(item, 0);
                            } else {
                                newItems.addElement(item);
                            }
                            addStat(item, true);

                        } catch (Exception e) {
                            lastError = e;
                            msg(e);
                        }
                    }
                    QualaLor.Start.checkStatus(tracker, this);
                } finally {
                    cOut.logout();
                }
            } finally {
                c.logout();
            }
        }
        if (lastError != null)
            throw lastError;
        return true;
    }

    /**
     * Returns the first recipient the parser lists and ignores any others; an envelope with none
     * throws, which the caller's per-item catch records.
     */
    private org.bouncycastle.cms.RecipientInformation getSingleRecipient(org.bouncycastle.cms.CMSEnvelopedDataParser parser) {
        java.util.Collection<?> recInfos = parser.getRecipientInfos().getRecipients();
        java.util.Iterator<?> recipientIterator = recInfos.iterator();

        if (!recipientIterator.hasNext())
            throw new RuntimeException("Could not find recipient");

        return (org.bouncycastle.cms.RecipientInformation) recipientIterator.next();
    }

}
