/*
 * Platform probes read system properties, and the nested info classes resolve a class and its
 * public members once, at construction, storing null for anything missing instead of failing. The
 * failure is put off until invokeMethod or newInstance is called, and unwrap turns reflection
 * errors into NqException, rethrowing an NqException raised by the called code unchanged.
 */
package com.lanmetia.nq.common.utility;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Platform checks and reflection helpers. Optional parts of the library are reached by class
 * name: ClassInfo holds a class that may be absent, and MethodInfo, ConstructorInfo and FieldInfo
 * hold its members; an absent class or member gives an NqException (-22) when used.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class Utility {

    private Utility() {
    }

    /**
     * Returns the class of that name, or null when it cannot be loaded.
     */
    public static Class<?> isClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static boolean isClassSupport(String className) {
        return null != isClassForName(className);
    }

    public static boolean isAndroid() {
        // String.valueOf turns a missing property into "null", so an absent property gives false
        // rather than a NullPointerException.
        return String.valueOf(System.getProperty("java.vendor")).toLowerCase().contains("android")
                || String.valueOf(System.getProperty("java.vm.name")).toLowerCase().contains("dalvik");
    }

    public static boolean isLinux() {
        return String.valueOf(System.getProperty("os.name")).toLowerCase().startsWith("linux");
    }

    /**
     * Sets the cause of the throwable and returns it.
     */
    public static Throwable throwableInitCauseException(Throwable throwable, Throwable cause) {
        // initCause throws IllegalStateException if a cause is already set, including one passed
        // to the throwable's constructor.
        throwable.initCause(cause);
        return throwable;
    }

    private static NqException unwrap(ReflectiveOperationException e, String what) {
        // An NqException thrown by the called code reaches the caller as it is, keeping its own
        // code.
        if (e instanceof InvocationTargetException && e.getCause() instanceof NqException) {
            return (NqException) e.getCause();
        }
        // For any other failure inside the call, the real error is taken out of
        // InvocationTargetException so the message names it; access and instantiation errors are
        // wrapped themselves, all with code -23.
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        return new NqException(what + " failed: " + cause, cause, -23);
    }

    public static class ClassInfo {
        private final Class<?> savedClass;

        public ClassInfo(String className) {
            // Resolved once here; a missing class is kept as null and reported by
            // isClassSupported.
            savedClass = isClassForName(className);
        }

        public boolean isClassSupported() {
            return null != savedClass;
        }

        public Class<?> getSavedClass() {
            return savedClass;
        }
    }

    public static class MethodInfo {
        private final Method method;
        private final String name;

        public MethodInfo(ClassInfo classInfo, String name, Class<?>[] args) {
            this.name = name;
            Method found = null;
            if (classInfo.isClassSupported()) {
                try {
                    // getMethod finds public methods only, inherited ones included, and args must
                    // equal the declared parameter types exactly.
                    found = classInfo.getSavedClass().getMethod(name, args);
                } catch (NoSuchMethodException e) {
                    found = null;
                }
            }
            method = found;
        }

        /**
         * Calls the method on target (null for a static method).
         */
        public Object invokeMethod(Object target, Object... args) throws NqException {
            if (null == method) {
                // A missing class or method comes to light only here, at call time.
                throw new NqException("Method " + name + " is not supported", -22);
            }
            try {
                // A wrong argument count or type gives IllegalArgumentException, which is not a
                // ReflectiveOperationException and so passes through uncaught.
                return method.invoke(target, args);
            } catch (ReflectiveOperationException e) {
                throw unwrap(e, name);
            }
        }
    }

    public static class ConstructorInfo {
        private final Constructor<?> constructor;

        public ConstructorInfo(ClassInfo classInfo, Class<?>[] args) {
            Constructor<?> found = null;
            if (classInfo.isClassSupported()) {
                try {
                    // Only public constructors are found, with exactly the given parameter types.
                    found = classInfo.getSavedClass().getConstructor(args);
                } catch (NoSuchMethodException e) {
                    found = null;
                }
            }
            constructor = found;
        }

        public Object newInstance(Object... args) throws NqException {
            if (null == constructor) {
                throw new NqException("Constructor is not supported", -22);
            }
            try {
                return constructor.newInstance(args);
            } catch (ReflectiveOperationException e) {
                // The constructor's name is the class's name, so the message tells which class
                // failed to build.
                throw unwrap(e, constructor.getName());
            }
        }
    }

    public static class FieldInfo {
        private final Field field;

        public FieldInfo(ClassInfo classInfo, String name) {
            Field found = null;
            if (classInfo.isClassSupported()) {
                try {
                    // getField finds public fields only, inherited ones included.
                    found = classInfo.getSavedClass().getField(name);
                } catch (NoSuchFieldException e) {
                    found = null;
                }
            }
            field = found;
        }
    }
}
