/*
 * Exposes one shared instance, created when the class loads, of an otherwise empty BoundedBuffer
 * subclass.
 */
package com.jniwrapper;

/**
 * Singleton; the constructor is private.
 */
public final class VoidType extends BoundedBuffer
{
    private static final VoidType instance = new VoidType();

    private VoidType()
    {
    }

    public static VoidType getInstance()
    {
        return instance;
    }
}
