/*
 * Declares a single accessor, getSize2, that returns an int size.
 */
package com.jniwrapper;

public interface ArrayLike
{
    int getSize2();
}
