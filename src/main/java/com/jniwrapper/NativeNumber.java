/*
 * Picks a fixed-width numeric parameter from a byte size and a signedness flag, wraps it, and
 * exposes its value as a long handle. Equality, hash code and string form are all based on that
 * handle.
 */
package com.jniwrapper;

/**
 * Integral value of a platform dependent size.
 */
abstract class NativeNumber extends ValueBase implements HandleHolder
{

    protected NativeNumber(int size, boolean isUnsigned)
    {
        super(numericParameter(size, isUnsigned));
    }

    /**
     * Sizes 1, 2 and 4 choose the unsigned or the signed class by isUnsigned, size 8 always gives
     * Int32Value, and any other size, such as 3, throws IllegalArgumentException.
     */
    private static NumericParameter numericParameter(int size, boolean isUnsigned)
    {
        NumericParameter result = null;
        switch (size)
        {
            case 1:
                result = isUnsigned ? new UnsignedByte() : new ByteParameter();
                break;
            case 2:
                result = isUnsigned ? new bg() : new Int16();
                break;
            case 4:
                result = isUnsigned ? new Marker() : new Instruction();
                break;
            case 8:   // the unsigned flag is ignored for 8 bytes
                result = new Int32Value();
                break;
            default:
                throw new IllegalArgumentException();
        }
        return result;
    }

    public abstract Object clone();

    public final long getHandle()
    {
        return ((HandleHolder)getWrapped()).getHandle();
    }

    public final void setHandle(long value)
    {
        ((HandleHolder)getWrapped()).setHandle(value);
    }

    /**
     * Equal to any HandleHolder with the same handle, even one of another class, so a NativeLong2
     * holding 5 equals every HandleHolder whose handle is 5.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof HandleHolder)
        {
            return getHandle() == ((HandleHolder)obj).getHandle();
        }
        else
        {
            return super.equals(obj);
        }
    }

    /**
     * The cast keeps only the low 32 bits, so handle 0x100000005 hashes like 5; equal handles
     * still give equal hashes, as equals requires.
     */
    public int hashCode()
    {
        return (int)getHandle();
    }

    public String toString()
    {
        return Long.toString(getHandle());
    }
}
