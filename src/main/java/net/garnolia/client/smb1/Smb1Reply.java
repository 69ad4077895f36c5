package net.garnolia.client.smb1;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.util.Buf;

/**
 * One parsed response: the fixed 32-byte SMB1 header, then the command's WordCount words, then the
 * ByteCount data block, all bounds-checked as they are read. Parameter words are read through
 * {@link #word}, {@link #dword}, {@link #qword} and {@link #wordByte}; the data block through
 * {@link #bytes()}, the bounds-checked frame reads and {@link #readString}.
 *
 * <p>Note that the 32-bit reads return {@code long} because Java has no unsigned {@code int}; a
 * 32-bit unsigned value can exceed {@code Integer.MAX_VALUE}.
 */
public final class Smb1Reply {

    /** The full frame, header included, exactly as it came off the wire. */
    public final byte[] raw;
    public final int command;
    /** Always an NT status: a DOS class/code pair is converted while parsing. */
    public final int status;
    public final int flags;
    public final int flags2;
    public final int tid;
    public final int pid;
    public final int uid;
    public final int mid;
    public final int wordCount;
    /** Offset of the first parameter word. */
    public final int wordsOffset;
    public final int byteCount;
    /** Offset of the first data byte. */
    public final int bytesOffset;

    private Smb1Reply(final byte[] in) {
        raw = in;
        // 33 is the 32-byte header plus the WordCount byte at offset 32, the least a frame can
        // hold before any word is read.
        if (in.length < 33)
            throw new Smb1Exception("a " + in.length + "-byte frame is too short for an SMB1 header");
        final Buf b = new Buf(in);

        // 0xFF 'S' 'M' 'B', read as a little-endian int
        if (b.readIntAt(0) != 0x424D53FF)
            throw new Smb1Exception(String.format("not an SMB1 message: %02X %02X %02X %02X",
                in[0] & 0xff, in[1] & 0xff, in[2] & 0xff, in[3] & 0xff));

        command = b.readUByteAt(4);
        flags = b.readUByteAt(9);
        flags2 = b.readUShortAt(10);

        // Flags2 bit 0x4000 means the status is an NT status already; otherwise it is a DOS
        // class/code pair and has to be converted. One decoder, so no caller has to care.
        status = (flags2 & 0x4000) != 0
            ? b.readIntAt(5)
            : Smb1Status.fromDos(b.readUByteAt(5),
                                 b.readUShortAt(7));

        // PID is split: the high 16 bits sit at offset 12 and the low 16 bits at offset 26. For
        // example, high 0x0001 and low 0x2345 give pid 0x00012345.
        pid = (b.readUShortAt(12) << 16)
            | b.readUShortAt(26);
        tid = b.readUShortAt(24);
        uid = b.readUShortAt(28);
        mid = b.readUShortAt(30);

        wordCount = b.readUByteAt(32);
        wordsOffset = 33;

        // ByteCount follows the words directly. For example, WordCount 3 puts ByteCount at 39..40
        // and the data block at 41.
        final int byteCountOffset = wordsOffset + 2 * wordCount;
        if (byteCountOffset + 2 > in.length) {
            // Some replies end exactly at the words, but a frame that claims words the wire does not
            // carry is a decoding problem to see, not to paper over.
            if (byteCountOffset > in.length)
                throw new Smb1Exception("WordCount " + wordCount + " runs past the " + in.length + "-byte message");
            // The frame stops at the words, or one byte past them, so there is no ByteCount field.
            // bytes() then returns an empty array and bytesOffset equals raw.length.
            byteCount = 0;
            bytesOffset = in.length;
        } else {
            final int declaredByteCount = b.readUShortAt(byteCountOffset);
            bytesOffset = byteCountOffset + 2;
            // Clamp once, at parse time: ByteCount is attacker-controlled, and the frame can hold
            // fewer than it claims. Everything downstream trusts byteCount.
            byteCount = Math.min(declaredByteCount, in.length - bytesOffset);
        }
    }

    /**
     * Parse a complete SMB1 message, header included. The returned object keeps {@code frame}
     * as {@link #raw} without copying it.
     */
    public static Smb1Reply parse(final byte[] frame) {
        return new Smb1Reply(frame);
    }

    /** {@code true} for a server-to-client message (Flags bit 0x80). */
    public boolean isReply() { return (flags & 0x80) != 0; }

    public boolean isSigned() { return (flags2 & 0x0004) != 0; }

    public boolean isUnicode() { return (flags2 & 0x8000) != 0; }

    /* ------------------------------------------------------------------ status */

    /** {@code true} when the server answered with status 0. */
    public boolean succeeded() { return status == 0; }

    /* ------------------------------------------------------------------ parameter words */

    /** Parameter word {@code index} as an unsigned 16-bit value. */
    public int word(final int index) {
        checkWords(index, 1);
        // checkWords keeps the index inside WordCount, and readUShort also checks against the real
        // frame length.
        return readUShort(wordsOffset + 2 * index);
    }

    /** Parameter words {@code index}..{@code index+1} as an unsigned 32-bit value, little-endian. */
    public long dword(final int index) {
        checkWords(index, 2);
        return readUInt(wordsOffset + 2 * index);
    }

    /** Parameter words {@code index}..{@code index+3} as a 64-bit value, little-endian. */
    public long qword(final int index) {
        checkWords(index, 4);
        return readLong(wordsOffset + 2 * index);
    }

    /** The parameter area's raw bytes, {@code byteIndex} counted from the first word's low byte. */
    public int wordByte(final int byteIndex) {
        if (byteIndex < 0 || byteIndex >= 2 * wordCount)
            throw new Smb1Exception("parameter byte " + byteIndex + " is beyond WordCount " + wordCount);
        // WordCount was already checked against the frame in the constructor, so this offset is
        // inside raw.
        return raw[wordsOffset + byteIndex] & 0xff;
    }

    private void checkWords(final int index, final int count) {
        if (index < 0 || index + count > wordCount)
            throw new Smb1Exception("command 0x" + Integer.toHexString(command) + ": word " + index
                + "+" + count + " is beyond WordCount " + wordCount);
    }

    /* ------------------------------------------------------------------ bounds-checked frame reads */

    /** Bounds-checked unsigned byte at absolute offset {@code offset}. */
    public int readUByte(final int offset) {
        check(offset, 1);
        return raw[offset] & 0xff;
    }

    /** Bounds-checked little-endian unsigned short at absolute offset {@code offset}. */
    public int readUShort(final int offset) {
        check(offset, 2);
        return (raw[offset] & 0xff) | ((raw[offset + 1] & 0xff) << 8);
    }

    /** Bounds-checked little-endian unsigned int at absolute offset {@code offset}. */
    public long readUInt(final int offset) {
        check(offset, 4);
        return  ((long) raw[offset] & 0xff)
            | (((long) raw[offset + 1] & 0xff) << 8)
            | (((long) raw[offset + 2] & 0xff) << 16)
            | (((long) raw[offset + 3] & 0xff) << 24);
    }

    /** Bounds-checked little-endian 64-bit value at absolute offset {@code offset}. */
    public long readLong(final int offset) {
        check(offset, 8);
        // readUInt never returns a negative value, so OR-ing in the shifted high half cannot
        // sign-extend into the low half.
        return readUInt(offset) | (readUInt(offset + 4) << 32);
    }

    /** Bounds-checked {@code len} bytes at absolute offset {@code offset}, as a fresh copy. */
    public byte[] slice(final int offset, final int len) {
        check(offset, len);
        final byte[] out = new byte[len];
        System.arraycopy(raw, offset, out, 0, len);
        return out;
    }

    /** The ByteCount data block, as a fresh copy. */
    public byte[] bytes() { return slice(bytesOffset, byteCount); }

    /* ------------------------------------------------------------------ strings */

    /**
     * A NUL-terminated string from the frame. {@code absoluteOffset} is where it starts;
     * {@code exclusiveEnd} bounds the scan for a terminator. Unicode strings are 2-aligned to the
     * head of the SMB message, so an odd offset is moved up by one. When {@code endOut} is given,
     * its first element receives the offset just past the terminator.
     */
    public String readString(final int absoluteOffset, final int exclusiveEnd, final int[] endOut) {
        // The scan limit is clamped to the array, so a caller's exclusiveEnd past the frame cannot
        // index beyond raw.
        final int end = Math.min(exclusiveEnd, raw.length);
        final String out;
        if (isUnicode()) {
            // Offsets here are absolute in raw, and raw starts at the SMB header. Alignment is
            // therefore taken relative to the message head.
            final int start = (absoluteOffset & 1) != 0 ? absoluteOffset + 1 : absoluteOffset;
            int i = start;
            // The scan steps two bytes at a time from an even start, so only an aligned 00 00 pair
            // counts as the terminator. Without one, it stops at end-1 or end.
            while (i + 1 < end && !(raw[i] == 0 && raw[i + 1] == 0))
                i += 2;
            // With no terminator and an odd number of bytes left, the last lone byte is dropped.
            // For example, 5 bytes leave i at start+4, giving 2 chars. A start at or past end
            // yields "".
            final int safe = Math.max(0, Math.min(i, end) - start);
            out = new String(raw, start, safe, StandardCharsets.UTF_16LE);
            // This points just past the 2-byte terminator, or at end when none was found.
            if (endOut != null) endOut[0] = Math.min(end, i + 2);
        } else {
            int i = absoluteOffset;
            while (i < end && raw[i] != 0)
                i++;
            out = new String(raw, absoluteOffset, Math.max(0, i - absoluteOffset), StandardCharsets.ISO_8859_1);
            // This points just past the NUL, or at end when the string ran to the limit.
            if (endOut != null) endOut[0] = Math.min(end, i + 1);
        }
        return out;
    }

    private void check(final int offset, final int len) {
        // The long cast keeps offset + len from wrapping negative when both are large ints.
        if (offset < 0 || len < 0 || (long) offset + len > raw.length)
            throw new Smb1Exception("command 0x" + Integer.toHexString(command) + ": " + len
                + " bytes at offset " + offset + " run past the " + raw.length + "-byte message");
    }

    @Override
    public String toString() {
        return String.format("SMB1[cmd=0x%02X status=%s mid=%d tid=%d uid=%d words=%d bytes=%d]",
            command, NtStatus.name(status), mid, tid, uid, wordCount, byteCount);
    }
}
