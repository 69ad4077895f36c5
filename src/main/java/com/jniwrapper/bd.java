package com.jniwrapper;

/**
 * The common superclass for all floating-point number wrapper classes.
 */
public abstract class bd extends Parameter
{
    /**
     * Fixed at construction; every read and write copies exactly this many bytes.
     */
    private final int size;

    /**
     * Creates floating-point number wrapper object representing the specified floating-point number in the specified byte size.
     * @param value initial value of the wrapper object
     * @param size  the number byte size
     */
    protected bd(double value, int size)
    {
        super(new ByteStorage(size), 0);
        this.size = size;
        byte abyte0[] = encode(value);
        getBuffer().writeByteArray(getOffset(), abyte0);
    }

    long getReturnFlags()
    {
        return 1L;
    }

    public final int getSize()
    {
        return size;
    }

    public final void write(Buffer2 destinationBuffer, int destinationOffset, boolean force)
    {
        byte abyte0[] = getBuffer().readByteArray(getOffset(), size);
        destinationBuffer.writeByteArray(destinationOffset, abyte0, 0, size);
    }

    public final void read(Buffer2 sourceBuffer, int sourceOffset, boolean forcePacking)
    {
        byte abyte0[] = sourceBuffer.readByteArray(sourceOffset, size);
        getBuffer().writeByteArray(getOffset(), abyte0);
    }

    /**
     * This method decodes a raw byte array into a double value. Implemented to allow different
     * byte orders for decoding.
     *
     * @param data the byte array to be decoded
     * @return the double value corresponding to this raw byte value
     */
    protected abstract double decode(byte data[]);

    /**
     * This method encodes a double into a byte array. Implemented to allow different
     * byte orders for encoding.
     *
     * @param value the double to be encoded
     * @return the byte array which is a raw representation of the double value
     */
    protected abstract byte[] encode(double value);

    /**
     * Returns the value stored in this object as a <code>double</code>.
     *
     * @return the value stored in this object as a <code>double</code>
     */
    public final double getValue()
    {
        byte abyte0[] = getBuffer().readByteArray(getOffset(), size);
        return decode(abyte0);
    }

    /**
     * Holds just the value bytes. All copies start at its index 0 whatever offset is passed; the
     * offset is only checked.
     */
    static final class ByteStorage extends BoundedBuffer
    {
        private byte data[];


        public ByteStorage(int size)
        {
            data = new byte[size];
        }


        public final byte[] readByteArray(int begin, int length)
        {
            checkOffset(begin);
            byte res[] = new byte[length];
            // Throws if length exceeds the storage size.
            System.arraycopy(data, 0, res, 0, length);
            return res;
        }


        public final void writeByteArray(int begin, byte bytes[])
        {
            checkOffset(begin);
            System.arraycopy(bytes, 0, data, 0, bytes.length);
        }


        public final void writeByteArray(int begin, byte src[], int begin1, int length)
        {
            checkOffset(begin);
            System.arraycopy(src, begin1, data, 0, length);
        }


        public final void readByteArray(int begin, byte dst[], int begin1, int length)
        {
            checkOffset(begin);
            System.arraycopy(data, 0, dst, begin1, length);
        }
    }

    /**
     * Returns the string representation of this object.
     * @return a string representation of this object
     */
    public String toString()
    {
        return Double.toString(getValue());
    }
}
