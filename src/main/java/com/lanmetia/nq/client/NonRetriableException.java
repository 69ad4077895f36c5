package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;

/**
 * An exception indicating that the operation failed and should not be retried.
 * This exception can be thrown when an operation fails due to conditions that
 * are not transient and repeating the operation would not yield a different result.
 */

@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class NonRetriableException extends NqException {

    /**
     * Constructs a new {@code NonRetriableException} with the specified detail message 
     * and cause.
     *
     * @param message the detail message explaining the exception
     * @param cause the cause of the exception, which can be used later to retrieve 
     *              the stack trace
     */
    public NonRetriableException(String message, Throwable cause) {
        // Takes no error code; the code is left to the NqException constructor.
        super(message, cause);
    }

    /**
     * Constructs a new {@code NonRetriableException} with the specified detail message 
     * and error code.
     *
     * @param message the detail message explaining the exception
     * @param errorCode the specific error code associated with the exception
     */
    public NonRetriableException(String message, int errorCode) {
        // Carries an error code but no underlying cause.
        super(message, errorCode);
    }

    /**
     * Constructs a new {@code NonRetriableException} with the specified detail message, 
     * cause, and error code.
     *
     * @param message the detail message explaining the exception
     * @param cause the cause of the exception, which can be used later to retrieve 
     *              the stack trace
     * @param errorCode the specific error code associated with the exception
     */
    public NonRetriableException(String message, Throwable cause, int errorCode) {
        // Carries both the underlying cause and an error code for callers that need both.
        super(message, cause, errorCode);
    }
}
