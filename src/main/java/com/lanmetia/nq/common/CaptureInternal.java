package com.lanmetia.nq.common;

import com.lanmetia.nq.common.pcapng.EnhancedPacketBlock;
import com.lanmetia.nq.common.pcapng.InterfaceDescriptionBlock;
import com.lanmetia.nq.common.pcapng.SectionHeaderBlock;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Captures the SMB traffic of the transports into a pcapng file, when the CAPTUREFILE setting
 * names one (empty: no capture). All transports write to the one file. Each captured piece of an
 * SMB packet is a record on an Ethernet interface, behind made-up Ethernet, IPv4 (127.0.0.1) and
 * TCP headers and a session header so that packet readers decode it as SMB; its comment tells
 * SMB1 or SMB2/3 and whether it carries read/write data. Each capture (one per transport) is one
 * TCP connection: sent pieces go from its own client port to 445, received ones back, each
 * direction with its running sequence number.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class CaptureInternal {

	/**
	 * All instances share one file, so the writes of every transport are serialized on this lock.
	 */
	private static final Object FILE_LOCK = new Object();
	private static OutputStream captureFile;
	private static String captureFileName;

	private static final int SMB_PORT = 445;
	/**
	 * Ethernet 14, IPv4 20, TCP 20 and session header 4 bytes.
	 */
	private static final int HEADERS_LENGTH = 14 + 20 + 20 + 4;
	private static final AtomicInteger CLIENT_PORTS = new AtomicInteger();

	/**
	 * Ports run from 49152 to 65535 and wrap after 16384 captures.
	 */
	private final int clientPort = 49152 + CLIENT_PORTS.getAndIncrement() % 16384;
	/** The next sequence number of the client's side [0] and of the server's side [1]. */
	private final int[] seq = { 1, 1 };

	public CaptureInternal() {
	}

	public void capturePacketWritePacket(byte[] data, int offset, int length, boolean isReadWrite, boolean isSmb100) {
		capturePacketWritePacket(data, offset, length, isReadWrite, isSmb100, false);
	}

	/**
	 * Captures a piece of an SMB packet; received tells one from the server from one sent to it.
	 */
	public void capturePacketWritePacket(byte[] data, int offset, int length, boolean isReadWrite, boolean isSmb100,
			boolean received) {
		// The setting is read on every call, so capture can be turned on, off, or moved to another
		// file while running.
		String fileName = (String) Config.jnq.getNE("CAPTUREFILE");
		if (null == fileName || fileName.isEmpty()) {
			return;
		}
		synchronized (FILE_LOCK) {
			byte[] frame = frame(data, offset, length, received);
			long micros = System.currentTimeMillis() * 1000L;
			// The millisecond clock scaled to microseconds, the default pcapng timestamp
			// resolution.
			EnhancedPacketBlock block = new EnhancedPacketBlock(0, micros, frame.length, frame.length, frame);
			block.comment((isSmb100 ? "SMB1" : "SMB2/3") + (isReadWrite ? " read/write" : ""));
			try {
				// A changed file name closes the old file and starts a new one with fresh headers.
				if (null == captureFile || !fileName.equals(captureFileName)) {
					open(fileName);
				}
				captureFile.write(block.toBytes());
			} catch (IOException e) {
				TraceLog.get().error("Capture to " + fileName + " failed", e);
			}
		}
	}

	public void capturePacketWritePacket(byte[] data, int length, boolean isReadWrite, boolean isSmb100) {
		capturePacketWritePacket(data, 0, length, isReadWrite, isSmb100);
	}

	/**
	 * Ends a received packet: what was captured is flushed to the file.
	 */
	public void capturePacketWriteEnd() {
		synchronized (FILE_LOCK) {
			if (null != captureFile) {
				try {
					captureFile.flush();
				} catch (IOException e) {
					TraceLog.get().error("Capture flush failed", e);
				}
			}
		}
	}

	private static void open(String fileName) throws IOException {
		if (null != captureFile) {
			captureFile.close();
		}
		captureFile = new FileOutputStream(fileName);
		captureFileName = fileName;
		// The section header and interface description must come before any packet block in a
		// pcapng file.
		captureFile.write(new SectionHeaderBlock().toBytes());
		captureFile.write(new InterfaceDescriptionBlock().toBytes());
	}

	private byte[] frame(byte[] data, int offset, int length, boolean received) {
		int from = received ? 1 : 0;
		byte[] frame = new byte[HEADERS_LENGTH + length];
		BufferWriter writer = new BufferWriter(frame, 0, true);
		// Both MAC addresses are zero, and type 0x0800 is IPv4.
		writer.writeZeros(12);
		writer.writeInt2(0x0800);
		int ipLength = 20 + 20 + 4 + length;
		// 0x45 means IPv4 with a 20-byte header.
		writer.writeByte((byte) 0x45);
		writer.writeByte((byte) 0);
		writer.writeInt2(ipLength);
		// Identification is 0 and the Don't Fragment flag is set.
		writer.writeInt4(0x00004000);
		// TTL 64 and protocol 6 (TCP), followed by a zero checksum.
		writer.writeByte((byte) 64);
		writer.writeByte((byte) 6);
		writer.writeInt2(0);
		writer.writeInt4(0x7F000001);
		writer.writeInt4(0x7F000001);
		writer.writeInt2(received ? SMB_PORT : clientPort);
		writer.writeInt2(received ? clientPort : SMB_PORT);
		// This side's own sequence number, then an acknowledgement of everything the other side
		// has sent so far.
		writer.writeInt4(seq[from]);
		writer.writeInt4(seq[1 - from]);
		// Advances by the bytes this frame carries, header plus data; for example, 100 data bytes
		// move it by 104.
		seq[from] += 4 + length;
		// 0x5018 means a 20-byte TCP header (5 words) with the PSH and ACK flags.
		writer.writeInt2(0x5018);
		writer.writeInt2(0xFFFF);
		// Checksum and urgent pointer are both 0.
		writer.writeInt4(0);
		// The session header as one int: type 0 in the top byte, since length stays below 2^24.
		writer.writeInt4(length);
		System.arraycopy(data, offset, frame, HEADERS_LENGTH, length);
		return frame;
	}
}
