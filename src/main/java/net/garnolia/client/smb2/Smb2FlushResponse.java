/*
 * Reads and writes the SMB2 FLUSH reply, whose body holds only its StructureSize and two reserved
 * bytes.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

public final class Smb2FlushResponse extends Smb2Response {
    public static final int STRUCTURE_SIZE = 4;

    public Smb2FlushResponse() { super(7); } // FLUSH

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "FLUSH response");
        b.skip(2); // Reserved
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0);
    }

    @Override
    public int suggestedBufferSize() {
        // 64-byte header plus the 4-byte body gives 68.
        return 68; // FLUSH response is tiny
    }
}
