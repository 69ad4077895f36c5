/*
 * Holds GSS-API mechanism OIDs as DER content bytes, ready to be packed with an OID tag and
 * length.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.Blob;

/**
 * GSS-API mechanism object identifiers (the DER value bytes, without tag and length).
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Gss {

	/** 1.2.840.113554.1.2.2 */
	public static final Blob gssApiOidKerberos = new Blob(new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
			(byte) 0xf7, 0x12, 0x01, 0x02, 0x02 });

	/** 1.2.840.48018.1.2.2 */
	public static final Blob gssApiOidMsKerberos = new Blob(new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x82,
			(byte) 0xf7, 0x12, 0x01, 0x02, 0x02 });

	/** 1.3.6.1.5.5.2 */
	public static final Blob gssApiOidSpnego = new Blob(new byte[] { 0x2b, 0x06, 0x01, 0x05, 0x05, 0x02 });

	/**
	 * Only constants; never instantiated.
	 */
	private Gss() {
	}
}
