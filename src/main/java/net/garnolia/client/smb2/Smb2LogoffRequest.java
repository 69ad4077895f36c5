/*
 * Builds and parses the fixed four-byte LOGOFF request body: a StructureSize word of 4 and a zero
 * reserved word.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** [MS-SMB2] 2.2.7 Logoff Request. 4 bytes: {@code StructureSize(2)},{@code Reserved(2)}. */
public final class Smb2LogoffRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2LogoffRequest() {
        super(2);
    }

    @Override
    public void encodeBody(Buf buf) {
        buf.writeShort(STRUCTURE_SIZE);
        buf.writeShort(0); // Reserved
    }

    @Override
    public void decodeBody(Buf buf) {
        expectStructureSize(buf, STRUCTURE_SIZE, "LOGOFF request");
        buf.skip(2); // Reserved
    }

    @Override
    public Smb2Response createResponse() {
        // The reply to a LOGOFF request is decoded into this response type, which has the same
        // four-byte shape.
        return new Smb2LogoffResponse();
    }
}
