package com.lanmetia.nq.auth;

/**
 * Credentials used to log on to a server; PasswordCredentials is the user, password and domain
 * kind.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public abstract class Credentials {
}
