/*
 * Builds and parses the body of an SMB2 FLUSH request, which is StructureSize, two reserved fields
 * and a 16-byte file handle, and supplies a Smb2FlushResponse for the reply.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

public final class Smb2FlushRequest extends Smb2Request {
    public static final int STRUCTURE_SIZE = 24;
    public byte[] fileId;

    public Smb2FlushRequest() { super(7); } // FLUSH
    public Smb2FlushRequest(byte[] fileId) { this(); this.fileId = fileId; }

    @Override
    public void encodeBody(Buf b) {
        // Encoding stops here instead of writing a short or overlong handle, because the body must
        // stay exactly 2 + 2 + 4 + 16 = 24 bytes.
        if (fileId == null || fileId.length != 16) throw new IllegalStateException("FLUSH: fileId must be 16 bytes");
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved1
        b.writeInt(0);   // Reserved2
        b.writeBytes(fileId, 0, 16);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "FLUSH request");
        b.skip(2); // Reserved1
        b.skip(4); // Reserved2
        fileId = b.readRaw16();
    }

    @Override public Smb2Response createResponse() { return new Smb2FlushResponse(); }
    @Override public int suggestedBufferSize() { return 88; } // header + 24-byte body
}
