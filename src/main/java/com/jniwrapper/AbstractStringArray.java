/*
 * Holds a list of strings packed back to back in one fixed-size native buffer, each followed by a
 * terminator character, with an empty string closing the list. The constructor encodes each string
 * through the subclass's encode and writes them all at once. getStrings, write and read walk the
 * buffer with the subclass's findLength. When the array is passed to a native call, its size,
 * address and unaligned copies go through a CallbackWriter delegate that is created lazily and
 * then reused. equals and hashCode compare the decoded string lists.
 */
package com.jniwrapper;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Array of strings stored one after another in a single buffer, each with its terminator;
 * the list ends with an empty string.
 */
abstract class AbstractStringArray extends Parameter {
    private CallbackWriter delegate = null;

    /**
     * Length in characters: stringSize / charSize, so 1024 bytes of 2-byte characters give 512.
     */
    private final int length;
    private final int charSize;
    private int byteSize;

    protected AbstractStringArray(String[] strings, int stringSize, int charSize) {
        super(BufferFactory.getInstance().createNativeBuffer(new byte[stringSize]), 0);

        this.charSize = charSize;
        this.length = stringSize / charSize;
        this.byteSize = stringSize;

        // One extra slot holds the closing empty string.
        byte[][] stringData = new byte[strings.length + 1][];
        int totalLength = 0;
        for (int i = 0; i < strings.length; i++) {
            stringData[i] = encode(strings[i]);
            totalLength += stringData[i].length;
        }
        // encode("") yields just a terminator, and getStrings, write and read all stop at this
        // entry.
        stringData[strings.length] = encode("");
        totalLength += stringData[strings.length].length;

        byte[] data = new byte[totalLength];
        int offset = 0;
        for (int i = 0; i <= strings.length; i++) {
            System.arraycopy(stringData[i], 0, data, offset, stringData[i].length);
            offset += stringData[i].length;
        }

        getBuffer().writeByteArray(getOffset(), data);
    }

    public final int getLength() {
        return length;
    }

    public final String[] getStrings() {
        LinkedList res = new LinkedList();

        int offset = getOffset();
        while (true) {
            // Byte count includes the terminator: for "ab" with charSize 1, findLength gives 2, so
            // 3 bytes are read and the offset advances by 3.
            int strLength = (findLength(getBuffer(), offset) + 1) * charSize;
            byte[] bytes = getBuffer().readByteArray(offset, strLength);
            String str = decode(bytes);
            // The empty string ends the walk and is not returned.
            if (str.equals("")) {
                break;
            }
            res.add(str);

            offset += bytes.length;
        }

        // The raw LinkedList yields Object[], so the items are copied into a String[].
        Object[] objects = res.toArray();
        String[] strings = new String[objects.length];
        System.arraycopy(objects, 0, strings, 0, objects.length);
        return strings;
    }

    protected final int getCharSize() {
        return charSize;
    }

    protected abstract byte[] encode(String string);

    protected abstract String decode(byte[] bytes);

    protected abstract int findLength(Buffer2 buf, int offset);

    public final int getSize() {
        return byteSize;
    }

    /**
     * The array is passed to native code through its delegate, so the slot size is the delegate's
     * and not byteSize.
     */
    protected final int getAlignedSize() {
        return getDelegate().getAlignedSize();
    }

    protected final Parameter unwrap() {
        return getDelegate();
    }

    final long longValue() {
        return getDelegate().currentAddress();
    }

    /**
     * The delegate is created once on first use, and all later calls share it.
     */
    private CallbackWriter getDelegate() {
        if (delegate == null)
            delegate = new CallbackWriter(this);

        return delegate;
    }

    /**
     * Aligned nested writes do nothing; unaligned ones are written by the delegate.
     */
    final void writeNested(Buffer2 buffer, int offset, boolean aligned) {
        if (!aligned)
            getDelegate().write(buffer, offset, false);
    }

    /**
     * Aligned reads copy the string data straight from the buffer into this array; unaligned ones
     * go through the delegate.
     */
    final void readNested(Buffer2 buffer, int offset, boolean aligned) {
        if (aligned)
            read(buffer, offset, aligned);
        else
            getDelegate().read(buffer, offset, false);
    }

    public final void write(Buffer2 buffer, int offset, boolean aligned) {
        int thisOffset = getOffset();
        int len = 0;
        // Each pass copies one string with its terminator and stops after a zero-length one, so
        // the closing empty string is copied too: "a","" with charSize 1 copies 2 bytes, then 1.
        do {
            len = findLength(getBuffer(), thisOffset);
            buffer.writeByteArray(offset, getBuffer().readByteArray(thisOffset, (len + 1) * charSize));
            offset += (len + 1) * charSize;
            thisOffset += (len + 1) * charSize;
        } while (len > 0);
    }

    public final void read(Buffer2 buffer, int offset, boolean aligned) {
        int thisOffset = getOffset();
        int len = 0;
        do {
            // Lengths are measured in the source buffer at its own offset, not in this array.
            len = findLength(buffer, offset);
            getBuffer().writeByteArray(thisOffset, buffer.readByteArray(offset, (len + 1) * charSize));
            offset += (len + 1) * charSize;
            thisOffset += (len + 1) * charSize;
        } while (len > 0);
    }

    /**
     * Arrays with different buffer sizes but the same strings are equal, and hashCode uses the
     * same list, so the two stay consistent.
     */
    public boolean equals(Object obj) {
        if (obj instanceof AbstractStringArray) {
            AbstractStringArray text = (AbstractStringArray) obj;
            return Arrays.equals(getStrings(), text.getStrings());
        } else
            return super.equals(obj);
    }

    public int hashCode() {
        String[] strings = getStrings();
        return Arrays.hashCode(strings);
    }

}
