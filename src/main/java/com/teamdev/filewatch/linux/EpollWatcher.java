/*
 * Wraps an epoll descriptor, held as this object's own handle, through glibc calls. The
 * constructor creates the instance and a pipe, and adds the pipe's read end to the set.
 * removeDescriptor deletes a descriptor, writes its bytes to the pipe and counts the write in
 * pendingWakeUps. hasEvents waits for one event using the timeout last stored by setTimeout, and
 * reads one counted write back after a wait that reports events. closeEpoll closes the pipe ends
 * and then the instance.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Function;
import com.jniwrapper.CallbackWriter;
import com.jniwrapper.ArrayParameter;
import com.jniwrapper.NativeLong2;
import com.jniwrapper.Instruction;

import java.util.concurrent.atomic.AtomicInteger;

final class EpollWatcher extends Instruction {

    private final Function epollCreateFunction = GlibcLibrary.loadLibrary().getFunction("epoll_create");
    private final Function epollCtlFunction = GlibcLibrary.loadLibrary().getFunction("epoll_ctl");
    private final Function epollWaitFunction = GlibcLibrary.loadLibrary().getFunction("epoll_wait");
    private final Function closeFunction = GlibcLibrary.loadLibrary().getFunction("close");
    private final Function pipeFunction = GlibcLibrary.loadLibrary().getFunction("pipe");
    private final Function writeFunction = GlibcLibrary.loadLibrary().getFunction("write");
    private final Function readFunction = GlibcLibrary.loadLibrary().getFunction("read");

    /**
     * Number of pipe writes not yet read back. hasEvents decrements it with compareAndSet, so
     * concurrent callers consume each write at most once.
     */
    private final AtomicInteger pendingWakeUps = new AtomicInteger();

    private final NativeLong2 CTL_ADD = new NativeLong2(1L);
    private final NativeLong2 CTL_DEL = new NativeLong2(2L);

    /**
     * Stay -1 unless pipe succeeds; closeEpoll skips ends still at -1.
     */
    private int readFd = -1;
    private int writeFd = -1;

    private Instruction waitTimeout;

    public EpollWatcher() {
        // The handle starts at -1 and epoll_create writes its result into it, so isValid reports
        // whether creation succeeded (epoll_create returns -1 on failure).
        super(-1);
        epollCreateFunction.invoke(this, new Instruction(3));
        if (isValid()) {
            ArrayParameter array = new ArrayParameter(Instruction.class, 2);
            NativeLong2 result = new NativeLong2();
            pipeFunction.invoke(result, array);

            // pipe returns 0 on success and fills the two-element array with the read end first
            // and the write end second.
            if (result.getHandle() == 0L) {
                readFd = (int) ((Instruction) array.getElement(0)).getHandle();
                writeFd = (int) ((Instruction) array.getElement(1)).getHandle();
                addDescriptor(readFd);
            }

        }
    }

    public final boolean isValid() {
        return getHandle() != -1L;
    }

    public final void addDescriptor(int descriptor) {
        NativeLong2 result = new NativeLong2();
        // Every descriptor is added with the same event mask, including the pipe's read end.
        final EpollEvent event = new EpollEvent(1179, descriptor);
        epollCtlFunction.invoke(
                result,
                this,
                CTL_ADD,
                new Instruction(descriptor),
                new CallbackWriter(event)
        );
    }

    public final void removeDescriptor(int descriptor) {
        NativeLong2 result = new NativeLong2();
        final Instruction descriptorBytes = new Instruction(descriptor);
        epollCtlFunction.invoke(
                result,
                this,
                CTL_DEL,
                descriptorBytes,
                new CallbackWriter.RawPointer()
        );

        // The descriptor's bytes go to the pipe whose read end is in the set; the counter below
        // records that one write is waiting to be read.
        writeFunction.invoke(null,
                new Instruction(writeFd),
                new CallbackWriter(descriptorBytes),
                new NativeLong2(descriptorBytes.getSize()));
        pendingWakeUps.incrementAndGet();
    }

    public final boolean hasEvents() {
        final Instruction result = new Instruction();
        final EpollEvent events = new EpollEvent();
        epollWaitFunction.invoke(
                result,
                this,
                new CallbackWriter(events),
                new Instruction(1),
                waitTimeout
        );
        // Read back one pending write only after a wait that reported events. If another thread
        // wins the compareAndSet, this call reads nothing. The read uses the same Instruction size
        // as the write, so each read drains exactly one write.
        final int pending = pendingWakeUps.get();
        if (result.getHandle() > 0L && pending > 0 && pendingWakeUps.compareAndSet(pending, pending - 1)) {
            final Instruction buffer = new Instruction();
            readFunction.invoke(null,
                    new Instruction(readFd),
                    new CallbackWriter(buffer),
                    new NativeLong2(buffer.getSize()));
        }
        // True for any reported event, including readiness of the pipe itself.
        return result.getHandle() > 0L;
    }

    public final void setTimeout(int timeout) {
        this.waitTimeout = new Instruction(timeout);
    }

    public final boolean closeEpoll() {
        if (isValid()) {

            if (readFd != -1) {
                closeFunction.invoke(null, new Instruction(readFd));
            }

            if (writeFd != -1) {
                closeFunction.invoke(null, new Instruction(writeFd));
            }

            NativeLong2 descriptor = new NativeLong2();
            // close writes its result into descriptor. On -1 the handle is left as it was, so
            // isValid stays true and false is returned.
            closeFunction.invoke(descriptor, this);
            if (descriptor.getHandle() != -1L) {
                setHandle(-1L);
                return true;
            }
        }
        return false;
    }
}
