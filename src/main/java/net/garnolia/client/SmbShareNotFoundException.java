package net.garnolia.client;

/** No share with that name exists on the server; see {@link SmbException}. */
public class SmbShareNotFoundException extends SmbException {
    /**
     * Fixed version value for Java serialization of this exception.
     */
    private static final long serialVersionUID = 1L;

    public SmbShareNotFoundException(int status, String message) {
        super(status, message);
    }

    public SmbShareNotFoundException(String message) {
        super(message);
    }
}
