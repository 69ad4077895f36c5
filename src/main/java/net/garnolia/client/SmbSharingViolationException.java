package net.garnolia.client;

/**
 * An open was refused because of a sharing violation; see {@link SmbException}.
 */
public class SmbSharingViolationException extends SmbException {
    /**
     * Fixed version value for Java serialization of this exception.
     */
    private static final long serialVersionUID = 1L;

    public SmbSharingViolationException(int status, String message) {
        super(status, message);
    }

    public SmbSharingViolationException(String message) {
        super(message);
    }
}
