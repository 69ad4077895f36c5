/*
 * Gives the Linux shared library's names and hands error-code classification and argument
 * flattening to ParameterEncoder2.classify and ParameterEncoder2.flatten.
 */
package com.jniwrapper;

class LinuxLibrary implements NativeLibrary
{
    public String getName()
    {
        return "jniwrap64";
    }

    public String getFileName()
    {
        return "libjniwrap64.so";
    }

    public int getErrorCode(Parameter parameter)
    {
        return ParameterEncoder2.classify(parameter);
    }

    public Parameter[] prepareArguments(Parameter parameters[])
    {
        return ParameterEncoder2.flatten(parameters);
    }

}
