/*
 * Pins down Buf: little-endian reads, views over part of an array with positions counted from the
 * view's start, bounds errors raised as Smb2DecodeException, growth on write, and FILETIME
 * conversion.
 */
package net.garnolia.client.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import net.garnolia.client.smb2.Smb2DecodeException;

class BufTest {

    @Test
    void aViewCountsPositionsFromItsOffsetAndEndsAtItsLength() {
        byte[] data = {9, 9, 9, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9};
        // The view covers bytes 1 to 8 of the array, from index 3 for 8 bytes.
        Buf view = new Buf(data, 3, 8);
        assertEquals(8, view.limit());
        // Reads 1, 2, 3, 4 little-endian and moves the position to 4.
        assertEquals(0x04030201, view.readInt());
        // An absolute read at view position 4 gives bytes 5 and 6, so 0x0605, without moving the
        // position.
        assertEquals(0x0605, view.readUShortAt(4));
        assertEquals(0x0807060504030201L, view.position(0).readLong());
        // The end is exclusive: positions 2 and 3 hold 3 and 4.
        assertArrayEquals(new byte[] {3, 4}, view.toBytes(2, 4));
        // After readLong the position equals the limit 8, so this read fails even though the array
        // goes on.
        assertThrows(Smb2DecodeException.class, view::readUByte);
        assertThrows(Smb2DecodeException.class, () -> view.position(9));
        // Needs positions 6 to 9, past the limit of 8.
        assertThrows(Smb2DecodeException.class, () -> view.readIntAt(6));
    }

    @Test
    void aWriteBufferGrowsAndItsLimitIsWhatWasWritten() {
        // Starts with room for 2 bytes and must grow to 400.
        Buf b = new Buf(2);
        for (int i = 0; i < 100; i++) {
            b.writeInt(i);
        }
        b.writeIntAt(0, 0x7F);
        assertEquals(400, b.limit());
        byte[] bytes = b.toBytes();
        assertEquals(400, bytes.length);
        assertEquals(0x7F, new Buf(bytes).readInt());
        assertEquals(99, new Buf(bytes).readIntAt(396));
        // writeShort leaves position 2 and align(8) pads to 8. position(6) is legal, being inside
        // that limit, and the empty string writes only its two-byte terminator at 6 and 7. The
        // limit stays 8, and 8 - 2 = 6.
        assertEquals(6, new Buf().writeShort(1).align(8).position(6).writeUnicodeZ("").limit() - 2);
    }

    @Test
    void fileTimesConvertToEpochMillisAndZeroStaysZero() {
        byte[] epoch = new Buf(8).writeFileTime(1000).toBytes();
        // A FILETIME counts 100 ns ticks from 1601. The constant is the Unix epoch in those ticks,
        // and 1000 ms adds 10,000,000 ticks.
        assertEquals(116444736000000000L + 10_000_000L, new Buf(epoch).readLong());
        assertEquals(1000, new Buf(epoch).readFileTime());
        // A zero FILETIME reads as 0, not as a time before the Unix epoch.
        assertEquals(0, new Buf(new byte[8]).readFileTime());
        // Writing 0 stores 0, not the epoch offset.
        assertEquals(0, new Buf(8).writeFileTime(0).position(0).readLong());
    }
}
