package com.jniwrapper;

/**
 * The LibraryException exception defines the exception for JNIWrapper library errors.
 */
public class LibraryException extends JniException
{

    /**
     * Takes a message only, with no cause.
     */
    public LibraryException(String message)
    {
        super(message);
    }
}
