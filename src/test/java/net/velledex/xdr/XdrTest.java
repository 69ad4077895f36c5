package net.velledex.xdr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** RFC 4506 encoding rules and the bounds checks the decoders rely on. */
class XdrTest {
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    @Test
    void stringsAndOpaquesArePaddedToFourBytes() throws XdrException {
        Xdr x = new Xdr(4);
        x.putString("abc");
        x.putFixed(new byte[] {1, 2, 3, 4, 5});
        x.putUnsigned(0xFFFF_FFFFL);
        x.putLong(-2);
        assertArrayEquals(hex("00000003 61626300 0102030405000000 ffffffff fffffffffffffffe"), x.toByteArray());
        assertEquals(12, Xdr.sizeOfOpaque(5));

        Xdr r = new Xdr(x.toByteArray());
        assertEquals("abc", r.getString(3));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, r.getFixed(5));
        assertEquals(0xFFFF_FFFFL, r.getUnsigned());
        assertEquals(-2, r.getLong());
        assertEquals(0, r.remaining());
    }

    @Test
    void lengthsAndCountsBeyondTheirLimitsAreRejected() {
        // A 129-byte opaque where at most 128 are allowed (a file handle), with the data present.
        Xdr tooLong = new Xdr(256);
        tooLong.putBytes(new byte[129]);
        assertThrows(XdrException.class, () -> new Xdr(tooLong.toByteArray()).getBytes(128));

        // A length of 2^32-1 must fail before anything is allocated.
        assertThrows(XdrException.class, () -> new Xdr(hex("ffffffff 00000000")).getBytes());

        // Ten elements of at least 16 bytes cannot fit in the 20 bytes that follow the count.
        Xdr count = new Xdr(32);
        count.putInt(10);
        count.putRaw(new byte[20], 0, 20);
        assertThrows(XdrException.class, () -> new Xdr(count.toByteArray()).countOf(16));

        // Reads past the end of the data.
        assertThrows(XdrException.class, () -> new Xdr(hex("000000")).getInt());
        assertThrows(XdrException.class, () -> new Xdr(hex("00000008 41424344")).getString(64));
    }
}
