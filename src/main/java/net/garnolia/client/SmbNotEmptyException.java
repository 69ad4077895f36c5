package net.garnolia.client;

/** A directory could not be deleted/overwritten because it still has children. */
public class SmbNotEmptyException extends SmbException {
    private static final long serialVersionUID = 1L;

    /**
     * The status is the SMB status code the server returned for the non-empty directory.
     */
    public SmbNotEmptyException(final int status, final String message) {
        super(status, message);
    }

    public SmbNotEmptyException(final String message) {
        super(message);
    }
}
