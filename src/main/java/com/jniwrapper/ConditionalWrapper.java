/*
 * Wraps another Parameter through ValueBase and passes each transfer on or drops it depending on
 * the boolean third argument. write and writeIfNotOutput pass through only when it is false, and
 * read and readIfOutput only when it is true.
 */
package com.jniwrapper;

/**
 * Wraps a parameter so that it is written only when the flag is
 * <code>false</code> and read only when it is <code>true</code>.
 */
public class ConditionalWrapper extends ValueBase
{
    private ConditionalWrapper(Parameter parameter)
    {
        super(parameter);
    }

    private ConditionalWrapper(ConditionalWrapper source)
    {
        // Clones the wrapped parameter, so the copy does not share it with the source.
        this((Parameter)source.getWrapped().clone());
    }

    public final void write(Buffer2 buffer, int offset, boolean isBigEndian)
    {
        if(!isBigEndian)
        {
            super.write(buffer, offset, isBigEndian);
        }
    }

    public final void read(Buffer2 buffer, int offset, boolean isBigEndian)
    {
        if(isBigEndian)
        {
            super.read(buffer, offset, isBigEndian);
        }
    }

    public final void writeIfNotOutput(Buffer2 buffer, int offset, boolean direction)
    {
        if(!direction)
        {
            super.writeIfNotOutput(buffer, offset, direction);
        }
    }

    public final void readIfOutput(Buffer2 buffer, int offset, boolean direction)
    {
        if(direction)
        {
            super.readIfOutput(buffer, offset, direction);
        }
    }

    public Object clone()
    {
        return new ConditionalWrapper(this);
    }
}
