package net.velledex.rpc;

import java.net.SocketAddress;

import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.xdr.Xdr;

/**
 * One decoded RPC call, handed to an {@link RpcProgram}.
 *
 * @param program      program number
 * @param version      version requested by the caller
 * @param procedure    procedure number
 * @param xid          transaction id
 * @param args         the procedure arguments
 * @param principal    the identity established by the auth layer
 * @param connection   the connection the call arrived on
 */
public record RpcRequest(int program, int version, int procedure, int xid, Xdr args,
        RpcPrincipal principal, RpcConnection connection) {

    /** Peer address, for diagnostics and logging. */
    public SocketAddress peer() {
        // Goes through the connection, so this reflects the connection's current address and a
        // request built with a null connection fails here.
        return connection.remoteAddress();
    }

    @Override
    public String toString() {
        // Prints the xid in hex to match the %08x form the server logs use; principal must not be
        // null.
        return "RpcRequest[prog=" + program + " vers=" + version + " proc=" + procedure
                + " xid=" + Integer.toHexString(xid) + " from " + principal.displayName() + "]";
    }
}
