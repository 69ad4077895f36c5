package com.lanmetia.nq.auth;

/**
 * A client security mechanism of SPNEGO (Kerberos, NTLM); the mechanisms themselves are optional
 * classes loaded by name.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public abstract class SecurityMechanism {
}
