package com.teamdev.filewatch.win;

import com.jniwrapper.CallbackWriter;
import com.jniwrapper.Marker;
import com.jniwrapper.Parameter;
import com.jniwrapper.StructParameter;

/**
 * The OVERLAPPED structure of an asynchronous call, signalling the given event on completion.
 */
final class OverlappedStruct extends StructParameter {
    OverlappedStruct(EventHandle event) {
        // The members must keep the order of the Windows OVERLAPPED layout. hEvent comes last and
        // is the event the system signals when the asynchronous call completes.
        setMembers(new Parameter[]{
            new CallbackWriter.RawPointer(), // Internal
            new CallbackWriter.RawPointer(), // InternalHigh
            new Marker(), // Offset
            new Marker(), // OffsetHigh
            new CallbackWriter.RawPointer(event.getHandle()) // hEvent
        });
    }
}
