package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * A WRITE response: StructureSize (17), a 16-bit Reserved, 32-bit Count, 32-bit Remaining, then the
 * 16-bit WriteChannelInfoOffset and WriteChannelInfoLength.
 */
public final class Smb2WriteResponse extends Smb2Response
{
    /**
     * 16 fixed bytes plus the one Buffer byte that encodeBody writes.
     */
    public static final int STRUCTURE_SIZE = 17;

    /** Bytes actually written. */
    public long count;

    /** The Remaining field. */
    public long remaining;

    public int writeChannelInfoOffset;

    public int writeChannelInfoLength;

    public Smb2WriteResponse()
    {
        // The argument is passed to the Smb2Response constructor, whose meaning is defined there.
        super(9);
    }

    @Override
    public void decodeBody(Buf buf)
    {
        expectStructureSize(buf, STRUCTURE_SIZE, "WRITE response");

        buf.skip(2);                                // Reserved
        // Count and Remaining are unsigned 32-bit values, held in long so they never read as
        // negative.
        count = buf.readUInt();
        remaining = buf.readUInt();
        writeChannelInfoOffset = buf.readUShort();
        writeChannelInfoLength = buf.readUShort();
    }

    @Override
    public void encodeBody(Buf buf)
    {
        buf.writeShort(STRUCTURE_SIZE);
        buf.writeShort(0);                          // Reserved
        // Only the low 32 bits of count and remaining are written.
        buf.writeUInt(count);
        buf.writeUInt(remaining);
        buf.writeShort(writeChannelInfoOffset);
        buf.writeShort(writeChannelInfoLength);
        // The one-byte Buffer that completes the 17-byte body.
        buf.writeByte(0);
    }

    //--- sizing --------------------------------------------------------------

    /** The header plus the 17-byte body; no payload. */
    @Override
    public int suggestedBufferSize()
    {
        // 64 + 17 = 81 bytes, with the one Buffer byte counted inside the 17.
        return 64 + 17;
    }

    //--- toString ------------------------------------------------------------

    @Override
    public String toString()
    {
        return "WRITE response[" + count + " bytes]";
    }
}
