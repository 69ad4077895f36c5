package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** Base class for server-to-client SMB2 messages defined in MS-SMB2 2.2. */
public abstract class Smb2Response extends Smb2Message {

    protected Smb2Response(int command) {
        super(new Smb2Header(command));
    }

    /** Reads the response-specific body (just after the 64-byte header). */
    public abstract void decodeBody(Buf in);

    /** Writes the response-specific body. */
    public abstract void encodeBody(Buf out);

    /** Capacity to allocate for the encoded PDU. */
    public int suggestedBufferSize() {
        return 512;
    }

    /** Encodes header + body into a freshly-grown buffer. */
    public final Buf encode() {
        // Allocates at least 128 bytes whatever a subclass suggests, and writes the header before
        // the body.
        Buf b = new Buf(Math.max(128, suggestedBufferSize()));
        header.encode(b);
        encodeBody(b);
        return b;
    }

    /**
     * Whether this response carries a decodable body for a failure {@code status} as well as for
     * {@link NtStatus#SUCCESS}. By default only a successful reply is decoded; responses that
     * carry useful data on certain errors override this.
     */
    public boolean decodesOnStatus(int status) {
        // The default decodes only on success, so an error reply's body is ignored.
        return false;
    }

    /** The raw NT status of this response. */
    public final int status() {
        return header.status;
    }

    /** True when the server reported {@link NtStatus#SUCCESS}. */
    public final boolean isSuccess() {
        return header.status == NtStatus.SUCCESS;
    }
}
