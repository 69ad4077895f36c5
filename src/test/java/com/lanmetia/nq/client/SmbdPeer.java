package com.lanmetia.nq.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

/**
 * Samba's smbd on 127.0.0.1, started once per test JVM on two free ports (SMB over TCP and the
 * NetBIOS session service both answer on either) and stopped by its pid when the JVM exits.
 */
final class SmbdPeer {

	private static SmbdPeer running;

	final int tcpPort;
	final int netbiosPort;

	private SmbdPeer(int tcpPort, int netbiosPort) {
		this.tcpPort = tcpPort;
		this.netbiosPort = netbiosPort;
	}

	static synchronized SmbdPeer start() {
		if (null == running) {
			try {
				running = launch();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
		return running;
	}

	private static SmbdPeer launch() throws IOException, InterruptedException {
		Path dir = Files.createTempDirectory("nq-smbd-");
		int tcpPort = freePort();
		int netbiosPort = freePort();
		StringBuilder conf = new StringBuilder("[global]\n");
		for (String line : new String[] { "interfaces = lo", "bind interfaces only = yes",
				"smb ports = " + tcpPort + " " + netbiosPort, "disable netbios = yes", "load printers = no",
				"printcap name = /dev/null", "disable spoolss = yes", "log file = " + dir + "/log.%m" }) {
			conf.append("  ").append(line).append('\n');
		}
		for (String folder : new String[] { "private dir", "lock directory", "state directory", "cache directory",
				"pid directory", "ncalrpc dir" }) {
			Path path = Files.createDirectories(dir.resolve(folder.replace(' ', '-')));
			conf.append("  ").append(folder).append(" = ").append(path).append('\n');
		}
		Path confFile = Files.writeString(dir.resolve("smb.conf"), conf);
		Process smbd = new ProcessBuilder("smbd", "-F", "--debug-stdout", "-s",
				confFile.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("smbd.out").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			ProcessHandle.of(smbd.pid()).ifPresent(ProcessHandle::destroy);
			try (var files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			} catch (IOException e) {
				// left for the system's temp clean-up
			}
		}));
		long deadline = System.currentTimeMillis() + 30000;
		while (!listening(tcpPort) || !listening(netbiosPort)) {
			if (!smbd.isAlive() || System.currentTimeMillis() > deadline) {
				throw new IOException("smbd did not start: " + Files.readString(dir.resolve("smbd.out")));
			}
			Thread.sleep(100);
		}
		return new SmbdPeer(tcpPort, netbiosPort);
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
