package net.garnolia.client.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.smb2.Smb2DecodeException;

/**
 * A little-endian cursor over a byte array, used both to build and to parse PDUs.
 *
 * <p>A buffer made with a capacity is for writing: it starts empty and grows as bytes are written,
 * and its {@link #limit()} is the end of what has been written so far. A buffer made over an array
 * is for reading: its limit is the length of the data, and position 0 is the first byte of the
 * range it was made over, so offsets read from a PDU stay relative to that PDU.
 *
 * <p>Reading past the limit throws {@link Smb2DecodeException}; writing past the end of the backing
 * array grows it.
 */
public final class Buf {

    private byte[] array;
    /** Where position 0 lies in {@link #array}. */
    private int offset;
    private int position;
    /** End of the data: the length of a read view, the high-water mark of a write buffer. */
    private int limit;
    /** True for a buffer made to be written; a read view refuses a position past its data. */
    private final boolean writable;

    /** An empty buffer for writing. */
    public Buf() {
        this(64);
    }

    /** An empty buffer for writing, with room for {@code capacity} bytes before it grows. */
    public Buf(int capacity) {
        // A negative capacity is treated as zero; ensure() grows the array on the first write.
        this.array = new byte[Math.max(capacity, 0)];
        this.writable = true;
    }

    /** A buffer for reading the whole of {@code data}. */
    public Buf(byte[] data) {
        this(data, 0, data.length);
    }

    /** A buffer for reading {@code len} bytes of {@code data} from {@code off}, which is position 0. */
    public Buf(byte[] data, int off, int len) {
        // Rejects a range that does not lie inside data; check() then keeps every read within it.
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IllegalArgumentException("range " + off + "+" + len + " outside a " + data.length
                    + "-byte array");
        }
        this.array = data;
        this.offset = off;
        this.limit = len;
        this.writable = false;
    }

    // ------------------------------------------------------------------------------------ state

    public int position() {
        return position;
    }

    /** Moves the cursor; moving it past the data of a buffer being written extends the data with zeros. */
    public Buf position(int newPosition) {
        // A read view may stand exactly at its limit, with nothing left, but not past it.
        if (newPosition < 0 || (newPosition > limit && !writable)) {
            throw new Smb2DecodeException("position " + newPosition + " is outside the " + limit + " bytes of data");
        }
        if (newPosition > limit) {
            ensure(newPosition);
            // Needed because clear() keeps old bytes in the array; without the fill they would
            // reappear as data.
            Arrays.fill(array, offset + limit, offset + newPosition, (byte) 0);
            limit = newPosition;
        }
        position = newPosition;
        return this;
    }

    public int limit() {
        return limit;
    }

    /** The number of data bytes, the same as {@link #limit()}. */
    public int size() {
        return limit;
    }

    public int remaining() {
        return limit - position;
    }

    public boolean hasRemaining() {
        return position < limit;
    }

    /** Empties the buffer for writing anew. */
    public Buf clear() {
        // The backing array and its contents are kept, and later writes overwrite them.
        position = 0;
        limit = 0;
        return this;
    }

    /** Skips {@code n} bytes; on a buffer being written the skipped bytes are zeros. */
    public Buf skip(int n) {
        if (n < 0) {
            throw new Smb2DecodeException("cannot skip " + n + " bytes");
        }
        return position(position + n);
    }

    /**
     * Moves the cursor to the next multiple of {@code alignment}: padding within the data is skipped,
     * past the data a buffer being written is padded with zeros (a read view needs none after its
     * last byte).
     */
    public Buf align(int alignment) {
        // From position 5 with alignment 8 the pad is 3; from position 8 it is 0.
        int pad = (alignment - position % alignment) % alignment;
        if (position + pad <= limit) {
            return skip(pad);
        }
        if (!writable) {
            // A read view whose boundary lies past its data stops at the limit instead of
            // throwing, since trailing padding may be absent.
            position = Math.max(position, limit);
            return this;
        }
        return writeZero(pad);
    }

    /** The backing array; position 0 is at index {@code offset} of the range the buffer was made over. */
    public byte[] array() {
        // Not a copy: for a read view this is the caller's array, with position 0 at the offset
        // the view was made with.
        return array;
    }

    /** A copy of the data, from position 0 to the limit. */
    public byte[] toBytes() {
        return toBytes(0, limit);
    }

    /** A copy of the data between the two positions. */
    public byte[] toBytes(int from, int to) {
        if (from < 0 || to < from || to > limit) {
            throw new Smb2DecodeException("range " + from + ".." + to + " outside " + limit + " bytes");
        }
        // Always a copy, so later writes to the buffer do not change the result.
        return Arrays.copyOfRange(array, offset + from, offset + to);
    }

    // ------------------------------------------------------------------------------------ reads

    public int readUByte() {
        check(position, 1);
        return array[offset + position++] & 0xFF;
    }

    public int readUShort() {
        int v = readUShortAt(position);
        position += 2;
        return v;
    }

    public int readInt() {
        int v = readIntAt(position);
        position += 4;
        return v;
    }

    public long readUInt() {
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() {
        long v = readLongAt(position);
        position += 8;
        return v;
    }

    public byte[] readBytes(int n) {
        if (n < 0) {
            throw new Smb2DecodeException("cannot read " + n + " bytes");
        }
        // Checked before copying, so a length from a PDU that runs past the data raises a decode
        // error rather than an array exception.
        check(position, n);
        byte[] out = Arrays.copyOfRange(array, offset + position, offset + position + n);
        position += n;
        return out;
    }

    /** Sixteen raw bytes, as a FileId or a GUID. */
    public byte[] readRaw16() {
        return readBytes(16);
    }

    /** UTF-16LE text of {@code byteLength} bytes. */
    public String readUnicode(int byteLength) {
        return new String(readBytes(byteLength), StandardCharsets.UTF_16LE);
    }

    /** UTF-16LE text up to a two-byte NUL, which is consumed. */
    public String readUnicodeZ() {
        int end = position;
        while (true) {
            // A string with no terminator runs into check() and throws.
            check(end, 2);
            if (array[offset + end] == 0 && array[offset + end + 1] == 0) {
                break;
            }
            end += 2;
        }
        String s = readUnicode(end - position);
        // The NUL was checked above, so stepping past it cannot pass the limit.
        position += 2;
        return s;
    }

    /** A FILETIME, converted to epoch milliseconds (0 stays 0). */
    public long readFileTime() {
        return FileTimes.toEpochMillis(readLong());
    }

    public int readUByteAt(int at) {
        check(at, 1);
        return array[offset + at] & 0xFF;
    }

    public int readUShortAt(int at) {
        check(at, 2);
        int i = offset + at;
        return (array[i] & 0xFF) | (array[i + 1] & 0xFF) << 8;
    }

    public int readIntAt(int at) {
        check(at, 4);
        int i = offset + at;
        return (array[i] & 0xFF) | (array[i + 1] & 0xFF) << 8 | (array[i + 2] & 0xFF) << 16
                | (array[i + 3] & 0xFF) << 24;
    }

    public long readUIntAt(int at) {
        return readIntAt(at) & 0xFFFFFFFFL;
    }

    public long readLongAt(int at) {
        // The low word is masked against sign extension: low 0xFFFFFFFF with high 0 gives
        // 4294967295, not -1.
        return (readIntAt(at) & 0xFFFFFFFFL) | (long) readIntAt(at + 4) << 32;
    }

    private void check(int at, int n) {
        if (at < 0 || at + n > limit) {
            throw new Smb2DecodeException("reading " + n + " byte(s) at " + at + " runs past the end of "
                    + limit + " bytes");
        }
    }

    // ----------------------------------------------------------------------------------- writes

    public Buf writeByte(int v) {
        ensure(position + 1);
        array[offset + position++] = (byte) v;
        // advanced() raises the limit only when a write ends past it, so overwriting inside the
        // data keeps the limit.
        return advanced();
    }

    public Buf writeShort(int v) {
        ensure(position + 2);
        putShort(position, v);
        position += 2;
        return advanced();
    }

    public Buf writeInt(int v) {
        ensure(position + 4);
        putInt(position, v);
        position += 4;
        return advanced();
    }

    public Buf writeUInt(long v) {
        // Only the low 32 bits are written; values from 0 to 4294967295 come back unchanged
        // through readUInt().
        return writeInt((int) v);
    }

    public Buf writeLong(long v) {
        writeInt((int) v);
        return writeInt((int) (v >>> 32));
    }

    public Buf writeBytes(byte[] b) {
        return writeBytes(b, 0, b.length);
    }

    public Buf writeBytes(byte[] b, int off, int len) {
        ensure(position + len);
        System.arraycopy(b, off, array, offset + position, len);
        position += len;
        return advanced();
    }

    public Buf writeZero(int n) {
        ensure(position + n);
        Arrays.fill(array, offset + position, offset + position + n, (byte) 0);
        position += n;
        return advanced();
    }

    /** UTF-16LE text without a terminator. */
    public Buf writeUnicode(String s) {
        return writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** UTF-16LE text followed by a two-byte NUL. */
    public Buf writeUnicodeZ(String s) {
        return writeUnicode(s).writeShort(0);
    }

    /** Epoch milliseconds written as a FILETIME (0 stays 0). */
    public Buf writeFileTime(long epochMillis) {
        return writeLong(FileTimes.toFileTime(epochMillis));
    }

    public Buf writeByteAt(int at, int v) {
        ensure(at + 1);
        array[offset + at] = (byte) v;
        // Writes at a position grow the array but leave position and limit alone, so bytes written
        // past the limit are not in toBytes().
        return this;
    }

    public Buf writeShortAt(int at, int v) {
        ensure(at + 2);
        putShort(at, v);
        return this;
    }

    public Buf writeIntAt(int at, int v) {
        ensure(at + 4);
        putInt(at, v);
        return this;
    }

    private void putShort(int at, int v) {
        int i = offset + at;
        array[i] = (byte) v;
        array[i + 1] = (byte) (v >>> 8);
    }

    private void putInt(int at, int v) {
        int i = offset + at;
        array[i] = (byte) v;
        array[i + 1] = (byte) (v >>> 8);
        array[i + 2] = (byte) (v >>> 16);
        array[i + 3] = (byte) (v >>> 24);
    }

    private Buf advanced() {
        if (position > limit) {
            limit = position;
        }
        return this;
    }

    /** Grows the backing array so positions up to {@code end} fit; the data moves to index 0. */
    private void ensure(int end) {
        if (offset + end <= array.length) {
            return;
        }
        // Growth at least doubles the live part, with a floor of 16, so a run of small writes
        // copies the data only a few times.
        byte[] bigger = new byte[Math.max(end, Math.max(16, (array.length - offset) * 2))];
        // Only the data up to the limit is copied; from here on the buffer owns a private array
        // and no longer writes into the caller's.
        System.arraycopy(array, offset, bigger, 0, Math.min(array.length - offset, limit));
        array = bigger;
        offset = 0;
    }

    @Override
    public String toString() {
        return "Buf[position=" + position + " limit=" + limit + "]";
    }
}
