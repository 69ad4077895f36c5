/*
 * Encodes and decodes the fixed 24-byte CLOSE request for an open handle given by a 16-byte
 * fileId. createResponse pairs it with Smb2CloseResponse, whose hasAttributes tests the same flag
 * bit this request can set.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 CLOSE request. Body is 24 bytes:
 *
 * <pre>
 *   StructureSize 2 (always 24)
 *   Flags         2 (bit 0 = SMB2_CLOSE_FLAG_POSTQUERY_ATTRIB)
 *   Reserved      4
 *   FileId        16
 * </pre>
 */
public final class Smb2CloseRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 24;
    public static final int FLAG_POSTQUERY_ATTRIB = 0x0001;

    /**
     * Either 0 or FLAG_POSTQUERY_ATTRIB when built through the constructors; decodeBody stores
     * whatever 16-bit value it reads.
     */
    public int   flags;
    public byte[] fileId;

    public Smb2CloseRequest() {
        super(Smb2Command.CLOSE);
    }

    public Smb2CloseRequest(byte[] fileId) {
        this();
        this.fileId = fileId;
    }

    public Smb2CloseRequest(byte[] fileId, boolean postQueryAttrib) {
        this(fileId);
        if (postQueryAttrib) {
            this.flags = FLAG_POSTQUERY_ATTRIB;
        }
    }

    @Override
    public void encodeBody(Buf body) {
        // The fileId must be set before encoding; a null or wrongly sized id throws before any
        // byte is written.
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("CLOSE: fileId must be 16 bytes");
        }
        body.writeShort(STRUCTURE_SIZE);
        body.writeShort(flags);
        // Reserved field, written as zero.
        body.writeInt(0);
        body.writeBytes(fileId, 0, 16);
    }

    @Override
    public void decodeBody(Buf body) {
        expectStructureSize(body, STRUCTURE_SIZE, "CLOSE request");
        this.flags = body.readUShort();
        body.skip(4); // Reserved
        // Reads exactly 16 bytes, matching the length encodeBody requires.
        this.fileId = body.readRaw16();
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2CloseResponse();
    }

    @Override
    public int suggestedBufferSize() {
        return 88;
    }
}
