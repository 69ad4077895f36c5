/*
 * A DCE/RPC transport over TCP that cannot be created: its constructor always throws NqException
 * with code -22. As a result write, read and close can never run on an instance.
 */
package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.common.Buffer;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Stub TcpTransport
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
class TcpTransport extends Dcerpc.Transport {

	protected TcpTransport(Dcerpc rpc, Credentials creds) throws NqException {
		// Throwing here means even a subclass constructor fails, since it must call this one.
		throw new NqException(-22);
	}

	@Override
	void write(Buffer packet) throws NqException {
	}

	@Override
	int read(Buffer packet) throws NqException {
		// Reports zero bytes read.
		return 0;
	}

	@Override
	void close() {

	}
}
