package net.velledex.rpc.auth;

import java.io.Closeable;
import java.io.IOException;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcClient;

/**
 * The client side of an RPC authentication flavour.
 * <p>
 * A client moves through a security mechanism in two stages: an optional {@link #establish handshake}, then a per-call cycle.
 * The per-call work sits behind one narrow type, {@link Call}, so the client does not have to know which flavour it is
 * running.
 * <p>
 * Thread-safety depends on the implementation: {@link AuthNone} is a shared singleton that holds nothing, and {@link AuthSys}
 * a constant credential.
 *
 * @see ServerAuth
 * @see AuthNone
 * @see AuthSys
 */
public interface RpcSecurity extends Closeable {

    /** The auth flavor carried in the RPC authentication field. */
    int flavor();

    /**
     * Open the per-call handle for one RPC call. The stateless flavours return themselves.
     *
     * @throws IOException when the per-call state could not be created
     */
    Call beginCall() throws IOException;

    /**
     * One in-flight RPC call for one flavour: it supplies the credential and verifier, protects the arguments and checks the
     * results and the reply verifier.
     */
    interface Call {

        /** The credential to transmit for this call. */
        OpaqueAuth credential();

        /**
         * The verifier to transmit for this call, given the RPC <em>call header</em> as transmitted.
         */
        OpaqueAuth verifier(byte[] callHeader) throws IOException;

        /**
         * Protect the arguments for the wire.
         *
         * @param plain the XDR-encoded arguments
         * @return the bytes to transmit (the plain bytes under {@code AUTH_NONE} and {@code AUTH_SYS})
         */
        byte[] wrapArgs(byte[] plain) throws IOException;

        /**
         * Check and unwrap the results from the wire.
         *
         * @param wire the result bytes as received
         * @return the result bytes for the caller (the wire bytes under {@code AUTH_NONE} and {@code AUTH_SYS})
         */
        byte[] unwrapResults(byte[] wire) throws IOException;

        /**
         * Verify the server's reply verifier; a no-op for {@code AUTH_NONE} and {@code AUTH_SYS}.
         *
         * @param replyVerifier the verifier from the reply
         */
        void verifyReply(OpaqueAuth replyVerifier) throws IOException;
    }

    /**
     * Bring the connection into a usable security state by running the handshake. The stateless flavours have none, so this
     * is a no-op by default.
     *
     * @throws IOException when the handshake does not complete
     */
    default void establish(RpcClient client) throws IOException {
    }

    /**
     * {@code true} once this endpoint's security needs re-establishing. The default is {@code false}.
     */
    default boolean isExpired() {
        // Stateless flavours never expire, so a client never re-runs establish for them.
        return false;
    }

    /** Release anything the flavour holds. The default is a no-op, the stateless case. */
    @Override
    default void close() {
    }
}
