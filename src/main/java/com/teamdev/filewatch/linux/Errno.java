/*
 * Turns glibc's errno into text. The static block binds the errno variable to errnoValue and looks
 * up strerror, and lastErrorMessage reads the bound value and returns the message strerror gives
 * for it.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Function;
import com.jniwrapper.StringPointer;
import com.jniwrapper.Instruction;

final class Errno {

    private static Instruction errnoValue = new Instruction();
    private static Function strerrorFunction;

    static {
        GlibcLibrary.loadLibrary().bindFunction("errno", errnoValue);
        strerrorFunction = GlibcLibrary.loadLibrary().getFunction("strerror");
    }

    public static String lastErrorMessage() {
        int errno = (int) errnoValue.getHandle();
        Instruction errnoParameter = new Instruction(errno);
        StringPointer result = new StringPointer(false);
        strerrorFunction.invoke(result, errnoParameter);
        return result.readString();
    }
}
