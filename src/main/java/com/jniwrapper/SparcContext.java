package com.jniwrapper;

/**
 * Platform binding for 32-bit SPARC on SunOS: arguments go in the generic count, type code and
 * value form, with no extra call flags.
 */
final class SparcContext implements NativeLibrary
{
    public final String getName()
    {
        return "jniwrap_sunos_sparc";
    }

    /**
     * This is a fixed name, not built with System.mapLibraryName as DefaultContext does.
     */
    public final String getFileName()
    {
        return "libjniwrap_sunos_sparc.so";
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
