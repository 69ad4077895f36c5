/*
 * Signed integer sized by PlatformContext.getIntLength(). The constructors store their value
 * through setHandle, and clone copies only the handle value into a new instance.
 */
package com.jniwrapper;

/**
 * Signed integral value of the platform's native int size.
 *
 */
public class NativeLong2 extends NativeNumber
{
    public NativeLong2()
    {
        super(PlatformContext.getIntLength(), false);
    }

    public NativeLong2(long long1)
    {
        this();
        setHandle(long1);
    }

    private NativeLong2(HandleHolder source)
    {
        this();
        setHandle(source.getHandle());
    }

    public Object clone()
    {
        return new NativeLong2(this);
    }
}
