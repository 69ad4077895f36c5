package net.velledex.client;

/**
 * A status reporting that the server no longer knows the session on which the request travelled.
 */
public class Nfs4SessionExpiredException extends Nfs4Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The status and operation are passed through unchanged to the base exception.
     */
    public Nfs4SessionExpiredException(int status, int operation, String message) {
        super(status, operation, message);
    }
}
