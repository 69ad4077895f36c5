package net.velledex.rpc.auth;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.xdr.Xdr;

/**
 * <strong>The server-side pluggable verifier</strong>: what a server does before it trusts the arguments of a call.
 * <p>
 * It owns the policy: which credential flavors are accepted, who the caller is, and how the arguments and results are
 * protected.
 * <p>
 * Per-connection state belongs to the {@link Context} that {@link #newContext} creates, not to the {@code ServerAuth}
 * itself.
 *
 * @see SysServerAuth
 * @see CompositeServerAuth
 */
public interface ServerAuth extends Closeable {

    /**
     * What the server learned from the RPC envelope, before the per-procedure body is touched. What a verifier receives.
     *
     * @param prog the program number
     * @param vers the version number
     * @param proc the procedure number
     * @param credential the call's credential
     * @param verifier the call's verifier
     * @param callHeader the bytes of the RPC call header as they appeared, <em>before</em> the arguments
     * @param args the XDR-encoded arguments
     * @param peer the peer's socket address
     */
    record CallInfo(int prog, int vers, int proc, OpaqueAuth credential, OpaqueAuth verifier, byte[] callHeader, Xdr args,
            SocketAddress peer) {
    }

    /**
     * Wraps the results the server later encodes, after {@link Context#verify} has returned.
     */
    interface ResultWrapper {

        /** Leave the results as they are. */
        ResultWrapper IDENTITY = plain -> plain;

        /**
         * @param plain the XDR-encoded results
         * @return the bytes to transmit
         * @throws IOException when the results could not be protected
         */
        byte[] wrap(byte[] plain) throws IOException;
    }

    /**
     * The outcome of verification: either a call to continue with, or a complete reply.
     */
    sealed interface AuthVerdict permits AuthVerdict.Proceed, AuthVerdict.Handled {

        /**
         * The call may run as this caller.
         *
         * @param principal the principal of the caller
         * @param args the arguments, ready to read
         * @param replyVerifier the verifier to send with a successful reply, {@link OpaqueAuth#NONE} when there is none
         * @param resultWrapper protects the results for the wire, {@link ResultWrapper#IDENTITY} when there is nothing to do
         */
        record Proceed(RpcPrincipal principal, Xdr args, OpaqueAuth replyVerifier, ResultWrapper resultWrapper)
                implements AuthVerdict {
        }

        /**
         * The call has been <em>answered by the verifier itself</em> and nothing remains for the dispatcher to do.
         *
         * @param replyBody the reply bytes to transmit
         * @param replyVerifier the verifier to transmit
         */
        record Handled(byte[] replyBody, OpaqueAuth replyVerifier) implements AuthVerdict {
        }
    }

    /**
     * The auth flavors accepted on the wire.
     */
    int[] flavors();

    /**
     * A fresh verification context for one connection.
     *
     * @param peer the peer's socket address, for per-host policy
     */
    Context newContext(SocketAddress peer);

    /**
     * Default no-op, so stateless verifiers need not close anything.
     */
    @Override
    default void close() {
    }

    /**
     * <em>Per-connection</em> verification.
     */
    interface Context extends Closeable {

        /**
         * Verify one call.
         *
         * @throws IOException when the call is refused or its credential cannot be handled
         */
        AuthVerdict verify(CallInfo call) throws IOException;

        /**
         * Default no-op; a lambda context such as SysServerAuth's relies on it.
         */
        @Override
        default void close() {
        }
    }
}
