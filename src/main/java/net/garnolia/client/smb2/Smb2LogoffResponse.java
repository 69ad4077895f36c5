/*
 * Builds and parses the four-byte LOGOFF response body, mirroring the request: StructureSize 4,
 * then a zero reserved word.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** [MS-SMB2] 2.2.8 Logoff Response. 4 bytes: {@code StructureSize(2)},{@code Reserved(2)}. */
public final class Smb2LogoffResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2LogoffResponse() {
        super(2);
    }

    @Override
    public void decodeBody(Buf buf) {
        // A size word other than 4 throws Smb2DecodeException before the reserved word is read.
        expectStructureSize(buf, STRUCTURE_SIZE, "LOGOFF response");
        buf.skip(2); // Reserved
    }

    @Override
    public void encodeBody(Buf buf) {
        buf.writeShort(STRUCTURE_SIZE);
        buf.writeShort(0); // Reserved
    }
}
