package com.jniwrapper;

import java.util.StringTokenizer;

/**
 * The PlatformContext represents a storage for platform-specific parameters.
 * The parameters are the following:
 * <ul>
 * <li>wchar_t length
 * <li>bool length
 * <li>pointer length
 * <li>short length
 * <li>int length
 * <li>long length
 * <li>float length
 * <li>double length            
 * <li>parameter alignment
 * <li>default structure alignment
 * <li>default calling convention
 * </ul>
 */
public final class PlatformContext {
    private static boolean initialized = false;

    private static int boolLength;

    private static int wideCharLength;

    private static int pointerLength;

    private static int shortLength;

    private static int intLength;

    private static int longLength;

    private static int floatLength;

    private static int doubleLength;

    private static short parameterAlignment;

    private static short defaultStructureAlignment;

    private static byte defaultCallingConvention;

    private static boolean unicodeSupported;

    private static boolean windows;
    private static boolean linux;
    private static boolean mac;
    private static boolean sunOs;
    private static boolean aix;
    private static boolean is64Bit;
    private static boolean powerPc;
    private static boolean powerPc64;
    private static boolean sparc;
    private static boolean sparcV9;

    private static NativeLibrary platform;

    static {
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        // The OS and architecture flags come from system properties and are fixed once the class
        // loads.
        windows = os.startsWith("Windows");
        linux = os.equals("Linux");
        mac = os.startsWith("Mac");
        sunOs = os.equals("SunOS");
        aix = os.equals("AIX");
        boolean is86 = arch.endsWith("86");
        // Only amd64 and x86_64 count as 64-bit here; ppc64 and sparcv9 have their own flags.
        is64Bit = arch.equals("amd64") || arch.equals("x86_64");
        powerPc = arch.startsWith("ppc");
        powerPc64 = arch.equals("ppc64");
        sparc = arch.equals("sparc");
        sparcV9 = arch.equals("sparcv9");
        // Unknown OS or architecture combinations fall back to DefaultContext.
        if (mac) {
            if (powerPc) {
                platform = new MacPowerPcContext();
            } else if (is64Bit) {
                platform = new MacX86Context();
            } else {
                platform = new DefaultContext();
            }
        } else if (windows) {
            if (is64Bit) {
                platform = new WindowsLibrary();
            } else {
                platform = new DefaultContext();
            }
        } else if (linux) {
            if (is64Bit) {
                platform = new LinuxLibrary();
            } else if (powerPc64) {
                platform = new LinuxPowerPc64Context();
            } else if (powerPc) {
                platform = new LinuxPowerPcContext();
            } else {
                platform = new DefaultContext();
            }
        } else if (sunOs) {
            if (sparc) {
                platform = new SparcContext();
            } else if (sparcV9) {
                platform = new SunOsSparc64Platform();
            } else if (is64Bit) {
                platform = new SunOs64Context();
            } else {
                platform = new DefaultContext();
            }
        } else if (aix) {
            if (powerPc) {
                platform = new AixPpcLibrary();
            } else {
                platform = new DefaultContext();
            }
        } else {
            platform = new DefaultContext();
        }
    }

    /**
     * Returns true if running on Windows
     */
    public static boolean isWindows() {
        return windows;
    }

    /**
     * Returns true if running on Linux
     */
    public static boolean isLinux() {
        return linux;
    }

    /**
     * Returns true if running on Mac OS
     */
    public static boolean isMac() {
        return mac;
    }

    /**
     * Returns true if running on Sun OS
     */
    public static boolean isSunOs() {
        return sunOs;
    }

    /**
     * Returns true if running on an amd64/x86_64 architecture
     */
    public static boolean is64Bit() {
        return is64Bit;
    }

    /**
     * Returns true if running on PowerPC platform
     */
    public static boolean isPowerPc() {
        return powerPc;
    }

    /**
     * Returns true if running on Sparc platform
     */
    public static boolean isSparc() {
        return sparc;
    }

    /**
     * Returns true if running on Sparc V9 platform
     */
    public static boolean isSparcV9() {
        return sparcV9;
    }

    static NativeLibrary getPlatform() {
        return platform;
    }

    private PlatformContext() {
    }

    /**
     * Return the sizeof(wchar_t).
     * @return sizeof(wchar_t)
     */
    public static int getWideCharLength() {
        // Every size getter initializes lazily, because the values come from native code that
        // needs the library loaded.
        if (!initialized) {
            initialize();
        }
        return wideCharLength;
    }

    private static native int doGetWideCharLength();

    /**
     * Return the sizeof(bool).
     * @return sizeof(bool)
     */
    public static int getBoolLength() {
        if (!initialized) {
            initialize();
        }
        return boolLength;
    }

    private static native int doGetBoolLength();

    /**
     * Return the sizeof(void*).
     * @return sizeof(((void*)0))
     */
    public static int getPointerLength() {
        if (!initialized) {
            initialize();
        }
        return pointerLength;
    }

    private static native int doGetPointerLength();

    /**
     * Return the sizeof(short).
     * @return sizeof(short)
     */
    public static int getShortLength() {
        if (!initialized) {
            initialize();
        }
        return shortLength;
    }

    private static native int doGetShortLength();

    /**
     * Return the sizeof(int).
     * @return sizeof(int)
     */
    public static int getIntLength() {
        if (!initialized) {
            initialize();
        }
        return intLength;
    }

    private static native int doGetIntLength();

    /**
     * Return the sizeof(long).
     * @return sizeof(long)
     */
    public static int getLongLength() {
        if (!initialized) {
            initialize();
        }
        return longLength;
    }

    private static native int doGetLongLength();

    /**
     * Returns the sizeof(float).
     * @return sizeof(float)
     */
    public static int getFloatLength() {
        if (!initialized) {
            initialize();
        }
        return floatLength;
    }

    private static native int doGetFloatLength();

    /**
     * Returns the sizeof(double).
     * @return sizeof(double)
     */
    public static int getDoubleLength() {
        if (!initialized) {
            initialize();
        }
        return doubleLength;
    }

    private static native int doGetDoubleLength();

    private static native int doGetLongDoubleLength();

    private static native boolean doIsLittleEndian();

    /**
     * Returns the alignment of parameters.
     * @return the alignment of parameters.
     */
    public static short getParameterAlignment() {
        if (!initialized) {
            initialize();
        }
        return parameterAlignment;
    }

    private static native short doGetParameterAlignment();

    /**
     * Returns the default structure alignment.
     * @return the default structure alignment.
     */
    public static short getDefaultStructureAlignment() {
        if (!initialized) {
            initialize();
        }
        return defaultStructureAlignment;
    }

    private static native short doGetDefaultStructureAlignment();

    /**
     * Returns the default calling convention for the platform.
     * @return the default calling convention for the platform.
     */
    public static byte getDefaultCallingConvention() {
        if (!initialized) {
            initialize();
        }
        return defaultCallingConvention;
    }

    private static native byte doGetDefaultCallingConvention();

    /**
     * Converts Java double value to C float bytes.
     * @param value
     * float value as Java double
     * @return
     * the value as C float bytes
     */
    public static native byte[] convertDoubleToCFloat(double value);

    /**
     * Converts C float bytes to a Java double.
     * @param bytes
     * C float as byte data
     * @return
     * C float as Java double value
     */
    public static native double convertCFloatToDouble(byte[] bytes);

    /**
     * Converts Java double value to C double bytes.
     * @param value
     * double value as Java double
     * @return
     * the value as C double bytes
     */
    public static native byte[] convertDoubleToCDouble(double value);

    /**
     * Converts C double bytes to a Java double.
     * @param bytes
     * C double as byte data
     * @return
     * C double as Java double value
     */
    public static native double convertCDoubleToDouble(byte[] bytes);

    /**
     * Get length of char * array (length of ASCIIZ string).
     * @param address address of the 0-terminated string
     * @return the length of address char* array
     */
    public static native int strlen(long address);

    /**
     * Get length of wchar_t * array.
     * @param address address of the 0-terminated string
     * @return the length wchar_t* array
     */
    public static native int wcslen(long address);

    /**
     * Initializes platform context.
     */
    private static void initialize() {
        // Not synchronized: two threads may both run this, which only repeats the native queries.
        if (!initialized) {
            Library.loadNativeLibrary();

            boolLength = doGetBoolLength();
            wideCharLength = doGetWideCharLength();
            pointerLength = doGetPointerLength();
            shortLength = doGetShortLength();
            intLength = doGetIntLength();
            longLength = doGetLongLength();
            floatLength = doGetFloatLength();
            doubleLength = doGetDoubleLength();

            // These results are discarded; the calls still go to native code.
            doGetLongDoubleLength();

            doIsLittleEndian();

            parameterAlignment = doGetParameterAlignment();
            defaultStructureAlignment = doGetDefaultStructureAlignment();
            defaultCallingConvention = doGetDefaultCallingConvention();

            // Windows 95, 98 and ME have no Unicode support
            boolean windows = true;
            String os;
            if ((os =
                    System.getProperties().getProperty("os.name")).startsWith("Windows")
                    && (os.endsWith("95") || os.endsWith("98") || os.toLowerCase().endsWith("me"))) {
                windows = false;
            }

            unicodeSupported = windows;
            // Set last, so the getters cannot return values before all fields are filled.
            initialized = true;
        }
    }

    public static boolean isUnicodeSupported() {
        if (!initialized) {
            initialize();
        }
        return unicodeSupported;
    }

    /**
     * Rounds up to a multiple of parameterAlignment; with an alignment of 4, size 5 becomes 8 and
     * size 8 stays 8.
     */
    public static int align(int size) {
        if (!initialized) {
            initialize();
        }
        int n = parameterAlignment - 1;
        size += n;
        return size - (size % parameterAlignment);
    }

    /**
     * Returns true for any release with a major number above 10, and for any 10.x release whose
     * minor number is above 4, for example 10.5 or 10.6.
     */
    public static boolean isMacOsX10_5OrLater() {
        if (mac) {
            String osVersion = System.getProperty("os.version");
            StringTokenizer tokenizer = new StringTokenizer(osVersion, ".");
            // Throws NumberFormatException or NoSuchElementException if os.version has no numeric
            // major.minor form.
            int majorVersion = Integer.parseInt(tokenizer.nextToken());
            if (majorVersion > 10) {
                return true;
            }
            if (majorVersion >= 10) {
                osVersion = System.getProperty("os.version");
                tokenizer = new StringTokenizer(osVersion, ".");
                tokenizer.nextToken();
                int minorVersion = Integer.parseInt(tokenizer.nextToken());
                if (minorVersion > 4) {
                    return true;
                }
            }
        }
        return false;
    }
}
