package com.jniwrapper;

/**
 * The Int16 class encapsulates a 16-bit signed value.<br>
 */
public class Int16 extends NumericParameter
{
	/**
	 * Creates a new Int16 object with the value 0.
	 */
    public Int16()
    {
        this((short)0);
    }


    /**
     * Creates a new Short value with the initial setting.
     *
     * @param initialValue The initial value of the new parameter.
     */
    private Int16(short initialValue)
    {
        setHandle(initialValue);
    }


    private Int16(HandleHolder other)
    {
        this((short)other.getHandle());
    }


    /**
     * Two bytes.
     */
    public final int getSize()
    {
        return 2;
    }


    public Object clone()
    {
        return new Int16(this);
    }


    public final long getHandle()
    {
        return getBuffer().readShort(getOffset());
    }


    public final void setHandle(long handle)
    {
        // Keeps 16 bits: 40000 is stored as -25536, and getHandle returns it sign-extended.
        getBuffer().writeShort(getOffset(), (short)handle);
    }

    
    final long getReturnFlags()
    {
        return 4;
    }


    public final void write(Buffer2 b, int offset, boolean noROSemantic)
    {
        b.writeShort(offset, (short)getHandle());
    }


    public final void read(Buffer2 b, int offset, boolean noROSemantic)
    {
        setHandle(b.readShort(offset));
    }


    /**
     * Writes only when the flag is false.
     */
    public final void writeIfNotOutput(Buffer2 b, int offset, boolean noROSemantic)
    {
        if (!noROSemantic)
        {
            b.writeShort(offset, (short)getHandle());
        }
    }


    /**
     * Reads only when the flag is true, the reverse of writeIfNotOutput.
     */
    public final void readIfOutput(Buffer2 b, int offset, boolean noROSemantic)
    {
        if (noROSemantic)
        {
            setHandle(b.readShort(offset));
        }
    }
}
