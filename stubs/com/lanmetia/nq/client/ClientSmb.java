package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;

/**
 * Stand-in for the SMB client engine's protocol handler (absent from this tree). The transports
 * hand it each received packet; it has no requests waiting, so a packet is read and dropped.
 */
public class ClientSmb implements Transport.ResponseCallback {

	@Override
	public void response(Transport transport) throws NqException {
		transport.receiveAll();
	}

	public void signalAllMatch(TransportTcp transport) {
	}

	public int findClose(Object searchContext, Share share) throws NqException {
		throw new NqException("No SMB engine in this build", -22);
	}

	public int cleanDoClose(Share share, byte[] fid) throws NqException {
		throw new NqException("No SMB engine in this build", -22);
	}
}
