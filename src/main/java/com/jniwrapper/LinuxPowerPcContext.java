/*
 * Supplies the 32-bit PowerPC Linux library name and file name, returns error code 0 for every
 * result and flattens arguments through ParameterTypes.
 */
package com.jniwrapper;

final class LinuxPowerPcContext implements NativeLibrary {
    public final String getName() {
        return "jniwrap_ppc";
    }

    public final String getFileName() {
        return "libjniwrap_ppc.so";
    }

    public final int getErrorCode(Parameter nativeCodeReturn) {
        return 0;
    }

    public final Parameter[] prepareArguments(Parameter[] delegates) {
        return ParameterTypes.flatten(delegates);
    }
}
