package com.branevik.job.utils;

import com.branevik.client.Common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls methods on classes that are not linked at compile time, so optional libraries such as
 * Kafka load only when they are used.
 */
public class ReflectionHelper {

    private static Method findMethod(Class clazz, String methodName, Class[] parameterTypes) throws NoSuchMethodException {
        try {
            // getMethod looks only at public methods, so a public interface is tried next when the
            // class itself cannot be matched. A public method of a class that is not public (such
            // as a library's private Future) cannot be invoked through that class, so the same
            // method is then taken from an interface the class implements.
            Method method = clazz.getMethod(methodName, parameterTypes);
            for (Class c = clazz; !Modifier.isPublic(method.getDeclaringClass().getModifiers()) && c != null; c = c.getSuperclass()) {
                Class[] interfaces = c.getInterfaces();
                for (int i = 0; i < interfaces.length && !Modifier.isPublic(method.getDeclaringClass().getModifiers()); i++) {
                    try {
                        method = interfaces[i].getMethod(methodName, parameterTypes);
                    } catch (NoSuchMethodException e2) {
                    }
                }
            }
            return method;
        } catch (NoSuchMethodException e) {
            Class[] interfaces = clazz.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                Class iface = interfaces[i];
                try {
                    return iface.getMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException e2) {
                    // Continue to the next interface
                }
            }
            throw e; // Re-throw original exception if not found anywhere
        }
    }

    public static Object invoke(Object obj, String methodName, Class[] paramTypes, Object[] args) throws Exception {
        // A null target returns null instead of throwing, so a chain of calls on a missing result
        // just gives null.
        if (obj == null) {
            return null;
        }
        try {
            // Passing a Class object looks up methods on that class, for static calls, where args
            // go to invoke with the Class as the receiver.
            Class<?> clazz = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();

            Method method = findMethod(clazz, methodName, paramTypes);
            return method.invoke(obj, args);

        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof Exception) {
                // The exception thrown by the called method itself is thrown again as-is, so
                // callers see the real cause and not the reflection wrapper.
                throw (Exception) e.getTargetException();
            } else {
                throw new Exception("Reflection call failed: " + methodName + " on " + obj.getClass().getName(), e);
            }
        } catch (Exception e) {
            // Lookup and access failures are wrapped with the method name so they can be told
            // apart from failures inside the method.
            throw new Exception("Reflection setup failed for: " + methodName, e);
        }
    }

    public static Object getStaticField(String className, String fieldName) throws Exception {
        try {
            Class<?> clazz = getClass(className);
            return clazz.getField(fieldName).get(null);
        } catch (Exception e) {
            throw new Exception("Failed to get static field " + fieldName + " from " + className, e);
        }
    }

    public static Class<?> getClass(String className) throws Exception {
        return Common.common_classLoader.loadClass(className);
    }
}
