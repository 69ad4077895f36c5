package com.jniwrapper;

/**
 * The Instruction class encapsulates a value of the <i>int</i> type.
 */
public class Instruction extends NumericParameter
{
	/**
	 * Creates a new Integer value with the value 0.
	 */
    public Instruction()
    {
        this(0);
    }


    /**
     * Creates a new Integer value with the initial setting.
     * @param initialValue The initial value of the new parameter.
     */
    public Instruction(int initialValue)
    {
        setHandle(initialValue);
    }


    private Instruction(HandleHolder other)
    {
        this((int)other.getHandle());
    }


    /**
     * Always 4 bytes, whatever the platform.
     */
    public final int getSize()
    {
        return 4;
    }


    public Object clone()
    {
        return new Instruction(this);
    }


    public final long getHandle()
    {
        return getBuffer().readInt(getOffset());
    }


    /**
     * Keeps the low 32 bits: 0x100000005 is stored as 5. getHandle sign-extends, so 0xFFFFFFFF
     * reads back as -1.
     */
    public final void setHandle(long handle)
    {
        getBuffer().writeInt(getOffset(), (int)handle);
    }


    /**
     * Writes unconditionally; the flag is not consulted.
     */
    public final void write(Buffer2 b, int offset, boolean noROSemantic)
    {
        b.writeInt(offset, (int)getHandle());
    }


    public final void read(Buffer2 b, int offset, boolean noROSemantic)
    {
        setHandle(b.readInt(offset));
    }
}
