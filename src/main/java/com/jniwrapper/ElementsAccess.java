package com.jniwrapper;

/**
 * Parameter made of indexed elements.
 */
public interface ElementsAccess
{
}
