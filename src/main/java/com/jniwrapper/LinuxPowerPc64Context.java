/*
 * Supplies the 64-bit PowerPC Linux library name and file name, returns error code 0 for every
 * result and flattens arguments through ArgumentPacker.
 */
package com.jniwrapper;

final class LinuxPowerPc64Context implements NativeLibrary {
    public final String getName() {
        return "jniwrap_ppc64";
    }

    public final String getFileName() {
        return "libjniwrap_ppc64.so";
    }

    public final int getErrorCode(Parameter nativeCodeReturn) {
        return 0;
    }

    public final Parameter[] prepareArguments(Parameter[] delegates) {
        return ArgumentPacker.flatten(delegates);
    }
}
