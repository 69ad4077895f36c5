package com.jniwrapper;

import org.slf4j.LoggerFactory;

/**
 * Responsible for calling native library functions.
 */
public class NativeInvoker {
    static {
        // Getting the logger here makes SLF4J initialise when the class loads.
        LoggerFactory.getLogger(NativeInvoker.class);
    }

    /**
     * Global native invoker instance
     */
    private static NativeInvoker instance = new NativeInvoker();

    /**
     * Returns an instance of the invoker for calling functions in native library
     */
    public static NativeInvoker getInstance() {
        return instance;
    }

    /**
     * Invokes a native function.
     *
     * @param funcAddress an address of a function to be invoked
     * @param funcIndex   an index of a function to be invoked
     * @param conv        calling convention
     * @param retValue    parameter for receiving function return value
     * @param params      array of input/output parameters for the function
     * @return the value returned by the native call
     */
    public final long invoke(
        long funcAddress,
        long funcIndex,
        byte conv,
        Parameter retValue,
        Parameter[] params) {
        // A wrapping parameter is replaced by what it passes natively, such as a pointer for text.
        Parameter retValue0 = retValue != null ? retValue.unwrap() : null;
        if (retValue0 != null && (retValue0 instanceof CallbackWriter.ReleasingPointer))
            throw new IllegalArgumentException("Class CallbackWriter.ReleasingPointer cannot be used as return parameter");

        // With convention 1 and no return parameter, an untyped pointer still takes up the return
        // slot.
        if (retValue0 == null && conv == 1)
            retValue0 = new CallbackWriter.RawPointer();

        // prepare buffers and parameters
        int retParamSize = retValue0 != null ? retValue0.getAlignedSize() : 0;
        int callFlags = PlatformContext.getPlatform().getErrorCode(retValue0);
        Parameter unwrappedParams[] = PlatformContext.getPlatform().prepareArguments(params);

        // The return value comes first in the buffer, and each argument follows at its aligned
        // size; e.g. a return of 8 and arguments of 4 and 8 give offsets 8 and 12 and a total of
        // 20.
        int offset = retParamSize;
        int[] paramSizes = new int[unwrappedParams.length];
        int[] paramOffsets = new int[unwrappedParams.length];
        for (int i = 0; i < unwrappedParams.length; i++) {
            paramOffsets[i] = offset;
            paramSizes[i] = unwrappedParams[i].getAlignedSize();
            offset += paramSizes[i];
        }

        byte[] paramBytes = new byte[offset];
        Buffer2 paramBuf = BufferFactory.getInstance().createNativeBuffer(paramBytes);

        // pass parameters to buffer
        if (retValue0 != null) {
            // The return slot's flags are OR-ed into the call flags after the platform flags
            // are worked out.
            retValue0.writeNested(paramBuf, 0, false);
            callFlags |= retValue0.getReturnFlags();
        }

        for (int i = 0; i < unwrappedParams.length; i++)
            unwrappedParams[i].writeNested(paramBuf, paramOffsets[i], false);

        // call target function
        long ret = Function.invokeCFunc(funcAddress, funcIndex, conv, paramBytes, offset, retParamSize, paramSizes, callFlags);

        // read output data
        if (retValue0 != null)
            retValue0.readNested(paramBuf, 0, true);

        for (int i = 0; i < unwrappedParams.length; i++)
            unwrappedParams[i].readNested(paramBuf, paramOffsets[i], false);

        return ret;
    }
}
