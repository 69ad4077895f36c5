package com.jniwrapper;

/** 
 * C <code>float</code> value.
 * 
 */
public class CFloat extends bd
{
    /**
     * Byte width of a C float on this platform, read once at class load.
     */
    private static int size = PlatformContext.getFloatLength();

    public CFloat()
    {
        this(0);
    }

    private CFloat(double value)
    {
        super(value, size);
    }

    /** 
     * Creates new <code>CFloat</code> instance based on provided object.
     * New object will be independant instance, with the same value as the source.
     * 
     * @param source source for new object
     */
    private CFloat(CFloat source)
    {
        // Copies the value only, not the source's storage.
        this(source.getValue());
    }

    public Object clone()
    {
        return new CFloat(this);
    }

    /**
     * Byte layout conversion is left to PlatformContext so it follows the platform's float format.
     */
    protected final double decode(byte[] bytes)
    {
        return PlatformContext.convertCFloatToDouble(bytes);
    }

    protected final byte[] encode(double value)
    {
        return PlatformContext.convertDoubleToCFloat(value);
    }
}
