package com.jniwrapper;

/**
 * This class represents simple ANSI strings array.
 */
public final class AnsiStringArray extends AbstractStringArray {
    private static final int CHAR_SIZE = 1;
    private static final byte[] NULL_TERMINATOR;

    static {
        NULL_TERMINATOR = new byte[CHAR_SIZE];
        for (int i = 0; i < NULL_TERMINATOR.length; i++) {
            NULL_TERMINATOR[i] = 0;
        }
    }

    /**
     * Creates an empty AnsiStringArray.
     */
    public AnsiStringArray() {
        this(1024);
    }

    /**
     * Creates an empty AnsiStringArray of 1024 characters; the argument is not used.
     */
    private AnsiStringArray(int length) {
        // The argument is ignored; the size is always 1024.
        this(new String[0], 1024);
    }

    /**
     * Creates an AnsiStringArray with "length" characters, initializes the array
     * by "strings".
     */
    public AnsiStringArray(String[] strings, int length) {
        super(strings, length * CHAR_SIZE, CHAR_SIZE);
    }

    /**
     * Creates a copy of the AnsiStringArray.
     *
     * @param array AnsiStringArray to copy.
     */
    private AnsiStringArray(AnsiStringArray array) {
        this(array.getStrings(), array.getLength());
    }

    protected final String decode(byte[] bytes) {
        int i = 0;
        // Decoding stops at the first zero byte or after getLength() bytes.
        while ((i < getLength() && bytes[i] != 0))
            i++;
        return new String(bytes, 0, i);
    }

    protected final byte[] encode(String aString) {
        if (aString.length() == 0) {
            // An empty string encodes to just its terminator.
            return (byte[]) NULL_TERMINATOR.clone();
        } else {
            // Encoding uses the platform's default charset.
            byte[] bytes = aString.getBytes();
            byte[] result = new byte[bytes.length + CHAR_SIZE];

            System.arraycopy(bytes, 0, result, 0, bytes.length);
            System.arraycopy(NULL_TERMINATOR, 0, result, bytes.length, NULL_TERMINATOR.length);

            return result;
        }
    }

    public final Object clone() {
        return new AnsiStringArray(this);
    }

    protected final int findLength(Buffer2 buf, int offset) {
        int i = offset;
        for (; i < offset + getSize(); i++) {
            byte b = buf.readByte(i);
            if (b == 0) {
                return i - offset;
            }
        }
        // When no zero byte is found, the whole size is returned, so callers that add one for the
        // terminator read one byte past the region.
        return getSize();
    }
}
