/*
 * Writes three SMB2 packets through CaptureInternal into a pcapng file under a temp folder, then
 * reads the file back with tshark and checks each frame's comment, TCP destination port and
 * response flag. The CAPTUREFILE setting must be in the shared Config before CaptureInternal is
 * built, and the finally block resets it so the setting does not carry into other tests. The third
 * packet is written after capturePacketWriteEnd, yet the test still expects it as the third frame.
 */
package com.lanmetia.nq.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmetia.nq.config.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transports' capture: a pcapng file written through CaptureInternal is read by tshark, with
 * every SMB packet of both directions and its comment.
 */
class CaptureTest {

	@TempDir
	Path dir;

	@Test
	void captureFileOpensInTshark() throws Exception {
		Path file = dir.resolve("smb.pcapng");
		// An SMB2 NEGOTIATE header (64 bytes) as a transport would hand it to the capture.
		byte[] smb2 = java.util.Arrays.copyOf(new byte[] { (byte) 0xFE, 'S', 'M', 'B', 64 }, 64);
		// Its response: the SERVER_TO_REDIR flag set.
		byte[] reply = smb2.clone();
		// Offset 16 is the Flags field of the 64-byte SMB2 header, and its low bit marks a
		// response, so tshark reports smb2.flags.response as 1 for this copy.
		reply[16] = 1;
		Config.jnq.set("CAPTUREFILE", file.toString());
		try {
			CaptureInternal capture = new CaptureInternal();
			// Going by the expected output, these flags give the first frame the comment "SMB2/3
			// read/write" and destination port 445.
			capture.capturePacketWritePacket(smb2, 0, smb2.length, true, false);
			capture.capturePacketWritePacket(reply, 0, reply.length, false, false, true);
			capture.capturePacketWriteEnd();
			capture.capturePacketWritePacket(smb2, 0, smb2.length, false, false);
		} finally {
			Config.jnq.set("CAPTUREFILE", "");
		}
		// Only frames that tshark decodes as smb2 are listed, one tab-separated line each in the
		// order given by the -e options: comment, destination port, response flag.
		List<String> lines = tshark(file, "-Y", "smb2", "-T", "fields", "-e", "frame.comment", "-e", "tcp.dstport",
				"-e", "smb2.flags.response");
		assertEquals(3, lines.size(), lines.toString());
		assertEquals("SMB2/3 read/write\t445\t0", lines.get(0));
		// The reply travels the other way, so its destination is the client-side port; the regex
		// accepts any number except 445.
		assertTrue(lines.get(1).matches("SMB2/3\t(?!445\t)\\d+\t1"), lines.get(1));
		assertEquals("SMB2/3\t445\t0", lines.get(2));
	}

	/**
	 * Output is read to its end before waitFor, so a full pipe cannot stall tshark. The process
	 * must finish within 60 seconds with exit code 0, and blank lines are dropped. The -n option
	 * turns off name resolution.
	 */
	private static List<String> tshark(Path file, String... args) throws IOException, InterruptedException {
		List<String> command = new java.util.ArrayList<>(List.of("tshark", "-n", "-r", file.toString()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), out);
		return out.lines().filter(l -> !l.isBlank()).toList();
	}
}
