package net.velledex.rpc.auth;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcConst;
import net.velledex.rpc.RpcException;
import net.velledex.xdr.XdrException;

/**
 * Serve {@code AUTH_SYS}: believe the uid/gid the client asserts, after a little filtering.
 * <p>
 * An {@code AUTH_SYS} credential carries only a machine name, a uid, a gid and up to 16 supplementary groups, all of which the
 * server takes on trust. There is <strong>nothing</strong> to verify, which is what makes the two filters here worthwhile:
 * <ul>
 * <li>{@code root-squashing} -- a call asserting uid 0 runs as {@link #anonymous(int, int) the anonymous user} instead. Root on
 * the client is not root on the server.</li>
 * <li>{@code all-squashing} -- every caller, every uid, runs as {@code anonymous}.</li>
 * </ul>
 * An {@code AUTH_NONE} {@code NULL} call is always answered. Other {@code AUTH_NONE} calls are accepted only when the flavor
 * list offers {@code AUTH_NONE}, and then run as the anonymous user.
 *
 * @see RpcPrincipal
 */
public final class SysServerAuth implements ServerAuth {

    private final int[] flavors;
    private final boolean squashRoot, squashAll;
    private final int anonUid, anonGid;

    private SysServerAuth(int[] flavors, boolean squashRoot, boolean squashAll, int anonUid, int anonGid) {
        this.flavors = flavors;
        this.squashRoot = squashRoot;
        this.squashAll = squashAll;
        this.anonUid = anonUid;
        this.anonGid = anonGid;
    }

    /** {@code AUTH_SYS} and {@code AUTH_NONE}, {@code root-squashing} on, anonymous {@code 65534:65534}. */
    public static SysServerAuth defaults() {
        // Order is AUTH_SYS then AUTH_NONE; this order is what flavors() reports and
        // CompositeServerAuth unions.
        return new SysServerAuth(new int[] { 1, 0 }, true, false, AuthSys.NOBODY_UID,
                AuthSys.NOBODY_GID);
    }

    /** {@code AUTH_SYS} only, {@code root-squashing} on, anonymous {@code 65534:65534}. */
    public static SysServerAuth sysOnly() {
        return new SysServerAuth(new int[] { 1 }, true, false, AuthSys.NOBODY_UID,
                AuthSys.NOBODY_GID);
    }

    /** {@code true} maps a uid-0 caller to the anonymous account. */
    public SysServerAuth squashRoot(boolean on) {
        // Each setter returns a new instance, so a configured object never changes under a context
        // already handed out.
        return new SysServerAuth(flavors, on, squashAll, anonUid, anonGid);
    }

    /** {@code true} maps <em>every</em> caller to the anonymous account. */
    public SysServerAuth squashAll(boolean on) {
        return new SysServerAuth(flavors, squashRoot, on, anonUid, anonGid);
    }

    /** The anonymous uid and gid that squashed callers run as. */
    public SysServerAuth anonymous(int uid, int gid) {
        return new SysServerAuth(flavors, squashRoot, squashAll, uid, gid);
    }

    @Override
    public int[] flavors() {
        return flavors.clone();
    }

    @Override
    public ServerAuth.Context newContext(SocketAddress peer) {
        // Nothing to keep per connection: the context is as stateless as the flavour.
        return call -> verify(call, peer);
    }

    private ServerAuth.AuthVerdict verify(ServerAuth.CallInfo call, SocketAddress peer) throws IOException {
        int flavor = call.credential().flavor();

        // An unauthenticated null call is always answered, so that a client can tell "up" from "down".
        if (call.proc() == 0 && flavor == 0) {
            return proceed(RpcPrincipal.anonymous(peer), call);
        }

        if (!accepts(flavor)) {
            throw new RpcException.Denied(1, 5,
                    RpcConst.flavorName(flavor) + " is not accepted by this export");
        }

        // The principal keeps flavor 0 but carries the anonymous uid and gid, unlike
        // RpcPrincipal.anonymous.
        if (flavor == 0) {
            // Accepted by configuration; runs as the anonymous user.
            return proceed(anonPrincipal(peer), call);
        }

        AuthSys.Decoded cred;
        try {
            cred = AuthSys.decode(call.credential().body());
        } catch (XdrException e) {
            // A body that does not decode is a bad credential.
            throw new RpcException.Denied(1, 1, "malformed AUTH_SYS credential: " + e.getMessage());
        }
        return proceed(RpcPrincipal.ofAuthSys(squash(cred), peer), call);
    }

    private AuthSys.Decoded squash(AuthSys.Decoded cred) {
        // squashAll wins over squashRoot; with both off every credential passes unchanged.
        if (!squashAll && !(squashRoot && cred.isRoot())) {
            return cred;
        }
        else {
            // The stamp and machine name survive squashing; the supplementary groups are dropped
            // entirely.
            return new AuthSys.Decoded(cred.stamp(), cred.machineName(), anonUid, anonGid, new int[0]);
        }
    }

    private RpcPrincipal anonPrincipal(SocketAddress peer) {
        // An AUTH_NONE caller mapped to the anonymous uid and gid
        return new RpcPrincipal(0, null, anonUid, anonGid, new int[0], null, 0, peer);
    }

    private static ServerAuth.AuthVerdict proceed(RpcPrincipal principal, ServerAuth.CallInfo call) {
        return new ServerAuth.AuthVerdict.Proceed(principal, call.args(), OpaqueAuth.NONE, ServerAuth.ResultWrapper.IDENTITY);
    }

    private boolean accepts(int flavor) {
        for (int f : flavors) {
            if (f == flavor) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        Set<String> names = new LinkedHashSet<>();
        for (int f : flavors) {
            names.add(RpcConst.flavorName(f));
        }
        // all_squash is shown alone when both flags are set, since it covers root too.
        return "SysServerAuth" + names + (squashAll ? " all_squash" : squashRoot ? " root_squash" : "") + " anon=" + anonUid + ":"
                + anonGid + " " + Arrays.toString(flavors);
    }
}
