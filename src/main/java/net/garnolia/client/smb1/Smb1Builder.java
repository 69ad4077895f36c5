package net.garnolia.client.smb1;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.util.Buf;

/**
 * Builds one SMB1 message: the 32-byte header, a block of 16-bit parameter words,
 * then a ByteCount-prefixed data section of strings and raw bytes.
 *
 * <p>The builder exposes the underlying buffer and the current position so that
 * fields whose values are only known later, such as ANDX offsets, can be written
 * as placeholders and filled in with {@link #patchShort(int, int)}.</p>
 */
public final class Smb1Builder {

    private final Buf buf;
    /**
     * WordCount sits at offset 32, right after the fixed header, and is filled in only once the
     * parameter words are known.
     */
    private final int wordCountAt;
    private int byteCountAt = -1;

    public Smb1Builder(int command, int flags, int flags2, int tid, int pid, int uid, int mid) {
        buf = new Buf(256);
        buf.writeInt(Smb1.PROTOCOL_ID);
        buf.writeByte(command);
        buf.writeInt(0); // Status.
        buf.writeByte(flags);
        buf.writeShort(flags2);
        // The 32-bit pid is split: the high half goes here, the low half goes at offset 26.
        buf.writeShort((pid >>> 16) & 0xFFFF); // PIDHigh
        // Left zero so that signing can compute over the message and write the signature at
        // SIGNATURE_OFFSET afterwards.
        buf.writeZero(8); // SecurityFeatures / signature.
        buf.writeShort(0); // Reserved.
        buf.writeShort(tid);
        buf.writeShort(pid & 0xFFFF); // PIDLow
        buf.writeShort(uid);
        buf.writeShort(mid);
        wordCountAt = buf.position();
        buf.writeByte(0); // WordCount, patched in beginBytes.
    }

    /** The underlying buffer, for callers that write to it directly. */
    public Buf buf() {
        return buf;
    }

    public int position() {
        return buf.position();
    }

    /**
     * Ends the parameter block and starts the data section.
     * The parameters written before this must be a whole number of 16-bit words.
     */
    public Smb1Builder beginBytes() {
        // The 1 skips the WordCount byte; for example, 24 parameter bytes give a WordCount of 12.
        int paramBytes = buf.position() - wordCountAt - 1;
        if ((paramBytes & 1) != 0) {
            throw new IllegalStateException("parameter block is " + paramBytes + " bytes, not whole words");
        }
        buf.writeByteAt(wordCountAt, paramBytes / 2);
        byteCountAt = buf.position();
        buf.writeShort(0); // ByteCount, patched in finish.
        return this;
    }

    /**
     * Pads with one byte when needed so the next UTF-16 string starts at an even
     * offset from the start of the message.
     */
    public Smb1Builder alignUnicode() {
        // The parity is taken from the message start, so the header counts too; this matches the
        // SMB1 alignment rule for Unicode strings.
        if ((buf.position() & 1) != 0) {
            buf.writeByte(0);
        }
        return this;
    }

    public Smb1Builder align(int alignment) {
        buf.align(alignment);
        return this;
    }

    /** Aligns, then writes the string as NUL-terminated UTF-16LE (empty for {@code null}). */
    public Smb1Builder unicodeZ(String value) {
        alignUnicode();
        buf.writeUnicodeZ(value == null ? "" : value);
        return this;
    }

    /** Writes the string as NUL-terminated ASCII bytes. */
    public Smb1Builder asciiZ(String value) {
        buf.writeBytes(value.getBytes(StandardCharsets.US_ASCII));
        buf.writeByte(0);
        return this;
    }

    public Smb1Builder bytes(byte[] value) {
        if (value != null) {
            buf.writeBytes(value);
        }
        return this;
    }

    public Smb1Builder bytes(byte[] value, int offset, int length) {
        buf.writeBytes(value, offset, length);
        return this;
    }

    /** Goes back to fill in a length or an offset later. */
    public Smb1Builder patchShort(int offset, int value) {
        buf.writeShortAt(offset, value);
        return this;
    }

    public Smb1Builder patchInt(int offset, int value) {
        buf.writeIntAt(offset, value);
        return this;
    }

    /** Fills in the ByteCount from the data written after it and returns the message. */
    public byte[] finish() {
        if (byteCountAt < 0) {
            // A message with no data section still gets WordCount and a zero ByteCount.
            beginBytes();
        }
        // The 2 skips the ByteCount field itself.
        int dataLen = buf.position() - byteCountAt - 2;
        if (dataLen > 0xFFFF) {
            throw new IllegalStateException("data block of " + dataLen + " bytes exceeds the 16-bit ByteCount");
        }
        buf.writeShortAt(byteCountAt, dataLen);
        return buf.toBytes();
    }
}
