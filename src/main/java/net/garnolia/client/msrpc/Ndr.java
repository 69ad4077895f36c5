package net.garnolia.client.msrpc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * A small NDR (Network Data Representation / MS-RPCE) marshalling cursor: the
 * little-endian, naturally aligned primitives, unique pointers, strings, and
 * conformant/conformant-varying arrays.
 *
 * <p>NDR aligns every primitive to its natural boundary <em>relative to the
 * start of the stub</em>, so alignment is computed from the buffer position
 * captured at construction, never from the buffer's absolute position.
 *
 * <p>The cursor either writes ({@code write…} accumulates into a
 * {@link Buf}) or reads ({@code read…} parses a received one).
 */
public final class Ndr {

    /** The first referent ID handed out by {@link #writeReferent()}; non-zero, so it is never {@code NULL}. */
    public static final int FIRST_REFERENT_ID = 0x00020000;

    /** Size of an NDR representation of a UUID. */
    public static final int UUID_SIZE = 16;

    private final Buf buf;

    /** The buffer position corresponding to stub offset 0, so alignment is stub-relative. */
    private final int base;
    private final boolean writing;
    private int nextReferentId = FIRST_REFERENT_ID;

    public Ndr(Buf buf, boolean writing) {
        this.buf = buf;
        // Capturing the start position here means a stub that begins partway into a buffer still
        // aligns relative to its own first byte.
        this.base = buf.position();
        this.writing = writing;
    }

    /** A write cursor over a fresh buffer. */
    public static Ndr writer() {
        return new Ndr(new Buf(256), true);
    }

    /** A read cursor over {@code stub}, alignment measured from its first byte. */
    public static Ndr reader(byte[] stub) {
        return new Ndr(new Buf(stub), false);
    }

    /** A read cursor over a stub that starts at {@code off} inside {@code whole}. */
    public static Ndr reader(byte[] whole, int off, int length) {
        return new Ndr(new Buf(whole, off, length), false);
    }

    /** The underlying buffer. */
    public Buf buf() {
        return buf;
    }

    /** The buffer position corresponding to stub offset 0. */
    public int base() {
        return base;
    }

    /** Bytes consumed or written since the cursor was created. */
    public int offset() {
        return buf.position() - base;
    }

    public boolean hasRemaining() {
        return buf.hasRemaining();
    }

    /** A writer's marshalled stub so far. */
    public byte[] toBytes() {
        return buf.toBytes();
    }

    /**
     * Align {@code offset()} to {@code boundary}: zero-fill on write, skip on read.
     */
    public Ndr align(int boundary) {
        // For example, with offset 6 and boundary 4, rem is 2, so 2 bytes are padded or skipped to
        // reach offset 8.
        int rem = offset() % boundary;
        if (rem == 0) {
            return this;
        }
        int pad = boundary - rem;
        if (writing) {
            // Padding is zero on write. On read, the padding bytes are skipped without being
            // checked.
            buf.writeZero(pad);
        } else {
            buf.skip(pad);
        }
        return this;
    }

    // ---- writing ----

    /** {@code small} — one byte, no alignment. */
    public Ndr writeSmall(int v) {
        // A one-byte value is never padded, so it can leave the next wider value unaligned. That
        // value's own align call handles the gap.
        buf.writeByte(v);
        return this;
    }

    /** {@code short} — two bytes, aligned to 2. */
    public Ndr writeShort(int v) {
        align(2);
        buf.writeShort(v);
        return this;
    }

    /** {@code long} — four bytes, aligned to 4. */
    public Ndr writeLong(long v) {
        align(4);
        buf.writeUInt(v);
        return this;
    }

    /** {@code hyper} — eight bytes, aligned to 8. */
    public Ndr writeHyper(long v) {
        align(8);
        buf.writeLong(v);
        return this;
    }

    /**
     * An {@code octet} array written fixed-length and bare: no conformance,
     * alignment, or count.
     */
    public Ndr writeOpaque(byte[] data) {
        // No alignment is applied; the caller must already be positioned where the NDR type
        // expects.
        buf.writeBytes(data);
        return this;
    }

    public int readSmall() {
        return buf.readUByte();
    }

    public int readShort() {
        align(2);
        return buf.readUShort();
    }

    public long readLong() {
        align(4);
        return buf.readUInt();
    }

    public long readHyper() {
        align(8);
        return buf.readLong();
    }

    /** A fixed-length {@code octet} array, bare — see {@link #writeOpaque(byte[])}. */
    public byte[] readOpaque(int n) {
        return buf.readBytes(n);
    }

    // ---- pointers (unique pointers only) ----

    /**
     * Emit a non-null unique pointer and return the referent ID assigned to it.
     *
     * <p>Referent IDs are handed out left to right, 4 apart, starting at
     * {@link #FIRST_REFERENT_ID}.
     */
    public long writeReferent() {
        // The counter is an int, so masking gives the unsigned 32-bit ID. It starts at 0x20000,
        // then 0x20004, and so on.
        long id = nextReferentId & 0xFFFFFFFFL;
        nextReferentId += 4;
        // writeLong aligns to 4 first, so a referent always lands on a 4-byte boundary.
        writeLong(id);
        return id;
    }

    /** Emit a null unique pointer. */
    public Ndr writeNullReferent() {
        return writeLong(0);
    }

    /** Emit {@code hasPointee ? writeReferent() : NULL}; reports whether a referent follows. */
    public boolean writeReferentIf(boolean hasPointee) {
        if (hasPointee) {
            writeReferent();
            return true;
        }
        writeNullReferent();
        return false;
    }

    /** Read a unique pointer's referent ID; {@code 0} means {@code NULL}. */
    public long readReferent() {
        return readLong();
    }

    // ---- strings ----

    /**
     * A NUL-terminated UTF-16LE string, written as a conformant-varying array
     * of {@code wchar_t}.
     *
     * @param value the string; {@code null} is written as the empty string
     */
    public Ndr writeString(String value) {
        String s = value == null ? "" : value;
        // The count is in UTF-16 code units, not code points: "ab" gives 3, and a surrogate pair
        // counts as 2.
        long charCount = s.length() + 1L; // include the NUL
        // Only the first header word needs this alignment; the other two follow contiguously and
        // stay aligned.
        align(4);
        buf.writeUInt(charCount); // max_count (size_is)
        buf.writeUInt(0);         // offset
        buf.writeUInt(charCount); // actual_count (length_is)
        // No padding is written after the characters. The next aligned write adds whatever padding
        // its own alignment needs.
        buf.writeUnicodeZ(s);
        return this;
    }

    /**
     * Read a string coded as a conformant-varying array of {@code wchar_t},
     * cut at the first NUL.
     *
     * <p>Counts are untrusted: the body is rejected before it is copied when
     * it would not fit in what remains of the stub.
     */
    public String readString() {
        align(4);
        long maxCount = buf.readUInt();
        long offset = buf.readUInt();
        long actualCount = buf.readUInt();
        // These are unsigned 32-bit values held in longs, so the sum cannot overflow.
        if (actualCount > maxCount || offset + actualCount > maxCount) {
            throw new IllegalStateException(
                    "bad NDR string counts: max=" + maxCount + " offset=" + offset + " actual=" + actualCount);
        }
        // Dividing the remaining bytes, rather than doubling the count, keeps the comparison free
        // of overflow. The check also bounds the int cast that follows.
        if (actualCount > (buf.remaining() / 2)) {
            throw new IllegalStateException(
                    "NDR string of " + actualCount + " chars exceeds the " + buf.remaining() + " bytes remaining");
        }
        byte[] raw = buf.readBytes((int) actualCount * 2);
        String s = new String(raw, StandardCharsets.UTF_16LE);
        // The string is cut at the first NUL, so the terminator, and anything after an embedded
        // NUL, is dropped.
        int nul = s.indexOf('\0');
        return nul < 0 ? s : s.substring(0, nul);
    }

    // ---- conformant / conformant-varying arrays ----

    /** Emit the conformance of an array: its {@code max_count}. */
    public Ndr writeConformantHeader(long maxCount) {
        return writeLong(maxCount);
    }

    /** Emit the variance of an array: {@code offset} and {@code actual_count}. */
    public Ndr writeVaryingHeader(long offset, long actualCount) {
        writeLong(offset);
        return writeLong(actualCount);
    }

    /** Read a conformant array's {@code max_count}. */
    public long readConformantHeader() {
        return readLong();
    }

    /** An element writer that splits an element's inline part from its deferred pointees. */
    public interface StructWriter<T> {
        /** Write the element's fixed-size part and emit referents (nothing after them). */
        void writeFixed(Ndr ndr, T element);

        /** Write the out-of-line data behind the referents, in order. */
        void writeDeferred(Ndr ndr, T element);
    }

    /** The reading twin of {@link StructWriter}. */
    public interface StructReader<T> {
        /** Read the fixed-size part and capture referents (reading nothing after them). */
        T readFixed(Ndr ndr);

        /** Read the out-of-line data behind the referents, in order. */
        void readDeferred(Ndr ndr, T element);
    }

    /**
     * Emit a conformant array of structures: {@code max_count}, then every
     * element's fixed part, then every element's pointees, as NDR defers
     * pointees until after the array body.
     */
    public <T> Ndr writeConformantArray(List<T> elements, StructWriter<T> writer) {
        writeConformantHeader(elements.size());
        // All fixed parts are written before any pointee, and the reader must use the same
        // two-pass order.
        for (T element : elements) {
            writer.writeFixed(this, element);
        }
        for (T element : elements) {
            writer.writeDeferred(this, element);
        }
        return this;
    }

    /**
     * Emit a conformant-varying array: {@code max_count}, an offset of 0 and
     * {@code actual_count} equal to the element count, then the element fixed
     * parts, then the pointees.
     */
    public <T> Ndr writeConformantVaryingArray(List<T> elements, StructWriter<T> writer) {
        writeConformantHeader(elements.size());
        // The offset is always 0 and actual_count equals max_count, so the whole array is
        // transmitted.
        writeVaryingHeader(0, elements.size());
        for (T element : elements) {
            writer.writeFixed(this, element);
        }
        for (T element : elements) {
            writer.writeDeferred(this, element);
        }
        return this;
    }

    /**
     * Read a conformant array. When {@code expectedCount} is non-negative, a
     * wire {@code max_count} that disagrees with it is rejected rather than
     * trusted.
     */
    public <T> List<T> readConformantArray(int expectedCount, StructReader<T> reader) {
        long maxCount = readConformantHeader();
        // A negative expectedCount turns this check off and accepts the wire count as it stands.
        if (expectedCount >= 0 && maxCount != expectedCount) {
            throw new IllegalStateException("NDR array max_count " + maxCount
                    + " disagrees with the declared element count " + expectedCount);
        }
        return readElements(maxCount, reader);
    }

    /**
     * Read a conformant-varying array of {@code actual_count} elements;
     * {@code offset + actual_count} must not exceed {@code max_count}.
     */
    public <T> List<T> readConformantVaryingArray(StructReader<T> reader) {
        long maxCount = readConformantHeader();
        long offset = readLong();
        long actualCount = readLong();
        // offset is read but not applied: the list holds actual_count elements starting from the
        // first one read.
        if (offset + actualCount > maxCount) {
            throw new IllegalStateException("bad NDR array counts: max=" + maxCount
                    + " offset=" + offset + " actual=" + actualCount);
        }
        return readElements(actualCount, reader);
    }

    private <T> List<T> readElements(long count, StructReader<T> reader) {
        // Checking before the int cast also keeps counts of 2^31 or more from wrapping negative.
        if (count < 0 || count > buf.remaining()) {
            // every element occupies at least one byte, so this bounds the
            // untrusted count before any allocation happens
            throw new IllegalStateException("NDR array of " + count + " elements exceeds the "
                    + buf.remaining() + " bytes remaining");
        }
        int n = (int) count;
        List<T> elements = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            elements.add(reader.readFixed(this));
        }
        // Deferred data is read in element order, after every fixed part, matching
        // writeConformantArray.
        for (int i = 0; i < n; i++) {
            reader.readDeferred(this, elements.get(i));
        }
        return elements;
    }

    // ---- UUIDs ----

    /**
     * Write a UUID as the NDR {@code uuid_t}: the first three GUID fields as
     * little-endian 32-bit/16-bit/16-bit, then the remaining eight bytes
     * verbatim.
     */
    public Ndr writeUuid(String uuid) {
        byte[] le = uuidToBytes(uuid);
        align(4);
        return writeOpaque(le);
    }

    /** Read a {@code uuid_t} back as its standard string form. */
    public String readUuid() {
        align(4);
        return uuidFromBytes(readOpaque(UUID_SIZE), 0);
    }

    /** A standard UUID string as its 16-byte NDR/GUID wire form. */
    public static byte[] uuidToBytes(String uuid) {
        String hex = strip(uuid);
        byte[] be = new byte[UUID_SIZE];
        for (int i = 0; i < UUID_SIZE; i++) {
            // Fewer than 32 hex digits are rejected by strip, so these indices stay in range.
            int hi = digit(hex.charAt(i * 2));
            int lo = digit(hex.charAt(i * 2 + 1));
            be[i] = (byte) ((hi << 4) | lo);
        }
        byte[] le = new byte[UUID_SIZE];
        // Data1 (4 bytes LE), Data2 (2 bytes LE), Data3 (2 bytes LE), Data4 verbatim
        le[0] = be[3]; le[1] = be[2]; le[2] = be[1]; le[3] = be[0];
        le[4] = be[5]; le[5] = be[4];
        le[6] = be[7]; le[7] = be[6];
        // The last 8 bytes of the UUID are copied in string order, with no byte swapping.
        System.arraycopy(be, 8, le, 8, 8);
        return le;
    }

    /** The 16-byte NDR/GUID wire form of a UUID as its standard string. */
    public static String uuidFromBytes(byte[] le, int off) {
        if (le.length - off < UUID_SIZE) {
            throw new IllegalArgumentException("need " + UUID_SIZE + " bytes for a UUID");
        }
        StringBuilder sb = new StringBuilder(36);
        appendHex(sb, le[off + 3]); appendHex(sb, le[off + 2]);
        appendHex(sb, le[off + 1]); appendHex(sb, le[off]);
        sb.append('-');
        appendHex(sb, le[off + 5]); appendHex(sb, le[off + 4]);
        sb.append('-');
        appendHex(sb, le[off + 7]); appendHex(sb, le[off + 6]);
        sb.append('-');
        // Bytes 8 and 9 are printed in order with no swap, which is the mirror of uuidToBytes.
        appendHex(sb, le[off + 8]); appendHex(sb, le[off + 9]);
        sb.append('-');
        for (int i = 10; i < 16; i++) {
            appendHex(sb, le[off + i]);
        }
        return sb.toString();
    }

    private static void appendHex(StringBuilder sb, byte b) {
        sb.append(Character.forDigit((b >> 4) & 0xF, 16));
        sb.append(Character.forDigit(b & 0xF, 16));
    }

    private static String strip(String uuid) {
        StringBuilder sb = new StringBuilder(32);
        // Only hyphens are removed, so braces or spaces make the length check fail.
        for (int i = 0; i < uuid.length(); i++) {
            char c = uuid.charAt(i);
            if (c != '-') {
                sb.append(c);
            }
        }
        if (sb.length() != 32) {
            throw new IllegalArgumentException("not a UUID: " + uuid);
        }
        return sb.toString();
    }

    private static int digit(char c) {
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new IllegalArgumentException("not a hex digit: " + c);
        }
        return d;
    }
}
