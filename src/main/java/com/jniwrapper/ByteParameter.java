/*
 * Holds one byte in the parameter's own buffer at its offset. The handle getter and setter read
 * and write that single byte, and the reported size is always 1.
 */
package com.jniwrapper;

/**
 * Wraps a native one-byte value.
 */
public class ByteParameter extends NumericParameter {
    public ByteParameter() {
        this((byte) 0);
    }

    public ByteParameter(byte value) {
        setHandle(value);
    }

    /**
     * Used by clone: the new instance is built from the source's current byte value.
     */
    private ByteParameter(HandleHolder source) {
        this((byte) source.getHandle());
    }

    public final int getSize() {
        return 1;
    }

    public Object clone() {
        return new ByteParameter(this);
    }

    public final long getHandle() {
        return getBuffer().readByte(getOffset());
    }

    /**
     * The cast keeps only the low 8 bits, so 300 is stored as 44.
     */
    public final void setHandle(long value) {
        getBuffer().writeByte(getOffset(), (byte) value);

    }

    final long getReturnFlags() {
        // Reports the return flags 4, as the other small integers do.
        return 4;
    }

    public final void write(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        buffer.writeByte(offset, (byte) getHandle());
    }

    public final void read(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        setHandle(buffer.readByte(offset));
    }

    /**
     * Writes only when the flag is false, the same rule as Parameter's default writeIfNotOutput.
     */
    public final void writeIfNotOutput(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        if (!unalignedAccessSupported) {
            buffer.writeByte(offset, (byte) getHandle());
        }
    }

    /**
     * Reads only when the flag is true, matching Parameter's default readIfOutput.
     */
    public final void readIfOutput(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        if (unalignedAccessSupported) {
            setHandle(buffer.readByte(offset));
        }
    }
}
