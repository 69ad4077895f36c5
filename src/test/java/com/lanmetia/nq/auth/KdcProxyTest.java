/*
 * Builds a throwaway Kerberos realm in a temporary directory, starts an MIT KDC and a kdcproxy
 * served over TLS on loopback, then runs KdcProxyJobs twice in child JVMs, once with a krb5.conf
 * naming the realm and once with one naming no default realm. Each child prints name=result lines,
 * which runJobs collects into RESULTS under a prefix per run, so each test only looks up keys. All
 * of this happens once in @BeforeAll, and @AfterAll stops both servers and deletes the directory.
 */
package com.lanmetia.nq.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Kerberos through an MS-KKDCP proxy: an MIT KDC (Debian krb5-kdc) with a realm made here, and
 * python3-kdcproxy served over TLS by gunicorn, both on 127.0.0.1. The jobs run once in a JVM of
 * their own (KdcProxyJobs), since KdcProxy replaces the JVM's default TLS context and the
 * Kerberos principals it builds read the JVM's krb5.conf.
 */
class KdcProxyTest {

	static final String REALM = "EXAMPLE.TEST";
	private static Path dir;
	private static Process kdc;
	private static Process proxy;
	/**
	 * Job name, prefixed for the second run, mapped to the text after the first '=' of its output
	 * line.
	 */
	private static final Map<String, String> RESULTS = new HashMap<>();
	/**
	 * The full output of both runs, shown as the failure message of every check.
	 */
	private static String output;

	@BeforeAll
	static void realmKdcAndProxy() throws Exception {
		dir = Files.createTempDirectory("kdcproxy-");
		// Both ports are chosen before the config files are written, since the files embed them.
		int kdcPort = freePort();
		int proxyPort = freePort();
		Path krb5Conf = Files.writeString(dir.resolve("krb5.conf"), """
				[libdefaults]
				  default_realm = %1$s
				  dns_lookup_kdc = false
				  dns_lookup_realm = false
				  allow_rc4 = true
				[realms]
				  %1$s = {
				    kdc = 127.0.0.1:%2$d
				  }
				""".formatted(REALM, kdcPort));
		// The KDC issues only AES keys while the client krb5.conf allows RC4, so the RC4-only
		// service below shows how the client handles an RC4 session key.
		Files.writeString(dir.resolve("kdc.conf"), """
				[kdcdefaults]
				  kdc_listen = 127.0.0.1:%2$d
				  kdc_tcp_listen = 127.0.0.1:%2$d
				[realms]
				  %1$s = {
				    database_name = %3$s/principal
				    key_stash_file = %3$s/stash
				    acl_file = %3$s/kadm5.acl
				    default_principal_flags = +preauth
				    supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
				  }
				""".formatted(REALM, kdcPort, dir));
		Files.writeString(dir.resolve("kdcproxy.conf"), """
				[global]
				use_dns = false
				[%s]
				kerberos = kerberos://127.0.0.1:%d
				""".formatted(REALM, kdcPort));
		// The MIT tools and kdcproxy read their configuration from these environment variables,
		// which run and start add to each child process.
		Map<String, String> env = Map.of("KRB5_CONFIG", krb5Conf.toString(), "KRB5_KDC_PROFILE",
				dir.resolve("kdc.conf").toString(), "KDCPROXY_CONFIG", dir.resolve("kdcproxy.conf").toString());
		// The master password is unique per run through nanoTime; -s stashes it so krb5kdc can
		// start without asking.
		run(env, "kdb5_util", "create", "-s", "-r", REALM, "-P", "master-" + System.nanoTime());
		run(env, "kadmin.local", "-r", REALM, "-q", "addprinc -pw alicepw alice");
		run(env, "kadmin.local", "-r", REALM, "-q", "addprinc -randkey cifs/fs1.example.test");
		// A service that takes only RC4 session keys.
		run(env, "kadmin.local", "-r", REALM, "-q", "addprinc -randkey cifs/rc4.example.test");
		run(env, "kadmin.local", "-r", REALM, "-q", "setstr cifs/rc4.example.test session_enctypes arcfour-hmac");
		run(env, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=127.0.0.1",
				"-addext", "subjectAltName=IP:127.0.0.1", "-keyout", dir.resolve("key.pem").toString(), "-out",
				dir.resolve("cert.pem").toString());
		// The certificate becomes the only entry of a PKCS12 trust store, saved with the password
		// "changeit" that KdcProxyJobs sets.
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		try (FileInputStream in = new FileInputStream(dir.resolve("cert.pem").toFile())) {
			trustStore.setCertificateEntry("proxy", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		try (FileOutputStream out = new FileOutputStream(dir.resolve("trust.p12").toFile())) {
			trustStore.store(out, "changeit".toCharArray());
		}

		// krb5kdc -n stays in the foreground, so this Process handle owns it and destroy stops it.
		kdc = start(env, "kdc.out", "krb5kdc", "-n");
		proxy = start(env, "proxy.out", "/usr/bin/gunicorn", "--certfile", dir.resolve("cert.pem").toString(),
				"--keyfile", dir.resolve("key.pem").toString(), "-b", "127.0.0.1:" + proxyPort, "kdcproxy:application");
		// Jobs run only after both servers accept connections.
		waitListening(kdc, kdcPort, "kdc.out");
		waitListening(proxy, proxyPort, "proxy.out");

		output = runJobs(krb5Conf, proxyPort, "");
		// A client host with no default realm, the usual case where a KDC proxy is used.
		Path noDefaultRealm = Files.writeString(dir.resolve("krb5-no-default-realm.conf"), """
				[libdefaults]
				  dns_lookup_kdc = false
				  dns_lookup_realm = false
				""");
		output += runJobs(noDefaultRealm, proxyPort, "noDefaultRealm.");
	}

	private static String runJobs(Path krb5Conf, int proxyPort, String prefix) throws Exception {
		// The child uses the same java binary and class path as this JVM, with its own krb5.conf
		// given as a system property.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process jobs = new ProcessBuilder(java, "-Djava.security.krb5.conf=" + krb5Conf, "-cp",
				System.getProperty("java.class.path"), KdcProxyJobs.class.getName(),
				"https://127.0.0.1:" + proxyPort + "/KdcProxy", dir.resolve("trust.p12").toString())
				.redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child never blocks on a full pipe;
		// stderr is merged, so stack traces land in it too.
		String jobsOutput = new String(jobs.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(jobs.waitFor(120, TimeUnit.SECONDS));
		for (String line : jobsOutput.split("\n")) {
			int equals = line.indexOf('=');
			// Only lines with '=' after their first character count; a repeated name keeps its
			// last value.
			if (equals > 0) {
				RESULTS.put(prefix + line.substring(0, equals), line.substring(equals + 1));
			}
		}
		return jobsOutput;
	}

	@AfterAll
	static void stopPeers() throws Exception {
		// Either process may be null if setup failed before starting it.
		for (Process process : List.of(proxy, kdc)) {
			if (null != process) {
				process.destroy();
				process.waitFor(10, TimeUnit.SECONDS);
			}
		}
		try (var files = Files.walk(dir)) {
			// Reverse path order deletes each file before the directory holding it.
			files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free loopback port; the socket closes again so a server
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static void run(Map<String, String> env, String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(env);
		Process process = builder.start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Waits for the command to exit and throws with its combined output on any non-zero
		// status.
		if (0 != process.waitFor()) {
			throw new IOException(String.join(" ", command) + " failed: " + out);
		}
	}

	private static Process start(Map<String, String> env, String log, String... command) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(dir.resolve(log).toFile());
		builder.environment().putAll(env);
		return builder.start();
	}

	private static void waitListening(Process process, int port, String log) throws Exception {
		// Tries to connect every 100 ms, with a 500 ms connect timeout, for up to 20 seconds, and
		// fails at once with the log if the process has died.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
				return;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IOException(log + ": " + Files.readString(dir.resolve(log)));
				}
				Thread.sleep(100);
			}
		}
	}

	private static void check(String job, String expected) {
		// A missing job gives null, so a job that printed no line fails too.
		assertEquals(expected, RESULTS.get(job), output);
	}

	@Test
	void realmLoginGetsATicketGrantingTicket() {
		check("tgt", "alice@EXAMPLE.TEST krbtgt/EXAMPLE.TEST@EXAMPLE.TEST");
	}

	@Test
	void serviceTicketGivesAnApReq() {
		check("service", "cifs/fs1.example.test@EXAMPLE.TEST 6e");
	}

	@Test
	void loginWorksOnAHostWithoutADefaultRealm() {
		check("noDefaultRealm.tgt", "alice@EXAMPLE.TEST krbtgt/EXAMPLE.TEST@EXAMPLE.TEST");
		check("noDefaultRealm.service", "cifs/fs1.example.test@EXAMPLE.TEST 6e");
	}

	@Test
	void rc4SessionKeyIsRefusedNotSentUnderAnAesCipher() {
		check("rc4Service", "java.security.GeneralSecurityException: Unsupported etype: 23");
	}

	@Test
	void wrongPasswordGivesTheKdcError() {
		check("wrongPassword", "-28 Failed to get AS-REP, KRB_ERR = 24");
	}
}
