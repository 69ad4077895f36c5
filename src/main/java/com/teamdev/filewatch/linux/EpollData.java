package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Union;
import com.jniwrapper.ax;
import com.jniwrapper.cj;
import com.jniwrapper.d;

/**
 * Union of the epoll data members. Only the descriptor member is written here.
 */
final class EpollData extends Union {

    private Pointer.Void pointer;
    private cj fd;
    private ax reserved;
    private d u64;

    EpollData() {
        pointer = new Pointer.Void();
        fd = new cj();
        reserved = new ax();
        u64 = new d();
        init(new Parameter[]{pointer, fd, reserved, u64});
        a(fd, false);
    }

    /**
     * Stores the descriptor so epoll hands it back with the event.
     */
    public final void setFd(int descriptor) {
        fd.a(descriptor);
    }
}
