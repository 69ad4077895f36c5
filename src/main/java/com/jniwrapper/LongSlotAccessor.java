package com.jniwrapper;

/**
 * Supports access to long-slot storage.
 */
final class LongSlotAccessor extends BoundedBuffer
{
    /**
     * This holds a single value. Every offset is only range-checked, and every setter replaces the
     * whole stored long.
     */
    public final void setInt(int addr, int value)
    {
        checkOffset(addr);
        this.value = value;
    }

    public final int getInt(int addr)
    {
        checkOffset(addr);
        // Narrower getters truncate the stored long to the requested width.
        return (int) this.value;
    }

    public final void setLong(int addr, long value)
    {
        checkOffset(addr);
        this.value = value;
    }

    public final long getLong(int addr)
    {
        checkOffset(addr);
        return this.value;
    }

    public final byte getByte(int addr)
    {
        checkOffset(addr);
        return (byte) this.value;
    }

    public final void setShort(int addr, short value)
    {
        checkOffset(addr);
        this.value = value;
    }

    public final short getShort(int addr)
    {
        checkOffset(addr);
        return (short) this.value;
    }

    public final void setByte(int addr, byte value)
    {
        checkOffset(addr);
        this.value = value;
    }

    private long value;
}
