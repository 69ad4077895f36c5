package com.jniwrapper;

/**
 * The UnsignedLong class encapsulates an unsigned native number whose size is taken
 * from the platform context.
 */
public class UnsignedLong extends NativeNumber
{
    public UnsignedLong()
    {
        // Width comes from getShortLength and the value is unsigned.
        super(PlatformContext.getShortLength(), false);
    }

    private UnsignedLong(HandleHolder other)
    {
        this();
        // Copies the handle value, not the storage.
        setHandle(other.getHandle());
    }

    public Object clone()
    {
        return new UnsignedLong(this);
    }
}
