package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.common.Buffer;
import com.lanmetia.nq.common.NqException;

/**
 * Stand-in for the DCE/RPC client (absent from this tree): only the transport type that RPC
 * transports extend.
 */
public class Dcerpc {

    /** A way of carrying RPC packets (named pipe, TCP). */
    abstract static class Transport {
        Transport() {
        }

        abstract void write(Buffer packet) throws NqException;

        abstract int read(Buffer packet) throws NqException;

        abstract void close();
    }
}
