/*
 * Tracks one native block by address and size, where address 0 means none is held. allocate takes
 * a block from MemoryManager only when none is held, and reallocate resizes only owned blocks.
 * attachExternal adopts a foreign block after releasing the current one, and dispose releases
 * whatever is held.
 */
package com.jniwrapper;

/**
 * Native memory block allocated, reallocated and freed through {@link MemoryManager}.
 * <p/>
 * Externally attached memory is never freed or reallocated by this class.
 */
final class NativeMemory implements MemoryHolder {
    private long address;
    private int size;
    private boolean external;

    public NativeMemory() {
        assign(0, 0);
    }

    private void releaseMemory() {
        // External blocks are only forgotten here and never freed.
        if (!external && address != 0)
            MemoryManager.free(address);
        assign(0, 0);
    }

    public final void allocate(int aSize) {
        if (address == 0) {
            assign(MemoryManager.alloc(aSize), aSize);
            external = false;
        } else
            throw new IllegalStateException("Memory is already allocated");
    }

    public final void attachExternal(long aAddress, int aSize) {
        // Attaching the address already held does nothing, and the size is not updated.
        if (address != aAddress) {
            releaseMemory();
            assign(aAddress, aSize);
            external = true;
        }
    }

    private void assign(long aAddress, int aSize) {
        address = aAddress;
        size = aSize;
    }

    final long getAddress() {
        return address;
    }

    final int getSize() {
        return size;
    }

    public final void dispose() {
        releaseMemory();
    }

    public final void reallocate(int aSize) {
        if (address == 0)
            throw new IllegalStateException("Memory is not allocated yet");

        if (external)
            throw new IllegalStateException("External memory cannot be reallocated");

        // The address returned by realloc replaces the old one.
        assign(MemoryManager.realloc(address, aSize), aSize);
    }

}
