/*
 * Builds buffers and pointers on java.nio. Both buffer kinds wrap the given array without copying
 * it and set the platform's native byte order; they differ only in the wrapper class returned.
 * Pointer creation is handed to PointerFactory.
 */
package com.jniwrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class BufferFactory14 extends BufferFactory {

    public BufferFactory14() {
    }

    public final Buffer2 createNativeBuffer(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.nativeOrder());
        return new NativeByteBuffer(buf);
    }

    public final Buffer2 createByteBuffer(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.nativeOrder());
        return new ByteOrderBuffer(buf);
    }

    public final IntegralValue createPointerFromInt(int value) {
        return PointerFactory.allocate(value);
    }

    public final IntegralValue createPointer(long value, int size) {
        return PointerFactory.wrap(value, size);
    }
}
