package com.jniwrapper;

/**
 * Platform dependents stubs.
 */
interface NativeLibrary
{
    /**
     * Returns library name to be loaded.
     * This is platform dependent.
     *
     * @return the library to be loaded
     */
    String getName();

    /**
     * Returns full name of the shared library file.
     *
     * @return the file name of the library to be loaded
     */
    String getFileName();

    /**
     * Returns error code associated with the parameter,
     * may be platform dependent.
     *
     * @param parameter the parameter
     * @return error code for the parameter
     */
    int getErrorCode(Parameter parameter);

    /**
     * Possibly updates argument types to be compartible with
     * platform requirements.
     *
     * @param params arguments to convert
     * @return converted arguments
     */
    Parameter[] prepareArguments(Parameter[] params);
}
