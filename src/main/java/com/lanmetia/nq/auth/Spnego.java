package com.lanmetia.nq.auth;

/**
 * SPNEGO settings of the Kerberos mechanism.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Spnego {

	/** Kerberos mutual authentication is requested unless this is set. */
	private static volatile boolean disableKrbMutualAuth = false;

	private Spnego() {
	}

	/**
	 * The flag is volatile, so every thread sees the latest setting.
	 */
	public static boolean isDisableKrbMutualAuth() {
		return disableKrbMutualAuth;
	}
}
