package com.jniwrapper;

/**
 * The Int64Value class encapsulates a value of the native double type.
 */
public class Int64Value extends bd
{

	/**
	 * Holds a native double; its byte size comes from the platform.
	 */
	private static int DOUBLE_SIZE = PlatformContext.getDoubleLength();

    public Int64Value()
    {
        this(0.0d);
    }


    private Int64Value(double value)
    {
        super(value, DOUBLE_SIZE);
    }


    private Int64Value(Int64Value other)
    {
        this(other.getValue());
    }


    public Object clone()
    {
        return new Int64Value(this);
    }


    /**
     * Converts a C double to a Java double using PlatformContext.convertCDoubleToDouble().
     *
     * @param cDouble The C double bytes.
     */
    protected final double decode(byte[] cDouble)
    {
        // Byte layout conversions are left to PlatformContext in both directions.
        return PlatformContext.convertCDoubleToDouble(cDouble);
    }


    /**
     * Converts a Java double into a C double using PlatformContext.convertDoubleToCDouble().
     *
     * @param value The value to convert to a C double.
     *
     * @return The array of bytes representing a C double.
     */
    protected final byte[] encode(double value)
    {
        return PlatformContext.convertDoubleToCDouble(value);
    }


    final long getReturnFlags()
    {
        // Sets bit 0x40 (a double) on top of the parent's flags: 1 becomes 0x41.
        return super.getReturnFlags() | 0x40L;
    }
}
