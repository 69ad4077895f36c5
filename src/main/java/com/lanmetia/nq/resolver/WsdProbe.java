/*
 * Sends one multicast discovery probe tagged with a fresh random message ID, then reads answers on
 * the same socket until the timeout passes or cancel() is called from another thread. An answer is
 * kept only if its text contains "ProbeMatches" and that message ID. Each sender address not yet
 * in the shared network server cache is added under the cache's lock, and the callback then gets a
 * one-element list with the new server. An IOException is logged and ends the probe, and the trace
 * exit is logged either way.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.client.Network;
import com.lanmetia.nq.common.TraceLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * WS-Discovery probe for computers (SOAP over UDP to 239.255.255.250:3702). Each answering
 * address that is new is added to the network's server cache and handed to the callback.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class WsdProbe {

    static final String WSD_ADDRESS = "239.255.255.250";
    static final int WSD_PORT = 3702;
    private static final String PROBE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2006/02/devprof\""
            + " xmlns:pub=\"http://schemas.microsoft.com/windows/pub/2005/07\">"
            + "<soap:Header><wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>"
            + "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>"
            + "<wsa:MessageID>urn:uuid:%s</wsa:MessageID></soap:Header>"
            + "<soap:Body><wsd:Probe><wsd:Types>wsdp:Device pub:Computer</wsd:Types></wsd:Probe></soap:Body>"
            + "</soap:Envelope>";

    private final ServerCallback callback;
    private final boolean isComputer;
    /**
     * Volatile so that cancel() from another thread is seen by the receive loop; it is never
     * reset, so a later probe() on this instance still sends but collects nothing.
     */
    private volatile boolean cancelled = false;

    public WsdProbe(ServerCallback callback, boolean isComputer) {
        this.callback = callback;
        this.isComputer = isComputer;
    }

    /**
     * Sends the probe and collects answers for timeout milliseconds (or until cancelled).
     */
    public void probe(int timeout) {
        TraceLog.get().enter(timeout, 300);
        // A new ID per call, so answers to other probes fail the filter below.
        String messageId = UUID.randomUUID().toString();
        byte[] probe = String.format(PROBE, messageId).getBytes(StandardCharsets.UTF_8);
        Map<String, ServerNetworkObject> cache = Network.getNetworkServerCache();
        // Port 0 binds any free local port, and answers are read from the socket that sent the
        // probe.
        try (MulticastSocket socket = new MulticastSocket(0)) {
            // A TTL of 1 keeps the probe on the local subnet.
            socket.setTimeToLive(1);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(WSD_ADDRESS), WSD_PORT));
            // 65536 bytes hold any UDP payload, so no answer is truncated; the buffer is reused
            // for every receive.
            byte[] answer = new byte[65536];
            long end = System.currentTimeMillis() + timeout;
            while (!cancelled && System.currentTimeMillis() < end) {
                // Each wait is capped at 200 ms so cancellation is noticed soon, and kept at least
                // 1 ms because a timeout of 0 would block forever: 50 ms left gives 50, and 0 or
                // less left gives 1.
                socket.setSoTimeout((int) Math.max(1, Math.min(200, end - System.currentTimeMillis())));
                DatagramPacket packet = new DatagramPacket(answer, answer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout only sends control back to the loop test for cancellation and the
                    // deadline.
                    continue;
                }
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // A plain substring test, not an XML parse.
                if (!text.contains("ProbeMatches") || !text.contains(messageId)) {
                    continue;
                }
                String ip = packet.getAddress().getHostAddress();
                List<ServerNetworkObject> found = new ArrayList<>();
                // The check and the put form one step for every thread that also locks this map,
                // so an address is reported only once.
                synchronized (cache) {
                    if (!cache.containsKey(ip)) {
                        ServerNetworkObject server = new ServerNetworkObject(ip, "", isComputer);
                        cache.put(ip, server);
                        found.add(server);
                    }
                }
                if (!found.isEmpty()) {
                    // Called outside the lock, so a slow callback does not block other users of
                    // the cache.
                    callback.retrieve(found);
                }
            }
        } catch (IOException e) {
            TraceLog.get().error("WS-Discovery probe failed: " + e);
        }
        TraceLog.get().exit(300);
    }

    public void cancel() {
        cancelled = true;
    }
}
