/*
 * Gives the Windows DLL's names, reports error code 0 for every parameter, and flattens arguments
 * with ParameterTypes.flatten rather than ParameterEncoder2.flatten.
 */
package com.jniwrapper;

final class WindowsLibrary implements NativeLibrary
{
    public final String getName()
    {
        return "jniwrap64";
    }

    public final String getFileName()
    {
        return "jniwrap64.dll";
    }

    public final int getErrorCode(Parameter parameter)
    {
        return 0;
    }

    public final Parameter[] prepareArguments(Parameter parameters[])
    {
        return ParameterTypes.flatten(parameters);
    }

}
