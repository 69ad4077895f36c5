package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.test.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the test program as it is started, {@code java com.branevik.test.Start args...} in its own
 * process, against the stand-in server (stubs/com/branevik/test/standin), which the test JVM starts
 * once on 127.0.0.1 with free ports and stops when it exits. Users: admin/admin1234 (admin) and
 * tester/tester1234. Each run gets its own folder for configs, logs and sessions.
 */
final class ProgramRun {
	static StandInServer server;
	/** The last run's folder. */
	static Path last = null;

	static synchronized StandInServer server() throws Exception {
		if (server == null) {
			final Path root = Files.createTempDirectory("harness-standin-");
			server = new StandInServer(root.toString(), 0, 0);
			server.addUser("MainUsers", "admin", "admin1234", true);
			server.addUser("MainUsers", "tester", "tester1234", false);
			server.start();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					server.stop();
					Common.recurseDelete_U(root.toString(), false);
				}
			});
		}
		return server;
	}

	/** text with {http_port}, {sftp_port} and {root} filled in for the stand-in. */
	static String fill(String text) throws Exception {
		StandInServer s = server();
		return text.replace("{http_port}", "" + s.getHttpPort()).replace("{sftp_port}", "" + s.getSftpPort()).replace("{root}", s.getRoot().getPath());
	}

	/** The example config (examples/loopback_prefs.XML) with only the steps of these kinds. */
	static String example(String... kinds) throws Exception {
		String text = Files.readString(Path.of("examples/loopback_prefs.XML"));
		StringBuilder sb = new StringBuilder();
		for (String line : text.split("\n")) {
			boolean keep = !line.contains("<step ");
			for (String kind : kinds)
				keep |= line.contains("<kind>" + kind + "</kind>");
			if (keep)
				sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Writes the configs (name, text, name, text ...) into a new run folder's cfg/ and starts the
	 * program with them in that order; arg_folder gives it the folder instead. Returns its log.
	 * A name may lead to another folder of the run, as ../Upload/ for a file of the Upload folder.
	 */
	static String start(boolean arg_folder, String... configs) throws Exception {
		Path dir = Files.createTempDirectory(new File("target").toPath().toAbsolutePath(), "harness-run-");
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		last = dir;
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		for (String p : new String[] { "log_dir", "sessions_dir/sessions", "upload_dir/Upload", "download_dir/Download" })
			cmd.add("-Dbranevik.test." + p.split("/")[0] + "=" + dir + "/" + (p.indexOf('/') > 0 ? p.split("/")[1] + "/" : ""));
		cmd.add("com.branevik.test.Start");
		if (arg_folder)
			cmd.add(cfg + "/");
		for (int x = 0; x < configs.length; x += 2) {
			Files.createDirectories(cfg.resolve(configs[x]).getParent());
			Files.writeString(cfg.resolve(configs[x]), fill(configs[x + 1]));
			if (!arg_folder)
				cmd.add(cfg.resolve(configs[x]).toString());
		}
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		if (!p.waitFor(240, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new Exception("The test program did not end; see " + dir);
		}
		return Files.readString(dir.resolve("BraneVikTest.log"));
	}
}
