package com.lanmetia.nq.auth;

import com.lanmetia.nq.client.MountParams;

/**
 * Authentication security levels: 0 anonymous, 1 LM, 2 NTLM, 3 NTLMv2, 4 Kerberos. A mount may
 * narrow the range; otherwise the library's range applies.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Authentications {

	private static final int MIN_SECURITY_LEVEL = 0;
	private static final int MAX_SECURITY_LEVEL = 4;

	private Authentications() {
	}

	public static int getEffectiveMinSecurityLevel(MountParams mountParams) {
		// -1 means the mount leaves the bound unset. A null mountParams, or -1, gives the
		// library's bound of 0.
		return null != mountParams && -1 != mountParams.minSecurityLevel ? mountParams.minSecurityLevel
				: MIN_SECURITY_LEVEL;
	}

	public static int getEffectiveMaxSecurityLevel(MountParams mountParams) {
		// Likewise, a null mountParams or -1 gives the library's bound of 4 (Kerberos).
		return null != mountParams && -1 != mountParams.maxSecurityLevel ? mountParams.maxSecurityLevel
				: MAX_SECURITY_LEVEL;
	}
}
