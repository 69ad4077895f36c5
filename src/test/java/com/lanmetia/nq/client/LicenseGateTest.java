package com.lanmetia.nq.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmetia.nq.common.Buffer;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.license.LicenseManager;
import com.lanmetia.nq.license.trial.TrialProviderImpl;
import com.lanmetia.nq.netbios.NetbiosException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The licence gate on the transports' receive paths. A blocked user is shown in a JVM of its
 * own, since the block cannot be lifted.
 */
class LicenseGateTest {

	/** An SMB packet of 3 bytes behind its 4-byte session header. */
	private static final byte[] FRAME = { 0, 0, 0, 3, 'S', 'M', 'B' };

	/**
	 * Reads from an in-memory stream instead of a socket.
	 */
	private static TransportTcpIp transportReading(byte[] data) {
		TransportTcpIp transport = new TransportTcpIp();
		transport.receiveStream = new ByteArrayInputStream(data);
		return transport;
	}

	@Test
	void regularProviderLetsReceivesThrough() throws Exception {
		// No test in this JVM blocks the user, so the regular provider stays unblocked here.
		assertFalse(LicenseManager.getInstance().isUserBlocked());
		Buffer packet = transportReading(FRAME).receiveAll();
		assertEquals(3, packet.dataLen);
		assertArrayEquals("SMB".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(packet.data, 3));
	}

	@Test
	void trialProviderStaysBlocked() {
		TrialProviderImpl trial = new TrialProviderImpl();
		trial.initialize();
		// The trial provider stays blocked even after being told to unblock.
		trial.setUserBlocked(false);
		assertTrue(trial.isTrialProvider());
		assertTrue(trial.isUserBlocked());
	}

	@Test
	void blockedUserCannotReceive() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				LicenseGateTest.class.getName()).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// Exit 0 is expected because main catches both exceptions.
		assertEquals(0, process.exitValue(), out + err);
		// Both receive paths must refuse with error code -18.
		assertEquals("receiveAll -18\nreceiveBytes -18\n", out);
		// Blocking writes a trial-expired notice to stderr.
		assertTrue(err.contains("TRIAL PERIOD EXPIRED"), err);
	}

	/**
	 * Run in a JVM of its own by blockedUserCannotReceive: blocks the user, then tries both
	 * receive paths and prints the error codes.
	 */
	public static void main(String[] args) {
		LicenseManager.getInstance().setUserBlocked(true);
		try {
			transportReading(FRAME).receiveAll();
			System.out.println("receiveAll passed");
		} catch (NqException e) {
			System.out.println("receiveAll " + e.getErrCode());
		}
		try {
			// Reads 3 bytes into an 8-byte buffer.
			transportReading(FRAME).receiveBytes(Buffer.getNewBuffer(8), 0, 3);
			System.out.println("receiveBytes passed");
		} catch (NetbiosException e) {
			System.out.println("receiveBytes " + e.getErrCode());
		}
	}
}
