package net.garnolia.client;

/** The target of an operation did not exist. */
public class SmbNoSuchFileException extends SmbException {
    private static final long serialVersionUID = 1L;

    /**
     * The status is the SMB status code the server returned for the missing target.
     */
    public SmbNoSuchFileException(final int status, final String message) {
        super(status, message);
    }

    public SmbNoSuchFileException(final String message) {
        super(message);
    }
}
