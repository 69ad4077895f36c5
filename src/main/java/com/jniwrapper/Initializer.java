package com.jniwrapper;

/**
 * Loads the native library once, before the first parameter or memory block is made.
 */
final class Initializer
{
    private static volatile boolean initialized = false;

    private Initializer()
    {
    }

    static void ensureInitialized()
    {
        // The flag is set only after loadNativeLibrary returns. If the load throws, the next call
        // tries again.
        if (!initialized)
        {
            Library.loadNativeLibrary();
            initialized = true;
        }
    }
}
