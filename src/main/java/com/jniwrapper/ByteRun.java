package com.jniwrapper;

/**
 * Bit field member of a structure: width bits at a bit offset inside a byte array that the
 * structure shares among a run of consecutive bit fields.
 */
public class ByteRun extends Parameter
{
    private final int width;
    private int bitOffset;
    private ArrayParameter storage;

    /**
     * The VoidType base with size 0 gives the field no storage of its own. Its bits live in the
     * shared run array.
     */
    public ByteRun(int width)
    {
        super(VoidType.getInstance(), 0);
        this.width = width;
    }

    public final int getWidth()
    {
        return width;
    }

    final void setBitOffset(int bitOffset)
    {
        this.bitOffset = bitOffset;
    }

    final void setStorage(ArrayParameter storage)
    {
        this.storage = storage;
    }

    /**
     * The byte array holding this field and the others of its run; null until the structure sets
     * it.
     */
    public final ArrayParameter getArray()
    {
        return storage;
    }

    /**
     * This is the number of bytes the field touches from its first byte. For example, bitOffset 5
     * and width 6 give (5 + 6 + 7) / 8 = 2, because the field crosses a byte boundary.
     */
    public final int getSize()
    {
        return (bitOffset % 8 + width + 7) / 8;
    }

    /**
     * Writes the whole shared array, so every field of the run is written. Does nothing until
     * setStorage has been called.
     */
    public final void write(Buffer2 buffer, int offset, boolean unalignedAccessSupported)
    {
        if (storage != null)
        {
            storage.write(buffer, offset, unalignedAccessSupported);
        }
    }

    public final void read(Buffer2 buffer, int offset, boolean unalignedAccessSupported)
    {
        if (storage != null)
        {
            storage.read(buffer, offset, unalignedAccessSupported);
        }
    }

    /**
     * Only width is carried over. The bit offset and storage start empty, so a structure must
     * place the clone again.
     */
    public Object clone()
    {
        return new ByteRun(width);
    }
}
