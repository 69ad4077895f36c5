/*
 * Holds one byte in its buffer and exposes it through getHandle as an unsigned value from 0 to
 * 255.
 */
package com.jniwrapper;

/**
 * This class is a mapping to unsigned char type.
 *
 */
public class UnsignedByte extends NumericParameter
{
    public UnsignedByte()
    {
        this((short) 0);
    }

    private UnsignedByte(HandleHolder handle)
    {
        this((short) handle.getHandle());
    }

    public UnsignedByte(short value)
    {
        super();
        setHandle(value);
    }

    public final int getSize()
    {
        return 1;
    }

    public Object clone()
    {
        return new UnsignedByte(this);
    }

    /**
     * readByte is signed, so 256 is added to negative values; e.g. a stored byte of -1 returns
     * 255.
     */
    public final long getHandle()
    {
        long val = getBuffer().readByte(getOffset());
        if (val >= 0)
        {
            return val;
        }
        else
        {
            return val + 256;
        }
    }

    /**
     * Only the low 8 bits are kept; e.g. 300 is stored as 300 & 0xFF = 44.
     */
    public final void setHandle(long value)
    {
        getBuffer().writeByte(getOffset(), (byte) (value & 0xFFL));
    }

    final long getReturnFlags()
    {
        return 4;
    }

    public final void write(Buffer2 buffer, int offset, boolean inFlag)
    {
        buffer.writeByte(offset, (byte) getHandle());
    }

    public final void read(Buffer2 buffer, int offset, boolean outFlag)
    {
        setHandle((short) buffer.readByte(offset) & (short) 0xFF);
    }

    /**
     * Writes two bytes (a short) and only when inFlag is false; readIn below reads only when
     * outFlag is true.
     */
    public final void writeOut(Buffer2 buffer, int offset, boolean inFlag)
    {
        if (!inFlag)
        {
            buffer.writeShort(offset, (short) getHandle());
        }
    }

    public final void readIn(Buffer2 buffer, int offset, boolean outFlag)
    {
        if (outFlag)
        {
            setHandle(buffer.readByte(offset));
        }
    }
}
