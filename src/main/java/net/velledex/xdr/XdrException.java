package net.velledex.xdr;

import java.io.IOException;

/**
 * Malformed or truncated XDR data: a read past the end, or a length or count over its limit.
 * An {@link IOException}, so it travels through the I/O paths that decode replies and calls.
 */
public class XdrException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * The message says what was being read, how many bytes it needed and where.
     */
    public XdrException(String message) {
        super(message);
    }
}
