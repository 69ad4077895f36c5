/*
 * Implements Buffer2 over a java.nio.ByteBuffer using absolute-index accessors, so only the
 * byte-array methods move the position. Pointers take 8 bytes when the platform pointer length
 * exceeds 4, and 4 bytes otherwise. The no-argument constructor leaves the buffer null, so
 * setBuffer must run before any access; PointerFactory calls it after allocating, wrapping or
 * resizing.
 */
package com.jniwrapper;

import java.nio.ByteBuffer;

class NativeByteBuffer implements Buffer2 {
    private static int POINTER_SIZE = PlatformContext.getPointerLength();
    private ByteBuffer buffer;

    NativeByteBuffer() {
    }

    public NativeByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Replacing the ByteBuffer redirects all later reads and writes; any earlier view is dropped.
     */
    final void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public final void writeByte(int index, byte value) {
        this.buffer.put(index, value);
    }

    public final byte readByte(int index) {
        return buffer.get(index);
    }

    public final void writeShort(int index, short value) {
        buffer.putShort(index, value);
    }

    public final short readShort(int index) {
        return buffer.getShort(index);
    }

    public final void writeInt(int index, int value) {
        buffer.putInt(index, value);
    }

    public final int readInt(int index) {
        return buffer.getInt(index);
    }

    public final void writeLong(int index, long value) {
        buffer.putLong(index, value);
    }

    public final long readLong(int index) {
        return buffer.getLong(index);
    }

    public final void writePointer(int index, long value) {
        if (POINTER_SIZE > 4) {
            buffer.putLong(index, value);
        } else {
            // On 4-byte platforms only the low 32 bits of the address are stored.
            buffer.putInt(index, (int)value);
        }
    }

    public final long readPointer(int index) {
        // A 4-byte read is sign-extended, so 0xFFFFFFFF comes back as -1L.
        return (POINTER_SIZE > 4) ? buffer.getLong(index) : buffer.getInt(index);
    }

    public final void writeByteArray(int index, byte[] bytes, int srcIndex, int len) {
        // Sets the position to index, then the relative put advances it to index + len.
        this.buffer.position(index).put(bytes, srcIndex, len);
    }

    public final void readByteArray(int index, byte[] bytes, int dstIndex, int len) {
        this.buffer.position(index).get(bytes, dstIndex, len);
    }

    public final void writeByteArray(int index, byte[] bytes) {
        writeByteArray(index, bytes, 0, bytes.length);
    }

    public final byte[] readByteArray(int index, int length) {
        byte[] bytes = new byte[length];
        readByteArray(index, bytes, 0, length);
        return bytes;
    }

    /**
     * Fixed-size here; subclasses that own memory override this.
     */
    public void resize(int len) {
        throw new UnsupportedOperationException("Method resize() is not implemented");
    }
}
