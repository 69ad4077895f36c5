package com.jniwrapper;

import java.util.Arrays;

/**
 * The class Parameter is an abstract base class for 
 * all the parameters that can be passed to or received from
 * native code. A parameter reads and writes its binary data
 * through a {@link Buffer2}.
 */
public abstract class Parameter {
    private Buffer2 buffer;
    private int offset;

    public Parameter(Buffer2 buffer, int offset) {
        // Ensures native initialization before any subclass touches a buffer.
        Initializer.ensureInitialized();
        this.buffer = buffer;
        // the offset argument is not used; a new parameter starts at 0
        this.offset = 0;
    }

    public abstract int getSize();

    public abstract void write(Buffer2 buffer, int offset, boolean unalignedAccessSupported);

    public abstract void read(Buffer2 buffer, int offset, boolean unalignedAccessSupported);

    /**
     * Rebinds this parameter to a shared buffer region, so later reads and writes go there.
     */
    protected void attach(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        this.buffer = buffer;
        this.offset = offset;
    }

    protected Buffer2 getBuffer() {
        return buffer;
    }

    protected int getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        // Equality compares the serialized bytes of two parameters of the exact same class.
        if (obj instanceof Parameter && getClass().equals(obj.getClass())) {
            byte[] arr1 = new byte[getSize()];
            write(arr1, 0);
            byte[] arr2 = new byte[((Parameter)obj).getSize()];
            ((Parameter)obj).write(arr2, 0);
            result = Arrays.equals(arr1, arr2);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals(), because equal parameters always share a class, but all
        // instances of a class collide.
        return getClass().hashCode();
    }

    @Override
    public abstract Object clone();

    /**
     * Returns the size of the parameter aligned in according with the
     * default platform alignment.
     * @return the size of the parameter with the default platform alignment
     * @see PlatformContext#getParameterAlignment
     * @see #getDataSize
     */
    protected int getAlignedSize() {
        return PlatformContext.align(getSize());
    }

    /**
     * Returns the size of a single data unit of the parameter. By default this is
     * the same as {@link com.jniwrapper.Parameter#getSize getSize()};
     * <code>ArrayParameter</code> returns the size of one element.
     * @return the size of a single data unit.
     * @see #getAlignedSize
     */
    public int getDataSize() {
        return getSize();
    }

    /**
     * Returns the flags this Parameter adds to the call flags when it takes a return value; 0
     * means none.
     * @return the return flags of this Parameter
     */
    long getReturnFlags() {
        return 0;
    }

    void writeNested(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        writeIfNotOutput(buffer, offset, unalignedAccessSupported);
    }

    public void writeIfNotOutput(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        if (!unalignedAccessSupported) {
            write(buffer, offset, false);
        }
    }

    void readNested(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        readIfOutput(buffer, offset, unalignedAccessSupported);
    }

    public void readIfOutput(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        // By default input-only data is written when unaligned access is unsupported, and output
        // data is read back only when it is supported.
        if (unalignedAccessSupported) {
            read(buffer, offset, true);
        }
    }

    protected Parameter unwrap() {
        return this;
    }

    protected void accept(CodeVisitor visitor, Buffer2 buffer, int offset, boolean appendPtr,
                          boolean unalignedAccessSupported) {
        visitor.visitArgument(this, buffer, offset, unalignedAccessSupported);
    }

    public void write(byte[] value, int offset) {
        // The byte array is wrapped in native byte order rather than copied, so writes land in the
        // caller's array.
        write(BufferFactory.getInstance().createNativeBuffer(value), offset, false);
    }

    public void read(byte[] value, int offset) {
        read(BufferFactory.getInstance().createNativeBuffer(value), offset, false);
    }

    public static byte[] toBytes(Parameter parameter) {
        byte[] result = new byte[parameter.getSize()];
        parameter.write(result, 0);
        return result;
    }
}
