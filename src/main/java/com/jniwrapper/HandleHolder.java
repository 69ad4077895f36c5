package com.jniwrapper;

/**
 * Common interface to represent different handles.
 */
public interface HandleHolder {
    /**
     * Returns the handle.
     *
     * @return handle
     */
    long getHandle();

    /**
     * Sets the handle.
     *
     * @param handle handle to set
     */
    void setHandle(long handle);
}
