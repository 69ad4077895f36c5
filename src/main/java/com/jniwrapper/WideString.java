package com.jniwrapper;

import java.io.UnsupportedEncodingException;

/**
 * This class implements wrapper for wide character strings. It is used in the instances of wide
 * character string parameter.
 */
public final class WideString extends TextBase
{
    /**
     * Holds the size of a wide character.
     */
    private static final int charSize2 = PlatformContext.getWideCharLength();

    /**
     * Any wide character width other than 2 is treated as UTF-32LE.
     */
    private static final String charset = charSize2 == 2 ? "UTF-16LE" : "UTF-32LE";
    
    /**
     * Constructs a wide string with length equals to 256.
     */
    public WideString()
    {
        this(256);
    }

    /**
     * The length argument is ignored; the capacity is always 256 characters.
     */
    private WideString(int length)
    {
        this("", 256);
    }

    /**
     * Constructs a wide string with specified initial value.
     * @param value  initial value
     */
    public WideString(String value)
    {
        this(encode(value));
    }

    private WideString(String value, int maxLength)
    {
        this(encode(value), maxLength * charSize2);
    }

    private WideString(byte buffer[])
    {
        // One extra character width is reserved for the null terminator. Example: "ab" in UTF-16LE
        // is 4 bytes, so capacity is 6.
        this(buffer, buffer.length + charSize2);
    }

    private WideString(byte buffer[], int length)
    {
        super(buffer, length, charSize2);
    }

    private WideString(WideString wideString)
    {
        this(wideString.getValue(), wideString.getLength());
    }

    protected final String decode(byte byteBuffer[])
    {
        try
        {
            return new String(byteBuffer, charset);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static byte[] encode(String s)
    {
        try
        {
            return s.getBytes(charset);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a newly created deep copy of the given wide string. It actually returns the 
     * <code>WideString</code> object.
     *
     * @return clone of the given wide string
     */
    public final Object clone()
    {
        return new WideString(this);
    }

    /**
     * Scans whole characters for one whose bytes are all zero and returns its index. Without one,
     * the length is the full capacity in characters.
     */
    protected final int findLength(Buffer2 source, int start)
    {
        for(int i = start; i < start + getSize(); i += charSize2)
        {
            boolean nullFound = true;
            for(int j = i; j < i + charSize2; j++)
            {
                if(source.readByte(j) != 0)
                {
                    nullFound = false;
                    break;
                }
            }

            if(nullFound)
            {
                return (i - start) / charSize2;
            }
        }

        return getSize() / charSize2;
    }

    /**
     * Returns the size in bytes of one character of this string.
     *
     * @return size of one character
     */
    public final int getDataSize()
    {
        return charSize2;
    }
}
