/*
 * Supplies the Mac library name and jnilib file name, and hands both error-code extraction and
 * argument flattening to ParameterEncoder3.
 */
package com.jniwrapper;

final class MacX86Context extends LinuxLibrary {
    public final String getName() {
        return "jniwrap";
    }

    public final String getFileName() {
        return "libjniwrap.jnilib";
    }

    public final int getErrorCode(Parameter nativeCodeReturn) {
        return ParameterEncoder3.getTypeCode(nativeCodeReturn);
    }

    public final Parameter[] prepareArguments(Parameter[] delegates) {
        return ParameterEncoder3.flatten(delegates);
    }
}
