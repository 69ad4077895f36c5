/*
 * Adapts a java.nio ByteBuffer to Buffer2 by putting and getting values at absolute offsets.
 * Values narrower than long are widened into a slot whose width depends on the platform parameter
 * alignment, and pointers use 4 or 8 bytes depending on the platform pointer length. Both widths
 * are read once from PlatformContext when the class loads and are shared by all instances. Byte
 * order is whatever the wrapped ByteBuffer uses.
 */
package com.jniwrapper;

import java.nio.ByteBuffer;

final class ByteOrderBuffer implements Buffer2
{
    /**
     * Despite its name this holds the parameter alignment: above 4, each byte, short and int takes
     * an 8-byte slot, and otherwise it takes a 4-byte slot.
     */
    private static short shortSize = PlatformContext.getParameterAlignment();
    private static int pointerSize = PlatformContext.getPointerLength();

    private ByteBuffer buffer;

    /**
     * Leaves buffer null, so each access method throws NullPointerException on this instance.
     */
    ByteOrderBuffer()
    {
    }

    public ByteOrderBuffer(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    /**
     * The byte is sign-extended into the whole slot: with 4-byte slots, (byte)-1 fills offset
     * through offset+3 with 0xFF.
     */
    public final void writeByte(int offset, byte value)
    {
        ByteBuffer b = buffer;
        if (shortSize > 4)
        {
            b.putLong(offset, value);
        }
        else
        {
            b.putInt(offset, value);
        }
    }

    /**
     * Reads the full slot and keeps only its low 8 bits. The result is correct only if the data
     * was laid out with the same slot width and byte order.
     */
    public final byte readByte(int offset)
    {
        ByteBuffer b = buffer;
        if (shortSize > 4)
        {
            return (byte)b.getLong(offset);
        }
        else
        {
            return (byte)b.getInt(offset);
        }
    }

    public final void writeShort(int offset, short value)
    {
        ByteBuffer b = buffer;
        if (shortSize > 4)
        {
            b.putLong(offset, value);
        }
        else
        {
            b.putInt(offset, value);
        }
    }

    public final short readShort(int offset)
    {
        ByteBuffer b = buffer;
        if (shortSize > 4)
        {
            return (short)b.getLong(offset);
        }
        else
        {
            return (short)b.getInt(offset);
        }
    }

    public final void writeInt(int offset, int value)
    {
        ByteBuffer b = buffer;
        if (shortSize > 4)
        {
            b.putLong(offset, value);
        }
        else
        {
            b.putInt(offset, value);
        }
    }

    public final int readInt(int offset)
    {
        ByteBuffer b = buffer;
        if (shortSize > 4)
        {
            return (int)b.getLong(offset);
        }
        else
        {
            return b.getInt(offset);
        }
    }

    public final void writeLong(int offset, long value)
    {
        buffer.putLong(offset, value);
    }

    public final long readLong(int offset)
    {
        return buffer.getLong(offset);
    }

    /**
     * On 4-byte-pointer platforms the high half is dropped, and readPointer sign-extends the int,
     * so 0x80000000 reads back as a negative long.
     */
    public final void writePointer(int offset, long value)
    {
        ByteBuffer b = buffer;
        if (pointerSize > 4)
        {
            b.putLong(offset, value);
        }
        else
        {
            b.putInt(offset, (int)value);
        }
    }

    public final long readPointer(int offset)
    {
        ByteBuffer b = buffer;
        if (pointerSize > 4)
        {
            return b.getLong(offset);
        }
        else
        {
            return b.getInt(offset);
        }
    }

    /**
     * Moves the buffer's position and then does a relative put, so the position ends at
     * offset+length; ByteBuffer throws if the length does not fit.
     */
    public final void writeByteArray(int offset, byte[] bytes, int index, int length)
    {
        buffer.position(offset);
        buffer.put(bytes, index, length);
    }

    public final void readByteArray(int offset, byte[] bytes, int index, int length)
    {
        buffer.position(offset);
        buffer.get(bytes, index, length);
    }

    public final void writeByteArray(int offset, byte[] bytes)
    {
        writeByteArray(offset, bytes, 0, bytes.length);
    }

    /**
     * Allocates a fresh array of the requested length; a negative length throws
     * NegativeArraySizeException.
     */
    public final byte[] readByteArray(int offset, int length)
    {
        byte[] bytes = new byte[length];
        readByteArray(offset, bytes, 0, length);
        return bytes;
    }

    /**
     * Always throws; the capacity of the wrapped ByteBuffer is fixed.
     */
    public final void resize(int size)
    {
        throw new UnsupportedOperationException("Method resize() is not implemented");
    }
}
