package com.jniwrapper;

/**
 * Wrapper for the wide char string 'wchar_t *'.
 * The size of a wide character is platform dependent.
 *
 */
public final class WideString2 extends AbstractStringArray
{
    /**
     * Byte width of one wide char, read once at class load; the terminator is that many zero
     * bytes.
     */
    private static final int charSize3;
    private static final byte[] terminator;

    static
    {
        charSize3 = PlatformContext.getWideCharLength();
        terminator = new byte[charSize3];
        for (int i = 0; i < terminator.length; i++)
        {
            terminator[i] = 0;
        }
    }

    /**
     * Creates a WideString2 object with default length of 1024 chars.
     * The actual strings originally assigned to the wide char are empty.
     */
    public WideString2()
    {
        this(1024);
    }

    /**
     * Creates a WideString2 object with default length.
     *
     * @param length length of the underlying string contained in this wide string
     */
    private WideString2(int length)
    {
        this(new String[0], 1024);
    }

    /**
     * Creates WideString2 object.
     *
     * @param strs   Java Strings initially assigned to the wide char
     * @param length maximum length of the "string" pointer
     */
    public WideString2(String[] strs, int length)
    {
        // Length is given in chars and stored in bytes: 1024 chars with 4-byte wide chars give
        // 4096 bytes.
        super(strs, length*charSize3, charSize3);
    }

    private WideString2(WideString2 copy)
    {
        this(copy.getStrings(), copy.getLength());
    }

    protected final String decode(byte[] array)
    {
        // Decoding stops at the first zero char, so bytes after it are ignored; at most
        // getLength() chars are read.
        char[] chr = new char[getLength()];
        int i;
        for (i = 0; i < getLength(); i++)
        {
            int off = i*getCharSize();
            bb wc = new bb();
            wc.read(array, off);
            if(wc.getValue() == 0)
            {
                break;
            }
            chr[i] = wc.getValue();
        }
        return new String(chr, 0, i);
    }

    protected final byte[] encode(String str)
    {
        char[] chars = str.toCharArray();
        // One extra slot holds the terminator: "abc" with 2-byte chars gives 8 bytes, the last 2
        // zero.
        byte[] res = new byte[(chars.length + 1)*charSize3];
        for (int i = 0; i < chars.length; i++)
        {
            int offset = i*charSize3;
            // Each Java char becomes one wide char, so a surrogate pair stays as two units.
            bb wc = new bb(chars[i]);
            wc.write(res, offset);
        }
        System.arraycopy(terminator, 0, res, chars.length*charSize3, terminator.length);

        return res;
    }

    public final Object clone()
    {
        return new WideString2(this);
    }

    protected final int findLength(Buffer2 buffer, int offset)
    {
        // Scans char by char for a slot whose bytes are all zero. The result is in chars: with
        // 2-byte chars, the bytes 'h',0,'i',0,0,0 give 2.
        for (int i = offset; i < offset + getSize(); i += charSize3)
        {
            boolean nullFound = true;
            for (int p = i; p < i + charSize3; p++)
            {
                if (buffer.readByte(p) != 0)
                {
                    nullFound = false;
                    break;
                }
            }
            if(nullFound)
            {
                return (i - offset)/ charSize3;
            }
        }
        // With no terminator found, the full capacity in chars is returned.
        return getSize()/ charSize3;
    }
}
