package net.velledex.client;

import java.io.IOException;

/**
 * Thrown when the server answers, but not in a way this client can use, such as a WRITE that
 * accepts no bytes or a write verifier that changed before the COMMIT.
 */
public class Nfs4ProtocolException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Used for replies the server sent that this client cannot act on.
     */
    public Nfs4ProtocolException(String message) {
        super(message);
    }

    public Nfs4ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
