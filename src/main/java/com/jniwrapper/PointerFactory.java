package com.jniwrapper;

import java.nio.ByteOrder;

/**
 * Owns or wraps one native block: longValue is its address and intValue its size in bytes. Each
 * instance is registered with n.
 */
final class PointerFactory extends NativeByteBuffer implements IntegralValue {
    private NativeMemory info = new NativeMemory();

    private PointerFactory() {
        n.getInstance().register(this, info);
    }

    public final long longValue() {
        return info.getAddress();
    }

    public final int intValue() {
        return info.getSize();
    }

    public final void resize(int len) {
        info.reallocate(len);
        // The buffer view must be rebuilt because reallocation can move or resize the block.
        createBuffer();
    }

    public static IntegralValue allocate(int len) {
        PointerFactory p = new PointerFactory();
        p.info.allocate(len);
        p.createBuffer();
        return p;
    }

    private void createBuffer() {
        setBuffer(MemoryManager.createBuffer(info.getAddress(), info.getSize()).order(ByteOrder.nativeOrder()));
    }

    /**
     * Attaches to existing native memory instead of allocating.
     */
    public static IntegralValue wrap(long address, int size) {
        PointerFactory p = new PointerFactory();
        p.info.attachExternal(address, size);
        p.createBuffer();
        return p;
    }
}
