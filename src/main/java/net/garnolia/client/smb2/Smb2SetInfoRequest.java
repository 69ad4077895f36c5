/*
 * Builds and parses the SET_INFO request, which carries an info type and class, a 16-byte FileId
 * and a buffer of info bytes. encodeBody writes the 32-byte fixed part, patches BufferOffset to
 * where that part ends, then appends the buffer. decodeBody reads the fields back and copies the
 * buffer from the offset it names. creditCharge and suggestedBufferSize both scale with the buffer
 * length.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** MS-SMB2 2.2.39 SMB2 SET_INFO Request. */
public final class Smb2SetInfoRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 33;

    /**
     * Covers StructureSize through FileId, 2+1+1+4+2+2+4+16 bytes. STRUCTURE_SIZE is one more
     * because it counts the first buffer byte.
     */
    private static final int FIXED_SIZE = 32;
    private static final byte[] EMPTY = new byte[0];

    public int infoType = Smb2InfoClass.INFO_FILE;
    public int fileInfoClass;
    public int additionalInformation;
    public byte[] fileId;
    public byte[] buffer = EMPTY;

    public Smb2SetInfoRequest() {
        super(Smb2Command.SET_INFO);
    }

    /**
     * fileId is stored unchecked; a wrong length only fails later, in encodeBody.
     */
    public Smb2SetInfoRequest(byte[] fileId, int infoType, int fileInfoClass, byte[] buffer) {
        this();
        this.fileId = fileId;
        this.infoType = infoType;
        this.fileInfoClass = fileInfoClass;
        this.buffer = buffer;
    }

    @Override
    public void encodeBody(Buf b) {
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("SET_INFO: FileId must be 16 bytes");
        }
        byte[] data = buffer != null ? buffer : EMPTY;
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(infoType);
        b.writeByte(fileInfoClass);
        b.writeInt(data.length);
        int offAt = b.position();
        b.writeShort(0); // BufferOffset, back-patched
        b.writeShort(0); // Reserved
        b.writeInt(additionalInformation);
        b.writeBytes(fileId, 0, 16);
        // Back-patch the offset: the buffer follows the fixed part directly.
        b.writeShortAt(offAt, b.position());
        // With the 64-byte header written first, the offset patched above is 64 + FIXED_SIZE = 96.
        if (data.length == 0) {
            // An empty buffer still gets one zero pad byte.
            b.writeByte(0);
        } else {
            b.writeBytes(data, 0, data.length);
        }
    }

    /** Mirrors {@link #encodeBody}. */
    @Override
    public void decodeBody(Buf in) {
        expectStructureSize(in, STRUCTURE_SIZE, "SET_INFO request");
        infoType = in.readUByte();
        fileInfoClass = in.readUByte();
        long len = in.readUInt();
        int off = in.readUShort();
        in.skip(2); // Reserved
        additionalInformation = in.readInt();
        fileId = in.readRaw16();
        // len is an unsigned 32-bit value held in a long, so off + len is computed in long and
        // cannot wrap. A zero length takes the empty array without checking the offset; otherwise
        // an offset inside the header or a range past limit() is refused.
        if (len == 0) {
            buffer = EMPTY;
        } else if (off < Smb2Header.SIZE || off + len > in.limit()) {
            throw new Smb2DecodeException("SET_INFO request: buffer at " + off + " length " + len
                    + " runs past the " + in.limit() + "-byte PDU");
        } else {
            in.position(off);
            // The cast is exact because the check above keeps len no larger than limit().
            buffer = in.readBytes((int) len);
        }
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2SetInfoResponse();
    }

    @Override
    public int creditCharge() {
        // A 70,000-byte buffer costs (69,999 / 65,536) + 1 = 2 credits; an empty or null buffer
        // costs 1.
        long payload = buffer != null ? buffer.length : 0;
        return Smb2Request.creditsFor(payload);
    }

    @Override
    public int suggestedBufferSize() {
        // Header plus the fixed body, plus the buffer or its one pad byte.
        return (64 + FIXED_SIZE) + Math.max(1, buffer == null ? 0 : buffer.length);
    }

    @Override
    public String toString() {
        return "SET_INFO[type=" + infoType + " class=" + fileInfoClass + " len="
                + (buffer == null ? 0 : buffer.length) + "]";
    }
}
