package net.garnolia.client.auth;

import java.io.Closeable;

import net.garnolia.client.SmbException;

/**
 * The client side of an SMB authentication exchange, driven token by token:
 *
 * <pre>
 * byte[] token = null;
 * while (!auth.isComplete()) {
 *     token = auth.nextToken(token); // first call takes null; later calls take the server's security buffer
 *     // if token != null: send it in a SESSION_SETUP
 * }
 * </pre>
 *
 * {@link Authenticators} picks the right authenticator for a session.
 */
public interface Authenticator extends Closeable {

    /** The mechanism name, eg {@code "Kerberos"} (for logging/diagnostics). */
    String mechanismName();

    /**
     * Produces the next token to send to the server. Pass {@code null} on the first call; pass the server's
     * security buffer from the previous response on later calls.
     *
     * @return the token to send, or {@code null} if there is nothing more to send
     * @throws SmbException if the exchange fails
     */
    byte[] nextToken(byte[] inputToken) throws SmbException;

    /** Whether the exchange has completed; only then is the session key valid. */
    boolean isComplete();

    /**
     * The session key used to derive the SMB signing/encryption keys.
     *
     * @throws IllegalStateException if the exchange has not produced a key yet
     */
    byte[] sessionKey();

    /**
     * The underlying full-length session key, which may be longer than {@link #sessionKey()}.
     *
     * @throws IllegalStateException if the exchange has not produced a key yet
     */
    byte[] fullSessionKey();

    /**
     * Redeclared with no throws clause, so closing an authenticator never throws a checked
     * IOException.
     */
    @Override
    void close();
}
