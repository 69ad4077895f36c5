package net.velledex.xdr;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One XDR buffer (RFC 4506) with a single cursor: big-endian, every item padded to 4 bytes.
 *
 * <p>Built with a capacity it is a growable writer whose {@link #limit()} is the bytes written;
 * built over a byte array it is a reader whose {@link #limit()} is the end of that data. Every
 * read checks the bytes left and every length or count against its limit, throwing
 * {@link XdrException} before anything is allocated.
 */
public final class Xdr {
    /** Cap of {@link #getBytes()}: the decoder's own bound for a variable opaque. */
    public static final int DEFAULT_MAX_BYTES = 64 * 1024 * 1024;

    private byte[] buf;
    private int position;
    private int limit;

    /** An empty writer that grows as needed. */
    public Xdr(int capacityHint) {
        // At least 16 bytes, so a hint of 0 still holds four ints before the first growth.
        this.buf = new byte[Math.max(capacityHint, 16)];
    }

    /** A reader over {@code data}, positioned at its start. */
    public Xdr(byte[] data) {
        // The array is used as it is, not copied, so changing it afterwards changes what is read.
        this.buf = data;
        this.limit = data.length;
    }

    /** Wire size of a variable opaque of {@code n} bytes: its length word plus the padded data. */
    public static int sizeOfOpaque(int n) {
        // E.g. sizeOfOpaque(5) is 4 + 8 = 12.
        return 4 + pad4(n);
    }

    private static int pad4(int n) {
        // Rounds up to a multiple of 4: 5 gives 8 and 8 stays 8.
        return (n + 3) & ~3;
    }

    // --- cursor -------------------------------------------------------------------

    public int position() {
        return position;
    }

    /** End of the data: the bytes written for a writer, the data length for a reader. */
    public int limit() {
        return limit;
    }

    public int remaining() {
        return limit - position;
    }

    public boolean isEmpty() {
        return remaining() == 0;
    }

    // --- write --------------------------------------------------------------------

    private void ensure(int n) {
        int need = position + n;
        if (need > buf.length) {
            // Doubling keeps the cost of many small writes linear, and need covers a single write
            // larger than the doubled size.
            buf = Arrays.copyOf(buf, Math.max(need, buf.length * 2));
        }
    }

    private void advanceWrite(int n) {
        position += n;
        // limit only moves forward, so it always marks the furthest byte written.
        if (position > limit) {
            limit = position;
        }
    }

    public void putInt(int v) {
        ensure(4);
        buf[position] = (byte) (v >>> 24);
        buf[position + 1] = (byte) (v >>> 16);
        buf[position + 2] = (byte) (v >>> 8);
        buf[position + 3] = (byte) v;
        advanceWrite(4);
    }

    /** An unsigned 32-bit value, 0 to 2^32-1. */
    public void putUnsigned(long v) {
        // The cast keeps the low 32 bits, so 4294967295 goes out as FF FF FF FF.
        putInt((int) v);
    }

    /** A hyper (64-bit). */
    public void putLong(long v) {
        putInt((int) (v >>> 32));
        putInt((int) v);
    }

    public void putBool(boolean v) {
        putInt(v ? 1 : 0);
    }

    /** A variable-length opaque: length, data, padding. */
    public void putBytes(byte[] b) {
        putInt(b.length);
        putFixed(b);
    }

    /** A fixed-length opaque: data and padding, no length. */
    public void putFixed(byte[] b) {
        putRaw(b, 0, b.length);
        // E.g. 5 bytes of data take 3 zero bytes of padding, and 8 bytes take none.
        int pad = pad4(b.length) - b.length;
        ensure(pad);
        Arrays.fill(buf, position, position + pad, (byte) 0);
        advanceWrite(pad);
    }

    /** Bytes as they are: no length, no padding. */
    public void putRaw(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buf, position, len);
        advanceWrite(len);
    }

    /** A string as a UTF-8 variable opaque. */
    public void putString(String s) {
        putBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A counted array of ints. */
    public void putIntArray(int[] a) {
        putInt(a.length);
        for (int v : a) {
            putInt(v);
        }
    }

    // --- read ---------------------------------------------------------------------

    private void need(int n, String what) throws XdrException {
        // Also rejects a negative n, such as a length that was cast from a large unsigned value.
        if (n < 0 || n > remaining()) {
            throw new XdrException(what + " needs " + n + " bytes, " + remaining() + " left at offset " + position);
        }
    }

    public int getInt() throws XdrException {
        need(4, "int");
        // Each byte is masked so that its sign does not spread into the higher bits.
        int v = (buf[position] & 0xFF) << 24
            | (buf[position + 1] & 0xFF) << 16
            | (buf[position + 2] & 0xFF) << 8
            | (buf[position + 3] & 0xFF);
        position += 4;
        return v;
    }

    /** An unsigned 32-bit value as a long, 0 to 2^32-1. */
    public long getUnsigned() throws XdrException {
        // E.g. the bytes FF FF FF FF give 4294967295, not -1.
        return getInt() & 0xFFFF_FFFFL;
    }

    public long getLong() throws XdrException {
        long hi = getInt();
        // The low word is masked, because a negative low half would otherwise set all 32 high
        // bits.
        return hi << 32 | (getInt() & 0xFFFF_FFFFL);
    }

    public boolean getBool() throws XdrException {
        return getInt() != 0;
    }

    /** A variable opaque bounded only by {@link #DEFAULT_MAX_BYTES}. */
    public byte[] getBytes() throws XdrException {
        return getBytes(DEFAULT_MAX_BYTES);
    }

    /** A variable opaque of at most {@code max} bytes; a longer declared length is rejected unread. */
    public byte[] getBytes(int max) throws XdrException {
        long n = getUnsigned();
        // n is a long, so a length word of FF FF FF FF is 4294967295 and is over any max, never a
        // negative number.
        if (n > max) {
            throw new XdrException("opaque of " + n + " bytes exceeds its limit of " + max);
        }
        return getFixed((int) n);
    }

    /** A fixed opaque of {@code n} bytes plus its padding. */
    public byte[] getFixed(int n) throws XdrException {
        // The padded size is checked before copying, so data that lacks its padding is rejected
        // whole.
        need(pad4(n), "opaque");
        byte[] b = getRaw(n);
        position += pad4(n) - n;
        return b;
    }

    /** {@code n} bytes as they are, no padding skipped. */
    public byte[] getRaw(int n) throws XdrException {
        need(n, "raw data");
        byte[] b = Arrays.copyOfRange(buf, position, position + n);
        position += n;
        return b;
    }

    /** A UTF-8 string of at most {@code maxBytes} encoded bytes. */
    public String getString(int maxBytes) throws XdrException {
        return new String(getBytes(maxBytes), StandardCharsets.UTF_8);
    }

    /** A counted array of ints. */
    public int[] getIntArray() throws XdrException {
        int n = countOf(4);
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = getInt();
        }
        return a;
    }

    /**
     * Reads an element count and rejects it when that many elements of at least
     * {@code minBytesPerElement} each cannot fit in the bytes left.
     */
    public int countOf(int minBytesPerElement) throws XdrException {
        long n = getUnsigned();
        // In long arithmetic (2^32-1) times 4 cannot overflow. A size of 0 is treated as 1, so
        // even a count of empty elements is bounded by the bytes left. E.g. a count of 1000 ints
        // with 100 bytes left is rejected.
        if (n * Math.max(minBytesPerElement, 1) > remaining()) {
            throw new XdrException("count " + n + " of elements of at least " + minBytesPerElement
                + " bytes exceeds the " + remaining() + " bytes left");
        }
        return (int) n;
    }

    // --- out ----------------------------------------------------------------------

    /** The data, from 0 to {@link #limit()}. */
    public byte[] toByteArray() {
        // Returns a copy, so later writes do not change the returned array.
        return Arrays.copyOf(buf, limit);
    }

    public byte[] toByteArray(int off, int len) {
        if (off < 0 || len < 0 || off + len > limit) {
            throw new IndexOutOfBoundsException("range " + off + "+" + len + " outside 0.." + limit);
        }
        return Arrays.copyOfRange(buf, off, off + len);
    }

    /** A new reader over the bytes from the cursor to the limit. */
    public Xdr sliceRemaining() {
        // The new reader owns a copy, starting at position 0 of that copy.
        return new Xdr(Arrays.copyOfRange(buf, position, limit));
    }
}
