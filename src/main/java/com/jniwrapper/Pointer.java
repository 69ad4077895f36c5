package com.jniwrapper;

/**
 * A parameter that delegates all of its operations to a string array
 * implementation, either the wide-character or the ANSI one.
 */
public class Pointer extends Parameter {
	/**
	 * Every buffer, offset and size query is forwarded to impl. The null buffer and 0 offset given
	 * to Parameter are therefore never what these methods report.
	 */
	private AbstractStringArray impl;

	// Constructors

	/**
	 * Creates a new unallocated pointer.
	 * Uses the wide-character implementation when the platform supports Unicode, the ANSI one otherwise.
	 */
	public Pointer() {
		super(null, 0);
		// The implementation is fixed at construction, from the platform's Unicode support.
		impl = PlatformContext.isUnicodeSupported() ? new WideString2() : new AnsiStringArray();
	}

	/**
	 * Creates a new pointer that points to specified <code>strings</code>.
	 *
	 * @param strings       strings this pointer will point to.
	 * @param length        length in chars passed on to the implementation.
	 * @param unicodeNative whether the wide-character implementation is used.
	 */
	private Pointer(String[] strings, int length, boolean unicodeNative) {
		super(null, 0);
		this.impl = unicodeNative ? new WideString2(strings, length) : new AnsiStringArray(strings, length);
	}

	/**
	 * Creates a copy of the specified pointer.
	 * The wide-character implementation is used if the char size of <code>source</code> is at least the platform's wide char length.
	 *
	 * @param source a pointer to use as base.
	 */
	private Pointer(Pointer source) {
		// Unlike the no-argument constructor, the copy picks its implementation from source's char
		// size compared with the platform wide char length, not from the platform's Unicode
		// support.
		this(source.impl.getStrings(), source.impl.getLength(),
				source.impl.getCharSize() >= PlatformContext.getWideCharLength());
	}


	// Public operations

	/**
	 * Returns the size of this pointer object.
	 *
	 * @return size of this pointer in bytes.
	 */
	public final int getSize() {
		return impl.getSize();
	}

	/**
	 * Returns the size which must be reserved in memory according to the alignment settings.
	 *
	 * @return size that must be reserved according to the alignment settings.
	 */
	protected final int getAlignedSize() {
		return impl.getAlignedSize();
	}

	protected final Parameter unwrap() {
		return impl.unwrap();
	}

	/**
	 * Returns an offset of this pointer in the memory buffer.
	 *
	 * @return offset of this pointer in memory buffer.
	 */
	protected final int getOffset() {
		return impl.getOffset();
	}

	/**
	 * Returns a memory buffer this object is placed in.
	 *
	 * @return buffer this object is placed in.
	 */
	protected final Buffer2 getBuffer() {
		return impl.getBuffer();
	}

	/**
	 * Specifies a buffer and an offset. this object will be placed in.
	 *
	 * @param buffer   a buffer this object will be placed in.
	 * @param offset   an offset in <code>buffer</code> where this object will be placed.
	 * @param canWrite flag passed on to the implementation.
	 */
	protected final void attach(Buffer2 buffer, int offset, boolean canWrite) {
		// The placement is recorded by impl, so later getBuffer and getOffset calls return this
		// buffer and offset.
		impl.attach(buffer, offset, canWrite);
	}

	/**
	 * Writes the value of this object to the given array.
	 *
	 * @param out    the array where to write the data.
	 * @param offset offset from the start of the array.
	 */
	public final void write(byte[] out, int offset) {
		impl.write(out, offset);
	}

	/**
	 * Reads the value of this object from the given array.
	 *
	 * @param in     the array to get the value from.
	 * @param offset offset from the start of the array.
	 */
	public final void read(byte[] in, int offset) {
		impl.read(in, offset);
	}

	final long longValue() {
		return impl.longValue();
	}

	protected final void accept(CodeVisitor v, Buffer2 b, int offset, boolean in, boolean branch) {
		impl.accept(v, b, offset, in, branch);
	}

	public final int getDataSize() {
		return impl.getDataSize();
	}

	/**
	 * Writes the value of this object into the specified buffer.
	 *
	 * @param buffer the buffer where the value will be written.
	 * @param offset the offset where the value will be placed in the buffer.
	 * @param curr   flag passed on to the implementation.
	 */
	final void writeNested(Buffer2 buffer, int offset, boolean curr) {
		impl.writeNested(buffer, offset, curr);
	}

	/**
	 * Reads the value of this object from the specified buffer.
	 *
	 * @param buffer the buffer the value will be read from.
	 * @param offset the offset from the value will be read from the buffer.
	 * @param curr   flag passed on to the implementation.
	 */
	final void readNested(Buffer2 buffer, int offset, boolean curr) {
		impl.readNested(buffer, offset, curr);
	}

	public final void writeIfNotOutput(Buffer2 buffer, int offset, boolean curr) {
		impl.writeIfNotOutput(buffer, offset, curr);
	}

	public final void readIfOutput(Buffer2 buffer, int offset, boolean curr) {
		impl.readIfOutput(buffer, offset, curr);
	}

	/**
	 * @param buffer the buffer where this object is placed.
	 * @param offset offset in the <code>buffer</code>.
	 */
	public final void write(Buffer2 buffer, int offset, boolean curr) {
		impl.write(buffer, offset, curr);
	}

	/**
	 * @param buffer the buffer to read data from.
	 * @param offset offset for reading the data in <code>buffer</code>.
	 */
	public final void read(Buffer2 buffer, int offset, boolean curr) {
		impl.read(buffer, offset, curr);
	}

	/**
	 * Returns a copy of this object.
	 *
	 * @return a copy of this object.
	 */
	public Object clone() {
		return new Pointer(this);
	}

	public boolean equals(Object obj) {
		if (obj instanceof Pointer) {
			Pointer p = (Pointer) obj;
			return impl.equals(p.impl);
		}
		return super.equals(obj);
	}

	/**
	 * The hash depends only on impl, and is 0 when impl is null.
	 */
	public int hashCode() {
		int rc = 0;
		if (impl != null) {
			rc = impl.hashCode();
		}
		return rc;
	}
}
