package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** Base class for the client-to-server SMB2 messages defined in MS-SMB2 2.2. */
public abstract class Smb2Request extends Smb2Message {

    protected Smb2Request(int command) {
        super(new Smb2Header(command));
    }

    /** Writes the request-specific body after the 64-byte header. */
    public abstract void encodeBody(Buf out);

    /** Reads the request-specific body. */
    public abstract void decodeBody(Buf in);

    /** The response object to decode the server's reply into. */
    public abstract Smb2Response createResponse();

    /** Credit charge this request consumes; one by default. */
    public int creditCharge() {
        return 1;
    }

    /**
     * Capacity to allocate for the encoded PDU. Requests that carry a payload add their payload
     * length to it.
     */
    public int suggestedBufferSize() {
        return 512;
    }

    /** Whether this request must be sent with the DFS-operation flag. */
    public boolean isDfsOperation() {
        return false;
    }

    /** Encodes header + body into a freshly-grown buffer. */
    public final Buf encode() {
        // The header is written first and the body follows it at position 64, which the body
        // offsets rely on. At least 128 bytes are allocated even when a subclass suggests less.
        Buf b = new Buf(Math.max(128, suggestedBufferSize()));
        header.encode(b);
        encodeBody(b);
        return b;
    }

    /** Credit charge for a payload of {@code len} bytes: one credit per started 64 KiB. */
    protected static int creditsFor(long len) {
        if (len <= 0) {
            return 1;
        }
        return (int) ((len - 1) / 65536L + 1);
    }
}
