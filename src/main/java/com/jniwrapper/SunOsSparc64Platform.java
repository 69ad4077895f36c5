/*
 * Names the native library for this platform and passes parameter code lookup and argument
 * flattening to ParameterEncoder's static methods.
 */
package com.jniwrapper;

public final class SunOsSparc64Platform implements NativeLibrary
{

    public String getName()
    {
        return "jniwrap_sunos_sparc64";
    }

    public String getFileName()
    {
        return "libjniwrap_sunos_sparc64.so";
    }

    public int getErrorCode(Parameter param)
    {
        return ParameterEncoder.getTypeCode(param);
    }

    public Parameter[] prepareArguments(Parameter[] params)
    {
        return ParameterEncoder.flatten(params);
    }

}
