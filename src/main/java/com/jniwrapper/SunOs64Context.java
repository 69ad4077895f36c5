/*
 * Supplies the 64-bit SunOS library name and file name, inheriting other behaviour from
 * LinuxLibrary.
 */
package com.jniwrapper;

final class SunOs64Context extends LinuxLibrary {
    public final String getName() {
        return "jniwrap_sunos64";
    }

    public final String getFileName() {
        return "libjniwrap_sunos64.so";
    }
}//class SunOs64Context
