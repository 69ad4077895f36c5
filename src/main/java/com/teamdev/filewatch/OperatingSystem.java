package com.teamdev.filewatch;

/**
 * <p/>
 * Describes the underlying operation system on which library is run.
 */
enum OperatingSystem {

    /**
     * Unknown -- platform is not supported
     */
    Unknown,

    /**
     * Windows Operating System
     */
    Windows,

    /**
     * Linux Operating System
     */
    Linux,

    /**
     * Mac OSX
     */
    MacOSX;

    public static OperatingSystem[] copyValues() {
        // Each call returns a separate array, so callers may change it.
        return (OperatingSystem[]) values().clone();
    }

    /**
     * Returns the current operating system
     *
     * @return the underlying operating system
     */
    public static OperatingSystem detectCurrent() {
        OperatingSystem result;
        String os = System.getProperty("os.name");

        // Windows and Mac are matched by prefix and Linux only by the exact name: "Windows 10"
        // gives Windows, "Mac OS X" gives MacOSX, and any other name gives Unknown.
        if (os.startsWith("Windows")) {
            result = OperatingSystem.Windows;
        } else if (os.equals("Linux")) {
            result = OperatingSystem.Linux;
        } else if (os.startsWith("Mac")) {
            result = OperatingSystem.MacOSX;
        } else {
            result = OperatingSystem.Unknown;
        }

        return result;
    }
}
