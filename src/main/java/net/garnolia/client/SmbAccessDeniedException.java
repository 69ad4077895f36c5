package net.garnolia.client;

/** The server refused the operation for lack of rights. */
public class SmbAccessDeniedException extends SmbException {
    /**
     * A fixed value keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The status is the SMB status code the server returned for the refused operation.
     */
    public SmbAccessDeniedException(final int status, final String message) {
        super(status, message);
    }
}
