/*
 * Lays out the data part of an epoll event with four members: a raw pointer, a descriptor, a
 * marker and a 64-bit value. The descriptor is marked as the current member.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.CallbackWriter;
import com.jniwrapper.Reference;
import com.jniwrapper.Marker;
import com.jniwrapper.Instruction;
import com.jniwrapper.UInt64;

final class EpollData extends Reference {

    private CallbackWriter.RawPointer pointer;
    private Instruction fd;
    private Marker reserved;
    private UInt64 u64;

    EpollData() {
        pointer = new CallbackWriter.RawPointer();
        fd = new Instruction();
        reserved = new Marker();
        u64 = new UInt64();
        setMembers(new Parameter[]{pointer, fd, reserved, u64});
        // Selecting the descriptor means the value stored by setFd is the one written into the
        // native record.
        setCurrentMember(fd, false);
    }

    public final void setFd(int descriptor) {
        fd.setHandle(descriptor);
    }
}
