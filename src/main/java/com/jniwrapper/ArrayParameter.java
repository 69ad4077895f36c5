package com.jniwrapper;

/**
 * A native array of parameters of one element class.
 */
public final class ArrayParameter extends Parameter implements ArrayLike, ElementsAccess {
    /**
     * elementSize is nonzero whenever the prototype has a nonzero size; getLength() divides by it.
     */
    private int elementSize;           // Size of a single element
    private Parameter elementPrototype; // Prototype cloned for each element
    private int dataSize;              // Size of the data controlled

    private CallbackWriter elementHelper = null;

    // Used exclusively to create a clone...
    private ArrayParameter(ArrayParameter clonable) {
        // Copies the raw bytes into a new ArrayParameter with a fresh prototype of the same
        // element class.
        this(toBytes(clonable), clonable.elementPrototype.getClass());
    }

    /**
     * Creates ArrayParameter with <code>length</code> of elements.
     * Each element is of <code>Class elementClass</code>.
     * @param elementClass the class of element in array.
     * @param length the length of array.
     */
    public ArrayParameter(Class elementClass, int length) {
        this(instantiateElement(elementClass), length);
    }

    private static Parameter instantiateElement(Class elementClass) {
        try {
            return (Parameter)elementClass.newInstance();
        } catch (Exception ex) {
            throw JniException.wrap(ex);
        }
    }

    /**
     * Constructs an ArrayParameter of specified length.
     * <code>prototype</code> defines the element type of the array.
     * @param prototype the type of array.
     * @param length the length of array.
     */
    public ArrayParameter(Parameter prototype, int length) {
        // Backing storage holds prototype size times length bytes; a length of 0 gives an empty
        // array.
        super(BufferFactory.getInstance().createPointerFromInt(prototype.getSize() * length), 0);

        // The prototype is cloned, so later changes to the caller's object do not alter this
        // array.
        elementPrototype = (Parameter)prototype.clone();
        elementSize = elementPrototype.getSize();
        dataSize = length * elementSize;

        for (int i = 0, n = length; i < n; i++) {
            // Fills every slot with the prototype's bytes, for example length 3 with 4-byte
            // elements writes offsets 0, 4 and 8.
            setElement(i, elementPrototype);
        }
    }

    /**
     *  Used to create a new ArrayParameter object out of byte container
     */
    private ArrayParameter(byte[] value, Class elementClass) {
        super(BufferFactory.getInstance().createPointerFromInt(value.length), 0);
        elementPrototype = instantiateElement(elementClass);

        elementSize = elementPrototype.getSize();
        dataSize = value.length;

        // The value array must hold at least dataSize bytes.
        read(value, 0);
    }

    /**
     * Returns the Class object of element.
     * @return the Class object of element.
     */
    public final Class getElementClass() {
        return elementPrototype.getClass();
    }

    public final int getSize() {
        return dataSize;
    }

    public final Object clone() {
        return new ArrayParameter(this);
    }

    /**
     * Returns the element parameter by index.
     * @param index the index of element.
     * @return the element parameter by index.
     */
    public final Parameter getElement(int index) {
        // Returns a detached copy; changing it does not update the array until setElement is
        // called.
        Parameter result = (Parameter)elementPrototype.clone();
        result.read(getBuffer(), getOffset() + index * elementSize, false);

        return result;
    }

    /**
     * Sets the element for given <code>index</code>.
     * @param index the index of element in array
     * @param value the values to set.
     */
    public final void setElement(int index, Parameter value) {
        // No bounds check here; the index must lie in 0 to getLength() - 1.
        value.write(getBuffer(), getOffset() + index * elementSize, false);
    }

    /**
     * Returns the length of array (number of elements).
     * @return the length of array.
     */
    public final int getLength() {
        return dataSize / elementSize;
    }

    /**
     * Returns the array's elements.
     * @return array's elements
     */
    public final Parameter[] getElements() {
        Parameter[] result = new Parameter[getLength()];
        for (int i = 0; i < result.length; i++) {
            result[i] = getElement(i);
        }

        return result;
    }

    public final void write(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        // Copies through a temporary array so the source and target buffers can be of different
        // kinds.
        byte[] tmpArray = new byte[dataSize];

        getBuffer().readByteArray(getOffset(), tmpArray, 0, dataSize);
        buffer.writeByteArray(offset, tmpArray, 0, dataSize);
    }

    public final void read(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        byte[] tmpArray = new byte[dataSize];
        buffer.readByteArray(offset, tmpArray, 0, dataSize);
        getBuffer().writeByteArray(getOffset(), tmpArray, 0, dataSize);
    }

    protected final int getAlignedSize() {
        return getHelper().getAlignedSize();
    }

    public final int getDataSize() {
        // Returns one element's size rather than the whole array's size, as getDataSize() defines
        // for arrays.
        return elementSize;
    }

    protected final Parameter unwrap() {
        return getHelper();
    }

    private CallbackWriter getHelper() {
        if (elementHelper == null) {
            // Created lazily and reused for alignment and unwrapping.
            elementHelper = new CallbackWriter(this);
        }

        return elementHelper;
    }

    final void writeNested(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        if (!unalignedAccessSupported) {

            getHelper().writeIfNotOutput(buffer, offset, false);

        }
    }

    final void readNested(Buffer2 buffer, int offset, boolean unalignedAccessSupported) {
        if (unalignedAccessSupported) {
            super.readIfOutput(buffer, offset, unalignedAccessSupported);

        } else {

            getHelper().readIfOutput(buffer, offset, false);

        }
    }

    /**
     * Returns the size in bytes of the first element of an array.
     * @return The size in bytes of the first element of an array
     */
    public final int getSize2() {
        // Builds a full element copy just to read its size, and fails on an empty array.
        return getElement(0).getSize();
    }
}
