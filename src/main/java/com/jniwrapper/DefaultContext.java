package com.jniwrapper;

/**
 * Platform binding for every OS and architecture without one of its own (Linux aarch64 among
 * them): the native library is "jniwrap" under the platform's file name, no extra call flags, and
 * arguments go in the generic count, type code and value form.
 */
final class DefaultContext implements NativeLibrary
{
    public final String getName()
    {
        return "jniwrap";
    }

    public final String getFileName()
    {
        // On Linux this gives libjniwrap.so, and on Windows jniwrap.dll.
        return System.mapLibraryName(getName());
    }

    public final int getErrorCode(Parameter parameter)
    {
        // Always 0; this binding reports no native error code.
        return 0;
    }

    public final Parameter[] prepareArguments(Parameter[] parameters)
    {
        return ParameterTypes.flatten(parameters);
    }
}
