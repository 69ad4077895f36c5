package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.resolver.ServerNetworkObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the client knows of the network: the servers found by discovery (by address), shared by
 * all scans.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Network {

	/**
	 * A synchronized map makes single calls atomic, but iterating it needs a lock on the map
	 * itself.
	 */
	private static final Map<String, ServerNetworkObject> NETWORK_SERVER_CACHE =
			Collections.synchronizedMap(new HashMap<String, ServerNetworkObject>());

	private Network() {
	}

	public static Map<String, ServerNetworkObject> getNetworkServerCache() {
		return NETWORK_SERVER_CACHE;
	}

	/**
	 * Returns a copy of an exception raised on another thread, with its message, code and stack,
	 * to be rethrown on the caller's thread.
	 */
	public static NqException saveException(NqException e) {
		// The copy is a plain NqException, so the subclass and the cause are not kept.
		return new NqException(e.getMessage(), e.getStackTrace(), e.getErrCode());
	}
}
