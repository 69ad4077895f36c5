/*
 * Native epoll event record: an event mask followed by an EpollData. EpollWatcher passes the
 * no-argument form as an empty buffer to epoll_wait and uses the other form, with mask and
 * descriptor preset, for epoll_ctl.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.StructParameter;
import com.jniwrapper.Marker;

final class EpollEvent extends StructParameter {

    private Marker events;
    private EpollData data;

    EpollEvent() {
        events = new Marker();
        data = new EpollData();
        setMembers(new Parameter[]{events, data});
    }

    EpollEvent(int eventTypes, int fd) {
        events = new Marker();
        data = new EpollData();
        events.setHandle(eventTypes);
        data.setFd(fd);
        setMembers(new Parameter[]{events, data});
    }
}
