/*
 * Platform stub that names the jniwrap shared library, reports error code 0 for every parameter
 * and flattens arguments with ParameterTypes.flatten.
 */
package com.jniwrapper;

final class MacPowerPcContext implements NativeLibrary
{
    public final String getName()
    {
        return "jniwrap";
    }

    public final String getFileName()
    {
        return "libjniwrap.jnilib";
    }

    public final int getErrorCode(Parameter parameter)
    {
        return 0;
    }

    public final Parameter[] prepareArguments(Parameter[] args)
    {
        return ParameterTypes.flatten(args);
    }
}
