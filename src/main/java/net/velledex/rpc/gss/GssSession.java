package net.velledex.rpc.gss;

import java.io.IOException;

/**
 * A GSS-API security context together with the token operations RPCSEC_GSS needs.
 *
 * <p>The same shape is used on both sides, so initiators and acceptors are interchangeable behind this
 * interface.
 *
 * <h2>MIC vs Wrap</h2>
 *
 * {@link #getMic} is a detached checksum. {@link #wrap} is a sealed token: the argument/result format at
 * {@code rpc_gss_svc_privacy}.
 */
public interface GssSession extends AutoCloseable {

    /**
     * Advances context establishment by one leg.
     *
     * @return the response token to transmit to the peer
     * @throws IOException if establishment fails
     */
    byte[] step(byte[] inbound) throws IOException;

    /** {@code true} once the context is fully established. */
    boolean isEstablished();

    /** A MIC for {@code message}. */
    byte[] getMic(byte[] message) throws IOException;

    /** Verifies {@code token} as the MIC of {@code message}; throws {@link IOException} on bad MIC. */
    void verifyMic(byte[] token, byte[] message) throws IOException;

    /** Seals {@code plain} into a wrap token. */
    byte[] wrap(byte[] plain) throws IOException;

    /**
     * Unseals a wrap token back to plaintext.
     *
     * @throws IOException if the token cannot be unwrapped
     */
    byte[] unwrap(byte[] wrapToken) throws IOException;

    /** The name the peer authenticated as. */
    String peerName();

    /**
     * Redeclared without throws, so callers need not handle a checked exception when closing.
     */
    @Override
    void close();

    /**
     * Factory for sessions.
     */
    interface Factory {

        /** A new initiator ({@code INIT}/{@code CONTINUE_INIT} client side). */
        GssSession newInitiator() throws IOException;

        /** A new acceptor ({@code INIT}/{@code CONTINUE_INIT} server side). */
        GssSession newAcceptor() throws IOException;

        /** Releases any provider-level resources; sessions have their own {@link GssSession#close()}. */
        default void close() {
        }
    }
}
