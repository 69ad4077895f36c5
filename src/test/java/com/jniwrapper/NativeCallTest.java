/*
 * Calls libc functions through Library, getFunction and invoke with the wrapper parameter types,
 * and checks returns, out-parameters, structures, unions and arrays against values known from the
 * JVM or the C library; byte encoding and argument flattening are checked in pure Java. invoke
 * writes the native return into its first argument, and in the errno test the long it returns
 * equals errno. One Library for libc.so.6 is shared by every test.
 */
package com.jniwrapper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Real calls into libc through the library (the native stand-in is built into the class path),
 * and the byte encoding rules the calls rest on.
 */
class NativeCallTest {
    private static final Library LIBC = new Library("libc.so.6");

    @Test
    void getpidIsTheJvmPid() {
        Instruction pid = new Instruction();
        LIBC.getFunction("getpid").invoke(pid);
        // getpid runs in the JVM's own process, so it must match ProcessHandle's pid.
        assertEquals(ProcessHandle.current().pid(), pid.getHandle());
    }

    @Test
    void strlenOfNativeString() {
        Instruction length = new Instruction();
        LIBC.getFunction("strlen").invoke(length, new NativeString("hello, world"));
        // 12 counts the characters of "hello, world" without the terminating NUL.
        assertEquals(12, length.getHandle());
    }

    @Test
    void pipeFillsArrayAndCarriesBytes() {
        // A two-element array that pipe fills with the read end, then the write end.
        ArrayParameter fds = new ArrayParameter(Instruction.class, 2);
        Instruction result = new Instruction();
        assertEquals(0, LIBC.getFunction("pipe").invoke(result, fds));
        assertEquals(0, result.getHandle());
        Instruction readEnd = (Instruction) fds.getElement(0);
        Instruction writeEnd = (Instruction) fds.getElement(1);
        // Descriptors 0 to 2 are the standard streams, so new ones come above 2.
        assertTrue(readEnd.getHandle() > 2 && writeEnd.getHandle() > 2);

        LIBC.getFunction("write").invoke(result, writeEnd, new NativeString("ping"), new Int32Value(4));
        assertEquals(4, result.getHandle());
        NativeString received = new NativeString(16);
        // The buffer holds 16 bytes; read returns 4 because only "ping" was written.
        LIBC.getFunction("read").invoke(result, readEnd, received, new Int32Value(16));
        assertEquals(4, result.getHandle());
        assertEquals("ping", received.getValue());

        LIBC.getFunction("close").invoke(result, readEnd);
        LIBC.getFunction("close").invoke(result, writeEnd);
    }

    @Test
    void closeOfBadDescriptorReportsErrno() {
        Instruction errno = new Instruction();
        LIBC.linkVariable("errno", errno);
        Instruction result = new Instruction();
        // Descriptor -1 is always invalid, so close returns -1; the value invoke returns and the
        // linked errno variable both hold 9, which strerror turns into "Bad file descriptor".
        long error = LIBC.getFunction("close").invoke(result, new Instruction(-1));
        assertEquals(-1, result.getHandle());
        assertEquals(9, error);
        assertEquals(9, errno.getHandle());

        StringPointer message = new StringPointer(false);
        LIBC.getFunction("strerror").invoke(message, new Instruction((int) error));
        assertEquals("Bad file descriptor", message.readString());
    }

    @Test
    void structureThroughPointerComesBackFilled() {
        StructParameter timeval = new StructParameter(new Parameter[]{new ba(), new ba()});
        Instruction result = new Instruction();
        // The structure goes by pointer and its members are read back after the call, so the
        // seconds must be within five of the JVM clock and microseconds below one million.
        LIBC.getFunction("gettimeofday").invoke(result, new CallbackWriter(timeval), new CallbackWriter.RawPointer());
        assertEquals(0, result.getHandle());
        long seconds = ((ba) timeval.getMembers()[0]).getHandle();
        long micros = ((ba) timeval.getMembers()[1]).getHandle();
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 5, "tv_sec " + seconds);
        assertTrue(micros >= 0 && micros < 1000000, "tv_usec " + micros);
    }

    @Test
    void byteMembersThroughPointerKeepTheirOwnByte() {
        UnsignedByte first = new UnsignedByte();
        UnsignedByte second = new UnsignedByte();
        StructParameter pair = new StructParameter(new Parameter[]{first, second});
        // memset fills both single-byte members with 200; setting the first to 1 afterwards must
        // leave the second at 200.
        LIBC.getFunction("memset").invoke(new CallbackWriter.RawPointer(), new CallbackWriter(pair), new Instruction(200), new Int32Value(2));
        first.setHandle(1);
        assertEquals(1, first.getHandle());
        assertEquals(200, second.getHandle());
    }

    @Test
    void arrayOfStructureSubclassCopiesItsPrototype() {
        ArrayParameter pairs = new ArrayParameter(new IntPair(), 2);
        // Each element is a copy of the IntPair prototype, so element 1's second member carries
        // the prototype's 4.
        assertEquals(4, ((Instruction) ((StructParameter) pairs.getElement(1)).getMembers()[1]).getHandle());
    }

    @Test
    void unionCopyKeepsItsBytes() {
        Int32Value wide = new Int32Value();
        Reference union = new Reference(new Parameter[]{wide, new Instruction()});
        union.setCurrentMember(wide, false);
        // 123456789012 exceeds 2^32 (4294967296), so the clone must keep more than four bytes of
        // the union's storage.
        wide.setHandle(123456789012L);
        Reference copy = (Reference) union.clone();
        assertEquals(123456789012L, ((Int32Value) copy.getCurrentMember()).getHandle());
    }

    @Test
    void structureReturnedByValue() {
        StructParameter quotientAndRemainder = new StructParameter(new Parameter[]{new Int32Value(), new Int32Value()});
        // 17 / 5 gives quotient 3 and remainder 2 in the returned two-member structure.
        LIBC.getFunction("lldiv").invoke(quotientAndRemainder, new Int32Value(17), new Int32Value(5));
        assertEquals(3, ((Int32Value) quotientAndRemainder.getMembers()[0]).getHandle());
        assertEquals(2, ((Int32Value) quotientAndRemainder.getMembers()[1]).getHandle());
    }

    @Test
    void floatingPointReturns() {
        Int64Value asDouble = new Int64Value();
        LIBC.getFunction("atof").invoke(asDouble, new NativeString("2.75"));
        // 2.75 and -1.5 are exact in binary floating point, so the checks can compare with
        // equality.
        assertEquals(2.75, asDouble.getValue());
        CFloat asFloat = new CFloat();
        LIBC.getFunction("strtof").invoke(asFloat, new NativeString("-1.5"), new CallbackWriter.RawPointer());
        assertEquals(-1.5, asFloat.getValue());
    }

    @Test
    void integerEncodingRoundTrips() {
        byte[] bytes = Parameter.toBytes(new Marker(0xFFFFFFFFL));
        // 0xFFFFFFFF encodes as four 0xFF bytes; the same bytes read back as 4294967295 through
        // Marker and as -1 through Instruction.
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, bytes);
        Marker unsigned = new Marker();
        unsigned.read(bytes, 0);
        assertEquals(0xFFFFFFFFL, unsigned.getHandle());
        Instruction signed = new Instruction();
        signed.read(bytes, 0);
        assertEquals(-1, signed.getHandle());
        Int16 narrow = new Int16();
        narrow.read(Parameter.toBytes(new Instruction(40000)), 0);
        // 40000 does not fit 16 signed bits: read as Int16 it wraps to 40000 - 65536 = -25536.
        assertEquals(-25536, narrow.getHandle());
        Char accented = new Char();
        accented.read(new byte[]{(byte) 0xE9}, 0);
        // Byte 0xE9 must decode as é, U+00E9.
        assertEquals("\u00e9", accented.toString());
    }

    @Test
    void genericFlatteningGivesCountCodesAndStructureSize() {
        StructParameter pair = new StructParameter(new Parameter[]{new Instruction(1), new Int32Value(2)});
        Instruction number = new Instruction(7);
        CFloat single = new CFloat();
        NativeString text = new NativeString("x");
        Parameter[] items = ParameterTypes.flatten(new Parameter[]{number, pair, single, text});
        long[] expected = {4, 1, -1, 5, 16, -1, 3, -1, 0, -1};
        assertEquals(expected.length, items.length);
        for (int i = 0; i < expected.length; i++) {
            // Negative entries in expected mark positions that are not checked as markers.
            if (expected[i] >= 0)
                assertEquals(expected[i], ((Marker) items[i]).getHandle(), "item " + i);
        }
        // The original parameter objects sit in the flattened array at positions 2 and 5.
        assertSame(number, items[2]);
        assertSame(pair, items[5]);
        // A null list still flattens to one marker, holding 0.
        Parameter[] none = ParameterTypes.flatten(null);
        assertEquals(1, none.length);
        assertEquals(0, ((Marker) none[0]).getHandle());
    }

    @Test
    void x86_64FlatteningSplitsSmallStructureIntoEightbytes() {
        StructParameter twoLongs = new StructParameter(new Parameter[]{new Int32Value(5), new Int32Value(6)});
        // The two-member structure is expected to classify as 136 and flatten into seven items,
        // with the member values 5 and 6 at positions 4 and 6.
        assertEquals(136, ParameterEncoder2.classify(twoLongs));
        Parameter[] items = ParameterEncoder2.flatten(new Parameter[]{twoLongs});
        assertEquals(7, items.length);
        assertEquals(6, ((Marker) items[1]).getHandle());
        assertEquals(2, ((Instruction) items[2]).getHandle());
        assertEquals(2, ((Instruction) items[3]).getHandle());
        assertEquals(5, ((Int32Value) items[4]).getHandle());
        assertEquals(6, ((Int32Value) items[6]).getHandle());
    }

    /**
     * A structure subclass whose constructor fixes two members, 3 and 4, used as the array
     * prototype above.
     */
    private static final class IntPair extends StructParameter {
        IntPair() {
            super(new Parameter[]{new Instruction(3), new Instruction(4)});
        }
    }
}
