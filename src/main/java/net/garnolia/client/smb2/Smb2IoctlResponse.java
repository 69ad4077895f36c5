package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * The body of an IOCTL/FSCTL response ([MS-SMB2] 2.2.32).
 *
 * <p>Both the input and the output buffers are echoed back, each
 * described as an (offset, length) pair measured from the start of the
 * SMB2 header.
 */
public final class Smb2IoctlResponse extends Smb2Response {

    /** StructureSize is always 49, even though the variable buffers
        follow. */
    private static final int STRUCTURE_SIZE = 49;

    /**
     * Shared zero-length array returned for every absent buffer, so decoding an empty buffer
     * allocates nothing.
     */
    private static final byte[] EMPTY = new byte[0];

    /** The function the server processed. */
    public int ctlCode;
    /** The handle the request ran against. */
    public byte[] fileId = new byte[16];
    /** Where the echoed input bytes render in the PDU. */
    public int inputOffset;
    /** Where the output buffer renders in the PDU. */
    public int outputOffset;
    /** Input the server echoed back (rarely used by a client). */
    public byte[] input = EMPTY;
    /** The payload the server returned. */
    public byte[] output = EMPTY;
    /** The response's Flags field. */
    public int flags;

    public Smb2IoctlResponse() {
        // 11 is the IOCTL command code passed to the base class.
        super(11);
    }

    @Override
    public boolean decodesOnStatus(int st) {
        // STATUS_BUFFER_OVERFLOW means some output was returned and
        // OutputCount says how much, so the body is still decoded.
        return st == 0x80000005;
    }

    @Override
    public void decodeBody(Buf buf) {
        expectStructureSize(buf, STRUCTURE_SIZE, "IOCTL response");
        // Skips the Reserved word that follows StructureSize.
        buf.skip(2);
        ctlCode = buf.readInt();
        fileId = buf.readRaw16();
        inputOffset = buf.readInt();
        // Counts are read unsigned into a long so a count above 2^31 stays positive and fails the
        // bounds check in extract instead of going negative.
        long inputCount = buf.readUInt();
        outputOffset = buf.readInt();
        long outputCount = buf.readUInt();
        flags = buf.readInt();
        // Skips Reserved2 so the reader sits after the 48 fixed bytes that follow StructureSize.
        buf.skip(4);
        // Each buffer is located by its own offset, so the order of these two reads does not
        // depend on where the server placed the buffers.
        input = extract(buf, inputOffset, inputCount, "input");
        output = extract(buf, outputOffset, outputCount, "output");
    }

    @Override
    public void encodeBody(Buf buf) {
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("IOCTL response: FileId must be 16 bytes");
        }
        int inCount = (input == null) ? 0 : input.length;
        int outCount = (output == null) ? 0 : output.length;
        buf.writeShort(STRUCTURE_SIZE);
        buf.writeShort(0);
        buf.writeInt(ctlCode);
        buf.writeBytes(fileId, 0, 16);
        // Offsets are only known once the fixed part is written, so their positions are remembered
        // and patched afterwards.
        int inputOffsetPos = buf.position();
        buf.writeInt(0); // input offset
        buf.writeInt(inCount); // input count
        int outputOffsetPos = buf.position();
        buf.writeInt(0); // output offset
        buf.writeInt(outCount); // output count
        buf.writeInt(flags);
        buf.writeInt(0); // reserved
        // Input starts right after the fixed part, and output follows directly after the input
        // with no padding.
        inputOffset = buf.position();
        buf.writeIntAt(inputOffsetPos, inputOffset);
        if (inCount > 0) {
            buf.writeBytes(input, 0, inCount);
        }
        outputOffset = buf.position();
        buf.writeIntAt(outputOffsetPos, outputOffset);
        if (outCount > 0) {
            buf.writeBytes(output, 0, outCount);
        }
        // StructureSize is 49 even with no buffers, so the body must be
        // at least 49 bytes; a single padding byte takes it there.
        if (inCount == 0 && outCount == 0) {
            buf.writeByte(0);
        }
    }

    @Override
    public int suggestedBufferSize() {
        // 112 leaves room for the 64-byte header and the fixed body, plus at least one byte for
        // the padding written when both buffers are empty.
        return 112
            + Math.max(1, (input == null ? 0 : input.length)
                + (output == null ? 0 : output.length));
    }

    private static byte[] extract(Buf buf, int offset, long length, String which) {
        if (length == 0) {
            return EMPTY;
        }
        // Offsets are measured from the start of the 64-byte header.
        if (offset < 64 || offset + length > buf.limit()) {
            throw new Smb2DecodeException("IOCTL response: " + which + " buffer at " + offset
                + " length " + length + " runs past the " + buf.limit() + "-byte PDU");
        }
        buf.position(offset);
        // The cast is safe because the check above bounds length by the int-sized PDU limit.
        return buf.readBytes((int) length);
    }

    @Override
    public String toString() {
        // Assumes output is non-null, which decodeBody and the field initialiser guarantee unless
        // a caller assigns null.
        return "IOCTL response[" + Smb2Ioctl.name(ctlCode) + " out=" + output.length + " bytes]";
    }
}
