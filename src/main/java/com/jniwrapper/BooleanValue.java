/*
 * Stores a boolean as an integer in its own buffer, with a width equal to the platform bool
 * length. readValue and writeValue pick a 1-, 2-, 4- or 8-byte access from that width, and every
 * getter, setter, copy and toString goes through them.
 */
package com.jniwrapper;

/**
 * <p>This class is a wrapper for boolean types; a nonzero value is <code>true</code>.
 * Its size is the platform's bool length.
 */
public final class BooleanValue extends NumericParameter {
    public BooleanValue() {
        this(false);
    }

    public BooleanValue(boolean value) {
        // true is stored as 1, false as 0.
        setHandle(value ? 1 : 0);
    }

    public final int getSize() {
        return PlatformContext.getBoolLength();
    }

    /**
     * The copy is normalised: a stored handle of 5 clones as 1.
     */
    public Object clone() {
        return new BooleanValue(getHandle() != 0);
    }

    public final long getHandle() {
        return readValue(getBuffer(), getOffset());
    }

    public final void setHandle(long value) {
        writeValue(getBuffer(), getOffset(), value);
    }

    public final void write(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        writeValue(buffer, offset, getHandle());
    }

    public final void read(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        setHandle(readValue(buffer, offset));
    }

    private long readValue(Buffer2 buffer, int offset) {
        // Any size other than 1, 2 or 4 is treated as 8 bytes.
        switch (getSize()) {
            case 1: return buffer.readByte(offset);
            case 2: return buffer.readShort(offset);
            case 4: return buffer.readInt(offset);
            default: return buffer.readLong(offset);
        }
    }

    private void writeValue(Buffer2 buffer, int offset, long value) {
        switch (getSize()) {
            // The casts keep only the low bits, so setHandle(256) with a 1-byte bool stores 0 and
            // reads back as false.
            case 1: buffer.writeByte(offset, (byte) value); break;
            case 2: buffer.writeShort(offset, (short) value); break;
            case 4: buffer.writeInt(offset, (int) value); break;
            default: buffer.writeLong(offset, value);
        }
    }

    /**
     * Any nonzero handle prints "true".
     */
    public final String toString() {
        return Boolean.toString(getHandle() != 0);
    }
}
