package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * A WRITE request.
 *
 * Fixed body: the 49 StructureSize, a 16-bit DataOffset, a 32-bit Length, a 64-bit Offset within
 * the file, the 16-byte FileId, a 4-byte Channel (0 here), RemainingBytes (4),
 * WriteChannelInfoOffset and WriteChannelInfoLength (both 16-bit, 0 here), then 4-byte Flags. The
 * payload follows the 48 fixed bytes; a zero-length write carries a single zero byte instead.
 *
 * On decode the payload is referenced in place in the PDU buffer and range-checked against the PDU
 * end.
 */
public final class Smb2WriteRequest extends Smb2Request
{
    /**
     * StructureSize counts the 48 fixed bytes plus one Buffer byte, so 48 + 1 = 49 even when the
     * payload is longer.
     */
    public static final int STRUCTURE_SIZE = 0x31;

    public static final int FLAG_WRITE_THROUGH = 0x00000001;

    public static final int FLAG_WRITE_UNBUFFERED = 0x00000002;

    private static final byte[] EMPTY = new byte[0];

    // File offset to write at.
    public long offset;

    // The 16-byte opaque file id.
    public byte[] fileId;

    // The array holding the bytes to write.
    public byte[] data;

    // Offset of the payload within data.
    public int dataOffset;

    // Length of the payload.
    public int dataLength;

    // How many bytes the caller still intends to write after this one.
    public int remainingBytes;

    // The WRITE flags.
    public int flags;

    public Smb2WriteRequest()
    {
        // The argument is passed to the Smb2Request constructor, whose meaning is defined there.
        super(9);
    }

    // A whole-buffer write.
    public Smb2WriteRequest(byte[] fileId, long offset, byte[] data)
    {
        // A null array becomes a zero-length write, which encodes the single zero Buffer byte and
        // needs no array.
        this(fileId, offset, data, 0, data == null ? 0 : data.length);
    }

    // A write of a range of a larger buffer.
    public Smb2WriteRequest(byte[] fileId, long offset, byte[] data, int dataOffset, int dataLength)
    {
        this();

        this.fileId = fileId;
        this.offset = offset;
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    @Override
    public void encodeBody(Buf buf)
    {
        if (fileId == null || fileId.length != 16)
            throw new IllegalStateException("WRITE: fileId must be 16 bytes");

        // A negative dataOffset is not rejected here, and dataOffset + dataLength can overflow int
        // for very large values. The range is only checked when there is payload, so a zero-length
        // write may leave data null.
        if (dataLength < 0 || (dataLength > 0 && (data == null || dataOffset + dataLength > data.length)))
            throw new IllegalStateException("WRITE: payload range " + dataOffset + "+" + dataLength + " is outside the supplied array");

        buf.writeShort(STRUCTURE_SIZE);

        // DataOffset comes before fields whose sizes are fixed, but its value is taken from the
        // buffer position after they are written, so its slot is remembered and patched below.
        int dataOffsetAt = buf.position();
        buf.writeShort(0);          // DataOffset, patched once known
        buf.writeInt(dataLength);
        buf.writeLong(offset);
        buf.writeBytes(fileId, 0, 16);

        buf.writeInt(0);            // Channel
        buf.writeInt(remainingBytes);
        buf.writeShort(0);          // WriteChannelInfoOffset
        buf.writeShort(0);          // WriteChannelInfoLength
        buf.writeInt(flags);
        // The payload starts right after the 48 fixed bytes; a zero-length write still carries one
        // zero Buffer byte.

        buf.writeShortAt(dataOffsetAt, buf.position());

        // The one zero byte keeps the body at StructureSize's 49 bytes when nothing is written,
        // but Length stays 0.
        if (dataLength == 0)
            buf.writeByte(0);
        else
            buf.writeBytes(data, dataOffset, dataLength);
    }

    @Override
    public void decodeBody(Buf buf)
    {
        expectStructureSize(buf, STRUCTURE_SIZE, "WRITE request");

        // DataOffset and Length are read before the range check, which needs both of them together
        // with the buffer limit.
        int dataOffset = buf.readUShort();
        long length = buf.readUInt();
        offset = buf.readLong();
        fileId = buf.readRaw16();
        buf.skip(4);                // Channel
        remainingBytes = buf.readInt();
        buf.skip(2);                // WriteChannelInfoOffset
        buf.skip(2);                // WriteChannelInfoLength
        flags = buf.readInt();

        // Length is an unsigned 32-bit value, and anything above Integer.MAX_VALUE cannot be
        // stored in the int dataLength.
        if (length > Integer.MAX_VALUE)
            throw new Smb2DecodeException("WRITE request: Length " + length + " out of range");

        // A zero-length write ignores DataOffset completely, including its one Buffer byte, so no
        // range check is applied.
        if (length == 0)
        {
            this.data = EMPTY;
            this.dataOffset = 0;
            this.dataLength = 0;
            return;
        }

        // DataOffset counts from the start of the 64-byte header; the payload is referenced in place
        // rather than copied.
        if (dataOffset < 64 || dataOffset + length > buf.limit())
            throw new Smb2DecodeException("WRITE request: payload at " + dataOffset + "+" + length + " runs past the PDU end " + buf.limit());

        // data now aliases the PDU buffer, so later reuse of that buffer changes the payload.
        // payload() gives an independent copy.
        this.data = buf.array();
        this.dataOffset = dataOffset;
        this.dataLength = (int) length;
    }

    //--- accessors -----------------------------------------------------------

    /** The payload as a fresh array - copies the range, returns the shared empty array for a zero-length write. */
    public byte[] payload()
    {
        // Every zero-length request gets back the same shared array.
        if (dataLength == 0)
            return EMPTY;

        byte[] copy = new byte[dataLength];
        System.arraycopy(data, dataOffset, copy, 0, dataLength);

        return copy;
    }

    @Override
    public Smb2Response createResponse()
    {
        return new Smb2WriteResponse();
    }

    /** Credits charged for the write payload. */
    @Override
    public int creditCharge()
    {
        return creditsFor(dataLength);
    }

    /** The header, the 48 fixed bytes, and the payload (at least the one Buffer byte). */
    @Override
    public int suggestedBufferSize()
    {
        // For example, a 4096-byte write gives 64 + 48 + 4096 = 4208. An empty write still
        // reserves its one Buffer byte: 64 + 48 + 1 = 113.
        return 64 + 48 + Math.max(1, dataLength);
    }

    //--- toString ------------------------------------------------------------

    @Override
    public String toString()
    {
        return "WRITE[" + dataLength + " bytes @ " + offset + "]";
    }
}
