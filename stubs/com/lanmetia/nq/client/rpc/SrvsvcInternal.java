package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.client.Share;
import com.lanmetia.nq.common.NqException;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the server service RPC client (absent from this tree; it needs the SMB engine's
 * named pipes). Connecting fails with -22 (not supported).
 */
public class SrvsvcInternal {

    public SrvsvcInternal(String server) throws NqException {
        this(server, null, null);
    }

    public SrvsvcInternal(String server, Credentials creds) throws NqException {
        this(server, creds, null);
    }

    public SrvsvcInternal(String server, Credentials creds, MountParams mountParams) throws NqException {
        throw new NqException("Server service RPC needs the SMB engine, absent from this build", -22);
    }

    public Iterator shareEnum() throws NqException {
        throw new NqException(-22);
    }

    protected List<Share.Info> getInternalShareList() throws NqException {
        throw new NqException(-22);
    }
}
