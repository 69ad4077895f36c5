package net.velledex.rpc.auth;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.velledex.rpc.RpcConst;
import net.velledex.rpc.RpcException;
import net.velledex.util.NfsLog;

/**
 * Routes each incoming call to the first <em>delegate</em> whose {@link ServerAuth#flavors() flavors} include the flavor the
 * credential names. The offered flavors are the union of the delegates' flavors, in delegate order.
 */
public final class CompositeServerAuth implements ServerAuth {

    private final List<ServerAuth> delegates;
    private final int[] flavors;

    private CompositeServerAuth(List<ServerAuth> delegates) {
        this.delegates = delegates;
        List<Integer> all = new ArrayList<>();
        for (ServerAuth d : delegates) {
            for (int f : d.flavors()) {
                // Linear contains keeps first-seen order and drops duplicates; fine for the
                // handful of flavors delegates offer. Example: [1,0] and [0,6] give [1,0,6].
                if (!all.contains(f)) {
                    all.add(f);
                }
            }
        }
        this.flavors = all.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * @throws IllegalArgumentException when {@code delegates} is empty
     */
    public static CompositeServerAuth of(ServerAuth... delegates) {
        if (delegates.length == 0) {
            throw new IllegalArgumentException("no delegates");
        }
        // List.of throws on a null delegate and fixes the list, so the order used for routing
        // can't change later.
        return new CompositeServerAuth(List.of(delegates));
    }

    @Override
    public int[] flavors() {
        return flavors.clone();
    }

    @Override
    public ServerAuth.Context newContext(SocketAddress peer) {
        // The contexts are keyed by their delegate, so that a call can be handed to the context that knows it.
        Map<ServerAuth, ServerAuth.Context> contexts = new IdentityHashMap<>();
        for (ServerAuth d : delegates) {
            contexts.put(d, d.newContext(peer));
        }
        return new Routing(contexts);
    }

    @Override
    public void close() {
        for (ServerAuth d : delegates) {
            // Closes every delegate even if one throws.
            try {
                d.close();
            } catch (RuntimeException e) { // one failure must not strand the rest
                NfsLog.warn("closing %s failed: %s", d, e);
            }
        }
    }

    private final class Routing implements ServerAuth.Context {

        private final Map<ServerAuth, ServerAuth.Context> contexts;

        Routing(Map<ServerAuth, ServerAuth.Context> contexts) {
            this.contexts = contexts;
        }

        @Override
        public ServerAuth.AuthVerdict verify(ServerAuth.CallInfo call) throws IOException {
            int flavor = call.credential().flavor();
            // The first delegate listing the flavor wins; later delegates with the same flavor
            // never see it.
            for (ServerAuth d : delegates) {
                for (int f : d.flavors()) {
                    if (f == flavor) {
                        return contexts.get(d).verify(call);
                    }
                }
            }
            // No delegate claims the flavor. A null call goes to the last delegate; anything else is refused outright.
            if (call.proc() == 0) {
                return contexts.get(delegates.get(delegates.size() - 1)).verify(call);
            }
            // Numbers 1 and 5 are passed as the denial codes for a rejected auth flavor.
            throw new RpcException.Denied(1, 5, RpcConst.flavorName(flavor)
                    + " is not accepted; this export offers " + Arrays.toString(flavors));
        }

        @Override
        public void close() {
            for (ServerAuth.Context c : contexts.values()) {
                try {
                    c.close();
                } catch (RuntimeException e) {
                    NfsLog.warn("closing an auth context failed: %s", e);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "CompositeServerAuth" + delegates;
    }
}
