package com.branevik.test;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

// Tests the PGP encryption and decryption of a node through its admin API. It builds a
// folder, the keys (a keystore entry, keys already on the server, or a freshly generated
// pair), two users and a mount, and runs each case at the user level and at the VFS item
// level. The cases then run again under the picked server settings, each held at both
// values, or under every combination of them when the step asks for that.
//
// The server's settings are handed back at the end, and whatever was made is removed,
// unless the step says to keep it.

public class TestPGP
{
	public static final String	ARMOR	= "-----BEGIN PGP MESSAGE-----";
	public static final String	HINT	= ":::BRANEVIK#";

	// the admin user of this node; a PGP test has to read and write the node's own settings
	Properties	config		= null;
	AdminUser	admin		= null;
	String		server_group	= "";
	String		folder		= "";	// the folder that holds the test users' files
	String		parent_folder	= "";	// the folder the test folder is made in
	String		key_folder	= "";
	String		password	= "";	// the password of the two test users
	String		cypher		= "";
	String		public_key	= "";	// where the test users find the two keys
	String		private_key	= "";
	String		key_pass	= "";
	Vector		made		= new Vector();
	boolean		folder_made	= false;
	boolean		keys_made	= false;
	boolean		keystore_key	= false;	// the PGP keys are the server's own keystore keys
	boolean		has_private	= true;		// a public only keystore key cannot decrypt or sign anything
	ServerPrefs	prefs		= null;		// the server's settings the test switches about

	int	ok		= 0;
	int	failed		= 0;
	int	skipped		= 0;
	byte[]	plain		= null;	// the file the test works with
	String	plain_name	= "";
	byte[]	cipher		= null;	// the same file, already encrypted, for the decrypt cases to start from


	public TestPGP(Properties step, AdminUser admin_user)
	{
		prefs	= new ServerPrefs(admin_user);
		config		= step;
		admin		= admin_user;
		server_group	= config.getProperty("server_group", "MainUsers");
		parent_folder	= Utils.dir(config.getProperty("folder", "/"));
		// The test folder is named after the first test user and sits inside the parent folder.
		folder		= Utils.dir(parent_folder + TestNames.user(0));
		// where the keys are put, by default under the test folder
		key_folder	= Utils.dir(config.getProperty("key_folder", "").equals("") ? folder + "keys/" : config.getProperty("key_folder", ""));
		// a random password by default -- the test users are made up for this run and
		// deleted at the end, so nothing has to outlive the run.
		password	= config.getProperty("password", "").trim().equals("") ? "Tt1" + Common.makeBoundary(12) : config.getProperty("password", "");
		cypher		= config.getProperty("cypher", "CAST5");
	}

	public void test() throws Exception
	{
		// the log section of this run
		Log.setLogSection("TestPGP|" + TestNames.user(0) + "|");
		if (admin==null)
		    throw new Exception("Missing admin user! A PGP test needs the server node's admin login.");

		Exception broke = null;
		try
		{
		    setUp();
		    run();
		}
		catch (Exception e)
		{
		    broke = e;
		    Log.msg(e);
		}
		finally
		{
		    tearDown();
		    Log.msg("===============================================================PGP Result=========================================================");
		    Log.msg("|Result=| Passed: " + ok + " | Skipped: " + skipped + " | Failed: " + failed + " |");
		    Log.msg("=================================================================================================================================");
		}

		// The setup or run exception is rethrown only after tearDown, so the users, folder and
		// server settings are cleaned up first.
		if (broke!=null)
		    throw broke;
		// The run fails when any check failed, even if nothing threw.
		if (failed>0)
		    throw new Exception("ERROR: " + failed + " PGP check(s) failed.");
	}

	// two users, made before the first case and removed after the last one. The first is
	// the one under test, the second reads and writes the same folder untouched, so what
	// is stored is read back as the second one sees it. The user level cases set the
	// encryption settings on the first and take them off again, the mount level cases put
	// settings on the first user's mount and take them off again.
	String pgpUser()
	{
	    return TestNames.user(0);
	}
	String rawUser()
	{
	    return TestNames.user(1);
	}

	void setUp() throws Exception
	{
	    task("Read what the server encrypts by itself");
	    serverKeys();

	    task("Build the folder, the keys and the two users");
	    admin.adminXMLCreateDirectory(parent_folder);
	    admin.adminXMLCreateDirectory(folder, false);
	    // This is set right after the folder is created, so a failure later in setUp still removes
	    // the folder.
	    folder_made	= true;

	    keys();

	    // both users start with no encryption settings
	    createUser(pgpUser(), new Properties());
	    createUser(rawUser(), new Properties());

	    plain	= content();
	    String inspected	= inspected(plain);
	    if (!inspected.equals(""))
	        Log.msg("Careful: " + inspected);
	    Log.msg("Both test users log in with the test password (made up for this run, and gone with them at the end).");
	    Log.msg("The test file is " + plain_name + ", " + plain.length + " byte(s). " + pgpUser() + " is the user under test, " + rawUser() + " reads and writes the same folder untouched.");
	}


	// -------------------------------------------------------------------------
	// the node's own encryption
	// -------------------------------------------------------------------------
	//
	// the server's own file encryption applies to every user; when it is on, the user
	// level checks cannot tell it apart from their own, so it is logged as a warning.

	void serverKeys() throws Exception
	{
	    Object ob = admin.getServerItem("server_settings");
	    if (!(ob instanceof Properties))
	    {
	        Log.msg("Could not read the server's settings.");
	        return;
	    }
	    Properties ss = (Properties)ob;
	    // A direction counts as on only when its flag is "true" and a key path is set.
	    boolean enc	= ss.getProperty("fileEncryption", "false").equals("true") && !ss.getProperty("filePublicEncryptionKey", "").equals("");
	    boolean dec	= ss.getProperty("fileDecryption", "false").equals("true") && !ss.getProperty("fileDecryptionKey", "").equals("");
	    // Key paths are logged through VRL.safe(), not as raw text.
	    Log.msg("The server's own file encryption: fileEncryption=" + ss.getProperty("fileEncryption", "false") + " filePublicEncryptionKey=" + new VRL(ss.getProperty("filePublicEncryptionKey", "")).safe() + " fileDecryption=" + ss.getProperty("fileDecryption", "false") + " fileDecryptionKey=" + new VRL(ss.getProperty("fileDecryptionKey", "")).safe() + " encryption_cypher=" + ss.getProperty("encryption_cypher", "") + " hint_decrypted_size=" + ss.getProperty("hint_decrypted_size", "") + " pgp_keystore_url=" + ss.getProperty("pgp_keystore_url", ""));
	    if (enc || dec)
	        Log.msg("Careful: the server encrypts or decrypts for every user already, which is above everything this test sets. The user level checks below cannot tell the two apart.");
	}


	// -------------------------------------------------------------------------
	// keys
	// -------------------------------------------------------------------------

	void keys() throws Exception
	{
	    if (config.getProperty("keys", "keystore").equals("keystore"))
	    {
	        // an entry of the server's own keystore, which has to be picked in the step
	        String key = config.getProperty("keystore_key", "").trim();
	        if (key.equals(""))
	            throw new Exception("The step uses a key of the server's keystore, but none is picked.");
	        public_key	= "PGP://" + key;
	        // A keystore entry is named the same way for both halves. The server picks the public
	        // or private part by where it is used.
	        private_key	= public_key;	// the same keystore entry stands for both halves
	        key_pass	= "";
	        keystore_key	= true;
	        // a key without its private half can only encrypt; unless the step says the
	        // key is public only, it is taken to have a private half
	        has_private	= !config.getProperty("keystore_key_private", "true").equals("false");
	        Log.msg("Using the server's own keystore key " + key + (has_private ? " (it has a private half)" : " (public only: nothing can be decrypted or signed with it)") + ".");
	    }
	    else if (config.getProperty("keys", "keystore").equals("paths"))
	    {
	        // keys that are already on the node; this test does not generate, overwrite or
	        // remove them
	        public_key	= config.getProperty("public_key", "");
	        private_key	= config.getProperty("private_key", "");
	        key_pass	= config.getProperty("private_key_pass", "");
	        if (public_key.equals("") || private_key.equals(""))
	            throw new Exception("The step uses keys that are already on the server, but their paths are empty.");
	        Log.msg("Using the keys the step names: " + public_key + " and " + private_key + ".");
	    }
	    else
	    {
	        // a new key pair, generated into the key folder
	        admin.adminXMLCreateDirectory(key_folder, false);
	        private_key	= key_folder + pgpUser() + ".asc";
	        public_key	= key_folder + pgpUser() + ".pub";
	        // Unless the step gives its own key_pass, the generated private key is protected with
	        // the test users' password.
	        key_pass	= config.getProperty("key_pass", password);
	        Properties c	= admin.getCommandConfig();
	        // These property names must match the placeholders in the command string below, letter
	        // for letter.
	        c.put("pgpPivateKeyPathGenerate", Common.url_encode(private_key));
	        c.put("pgpPrivateKeyPasswordGenerate", Common.url_encode(key_pass));
	        c.put("pgpCommonNameGenerate", Common.url_encode(pgpUser() + "@crushftptest"));
	        c.put("pgpKeySizeGenerate", config.getProperty("key_size", "2048"));
	        c.put("pgpKeyDaysGenerate", config.getProperty("key_days", "365"));
	        String result	= Utils.httpPostCall("WebInterface/function/", "command=pgpGenerateKeyPair&pgpPivateKeyPathGenerate={pgpPivateKeyPathGenerate}&pgpPrivateKeyPasswordGenerate={pgpPrivateKeyPasswordGenerate}&pgpCommonNameGenerate={pgpCommonNameGenerate}&pgpKeySizeGenerate={pgpKeySizeGenerate}&pgpKeyDaysGenerate={pgpKeyDaysGenerate}&c2f={c2f}", c);
	        Object parsed	= Utils.readXMLObject(new ByteArrayInputStream(result.getBytes("UTF8")));
	        // The key generation reply is read from "response". Other admin calls in this class
	        // read "response_status".
	        String status	= (parsed instanceof Properties) ? ((Properties)parsed).getProperty("response", "") : result;
	        Log.msg("Generate a " + config.getProperty("key_size", "2048") + " bit key pair at " + private_key + " : " + status);
	        if (!AdminUser.isOk(status))
	            throw new Exception("Could not generate the key pair: " + status);
	        // from here on the keys exist, so they are taken away again even if a step
	        // further down goes wrong.
	        keys_made = true;
	    }
	}


	// -------------------------------------------------------------------------
	// the file
	// -------------------------------------------------------------------------
	//
	// the first of the picked files that is really in the Upload folder, or a text file
	// made here to the size the step asks for.

	byte[] content() throws Exception
	{
	    String files	= config.getProperty("files", "").trim();
	    if (!files.equals(""))
	    {
	        String[] names	= files.split("\\|");
	        for (int x = 0; x < names.length; x++)
	        {
	            if (names[x].trim().equals(""))
	                continue;
	            // Names are trimmed and looked up under the Upload folder. The first one that is a
	            // regular file wins, and the rest are ignored.
	            File f	= new File(Utils.getUploadDir() + names[x].trim());
	            if (f.isFile())
	            {
	                plain_name	= f.getName();
	                return read(new FileInputStream(f));
	            }
	            Log.msg("The Upload folder has no file called " + names[x].trim() + ".");
	        }
	        Log.msg("None of the picked files could be read, so the test makes its own.");
	    }

	    // the size is a number of bytes
	    int size	= (int)number(config.getProperty("file_size", "4096"), 4096);
	    if (size<1)
	        size = 1;
	    StringBuffer sb	= new StringBuffer();
	    // Lines are added until the text reaches the size. The substring then cuts it to exactly
	    // that many characters; for example, 4096 asked gives 4096 bytes, since every character is
	    // ASCII.
	    while (sb.length()<size)
	        sb.append("BraneVik test line " + sb.length() + " abcdefghijklmnopqrstuvwxyz 0123456789\r\n");
	    plain_name	= "test_file.txt";
	    return sb.toString().substring(0, size).getBytes("UTF8");
	}

	// a test file with "PGP" in its first HEADER bytes is taken for an already encrypted
	// one by the "check downloads" options, so it is warned about.
	public static final int	HEADER	= 37;
	static String inspected(byte[] b)
	{
	    // Only the first HEADER characters, 37 here, are searched for "PGP".
	    String head	= (b==null) ? "" : text(b);
	    if (head.length()>HEADER)
	        head = head.substring(0, HEADER);
	    if (head.indexOf("PGP")<0)
	        return "";
	    return "the first " + HEADER + " bytes of the test file contain \"PGP\", and the \"Check … downloads\" boxes take any such file for an already encrypted one (PGPInspectLib.isPGPData), so an encrypting mount will hand it out as it is";
	}


	// -------------------------------------------------------------------------
	// the cases under test and the server settings that are worth turning
	// -------------------------------------------------------------------------

	// each case's key and the name it is logged under
	public static final String[][]	CASES	= {
	{"user_encrypt",		"User level: encrypt every upload"},
	{"user_decrypt",		"User level: decrypt every download"},
	{"user_ascii",			"User level: ASCII armor"},
	{"user_hint",			"User level: hinted decrypted size"},
	{"user_sign",			"User level: sign"},
	{"vfs_encrypt_upload",		"VFS item: PGP Encrypt on upload"},
	{"vfs_decrypt_upload",		"VFS item: PGP Decrypt on upload"},
	{"vfs_encrypt_download",	"VFS item: PGP Encrypt on download"},
	{"vfs_decrypt_download",	"VFS item: PGP Decrypt on download"}};

	// the server settings the cases are run under at both values: the setting, what it
	// does, and the cases it affects.
	public static final String[][]	SERVER_SETTINGS	= {
	{"pgp_http_downloads_variable_size",
	    "the HTTP download of a PGP mount is sent with no reliable length",
	    "user_decrypt,user_hint,vfs_encrypt_download,vfs_decrypt_download"},
	{"pgp_integrity_protect",
	    "the MDC integrity packet on everything the server encrypts",
	    "user_encrypt,user_decrypt,user_ascii,vfs_encrypt_upload,vfs_encrypt_download"},
	{"pgp_check_downloads",
	    "a download is sniffed for PGP data before it is decrypted",
	    "user_decrypt,user_hint,vfs_encrypt_download,vfs_decrypt_download"},
	{"cache_pgp_decrypted_size_cloud_storage",
	    "the decrypted size of a file on a cloud mount is cached",
	    "vfs_encrypt_upload,vfs_decrypt_upload,vfs_encrypt_download,vfs_decrypt_download"}};

	// the rights the test users get on their root and on their mount
	public static final String	BASE_PRIVS	= "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)";

	// the one mount of the test users, over the test folder
	public static final String	MOUNT	= "files";


	// -------------------------------------------------------------------------
	// running the cases
	// -------------------------------------------------------------------------
	//
	// the cases run once with the server's settings as they are, then again under each
	// picked server setting.

	void run() throws Exception
	{
	    runCases("", "");
	    serverPasses();
	}

	// a pass over the cases, limited to the ones listed in only unless it is empty
	void runCases(String only, String label) throws Exception
	{
	    // A stop request is checked before each case. Cases already finished still count toward
	    // the totals.
	    for (int x = 0; x < CASES.length && !Start.isStopRequested(); x++)
	    {
	        String key	= CASES[x][0];
	        String name	= CASES[x][1] + label;
	        // Both the list and the key are wrapped in commas so only whole keys match. A key that
	        // is a part of another key cannot match by accident.
	        if (!only.equals("") && ("," + only + ",").indexOf("," + key + ",")<0)
	            continue;
	        if (!does(key))
	        {
	            // skips are only logged on the first pass, not once per pass
	            if (label.equals(""))
	                skip(name, "switched off");
	            continue;
	        }
	        // A public-only keystore key cannot decrypt or sign, so cases that need the private
	        // half are skipped rather than failed.
	        if (!has_private && needsPrivate(key))
	        {
	            if (label.equals(""))
	                skip(name, "the keystore key that was picked has no private half, so nothing can be decrypted or signed with it");
	            continue;
	        }

	        task(name);
	        try
	        {
	            one(key, name);
	        }
	        catch (Exception e)
	        {
	            // An exception inside a case counts as one failure, and the remaining cases still
	            // run.
	            check(false, name, e.toString());
	            Log.msg(e);
	        }
	        // between two cases nothing carries over
	        try
	        {
	            if (key.startsWith("user_"))
	                saveUser(pgpUser(), new Properties());
	            else
	                saveVfs(pgpUser(), new Properties());
	        }
	        catch (Exception e)
	        {
	            // A failed reset is only logged and does not count as a failure. The next case's
	            // save replaces the whole user anyway.
	            Log.msg("Could not put the settings back after " + name + ": " + e.getMessage());
	        }
	    }
	}

	// each picked server setting held at true and at false, over the cases it affects
	void serverPasses() throws Exception
	{
	    // the settings the step lets in; the cloud size cache only matters on a mount that
	    // is a connection profile, so it is skipped on a folder of the server
	    Vector picked = new Vector();
	    for (int x = 0; x < SERVER_SETTINGS.length; x++)
	    {
	        String key	= SERVER_SETTINGS[x][0];
	        // A setting is on unless the step sets "server_" plus its name to something other than
	        // "true".
	        if (!config.getProperty("server_" + key, "true").equals("true"))
	            continue;
	        // The cloud size cache only takes part when the mount is a connection profile. In
	        // every other mode it is logged as a skip and never set.
	        if (key.equals("cache_pgp_decrypted_size_cloud_storage") && !config.getProperty("vfs_mode", "server").equals("profile"))
	        {
	            skip("Server: " + key, "it only reaches a mount that is a connection profile, and this test works in a folder of the server");
	            continue;
	        }
	        picked.addElement(SERVER_SETTINGS[x]);
	    }
	    if (picked.size()==0)
	        return;

	    // every combination of the settings, when the step asks for it
	    if (config.getProperty("server_full_cross", "false").equals("true"))
	    {
	        crossPasses(picked);
	        return;
	    }

	    for (int x = 0; x < picked.size() && !Start.isStopRequested(); x++)
	    {
	        String[] setting	= (String[])picked.elementAt(x);
	        String[] values	= {"true", "false"};
	        for (int v = 0; v < values.length && !Start.isStopRequested(); v++)
	        {
	            Log.msg("Server setting under test: " + setting[0] + "=" + values[v] + " - " + setting[1] + ".");
	            prefs.set(setting[0], values[v]);
	            runCases(setting[2], " [" + setting[0] + "=" + values[v] + "]");
	        }
	        // each setting goes back before the next one is tried
	        prefs.revert(setting[0]);
	    }
	}

	// every combination of the settings under test, over every case that is under test
	void crossPasses(Vector picked) throws Exception
	{
	    String cases	= "";
	    for (int x = 0; x < picked.size(); x++)
	    {
	        // Each setting's third column is a comma list of cases. This loop joins all of them
	        // into one list without duplicates, so a case shared by several settings runs once per
	        // pass.
	        String[] parts	= ((String[])picked.elementAt(x))[2].split(",");
	        for (int y = 0; y < parts.length; y++)
	            if (("," + cases + ",").indexOf("," + parts[y] + ",")<0)
	                cases += (cases.equals("") ? "" : ",") + parts[y];
	    }
	    // 2^k passes, counted out before any of them runs
	    int combinations	= 1 << picked.size();
	    Log.msg("Every combination: " + combinations + " of them over " + cases.split(",").length + " case(s).");
	    for (int c = 0; c < combinations && !Start.isStopRequested(); c++)
	    {
	        String label	= "";
	        for (int x = 0; x < picked.size(); x++)
	        {
	            String[] setting	= (String[])picked.elementAt(x);
	            // Bit x of the pass counter c gives the value of setting x. For example, c=5
	            // (binary 101) sets settings 0 and 2 to true and setting 1 to false, and c=0 sets
	            // every setting to false.
	            String value	= ((c & (1 << x))==0) ? "false" : "true";
	            // These passes never revert a setting. The last combination stays in place until
	            // prefs.finish in tearDown puts the server's settings back.
	            prefs.set(setting[0], value);
	            label += (label.equals("") ? "" : " ") + setting[0] + "=" + value;
	        }
	        runCases(cases, " [" + label + "]");
	    }
	}

	// the cases that decrypt or sign need the private half
	static boolean needsPrivate(String key)
	{
	    return key.equals("user_decrypt") || key.equals("user_ascii") || key.equals("user_sign") || key.equals("vfs_decrypt_upload") || key.equals("vfs_decrypt_download");
	}

	// a case or option is on unless the step switches it off; vfs_ascii is off by default
	boolean does(String key)
	{
	    return config.getProperty("do_" + key, key.equals("vfs_ascii") ? "false" : "true").equals("true");
	}

	void one(String key, String name) throws Exception
	{
	    if (key.equals("user_encrypt"))
	    {
	        Properties u	= new Properties();
	        u.put("filePublicEncryptionKey", public_key);
	        u.put("encryption_cypher", cypher);
	        u.put("hint_decrypted_size", "false");
	        saveUser(pgpUser(), u);

	        String path	= file("u_encrypt");
	        put(pgpUser(), path, plain);

	        // the stored copy is read back by the raw user, who has no encryption settings
	        byte[] stored	= get(rawUser(), path);
	        check(isPgp(stored) && !same(stored, plain), "the upload is stored encrypted", describe(stored) + ", the file sent was " + plain.length + " byte(s) of plain text");
	        if (isPgp(stored))
	            cipher = stored;
	    }

	    // the user reads the file back decrypted, while the raw user still sees it
	    // encrypted
	    else if (key.equals("user_decrypt"))
	    {
	        Properties u	= new Properties();
	        u.put("filePublicEncryptionKey", public_key);
	        u.put("fileDecryptionKey", private_key);
	        u.put("fileDecryptionKeyPass", encodePass(key_pass));
	        u.put("encryption_cypher", cypher);
	        saveUser(pgpUser(), u);

	        String path	= file("u_roundtrip");
	        put(pgpUser(), path, plain);
	        byte[] back	= get(pgpUser(), path);
	        byte[] stored	= get(rawUser(), path);
	        // Two conditions must hold: the user under test gets the original bytes back, and the
	        // raw user sees PGP data on disk.
	        check(same(back, plain) && isPgp(stored), "the file comes back as it went up, and is encrypted in between", "the user read " + back.length + " byte(s) back" + (same(back, plain) ? " and they are the same" : " and they are NOT the same") + "; " + describe(stored));
	    }

	    // the same, but the stored copy is meant to be ASCII armored
	    else if (key.equals("user_ascii"))
	    {
	        Properties u	= new Properties();
	        u.put("filePublicEncryptionKey", public_key);
	        u.put("fileDecryptionKey", private_key);
	        u.put("fileDecryptionKeyPass", encodePass(key_pass));
	        u.put("encryption_cypher", cypher);
	        u.put("file_encrypt_ascii", "true");
	        saveUser(pgpUser(), u);

	        String path	= file("u_ascii");
	        put(pgpUser(), path, plain);
	        byte[] stored	= get(rawUser(), path);
	        byte[] back	= get(pgpUser(), path);
	        // The armored header alone is checked on the stored copy, and the user's download must
	        // still match the original.
	        check(text(stored).startsWith("-----BEGIN PGP MESSAGE-----") && same(back, plain), "the stored file is armoured text and still comes back", describe(stored) + (same(back, plain) ? ", and the download matches" : ", but the download does NOT match"));
	    }

	    // the stored file should end with ":::BRANEVIK#" and the decrypted size
	    else if (key.equals("user_hint"))
	    {
	        Properties u	= new Properties();
	        u.put("filePublicEncryptionKey", public_key);
	        u.put("encryption_cypher", cypher);
	        u.put("hint_decrypted_size", "true");
	        saveUser(pgpUser(), u);

	        String path	= file("u_hint");
	        put(pgpUser(), path, plain);
	        byte[] stored	= get(rawUser(), path);
	        String tail	= tail(stored, 64);
	        // The hint is looked for in the last 64 bytes as ":::BRANEVIK#" followed by the plain
	        // length. For example, with a 4096 byte test file the text searched for is
	        // ":::BRANEVIK#4096".
	        boolean hinted	= tail.indexOf(":::BRANEVIK#" + plain.length)>=0;
	        check(hinted, "the encrypted file ends with the decrypted size", hinted ? "it ends with :::BRANEVIK#" + plain.length : "the last bytes are \"" + tail.replaceAll("[^\\x20-\\x7e]", ".") + "\", and " + ":::BRANEVIK#" + plain.length + " is not among them");
	    }

	    // an encrypted and signed upload should still come back decrypted
	    else if (key.equals("user_sign"))
	    {
	        Properties u	= new Properties();
	        u.put("filePublicEncryptionKey", public_key);
	        u.put("fileDecryptionKey", private_key);
	        u.put("fileDecryptionKeyPass", encodePass(key_pass));
	        u.put("encryption_cypher", cypher);
	        u.put("encryption_sign", "true");
	        u.put("pgp_sign_private_key_path", private_key);
	        saveUser(pgpUser(), u);

	        String path	= file("u_sign");
	        put(pgpUser(), path, plain);
	        byte[] stored	= get(rawUser(), path);
	        byte[] back	= get(pgpUser(), path);
	        check(isPgp(stored) && same(back, plain), "a signed file is written and read back", describe(stored) + (same(back, plain) ? ", and the download matches" : ", but the download does NOT match"));
	    }

	    // the mount's own settings instead of the user's: what is uploaded through it
	    // should be stored encrypted
	    else if (key.equals("vfs_encrypt_upload"))
	    {
	        Properties v	= new Properties();
	        v.put("pgpEncryptUpload", "true");
	        v.put("pgpPublicKeyUploadPath", public_key);
	        v.put("encryption_cypher_upload", cypher);
	        if (does("vfs_ascii"))
	            v.put("pgpAsciiUpload", "true");
	        saveVfs(pgpUser(), v);

	        String path	= file("v_encrypt_up");
	        put(pgpUser(), path, plain);
	        byte[] stored	= get(rawUser(), path);
	        // The armor check only applies when vfs_ascii is switched on; otherwise any PGP form
	        // passes.
	        boolean armored	= !does("vfs_ascii") || text(stored).startsWith("-----BEGIN PGP MESSAGE-----");
	        check(isPgp(stored) && !same(stored, plain) && armored, "the mount encrypts what is uploaded through it", describe(stored) + (does("vfs_ascii") ? ", ASCII armor was asked for" : ""));
	        if (isPgp(stored) && !does("vfs_ascii"))
	            cipher = stored;
	    }

	    // an already encrypted file is uploaded through the mount and should be stored
	    // decrypted; it comes from an earlier case or is made through the user level
	    else if (key.equals("vfs_decrypt_upload"))
	    {
	        // This reuses the encrypted file from an earlier case, or makes one through the user
	        // level. If neither works, the case is skipped rather than failed.
	        byte[] c	= cipher();
	        if (c==null)
	        {
	            skip(name, "there is no encrypted file to send: switch an encrypt case on as well");
	            return;
	        }
	        Properties v	= new Properties();
	        v.put("pgpDecryptUpload", "true");
	        v.put("pgpPrivateKeyUploadPath", private_key);
	        v.put("pgpPrivateKeyUploadPassword", encodePass(key_pass));
	        saveVfs(pgpUser(), v);

	        String path	= file("v_decrypt_up");
	        put(pgpUser(), path, c);
	        byte[] stored	= get(rawUser(), path);
	        check(same(stored, plain), "an encrypted upload is stored decrypted", "sent " + c.length + " encrypted byte(s), " + describe(stored));
	    }
	    else if (key.equals("vfs_encrypt_download"))
	    {
	        Properties v	= new Properties();
	        v.put("pgpEncryptDownload", "true");
	        v.put("pgpPublicKeyDownloadPath", public_key);
	        if (does("vfs_check_downloads"))
	            v.put("encrypt_pgp_check_downloads", "true");
	        if (does("vfs_ascii"))
	            v.put("pgpAsciiDownload", "true");
	        saveVfs(pgpUser(), v);

	        // the plain file is put up through the raw user and should come down
	        // encrypted through the mount
	        String path	= file("v_encrypt_down");
	        // The raw user uploads the plain file, so it is stored as sent. Only the mount of the
	        // user under test should encrypt it on the way down.
	        put(rawUser(), path, plain);
	        byte[] got	= get(pgpUser(), path);
	        boolean armored	= !does("vfs_ascii") || text(got).startsWith("-----BEGIN PGP MESSAGE-----");
	        check(isPgp(got) && !same(got, plain) && armored, "the mount encrypts what is downloaded through it", "the download is " + describe(got) + ", the file on the server is " + plain.length + " byte(s) of plain text");
	        // The same rule applies here: an armored download is not kept as the reusable
	        // encrypted file.
	        if (isPgp(got) && !does("vfs_ascii"))
	            cipher = got;
	    }

	    // an encrypted file put up by the raw user should come down decrypted through the
	    // mount
	    else if (key.equals("vfs_decrypt_download"))
	    {
	        byte[] c	= cipher();
	        if (c==null)
	        {
	            skip(name, "there is no encrypted file to put there: switch an encrypt case on as well");
	            return;
	        }
	        Properties v	= new Properties();
	        v.put("pgpDecryptDownload", "true");
	        v.put("pgpPrivateKeyDownloadPath", private_key);
	        v.put("pgpPrivateKeyDownloadPassword", encodePass(key_pass));
	        if (does("vfs_check_downloads"))
	            v.put("decrypt_pgp_check_downloads", "true");
	        saveVfs(pgpUser(), v);

	        String path	= file("v_decrypt_down");
	        // The raw user puts the encrypted bytes on the server unchanged, so the only
	        // decryption is the one the mount does.
	        put(rawUser(), path, c);
	        byte[] back	= get(pgpUser(), path);
	        check(same(back, plain), "an encrypted file is decrypted on the way down", "the file on the server is " + c.length + " encrypted byte(s), the download is " + describe(back));
	    }
	}

	String file(String what)
	{
	    return "/" + MOUNT + "/" + what + "_" + plain_name;
	}

	// the test file as an encrypted message; when no earlier case stored one, it is made
	// through the user level with the user under test, whose settings are cleared again
	byte[] cipher() throws Exception
	{
	    if (cipher!=null)
	        return cipher;
	    try
	    {
	        Properties u	= new Properties();
	        u.put("filePublicEncryptionKey", public_key);
	        u.put("encryption_cypher", cypher);
	        u.put("hint_decrypted_size", "false");
	        saveUser(pgpUser(), u);
	        String path	= "/" + MOUNT + "/pgp_source_" + plain_name;
	        put(pgpUser(), path, plain);
	        byte[] stored	= get(rawUser(), path);
	        // The user level settings come off right after the copy is made, so the mount case
	        // that follows runs without them.
	        saveUser(pgpUser(), new Properties());
	        if (isPgp(stored))
	        {
	            Log.msg("Made an encrypted copy of the test file through the user level, to send back through the mount.");
	            cipher = stored;
	        }
	    }
	    catch (Exception e)
	    {
	        // cipher stays null and the case that needs it is skipped
	        Log.msg("Could not make an encrypted copy of the test file: " + e.getMessage());
	    }
	    return cipher;
	}

	// -------------------------------------------------------------------------
	// users and levels
	// -------------------------------------------------------------------------

	void createUser(String name, Properties extra) throws Exception
	{
	    Properties user	= user(name, extra);
	    Properties data	= new Properties();
	    data.put("serverGroup", server_group);
	    data.put("user_name", name);
	    data.put("user", Common.getXMLString(user, "user"));
	    data.put("permissions", Common.getXMLString(privs(), "privs"));
	    data.put("vfs_items", Common.getXMLString(vfs(name, new Properties()), "VFS"));

	    String result	= admin.createUser(data);
	    if (!AdminUser.isOk(result))
	        throw new Exception("Could not create " + name + ": " + result);
	    // A user is recorded only after the server confirms it was created, so tearDown deletes
	    // only the users this run made.
	    made.addElement(name);
	}

	// a complete user item is written every time
	Properties user(String name, Properties extra)
	{
	    Properties user	= new Properties();
	    user.put("username", name);
	    user.put("password", password);

	    // Every save writes the whole user item again, including fresh created and updated times.
	    user.put("root_dir", "/");
	    user.put("max_logins", "0");
	    user.put("userVersion", "6");
	    user.put("version", "1.0");
	    long now	= System.currentTimeMillis();
	    user.put("created_time", "" + now);
	    user.put("updated_time", "" + now);

	    // The extra settings are put in last, so they override the defaults above.
	    Common.putAllSafe(user, extra);
	    return user;
	}

	Properties privs()
	{
	    return privs(new Properties());
	}

	// the mount gets the settings that were handed in and nothing else, so nothing
	// carries over from an earlier case. Parentheses in the values are escaped, since
	// they delimit the entries.
	Properties privs(Properties pgp)
	{
	    Properties privs	= new Properties();
	    privs.put("/", BASE_PRIVS);
	    // Every mount line starts with the base rights, and the PGP entries are appended after
	    // them.
	    String line		= BASE_PRIVS;
	    Enumeration en	= pgp.keys();
	    while (en.hasMoreElements())
	    {
	        String key	= en.nextElement().toString();
	        String value	= pgp.getProperty(key, "");
	        // Values are escaped because the privs line uses parentheses to delimit its entries. A
	        // path or password holding "(" would otherwise split an entry.
	        value = value.replace("(", "{parenthesis_left}").replace(")", "{parenthesis_right}");
	        line += "(" + key + "=" + value + ")";
	    }
	    // The mount's rights are keyed by the mount name in upper case as a folder path, here
	    // "/FILES/".
	    privs.put("/" + MOUNT.toUpperCase() + "/", line);
	    return privs;
	}

	Vector vfs(String name, Properties extra)
	{
	    Properties item	= new Properties();
	    item.put("url", url());
	    item.put("type", "DIR");
	    Common.putAllSafe(item, extra);

	    Vector one	= new Vector();
	    one.addElement(item);

	    Properties mount	= new Properties();
	    mount.put("name", MOUNT);
	    mount.put("path", "/");
	    mount.put("type", "DIR");
	    mount.put("vfs_item", one);

	    Vector vfs	= new Vector();
	    vfs.addElement(mount);
	    return vfs;
	}

	String url()
	{
	    // the test folder of the server by default, or a connection profile when the step
	    // asks for one and names it
	    String profile	= config.getProperty("vfs_profile", "").trim();
	    // A profile is used only when the mode is "profile" and a profile is named. Anything else
	    // mounts the server's test folder.
	    if (config.getProperty("vfs_mode", "server").equals("profile") && !profile.equals(""))
	        return profile;
	    return "FILE:" + folder;
	}

	// replaces the whole user, with the given encryption settings on the user level
	void saveUser(String name, Properties extra) throws Exception
	{
	    Properties c	= admin.getCommandConfig();
	    c.put("serverGroup", server_group);
	    c.put("command_user_name", name);
	    c.put("user", AdminUser.postXml(Common.getXMLString(user(name, extra), "user")));
	    c.put("permissions", AdminUser.postXml(Common.getXMLString(privs(), "privs")));
	    c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs(name, new Properties()), "VFS")));
	    // The data_action placeholder is replaced with a fixed "replace", so the whole user,
	    // rights and mount are written over. No setting from an earlier call survives.
	    post("command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}".replace("data_action={data_action}", "data_action=replace"), c, "set " + (extra.size()==0 ? "no" : "" + extra.size()) + " encryption setting(s) on " + name);
	}

	// replaces the whole user, with the given settings on the mount -- it has to say
	// everything the mount is to do as ONE set.
	void saveVfs(String name, Properties extra) throws Exception
	{
	    Properties c	= admin.getCommandConfig();
	    c.put("serverGroup", server_group);
	    c.put("command_user_name", name);
	    c.put("user", AdminUser.postXml(Common.getXMLString(user(name, new Properties()), "user")));
	    // Only the rights carry the mount's PGP settings; the user item is written with no
	    // encryption settings. A mount case therefore never also runs with user level encryption.
	    c.put("permissions", AdminUser.postXml(Common.getXMLString(privs(extra), "privs")));
	    c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs(name, new Properties()), "VFS")));
	    post("command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}".replace("data_action={data_action}", "data_action=replace"), c, "the mount of " + name + " gets " + privs(extra).getProperty("/" + MOUNT.toUpperCase() + "/", ""));
	}


	// -------------------------------------------------------------------------
	// the two users log in and transfer
	// -------------------------------------------------------------------------
	//
	// every transfer logs in on a client of its own and runs on a thread of its own.

	GenericClient client(String username) throws Exception
	{
	    String url	= config.getProperty("login_url", "");
	    if (url.equals(""))
	        throw new Exception("The step has no port to log in on.");
	    VRL vrl	= new VRL(url);
	    // The login URL keeps its protocol, host and port, and the test user's name and password
	    // are put in instead. Both are VRL-encoded so special characters survive in the URL.
	    String as	= vrl.getProtocol() + "://" + VRL.vrlEncode(username) + ":" + VRL.vrlEncode(password) + "@" + vrl.getHost() + ":" + vrl.getPort() + "/";

	    Vector log	= new Vector();
	    GenericClient c	= Utils.clientFor(as, "TestPGP: " + username + " ", log);

	    // the step's timeout for connecting, reading and writing
	    Properties client_config	= Utils.getDefaultClientConfigs(new VRL(as));
	    String timeout	= config.getProperty("timeout", "30000");
	    client_config.put("timeout", timeout);
	    client_config.put("read_timeout", timeout);
	    client_config.put("write_timeout", timeout);
	    c.setConfigObj(client_config);

	    c.login(username, password, "BraneVik PGP test");
	    return c;
	}

	// put/get run the transfer on a thread of their own, so a transfer that hangs only
	// costs the timeout
	void put(String username, String path, byte[] data) throws Exception
	{
	    transfer(username, path, data);
	}
	byte[] get(String username, String path) throws Exception
	{
	    return transfer(username, path, null);
	}

	// data non-null, it is uploaded; otherwise downloaded
	byte[] transfer(final String username, final String path, final byte[] data) throws Exception
	{
	    final Properties result	= new Properties();
	    // A timeout that cannot be parsed falls back to 30000 ms. The same text is also given to
	    // the client as its connect, read and write timeout.
	    long limit	= number(config.getProperty("timeout", "30000"), 30000);

	    Thread t	= new Thread(new Runnable()
	    {
	        public void run()
	        {
	            GenericClient c	= null;
	            try
	            {
	                c = client(username);
	                if (data!=null)
	                {
	                    OutputStream out	= c.upload(path, 0, true, true);
	                    out.write(data);
	                    out.close();
	                    // An upload stores an empty array, so a successful upload returns 0 bytes
	                    // and never null.
	                    result.put("bytes", new byte[0]);
	                    Log.msg(username + " uploaded " + data.length + " byte(s) to " + path);
	                }
	                else
	                {
	                    byte[] b	= read(c.download(path, 0, -1, true));
	                    result.put("bytes", b);
	                    Log.msg(username + " read " + b.length + " byte(s) of " + path);
	                }
	            }
	            catch (Throwable e)
	            {
	                // Any Throwable from the worker thread is carried back as text. The caller
	                // rethrows it as a plain Exception.
	                result.put("error", e.toString());
	            }
	            finally
	            {
	                logout(c);
	            }
	        }
	    }, "TestPGP " + (data!=null ? "upload" : "download") + " " + path);
	    // The daemon flag lets a transfer thread that never returns end with the JVM instead of
	    // holding it open.
	    t.setDaemon(true);
	    t.start();
	    // The calling thread waits at most the step's timeout. A transfer that hangs is left
	    // running, but the test moves on.
	    t.join(limit);

	    // If the thread is still alive after the wait, the transfer counts as failed even though
	    // it may still finish later. Its file may then stay open in the folder.
	    if (t.isAlive())
	        throw new Exception((data!=null ? "The upload of " : "The download of ") + path + " as " + username + " did not come back within " + (limit/1000) + " seconds.");
	    if (result.containsKey("error"))
	        throw new Exception(result.getProperty("error"));
	    // A download returns what was read. The result is null only if neither "bytes" nor "error"
	    // was set.
	    return (byte[])result.get("bytes");
	}

	void logout(GenericClient c)
	{
	    try
	    {
	        if (c!=null)
	            c.logout();
	    }
	    catch (Exception ignored)
	    {}
	}


	// -------------------------------------------------------------------------
	// cleanup
	// -------------------------------------------------------------------------

	void tearDown()
	{
	    // the server's settings are put back first
	    task("Put the server's settings back");
	    // The settings go back before anything is deleted, and before the "keep" option is looked
	    // at. The server is restored even when the test's files are kept.
	    prefs.finish();

	    task("Remove everything this test made");
	    if (config.getProperty("keep", "false").equals("true"))
	    {
	        Log.msg("\"Keep what it made\" is on: " + made + " and " + folder + " stay as they are.");
	        return;
	    }

	    int gone	= 0;
	    for (int x = 0; x < made.size(); x++)
	    {
	        try
	        {
	            Properties data	= new Properties();
	            data.put("serverGroup", server_group);
	            data.put("user_name", "" + made.elementAt(x));
	            admin.deleteUser(data);
	            gone++;
	        }
	        catch (Exception e)
	        {
	            Log.msg("Could not delete " + made.elementAt(x) + ": " + e.getMessage());
	        }
	    }

	    // the keys only if this test generated them
	    String trouble	= "";
	    // Keys named by a keystore entry or by paths in the step are never removed. Only a
	    // generated pair's two files go.
	    if (keys_made)
	    {
	        try
	        {
	            // A key_folder given in the step may hold other files, so only the two key files
	            // go. The default key folder lies under the test folder, which is removed below.
	            admin.adminXMLDeleteDirectory(private_key, false);
	            admin.adminXMLDeleteDirectory(public_key, false);
	        }
	        catch (Exception e)
	        {
	            trouble = key_folder;
	            Log.msg("Could not remove the keys in " + key_folder + ": " + e.getMessage());
	        }
	    }
	    // a transfer that never came back may still hold a file open in the folder, which
	    // keeps it from being removed
	    if (folder_made)
	    {
	        try
	        {
	            deleteTree(folder);
	        }
	        catch (Exception e)
	        {
	            // If both removals fail, only the test folder's path is reported, because it
	            // overwrites the key folder's.
	            trouble = folder;
	            Log.msg("Could not remove " + folder + ": " + e.getMessage());
	        }
	    }

	    Log.msg(gone + " of " + made.size() + " user(s) deleted" + (folder_made ? (trouble.equals("") ? ", " + folder + " removed" : ", but " + trouble + " is still there") : "") + "." + (trouble.equals("") ? " The server is as it was." : " A transfer that never finished holds a file open there; it can be removed once the server lets go of it."));
	}

	// removes what is in a folder and then the folder itself, at most 10 levels deep
	void deleteTree(String path) throws Exception
	{
	    deleteTree(path, 0);
	}
	void deleteTree(String path, int depth) throws Exception
	{
	    // The depth limit stops the recursion at 10 levels. Deeper folders throw, and the caller
	    // logs that as something it could not remove.
	    if (depth>10)
	        throw new Exception("Folder nested deeper than 10 levels: " + path);
	    Vector items	= admin.adminXMLItems(Utils.dir(path), server_group);
	    for (int x = 0; items!=null && x < items.size(); x++)
	    {
	        Properties item	= (Properties)items.elementAt(x);
	        String child	= item.getProperty("path", "");
	        String name	= item.getProperty("name", "");
	        // the folder itself and its parent are skipped
	        if (child.equals("") || name.equals(".") || name.equals("..") || Utils.dir(child).equals(Utils.dir(path)))
	            continue;
	        if (item.getProperty("type", "").equalsIgnoreCase("DIR"))
	            deleteTree(child, depth + 1);
	        else
	            admin.adminXMLDeleteDirectory(child, false);
	    }
	    // The folder is removed last, after its contents, since it has to be empty first.
	    admin.adminXMLDeleteDirectory(path, false);
	}


	// -------------------------------------------------------------------------
	// small helpers
	// -------------------------------------------------------------------------

	// encrypts a key password with DES, under a key made from the hash of the server's
	// encryption password
	public static String encodePass(String plain) throws Exception
	{
	    if (plain==null || plain.equals(""))
	        return "";
	    // The key comes from a hash of the server's encryption password, so the value depends on
	    // that password. Changing the hash name or its flags changes every encoded password this
	    // produces.
	    String key	= Common.getHash(new String(Common.encryption_password), true, "SHA", "", "", false);
	    // DESKeySpec reads only the first 8 bytes of the key, but it throws if fewer than 8 are
	    // given. Padding with "Z" to a multiple of 8 always leaves at least 8 bytes; for example,
	    // a 28 character hash becomes 32 characters.
	    while (key.length()%8!=0)
	        key += "Z";
	    // The default platform charset turns the padded key into bytes. Only the first 8 bytes
	    // become the DES key.
	    SecretKey secret	= SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes()));
	    Cipher cipher	= Cipher.getInstance("DES");
	    cipher.init(Cipher.ENCRYPT_MODE, secret);
	    // The result is Base64 text, so it can travel as an ordinary setting value. An empty or
	    // null password skips all of this and stays empty.
	    return Base64.encodeBytes(cipher.doFinal(plain.getBytes("UTF8")));
	}

	static long number(String s, long def)
	{
	    try
	    {
	        // Surrounding spaces are trimmed. Any text that is not a long, including null, gives
	        // the default.
	        return Long.parseLong(s.trim());
	    }
	    catch (Exception e)
	    {
	        return def;
	    }
	}


	void post(String command, Properties c, String what) throws Exception
	{
	    String result	= Utils.httpPostCall("WebInterface/function/", command, c);
	    Object parsed	= Utils.readXMLObject(new ByteArrayInputStream(result.getBytes("UTF8")));
	    // If the reply is not parsed XML, the raw reply text is checked and logged instead.
	    String status	= (parsed instanceof Properties) ? ((Properties)parsed).getProperty("response_status", "") : result;
	    Log.msg(what + " : " + status);
	    if (!AdminUser.isOk(status))
	        throw new Exception(status);
	}

	static byte[] read(InputStream in) throws Exception
	{
	    ByteArrayOutputStream out	= new ByteArrayOutputStream();
	    try
	    {
	        byte[] b	= new byte[65536];
	        // The read loop runs until read returns -1. A return of 0 is written as nothing and
	        // the loop goes on.
	        int n		= in.read(b);
	        while (n>=0)
	        {
	            out.write(b, 0, n);
	            n = in.read(b);
	        }
	    }
	    finally
	    {
	        try
	        {
	            // The stream is always closed, including on a read error, and any failure to close
	            // is ignored.
	            in.close();
	        }
	        catch (Exception ignored)
	        {}
	    }
	    return out.toByteArray();
	}

	// a PGP message is armored with this line at the top, or is the bare binary packet
	// stream -- which starts with a packet tag, the high bit always set. A copy that is the
	// test file itself was not encrypted, whatever its first byte.
	boolean isPgp(byte[] b)
	{
	    // Anything shorter than 2 bytes, or null, or the same as the test file never counts as PGP.
	    if (b==null || b.length<2 || same(b, plain))
	        return false;
	    // The armored form is recognised by its first line. Only the first 4096 bytes are decoded
	    // by text().
	    if (text(b).startsWith("-----BEGIN PGP MESSAGE-----"))
	        return true;
	    // In a binary PGP stream, every packet tag byte has its high bit set. Plain text made by
	    // content() starts with ASCII, but a picked file may start with any byte, hence the
	    // comparison above.
	    return (b[0] & 0x80)!=0;
	}

	static boolean same(byte[] a, byte[] b)
	{
	    if (a==null || b==null || a.length!=b.length)
	        return false;
	    for (int x = 0; x < a.length; x++)
	        if (a[x]!=b[x])
	            return false;
	    return true;
	}

	// the last n bytes of the file, to see whether the decrypted size hint is there
	static String tail(byte[] b, int n)
	{
	    if (b==null || b.length==0)
	        return "";
	    // For a file shorter than n bytes, the tail is the whole file. For example, a 40 byte file
	    // with n=64 gives from=0.
	    int from	= Math.max(0, b.length - n);
	    try
	    {
	        // ISO-8859-1 maps every byte to one character, so the string has exactly as many
	        // characters as bytes were taken. Any byte value decodes without error.
	        return new String(b, from, b.length-from, "ISO-8859-1");
	    }
	    catch (Exception ignored)
	    {
	        return "";
	    }
	}

	static String text(byte[] b)
	{
	    try
	    {
	        // Only up to the first 4096 bytes are decoded. That is enough for the header checks
	        // and keeps large files cheap to inspect.
	        return (b==null) ? "" : new String(b, 0, Math.min(b.length, 4096), "UTF8");
	    }
	    catch (Exception ignored)
	    {
	        return "";
	    }
	}

	// a short description of what came back, for the log
	String describe(byte[] b)
	{
	    if (b==null)
	        return "nothing came back";
	    String start	= text(b);
	    // The log shows at most the first 32 characters of the reply, with anything outside
	    // printable ASCII shown as dots.
	    start = (start.length()<32) ? start : start.substring(0, 32);
	    return b.length + " byte(s), " + (isPgp(b) ? (text(b).startsWith("-----BEGIN PGP MESSAGE-----") ? "an armoured PGP message" : "a binary PGP message") : "not PGP") + ", starting \"" + start.replaceAll("[^\\x20-\\x7e]", ".") + "\"";
	}

	void task(String name)
	{
	    Log.msg("=== Task: " + name + " ===");
	}

	void check(boolean passed, String what, String detail)
	{
	    if (passed)
	        ok++;
	    else
	        failed++;
	    // A null or empty detail leaves the line as just PASS or FAIL and the name.
	    Log.msg((passed ? "PASS: " : "FAIL: ") + what + ((detail==null || detail.equals("")) ? "" : " - " + detail));
	}

	void skip(String what, String why)
	{
	    skipped++;
	    Log.msg("SKIP: " + what + ((why==null || why.equals("")) ? "" : " - " + why));
	}
}
