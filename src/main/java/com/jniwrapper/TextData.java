package com.jniwrapper;

/**
 * Parameter holding text in a buffer of its own.
 */
public interface TextData
{
}
