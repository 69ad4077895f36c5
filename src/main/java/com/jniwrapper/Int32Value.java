package com.jniwrapper;

/**
 * Represents an 8 byte value kept as a handle in the parameter's buffer.
 */
public class Int32Value extends NumericParameter {

    // Constructors

    /**
     * Creates a new <code>Int32Value</code> object representing the <code>0</code> handle.
     */
    public Int32Value() {
        this(0);
    }

    /**
     * Creates a new <code>Int32Value</code> object based on the given value.
     *
     * @param handle a handle to assign.
     */
    public Int32Value(long handle) {
        setHandle(handle);
    }

    /**
     * Creates a new <code>Int32Value</code> object based on the given handle holder.
     *
     * @param handleHolder object whose handle value is copied.
     */
    private Int32Value(HandleHolder handleHolder) {
        this(handleHolder.getHandle());
    }

    /**
     * Returns the size of this <code>Int32Value</code> object. It is always <code>8</code>.
     *
     * @return size of this <code>Int32Value</code> in bytes.
     */
    public final int getSize() {
        return 8;
    }

    /**
     * Returns a copy of this object.
     *
     * @return a copy of this object.
     */
    public Object clone() {
        return new Int32Value(this);
    }

	/**
	 * Returns all 64 bits as stored, with no unsigned adjustment, unlike the 4-byte Marker.
	 */
	public long getHandle() {
        return getBuffer().readLong(getOffset());
    }

    public final void setHandle(long value) {
        getBuffer().writeLong(getOffset(), value);
    }

    /**
     * Copies the current handle into buf. The curr flag is not used.
     */
    public final void write(Buffer2 buf, int offset, boolean curr) {
        buf.writeLong(offset, getHandle());
    }

    /**
     * Stores the 8 bytes at offset in buf into this object's own buffer.
     */
    public final void read(Buffer2 buf, int offset, boolean curr) {
        setHandle(buf.readLong(offset));
    }
}
