package com.jniwrapper;

/**
 * The NativeString class encapsulates a zero-terminated string of single-byte characters
 * as a single parameter.
 */
public final class NativeString extends TextBase{

	/**
	 * One byte per character, so sizes in characters equal sizes in bytes.
	 */
	private static final int CHAR_WIDTH = 1;
    
	public NativeString() {
		// Default capacity of 256 characters.
		this(256);
	}// NativeString()
    
    /**
     * Creates a new NativeString object with the specified size of allocated memory region.
     * 
     * @param maxLength the maximum possible length of the string in characters.
     */
    public NativeString(int maxLength) {
        this("", maxLength);
    }// NativeString(maxLength)

	/**
	 * Creates a new NativeString object for the specified string.
	 *
	 * @param value The initial string.
	 */
	public NativeString(String value) {
		this(encode(value));
	}
    
    private NativeString(String value, int maxLength) {
        // Capacity is given in characters and scaled to bytes.
        this(encode(value), (maxLength * CHAR_WIDTH));
    }//NativeString(value, maxLength)
	
	public NativeString(byte[] bytes) {
		// Adds one character for the terminator: "abc" (3 bytes) gets capacity 4.
		this(bytes, bytes.length + CHAR_WIDTH);
	}// NativeString(bytes)

	private NativeString(byte[] bytes, int maxLength) {
		super(bytes, maxLength, CHAR_WIDTH);
	}// NativeString()
    
    private NativeString(NativeString other) {
        // The copy re-encodes the string and uses getLength() as its capacity.
        this(other.getValue(), other.getLength());
    }// NativeString()

	protected final String decode(byte[] buffer) {
		// Uses the platform default charset, matching encode().
		return new String(buffer);
	}// decode()
	
	private static byte[] encode(String s) {
		byte[] bytes;

		// A null string throws NullPointerException here.
		if (s.length() == 0) {
			bytes = new byte[0];
		} else {
			bytes = s.getBytes();
		}

		return bytes;
	}// encode()
    
    public final Object clone() {
        return new NativeString(this);
    }// clone()

	/**
	 * Counts bytes before the first zero within getSize() bytes: 'h','i',0 gives 2. With no zero,
	 * getSize() is returned.
	 */
	protected final int findLength(Buffer2 buffer, int offset) {
		byte b;

		for (int i = offset; i < offset + getSize(); i++) {

			if ((b = buffer.readByte(i)) == 0) {
				return i - offset;
			}// if
		}

		// Terminator is not found. Return the whole buffer length
		return getSize();
	}// findLength()
	
    public final int getWidth() {
        return CHAR_WIDTH;
    }// getWidth()

	/**
	 * Provides the width of a single character.
	 *
	 * @return The number of bytes required to store one character.
	 */
	public final int getCharSize() {
		return CHAR_WIDTH;
	}// getCharSize()
    
}// class NativeString
