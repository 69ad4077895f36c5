package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.Sid;

/**
 * Stand-in for the LSA RPC client (absent from this tree; it needs the SMB engine's named pipes).
 * Opening the pipe fails with -22 (not supported).
 */
public class Lsar {

    public Lsar(String server, Credentials credentials, MountParams mountParams) throws NqException {
        throw new NqException("LSA RPC needs the SMB engine, absent from this build", -22);
    }

    public Handle openPolicy(int access) throws NqException {
        throw new NqException(-22);
    }

    public Sid lookupName(Handle handle, String name) throws NqException {
        throw new NqException(-22);
    }

    public void lookupSid(Handle handle, Sid sid) throws NqException {
        throw new NqException(-22);
    }

    public void close(Handle handle) throws NqException {
        throw new NqException(-22);
    }

    public void close() {
    }
}
