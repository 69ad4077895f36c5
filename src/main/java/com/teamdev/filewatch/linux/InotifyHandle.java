/*
 * Obtains an inotify descriptor into its own handle. It first opens /dev/inotify with flags 0
 * (read-only), and only if that leaves the handle at -1 does it call inotify_init.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Function;
import com.jniwrapper.NativeLong2;
import com.jniwrapper.Instruction;
import com.jniwrapper.NativeString;

final class InotifyHandle extends Instruction {

    public InotifyHandle() {
        super(-1);
        Function openFunction = GlibcLibrary.loadLibrary().getFunction("open");
        openFunction.invoke(this, new NativeString("/dev/inotify"), new NativeLong2(0L));
        if (!isValid()) {
            Function initFunction = GlibcLibrary.loadLibrary().getFunction("inotify_init");
            initFunction.invoke(this);
        }
    }

    public final boolean isValid() {
        return getHandle() != -1L;
    }
}
