package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;

/**
 * An error found on the client side (bad argument, internal state).
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class ClientException extends NqException {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	/**
	 * errCode is an NQ error code; the one-argument form leaves it 0, meaning no code.
	 */
	public ClientException(String message, int errCode) {
		super(message, errCode);
	}
}
