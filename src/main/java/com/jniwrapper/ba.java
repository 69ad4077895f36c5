package com.jniwrapper;

/**
 * This class represents the C/C++ <code>long</code> integral type.
 */
public class ba extends NativeNumber
{
    /**
     * Creates new instance
     */
    public ba()
    {
        // Size comes from the platform's long length, so it is 4 or 8 bytes depending on the
        // target.
        super(PlatformContext.getLongLength(), false);
    }

    private ba(HandleHolder handleHolder)
    {
        this();
        setHandle(handleHolder.getHandle());
    }

    /**
     * Creates a copy of this instance
     *
     * @return copy of this instance
     */
    public Object clone()
    {
        return new ba(this);
    }
}
