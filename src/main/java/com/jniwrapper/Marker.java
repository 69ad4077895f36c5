package com.jniwrapper;

/**
 * A 4-byte handle whose stored value is read back as unsigned 32-bit.
 */
public class Marker extends NumericParameter {

    // Constructors

    /**
     * Creates a new <code>Marker</code> object representing the <code>0</code> handle.
     */
    public Marker() {
        this(0);
    }

    /**
     * Creates a new <code>Marker</code> object based on the given value.
     *
     * @param handle a handle to assign.
     */
    public Marker(long handle) {
        setHandle(handle);
    }

    /**
     * Creates a new <code>Marker</code> object based on the given handle holder.
     *
     * @param handleHolder object whose handle value is copied.
     */
    private Marker(HandleHolder handleHolder) {
        this(handleHolder.getHandle());
    }

    /**
     * Returns the size of this <code>Marker</code> object. It is always <code>4</code>.
     *
     * @return the size for any <code>Marker</code> object.
     */
    public final int getSize() {
        return 4;
    }

    /**
     * Returns a copy of this object.
     *
     * @return a copy of this object.
     */
    public Object clone() {
        return new Marker(this);
    }

    /**
     * Returns the handle of this object.
     *
     * @return current handle of this object.
     */
    public final long getHandle() {
        long result = getBuffer().readInt(getOffset());
        // An int of -1 read from the buffer is returned as 4294967295.
        if (result >= 0) {
            return result;
        } else {

            // Interpret the stored 32-bit value as unsigned
            return result + 4294967296L;
        }
    }

    /**
     * Assigns a value to the handle of this object.
     *
     * @param value a value to assign.
     */
    public final void setHandle(long value) {
        // Only the low 32 bits are kept, so 0x100000001 is stored as 1.
        getBuffer().writeInt(getOffset(), (int) value);
    }

    public final void write(Buffer2 buf, int offset, boolean curr) {
        buf.writeInt(offset, (int) getHandle());
    }

    public final void read(Buffer2 buf, int offset, boolean curr) {
        // The mask gives 0 to 4294967295, so a value written by write() reads back the same.
        setHandle(buf.readInt(offset) & 0xffffffffL);
    }
}
