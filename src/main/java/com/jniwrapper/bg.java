package com.jniwrapper;

/**
 * This wrapper class represents the unsigned short integer data type. It corresponds to the C++ <code>unsigned short</code> type. 
 * In addition, it extends 
 * {@link com.jniwrapper.NumericParameter NumericParameter}.
 */
public class bg extends NumericParameter
{

    /**
     * Creates an unsigned short integer with the value set to 0.
     */
    public bg()
    {
        this(0);
    }

    private bg(int initialValue)
    {
        setHandle(initialValue);
    }

    private bg(HandleHolder handleHolder)
    {
        this((int)handleHolder.getHandle());
    }

    /**
     * Returns the size of this unsigned short integer object.
     * @return size of this unsigned short integer
     */
    public final int getSize()
    {
        return 2;
    }

    /**
     * Returns a deep copy of this wrapper object.
     * @return copy of this object.
     */
    public Object clone()
    {
        return new bg(this);
    }

    /**
     * Returns the value of this wrapper object.
     * @return value of this object
     */
    public final long getHandle()
    {
        // readShort is signed, so negative values are shifted into the range 0 to 65535. Example:
        // -1 becomes 65535.
        long value = getBuffer().readShort(getOffset());
        if(value >= 0L)
        {
            return value;
        } else
        {
            return value + 65536L;
        }
    }

    /**
     * Sets specified value of this object.
     * @param value the new value
     */
    public final void setHandle(long value)
    {
        // Only the low 16 bits are stored, so 65536 writes 0.
        getBuffer().writeShort(getOffset(), (short)(int)(value & 65535L));
    }

    final long getReturnFlags()
    {
        return 4L;
    }

    public final void write(Buffer2 buffer, int offset, boolean forcePacking)
    {
        buffer.writeShort(offset, (short)(int) getHandle());
    }

    public final void read(Buffer2 buffer, int offset, boolean forcePacking)
    {
        setHandle(buffer.readShort(offset) & 65535);
    }

    public final void writeIfNotFlagged(Buffer2 buffer, int offset, boolean forcePacking)
    {
        if(!forcePacking)
        {
            buffer.writeShort(offset, (short)(int) getHandle());
        }
    }

    public final void readIfFlagged(Buffer2 buffer, int offset, boolean forcePacking)
    {
        if(forcePacking)
        {
            // Unlike read, this stores the signed short, but the 16-bit mask in setValue keeps the
            // stored bits the same.
            setHandle(buffer.readShort(offset));
        }
    }
}
