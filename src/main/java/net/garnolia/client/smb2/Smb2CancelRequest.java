package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 CANCEL request: a message with no response.
 *
 * <p>The body is just the fixed 4-byte StructureSize and Reserved.
 */
public final class Smb2CancelRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2CancelRequest() {
        super(Smb2Command.CANCEL);
    }

    /**
     * Callers must accept a null response for this request and not wait for a reply.
     */
    @Override public int creditCharge() { return 0; }           // CANCEL consumes no credits
    @Override public Smb2Response createResponse() { return null; } // no response is sent

    @Override
    public void encodeBody(Buf body) {
        body.writeShort(STRUCTURE_SIZE);
        body.writeShort(0); // Reserved
    }

    @Override
    public void decodeBody(Buf body) {
        // The StructureSize is checked before the Reserved field is skipped, so a wrong size fails
        // before any field is read.
        expectStructureSize(body, STRUCTURE_SIZE, "CANCEL request");
        body.skip(2); // Reserved
    }
}
