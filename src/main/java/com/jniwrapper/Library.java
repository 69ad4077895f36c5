package com.jniwrapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A native shared library (DLL or shared object).
 *
 * <p>Use {@link Library#getFunction getFunction} to retrieve a function of the library.
 *
 * @see Function
 * @see PlatformBridge
 */
public class Library {

    public static final String nativeLibraryName;
    public static final String nativeLibraryFileName;

    static {
        nativeLibraryName = PlatformContext.getPlatform().getName();
        nativeLibraryFileName = PlatformContext.getPlatform().getFileName();
    }

    private static boolean loaded = false;
    private String name;
    private LibraryHandle handle;
    private static PlatformBridge platformBridge = null;
    // -1 means no calling convention was set for the library
    private byte callingConvention = -1;
    private static Logger logger;
    private final Object lock;

    static {
        Class libraryClass;
        if (Library.classCache == null) {
            libraryClass = Library.classCache = classForName("com.jniwrapper.Library");
        } else {
            libraryClass = Library.classCache;
        }

        logger = LoggerFactory.getLogger(libraryClass);
    }

    public Library(String name) {
        lock = new Object();
        this.name = name;
        getPlatformBridge();
    }

    public static String unloadNativeLibrary() {
        String loadedLibName = null;
        if (loaded) {
            try {
                Class systemClazz;
                if (systemClass == null) {
                    systemClazz = systemClass = classForName("java.lang.System");
                } else {
                    systemClazz = systemClass;
                }

                Method getCallerClass;
                (getCallerClass = systemClazz.getDeclaredMethod("getCallerClass", null)).setAccessible(true);
                Class caller = (Class)getCallerClass.invoke(null, null);
                ClassLoader classLoader = caller.getClassLoader();
                Class classLoaderClass = classLoader.getClass();
                while (true) {
                    if (classLoaderClass.getName().equals("java.lang.ClassLoader")) {

                        String classLoaderClassName = classLoaderClass.getName();
                        String nativeLibClassName = "NativeLibrary";
                        Field field;
                        (field = classLoaderClass.getDeclaredField("nativeLibraries")).setAccessible(true);
                        Vector nativeLibraries = (Vector)field.get(classLoader);
                        (field = classLoaderClass.getDeclaredField("loadedLibraryNames")).setAccessible(true);
                        Vector loadedLibraryNames = (Vector)field.get(classLoader);
                        Class[] classes = classLoaderClass.getDeclaredClasses();
                        Class nativeLibraryClass = null;

                        for(int i = 0; i < classes.length; ++i) {
                            Class clazz = classes[i];
                            if (clazz.getName().indexOf(nativeLibClassName) != -1) {
                                nativeLibraryClass = clazz;
                            }
                        }

                        if (nativeLibraryClass == null) {
                            throw new MissingResourceException("Failed to load subclass", classLoaderClassName, nativeLibClassName);
                        }

                        Method method;
                        (method = nativeLibraryClass.getDeclaredMethod("unload", null)).setAccessible(true);
                        (field = nativeLibraryClass.getDeclaredField("name")).setAccessible(true);
                        Iterator iterator = nativeLibraries.iterator();


                        Object nativeLibrary = null;

                        while(iterator.hasNext()) {
                            nativeLibrary = iterator.next();
                            loadedLibName = (String)field.get(nativeLibrary);
                            if (loadedLibName.indexOf(nativeLibraryName) != -1) {
                                method.invoke(nativeLibrary, null);
                                break;
                            }
                        }

                        nativeLibraries.remove(nativeLibrary);
                        loadedLibraryNames.remove(loadedLibName);
                        break;
                    }

                    classLoaderClass = classLoaderClass.getSuperclass();
                }
            } catch (Exception e) {
                logger.debug("Failed to unload native library", e);
            }
        }

        return loadedLibName;
    }

    public static void loadNativeLibrary() {
        if (!loaded) {
            PlatformBridge platformBridge = getPlatformBridge();
            if (!loaded) {
                try {
                    platformBridge.load(nativeLibraryName);
                    loaded = true;
                } catch (IncompatibleLibraryException ile) {
                    throw new UnsatisfiedLinkError(
                            "The native JNIWrapper library (" + nativeLibraryFileName
                                    + ") found is not compatible with the current JNIWrapper version");
                } catch (UnsatisfiedLinkError ule) {
                    throw new UnsatisfiedLinkError("Cannot load native JNIWrapper library (" + nativeLibraryFileName
                            + ").");
                }

            }
        }
    }

    public final void load() {
        loadNativeLibrary();
        if (isLoaded()) {
            return;
        }
        synchronized (lock) {
            File libraryFile = getPlatformBridge().findLibrary(name);
            if (libraryFile != null && libraryFile.exists()) {
                loadFromPath(libraryFile.getAbsolutePath());
            } else {
                loadFromPath(name);
            }
        }
    }

    private void loadFromPath(String path) {
        byte[] name;
        try {
            if (!PlatformContext.isWindows()) {
                name = (String.valueOf(path) + '\u0000').getBytes("UTF8");
            } else if (PlatformContext.isUnicodeSupported()) {
                byte[] b = (String.valueOf(path) + '\u0000').getBytes("UTF_16LE");
                name = new byte[b.length + 2];
                name[0] = (byte)0xFE;
                name[1] = (byte)0xFF;
                System.arraycopy(b, 0, name, 2, b.length);
            } else {
                name = (String.valueOf(path) + '\u0000').getBytes();
            }
        } catch (UnsupportedEncodingException exc) {
            name = (String.valueOf(path) + '\u0000').getBytes();
        }
        long nativeLibraryHandle = loadLibrary(name);
        handle = new LibraryHandle(nativeLibraryHandle);
        n.getInstance().register(this, handle);
    }

    private static final class NoopDisposer implements Disposable {

        public NoopDisposer(Library library) {
        }

        public final void dispose() {
        }

    }

    private static final class LibraryHandle implements Disposable {

        private boolean loaded;
        private long handle;

        public LibraryHandle(long nativeLibraryHandle) {
            handle = nativeLibraryHandle;
            loaded = true;
        }

        public final boolean isLoaded() {
            return loaded;
        }

        public final long getHandle() {
            return handle;
        }

        public final void dispose() {
            if (loaded) {
                freeNativeLibrary(handle);
            }
            loaded = false;
        }

    }

    private boolean isLoaded() {
        synchronized (lock) {
            return handle != null ? handle.isLoaded() : false;
        }
    }

    long getHandle() {
        return this.handle.getHandle();
    }

    /**
     * Returns the function associated with the <code>name</code>.
     * @param name the name of function loaded from library.
     * @return the associated function.
     * @see Function
     */
    public final Function getFunction(String name) {
        if (!isLoaded()) {
            load();
        }
        Function function = new Function(this, name);
        if (callingConvention != -1) {
            function.setCallingConvention(callingConvention);
        }
        return function;
    }

    /**
     * Reads the value of a library variable into the given parameter.
     *
     * @param name the name of the variable.
     * @param prm the parameter that receives the variable.
     */
    public final void linkVariable(String name, Parameter prm) {
        if (!isLoaded()) {
            load();
        }
        long ptr = getVariableHandle(getHandle(), name);
        CallbackWriter wrapper = new CallbackWriter(prm);
        CallbackWriter.RawPointer helper = new CallbackWriter.RawPointer(ptr);
        MarshalContext buffer = new MarshalContext();
        helper.write(buffer, 0, false);
        wrapper.read(buffer, 0, false);

        n.getInstance().register(prm, new NoopDisposer(this));
    }


    public static PlatformBridge getPlatformBridge() {
        if (platformBridge == null) {
            platformBridge = PlatformBridge.getInstance();
        }
        return platformBridge;
    }

    private static native long loadLibrary(byte[] libraryName);

    private static native void freeLibrary(long handle);

    private static native long getVariableHandle(long libraryHandle, String name);

    private static Class systemClass;

    private static Class classCache;

    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static void freeNativeLibrary(long nativeLibraryHandle) {
        freeLibrary(nativeLibraryHandle);
    }

}
