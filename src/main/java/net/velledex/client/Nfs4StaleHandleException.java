package net.velledex.client;

/**
 * A status reporting that the filehandle no longer names anything on the server. Retrying the same
 * handle cannot help; the path has to be looked up afresh.
 */
public class Nfs4StaleHandleException extends Nfs4Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries the status and the operation that received it; callers must look the path up again
     * instead of retrying.
     */
    public Nfs4StaleHandleException(int status, int operation, String message) {
        super(status, operation, message);
    }
}
