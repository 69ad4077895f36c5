package tasks;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * The AS2 peer of the tests: as2-lib's server (com.helger.as2:as2-server 4.6.3, fetched by Maven
 * from src/test/as2peer/pom.xml into target/as2peer/lib on first use) in its own JVM, since it
 * brings older BouncyCastle and javax mail. It listens on 127.0.0.1 (a free port), knows the
 * partners OpenAS2A and OpenAS2B with the keys of its bundled certs.p12 (password "test",
 * aliases openas2a_alias and openas2b_alias), keeps what it receives in data/inbox, sends
 * asynchronous MDNs, and is started once per test JVM and stopped by pid.
 */
public class As2Peer {
	static final Path LIB = Path.of("target/as2peer/lib").toAbsolutePath();
	static Path home = null;
	static int port = -1;

	/** http://127.0.0.1:port/ of the running peer, started on first use. */
	public static synchronized String url() throws Exception {
		if (port < 0)
			start();
		return "http://127.0.0.1:" + port + "/";
	}

	/** The keystore with both partners' keys. */
	public static File certs() throws Exception {
		url();
		return home.resolve("certs.p12").toFile();
	}

	/** The files the peer received. */
	public static File[] inbox() throws Exception {
		url();
		File[] f = home.resolve("data/inbox").toFile().listFiles(File::isFile);
		return f == null ? new File[0] : f;
	}

	static void start() throws Exception {
		Files.createDirectories(LIB);
		if (!Files.exists(LIB.resolve("as2-server-4.6.3.jar"))) {
			Process p = new ProcessBuilder("mvn", "-B", "-q", "-f", "src/test/as2peer/pom.xml", "dependency:copy-dependencies", "-DoutputDirectory=" + LIB).redirectErrorStream(true)
					.redirectOutput(LIB.resolveSibling("setup.log").toFile()).start();
			if (!p.waitFor(10, TimeUnit.MINUTES) || p.exitValue() != 0)
				throw new IllegalStateException("fetching as2-server failed: " + Files.readString(LIB.resolveSibling("setup.log")));
		}
		home = Files.createTempDirectory("as2peer");
		try (ZipFile z = new ZipFile(LIB.resolve("as2-server-4.6.3.jar").toFile())) {
			for (String f : new String[] { "certs.p12", "partnerships.xml", "commands.xml" })
				try (InputStream in = z.getInputStream(z.getEntry("config/" + f))) {
					Files.copy(in, home.resolve(f));
				}
		}
		int p;
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			p = ss.getLocalPort();
		}
		Files.writeString(home.resolve("config.xml"), "<openas2>\n"
				+ "<certificates classname=\"com.helger.as2.app.cert.ServerCertificateFactory\" type=\"pkcs12\" filename=\"%home%/certs.p12\" password=\"test\" interval=\"300\"/>\n"
				+ "<partnerships classname=\"com.helger.as2.app.partner.ServerXMLPartnershipFactory\" filename=\"%home%/partnerships.xml\"/>\n"
				+ "<commands classname=\"com.helger.as2.cmd.XMLCommandRegistry\" filename=\"%home%/commands.xml\"/>\n<commandProcessors/>\n"
				+ "<processor classname=\"com.helger.as2lib.processor.DefaultMessageProcessor\" pendingMDN=\"%home%/data/pendingMDN\" pendingMDNinfo=\"%home%/data/pendinginfoMDN\">\n"
				+ "<module classname=\"com.helger.as2lib.processor.sender.AS2SenderModule\"/>\n"
				+ "<module classname=\"com.helger.as2lib.processor.sender.AsynchMDNSenderModule\"/>\n"
				+ "<module classname=\"com.helger.as2lib.processor.storage.MessageFileModule\" filename=\"%home%/data/inbox/$msg.sender.as2_id$-$msg.receiver.as2_id$-$msg.headers.message-id$\" protocol=\"as2\" tempdir=\"%home%/data/temp\" charset=\"utf-8\"/>\n"
				+ "<module classname=\"com.helger.as2lib.processor.receiver.AS2ReceiverModule\" address=\"127.0.0.1\" port=\"" + p
				+ "\" errordir=\"%home%/data/error\" errorformat=\"$msg.sender.as2_id$, $msg.receiver.as2_id$, $msg.headers.message-id$\"/>\n</processor>\n</openas2>\n");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process process = new ProcessBuilder(java, "-cp", LIB + "/*", "com.helger.as2.app.MainOpenAS2Server", home.resolve("config.xml").toString()).directory(home.toFile())
				.redirectErrorStream(true).redirectOutput(home.resolve("peer.log").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", p), 500);
				break;
			} catch (Exception e) {
				if (!process.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("as2-server did not start: " + Files.readString(home.resolve("peer.log")));
				Thread.sleep(200);
			}
		}
		port = p;
	}
}
