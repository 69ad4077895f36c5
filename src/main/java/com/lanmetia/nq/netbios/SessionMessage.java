package com.lanmetia.nq.netbios;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Standalone;

import java.net.DatagramPacket;

/** Session services message. */
@Corporate
@Standalone
public class SessionMessage extends NetbiosMessage {

    /**
     * Instantiates a new session message.
     * 
     * @param packet the packet
     */
    public SessionMessage(DatagramPacket packet) {
        // The packet goes to NetbiosMessage with a false flag; this class adds no state of its
        // own.
        super(false, packet);
    }

    /**
     * Process the session service packet.
     * 
     * @throws NetbiosException the netbios exception
     */
    @Override
    public void process() throws NetbiosException {
    }
}
