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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cms jobs through Start with a PKCS12 key store made by keytool, checked against `openssl cms`. */
class CmsJobsTest {

	/** Runs a command; fails with its messages unless it ends with 0. */
	static void run(Path dir, String... cmd) throws Exception {
		File err = dir.resolve("stderr").toFile();
		Process p = new ProcessBuilder(cmd).redirectError(err).redirectOutput(dir.resolve("stdout").toFile()).start();
		assertEquals(0, p.waitFor(), Files.readString(err.toPath()));
	}

	/** keys/ks.p12 (alias job, passwords changeit) and its certificate and key as PEM. */
	static Properties keys(Path dir) throws Exception {
		Files.createDirectories(dir.resolve("keys"));
		String ks = dir + "/keys/ks.p12";
		run(dir, System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "pkcs12", "-keystore", ks, "-storepass", "changeit", "-keypass", "changeit", "-alias", "job", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=job", "-validity", "30");
		run(dir, "openssl", "pkcs12", "-in", ks, "-passin", "pass:changeit", "-nokeys", "-out", dir + "/keys/cert.pem");
		run(dir, "openssl", "pkcs12", "-in", ks, "-passin", "pass:changeit", "-nocerts", "-nodes", "-out", dir + "/keys/key.pem");
		return JobRun.task("Cms", "cms", "cms_key_storage", "file://" + ks, "cms_key_storage_password", Common.encryptDecrypt("changeit", true), "cms_cert_alias", "job", "cms_private_key_pass", Common.encryptDecrypt("changeit", true));
	}

	@Test
	void encryptedByJobDecryptsWithOpenssl(@TempDir Path dir) throws Exception {
		Properties cms = keys(dir);
		byte[] plain = PgpJobsTest.data(dir, "a.txt");
		JobRun r = JobRun.run(job("cms_encrypt", cms), items(item("file://" + dir + "/a.txt")));
		assertEquals("completed", r.status());
		assertEquals("file://" + dir + "/a.txt.cms", ((Properties) r.newItems("cms").get(0)).getProperty("url"));
		assertFalse(new File(dir + "/a.txt").exists());
		run(dir, "openssl", "cms", "-decrypt", "-inform", "DER", "-in", dir + "/a.txt.cms", "-recip", dir + "/keys/cert.pem", "-inkey", dir + "/keys/key.pem", "-out", dir + "/a.out");
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("a.out")));
	}

	@Test
	void opensslEncryptedDecryptsInJob(@TempDir Path dir) throws Exception {
		Properties cms = keys(dir);
		cms.put("cms_encryption_method", "decrypt");
		byte[] plain = PgpJobsTest.data(dir, "b.csv");
		run(dir, "openssl", "cms", "-encrypt", "-binary", "-aes256", "-outform", "DER", "-in", dir + "/b.csv", "-out", dir + "/b.csv.cms", dir + "/keys/cert.pem");
		Files.delete(dir.resolve("b.csv"));
		// a wrong private key password fails the task and leaves the file as it was
		Properties wrong = (Properties) cms.clone();
		wrong.put("cms_private_key_pass", Common.encryptDecrypt("wrong", true));
		JobRun r = JobRun.run(job("cms_wrong_pass", wrong), items(item("file://" + dir + "/b.csv.cms")));
		assertEquals("completed-errors", r.status());
		assertTrue(("" + r.info.get("last_error")).contains("UnrecoverableKeyException"), "" + r.info.get("last_error"));
		assertTrue(new File(dir + "/b.csv.cms").exists());
		r = JobRun.run(job("cms_decrypt", cms), items(item("file://" + dir + "/b.csv.cms")));
		assertEquals("completed", r.status());
		assertEquals("b.csv", ((Properties) r.newItems("cms").get(0)).getProperty("name"));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("b.csv")));
	}
}
