package net.garnolia.client;

/** Authentication failed: the logon was refused, or the exchange could not be completed. */
public class SmbAuthException extends SmbException {
    private static final long serialVersionUID = 1L;

    /**
     * The status is the SMB status code the server returned for the refused logon.
     */
    public SmbAuthException(final int status, final String message) {
        super(status, message);
    }

    /**
     * Used without a status, for failures not tied to a server status code.
     */
    public SmbAuthException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public SmbAuthException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
