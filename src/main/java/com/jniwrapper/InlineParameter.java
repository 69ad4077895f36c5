package com.jniwrapper;

/**
 * Parameter passed to native code as the address of its own data.
 */
public interface InlineParameter
{
}
