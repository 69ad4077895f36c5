package net.garnolia.client;

/**
 * Thrown when an SMB session is no longer usable, for example when an operation is attempted
 * after LOGOFF.
 */
public class SmbSessionExpiredException extends SmbException {

    private static final long serialVersionUID = 1L;

    /**
     * The status given is the code reported to the caller, such as the one set when a tree connect
     * is refused after logoff.
     */
    public SmbSessionExpiredException(int status, String message) {
        super(status, message);
    }

    public SmbSessionExpiredException(String message) {
        super(message);
    }
}
