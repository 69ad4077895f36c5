package com.jniwrapper;

/**
 * Runtime exception of the native wrapper. {@link #wrap} keeps the original
 * throwable as cause when supported, otherwise only its message.
 */
public class JniException extends BaseRuntimeException {

    public JniException() {
    }

    private JniException(Throwable reason) {
        super(reason);
    }

    public JniException(String message) {
        super(message);
    }

    public static JniException wrap(Throwable t) {
        // The cause is kept only when BaseRuntimeException supports it; otherwise only the message
        // survives.
        if (BaseRuntimeException.isCauseCtorAvailable()) {
            return new JniException(t);
        }
        return new JniException(t.getMessage());
    }

}
