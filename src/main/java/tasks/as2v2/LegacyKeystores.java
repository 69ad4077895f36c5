/*
 * Loads keystores named by task settings and returns either a private key with its certificate for
 * signing or a partner's certificate. Both public methods go through load, which decodes the
 * stored password with Common.encryptDecrypt, picks the KeyStore type and reads the bytes from a
 * cache in Common.System2 or else from the file. Every failure becomes a plain Exception whose
 * message names the keystore and alias through safe and, where an exception is caught, its class
 * name rather than its message.
 */
package tasks.as2v2;

import com.branevik.client.Common;
import com.branevik.client.File_S;

import branevik.server.as2v2.As2V2Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class LegacyKeystores {

    /**
     * Both fields are set together, and only by signer.
     */
    public static final class Signer {
        public PrivateKey key = null;
        public X509Certificate certificate = null;
    }

    /**
     * The key password is decoded before the keystore is read, so a bad stored value fails before
     * any file is opened; a null alias is looked up as "".
     */
    public static Signer signer(String path, String format, String stored_password, String stored_key_password, String alias) throws Exception {
        String where = where(path, alias);
        String alias2 = (alias == null) ? "" : alias;
        String key_password = decode(stored_key_password, "key password", where);
        KeyStore ks = load(path, format, stored_password, where);

        Key k = null;
        Certificate[] chain = null;
        try {
            // An absent alias makes getKey return null, and that case is reported by the chain
            // check below as a missing alias rather than as a missing key.
            k = ks.getKey(alias2, key_password.toCharArray());
        } catch (UnrecoverableKeyException e) {
            throw new Exception(where + ": the private key could not be read (wrong key password?)");
        } catch (Exception e) {
            throw new Exception(where + ": the private key could not be read (" + e.getClass().getSimpleName() + ")");
        }
        try {
            // A failing lookup counts the same as an absent chain.
            chain = ks.getCertificateChain(alias2);
        } catch (Exception e) {
            chain = null;
        }
        if (chain == null || chain.length == 0) {
            throw new Exception(missing(path, alias));
        }
        if (!(k instanceof PrivateKey)) {
            throw new Exception(where + ": the entry holds no private key");
        }
        // Only the entry's own certificate, chain[0], is returned; the rest of the chain is
        // dropped.
        if (!(chain[0] instanceof X509Certificate)) {
            throw new Exception(where + ": the entry's certificate is not an X.509 certificate");
        }
        Signer s = new Signer();
        s.key = (PrivateKey) k;
        s.certificate = (X509Certificate) chain[0];
        return s;
    }

    public static X509Certificate partnerCertificate(String path, String format, String stored_password, String alias) throws Exception {
        String where = where(path, alias);
        KeyStore ks = load(path, format, stored_password, where);
        Certificate c = null;
        try {
            // A null alias is looked up as "", and an exception here counts as no entry.
            c = ks.getCertificate((alias == null) ? "" : alias);
        } catch (Exception e) {
            c = null;
        }
        if (c == null) {
            throw new Exception(missing(path, alias));
        }
        if (!(c instanceof X509Certificate)) {
            throw new Exception(where + ": the entry's certificate is not an X.509 certificate");
        }
        return (X509Certificate) c;
    }

    /**
     * where is used only as the prefix of error messages.
     */
    static KeyStore load(String path, String format, String stored_password, String where) throws Exception {
        if (path == null || path.equals("")) {
            throw new Exception(where + ": no keystore path is set");
        }
        String password = decode(stored_password, "keystore password", where);
        String type = format;
        // The extension test ignores case, so "keys.pfx" loads as pkcs12 whatever format says;
        // otherwise format is used as given, and null fails getInstance and is reported as "null".
        if (path.toUpperCase().endsWith(".PFX")) {
            type = "pkcs12";
        }
        KeyStore ks = null;
        InputStream in = null;
        try {
            ks = KeyStore.getInstance(type);
        } catch (Exception e) {
            throw new Exception(where + ": the keystore format " + As2V2Log.clean((type == null) ? "null" : type) + " is not supported");
        }
        try {
            // Cached bytes take precedence, so the file is not read when an entry exists.
            byte[] cached = cached(path);
            if (cached != null) {
                in = new ByteArrayInputStream(cached);
            } else {
                try {
                    in = new FileInputStream(new File_S(path));
                } catch (Exception e) {
                    throw new Exception(where + ": the keystore file could not be read (" + e.getClass().getSimpleName() + ")");
                }
            }
            try {
                ks.load(in, password.toCharArray());
            } catch (Exception e) {
                throw new Exception(where + ": the keystore could not be opened as " + As2V2Log.clean(type) + " (wrong keystore password, or not a " + As2V2Log.clean(type) + " keystore: " + e.getClass().getSimpleName() + ")");
            }
        } finally {
            // Runs for both sources, also when ks.load throws.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return ks;
    }

    static byte[] cached(String path) {
        try {
            // The key is the path upper-cased with backslashes turned into slashes after a fixed
            // prefix, so "c:\keys\a.pfx" and "C:/KEYS/A.PFX" hit the same entry.
            Object o = Common.System2.get("branevik.keystores." + path.toUpperCase().replace('\\', '/'));
            if (!(o instanceof Properties)) {
                return null;
            }
            // "bytes" may hold a byte array or a ByteArrayOutputStream; anything else, or any
            // Throwable, returns null so load falls back to the file.
            Object b = ((Properties) o).get("bytes");
            if (b instanceof byte[]) {
                return (byte[]) b;
            }
            if (b instanceof ByteArrayOutputStream) {
                return ((ByteArrayOutputStream) b).toByteArray();
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    static String decode(String stored, String what, String where) throws Exception {
        // A null or empty stored value yields an empty password without decoding.
        if (stored == null || stored.equals("")) {
            return "";
        }
        try {
            // Any Throwable from decoding becomes an Exception naming which password failed.
            return Common.encryptDecrypt(stored, false);
        } catch (Throwable e) {
            throw new Exception(where + ": the " + what + " could not be decoded (it must be the stored, obfuscated task value)");
        }
    }

    static String missing(String path, String alias) {
        return "Could not load key alias " + safe(alias) + " from specified keystore:" + safe(path);
    }

    static String where(String path, String alias) {
        return "keystore " + safe(path) + " alias " + safe(alias);
    }

    /**
     * Every path and alias passes through As2V2Log.clean and then As2V2Log.stripUserInfo before it
     * appears in a message.
     */
    static String safe(String s) {
        if (s == null) {
            return "null";
        }
        return As2V2Log.stripUserInfo(As2V2Log.clean(s));
    }
}
