package com.jniwrapper;

/**
 * Indicates that the library was loaded but
 * does not match to the current version.
 */
public final class IncompatibleLibraryException extends LibraryException
{
    /**
     * The message is passed on to LibraryException unchanged.
     */
    public IncompatibleLibraryException(String message)
    {
        super(message);
    }
}
