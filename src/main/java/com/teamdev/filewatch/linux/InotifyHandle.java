package com.teamdev.filewatch.linux;

import com.jniwrapper.Function;
import com.jniwrapper.bw;
import com.jniwrapper.cj;
import com.jniwrapper.cq;

final class InotifyHandle extends cj {

    /**
     * The handle starts at -1. The /dev/inotify device is tried first, and inotify_init is called
     * only if open returned -1; both failing leaves isValid false.
     */
    public InotifyHandle() {
        super(-1);
        Function openFunction = GlibcLibrary.loadLibrary().getFunction("open");
        openFunction.invoke(this, new cq("/dev/inotify"), new bw(0L));
        if (!isValid()) {
            Function initFunction = GlibcLibrary.loadLibrary().getFunction("inotify_init");
            initFunction.invoke(this);
        }
    }

    public final boolean isValid() {
        return b() != -1L;
    }
}
