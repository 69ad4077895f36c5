package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * The {@code SMB2 ECHO} response (StructureSize 4, MS-SMB2 2.2.29). Carries no information
 * beyond its status — the reserved word is skipped on decode and written as zeros when encoding.
 */
public final class Smb2EchoResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2EchoResponse() {
        // 13 is the SMB2 ECHO command code, matching the request.
        super(13);
    }

    @Override
    public void decodeBody(final Buf r) {
        expectStructureSize(r, STRUCTURE_SIZE, "ECHO response");
        // Skipped without checking, so a nonzero reserved word is accepted.
        r.skip(2); // Reserved
    }

    /** Encodes the response body (mirror of {@link #decodeBody}). */
    @Override
    public void encodeBody(final Buf w) {
        w.writeShort(STRUCTURE_SIZE);
        w.writeShort(0); // Reserved
    }
}
