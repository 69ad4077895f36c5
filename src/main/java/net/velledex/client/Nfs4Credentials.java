package net.velledex.client;

import java.io.IOException;

import net.velledex.rpc.RpcConst;
import net.velledex.rpc.auth.AuthNone;
import net.velledex.rpc.auth.AuthSys;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.rpc.gss.GssConfig;
import net.velledex.rpc.gss.GssService;
import net.velledex.rpc.gss.RpcSecGss;

/**
 * Who the client acts as: nobody (AUTH_NONE), a claimed uid/gid (AUTH_SYS) or a Kerberos
 * principal (RPCSEC_GSS). Each connection gets its own security context from it.
 */
public final class Nfs4Credentials {

    /**
     * Called once per connection, with that connection's host.
     */
    private interface Source {
        RpcSecurity forHost(String host) throws IOException;
    }

    private final Source source;
    private final String label;

    private Nfs4Credentials(Source source, String label) {
        this.source = source;
        this.label = label;
    }

    /** AUTH_NONE. */
    public static Nfs4Credentials anonymous() {
        // Every host gets the same AUTH_NONE instance.
        return new Nfs4Credentials(host -> AuthNone.INSTANCE, "none");
    }

    /** AUTH_SYS with the given machine name, uid, gid and supplementary groups. */
    public static Nfs4Credentials sys(String machineName, int uid, int gid, int[] gids) {
        // Built once here and shared by every connection made with these credentials.
        AuthSys auth = AuthSys.of(machineName, uid, gid, gids);
        return new Nfs4Credentials(host -> auth, "sys " + uid + ":" + gid);
    }

    /**
     * RPCSEC_GSS with Kerberos V5 at {@code service}.
     *
     * @param servicePrincipal the server's principal, or null for {@code nfs@host}
     */
    public static Nfs4Credentials gss(GssService service, GssConfig config, String servicePrincipal) {
        // Each call makes a new GSS context. Without a principal, the context is derived from the
        // host being connected to.
        return new Nfs4Credentials(host -> servicePrincipal == null
                ? RpcSecGss.krb5ForNfs(host, service, config)
                : RpcSecGss.krb5(servicePrincipal, service, config, RpcConst.NFS_PROGRAM, RpcConst.NFS_V4), service.label());
    }

    /** A security context for one connection to {@code host}. */
    RpcSecurity forHost(String host) throws IOException {
        // Called by Nfs4Client.connect before the transport opens, so a failure here opens no
        // connection.
        return source.forHost(host);
    }

    @Override
    public String toString() {
        // Shows only the label: "none", "sys uid:gid" or the service label.
        return "Nfs4Credentials[" + label + "]";
    }
}
