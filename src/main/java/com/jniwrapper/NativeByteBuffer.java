package com.jniwrapper;

import java.nio.ByteBuffer;

/**
 * Buffer2 over a ByteBuffer using absolute indexes. The byte order is whatever the supplied buffer
 * has, and the no-arg form has no buffer until setBuffer is called.
 */
class NativeByteBuffer implements Buffer2 {
    /**
     * Pointer width picks between 8-byte and 4-byte slots.
     */
    private static int POINTER_SIZE = PlatformContext.getPointerLength();
    private ByteBuffer buffer;

    NativeByteBuffer() {
    }

    public NativeByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    final void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public final void setByte(int index, byte value) {
    	NativeByteBuffer self = this;
        this.buffer.put(index, value);
    }

    public final byte getByte(int index) {
    	NativeByteBuffer self = this;
        return buffer.get(index);
    }

    public final void setShort(int index, short value) {
    	NativeByteBuffer self = this;
        buffer.putShort(index, value);
    }

    public final short getShort(int index) {
    	NativeByteBuffer self = this;
        return buffer.getShort(index);
    }

    public final void setInt(int index, int value) {
    	NativeByteBuffer self = this;
        buffer.putInt(index, value);
    }

    public final int getInt(int index) {
    	NativeByteBuffer self = this;
        return buffer.getInt(index);
    }

    public final void setLong(int index, long value) {
    	NativeByteBuffer self = this;
        buffer.putLong(index, value);
    }

    public final long getLong(int index) {
    	NativeByteBuffer self = this;
        return buffer.getLong(index);
    }

    public final void setPointer(int index, long value) {
    	NativeByteBuffer self = this;
        ByteBuffer b = this.buffer;
        if (POINTER_SIZE > 4) {
            b.putLong(index, value);
        } else {
            // On 4-byte platforms the high 32 bits are dropped, and getPointer sign-extends:
            // 0xFFFFFFF0 reads back as -16.
            b.putInt(index, (int)value);
        }
    }

    public final long getPointer(int index) {
    	NativeByteBuffer self = this;
        ByteBuffer b = this.buffer;
        return (POINTER_SIZE > 4) ? b.getLong(index) : (long)b.getInt(index);
    }

    /**
     * Moves the buffer's position to index. Unlike the other accessors, it changes the buffer's
     * state.
     */
    public final void setBytesRange(int index, byte[] bytes, int srcIndex, int len) {
    	NativeByteBuffer self = this;
        ((ByteBuffer)this.buffer.position(index)).put(bytes, 0, len);
    }

    /**
     * Also moves the buffer's position to index.
     */
    public final void getBytesRange(int index, byte[] bytes, int srcIndex, int len) {
    	NativeByteBuffer self = this;
        ((ByteBuffer)this.buffer.position(index)).get(bytes, 0, len);
    }

    public final void setBytes(int index, byte[] bytes) {
        setBytesRange(index, bytes, 0, bytes.length);
    }

    public final byte[] getBytes(int index, int length) {
        byte[] bytes = new byte[length];
        getBytesRange(index, bytes, 0, length);
        return bytes;
    }

    /**
     * Not resizable here; PointerFactory overrides this.
     */
    public void resize2(int len) {
        throw new UnsupportedOperationException("Method resize() is not implemented");
    }
}
