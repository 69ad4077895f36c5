/*
 * Checks PGP jobs run through JobRun against the gpg command-line tool in both directions: files
 * the job encrypts must decrypt with gpg, and files gpg encrypts must decrypt in the job. One RSA
 * key pair is made once for the class in a shared temporary gpg home, and its exported public and
 * secret key files are the key paths the tasks use. The gpg helper runs gpg there in batch mode
 * and fails the test when gpg exits non-zero. Tests also check that failed items leave their
 * source files in place and are still handed on.
 */
package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.branevik.client.Common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PGP jobs through Start (PgpTask over the com.didisoft.pgp stand-in), checked against GnuPG: a key
 * made by gpg in its own home folder, files the job encrypts that gpg decrypts, and the reverse.
 */
class PgpJobsTest {
	/**
	 * A static TempDir is created once for the class before gpgKey runs and shared by all tests.
	 */
	@TempDir
	static Path gnupg_home;
	static File home;
	static String pub;
	static String sec;

	/**
	 * Generates the key unattended from a parameter file (signing primary key, encryption subkey,
	 * passphrase "pass"), then exports both halves; the secret export needs the passphrase because
	 * gpg runs with loopback pinentry.
	 */
	@BeforeAll
	static void gpgKey() throws Exception {
		home = gnupg_home.toFile();
		File params = new File(home, "params");
		Files.writeString(params.toPath(), "Key-Type: RSA\nKey-Length: 2048\nKey-Usage: sign\nSubkey-Type: RSA\nSubkey-Length: 2048\nSubkey-Usage: encrypt\nName-Real: Job Test\nName-Email: job@test\nExpire-Date: 0\nPassphrase: pass\n%commit\n");
		gpg("--gen-key", params.getPath());
		pub = write(new File(home, "pub.asc"), gpg("--armor", "--export", "job@test"));
		sec = write(new File(home, "sec.asc"), gpg("--passphrase", "pass", "--armor", "--export-secret-keys", "job@test"));
	}

	/**
	 * Stops the gpg daemons started for this home, such as the agent, so none keep running after
	 * the tests.
	 */
	@AfterAll
	static void stopAgent() throws Exception {
		new ProcessBuilder("gpgconf", "--homedir", home.getPath(), "--kill", "all").start().waitFor();
	}

	/** Runs gpg on the test's home folder; returns its output, and fails with its messages unless it ends with 0. */
	static byte[] gpg(String... args) throws Exception {
		// Five extra slots for the fixed head below, which comes before the caller's arguments.
		String[] cmd = new String[args.length + 5];
		String[] head = { "gpg", "--homedir", home.getPath(), "--batch", "--pinentry-mode=loopback" };
		System.arraycopy(head, 0, cmd, 0, head.length);
		System.arraycopy(args, 0, cmd, head.length, args.length);
		File err = new File(home, "stderr");
		// stderr goes to a file, so only stdout is read here, and reading it fully before waitFor
		// keeps gpg from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectError(err).start();
		byte[] out = p.getInputStream().readAllBytes();
		// On a non-zero exit the assertion message is gpg's stderr.
		assertEquals(0, p.waitFor(), Files.readString(err.toPath()));
		return out;
	}

	static String write(File f, byte[] b) throws Exception {
		Files.write(f.toPath(), b);
		return f.getPath();
	}

	static byte[] data(Path dir, String name) throws Exception {
		byte[] b = new byte[70000];
		// Seeding with the name's hash makes the 70000 bytes the same for the same name; the array
		// is returned so tests can compare the decrypted output.
		new Random(name.hashCode()).nextBytes(b);
		Files.write(dir.resolve(name), b);
		return b;
	}

	@Test
	void encryptedByJobDecryptsWithGpg(@TempDir Path dir) throws Exception {
		byte[] plain = data(dir, "a.txt");
		// Set for both jobs in this test and cleared in finally so other tests do not see it.
		System.setProperty("branevik.pgp_integrity_protect", "true");
		try {
			// Signs with the secret key while encrypting to the public key; hint_decrypted_size is
			// off here, unlike the default checked in failedDecryptLeavesTheFile.
			JobRun r = JobRun.run(job("pgp_encrypt", task("Pgp", "encrypt", "encryption_method", "encrypt", "key_path", "file://" + pub, "sign", "true", "private_key_path", "file://" + sec, "key_password", Common.encryptDecrypt("pass", true), "hint_decrypted_size", "false")), items(item("file://" + dir + "/a.txt")));
			assertEquals("completed", r.status());
			// The output is the source URL plus ".pgp", and the next line requires the plain
			// source to be gone.
			assertEquals("file://" + dir + "/a.txt.pgp", ((Properties) r.newItems("encrypt").get(0)).getProperty("url"));
			assertFalse(new File(dir + "/a.txt").exists());
			// --status-fd 1 puts gpg's status lines on stdout, which the helper returns, so the
			// signature result can be checked.
			String status = new String(gpg("--passphrase", "pass", "--status-fd", "1", "--output", dir + "/a.out", "--decrypt", dir + "/a.txt.pgp"));
			assertTrue(status.contains("[GNUPG:] GOODSIG"), status);
			assertArrayEquals(plain, Files.readAllBytes(dir.resolve("a.out")));

			// password based, armoured
			plain = data(dir, "b.txt");
			// A key_path of "password:" makes the task encrypt with the key_password instead of a
			// key file.
			r = JobRun.run(job("pgp_encrypt_pbe", task("Pgp", "encrypt", "encryption_method", "encrypt", "key_path", "password:", "key_password", Common.encryptDecrypt("secret", true), "ascii_armor", "true")), items(item("file://" + dir + "/b.txt")));
			assertEquals("completed", r.status());
			assertTrue(Files.readString(dir.resolve("b.txt.pgp")).startsWith("-----BEGIN PGP MESSAGE-----\nVersion: BRANEVIK#"));
			assertArrayEquals(plain, gpg("--passphrase", "secret", "--decrypt", dir + "/b.txt.pgp"));
		} finally {
			System.clearProperty("branevik.pgp_integrity_protect");
		}
	}

	@Test
	void gpgEncryptedDecryptsInJob(@TempDir Path dir) throws Exception {
		byte[] plain = data(dir, "c.csv");
		gpg("--passphrase", "pass", "--sign", "--encrypt", "-r", "job@test", "--output", dir + "/c.csv.gpg", dir + "/c.csv");
		// The plain file is removed so the bytes compared afterwards are the ones the job wrote.
		Files.delete(dir.resolve("c.csv"));
		JobRun r = JobRun.run(job("pgp_decrypt", task("Pgp", "decrypt", "encryption_method", "decrypt", "key_path", "file://" + sec, "key_password", Common.encryptDecrypt("pass", true), "verify", "true", "public_key_path", "file://" + pub)), items(item("file://" + dir + "/c.csv.gpg")));
		assertEquals("completed", r.status());
		// The decrypted item is named without the ".gpg" suffix.
		assertEquals("c.csv", ((Properties) r.newItems("decrypt").get(0)).getProperty("name"));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("c.csv")));

		// password based
		plain = data(dir, "d.bin");
		// Symmetric encryption with a passphrase only, decrypted below through the same
		// "password:" key path.
		gpg("--passphrase", "secret", "--symmetric", "--output", dir + "/d.bin.pgp", dir + "/d.bin");
		Files.delete(dir.resolve("d.bin"));
		r = JobRun.run(job("pgp_decrypt_pbe", task("Pgp", "decrypt", "encryption_method", "decrypt", "key_path", "password:", "key_password", Common.encryptDecrypt("secret", true))), items(item("file://" + dir + "/d.bin.pgp")));
		assertEquals("completed", r.status());
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("d.bin")));
	}

	/** Encrypt with the size trailer (the default), then decrypt: with the wrong passphrase, or verify on an unsigned file, or a key the server's key store lacks, the task fails and the file stays; then it comes back. */
	@Test
	void failedDecryptLeavesTheFile(@TempDir Path dir) throws Exception {
		byte[] plain = data(dir, "e.txt");
		JobRun r = JobRun.run(job("pgp_trailer", task("Pgp", "encrypt", "encryption_method", "encrypt", "key_path", "file://" + pub)), items(item("file://" + dir + "/e.txt")));
		assertEquals("completed", r.status());
		// ISO-8859-1 maps every byte to one char, so reading binary content cannot fail on
		// malformed input; the file must end with the trailer carrying the plain size, 70000.
		assertTrue(Files.readString(dir.resolve("e.txt.pgp"), java.nio.charset.StandardCharsets.ISO_8859_1).endsWith(":::BRANEVIK#70000"));
		r = JobRun.run(job("pgp_wrong_pass", task("Pgp", "decrypt", "encryption_method", "decrypt", "key_path", "file://" + sec, "key_password", Common.encryptDecrypt("wrong", true))), items(item("file://" + dir + "/e.txt.pgp")));
		assertEquals("completed-errors", r.status());
		assertTrue(("" + r.info.get("last_error")).contains("Wrong private key password"), "" + r.info.get("last_error"));
		// After the failure the folder holds only the encrypted file: no partial output was left
		// and the source was kept.
		assertEquals("[e.txt.pgp]", java.util.Arrays.toString(dir.toFile().list()));
		// The file was encrypted without signing, so verify with the public key must fail.
		r = JobRun.run(job("pgp_unsigned", task("Pgp", "decrypt", "encryption_method", "decrypt", "key_path", "file://" + sec, "key_password", Common.encryptDecrypt("pass", true), "verify", "true", "public_key_path", "file://" + pub)), items(item("file://" + dir + "/e.txt.pgp")));
		assertEquals("completed-errors", r.status());
		assertTrue(("" + r.info.get("last_error")).contains("Verification failed while decrypting!"), "" + r.info.get("last_error"));
		assertEquals("[e.txt.pgp]", java.util.Arrays.toString(dir.toFile().list()));
		r = JobRun.run(job("pgp_keystore", task("Pgp", "decrypt", "encryption_method", "decrypt", "key_path", "pgp://nobody")), items(item("file://" + dir + "/e.txt.pgp")));
		assertTrue(("" + r.info.get("last_error")).contains("nobody not found in keystore!"), "" + r.info.get("last_error"));
		assertEquals("[e.txt.pgp]", java.util.Arrays.toString(dir.toFile().list()));
		// With the right passphrase the same file finally decrypts to the original bytes.
		r = JobRun.run(job("pgp_right_pass", task("Pgp", "decrypt", "encryption_method", "decrypt", "key_path", "file://" + sec, "key_password", Common.encryptDecrypt("pass", true))), items(item("file://" + dir + "/e.txt.pgp")));
		assertEquals("completed", r.status());
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("e.txt")));
	}

	/** Of two items the first fails (its temp name is taken by a folder, or it is not encrypted) and the second succeeds: the failed one is still passed on. */
	@Test
	void failedItemIsPassedOnWhenALaterOneSucceeds(@TempDir Path dir) throws Exception {
		data(dir, "f.txt");
		data(dir, "g.txt");
		// A folder already holds the name the first item's encryption writes to, so that item
		// fails while the second one encrypts.
		Files.createDirectory(dir.resolve("f.txt.encrypting.pgp"));
		JobRun r = JobRun.run(job("pgp_one_fails", task("Pgp", "encrypt", "encryption_method", "encrypt", "key_path", "file://" + pub)), items(item("file://" + dir + "/f.txt"), item("file://" + dir + "/g.txt")));
		assertEquals("completed-errors", r.status());
		// The first new item is the failed source, handed on under its original URL.
		assertEquals("file://" + dir + "/f.txt", ((Properties) r.newItems("encrypt").get(0)).getProperty("url"));
		assertTrue(new File(dir + "/g.txt.pgp").exists());
		// f.txt is not encrypted, so decrypting it fails, while g.txt.pgp from the run above
		// succeeds.
		r = JobRun.run(job("pgp_one_fails_dec", task("Pgp", "decrypt", "encryption_method", "decrypt", "key_path", "file://" + sec, "key_password", Common.encryptDecrypt("pass", true))), items(item("file://" + dir + "/f.txt"), item("file://" + dir + "/g.txt.pgp")));
		assertEquals("completed-errors", r.status());
		assertEquals("file://" + dir + "/f.txt", ((Properties) r.newItems("decrypt").get(0)).getProperty("url"));
		assertTrue(new File(dir + "/g.txt").exists());
	}

	@Test
	void keyInfoListsTheUserId() throws Exception {
		// The first item is the public key file and the second the secret one, so only the second
		// reports pgp_private true.
		JobRun r = JobRun.run(job("pgp_info", task("Pgp", "info", "encryption_method", "info")), items(item("file://" + pub), item("file://" + sec)));
		assertEquals("completed", r.status());
		Properties p = (Properties) r.newItems("info").get(0);
		assertEquals("Job Test <job@test>", p.getProperty("pgp_user_id"));
		assertEquals("RSA", p.getProperty("pgp_algorithm"));
		assertEquals("2048", p.getProperty("pgp_key_size"));
		assertEquals("false", p.getProperty("pgp_private"));
		assertEquals("true", ((Properties) r.newItems("info").get(1)).getProperty("pgp_private"));
		// The fingerprint the task reports must appear in gpg's colon-format listing of the same
		// key.
		assertTrue(new String(gpg("--with-colons", "--fingerprint", "job@test")).contains(p.getProperty("pgp_fingerprint")));
	}
}
