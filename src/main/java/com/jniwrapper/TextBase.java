/*
 * Keeps one string in a native buffer of fixed byte length, followed by a terminator. Subclasses
 * supply findLength, which counts the characters before the terminator, and decode. getValue,
 * equals, hashCode and toString read the text through these. write and read copy the text and its
 * terminator, and nested calls use a lazily created CallbackWriter for unaligned access.
 */
package com.jniwrapper;

/**
 * Base class for text stored in a fixed-size buffer with a given character size.
 */
public abstract class TextBase extends Parameter implements TextData, InlineParameter {
    private final int length;
    private CallbackWriter delegate;
    private int byteSize;
    private final int charSize;

    protected TextBase(byte[] text, int length, int charSize) {
        super(BufferFactory.getInstance().createNativeBuffer(new byte[length]), 0);
        this.delegate = null;
        this.charSize = charSize;
        // Length in characters: 20 bytes of 2-byte characters give 10.
        this.length = length / charSize;
        this.byteSize = length;

        int offset = getOffset();
        getBuffer().writeByteArray(offset, text);
        // zero one character after the text as the terminator
        if (text.length < byteSize) {
            for (int i = 0; i < charSize; i++)
                getBuffer().writeByte(offset + text.length + i, (byte) 0);
        }
    }

    public final int getLength() {
        return length;
    }

    public final String getValue() {
        // findLength counts characters, so it is multiplied by charSize to get bytes; the
        // terminator is excluded.
        return decode(getBuffer().readByteArray(getOffset(), findLength(getBuffer(), getOffset()) * charSize));
    }

    protected abstract int findLength(Buffer2 buffer, int offset);

    protected final int getAlignedSize() {
        return getDelegate().getAlignedSize();
    }

    protected final Parameter unwrap() {
        return getDelegate();
    }

    private CallbackWriter getDelegate() {
        if (delegate == null)
            delegate = new CallbackWriter(this);

        return delegate;
    }

    /**
     * Aligned nested writes do nothing; unaligned ones go through the delegate.
     */
    final void writeNested(Buffer2 buffer, int offset, boolean aligned) {
        if (!aligned)
            getDelegate().write(buffer, offset, false);
    }

    /**
     * Aligned reads copy the text directly; unaligned ones go through the delegate.
     */
    final void readNested(Buffer2 buffer, int offset, boolean aligned) {
        if (aligned)
            read(buffer, offset, aligned);
        else
            getDelegate().read(buffer, offset, false);
    }

    public final void write(Buffer2 buffer, int offset, boolean aligned) {
        int len = findLength(getBuffer(), getOffset());
        // The copy includes the terminator: "hi" in 2-byte characters copies (2 + 1) * 2 = 6
        // bytes.
        buffer.writeByteArray(offset, getBuffer().readByteArray(getOffset(), (len + 1) * charSize));
    }

    public final void read(Buffer2 buffer, int offset, boolean aligned) {
        // The length is measured in the source buffer, not in this one.
        int len = findLength(buffer, offset);
        getBuffer().writeByteArray(getOffset(), buffer.readByteArray(offset, (len + 1) * charSize));
    }

    public final int getSize() {
        return byteSize;
    }

    public boolean equals(Object obj) {
        if (obj instanceof TextBase) {
            TextBase text = (TextBase) obj;
            return getValue().equals(text.getValue());
        } else
            return super.equals(obj);
    }

    public int hashCode() {
        String text = getValue();
        // If decode returns null, the hash is 0.
        if (text != null)
            return text.hashCode();
        else
            return 0;
    }

    protected abstract String decode(byte[] bytes);

    public String toString() {
        return getValue();
    }

    public int getCharSize() {
        return charSize;
    }
}
