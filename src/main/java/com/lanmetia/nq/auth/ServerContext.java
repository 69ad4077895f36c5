package com.lanmetia.nq.auth;

/**
 * What the client keeps of one server's authentication: the KDC proxy session (AP-REQ and
 * service session key) that the server's AP-REP is checked against.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class ServerContext {
	private final KdcProxySessionInfo kdcProxySessionInfo;

	public ServerContext(KdcProxySessionInfo kdcProxySessionInfo) {
		// Holds the session info as given; it is not copied.
		this.kdcProxySessionInfo = kdcProxySessionInfo;
	}

	public KdcProxySessionInfo getKdcProxySessionInfo() {
		return kdcProxySessionInfo;
	}
}
