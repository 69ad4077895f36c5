package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * The {@code SMB2 ECHO} request (StructureSize 4, MS-SMB2 2.2.28) — a keepalive / liveness probe
 * with no parameters beyond the reserved word.
 */
public final class Smb2EchoRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2EchoRequest() {
        // 13 is the SMB2 ECHO command code.
        super(13);
    }

    @Override
    public void encodeBody(final Buf w) {
        w.writeShort(STRUCTURE_SIZE);
        // Reserved must be written to make the 4-byte body StructureSize promises.
        w.writeShort(0); // Reserved
    }

    @Override
    public void decodeBody(final Buf r) {
        expectStructureSize(r, STRUCTURE_SIZE, "ECHO request");
        r.skip(2); // Reserved
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2EchoResponse();
    }
}
