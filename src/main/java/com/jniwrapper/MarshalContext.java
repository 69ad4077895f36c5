package com.jniwrapper;

/**
 * Buffer that holds a single pointer-sized value; every access checks the offset.
 */
final class MarshalContext extends BoundedBuffer
{
    private long value;

    /**
     * The index is only checked; the single pointer lives in a field, not in bytes.
     */
    public final long readPointer(int index)
    {
        checkOffset(index);
        return value;
    }

    public final void writePointer(int index, long value)
    {
        checkOffset(index);
        this.value = value;
    }
}
