/*
 * Drives an end to end check of mailed one time password logins against a live server through its
 * admin interface, with test running setUp, run and tearDown in that order. setUp reads the
 * server's code format, starts a DummySmtp, points the server's mail settings at it, builds the
 * user and folder and parses the ports; run sends each port through onePort's cases and then
 * serverPasses. Each case notes smtp.count() before a login so that only mails caused by that
 * login are read back, pulls the code out, and feeds it into another login through attempt or
 * withAnswerer. Results are tallied by check and skip, and server settings are changed only
 * through prefs.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.sshtools.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshKeyPairGenerator;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Tests the mailed one time password login. A dummy SMTP server catches the mails the BraneVik server sends, the code is read out of them,
 * and every picked port is logged into with the password alone, with the password and the code, with a wrong or expired code, with the
 * protocol switched off for the user, and over SFTP with keyboard interactive and a public key.
 */
public class TestOtp
	{

	   Properties config;
	   AdminUser admin;
	   String folder, parent_folder, server_group, password, email;
	   /**
	    * Names of the users this run created, added only after a create succeeded, so tearDown
	    * deletes only accounts that exist.
	    */
	   Vector made = new Vector();
	   /**
	    * Set once setUp has created the test folder, so tearDown tries to delete the folder tree
	    * only when it was made.
	    */
	   boolean folder_made = false;
	   /**
	    * Holds every server setting this test changes; tearDown calls finish on it under the task
	    * "Put the server's settings back".
	    */
	   ServerPrefs prefs = null;
	   /**
	    * The mail catcher; stays null if setUp fails before startSmtp, which is why tearDown
	    * checks it before stopping it.
	    */
	   DummySmtp smtp = null;
	   /** Each port picked, already carrying what was decided about it once, up front. */
	   Vector ports = new Vector();
	   /** Read out of the server itself: otp_numeric, and the length of a temporary account's password. */
	   boolean numeric = false;
	   int code_length = 4;
	   /** The generated private key file, or "" when none could be made. */
	   String key_file = "";
	   /** server_settings/server_list, loaded once. */
	   Vector server_list = null;
	   /**
	    * The OpenSSH formatted public half of the generated key, or "" when makeKey failed or was
	    * not asked for; createUser and saveUser put it on the user only when non-empty.
	    */
	   String public_key = "";
	   /**
	    * Counters behind the final result line; a non-zero failed makes test throw even when
	    * nothing else went wrong.
	    */
	   int ok = 0, failed = 0, skipped = 0;

	   public TestOtp(Properties step, AdminUser admin_user)
	   {
		  // The whole step config is kept, because later methods read their switches (do_*, keep,
		  // smtp_*, ports) from it lazily.
		  config = step;
		  admin = admin_user;
		  prefs = new ServerPrefs(admin_user);
		  server_group = config.getProperty("server_group", "MainUsers").trim();
		  // A blank server_group would address no user group, so it falls back to MainUsers just
		  // like a missing key.
		  if (server_group.equals(""))
			 server_group = "MainUsers";
		  parent_folder = config.getProperty("folder", "").trim();
		  // A trailing slash is forced so the user folder can be appended directly; an empty
		  // folder setting becomes "/", giving "/" + user + "/".
		  if (!parent_folder.endsWith("/"))
			 parent_folder += "/";
		  folder = parent_folder + TestNames.user(0) + "/";
		  // With no configured password a random one is made; the "Tt1" prefix puts an upper case
		  // letter, a lower case letter and a digit in front of the 12 random characters.
		  password = config.getProperty("password", "").trim().equals("") ? "Tt1" + Common.makeBoundary(12) : config.getProperty("password", "");
		  // The .invalid top level domain is reserved and never resolves, so the server's mail can
		  // only be caught by the dummy SMTP it is pointed at.
		  email = TestNames.user(0) + "@crushftptest.invalid";
	   }

	   public void test() throws Exception
	   {
		  Log.setLogSection("TestOtp|" + TestNames.user(0) + "|");
		  // Without an admin there is no way to create the user or change server settings, so the
		  // test stops before touching anything.
		  if (admin == null)
			 throw new Exception("Missing admin user! An OTP test needs the server node's admin login.");
		  // The exception is held instead of thrown at once so that tearDown and the result lines
		  // always run first; it is rethrown after them.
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
			 Log.msg("===============================================================OTP Result=========================================================");
			 Log.msg("|Result=| Passed: " + ok + " | Skipped: " + skipped + " | Failed: " + failed + " |");
			 Log.msg("=================================================================================================================================");
		  }
		  if (broke != null)
			 throw broke;
		  // A run where every step completed but some check failed still ends in an exception, so
		  // callers see a failure without reading the log.
		  if (failed > 0)
			 throw new Exception("ERROR: " + failed + " OTP check(s) failed.");
	   }

	   String user()
	   {
		  return TestNames.user(0);
	   }

	   void setUp() throws Exception
	   {
		  task("Read what the server does with OTP");
		  // Runs first so numeric and code_length match the server before any mail is parsed.
		  readServer();
		  task("Start the dummy SMTP server and point the BraneVik server at it");
		  startSmtp();
		  // Starts from the "on" state that pubKey restores in its finally block, so every case
		  // sees the same baseline.
		  prefs.set("otp_validated_logins", "true");
		  task("Build the folder and the two factor user");
		  admin.adminXMLCreateDirectory(parent_folder);
		  admin.adminXMLCreateDirectory(folder, false);
		  folder_made = true;
		  // The public key case needs a key pair on disk.
		  if (config.getProperty("do_pubkey", "true").equals("true"))
			 makeKey();
		  createUser();
		  // Ports are parsed last; pickPorts throws when none are left, which test reports after
		  // tearDown has removed the user and folder.
		  pickPorts();
		  Log.msg("The test user logs in with its password and the code the server mails to " + email + " (made up for this run, and gone with it).");
	   }

	   /** Reads otp_numeric and temp_accounts_length, which shape the mailed code, and logs the server's other OTP settings. */
	   void readServer() throws Exception
	   {
		  Object o = admin.getServerItem("server_settings");
		  Properties s = o instanceof Properties ? (Properties) o : new Properties();
		  // Only the exact string "true" turns on digit-only codes; any other value, or a missing
		  // one, means letters and digits.
		  numeric = s.getProperty("otp_numeric", "false").equals("true");
		  try
		  {
			 // Unparsable lengths fall back to 4, the same default as a missing key, so code
			 // extraction always has a positive length to look for.
			 code_length = Integer.parseInt(s.getProperty("temp_accounts_length", "4").trim());
		  }
		  catch (Exception e)
		  {
			 code_length = 4;
		  }
		  Log.msg("The server's OTP settings: otp_numeric=" + s.getProperty("otp_numeric", "false") + " temp_accounts_length=" + s.getProperty("temp_accounts_length", "") + " otp_url=" + s.getProperty("otp_url", "") + " otp_token_timeout=" + s.getProperty("otp_token_timeout", "") + " otp_validated_logins=" + s.getProperty("otp_validated_logins", "false") + " smtp_server=" + s.getProperty("smtp_server", ""));
		  Log.msg("OTP is an Enterprise feature: SessionCrush.is_otp_required() asks for nothing when enterprise_level is 0, and then every login here simply succeeds with the password. The first case of each port is what shows which of the two is happening.");
	   }

	   void startSmtp() throws Exception
	   {
		  smtp = new DummySmtp();
		  int wanted = 0;
		  try
		  {
			 // A missing or unparsable smtp_port gives 0, which is what start receives in that
			 // case.
			 wanted = Integer.parseInt(config.getProperty("smtp_port", "0").trim());
		  }
		  catch (Exception e)
		  {
			 wanted = 0;
		  }
		  smtp.start(wanted);
		  String host = config.getProperty("smtp_host", "").trim();
		  if (host.equals(""))
			 host = DummySmtp.reachableAddress(new VRL(config.getProperty("login_url", config.getProperty("url", "http://127.0.0.1/"))).getHost());
		  String server = host + ":" + smtp.port();
		  prefs.set("smtp_server", server);
		  // Credentials are cleared and SSL is off because the dummy SMTP is a plain listener;
		  // leftover settings from the real mail server would otherwise be sent to it.
		  prefs.set("smtp_user", "");
		  prefs.set("smtp_pass", "");
		  prefs.set("smtp_ssl", "false");
		  // smtp_from is changed only when configured, so the server keeps its own sender
		  // otherwise.
		  if (!config.getProperty("smtp_from", "").trim().equals(""))
			 prefs.set("smtp_from", config.getProperty("smtp_from", "").trim());
		  Log.msg("The server will mail to " + server + " while this test runs. If nothing arrives, that address is what the server could not reach.");
		  // Done right after the mail setup so the exemption is in place before the first
		  // deliberately failed login.
		  holdTheBan();
	   }

	   /** Adds the test user to successful_login_hammering_neverban, since this test fails logins on purpose. */
	   void holdTheBan() throws Exception
	   {
		  String now = prefs.read("successful_login_hammering_neverban");
		  // Wrapping both sides in commas matches whole names only: with now "alice,bob" the
		  // search for ",bob," hits, while a user "bo" would not match inside "bob".
		  if (("," + now + ",").indexOf("," + user() + ",") >= 0)
			 return;
		  // An empty list gets the name on its own, so no leading comma is written.
		  prefs.set("successful_login_hammering_neverban", now.trim().equals("") ? user() : now + "," + user());
		  Log.msg("The test user is exempt from the login frequency block while this runs, because failing logins on purpose is what it does.");
	   }

	   /** Generates a 2048 bit RSA key pair, writes the private half to the log folder and keeps the public half for the user. */
	   void makeKey()
	   {
		  try
		  {
			 SshKeyPair pair = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048);
			 File f = new File(Log.log_dir + "otp_test_key");
			 if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			 // The private key file is written with an empty passphrase, since the client later
			 // loads it by path with nothing to unlock it.
			 SshPrivateKeyFileFactory.createFile(pair, "", "BraneVikTestUI OTP test", 0, f);
			 public_key = new String(SshPublicKeyFileFactory.create(pair.getPublicKey(), "BraneVikTestUI OTP test", 0).getFormattedKey(), "UTF8").trim();
			 key_file = f.getAbsolutePath();
			 Log.msg("Generate a 2048 bit RSA key pair at " + key_file + " : OK");
		  }
		  catch (Throwable t)
		  {
			 // Any failure, including errors from the key library, leaves both fields empty, which
			 // makes case 7 a skip instead of a failure.
			 public_key = "";
			 key_file = "";
			 Log.msg("Generate a key pair : " + t);
		  }
	   }

	   void createUser() throws Exception
	   {
		  Properties u = new Properties();
		  u.put("username", user());
		  u.put("password", password);
		  u.put("root_dir", "/");
		  // max_logins 0 and root "/" with the one mount below give the user its own folder as the
		  // whole visible tree.
		  u.put("max_logins", "0");
		  u.put("userVersion", "6");
		  u.put("version", "1.0");
		  u.put("email", email);
		  u.put("phone", "");
		  u.put("twofactor_secret", "");
		  // otp_auth true with an empty twofactor_secret and the mailbox in email is what makes
		  // the server mail a code on login.
		  u.put("otp_auth", "true");
		  if (!public_key.equals(""))
			 u.put("ssh_public_keys", public_key);
		  long now = System.currentTimeMillis();
		  u.put("created_time", "" + now);
		  u.put("updated_time", "" + now);
		  Properties data = new Properties();
		  data.put("serverGroup", server_group);
		  data.put("user_name", user());
		  data.put("user", Common.getXMLString(u, "user"));
		  data.put("permissions", Common.getXMLString(privs(), "privs"));
		  data.put("vfs_items", Common.getXMLString(vfs(), "VFS"));
		  String result = admin.createUser(data);
		  if (!AdminUser.isOk(result))
			 throw new Exception("Could not create " + user() + ": " + result);
		  // Recorded only after isOk, so a failed create is never queued for deletion.
		  made.addElement(user());
	   }

	   /** Replaces the user with its usual settings plus the extra ones. */
	   void saveUser(Properties extra) throws Exception
	   {
		  // The base fields repeat createUser's so a replace leaves the account as created, with
		  // only the extra keys added; saveUser with an empty Properties restores the original.
		  Properties u = new Properties();
		  u.put("username", user());
		  u.put("password", password);
		  u.put("root_dir", "/");
		  u.put("max_logins", "0");
		  u.put("userVersion", "6");
		  u.put("version", "1.0");
		  u.put("email", email);
		  u.put("phone", "");
		  u.put("twofactor_secret", "");
		  u.put("otp_auth", "true");
		  if (!public_key.equals(""))
			 u.put("ssh_public_keys", public_key);
		  Common.putAllSafe(u, extra);
		  Properties c = admin.getCommandConfig();
		  c.put("serverGroup", server_group);
		  c.put("command_user_name", user());
		  c.put("user", AdminUser.postXml(Common.getXMLString(u, "user")));
		  c.put("permissions", AdminUser.postXml(Common.getXMLString(privs(), "privs")));
		  c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs(), "VFS")));
		  // The data_action placeholder is replaced with the literal "replace" before the call,
		  // while the other placeholders are filled from c.
		  String result = Utils.httpPostCall("WebInterface/function/", "command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}".replace("data_action={data_action}", "data_action=replace"),c);
		  Log.msg("set " + extra.size() + " otp setting(s) on " + user() + " : " + (AdminUser.isOk(result) ? "OK" : result));
	   }

	   Properties privs()
	   {
		  Properties p = new Properties();
		  // Full rights on "/" and on "/FILES/", the same set both times.
		  p.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		  p.put("/FILES/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		  return p;
	   }

	   Vector vfs()
	   {
		  Properties item = new Properties();
		  // The single mount maps the user's "/" onto the test folder on disk through a FILE: url.
		  item.put("url", "FILE:" + folder);
		  item.put("type", "DIR");
		  Vector one = new Vector();
		  one.addElement(item);
		  Properties mount = new Properties();
		  mount.put("name", "files");
		  mount.put("path", "/");
		  mount.put("type", "DIR");
		  mount.put("vfs_item", one);
		  Vector vfs_items = new Vector();
		  vfs_items.addElement(mount);
		  return vfs_items;
	   }

	   /** Parses the "port|protocol" list of the config into ports, skipping SMB ports. */
	   void pickPorts() throws Exception
	   {
		  // The list is "port|protocol" entries separated by commas, for example "2222|SFTP, 21"
		  // gives port 2222 with protocol "sftp" and port 21 with the default "ftp".
		  String picked = config.getProperty("ports", "").trim();
		  String host = new VRL(config.getProperty("login_url", config.getProperty("url", "http://127.0.0.1/"))).getHost();
		  String[] parts = picked.split(",");
		  for (int x = 0; x < parts.length; x++)
		  {
			 String one = parts[x].trim();
			 if (one.equals(""))
				continue;
			 String port = one.indexOf("|") >= 0 ? one.substring(0, one.indexOf("|")) : one;
			 String protocol = one.indexOf("|") >= 0 ? one.substring(one.indexOf("|") + 1).toLowerCase() : "ftp";
			 // Any protocol starting with smb is counted as skipped at once and never reaches the
			 // cases.
			 if (protocol.startsWith("smb"))
			 {
				skip("Port " + port + " (" + protocol + ")", "SMB authenticates with NTLM and carries no password a code could be appended to");
				continue;
			 }
			 Properties p = new Properties();
			 p.put("port", port);
			 p.put("protocol", protocol);
			 p.put("host", host);
			 Properties item = portItem(port);
			 // A port with ssh_require_password on offers no keyboard interactive.
			 p.put("kbi_offered", item != null && item.getProperty("ssh_require_password", "false").equals("true") ? "false" : "true");
			 ports.addElement(p);
		  }
		  if (ports.size() == 0)
			 throw new Exception("No port was picked for the OTP test.");
	   }

	   /** The port's server_settings/server_list item, or null when it is not in the list. */
	   Properties portItem(String port) throws Exception
	   {
		  // The list is fetched on the first call and reused for every later port, so it reflects
		  // the server as it was when pickPorts ran.
		  if (server_list == null)
		  {
			 Object o = admin.getServerItem("server_settings/server_list");
			 server_list = o instanceof Vector ? (Vector) o : new Vector();
		  }
		  for (int x = 0; x < server_list.size(); x++)
		  {
			 Object o = server_list.elementAt(x);
			 // Both sides are trimmed so a port written with spaces in the config still matches
			 // its list entry.
			 if (o instanceof Properties && ((Properties) o).getProperty("port", "").trim().equals(port.trim()))
				return (Properties) o;
		  }
		  return null;
	   }

	   void run() throws Exception
	   {
		  // The stop flag is checked between ports, never inside one, so a port's cases always run
		  // to their end once started.
		  for (int x = 0; x < ports.size() && !Start.isStopRequested(); x++)
		  {
			 Properties port = (Properties) ports.elementAt(x);
			 onePort(port, "");
		  }
		  // Runs after every port has had its own cases, because it changes otp_numeric for the
		  // whole server.
		  serverPasses();
	   }

	   /** Every case for one port. label is appended to the port's name in the log. */
	   void onePort(Properties port, String label) throws Exception
	   {
		  String what = port.getProperty("protocol") + ":" + port.getProperty("port") + label;
		  boolean sftp = port.getProperty("protocol").equals("sftp");

		  // 1. The password on its own is not enough. With enterprise_level 0 the OTP question is never asked, so this shows whether it is asked at all.
		  if (does("challenge"))
		  {
			 task("The password alone is refused - " + what);
			 try
			 {
				// The count taken before the login is the mark that waitFor compares against, so a
				// mail left over from an earlier case cannot be mistaken for this one.
				int mark = smtp.count();
				Properties r = attempt(port, password, new Properties());
				Properties mail = smtp.waitFor(email, mark, 15000);
				// Both checks are made even if one fails, so a login that succeeds and a mail that
				// never arrives are reported separately.
				check(!bool(r, "ok"), "the password on its own does not log in on " + what, r.getProperty("error", "it logged in"));
				check(mail != null, "the server mailed a code for " + what, mail == null ? "nothing arrived at the dummy SMTP in 15s" : "from " + mail.getProperty("from", "") + ", " + mail.getProperty("data", "").length() + " bytes");
				if (mail != null)
				   Log.msg("The code in that mail: " + DummySmtp.code(mail.getProperty("data", ""), numeric, code_length));
			 }
			 catch (Exception e)
			 {
				check(false, "the password on its own does not log in on " + what, e.toString());
			 }
		  }

		  // 2. The password joined to the mailed code with |||OTP|||.
		  if (does("code"))
		  {
			 task("The mailed code logs in - " + what);
			 withCode(port, what, false);
		  }

		  // 3. The code given at the keyboard interactive prompt.
		  if (sftp && does("kbi"))
		  {
			 // Reads the flag pickPorts stored, so a port that requires passwords logs a skip
			 // instead of a failure.
			 if (!port.getProperty("kbi_offered", "true").equals("true"))
				skip("Keyboard interactive - " + what, "the port has ssh_require_password on, so it offers no keyboard interactive at all");
			 else
			 {
				task("Keyboard interactive answers the challenge - " + what);
				withCode(port, what + " (keyboard interactive)", true);
			 }
		  }

		  // 4. A wrong code, which is what someone guessing looks like from the outside.
		  if (does("wrong"))
		  {
			 task("A wrong code is refused - " + what);
			 try
			 {
				int mark = smtp.count();
				// This first login only exists to make the server mail a fresh code; its result is
				// ignored.
				attempt(port, password, new Properties());
				Properties mail = smtp.waitFor(email, mark, 15000);
				// With no mail, real is "" and wrongCode still builds a full length guess, so the
				// refusal is still checked.
				String real = mail == null ? "" : DummySmtp.code(mail.getProperty("data", ""), numeric, code_length);
				String wrong = wrongCode(real);
				Properties r = attempt(port, password + "|||OTP|||" + wrong, new Properties());
				check(!bool(r, "ok"), "the wrong code \"" + wrong + "\" is refused on " + what, r.getProperty("error", "it logged in"));
			 }
			 catch (Exception e)
			 {
				check(false, "the wrong code is refused on " + what, e.toString());
			 }
		  }

		  // 5. A code older than otp_token_timeout. The waiting time is why this case is off unless asked for.
		  if (does("expired"))
		  {
			 task("A code older than the timeout is refused - " + what);
			 try
			 {
				// The timeout is set to 60000 ms and the wait below is 65000 ms, leaving five
				// seconds of margin; the setting is left for prefs to restore in tearDown.
				prefs.set("otp_token_timeout", "60000");
				int mark = smtp.count();
				attempt(port, password, new Properties());
				Properties mail = smtp.waitFor(email, mark, 15000);
				String real = mail == null ? "" : DummySmtp.code(mail.getProperty("data", ""), numeric, code_length);
				if (real.equals(""))
				   check(false, "a code arrived to let expire on " + what, "no mail");
				else
				{
				   Log.msg("Waiting 65 seconds for the token to expire.");
				   Thread.sleep(65000);
				   Properties r = attempt(port, password + "|||OTP|||" + real, new Properties());
				   check(!bool(r, "ok"), "the expired code is refused on " + what, r.getProperty("error", "it logged in"));
				}
			 }
			 catch (Exception e)
			 {
				check(false, "the expired code is refused on " + what, e.toString());
			 }
		  }

		  // 6. otp_auth_<proto> switches OTP off for that protocol alone.
		  if (does("proto_off"))
		  {
			 task("With otp_auth_" + port.getProperty("protocol") + "=false the port stops asking - " + what);
			 try
			 {
				Properties off = new Properties();
				off.put("otp_auth_" + port.getProperty("protocol"), "false");
				saveUser(off);
				int mark = smtp.count();
				Properties r = attempt(port, password, new Properties());
				// Only 5 seconds are waited here because no mail is expected; a mail arriving
				// within that window fails the second check.
				Properties mail = smtp.waitFor(email, mark, 5000);
				check(bool(r, "ok"), "the password alone logs in once the protocol is switched off on " + what, r.getProperty("error", ""));
				check(mail == null, "and no code is mailed for it", mail == null ? "" : "a mail arrived anyway");
			 }
			 catch (Exception e)
			 {
				check(false, "the per protocol switch works on " + what, e.toString());
			 }
			 finally
			 {
				// In finally so the user loses the per protocol switch even when the case throws,
				// keeping later cases from running with OTP off for this protocol.
				saveUser(new Properties());
			 }
		  }

		  // 7. Public key, with otp_validated_logins on and off.
		  if (sftp && does("pubkey") && !key_file.equals(""))
		  {
			 task("Public key with otp_validated_logins on - " + what);
			 pubKey(port, what, true);
			 task("Public key with otp_validated_logins off - " + what);
			 pubKey(port, what, false);
		  }
		  else if (sftp && does("pubkey"))
			 skip("Public key - " + what, "no key pair could be generated for this run");

	   }

	   /** The mailed-code login: first the password alone, which makes the server mail a code, then the login with that code. */
	   void withCode(Properties port, String what, boolean kbi) throws Exception
	   {
		  try
		  {
			 int mark = smtp.count();
			 Properties first = attempt(port, password, new Properties());
			 // A login that succeeds on the password alone means nothing was challenged, so there
			 // is no code to try and the case ends here.
			 if (bool(first, "ok"))
			 {
				check(false, "a code is asked for on " + what, "the password alone logged in, so nothing was challenged");
				return;
			 }
			 Properties mail = smtp.waitFor(email, mark, 15000);
			 if (mail == null)
			 {
				check(false, "the server mailed a code for " + what, "nothing arrived at the dummy SMTP in 15s; the first attempt said: " + first.getProperty("error", ""));
				return;
			 }
			 // The code is pulled out with the current numeric and code_length, which serverPasses
			 // changes between its passes.
			 String code = DummySmtp.code(mail.getProperty("data", ""), numeric, code_length);
			 if (code.equals(""))
			 {
				check(false, "the mail carries a code for " + what, "could not find a " + code_length + " character " + (numeric ? "numeric" : "alphanumeric") + " code in: " + oneLine(mail.getProperty("data", "")));
				return;
			 }
			 Properties second;
			 if (kbi)
			 {
				// Keyboard interactive: the prompt is answered with the code out of the mail this login itself causes.
				MailedCode answerer = new MailedCode(smtp.count());
				second = withAnswerer(port, "", answerer);
				// The code actually answered replaces the one from the first mail, so the result
				// line names what was sent.
				code = answerer.code.equals("") ? code : answerer.code;
				if (!answerer.trouble.equals(""))
				   second.put("error", answerer.trouble);
			 }
			 else
				second = attempt(port, password + "|||OTP|||" + code, new Properties());
			 check(bool(second, "ok"), "the code \"" + code + "\" logs in on " + what, second.getProperty("error", ""));
		  }
		  catch (Exception e)
		  {
			 check(false, "the mailed code logs in on " + what, e.toString());
		  }
	   }

	   void pubKey(Properties port, String what, boolean validated) throws Exception
	   {
		  try
		  {
			 // The server setting and the client's ssh_two_factor flag are set together, so both
			 // sides agree on whether a code follows the key.
			 prefs.set("otp_validated_logins", validated ? "true" : "false");
			 int mark = smtp.count();
			 Properties c = new Properties();
			 c.put("ssh_private_key", key_file);
			 c.put("ssh_two_factor", validated ? "true" : "false");
			 Properties r = attempt(port, password, c);
			 // 15 seconds when a mail is expected, 5 when none should come.
			 Properties mail = smtp.waitFor(email, mark, validated ? 15000 : 5000);
			 if (validated)
			 {
				// On: the key alone is refused, and the key plus the mailed code logs in.
				check(!bool(r, "ok"), "the key alone is not enough while otp_validated_logins is on, on " + what, bool(r, "ok") ? "it logged in with the key and no code" : r.getProperty("error", ""));
				// The retry with the key and the mailed code only runs when the key alone was
				// refused; a key-only success is already a failure.
				if (!bool(r, "ok"))
				{
				   if (mail == null)
					  check(false, "a code is mailed for the key login on " + what, "nothing arrived at the dummy SMTP");
				   else
				   {
					  // A fresh mark again, because this second login triggers its own mail and
					  // the code from the first is not reused.
					  MailedCode answerer = new MailedCode(smtp.count());
					  Properties again = withAnswerer(port, key_file, answerer);
					  check(bool(again, "ok"), "the key plus the mailed code logs in on " + what, answerer.trouble.equals("") ? again.getProperty("error", "") : answerer.trouble);
				   }
				}
			 }
			 else
			 {
				// Off: neither the key nor the password alone logs in, and nothing is mailed.
				Properties plain = attempt(port, password, new Properties());
				check(!bool(r, "ok") && !bool(plain, "ok"), "with otp_validated_logins off the account is refused on " + what, !bool(r, "ok") && !bool(plain, "ok") ? "the key said: " + r.getProperty("error", "") + " and the password said: " + plain.getProperty("error", "") : ("it logged in anyway, with " + (bool(r,"ok") ? "the key" : "the password") + ", which is not what the switch has meant until now"));
				check(mail == null, "and no code is asked for with the feature switched off", mail == null ? "" : "a mail arrived anyway");
			 }
		  }
		  catch (Exception e)
		  {
			 check(false, "the public key case on " + what, e.toString());
		  }
		  finally
		  {
			 // Restored to the setUp value whatever happened, so a failed off case cannot leave
			 // the next port without key validation.
			 prefs.set("otp_validated_logins", "true");
		  }
	   }

	   /** Answers the client's prompts with the code out of the first mail that arrives after mark. */
	   class MailedCode implements OtpSftpLogin.Code
	   {
		  /**
		   * Fixed at construction, before the login starts, so the mail the login itself triggers
		   * counts as arriving after mark.
		   */
		  final int mark;
		  String code = "";
		  String trouble = "";

		  MailedCode(int mark)
		  {
			 this.mark = mark;
		  }

		  @Override
		  public String forPrompt(String prompt)
		  {
			 try
			 {
				Properties mail = smtp.waitFor(email, mark, 15000);
				if (mail == null)
				{
				   // An empty answer is returned and the reason kept in trouble, which
				   // withAnswerer and its callers report instead of the client's own error.
				   trouble = "nothing arrived at the dummy SMTP in the 15s that \"" + prompt + "\" was waiting";
				   return "";
				}
				code = DummySmtp.code(mail.getProperty("data", ""), numeric, code_length);
				// A mail without a recognisable code is also returned as "", with trouble saying
				// why.
				if (code.equals(""))
				   trouble = "the mail that arrived for \"" + prompt + "\" carries no " + code_length + " character code";
				else
				   Log.msg("Answering \"" + prompt + "\" with " + code + ", out of the mail this login just caused.");
				return code;
			 }
			 catch (Exception e)
			 {
				trouble = e.toString();
				return "";
			 }
		  }
	   }

	   Properties withAnswerer(Properties port, String key_file, MailedCode answerer)
	   {
		  Properties out = new Properties();
		  out.put("ok", "false");
		  Vector log = new Vector();
		  try
		  {
			 // The port text is trimmed before parsing, and an unparsable port ends as a Throwable
			 // caught below, giving ok false.
			 int items = OtpSftpLogin.login(port.getProperty("host"), Integer.parseInt(port.getProperty("port").trim()), user(), password, key_file, "", answerer, 20000, log);
			 out.put("ok", "true");
			 out.put("error", "listed " + items + " item(s)");
		  }
		  catch (Throwable t)
		  {
			 out.put("error", t.toString());
		  }
		  // The answerer's reason overrides the client's exception text, since it names the mail
		  // problem behind a refused prompt.
		  if (!answerer.trouble.equals(""))
			 out.put("error", answerer.trouble);
		  // Every client line is logged here, unlike attempt, which logs only the last four.
		  for (int x = 0; x < log.size(); x++)
			 Log.msg("   client: " + log.elementAt(x));
		  return out;
	   }

	   /** One login and listing over the protocol of the port, with 20 second timeouts; the extra settings go into the client config. */
	   Properties attempt(Properties port, String pass, Properties extra)
	   {
		  Properties out = new Properties();
		  out.put("ok", "false");
		  // User and password are vrlEncoded, so characters such as the | of |||OTP||| or an @ in
		  // the password cannot break the url.
		  String url = port.getProperty("protocol") + "://" + VRL.vrlEncode(user()) + ":" + VRL.vrlEncode(pass) + "@" + port.getProperty("host") + ":" + port.getProperty("port") + "/";
		  GenericClient c = null;
		  Vector log = new Vector();
		  try
		  {
			 c = Utils.clientFor(url, "TestOtp: ", log);
			 Properties client_config = Utils.getDefaultClientConfigs(new VRL(url));
			 // 20000 ms for connect, read and write, so a hung login ends well within a case
			 // instead of stalling the run.
			 client_config.put("timeout", "20000");
			 client_config.put("read_timeout", "20000");
			 client_config.put("write_timeout", "20000");
			 Common.putAllSafe(extra, client_config);
			 Enumeration e = extra.keys();
			 // Each extra key is written over the defaults, so settings such as ssh_private_key
			 // and ssh_two_factor take effect for this login.
			 while (e.hasMoreElements())
			 {
				String k = (String)e.nextElement();
				client_config.put(k, extra.getProperty(k, ""));
			 }
			 c.setConfigObj(client_config);
			 c.login(user(), pass, "BraneVikTestUI OTP");
			 Vector items = new Vector();
			 // A listing after login proves the session works; ok is set only after both steps
			 // succeed.
			 c.list("/", items);
			 out.put("ok", "true");
			 out.put("error", "listed " + items.size() + " item(s)");
		  }
		  catch (Throwable t)
		  {
			 out.put("error", t.toString());
		  }
		  finally
		  {
			 // Logout failures are ignored because the result is already decided and a refused
			 // login may have no session to end.
			 try
			 {
				if (c != null)
				   c.logout();
			 }
			 catch (Throwable e)
			 {
			 }
		  }
		  for (int x = Math.max(0, log.size() - 4); x < log.size(); x++)
			 Log.msg("   client: " + log.elementAt(x));
		  return out;
	   }

	   /** Runs the mailed code login on every port again, once with otp_numeric on and once with it off. */
	   void serverPasses() throws Exception
	   {
		  // Any value other than "true" for server_otp_numeric skips both passes.
		  if (!config.getProperty("server_otp_numeric", "true").equals("true"))
			 return;
		  String[] values = new String[]{"true", "false"};
		  for (int v = 0; v < values.length && !Start.isStopRequested(); v++)
		  {
			 prefs.set("otp_numeric", values[v]);
			 // The local flag follows the server setting so DummySmtp.code and wrongCode look for
			 // the right shape.
			 numeric = values[v].equals("true");
			 Log.msg("Server setting under test: otp_numeric=" + values[v] + " - the code is " + (numeric ? "digits only" : "letters and digits") + ".");
			 for (int x = 0; x < ports.size() && !Start.isStopRequested(); x++)
			 {
				Properties port = (Properties) ports.elementAt(x);
				String what = port.getProperty("protocol") + ":" + port.getProperty("port") + " [otp_numeric=" + values[v] + "]";
				task("The mailed code logs in - " + what);
				withCode(port, what, false);
			 }
		  }
		  // Reverted after both passes so otp_numeric ends as it was before them.
		  prefs.revert("otp_numeric");
	   }

	   void tearDown()
	   {
		  task("Put the server's settings back");
		  // Settings are put back before the SMTP stops, so the server no longer points at a port
		  // that is about to close.
		  prefs.finish();
		  try
		  {
			 if (smtp != null)
				smtp.stop();
		  }
		  catch (Exception e)
		  {
		  }
		  task("Remove everything this test made");
		  // With keep set, the user, folder and key file all stay; server settings are still put
		  // back above.
		  if (config.getProperty("keep", "false").equals("true"))
		  {
			 Log.msg("\"Keep what it made\" is on: " + made + " and " + folder + " stay as they are.");
			 return;
		  }
		  for (int x = 0; x < made.size(); x++)
		  {
			 String name = "" + made.elementAt(x);
			 // Each user is deleted on its own, so one failure is logged and the rest are still
			 // tried.
			 try
			 {
				Properties data = new Properties();
				data.put("serverGroup", server_group);
				data.put("user_name", name);
				admin.deleteUser(data);
			 }
			 catch (Exception e)
			 {
				Log.msg("Could not delete " + name + ": " + e.getMessage());
			 }
		  }
		  if (folder_made)
			 try
			 {
				deleteTree(folder);
			 }
			 catch (Exception e)
			 {
				Log.msg("Could not delete " + folder + ": " + e.getMessage());
			 }
		  // The private key file is removed last; a failed delete is ignored.
		  if (!key_file.equals(""))
			 try
			 {
				new File(key_file).delete();
			 }
			 catch (Exception e)
			 {
			 }
	   }

	   void deleteTree(String path) throws Exception
	   {
		  deleteTree(path, 0);
	   }

	   void deleteTree(String path, int depth) throws Exception
	   {
		  // Caps the recursion at 10 levels, so an unexpectedly deep or looping listing throws
		  // instead of running on.
		  if (depth > 10)
			 throw new Exception("Folder nested deeper than 10 levels: " + path);
		  Vector items = admin.adminXMLItems(Utils.dir(path), server_group);
		  for (int x = 0; items != null && x < items.size(); x++)
		  {
			 Properties item = (Properties) items.elementAt(x);
			 String child = item.getProperty("path", "");
			 String name = item.getProperty("name", "");
			 if (child.equals("") || name.equals(".") || name.equals(".."))
				continue;
			 // Skips an entry that resolves to the folder being listed, which would otherwise
			 // recurse into itself.
			 if (Utils.dir(child).equals(Utils.dir(path)))
				continue;
			 if (item.getProperty("type", "").equalsIgnoreCase("DIR"))
				deleteTree(child, depth + 1);
			 else
				admin.adminXMLDeleteDirectory(child, false);
		  }
		  // The folder is deleted only after its files and subfolders.
		  admin.adminXMLDeleteDirectory(path, false);
	   }

	   /** A code of the right shape and length that is not the real code. */
	   String wrongCode(String real)
	   {
		  // Uses the same two alphabets as the code format set by numeric.
		  String alphabet = numeric ? "0123456789" : "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		  StringBuffer sb = new StringBuffer();
		  for (int x = 0; x < Math.max(1, code_length); x++)
			 sb.append(alphabet.charAt((x * 7 + 3) % alphabet.length()));
		  String wrong = sb.toString();
		  if (wrong.equals(real))
			 wrong = alphabet.charAt(alphabet.length() - 1) + wrong.substring(1);
		  return wrong;
	   }

	   static String oneLine(String s)
	   {
		  String out = s == null ? "" : s.replace('\r', ' ').replace('\n', ' ').trim();
		  // Long mail bodies are cut to 300 characters plus an ellipsis so one failure message
		  // cannot flood the log.
		  return out.length() > 300 ? out.substring(0, 300) + "…" : out;
	   }

	   static boolean bool(Properties p, String key)
	   {
		  return p.getProperty(key, "false").equals("true");
	   }

	   /** Whether the case is on: do_<what> in the config, default on except for expired. */
	   boolean does(String what)
	   {
		  // do_expired is off unless set, because that case waits 65 seconds per port;
		  // do_kbi=false, for example, turns off only case 3.
		  return config.getProperty("do_" + what, what.equals("expired") ? "false" : "true").equals("true");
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
		  // The " - detail" suffix is added only for a non-empty detail, so passes with nothing to
		  // add print just the description.
		  Log.msg((passed ? "PASS: " : "FAIL: ") + what + (detail == null || detail.equals("") ? "" : " - " + detail));
	   }

	   void skip(String what, String why)
	   {
		  skipped++;
		  Log.msg("SKIP: " + what + (why == null || why.equals("") ? "" : " - " + why));
	   }

	}
