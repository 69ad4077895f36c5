package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * MS-SMB2 2.2.20 SMB2 READ Response.
 *
 * <p>After {@link #decodeBody(Buf)} {@link #data()} returns the read bytes. The bytes live inside
 * {@link #pdu()} at {@link #payloadOffset()}; {@link #copyInto(byte[], int)} copies them straight
 * into a destination without the copy that {@link #data()} makes.
 */
public final class Smb2ReadResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 17;

    /** Shared empty array for zero-length reads. */
    private static final byte[] EMPTY = new byte[0];

    public int dataOffset;
    public int dataLength;
    public long dataRemaining;

    private byte[] pdu = EMPTY;
    private int payloadOffset;
    private byte[] cached;

    public Smb2ReadResponse() {
        super(Smb2Command.READ);
    }

    /**
     * Reads DataOffset, DataLength and DataRemaining, then points at the payload inside the PDU
     * array without copying it; a zero length leaves the shared empty array pinned.
     */
    @Override
    public void decodeBody(Buf buf) {
        expectStructureSize(buf, STRUCTURE_SIZE, "READ response");

        dataOffset = buf.readUByte();
        buf.skip(1);
        // DataLength is a ULONG on the wire; it is kept as a plain signed int.
        long rawLength = buf.readUInt();
        dataRemaining = buf.readUInt();
        buf.skip(4); // Reserved / Flags

        // DataLength is unsigned on the wire, so a value above 2^31-1 would turn negative as an
        // int; it is rejected here instead.
        if (rawLength > Integer.MAX_VALUE) {
            throw new Smb2DecodeException("READ response: DataLength " + rawLength + " out of range");
        }
        dataLength = (int) rawLength;

        // Drops any copy made for an earlier decode so that data() reflects this payload.
        cached = null;
        if (dataLength == 0) {
            pdu = EMPTY;
            payloadOffset = 0;
            return;
        }
        // Keep a reference to the PDU's backing array instead of copying the payload.
        if ((long) dataOffset + dataLength > buf.limit()) {
            throw new Smb2DecodeException("READ response: payload at " + dataOffset + "+" + dataLength
                    + " runs past the PDU end " + buf.limit());
        }
        // The response keeps the decoder's backing array, so that array must not be reused or
        // overwritten while data(), copyInto() or pdu() may still be called.
        pdu = buf.array();
        payloadOffset = dataOffset;
    }

    @Override
    public void encodeBody(Buf buf) {
        // Checks the range pinned by setData() or decode before any byte is written, so a bad
        // range leaves the buffer untouched.
        if (dataLength < 0 || (dataLength > 0 && (long) payloadOffset + dataLength > pdu.length)) {
            throw new IllegalStateException("READ response: payload range " + payloadOffset + "+"
                    + dataLength + " is outside the supplied array");
        }
        buf.writeShort(STRUCTURE_SIZE);
        // DataOffset is only known once the fixed body is written; this position is remembered so
        // it can be patched afterwards.
        int dataOffsetAt = buf.position();
        buf.writeByte(0);
        buf.writeByte(0); // Reserved
        buf.writeInt(dataLength);
        buf.writeUInt(dataRemaining);
        buf.writeInt(0); // Reserved2 / Flags
        // The payload goes right behind the fixed body, with no padding between.
        int payloadOff = buf.position();
        // DataOffset is a single byte, so the payload must begin within the first 255 bytes of the
        // PDU.
        if (payloadOff > 0xFF) {
            throw new IllegalStateException("READ response: DataOffset " + payloadOff
                    + " does not fit the one-byte field");
        }
        dataOffset = payloadOff;
        buf.writeByteAt(dataOffsetAt, dataOffset);
        if (dataLength == 0) {
            // A zero-length READ still carries one buffer byte.
            buf.writeByte(0);
        } else {
            buf.writeBytes(pdu, payloadOffset, dataLength);
        }
    }

    /** Pins the read bytes from the given PDU. */
    public void setData(byte[] bytes, int offset, int length) {
        if (bytes == null || offset < 0 || length < 0 || (long) offset + length > bytes.length) {
            throw new IllegalArgumentException(
                    "payload range " + offset + "+" + length + " is outside the supplied array");
        }
        pdu = bytes;
        payloadOffset = offset;
        dataLength = length;
        cached = null;
    }

    /** Pins a whole array; the range is the array itself. */
    public void setData(byte[] bytes) {
        setData(bytes, 0, bytes.length);
    }

    @Override
    public int suggestedBufferSize() {
        // The 80 bytes cover the header and the fixed body; Math.max keeps room for the one pad
        // byte a zero-length read writes.
        return 80 + Math.max(1, dataLength);
    }

    /** Copies the read bytes into {@code dst} with a single {@code arraycopy}. */
    public int copyInto(byte[] dst, int off) {
        if (dataLength > 0) {
            System.arraycopy(pdu, payloadOffset, dst, off, dataLength);
        }
        return dataLength;
    }

    /** {@link #copyInto(byte[], int)} with the server-reported length checked against the request. */
    public int copyInto(byte[] dst, int off, int maxLength) {
        // Stops a server that returns more than was asked for from overrunning a destination sized
        // to the request.
        if (dataLength > maxLength) {
            throw new Smb2DecodeException("READ response: DataLength " + dataLength
                    + " exceeds the " + maxLength + " bytes requested");
        }
        return copyInto(dst, off);
    }

    /** The read bytes, as a copy made on first access. */
    public byte[] data() {
        if (cached == null) {
            if (dataLength == 0) {
                cached = EMPTY;
            } else {
                cached = new byte[dataLength];
                System.arraycopy(pdu, payloadOffset, cached, 0, dataLength);
            }
        }
        return cached;
    }

    /** The PDU backing {@link #data()} in place. */
    public byte[] pdu() {
        return pdu;
    }

    public int payloadOffset() {
        return payloadOffset;
    }

    @Override
    public boolean decodesOnStatus(int status) {
        // STATUS_BUFFER_OVERFLOW: a truncated read still carries the bytes returned.
        return status == 0x80000005;
    }

    @Override
    public String toString() {
        return "READ response[" + dataLength + " bytes @ " + dataOffset
                + (dataRemaining != 0 ? " remaining=" + dataRemaining : "") + "]";
    }
}
