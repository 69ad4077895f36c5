package com.jniwrapper;

/**
 * Wide character. It displays one character in a
 * <code>WideString</code> object and depends on the platform used.
 */
public class bb extends ValueBase
{

    /**
     * Creates wide character with the value of the default character code: '\0'.
     */
    public bb()
    {
        this('\0');
    }

    /**
     * Creates wide character with the specified initial value.
     * @param initialValue initial value of this wide character
     */
    public bb(char initialValue)
    {
        super(createNumeric());
        ((HandleHolder)getWrapped()).setHandle(initialValue);
    }

    // picks the unsigned type matching the platform's wide character size
    private static NumericParameter createNumeric()
    {
        NumericParameter numeric;
        switch(PlatformContext.getWideCharLength())
        {
            case 1:
                numeric = new UnsignedByte();
                break;
            case 2:
                numeric = new bg();
                break;
            case 4:
                numeric = new Marker();
                break;
            default:
                throw new IllegalStateException("Wide character length is not supported: " + PlatformContext.getWideCharLength());
        }
        return numeric;
    }

    private bb(bb wideChar)
    {
        this(wideChar.getValue());
    }

    /**
     * Returns the size of this wide character object.
     * @return size of the underlying wide character type
     */
    public final int getSize()
    {
        return PlatformContext.getWideCharLength();
    }

    /**
     * Returns a deep copy of this <code>bb</code> instance.
     * @return copy of this <code>bb</code> instance
     */
    public Object clone()
    {
        return new bb(this);
    }

    /**
     * Returns the value of this wide character as a <code>char</code> value.
     * @return value of this wide character
     */
    public final char getValue()
    {
        return (char)((HandleHolder)getWrapped()).getHandle();
    }

    public String toString()
    {
        return getClass().getName() + " value: " + String.valueOf(getValue());
    }
}
