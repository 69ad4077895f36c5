package net.garnolia.client;

/** A request timed out; see {@link SmbException}. */
public class SmbTimeoutException extends SmbException {
    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message, with no status code.
     */
    public SmbTimeoutException(String message) {
        super(message);
    }
}
