package net.velledex.rpc;

import java.io.IOException;

import net.velledex.xdr.Xdr;

/**
 * One ONC‑RPC program as served by an {@link RpcServer}.
 * <p>
 * A program owns the binding of (program number, version range) to a procedure
 * dispatcher. The server consults the program registered under a call's
 * program number; programs never see another program's traffic.
 * <p>
 * Implementations are invoked from the server's worker threads and <b>must be
 * thread-safe</b>: concurrent calls against the same connection are possible
 * once the client pipelines, and always possible across connections.
 */
public interface RpcProgram {

    /**
     * The key the server registers this program under; a second program with the same number
     * replaces it.
     */
    int program();

    /** Lowest supported version (inclusive). */
    int lowVersion();

    /** Highest supported version (inclusive). */
    int highVersion();

    /**
     * Execute {@code request} and write the procedure results into {@code results}.
     * <p>
     * To report an application-level failure (analogous to {@code GARBAGE_ARGS}
     * or {@code SYSTEM_ERR} at the RPC layer) throw
     * {@link RpcException.Accept} with the matching {@code accept_stat}; the
     * server turns that into the corresponding accepted reply. For NFS
     * procedures a protocol-level status such as {@code NFS4ERR_NOENT} is <b>not</b>
     * a throwable: it is a successful reply whose body carries the status, and
     * belongs in {@code results}.
     *
     * @throws RpcException.Accept when no results should be returned and a
     *                            non-{@code SUCCESS} {@code accept_stat} applies
     * @throws IOException        for a server-side failure that should surface
     *                            as {@code SYSTEM_ERR}
     */
    void dispatch(RpcRequest request, Xdr results) throws IOException;

    /**
     * Invoked once when the server stops. Implementations release anything that
     * outlives individual requests. The default does nothing.
     */
    default void shutdown() {
    }
}
