package com.lanmetia.nq.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmetia.nq.common.Buffer;
import com.lanmetia.nq.config.Config;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/**
 * TransportManager.connect over each transport to Samba's smbd on 127.0.0.1, with an SMB2
 * NEGOTIATE sent and its response received through the connected transport.
 */
class TransportTest {

	private static final InetAddress[] LOCALHOST = { InetAddress.getLoopbackAddress() };

	private static MountParams params(String transport, int port) {
		MountParams params = new MountParams();
		params.transports = transport + ":" + port;
		params.transportTimeout = 10000;
		return params;
	}

	/** An SMB2 NEGOTIATE request for dialects 2.0.2 and 2.1, behind 4 bytes for the session header. */
	private static byte[] negotiate() {
		ByteBuffer packet = ByteBuffer.allocate(4 + 64 + 40).order(ByteOrder.LITTLE_ENDIAN);
		packet.position(4);
		packet.put(new byte[] { (byte) 0xFE, 'S', 'M', 'B' }).putShort((short) 64);
		packet.position(4 + 14).putShort((short) 1);
		packet.position(4 + 64).putShort((short) 36).putShort((short) 2).putShort((short) 1);
		packet.position(4 + 64 + 36).putShort((short) 0x0202).putShort((short) 0x0210);
		return packet.array();
	}

	private static void negotiates(Transport transport) throws Exception {
		byte[] request = negotiate();
		transport.send(request, 0, request.length - 4, request.length - 4, false);
		Buffer response = transport.receiveAll();
		assertArrayEquals(new byte[] { (byte) 0xFE, 'S', 'M', 'B' }, Arrays.copyOf(response.data, 4));
		assertEquals(0, response.data[12], "command NEGOTIATE");
		assertEquals(0, ByteBuffer.wrap(response.data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), "status");
	}

	@ParameterizedTest
	@ValueSource(strings = { TransportManager.DIRECT_TCP, TransportManager.DIRECT_TCP_NIO, TransportManager.NETBIOS })
	void transportConnectsAndCarriesSmb(String name) throws Exception {
		SmbdPeer smbd = SmbdPeer.start();
		int port = TransportManager.NETBIOS.equals(name) ? smbd.netbiosPort : smbd.tcpPort;
		Server server = new Server("localhost");
		Transport transport = TransportManager.connect(LOCALHOST, "localhost", new ClientSmb(), server, false, null,
				params(name, port));
		assertNotNull(transport, name);
		try {
			assertTrue(transport.isConnected());
			assertSame(transport, server.transport);
			negotiates(transport);
		} finally {
			transport.disconnect();
		}
	}

	@Test
	void configuredTransportIsUsedWithoutMountParams() throws Exception {
		SmbdPeer smbd = SmbdPeer.start();
		Config.jnq.set("TRANSPORT", TransportManager.DIRECT_TCP + ":" + smbd.tcpPort);
		try {
			Transport transport = TransportManager.connect(LOCALHOST, "localhost", new ClientSmb(),
					new Server("localhost"), false, null, null);
			assertNotNull(transport);
			assertTrue(transport.isConnected());
			transport.disconnect();
		} finally {
			Config.jnq.set("TRANSPORT", "");
		}
	}

	@Test
	void closedPortGivesNoTransport() throws Exception {
		MountParams params = params(TransportManager.DIRECT_TCP, SmbdPeer.freePort());
		params.transportTimeout = 1000;
		assertNull(TransportManager.connect(LOCALHOST, "localhost", new ClientSmb(), new Server("localhost"), false,
				null, params));
	}
}
