/*
 * Thin wrappers over the System property methods that turn any exception into a fallback result
 * instead of throwing.
 */
package com.lanmetia.nq.common.utility;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
@Keep
public class SystemUtils {

    /**
     * Returns the previous value (null if none), or "" if the call throws, so "" on failure can be
     * told apart from null for an absent key.
     */
    public static String setProperty(String key, String value) {
        try {
            return System.setProperty(key, value);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getProperty(String key) {

        try {
            return System.getProperty(key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * On failure this returns defaultValue, unlike the other methods, which return "".
     */
    public static String getPropertyOrDefault(String key, String defaultValue) {
        try {
            return System.getProperty(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns the removed value (null if there was none), or "" if the call throws.
     */
    public static String clearProperty(String key) {
        try {
            return System.clearProperty(key);
        } catch (Exception e) {
            return "";
        }
    }
}
