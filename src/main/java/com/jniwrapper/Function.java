package com.jniwrapper;

/**
 * A native function loaded from a {@link Library}.
 *
 * <p>Instances are created by {@link Library#getFunction getFunction}; the function
 * is unloaded when the instance is collected.
 *
 * @see Library
 */
public class Function {

    /**
     * Read once when the class loads; setCallingConvention(0) falls back to this value.
     */
    private static byte defaultCallingConvention = PlatformContext.getDefaultCallingConvention();

    private byte callingConvention = defaultCallingConvention;
    private final Library library;
    private final String name;
    private final long handle;

    static {
        new NativeInitializer();
    }

    Function(Library library, String name) {
        this.library = library;
        this.name = name;
        handle = loadFunc(this.library.getHandle(), this.name);
        // Registers the unloader so the native function handle is released when this instance is
        // collected.
        n.getInstance().register(this, new FunctionUnloader(this.library, handle));
    }

    /**
     * Sets the function calling convention; 0 restores the platform default.
     * @param convention the calling convention
     *
     * @see PlatformContext
     */
    public final void setCallingConvention(byte convention) {
        if (convention == 0) {
            this.callingConvention = defaultCallingConvention;
        } else {
            this.callingConvention = convention;
        }
    }

    private static final class FunctionUnloader implements Disposable {
        private Library library;
        private long handle;

        public FunctionUnloader(Library library, long handle) {
            this.library = library;
            this.handle = handle;
        }

        /**
         * Idempotent: the handle is zeroed after the first call, so a second dispose does nothing.
         */
        public final void dispose() {
            if (handle != 0) {
                unloadFunc(library.getHandle(), handle);
            }
            handle = 0;
            // Dropping the library reference lets the library itself be collected once no function
            // is left.
            library = null;
        }
    }

    /**
     * Invokes the function.
     * @param returnValue the parameter <code>returnValue</code>.
     * @param params function parameters 
     * @return the return value of function is set to the <code>returnValue</code> parameter.
     */
    public final long invoke(Parameter returnValue, Parameter[] params) {
        // The library handle is read on each call, so the library must still be loaded when this
        // runs.
        return NativeInvoker.getInstance().invoke(library.getHandle(), handle, callingConvention, returnValue, params);
    }

    /**
     * Invokes the function that has no parameters.
     * @param returnValue the return value.
     * @return the return value of function is set to the <code>returnValue</code> parameter.
     */
    public final long invoke(Parameter returnValue) {
        // The cast selects the array overload; a null array means the function takes no
        // parameters.
        return invoke(returnValue, (Parameter[])null);
    }

    /**
     * Invokes the function that has one parameter.
     * @see #invoke
     * 
     * @param retVal return value
     * @param param function parameter
     * @return the return value of function is set to the <code>returnValue</code> parameter.
     */
    public final long invoke(Parameter retVal, Parameter param) {
        return invoke(retVal, new Parameter[]{param});
    }

    /**
     * Invokes the function that has two parameters.
     * @see #invoke
     * 
     * @param retVal return value
     * @param param1 first function parameter
     * @param param2 second function parameter
     * @return the return value of function is set to the <code>returnValue</code> parameter.
     */
    public final long invoke(Parameter retVal, Parameter param1, Parameter param2) {
        return invoke(retVal, new Parameter[]{param1, param2});
    }

    /**
     * Invokes the function that has three parameters.
     * @see #invoke
     * 
     * @param retVal return value
     * @param param1 first function parameter
     * @param param2 second function parameter
     * @param param3 third function parameter
     * @return the return value of function is set to the <code>returnValue</code> parameter.
     */
    public final long invoke(Parameter retVal, Parameter param1, Parameter param2, Parameter param3) {
        return invoke(retVal, new Parameter[]{param1, param2, param3});
    }

    /**
     * Invokes the function that has four parameters.
     * @see #invoke
     * 
     * @param retVal return value
     * @param param1 first function parameter
     * @param param2 second function parameter
     * @param param3 third function parameter
     * @param param4 fourth function parameter
     * @return the return value of function is set to the <code>returnValue</code> parameter.
     */
    public final long invoke(Parameter retVal,
                             Parameter param1,
                             Parameter param2,
                             Parameter param3,
                             Parameter param4) {
        return invoke(retVal, new Parameter[]{param1, param2, param3, param4});
    }

    /**
     * Invokes the function that has five parameters.
     * @see #invoke
     * 
     * @param retVal return value
     * @param param1 first function parameter
     * @param param2 second function parameter
     * @param param3 third function parameter
     * @param param4 fourth function parameter
     * @param param5 fifth function parameter
     * @return the return value of function is set to the <code>returnValue</code> parameter.
     */
    public final long invoke(Parameter retVal,
                             Parameter param1,
                             Parameter param2,
                             Parameter param3,
                             Parameter param4,
                             Parameter param5) {
        return invoke(retVal, new Parameter[]{param1, param2, param3, param4, param5});
    }

    static final native long loadFunc(long handle, String name);

    static final native void unloadFunc(long libHandle, long handle);

    /**
     * The argument bytes, their sizes and the flags must match the calling convention chosen for
     * this function.
     */
    static final native int invokeCFunc(long libHandle, long handle, byte callingConvention, byte[] args,
                                        int paramFlags, int structureReturnSize, int[] sizes, int sizesCount);
}
