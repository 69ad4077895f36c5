/*
 * Encodes and decodes the fixed 60-byte CLOSE response. It holds the flags, four FILETIME stamps,
 * two 64-bit sizes and the file attributes. Callers should check hasAttributes before trusting the
 * time, size and attribute fields.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 CLOSE response. Body is 60 bytes:
 *
 * <pre>
 *   StructureSize       2 (always 60)
 *   Flags               2
 *   Reserved            4
 *   CreationTime        8 (FILETIME)
 *   LastAccessTime      8
 *   LastWriteTime       8
 *   ChangeTime          8
 *   AllocationSize      8
 *   EndofFile           8
 *   FileAttributes      4
 * </pre>
 *
 * The time / size fields are only valid if {@code Flags bit 0}
 * (SMB2_CLOSE_FLAG_POSTQUERY_ATTRIB) is set.
 */
public final class Smb2CloseResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 60;

    /**
     * Tested by hasAttributes against the request's FLAG_POSTQUERY_ATTRIB bit.
     */
    public int  flags;
    /**
     * FILETIME values, read and written through the Buf FILETIME helpers in the same order as the
     * layout.
     */
    public long creationTime;
    public long lastAccessTime;
    public long lastWriteTime;
    public long changeTime;
    public long allocationSize;
    public long endOfFile;
    public int  fileAttributes;

    public Smb2CloseResponse() {
        super(Smb2Command.CLOSE);
    }

    @Override
    public void decodeBody(Buf body) {
        // The structure size is checked first, so a wrong value stops decoding before any field is
        // read.
        expectStructureSize(body, STRUCTURE_SIZE, "CLOSE response");
        this.flags           = body.readUShort();
        // Skipping the 4 reserved bytes keeps the time fields at their fixed offsets; without it
        // every later field would be shifted.
        body.skip(4); // Reserved
        this.creationTime    = body.readFileTime();
        this.lastAccessTime  = body.readFileTime();
        this.lastWriteTime   = body.readFileTime();
        this.changeTime      = body.readFileTime();
        // Sizes are read as signed longs with no range check.
        this.allocationSize  = body.readLong();
        this.endOfFile       = body.readLong();
        this.fileAttributes  = body.readInt();
    }

    @Override
    public void encodeBody(Buf body) {
        body.writeShort(STRUCTURE_SIZE);
        body.writeShort(flags);
        body.writeInt(0); // Reserved
        body.writeFileTime(creationTime);
        body.writeFileTime(lastAccessTime);
        body.writeFileTime(lastWriteTime);
        body.writeFileTime(changeTime);
        body.writeLong(allocationSize);
        body.writeLong(endOfFile);
        body.writeInt(fileAttributes);
    }

    @Override
    public int suggestedBufferSize() {
        return 124;
    }

    /**
     * True only when bit 0 of the response flags is set; otherwise the decoded times and sizes
     * carry no meaning.
     */
    public boolean hasAttributes() {
        return (flags & Smb2CloseRequest.FLAG_POSTQUERY_ATTRIB) != 0;
    }
}
