package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] 2.2.27 SMB2 LOCK Response: the fixed 4-byte structure, a
 * {@code StructureSize} word and a reserved word.
 */
public final class Smb2LockResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2LockResponse() {
        // 10 is the LOCK command code, matching the request.
        super(10);
    }

    @Override
    public void decodeBody(Buf buf) {
        expectStructureSize(buf, STRUCTURE_SIZE, "LOCK response");
        buf.skip(2); // Reserved
    }

    @Override
    public void encodeBody(Buf buf) {
        buf.writeShort(STRUCTURE_SIZE);
        buf.writeShort(0);
    }

    @Override
    public int suggestedBufferSize() {
        // 68 is the 64-byte header plus the 4-byte body.
        return 68;
    }
}
