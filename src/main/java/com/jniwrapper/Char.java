/*
 * Parameter holding one byte read as an unsigned character, kept in a LongSlotAccessor at offset
 * 0. Reads mask with 0xFF, so stored bytes come back in the range 0..255.
 */
package com.jniwrapper;

/**
 * One-byte character with values 0..255.
 */
public class Char extends Parameter {
	
	public Char() {
		this('\0');
	}

    private Char(char value) {
        super(new LongSlotAccessor(), 0);
        setValue(value);
    }

    /**
     * Copies the value into a new slot, so the clone does not share storage.
     */
    private Char(Char other) {
        this(other.getValue());
    }

    private char getValue() {
        return (char) (getBuffer().readByte(getOffset()) & 0xFF);
    }

    private void setValue(char value) {
        // Values above 255 are rejected before the narrowing cast to byte.
        if (value > 255) {
            throw new IllegalArgumentException("value must be less than 255");
        }
        getBuffer().writeByte(getOffset(), (byte) value);
    }

    final long getReturnFlags() {
        return 4;
    }

    public final int getSize() {
        return 1;
    }

    public Object clone() {
        return new Char(this);
    }

    public boolean equals(Object o) {
        if (o instanceof Char) {
            return getValue() == ((Char) o).getValue();
        }
        // Objects that are not a Char fall back to the superclass comparison.
        return super.equals(o);
    }

    public int hashCode() {
        return (int) getValue();
    }

    public final void write(Buffer2 b, int offset, boolean assignExpression) {
        b.writeByte(offset, (byte) getValue());
    }

    public final void read(Buffer2 b, int offset, boolean assignExpression) {
        // Masking keeps byte 0xE9 as 233 instead of sign-extending it to a negative value.
        setValue((char) (b.readByte(offset) & 0xFF));
    }

    public final void writeIfNotOutput(Buffer2 b, int offset, boolean assignExpression) {
        // Writes only when assignExpression is false; readIfOutput reads back only when it is
        // true.
        if (!assignExpression) {
            b.writeByte(offset, (byte) getValue());
        }
    }

    public final void readIfOutput(Buffer2 b, int offset, boolean assignExpression) {
        if (assignExpression) {
            setValue((char) (b.readByte(offset) & 0xFF));
        }
    }

    /**
     * Renders the value as one character, for example 65 gives "A".
     */
    public String toString() {
        return Character.toString(getValue());
    }
}
