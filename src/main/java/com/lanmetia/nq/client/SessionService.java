package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.netbios.NetbiosException;
import com.lanmetia.nq.netbios.NetbiosName;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The 4-byte session framing of SMB over TCP (RFC 1002 session service, also used by direct TCP
 * on port 445 with a 24-bit length), and the NetBIOS session request of port 139. Errors are
 * NetbiosException: -505 read timeout, -507 a keep-alive with no data, -502 receive error, -501
 * send error, -503 session refused.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class SessionService {

	/**
	 * Byte 0 is the packet type and bytes 1 to 3 hold the big-endian length of what follows.
	 */
	static final int HEADER_LENGTH = 4;
	private static final int SESSION_MESSAGE = 0x00;
	private static final int SESSION_REQUEST = 0x81;
	private static final int POSITIVE_RESPONSE = 0x82;
	private static final int NEGATIVE_RESPONSE = 0x83;
	private static final int KEEP_ALIVE = 0x85;

	private SessionService() {
	}

	/**
	 * Reads a session header and returns the length of the packet after it.
	 */
	public static int recvHeader(InputStream in, byte[] header) throws NqException {
		recvIntoBuffer(in, header, 0, HEADER_LENGTH);
		int type = header[0] & 0xFF;
		if (KEEP_ALIVE == type) {
			// -507 tells the caller that no packet followed this header.
			throw new NetbiosException("Session keep-alive", -507);
		}
		if (SESSION_MESSAGE != type) {
			throw new NetbiosException("Unexpected session packet type " + type, -502);
		}
		// For example, the bytes 00 01 02 00 give 65536 + 512 = 66048.
		return ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
	}

	/**
	 * Reads exactly count bytes into the buffer at offset.
	 */
	public static void recvIntoBuffer(InputStream in, byte[] buffer, int offset, int count) throws NetbiosException {
		int done = 0;
		try {
			while (done < count) {
				// read may return fewer bytes than asked for, so this loops until exactly count
				// bytes have arrived.
				int n = in.read(buffer, offset + done, count - done);
				if (n < 0) {
					throw new NetbiosException("Connection closed by the server", -502);
				}
				done += n;
			}
		} catch (SocketTimeoutException e) {
			// A timeout before any byte is an idle timeout (-505). A timeout partway leaves the
			// stream out of step with the framing, so it is a receive error (-502).
			if (0 == done) {
				throw new NetbiosException("Receive timeout", -505);
			}
			throw new NetbiosException("Receive timeout within a packet", -502);
		} catch (IOException e) {
			throw new NetbiosException("Receive error: " + e, -502);
		}
	}

	/**
	 * Reads and drops count bytes.
	 */
	public static void recvSkip(InputStream in, int count) throws NetbiosException {
		// The scratch array is at most 64 KiB however large count is; a count of 0 or less reads
		// nothing.
		byte[] scratch = new byte[Math.min(Math.max(count, 0), 65536)];
		int left = count;
		while (left > 0) {
			int chunk = Math.min(left, scratch.length);
			recvIntoBuffer(in, scratch, 0, chunk);
			left -= chunk;
		}
	}

	/**
	 * Writes the session header for a packet of packetLen bytes into the first 4 bytes of the
	 * buffer, where dataLen bytes follow; returns the number of bytes to send.
	 */
	public static int makeHeader(byte[] buffer, int packetLen, int dataLen) {
		buffer[0] = SESSION_MESSAGE;
		// Only the low 24 bits of packetLen fit the header, so it must be below 2^24.
		buffer[1] = (byte) (packetLen >>> 16);
		buffer[2] = (byte) (packetLen >>> 8);
		buffer[3] = (byte) packetLen;
		// For example, a dataLen of 100 returns 104, the header included.
		return dataLen + HEADER_LENGTH;
	}

	public static void sendFromBuffer(OutputStream out, byte[] buffer, int length) throws NetbiosException {
		try {
			out.write(buffer, 0, length);
			out.flush();
		} catch (IOException e) {
			throw new NetbiosException("Send error: " + e, -501);
		}
	}

	/**
	 * Runs the NetBIOS session request on a connected socket (port 139): called name is the
	 * server's, calling name this host's.
	 */
	public static void startSession(Socket socket, InetAddress ip, NetbiosName calledName) throws IOException, NetbiosException {
		NetbiosName callingName = new NetbiosName(localName(), 0x00);
		byte[] called = calledName.encode();
		byte[] calling = callingName.encode();
		int length = called.length + calling.length;
		byte[] request = new byte[HEADER_LENGTH + length];
		makeHeader(request, length, length);
		// makeHeader writes a session message type; the request type replaces it here.
		request[0] = (byte) SESSION_REQUEST;
		System.arraycopy(called, 0, request, HEADER_LENGTH, called.length);
		System.arraycopy(calling, 0, request, HEADER_LENGTH + called.length, calling.length);
		sendFromBuffer(socket.getOutputStream(), request, request.length);

		byte[] header = new byte[HEADER_LENGTH];
		InputStream in = socket.getInputStream();
		recvIntoBuffer(in, header, 0, HEADER_LENGTH);
		int type = header[0] & 0xFF;
		// In a session response only bit 0 of byte 1 extends the length, giving 17 bits as in RFC
		// 1002 rather than the 24 bits used by recvHeader.
		int responseLength = ((header[1] & 0x01) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		byte[] body = new byte[responseLength];
		// The body is read even when the session is refused, so its first byte can give the error
		// code.
		recvIntoBuffer(in, body, 0, responseLength);
		if (POSITIVE_RESPONSE != type) {
			String reason = NEGATIVE_RESPONSE == type && responseLength > 0
					? String.format("error 0x%02X", body[0] & 0xFF) : "packet type " + type;
			throw new NetbiosException("NetBIOS session to " + calledName + " at " + ip + " refused: " + reason, -503);
		}
	}

	private static String localName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			// Used when the local host name cannot be resolved.
			return "SMBCLIENT";
		}
	}
}
