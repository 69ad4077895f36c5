package com.jniwrapper;

/**
 * <p>This class is a wrapper for boolean types; a nonzero value is <code>true</code>.
 */
public final class BooleanValue extends NumericParameter {
    public final String toString() {
        // Any nonzero value prints as true.
        return Boolean.toString(getValue() != 0);
    }
}
