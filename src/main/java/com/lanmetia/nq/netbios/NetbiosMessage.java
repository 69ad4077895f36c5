package com.lanmetia.nq.netbios;

import java.net.DatagramPacket;

/**
 * A received NetBIOS datagram waiting to be handled by the service it came to.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public abstract class NetbiosMessage {
    /**
     * True when the datagram came to the name service.
     */
    protected final boolean isNameService;
    protected final DatagramPacket packet;

    public NetbiosMessage(boolean isNameService, DatagramPacket packet) {
        this.isNameService = isNameService;
        this.packet = packet;
    }

    /**
     * Failures are reported as NetbiosException.
     */
    public abstract void process() throws NetbiosException;
}
