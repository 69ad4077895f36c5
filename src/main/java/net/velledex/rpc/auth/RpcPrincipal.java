package net.velledex.rpc.auth;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Objects;

import net.velledex.rpc.RpcConst;

/**
 * The caller identity a server derives from an incoming RPC credential: who claims to be making this call, as handed on by
 * {@link ServerAuth}.
 * <p>
 * The fields are deliberately flat rather than a class hierarchy: a dispatcher asks the same questions everywhere
 * ("authenticated?" "is root claimed?" "groups?"), and answering them against one record beats a {@code switch} over the
 * flavour in every procedure.
 * <p>
 * {@code AUTH_SYS} is a uid in a packet: anyone who can reach the port may assert it. Only {@code RPCSEC_GSS} yields a
 * {@link #gssName} that counts as authenticated.
 *
 * @param flavor the RPC auth flavour number ({@code 0} AUTH_NONE, {@code 1} AUTH_SYS or {@code 6} RPCSEC_GSS)
 * @param machineName the {@code AUTH_SYS} machine name, or {@code null}
 * @param uid the {@code AUTH_SYS} uid, or {@code -1} when there is none
 * @param gid the {@code AUTH_SYS} primary gid, or {@code -1} when there is none
 * @param gids the {@code AUTH_SYS} supplementary groups; never {@code null}
 * @param gssName the {@code RPCSEC_GSS} principal name (e.g. {@code user@REALM}), or {@code null} under the other flavours
 * @param gssService the {@code RPCSEC_GSS} service level, or {@code 0} when the call did not present one
 * @param peer the caller's socket address, or {@code null}
 * @see ServerAuth
 */
public record RpcPrincipal(int flavor, String machineName, int uid, int gid, int[] gids, String gssName, int gssService,
        SocketAddress peer) {

    public RpcPrincipal {
        // Normalised so hasGroup, equals and hashCode never meet a null array.
        if (gids == null) {
            gids = new int[0];
        }
    }

    /** An unauthenticated {@code AUTH_NONE} caller. */
    public static RpcPrincipal anonymous(SocketAddress peer) {
        // uid and gid -1 make displayName report "anonymous" and hasGroup(-1) true; callers
        // checking group -1 should know this.
        return new RpcPrincipal(0, null, -1, -1, new int[0], null, 0, peer);
    }

    /** A decoded {@code AUTH_SYS} credential, as asserted. No squashing is applied here; see {@link SysServerAuth} for that. */
    public static RpcPrincipal ofAuthSys(AuthSys.Decoded cred, SocketAddress peer) {
        // The array is stored as given, not copied.
        return new RpcPrincipal(1, cred.machineName(), cred.uid(), cred.gid(), cred.auxGids(), null, 0, peer);
    }

    /** An {@code RPCSEC_GSS} caller, identified by its principal name. */
    public static RpcPrincipal ofGss(String gssName, int gssService, SocketAddress peer) {
        return new RpcPrincipal(6, null, -1, -1, new int[0], gssName, gssService, peer);
    }

    /** {@code true} only under {@code RPCSEC_GSS} with a {@link #gssName}. */
    public boolean isAuthenticated() {
        // Both checks are needed: flavor 6 alone with no name is not treated as authenticated.
        return flavor == 6 && gssName != null;
    }

    /** {@code true} when the caller <em>asserts</em> uid 0 under {@code AUTH_SYS}. A claim, not a proof. */
    public boolean claimsRoot() {
        // Only under flavor 1; an AUTH_NONE principal mapped to uid 0 by
        // SysServerAuth.anonymous(0, ...) does not count.
        return flavor == 1 && uid == 0;
    }

    /** {@code true} when {@code g} is the primary gid or one of the supplementary groups. */
    public boolean hasGroup(int g) {
        // With gid -1 any query for group -1 matches, as no-credential principals carry -1.
        if (gid == g) {
            return true;
        }
        for (int aux : gids) {
            if (aux == g) {
                return true;
            }
        }
        return false;
    }

    /**
     * The part of {@link #gssName} before the first '@' (the whole name when it has none), or {@code null} when there is no
     * name.
     */
    public String gssShortName() {
        if (gssName == null) {
            return null;
        }
        int at = gssName.indexOf('@');
        return at < 0 ? gssName : gssName.substring(0, at);
    }

    /**
     * The peer's IP address as text, the peer's {@code toString()} when it is not a resolved {@code InetSocketAddress}, or
     * {@code null} when there is no peer.
     */
    public String peerAddress() {
        // An unresolved InetSocketAddress has no address and falls through to toString.
        return peer instanceof InetSocketAddress isa && isa.getAddress() != null ? isa.getAddress().getHostAddress()
                : peer == null ? null : peer.toString();
    }

    /** A label for logs and error messages: the GSS name, else "uid:N", else {@code anonymous}. */
    public String displayName() {
        if (gssName != null) {
            return gssName;
        }
        // uid 0 shows as "uid:0"; only a negative uid with no GSS name is "anonymous".
        if (uid >= 0) {
            return "uid:" + uid;
        }
        return "anonymous";
    }

    @Override
    public boolean equals(Object o) {
        // Overridden because the record default would compare gids by reference.
        return o instanceof RpcPrincipal p && (p.flavor == flavor && p.uid == uid && p.gid == gid
                && Objects.equals(p.machineName, machineName) && Objects.equals(p.gssName, gssName)
                && p.gssService == gssService && Arrays.equals(p.gids, gids) && Objects.equals(p.peer, peer));
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based equals.
        return Objects.hash(flavor, machineName, uid, gid, Arrays.hashCode(gids), gssName, gssService, peer);
    }

    @Override
    public String toString() {
        return "RpcPrincipal[" + RpcConst.flavorName(flavor) + " " + displayName() + " from " + peerAddress() + "]";
    }
}
