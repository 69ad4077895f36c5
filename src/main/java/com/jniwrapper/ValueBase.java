/*
 * Parameter that hands its size, data size, return flags, reading and writing to another parameter
 * given at construction. It is built over a void type of size 0, so everything it reports comes
 * from the wrapped parameter. Attaching it to a buffer attaches both it and the wrapped parameter
 * at the same place.
 */
package com.jniwrapper;

/**
 * Base of parameters that keep their value in a wrapped parameter: size, data and the buffer
 * placement are passed on to it.
 */
public abstract class ValueBase extends Parameter
{
    private final Parameter wrapped;

    protected ValueBase(Parameter wrapped)
    {
        // The base is void with size 0 because getSize, getDataSize, write and read never use it
        // and go to the wrapped parameter instead.
        super(VoidType.getInstance(), 0);
        this.wrapped = wrapped;
    }

    protected Parameter getWrapped()
    {
        return wrapped;
    }

    public int getSize()
    {
        return wrapped.getSize();
    }

    public int getDataSize()
    {
        return wrapped.getDataSize();
    }

    long getReturnFlags()
    {
        return wrapped.getReturnFlags();
    }

    public void write(Buffer2 buffer, int offset, boolean unalignedAccessSupported)
    {
        wrapped.write(buffer, offset, unalignedAccessSupported);
    }

    public void read(Buffer2 buffer, int offset, boolean unalignedAccessSupported)
    {
        wrapped.read(buffer, offset, unalignedAccessSupported);
    }

    protected void attach(Buffer2 buffer, int offset, boolean unalignedAccessSupported)
    {
        super.attach(buffer, offset, unalignedAccessSupported);
        // The wrapped parameter needs the same buffer and offset, because write and read are
        // passed on to it.
        wrapped.attach(buffer, offset, unalignedAccessSupported);
    }
}
