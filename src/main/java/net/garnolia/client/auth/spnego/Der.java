package net.garnolia.client.auth.spnego;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * ASN.1 Distinguished Encoding Rules -- the canonical subset SPNEGO frames use.
 *
 * A token is a short stack of nested tag-length-value elements. This class
 * only ever emits:
 *
 *   - definite lengths, short form under 128 else minimal long form;
 *   - minimal INTEGERs, with redundant leading octets never encoded;
 *   - OBJECT IDENTIFIERs in base-128 sub-identifier form, with the special
 *     {@code 40 * arc1 + arc2} merge;
 *   - tag numbers below 31, so the high-tag-number form is not emitted.
 *
 * The reader is somewhat more lenient than strict DER:
 *
 *   - INTEGER and ENUMERATED are read as two's-complement of up to four
 *     octets, without insisting on the minimal form.
 *   - LENGTH. A long-form length that would fit the short form is accepted.
 *     The indefinite form (0x80), the reserved octet 0xFF and a length over
 *     2GB are always rejected.
 *   - High-tag-number tags are rejected.
 *
 * Constructed elements are never guessed at: a caller enters one with
 * {@link Reader#enter(int)}, which demands the exact tag byte, or copies it
 * out with {@link Reader#readElement()}.
 *
 * Not synchronized.
 */
public final class Der {

    private Der() {}

    /**
     * A DER structure did not parse. Where it is known, the message carries
     * the offset of the element that failed.
     */
    public static class DerException extends Smb2DecodeException {
        private static final long serialVersionUID = 1L;

        public DerException(String message) {
            super(message);
        }

        public DerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // --- tag octets --------------------------------------------------------
    //
    // The universal types SPNEGO and Kerberos use, plus the tag class bits.
    // Context-specific and application tags are matched by masking the class
    // and number off the tag ({@link #isContextSpecific}, {@link #tagNumber}).

    public static final int TAG_BOOLEAN      = 0x01;
    public static final int TAG_INTEGER      = 0x02;
    public static final int TAG_BIT_STRING   = 0x03;
    public static final int TAG_OCTET_STRING = 0x04;
    public static final int TAG_NULL         = 0x05;
    public static final int TAG_OID          = 0x06;
    public static final int TAG_ENUMERATED   = 0x0a;
    /** Kerberos realm and principal names are GeneralStrings. */
    public static final int TAG_GENERAL_STRING = 0x1b;
    public static final int TAG_SEQUENCE     = 0x30;
    public static final int TAG_SET          = 0x31;

    /** The class bits of a tag, 0x00..0xC0. */
    public static final int CLASS_UNIVERSAL    = 0x00;
    public static final int CLASS_APPLICATION  = 0x40;
    public static final int CLASS_CONTEXT      = 0x80;
    public static final int CLASS_PRIVATE      = 0xc0;
    /** The constructed bit. Set on every SEQUENCE. */
    public static final int CONSTRUCTED        = 0x20;
    public static final int CLASS_MASK         = 0xc0;
    public static final int TAG_NUMBER_MASK    = 0x1f;

    /** {@code [0] CONSTRUCTED} -- mechTypes in NegTokenInit. */
    public static final int CONTEXT_0 = CLASS_CONTEXT | CONSTRUCTED | 0;
    public static final int CONTEXT_1 = CLASS_CONTEXT | CONSTRUCTED | 1;
    public static final int CONTEXT_2 = CLASS_CONTEXT | CONSTRUCTED | 2;
    public static final int CONTEXT_3 = CLASS_CONTEXT | CONSTRUCTED | 3;
    public static final int CONTEXT_4 = CLASS_CONTEXT | CONSTRUCTED | 4;

    /** {@code [APPLICATION 0] CONSTRUCTED}, the GSSAPI InitialContextToken wrapper. */
    public static final int APPLICATION_0 = CLASS_APPLICATION | CONSTRUCTED | 0;

    // --- tag / length encoding --------------------------------------------

    public static int contextTag(int number) {
        return CONTEXT_0 | checkTagNumber(number);
    }

    public static int primitiveContextTag(int number) {
        return CLASS_CONTEXT | checkTagNumber(number);
    }

    public static int applicationTag(int number) {
        return CLASS_APPLICATION | CONSTRUCTED | checkTagNumber(number);
    }

    /**
     * Refuses tag numbers that would need the high-tag-number form, which
     * this codec neither emits nor reads.
     */
    private static int checkTagNumber(int number) {
        if (number < 0 || number > 30) {
            throw new IllegalArgumentException("tag number " + number
                + " needs the high-tag-number form, which this codec does not emit");
        }
        return number;
    }

    public static boolean isConstructed(int tag) {
        return (tag & CONSTRUCTED) != 0;
    }

    public static boolean isContextSpecific(int tag) {
        return (tag & CLASS_MASK) == CLASS_CONTEXT;
    }

    /** The number of a context, application or private tag. */
    public static int tagNumber(int tag) {
        return tag & TAG_NUMBER_MASK;
    }

    public static byte[] encodeLength(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("negative length " + length);
        }
        if (length < 128) {
            return new byte[] { (byte) length };
        }
        // Long form in the fewest octets. For example, 200 gives 81 C8 and 300 gives 82 01 2C.
        int octets = length <= 0xff ? 1 : length <= 0xffff ? 2 : length <= 0xffffff ? 3 : 4;
        byte[] out = new byte[1 + octets];
        // DER mandates the smallest length-of-length, which is this.
        out[0] = (byte) (0x80 | octets);
        for (int i = 0; i < octets; i++) {
            // Big-endian. The unsigned shift is used because length is already known to be
            // non-negative.
            out[1 + i] = (byte) (length >>> (8 * (octets - 1 - i)));
        }
        return out;
    }

    // --- writing a single element -----------------------------------------

    /** Builds one tag + length + content element. */
    public static byte[] element(int tag, byte[] content) {
        if (content == null) {
            content = new byte[0];
        }
        byte[] len = encodeLength(content.length);
        Buf b = new Buf(1 + len.length + content.length);
        b.writeByte(tag).writeBytes(len).writeBytes(content);
        return b.toBytes();
    }

    public static byte[] oid(String dotted) {
        return element(TAG_OID, oidContent(dotted));
    }

    public static byte[] octetString(byte[] value) {
        return element(TAG_OCTET_STRING, value);
    }

    public static byte[] enumerated(int value) {
        return element(TAG_ENUMERATED, integerContent(value));
    }

    public static byte[] integer(int value) {
        return element(TAG_INTEGER, integerContent(value));
    }

    /** A BIT STRING; its first content octet is the count of unused trailing bits. */
    public static byte[] bitString(byte[] value, int unusedBits) {
        if (unusedBits < 0 || unusedBits > 7) {
            throw new IllegalArgumentException("unused bits must be 0..7, got " + unusedBits);
        }
        byte[] bits = value == null ? new byte[0] : value;
        // With no data octets there are no bits to leave unused, matching the check in
        // readBitString.
        if (bits.length == 0 && unusedBits != 0) {
            throw new IllegalArgumentException("an empty BIT STRING cannot have unused bits");
        }
        byte[] content = new byte[bits.length + 1];
        // The count octet comes first, and readBitString strips it on the way back in.
        content[0] = (byte) unusedBits;
        System.arraycopy(bits, 0, content, 1, bits.length);
        return element(TAG_BIT_STRING, content);
    }

    public static byte[] generalString(String value) {
        // GeneralStrings are encoded as ISO-8859-1.
        return element(TAG_GENERAL_STRING, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A SEQUENCE with the given elements already in order. */
    public static byte[] sequence(byte[]... elements) {
        int total = 0;
        for (byte[] e : elements) {
            total += e.length;
        }
        Buf b = new Buf(total);
        for (byte[] e : elements) {
            b.writeBytes(e);
        }
        return element(TAG_SEQUENCE, b.toBytes());
    }

    /**
     * Wraps already-encoded {@code inner} elements in an explicit context tag,
     * which is a constructed {@code [n]} whose content is {@code inner}.
     */
    public static byte[] explicit(int number, byte[] inner) {
        return element(contextTag(number), inner);
    }

    /** The content octets of an OID, no tag and no length. */
    public static byte[] oidContent(String dotted) {
        if (dotted == null || dotted.isEmpty()) {
            throw new IllegalArgumentException("empty OID");
        }
        // split drops trailing empty strings, so "1.3." parses as 1.3, while an empty middle arc
        // fails Long.parseLong.
        String[] parts = dotted.split("\\.");
        if (parts.length < 2) {
            // The first two arcs merge into one sub-identifier, so an OID
            // needs at least two of them.
            throw new IllegalArgumentException("an OID needs at least two arcs: " + dotted);
        }
        long[] arc = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                arc[i] = Long.parseLong(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad OID arc [" + parts[i] + "] in " + dotted, e);
            }
            // A negative arc cannot be base-128 encoded.
            if (arc[i] < 0) {
                throw new IllegalArgumentException("negative OID arc in " + dotted);
            }
        }
        // Out-of-range first two arcs could not be split back out of the
        // merged first sub-identifier.
        if (arc[0] > 2) {
            throw new IllegalArgumentException("first OID arc must be 0, 1 or 2: " + dotted);
        }
        // Under arc 2 any second arc is allowed, since the merged value simply grows past 80.
        if (arc[0] < 2 && arc[1] > 39) {
            throw new IllegalArgumentException("second OID arc must be below 40 under arc "
                + arc[0] + ": " + dotted);
        }

        // This is only an initial size estimate for the buffer.
        Buf b = new Buf(parts.length * 2 + 4);
        // The first two arcs merge into one sub-identifier. For example, 1.3 gives 43, which is
        // 0x2B.
        writeBase128(b, arc[0] * 40 + arc[1]);
        for (int i = 2; i < arc.length; i++) {
            writeBase128(b, arc[i]);
        }
        return b.toBytes();
    }

    /**
     * The dotted form of an OID's content octets ({@code 1.3.6.1.5.5.2}).
     * The first sub-identifier packs the first two arcs as {@code 40 * a1 +
     * a2}, so it is split back out; any value of 80 or more gives {@code a1}
     * of 2.
     */
    public static String oidFromContent(byte[] content) {
        return oidFromContent(content, 0, content.length);
    }

    public static String oidFromContent(byte[] content, int offset, int length) {
        if (length <= 0) {
            throw new DerException("empty OBJECT IDENTIFIER");
        }
        StringBuilder s = new StringBuilder(length * 3);
        long arc = 0;
        int highBits = 0;
        boolean first = true;
        boolean inArc = false;
        for (int i = 0; i < length; i++) {
            int b = content[offset + i] & 0xff;
            // 0x80 at the start of a sub-identifier is a leading zero septet, which DER forbids.
            if (!inArc && b == 0x80) {
                // base-128 with a leading zero septet is not in minimal form.
                throw new DerException("non-minimal OID subidentifier at content offset " + i);
            }
            inArc = true;
            highBits += 7;
            // Nine septets would need 63 bits, which is the most a non-negative long can hold, so
            // a tenth is refused before the shift could overflow.
            if (highBits > 63) {
                throw new DerException("OID arc does not fit in 63 bits");
            }
            arc = (arc << 7) | (b & 0x7f);
            if ((b & 0x80) != 0) {
                continue;
            }
            inArc = false;
            highBits = 0;
            if (first) {
                first = false;
                // Inverse of the 40 * a1 + a2 merge. For example, 43 gives 1.3; 80 or more always
                // gives arc 2, with a2 taking the excess.
                long a1 = arc < 40 ? 0 : arc < 80 ? 1 : 2;
                long a2 = arc - a1 * 40;
                s.append(a1).append('.').append(a2);
            } else {
                s.append('.').append(arc);
            }
            arc = 0;
        }
        if (inArc) {
            // A truncated OID would otherwise decode as a shorter, wrong OID.
            throw new DerException("truncated OID: last subidentifier is unterminated");
        }
        return s.toString();
    }

    private static void writeBase128(Buf b, long value) {
        // Counts the 7-bit groups needed; zero still needs one.
        int septets = 1;
        for (long v = value >>> 7; v != 0; v >>>= 7) {
            septets++;
        }
        for (int i = septets - 1; i >= 0; i--) {
            int septet = (int) ((value >>> (7 * i)) & 0x7f);
            // Every septet but the last has bit 8 set as a continuation flag. For example, 113554
            // gives 86 F7 12.
            b.writeByte(i == 0 ? septet : septet | 0x80);
        }
    }

    /**
     * DER integer content: big-endian two's-complement in the fewest octets
     * that keep the sign, so a positive value with its top bit set keeps a
     * leading zero octet.
     */
    static byte[] integerContent(int value) {
        // At least one octet is always written.
        int octets = 4;
        // Octets are dropped from the top while the one below still shows the same sign. For
        // example, 128 gives 00 80, -128 gives 80, -129 gives FF 7F and 0 gives 00.
        while (octets > 1) {
            int top = (value >> (8 * (octets - 1))) & 0xff;
            int next = (value >> (8 * (octets - 2))) & 0x80;
            // Drop the leading octet only when it is pure sign and the octet
            // under it still carries the sign. That is exactly DER's rule.
            if ((top == 0 && next == 0) || (top == 0xff && next != 0)) {
                octets--;
            } else {
                break;
            }
        }
        byte[] out = new byte[octets];
        for (int i = 0; i < octets; i++) {
            out[i] = (byte) (value >> (8 * (octets - 1 - i)));
        }
        return out;
    }

    // --- streaming writer --------------------------------------------------

    /** Deepest constructed nesting {@link Writer} accepts. */
    private static final int WRITER_MAX_DEPTH = 16;

    /**
     * Builds nested constructed elements without the client having to compute
     * any length up front. Each {@link #begin} marks where its content starts;
     * {@link #end} measures what was written since, and only then does it
     * write the length, re-packing the content in place. The length form
     * depends on the content size, so the header is known only once the
     * content is finished.
     *
     * Single-use and not synchronized, backed by one {@link Buf}.
     */
    public static final class Writer {
        private final Buf buf;
        private final int[] starts = new int[WRITER_MAX_DEPTH];
        private int depth;

        public Writer() {
            this(128);
        }

        public Writer(int capacity) {
            this.buf = new Buf(capacity);
        }

        /** Opens a constructed element; pair with {@link #end}. */
        public Writer begin(int tag) {
            if (depth == WRITER_MAX_DEPTH) {
                throw new IllegalStateException("DER nesting deeper than " + WRITER_MAX_DEPTH);
            }
            buf.writeByte(tag);
            // The start is recorded after the tag, so end() measures only content.
            starts[depth++] = buf.position();
            return this;
        }

        /** Closes the element most recently opened with {@link #begin}. */
        public Writer end() {
            if (depth == 0) {
                throw new IllegalStateException("end() without a matching begin()");
            }
            // Starts are pushed in nesting order, so every enclosing element's start lies before
            // this one. Inserting length octets here shifts only this element's content, and those
            // outer starts stay valid.
            int start = starts[--depth];
            int contentLen = buf.position() - start;
            // Re-pack the content: copy it out, write the length octets at its
            // start, then write the content back after them.
            byte[] content = buf.toBytes(start, start + contentLen);
            buf.position(start);
            // Rewriting from start overwrites the content with its own length first, which is why
            // the content was copied out above.
            buf.writeBytes(encodeLength(contentLen));
            buf.writeBytes(content);
            return this;
        }

        /** A primitive (or DER-encoded) element. */
        public Writer element(int tag, byte[] content) {
            return raw(Der.element(tag, content));
        }

        /** Pre-encoded DER octets, verbatim. For a value that already is DER,
         *  so it is written byte for byte rather than re-encoded. */
        public Writer raw(byte[] der) {
            buf.writeBytes(der);
            return this;
        }

        public Writer oid(String dotted) {
            return raw(Der.oid(dotted));
        }

        public Writer octetString(byte[] value) {
            return raw(Der.octetString(value));
        }

        public Writer enumerated(int value) {
            return raw(Der.enumerated(value));
        }

        public Writer integer(int value) {
            return raw(Der.integer(value));
        }

        /** A BIT STRING. Its first octet is the count of unused trailing bits. */
        public Writer bitString(byte[] value, int unusedBits) {
            return raw(Der.bitString(value, unusedBits));
        }

        public Writer generalString(String value) {
            return raw(Der.generalString(value));
        }

        /** Bytes written so far. While constructed elements are still open this
         *  does not yet include their length octets, so it is not the final
         *  encoded length. */
        public int size() {
            return buf.size();
        }

        /** The encoded element. Only valid once every {@link #begin} is matched. */
        public byte[] toBytes() {
            // Open elements have no length yet, so the bytes would not be a valid encoding.
            if (depth != 0) {
                throw new IllegalStateException(depth + " constructed element(s) left open");
            }
            return buf.toBytes();
        }
    }

    // --- bounds-checked reading -------------------------------------------

    /**
     * A cursor over DER octets. Reading past the end or an element that claims
     * more length than remains are {@link DerException}s carrying the offset
     * rather than an {@code ArrayIndexOutOfBoundsException}.
     *
     * The buffering is {@link Buf} in reading mode; this class only knows what
     * a TLV is made of.
     */
    public static final class Reader {
        private final Buf buf;

        public Reader(byte[] der) {
            if (der == null) {
                throw new DerException("no DER data");
            }
            this.buf = new Buf(der, 0, der.length);
        }

        public Reader(byte[] der, int off, int len) {
            if (der == null) {
                throw new DerException("no DER data");
            }
            // Refusing a bad range here turns a caller's mistake into a DerException rather than
            // an out-of-bounds read later.
            if (off < 0 || len < 0 || off + len > der.length) {
                throw new DerException("DER range off=" + off + " len=" + len
                    + " outside a " + der.length + " byte array");
            }
            this.buf = new Buf(der, off, len);
        }

        public boolean hasMore() {
            return buf.hasRemaining();
        }

        public int remaining() {
            return buf.remaining();
        }

        /** Offset of the cursor, for error messages. */
        public int position() {
            return buf.position();
        }

        /** The next tag octet, without consuming it, or -1 at the end. */
        public int peekTag() {
            // Reads at the cursor without moving it, which is what lets parsers branch on the next
            // tag.
            return buf.hasRemaining() ? buf.readUByteAt(buf.position()) : -1;
        }

        public boolean peekIs(int tag) {
            return peekTag() == tag;
        }

        public int readTag() {
            int tag = u8("tag");
            // Low five bits all set mean further tag-number octets follow, a form this reader does
            // not take.
            if ((tag & TAG_NUMBER_MASK) == 0x1f) {
                throw new DerException(String.format(
                    "high-tag-number form (0x%02X) is not supported at offset %d",
                    tag, buf.position() - 1));
            }
            return tag;
        }

        /**
         * Reads a definite length and checks it fits in what remains. The
         * indefinite form ({@code 0x80}) is refused.
         */
        public int readLength() {
            int first = u8("length");
            if (first < 0x80) {
                return checkFits(first);
            }
            if (first == 0x80) {
                throw new DerException("indefinite-length encoding is not permitted at offset "
                    + (buf.position() - 1));
            }
            if (first == 0xff) {
                // Reserved by X.690.
                throw new DerException("reserved length octet 0xFF at offset " + (buf.position() - 1));
            }
            int octets = first & 0x7f;
            // A long form can exceed Integer.MAX_VALUE, and a cast to int would
            // wrap it, so build it in a long and refuse anything past that.
            long value = 0;
            // Each octet is checked before the next shift, so value stays within an int. A stated
            // octet count above 4 fails as soon as the value passes 2GB, or as truncated input.
            for (int i = 0; i < octets; i++) {
                value = (value << 8) | u8("length");
                if (value > Integer.MAX_VALUE) {
                    throw new DerException("DER length exceeds 2GB at offset " + buf.position());
                }
            }
            // Long-form lengths that would fit the short form are accepted.
            return checkFits((int) value);
        }

        private int checkFits(int length) {
            // Measured after the length octets are consumed, so an element claiming more content
            // than follows is refused before any read.
            if (length > buf.remaining()) {
                throw new DerException("DER element of " + length + " bytes runs past the end of a "
                    + buf.remaining() + " byte remainder at offset " + buf.position());
            }
            return length;
        }

        /** Reads one element, demands {@code tag}, and returns its content octets. */
        public byte[] readContent(int tag) {
            int at = buf.position();
            int got = readTag();
            if (got != tag) {
                throw new DerException(String.format(
                    "expected tag 0x%02X but found 0x%02X at offset %d", tag, got, at));
            }
            return buf.readBytes(readLength());
        }

        /** {@link #readContent} as a sub-reader, for walking a constructed element. */
        public Reader enter(int tag) {
            // The sub-reader covers only this element's content, so reads inside it cannot run
            // into a following sibling.
            return new Reader(readContent(tag));
        }

        /**
         * Reads one whole element of any tag and returns it with its header, for
         * the cases where it is kept verbatim rather than decoded.
         */
        public byte[] readElement() {
            int at = buf.position();
            readTag();
            buf.skip(readLength());
            // The range starts at the tag, so the copy includes the header as well as the content.
            return buf.toBytes(at, buf.position());
        }

        /** Skips one whole element of any tag. */
        public void skipElement() {
            readTag();
            buf.skip(readLength());
        }

        /** Everything left, as raw octets. */
        public byte[] readRemaining() {
            return buf.readBytes(buf.remaining());
        }

        public String readOid() {
            byte[] content = readContent(TAG_OID);
            return oidFromContent(content);
        }

        public byte[] readOctetString() {
            return readContent(TAG_OCTET_STRING);
        }

        public int readEnumerated() {
            return signedInt(readContent(TAG_ENUMERATED), "ENUMERATED");
        }

        public int readInteger() {
            return signedInt(readContent(TAG_INTEGER), "INTEGER");
        }

        /**
         * The content octets of a BIT STRING, with its unused-bit count
         * checked and the count octet itself dropped.
         */
        public byte[] readBitString() {
            byte[] content = readContent(TAG_BIT_STRING);
            if (content.length == 0) {
                throw new DerException("BIT STRING with no unused-bit octet");
            }
            int unusedBits = content[0] & 0xff;
            if (unusedBits > 7) {
                throw new DerException("BIT STRING claims " + unusedBits + " unused bits");
            }
            // A lone count octet has no bits to leave unused, so only a count of 0 is allowed
            // there.
            if (content.length == 1 && unusedBits != 0) {
                throw new DerException("empty BIT STRING claims " + unusedBits + " unused bits");
            }
            // An empty BIT STRING with zero unused bits decodes to an empty result.
            return Arrays.copyOfRange(content, 1, content.length);
        }

        public String readGeneralString() {
            return new String(readContent(TAG_GENERAL_STRING), StandardCharsets.ISO_8859_1);
        }

        private int u8(String what) {
            if (!buf.hasRemaining()) {
                throw new DerException("truncated DER: expected a " + what
                    + " octet at offset " + buf.position());
            }
            return buf.readUByte();
        }

        /**
         * Two's-complement big-endian, sign-extended from the first octet, so
         * a single {@code 0x80} octet reads back as -128.
         */
        private static int signedInt(byte[] content, String what) {
            if (content.length == 0) {
                throw new DerException("empty " + what);
            }
            if (content.length > 4) {
                // A wider value is refused rather than truncated.
                throw new DerException(what + " of " + content.length
                    + " octets does not fit in an int");
            }
            // Starting from -1 for a negative first octet sign-extends. For example, FF 7F gives
            // -129 and 80 gives -128.
            int value = (content[0] & 0x80) != 0 ? -1 : 0;
            for (byte b : content) {
                value = (value << 8) | (b & 0xff);
            }
            return value;
        }
    }
}
