/*
 * Declares native memory routines. The static block loads the native library and runs
 * initialization before any of them can be called.
 */
package com.jniwrapper;

import java.nio.ByteBuffer;

final class MemoryManager {

    static {
        Library.loadNativeLibrary();
        Initializer.ensureInitialized();
    }

    protected MemoryManager() {
    }

    static native ByteBuffer createBuffer(long address, int length);

    static native long alloc(int size);

    static native void free(long address);

    static native long realloc(long address, int newSize);
}
