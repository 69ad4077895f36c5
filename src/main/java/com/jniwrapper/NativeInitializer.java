package com.jniwrapper;

/**
 * Library placeholder with a zero handle.
 */
final class NativeInitializer extends Library
{
    public NativeInitializer()
    {
        super("null");
    }

    /**
     * The handle is always 0, whatever name is passed to Library.
     */
    final long getHandle()
    {
        return 0;
    }
}
