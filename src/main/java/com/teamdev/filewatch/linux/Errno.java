package com.teamdev.filewatch.linux;

import com.jniwrapper.Function;
import com.jniwrapper.aj;
import com.jniwrapper.cj;

final class Errno {

    private static cj errnoValue = new cj();
    private static Function strerrorFunction;

    static {
        GlibcLibrary.loadLibrary().bindFunction("errno", errnoValue);
        strerrorFunction = GlibcLibrary.loadLibrary().getFunction("strerror");
    }

    /**
     * Reads errno at call time, so call it right after the failing libc call. Any libc call in
     * between may overwrite errno.
     */
    public static String lastErrorMessage() {
        int errno = (int) errnoValue.b();
        cj errnoParameter = new cj(errno);
        aj result = new aj(false);
        strerrorFunction.invoke(result, errnoParameter);
        return result.e();
    }
}
