package net.garnolia.client.smb2;

/**
 * Thrown when incoming SMB2 wire data is malformed (truncated message, bad structure size,
 * counts/offsets that point outside the PDU, and similar).
 *
 * <p>Decoders validate eagerly and fail fast with this exception instead of trusting
 * supplied offsets and lengths blindly.
 */
public class Smb2DecodeException extends RuntimeException {
    /**
     * Serializable via RuntimeException; a fixed id keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so decode failures propagate without throws clauses on every decoder.
     */
    public Smb2DecodeException(final String message) {
        super(message);
    }

    public Smb2DecodeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
