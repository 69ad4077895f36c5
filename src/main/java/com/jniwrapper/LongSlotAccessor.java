/*
 * Keeps one long value as its whole storage: each write, at any offset checkOffset accepts,
 * replaces that value, and each read narrows it by a cast, so the address selects nothing beyond
 * the bounds check.
 */
package com.jniwrapper;

/**
 * Supports access to long-slot storage.
 */
final class LongSlotAccessor extends BoundedBuffer
{
    public final void writeInt(int addr, int value)
    {
        checkOffset(addr);
        this.value = value;
    }

    public final int readInt(int addr)
    {
        checkOffset(addr);
        return (int) this.value;
    }

    public final void writeLong(int addr, long value)
    {
        checkOffset(addr);
        this.value = value;
    }

    public final long readLong(int addr)
    {
        checkOffset(addr);
        return this.value;
    }

    public final byte readByte(int addr)
    {
        checkOffset(addr);
        return (byte) this.value;
    }

    public final void writeShort(int addr, short value)
    {
        checkOffset(addr);
        this.value = value;
    }

    public final short readShort(int addr)
    {
        checkOffset(addr);
        return (short) this.value;
    }

    public final void writeByte(int addr, byte value)
    {
        checkOffset(addr);
        this.value = value;
    }

    /**
     * Byte, short and int writes widen with sign extension; e.g. after writeLong(0, 0x1FF),
     * readByte returns -1 and readShort returns 511.
     */
    private long value;
}
