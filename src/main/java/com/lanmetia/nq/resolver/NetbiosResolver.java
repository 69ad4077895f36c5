/*
 * Looks up the IPv4 addresses of a host's file-server NetBIOS name by sending a name query request
 * to the broadcast address of each usable IPv4 subnet and listening on the same socket for the
 * reply. hostToIp builds the request and the destination list once, then in each attempt sends to
 * every destination and waits. parse accepts only a positive response carrying the request's id.
 * An empty array means no answer arrived.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.common.BufferReader;
import com.lanmetia.nq.common.GrowingBufferWriter;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.config.Config;
import com.lanmetia.nq.netbios.NetbiosException;
import com.lanmetia.nq.netbios.NetbiosName;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves a NetBIOS name (type 0x20, the file server) with a name query of the NetBIOS name
 * service (RFC 1002, UDP port 137), broadcast on the IPv4 subnets of the interfaces that are up.
 * The first positive answer gives the addresses; the wait is DNS_TIMEOUT milliseconds, tried
 * DNS_RETRY more times.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class NetbiosResolver {

    public static final int NAME_SERVICE_PORT = 137;
    /**
     * The name suffix asked for; TYPE_NB below is the question type of the record, which uses the
     * same value.
     */
    private static final int FILE_SERVER_TYPE = 0x20;
    private static final int TYPE_NB = 0x20;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Chooses the request flags: broadcast adds the B bit to recursion desired.
     */
    private final boolean broadcast;

    /**
     * @param broadcast whether the query is a broadcast one (B node)
     */
    public NetbiosResolver(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public InetAddress[] hostToIp(String host) throws NqException {
        TraceLog.get().enter(host, 700);
        // NetbiosName turns an IP literal into *SMBSERVER, keeps the first label of a dotted host
        // name, and throws on an empty one.
        NetbiosName name = new NetbiosName(host, FILE_SERVER_TYPE);
        int id = RANDOM.nextInt(0x10000);
        byte[] request = request(id, name);
        int timeout = (Integer) Config.jnq.getNE("DNS_TIMEOUT");
        int retries = (Integer) Config.jnq.getNE("DNS_RETRY");
        // If no interface qualifies the list is empty: nothing is sent and each attempt just waits
        // out its timeout.
        List<InetAddress> destinations = broadcastAddresses();
        try (DatagramSocket socket = new DatagramSocket()) {
            // Without SO_BROADCAST, sends to a subnet broadcast address are refused.
            socket.setBroadcast(true);
            byte[] answer = new byte[1024];
            // DNS_RETRY 1 gives two rounds of sends, each followed by up to DNS_TIMEOUT
            // milliseconds of listening.
            for (int attempt = 0; attempt <= retries; attempt++) {
                for (InetAddress destination : destinations) {
                    socket.send(new DatagramPacket(request, request.length, destination, NAME_SERVICE_PORT));
                }
                long end = System.currentTimeMillis() + timeout;
                try {
                    while (System.currentTimeMillis() < end) {
                        // At least 1, because a timeout of 0 would mean wait forever.
                        socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                        DatagramPacket packet = new DatagramPacket(answer, answer.length);
                        socket.receive(packet);
                        // Replies with another id, without answers or with a nonzero rcode give
                        // null, and the loop keeps listening until the deadline.
                        InetAddress[] found = parse(packet.getData(), packet.getLength(), id);
                        if (null != found) {
                            TraceLog.get().exit(found.length, 700);
                            return found;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // try again
                }
            }
        } catch (IOException e) {
            // A failure to send or receive ends the lookup with -503 instead of trying again.
            throw new NetbiosException("NetBIOS name query of " + name + " failed: " + e, -503);
        }
        TraceLog.get().exit("no answer for ", name, 700);
        // No answer is an empty array, not an error.
        return new InetAddress[0];
    }

    private byte[] request(int id, NetbiosName name) {
        GrowingBufferWriter writer = new GrowingBufferWriter(50, true);
        writer.writeInt2(id);
        // 0x0100 is recursion desired; 0x0110 adds the broadcast flag of RFC 1002.
        writer.writeInt2(broadcast ? 0x0110 : 0x0100);
        writer.writeInt2(1);
        writer.writeZeros(6);
        // The 34-byte encoded name; with the 12-byte header and the 4 bytes below, the request is
        // 50 bytes, the writer's starting size.
        writer.writeBytes(name.encode());
        writer.writeInt2(TYPE_NB);
        // Class IN.
        writer.writeInt2(1);
        byte[] request = new byte[writer.getOffset()];
        System.arraycopy(writer.getDest(), 0, request, 0, request.length);
        return request;
    }

    /**
     * Returns the addresses of a positive name query response with this id, else null.
     */
    private static InetAddress[] parse(byte[] data, int length, int id) throws IOException {
        if (length < 12) {
            return null;
        }
        BufferReader reader = new BufferReader(java.util.Arrays.copyOf(data, length), 0, true);
        int flags;
        // Rejected: another transaction id, a datagram without the response bit, or a nonzero
        // rcode, that is a negative response.
        if ((reader.readInt2() & 0xFFFF) != id || 0 == ((flags = reader.readInt2() & 0xFFFF) & 0x8000)
                || 0 != (flags & 0x000F)) {
            return null;
        }
        // Skips the question count; a response without answer records is not positive.
        reader.skip(2);
        if (0 == (reader.readInt2() & 0xFFFF)) {
            return null;
        }
        // Skips the authority and additional counts.
        reader.skip(4);
        // Skips the answer's name, taken as the 34-byte uncompressed form, then its type, class
        // and TTL, to reach the data length.
        reader.skip(34 + 2 + 2 + 4);
        int dataLength = reader.readInt2() & 0xFFFF;
        List<InetAddress> addresses = new ArrayList<>();
        // Each entry is 6 bytes, 2 of NB flags and 4 of IPv4 address, so a data length of 12 gives
        // two addresses; the loop also stops if the datagram ends first. A positive response with
        // no entries gives an empty, non-null array, which still ends hostToIp's wait.
        for (int i = 0; i + 6 <= dataLength && reader.getRemaining() >= 6; i += 6) {
            reader.skip(2);
            byte[] address = new byte[4];
            reader.readBytes(address, 4);
            addresses.add(InetAddress.getByAddress(address));
        }
        return addresses.toArray(new InetAddress[0]);
    }

    /**
     * The broadcast address of each IPv4 subnet of the interfaces that are up (loopback
     * included, so a name service on this host answers too).
     */
    private static List<InetAddress> broadcastAddresses() throws NetbiosException {
        // An ordered set, so two interfaces on one subnet give one destination and sends keep
        // interface order.
        Set<InetAddress> addresses = new LinkedHashSet<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress address = interfaceAddress.getAddress();
                    int prefix = interfaceAddress.getNetworkPrefixLength();
                    // Only IPv4 with a prefix of 1 to 30 is used; /31 and /32 networks have no
                    // broadcast address.
                    if (!(address instanceof Inet4Address) || prefix < 1 || prefix > 30) {
                        continue;
                    }
                    byte[] bytes = address.getAddress();
                    int value = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
                    int broadcastValue = value | (-1 >>> prefix);
                    addresses.add(InetAddress.getByAddress(new byte[] { (byte) (broadcastValue >>> 24),
                            (byte) (broadcastValue >>> 16), (byte) (broadcastValue >>> 8), (byte) broadcastValue }));
                }
            }
        } catch (IOException e) {
            throw new NetbiosException("Cannot list the network interfaces: " + e, -503);
        }
        return new ArrayList<>(addresses);
    }
}
