/*
 * A Buffer2 base class whose access methods all throw UnsupportedOperationException, so a subclass
 * overrides only the reads and writes it supports. The protected static checkOffset helper lets
 * such a subclass accept offset zero alone. resize is final, so a subclass cannot make it do
 * anything but throw.
 */
package com.jniwrapper;

/**
 * Base implementation of <code>Buffer2</code> that throws an exception for each access method.
 */
public class BoundedBuffer implements Buffer2
{
    /**
     * Any offset other than zero throws IllegalArgumentException: checkOffset(4) fails with
     * "Invalid offset:4", and checkOffset(0) returns normally.
     */
    protected static void checkOffset(int offset)
    {
        if (offset != 0)
        {
            throw new IllegalArgumentException("Invalid offset:" + offset);
        }
    }

    /**
     * Calling an access method that a subclass has not overridden fails at run time with a message
     * naming that method, instead of quietly doing nothing.
     */
    public void writeByte(int offset, byte value)
    {
        throw new UnsupportedOperationException("Method writeByte() is not implemented");
    }

    public byte readByte(int offset)
    {
        throw new UnsupportedOperationException("Method readByte() is not implemented");
    }

    public void writeShort(int offset, short value)
    {
        throw new UnsupportedOperationException("Method writeShort() is not implemented");
    }

    public short readShort(int offset)
    {
        throw new UnsupportedOperationException("Method readShort() is not implemented");
    }

    public void writeInt(int offset, int value)
    {
        throw new UnsupportedOperationException("Method writeInt() is not implemented");
    }

    public int readInt(int offset)
    {
        throw new UnsupportedOperationException("Method readInt() is not implemented");
    }

    public void writeLong(int offset, long value)
    {
        throw new UnsupportedOperationException("Method writeLong() is not implemented");
    }

    public long readLong(int offset)
    {
        throw new UnsupportedOperationException("Method readLong() is not implemented");
    }

    public void writePointer(int offset, long value)
    {
        throw new UnsupportedOperationException("Method writePointer() is not implemented");
    }

    public long readPointer(int offset)
    {
        throw new UnsupportedOperationException("Method readPointer() is not implemented");
    }

    /**
     * The two byte-array overloads have different parameter lists, so a subclass has to override
     * each one it supports.
     */
    public void writeByteArray(int offset, byte[] array, int arrayOffset, int elementSize)
    {
        throw new UnsupportedOperationException("Method writeByteArray() is not implemented");
    }

    public void readByteArray(int offset, byte[] array, int bufferOffset, int elementSize)
    {
        throw new UnsupportedOperationException("Method readByteArray() is not implemented");
    }

    public void writeByteArray(int offset, byte[] bytes)
    {
        throw new UnsupportedOperationException("Method writeByteArray() is not implemented");
    }

    public byte[] readByteArray(int offset, int len)
    {
        throw new UnsupportedOperationException("Method readByteArray() is not implemented");
    }

    /**
     * Because this method is final, every Buffer2 built on this class rejects resizing.
     */
    public final void resize(int size)
    {
        throw new UnsupportedOperationException("Method resize() is not implemented");
    }
}
