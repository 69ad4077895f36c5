/*
 * Sends one DNS question at a time over UDP from its own socket and collects the answers into two
 * lists kept for the life of the object. Each query call builds a request with a fresh random id
 * and sends it to the server or multicast group. It then reads datagrams until parse accepts one
 * with that id and the response bit, and resends on timeout. Addresses go to ips, and names from
 * PTR or SRV records go to names; both build up across queries on the same instance. terminate
 * closes the socket, so it comes after the last query.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.common.BufferReader;
import com.lanmetia.nq.common.GrowingBufferWriter;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.config.Config;
import com.lanmetia.nq.netbios.NetbiosException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One DNS question over UDP and its answers (RFC 1035), to a DNS server or as LLMNR to the
 * multicast group (RFC 4795, port 5355). A and AAAA answers are collected as addresses, PTR and
 * SRV answers as names. The wait for an answer is DNS_TIMEOUT milliseconds, tried DNS_RETRY
 * more times. Errors are NetbiosException -505 (no answer) and -503 (bad or refused answer).
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class DnsMessage {

    public static final int DNS_PORT = 53;
    public static final int LLMNR_PORT = 5355;
    static final int TYPE_A = 1;
    static final int TYPE_PTR = 12;
    static final int TYPE_AAAA = 28;
    static final int TYPE_SRV = 33;
    private static final int CLASS_IN = 1;
    private static final int FLAG_RECURSION_DESIRED = 0x0100;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final InetAddress server;
    private final int port;
    private final MulticastSocket socket;
    /**
     * On by default; queryByName decides when the domain is actually appended.
     */
    private boolean addDomain = true;
    /**
     * Filled by parse across every query on this instance and never cleared; getIps hands out this
     * same vector.
     */
    private final Vector<InetAddress> ips = new Vector<>();
    private final List<String> names = new ArrayList<>();

    public DnsMessage(InetAddress server) throws SocketException {
        // A multicast server means LLMNR, so port 5355 is used; any other address goes to port 53.
        this(server, server.isMulticastAddress() ? LLMNR_PORT : DNS_PORT);
    }

    public DnsMessage(InetAddress server, int port) throws SocketException {
        this.server = server;
        this.port = port;
        try {
            // Port 0 takes any free local port, and TTL 1 keeps multicast LLMNR questions on the
            // local link; the IOException is rewrapped so the constructor declares only
            // SocketException.
            socket = new MulticastSocket(0);
            socket.setTimeToLive(1);
        } catch (IOException e) {
            throw new SocketException(e.toString());
        }
    }

    /**
     * Whether a short name is queried with DEFAULTDOMAIN added.
     */
    public void setAddDomain(boolean addDomain) {
        this.addDomain = addDomain;
    }

    /**
     * Asks for the A records of the name, then AAAA if there are none; isLlmnr sends the question as LLMNR (no
     * recursion, first responder's answer).
     */
    public void queryByName(String name, boolean isLlmnr) throws NetbiosException {
        String query = name;
        String domain = (String) Config.jnq.getNE("DEFAULTDOMAIN");
        // The domain is appended only to a dotless name when a domain is configured: fs1 with
        // DEFAULTDOMAIN corp.local becomes fs1.corp.local. The value WORKGROUP, in any case, is
        // never appended.
        if (addDomain && !name.contains(".") && null != domain && !domain.isEmpty()
                && !domain.equalsIgnoreCase("WORKGROUP")) {
            query = name + "." + domain;
        }
        query(query, TYPE_A, isLlmnr);
        // AAAA is asked only if the A query collected no address; parse also keeps AAAA records
        // returned to the A question.
        if (ips.isEmpty()) {
            query(query, TYPE_AAAA, isLlmnr);
        }
    }

    /**
     * Asks for the names of an address (PTR of its in-addr.arpa name).
     */
    public void queryByIp(String reverseName) throws NetbiosException {
        query(reverseName, TYPE_PTR, false);
    }

    /**
     * Asks for the targets of a service (SRV), such as _ldap._tcp.dc._msdcs.domain.
     */
    public void queryService(String service, boolean isLlmnr) throws NetbiosException {
        query(service, TYPE_SRV, isLlmnr);
    }

    public Vector<InetAddress> getIps() {
        // The live vector, not a copy, so later queries on this instance add to what the caller
        // holds.
        return ips;
    }

    public List<String> getNames() {
        return names;
    }

    public void terminate() {
        // Closes the socket shared by every query, so no query may follow.
        socket.close();
    }

    private void query(String name, int type, boolean isLlmnr) throws NetbiosException {
        // A new id per question, so a late reply to the earlier A question is not taken for the
        // AAAA one.
        int id = RANDOM.nextInt(0x10000);
        byte[] request = request(id, name, type, isLlmnr);
        int timeout = (Integer) Config.jnq.getNE("DNS_TIMEOUT");
        int retries = (Integer) Config.jnq.getNE("DNS_RETRY");
        // One 4096-byte receive buffer reused for every datagram; parse works only on the received
        // length.
        byte[] answer = new byte[4096];
        // retries counts extra attempts: with DNS_RETRY 2 the question is sent three times, each
        // followed by a full DNS_TIMEOUT wait.
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                socket.send(new DatagramPacket(request, request.length, server, port));
                long end = System.currentTimeMillis() + timeout;
                while (true) {
                    // The wait runs from the send, so datagrams that parse rejects do not extend
                    // it; left must be above zero because setSoTimeout(0) would block forever.
                    int left = (int) (end - System.currentTimeMillis());
                    if (left <= 0) {
                        break;
                    }
                    socket.setSoTimeout(left);
                    DatagramPacket packet = new DatagramPacket(answer, answer.length);
                    socket.receive(packet);
                    // parse returns true for a matching response even when it holds no usable
                    // record, which ends the query.
                    if (parse(packet.getData(), packet.getLength(), id, type)) {
                        return;
                    }
                }
            } catch (SocketTimeoutException e) {
                // try again
            } catch (IOException e) {
                // Other I/O errors end the query at once without further attempts.
                throw new NetbiosException("DNS query of " + name + " failed: " + e, -503);
            }
        }
        // Reached only when every attempt timed out without a matching response.
        throw new NetbiosException("No answer for " + name + " from " + server.getHostAddress() + ":" + port, -505);
    }

    private static byte[] request(int id, String name, int type, boolean isLlmnr) {
        GrowingBufferWriter writer = new GrowingBufferWriter(64, true);
        writer.writeInt2(id);
        // Recursion desired is set except for LLMNR; one question follows, with zero answer,
        // authority and additional counts.
        writer.writeInt2(isLlmnr ? 0 : FLAG_RECURSION_DESIRED);
        writer.writeInt2(1);
        writer.writeZeros(6);
        // Each dot-separated label is written as a length byte and its bytes; empty labels are
        // skipped, so a trailing dot adds nothing. For example a.bc becomes 1 'a' 2 'bc' 0.
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) {
                continue;
            }
            byte[] text = label.getBytes(StandardCharsets.UTF_8);
            writer.writeByte((byte) text.length);
            writer.writeBytes(text);
        }
        writer.writeByte((byte) 0);
        writer.writeInt2(type);
        writer.writeInt2(CLASS_IN);
        // Only the bytes written are copied out, since the writer's buffer can be longer.
        byte[] request = new byte[writer.getOffset()];
        System.arraycopy(writer.getDest(), 0, request, 0, request.length);
        return request;
    }

    /**
     * Reads a response; false if it is not the answer to this question.
     */
    private boolean parse(byte[] data, int length, int id, int type) throws NetbiosException {
        // A copy cut to the datagram length keeps bytes left in the shared buffer by a longer
        // earlier datagram out of reach of the reader.
        byte[] message = java.util.Arrays.copyOf(data, length);
        if (length < 12) {
            return false;
        }
        BufferReader reader = new BufferReader(message, 0, true);
        if ((reader.readInt2() & 0xFFFF) != id) {
            return false;
        }
        int flags = reader.readInt2() & 0xFFFF;
        // Without bit 0x8000 the datagram is a query, not a response.
        if (0 == (flags & 0x8000)) {
            return false;
        }
        int questions = reader.readInt2() & 0xFFFF;
        int answers = reader.readInt2() & 0xFFFF;
        // Skips the authority and additional counts; only answer records are read.
        reader.skip(4);
        int rcode = flags & 0x000F;
        // Rcode 3, the name does not exist, counts as a final answer with no records, so no retry
        // is made.
        if (3 == rcode) {
            return true;
        }
        // Any other nonzero rcode, such as a refusal, throws -503.
        if (0 != rcode) {
            throw new NetbiosException("DNS error " + rcode, -503);
        }
        for (int i = 0; i < questions; i++) {
            // Each question echoed back is skipped: its name, then type and class.
            readName(reader);
            reader.skip(4);
        }
        for (int i = 0; i < answers; i++) {
            readName(reader);
            int answerType = reader.readInt2() & 0xFFFF;
            // Skips the class and the 4-byte TTL.
            reader.skip(6);
            int dataLength = reader.readInt2() & 0xFFFF;
            // next is where the following record begins; setting the offset to it below realigns
            // the reader however much of this record was read.
            int next = reader.getOffset() + dataLength;
            // Records of other types are passed over, except that AAAA is kept for an A question.
            if (answerType == type || (TYPE_A == type && TYPE_AAAA == answerType)) {
                if (TYPE_A == answerType || TYPE_AAAA == answerType) {
                    byte[] address = new byte[dataLength];
                    reader.readBytes(address, dataLength);
                    try {
                        // The data length picks IPv4 (4 bytes) or IPv6 (16); any other length is
                        // only traced.
                        ips.add(InetAddress.getByAddress(address));
                    } catch (UnknownHostException e) {
                        TraceLog.get().message("Bad address length ", dataLength, 700);
                    }
                } else if (TYPE_SRV == answerType) {
                    // Skips the SRV priority, weight and port before the target name.
                    reader.skip(6);
                    names.add(readName(reader));
                } else if (TYPE_PTR == answerType) {
                    names.add(readName(reader));
                }
            }
            reader.setOffset(next);
        }
        return true;
    }

    private static String readName(BufferReader reader) throws NetbiosException {
        StringBuilder name = new StringBuilder();
        // Offset to resume at after a compression pointer; only the first jump sets it, since that
        // is where the record goes on.
        int returnOffset = -1;
        // At most 64 labels and pointers are read, which also stops pointer cycles; past that it
        // throws.
        for (int jumps = 0; jumps < 64; jumps++) {
            if (reader.getRemaining() < 1) {
                throw new NetbiosException("Truncated DNS name", -503);
            }
            int length = reader.readByte() & 0xFF;
            if (0 == length) {
                if (returnOffset >= 0) {
                    reader.setOffset(returnOffset);
                }
                // Names come back in lower case; after a pointer the reader is put back just past
                // the two pointer bytes.
                return name.toString().toLowerCase();
            }
            // The top two bits set mark a pointer whose 14-bit offset spans this byte and the
            // next: C0 0C points to offset 12, the first name after the header.
            if (0xC0 == (length & 0xC0)) {
                int pointer = ((length & 0x3F) << 8) | (reader.readByte() & 0xFF);
                if (returnOffset < 0) {
                    returnOffset = reader.getOffset();
                }
                reader.setOffset(pointer);
                continue;
            }
            byte[] label = new byte[length];
            reader.readBytes(label, length);
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(label, StandardCharsets.UTF_8));
        }
        throw new NetbiosException("DNS name loop", -503);
    }
}
