/*
 * A native number sized to the platform short length; clone makes a new instance holding the same
 * handle value.
 */
package com.jniwrapper;

/**
 * Represents a handle.
 */
public class HandleParameter extends NativeNumber {
    public HandleParameter() {
        super(PlatformContext.getShortLength(), true);
    }

    private HandleParameter(HandleHolder holder) {
        this();
        setHandle(holder.getHandle());
    }

    public Object clone() {
        return new HandleParameter(this);
    }
}
