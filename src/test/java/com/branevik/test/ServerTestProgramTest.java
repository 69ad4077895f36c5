package com.branevik.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The test program (com.branevik.test.Start) started with configs against the stand-in server:
 * its steps as its log reports them.
 */
class ServerTestProgramTest {

	static final String ADMIN = "<admin_user type=\"properties\"><url>http://127.0.0.1:{http_port}/</url><username>admin</username><password>admin1234</password></admin_user>";

	static int count(String s, String find) {
		return s.split(java.util.regex.Pattern.quote(find), -1).length - 1;
	}

	static String[] left(String folder) {
		String[] names = new File(folder).list();
		return names == null ? new String[0] : names;
	}

	@Test
	void adminStepLogsInMakesAndRemovesAUserAndAFolder() throws Exception {
		String log = ProgramRun.start(false, "loopback_prefs.XML", ProgramRun.example("admin"));
		assertTrue(log.contains("Telnet : Connected."), log);
		assertTrue(log.contains("Login : (Admin) : admin Result : success"), log);
		assertTrue(log.contains("Create user. (Admin) ServerGroup : MainUsers Username: BraneVikTest_00000_admin Result : OK"), log);
		assertTrue(log.contains("Delete User. (Admin) ServerGroup : MainUsers Username: BraneVikTest_00000_admin Result : OK"), log);
		assertTrue(log.matches("(?s).*Admin XML create Directory \\(Admin\\) : admin Path : \\S+/BraneVikTest_BraneVikTest_00000_\\S+ Result : OK.*"), log);
		assertTrue(log.matches("(?s).*Admin XML Delete Item\\. \\(Admin\\) : admin Path : \\S+/BraneVikTest_BraneVikTest_00000_\\S+ Result : OK.*"), log);
		assertFalse(log.contains("_:_java."), log);
		assertNull(ProgramRun.server().findUser("BraneVikTest_00000_admin"));
	}

	@Test
	void provisioningCopiesTheTemplateUserAndADeleteRunRemovesTheCopies() throws Exception {
		String copy = "<config type=\"properties\"><test_enabled>true</test_enabled><server_name>provision</server_name>" + ADMIN
				+ "<provision_users type=\"properties\"><template_user>tester</template_user><count>2</count><delete_after>false</delete_after><password>copy+1234</password></provision_users></config>";
		String log = ProgramRun.start(false, "copy_prefs.XML", copy);
		assertTrue(log.contains("2 test user(s) ready"), log);
		Properties u = ProgramRun.server().findUser("BraneVikTest_00000_00001");
		assertNotNull(u, log);
		assertEquals("copy+1234", ((Properties) u.get("user")).getProperty("password"));
		Properties item = (Properties) ((Vector) ((Properties) ((Vector) u.get("vfs_items")).get(0)).get("vfs_item")).get(0);
		assertTrue(item.getProperty("url").endsWith("/users/tester/BraneVikTest_00000_00001/"), item.toString());

		log = ProgramRun.start(false, "delete_prefs.XML", copy.replace("<template_user>", "<action>delete</action><template_user>"));
		assertTrue(log.contains("Found 2 user(s) named BraneVikTest_* in MainUsers (every test run's)."), log);
		assertTrue(log.contains("2 of 2 test user(s) deleted."), log);
		assertNull(ProgramRun.server().findUser("BraneVikTest_00000_00000"));
	}

	@Test
	void vfsStepOverSftpRunsItsWholeScenarioWithoutShowingThePassword() throws Exception {
		String log = ProgramRun.start(false, "loopback_prefs.XML", ProgramRun.example("vfs"));
		for (String task : new String[] { "Create the test folder", "Folder tree", "Upload", "Download", "Rename a folder", "Rename a file", "Delete the test folder" })
			assertTrue(log.contains("=== Task: " + task + " ==="), task + "\n" + log);
		assertTrue(log.contains("/Level1/Level2/Level3/Level4/uplevel5.txt"), log);
		assertFalse(log.contains("ERROR:"), log);
		assertFalse(log.contains("_:_java."), log);
		assertFalse(log.contains("tester1234"), log);
		assertEquals(0, left(ProgramRun.server().getRoot() + "/users/tester").length);
	}

	@Test
	void portStepRunsThreeConcurrentSessionsAsNewUsersWithTheServerLimitsRaised() throws Exception {
		Properties settings = ProgramRun.server().getServerSettings();
		settings.put("max_users", "2");
		String log = ProgramRun.start(false, "loopback_prefs.XML", ProgramRun.example("port").replace("<unic_test_users>", "<raise_server_limits>true</raise_server_limits><unic_test_users>"));
		assertEquals("2", settings.put("max_users", "200"), log);
		assertTrue(log.contains("Server setting for this test: server_settings/max_users 2 -> 23"), log);
		assertTrue(log.contains("1 server setting(s) put back and the server has them again."), log);
		assertTrue(log.indexOf("-> 23") < log.indexOf("Start sessions.") && log.indexOf("Start sessions.") < log.indexOf("server setting(s) put back"), log);
		assertTrue(log.contains("Create user. (Admin) ServerGroup : MainUsers Username: BraneVikTest_00000_00002 Result : OK"), log);
		assertTrue(log.contains("|Result=| Success! Session count: 3 | ---- | Failed! Session count: 0 |"), log);
		assertEquals(3, count(log, "status =  SUCCESS!"), log);
		assertEquals(3, left(ProgramRun.last + "/sessions/loopback_success").length);
		assertNull(ProgramRun.server().findUser("BraneVikTest_00000_00002"));
		assertEquals(0, left(ProgramRun.server().getRoot() + "/users/tester").length);
	}

	@Test
	void aPropertiesConfigInTheFolderRunsItsVfsItem() throws Exception {
		String props = "test_enabled=true\nserver_name=props\ntest_vfs_url=sftp://tester:tester1234@127.0.0.1:{sftp_port}/\ntest_vfs_enabled=true\n"
				+ "test_vfs_all_scenario=true\ntest_vfs_do_tree=false\ntest_vfs_do_rename=false\ntest_vfs_do_big=false\n";
		String log = ProgramRun.start(true, "old_prefs.properties", props);
		assertTrue(log.contains("=== Task: Create the test folder ==="), log);
		assertTrue(log.contains("=== Task: Delete the test folder ==="), log);
		assertFalse(log.contains("ERROR:"), log);
	}

	@Test
	void limitedAdminPgpAndOtpReportThatTheServerLacksThem() throws Exception {
		String[] configs = new String[6];
		String[] kinds = { "limited_admin", "pgp", "otp" };
		for (int x = 0; x < kinds.length; x++) {
			configs[x * 2] = kinds[x] + "_prefs.XML";
			configs[x * 2 + 1] = "<config type=\"properties\"><test_enabled>true</test_enabled><server_name>" + kinds[x] + "</server_name>" + ADMIN
					+ "<steps type=\"vector\"><step type=\"properties\"><kind>" + kinds[x] + "</kind><folder>{root}/" + kinds[x] + "/</folder><keys>generate</keys><do_code>false</do_code><do_wrong>false</do_wrong><do_pubkey>false</do_pubkey>"
					+ "<login_url>sftp://127.0.0.1:{sftp_port}/</login_url><ports>{sftp_port}|sftp</ports></step></steps></config>";
		}
		String log = ProgramRun.start(false, configs);
		assertEquals(2, count(log, "|Result=| Passed: 0 |"), log);
		assertTrue(log.contains("_:_java.lang.Exception: failure: the command setUserItem xmlItem=groups is not in this stand-in server"), log);
		// no key pair made, nothing encrypted: every PGP case run fails
		assertTrue(log.contains("|Result=| Passed: 0 | Skipped: 7 | Failed: 29 |"), log);
		// the stand-in keeps the OTP settings but asks no code
		assertTrue(log.contains("(keyboard interactive) - the password alone logged in, so nothing was challenged"), log);
	}

	static String pgpStep(String options) {
		return "<config type=\"properties\"><test_enabled>true</test_enabled><server_name>pgp</server_name>" + ADMIN
				+ "<steps type=\"vector\"><step type=\"properties\"><kind>pgp</kind><keys>generate</keys>" + options + "</step></steps></config>";
	}

	@Test
	void pgpStepRemovesOnlyItsOwnKeysFromAGivenKeyFolder() throws Exception {
		File other = new File(ProgramRun.server().getRoot(), "keys/other.asc");
		other.getParentFile().mkdirs();
		Files.writeString(other.toPath(), "another key");
		String log = ProgramRun.start(false, "keys_prefs.XML", pgpStep("<folder>{root}/pgp_keys/</folder><key_folder>{root}/keys/</key_folder>"));
		assertTrue(other.exists(), log);
	}

	@Test
	void pgpStepTakesNoUnencryptedCopyOfAFileStartingWithAHighByteForPgp() throws Exception {
		// a text file with a byte order mark (0xEF first); the key folder is the test folder's files/,
		// where the stand-in, which shows no mount names, keeps the files of the mount /files/
		String log = ProgramRun.start(true, "../Upload/bom.txt", "\uFEFFplain text\r\n", "bom_prefs.XML", pgpStep("<folder>{root}/pgp_bom/</folder><key_folder>{root}/pgp_bom/BraneVikTest_00000_00000/files/</key_folder>"
				+ "<files>bom.txt</files><login_url>sftp://127.0.0.1:{sftp_port}/</login_url>"));
		assertTrue(log.contains("uploaded 15 byte(s) to /files/u_encrypt_bom.txt"), log);
		assertTrue(log.contains("|Result=| Passed: 0 |"), log);
	}

	@Test
	void limitedAdminRemovesAFolderWithASpaceInItsName() throws Exception {
		String log = ProgramRun.start(false, "space_prefs.XML", "<config type=\"properties\"><test_enabled>true</test_enabled><server_name>space</server_name>" + ADMIN
				+ "<steps type=\"vector\"><step type=\"properties\"><kind>limited_admin</kind><folder>{root}/limited admin/</folder></step></steps></config>");
		assertTrue(log.contains("/limited admin/ removed. The server is as it was."), log);
		assertFalse(new File(ProgramRun.server().getRoot(), "limited admin").exists(), log);
	}
}
