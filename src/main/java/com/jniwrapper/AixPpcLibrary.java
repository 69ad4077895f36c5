/*
 * Describes the AIX PowerPC native library, which reports no error-code flags and passes arguments
 * through ParameterTypes.flatten.
 */
package com.jniwrapper;

final class AixPpcLibrary implements NativeLibrary {
    public final String getName() {
        return "jniwrap_aixppc";
    }

    public final String getFileName() {
        return "libjniwrap_aixppc.a";
    }

    public final int getErrorCode(Parameter aReturnType) {
        return 0;
    }

    public final Parameter[] prepareArguments(Parameter[] aParameters) {
        return ParameterTypes.flatten(aParameters);
    }
}
