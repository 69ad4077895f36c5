package com.teamdev.filewatch.linux;

import com.jniwrapper.Function;
import com.jniwrapper.Pointer;
import com.jniwrapper.aa;
import com.jniwrapper.bw;
import com.jniwrapper.cj;

/**
 * Wraps an epoll descriptor plus a pipe whose read end is registered with it, so removeDescriptor
 * can wake a waiting hasEvents call. The handle starts at -1.
 */
final class EpollWatcher extends cj {

    private final Function epollCreateFunction = GlibcLibrary.loadLibrary().getFunction("epoll_create");
    private final Function epollCtlFunction = GlibcLibrary.loadLibrary().getFunction("epoll_ctl");
    private final Function epollWaitFunction = GlibcLibrary.loadLibrary().getFunction("epoll_wait");
    private final Function closeFunction = GlibcLibrary.loadLibrary().getFunction("close");
    private final Function pipeFunction = GlibcLibrary.loadLibrary().getFunction("pipe");
    private final Function writeFunction = GlibcLibrary.loadLibrary().getFunction("write");

    private final bw CTL_ADD = new bw(1L);
    private final bw CTL_DEL = new bw(2L);

    private int readFd = -1;
    private int writeFd = -1;

    private cj waitTimeout;

    public EpollWatcher() {
        super(-1);
        // The size argument only has to be positive. The result, or -1 on failure, is stored in
        // this handle.
        epollCreateFunction.invoke(this, new cj(3));
        if (isValid()) {
            aa array = new aa(cj.class, 2);
            bw result = new bw();
            pipeFunction.invoke(result, array);

            // pipe returns 0 on success. On failure readFd and writeFd stay -1 and no wake-up pipe
            // is registered.
            if (result.b() == 0L) {
                readFd = (int) ((cj) array.a(0)).b();
                writeFd = (int) ((cj) array.a(1)).b();
                addDescriptor(readFd);
            }

        }
    }

    public final boolean isValid() {
        return b() != -1L;
    }

    public final void addDescriptor(int descriptor) {
        bw result = new bw();
        final EpollEvent event = new EpollEvent(1179, descriptor);
        epollCtlFunction.invoke(
                result,
                this,
                CTL_ADD,
                new cj(descriptor),
                new Pointer(event)
        );
    }

    public final void removeDescriptor(int descriptor) {
        bw result = new bw();
        final cj descriptorBytes = new cj(descriptor);
        epollCtlFunction.invoke(
                result,
                this,
                CTL_DEL,
                descriptorBytes,
                new Pointer.Void()
        );

        // Writing the removed descriptor's bytes to the pipe makes readFd readable, so a waiting
        // hasEvents returns true.
        writeFunction.invoke(null,
                new cj(writeFd),
                new Pointer(descriptorBytes),
                new bw(descriptorBytes.a()));
    }

    /**
     * Waits for at most one event, up to the timeout set by setTimeout. Both an error (-1) and a
     * timeout (0) give false.
     */
    public final boolean hasEvents() {
        final cj result = new cj();
        final EpollEvent events = new EpollEvent();
        epollWaitFunction.invoke(
                result,
                this,
                new Pointer(events),
                new cj(1),
                waitTimeout
        );
        return result.b() > 0L;
    }

    public final void setTimeout(int timeout) {
        this.waitTimeout = new cj(timeout);
    }

    /**
     * Closes both pipe ends before the epoll descriptor. Returns true only when close on the epoll
     * descriptor did not return -1; otherwise, or when never valid, false.
     */
    public final boolean closeEpoll() {
        if (isValid()) {

            if (readFd != -1) {
                closeFunction.invoke(null, new cj(readFd));
            }

            if (writeFd != -1) {
                closeFunction.invoke(null, new cj(writeFd));
            }

            bw descriptor = new bw();
            closeFunction.invoke(descriptor, this);
            if (descriptor.b() != -1L) {
                a(-1L);
                return true;
            }
        }
        return false;
    }
}
