/*
 * Unchecked exception base that checks once, at class load, whether RuntimeException has a
 * constructor taking a cause. rethrow uses that flag to either wrap the throwable or copy only its
 * message.
 */
package com.jniwrapper;

public class BaseRuntimeException extends RuntimeException {
    private static boolean causeCtorAvailable = false;

    static {
        try {
            RuntimeException.class.getDeclaredConstructor(Throwable.class);
            causeCtorAvailable = true;
        } catch (NoSuchMethodException e) {
            // no constructor taking a cause
            causeCtorAvailable = false;
        }
    }

    public BaseRuntimeException() {
    }

    public BaseRuntimeException(String msg) {
        super(msg);
    }

    protected BaseRuntimeException(Throwable t) {
        super(t);
    }

    protected static boolean isCauseCtorAvailable() {
        return causeCtorAvailable;
    }

    public static void rethrow(Throwable t) {
        // rethrow always throws and never returns. Without the cause constructor, the type and
        // stack trace of t are dropped and only its message, which may be null, is kept.
        throw causeCtorAvailable ? (BaseRuntimeException)new BaseRuntimeException(t) : (BaseRuntimeException)new BaseRuntimeException(t.getMessage());
    }
}
