package net.garnolia.client;

/** A server response that does not follow the protocol, such as an impossible acknowledged
 *  length. */
public class SmbProtocolException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbProtocolException(String message) {
        super(message);
    }

    public SmbProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * This carries a status code along with the message for responses that have one.
     */
    public SmbProtocolException(int status, String message) {
        super(status, message);
    }
}
