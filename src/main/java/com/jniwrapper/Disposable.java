/*
 * Declares a single no-argument dispose method for implementers to provide.
 */
package com.jniwrapper;

public interface Disposable
{
    public void dispose();
}
