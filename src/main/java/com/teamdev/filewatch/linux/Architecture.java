/*
 * Finds the JVM's processor architecture once, when the enum is initialised. It matches the
 * os.arch system property against each constant's stored name, and any other value leaves
 * current() at undefined.
 */
package com.teamdev.filewatch.linux;

enum Architecture {

    undefined(""),
    /**
     * x86_64 is the only constant given a display name; the single-argument constructor gives the
     * others an empty one.
     */
    x86_64("amd64", "x86-64"),
    i386("i386");

    Architecture(String name, String displayName) {
        this.displayName = displayName;
        this.osArch = name;
    }

    Architecture(String osArch) {
        this(osArch, "");
    }

    public final String getDisplayName() {
        return displayName;
    }

    private final String displayName;
    private final String osArch;

    private final static Architecture current;

    static {
        Architecture[] values = values();
        Architecture currentArch = undefined;
        String osArch = System.getProperty("os.arch");
        if (osArch.equals(x86_64.osArch)) {
            currentArch = x86_64;
        } else if (osArch.equals(i386.osArch)) {
            currentArch = i386;
        }
        current = currentArch;
    }

    public static Architecture current() {
        return current;
    }

}
