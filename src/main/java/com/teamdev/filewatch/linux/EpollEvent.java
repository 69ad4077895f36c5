package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.ax;

final class EpollEvent extends Structure {

    private ax events;
    private EpollData data;

    /**
     * Empty event, used as the output buffer for epoll_wait.
     */
    EpollEvent() {
        events = new ax();
        data = new EpollData();
        init(new Parameter[]{events, data});
    }

    /**
     * Registration record: eventTypes is the epoll mask and fd goes into the data union.
     */
    EpollEvent(int eventTypes, int fd) {
        events = new ax();
        data = new EpollData();
        events.a(eventTypes);
        data.setFd(fd);
        init(new Parameter[]{events, data});
    }
}
