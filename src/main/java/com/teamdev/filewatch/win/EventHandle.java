/*
 * Creates a Win32 event with CreateEventW. NTFSWatcher attaches it to its OVERLAPPED structure and
 * waits on it, and stopWatching calls signal to end that wait.
 */
package com.teamdev.filewatch.win;

import com.jniwrapper.Bool;
import com.jniwrapper.CallbackWriter;
import com.jniwrapper.Function;
import com.jniwrapper.WideString;

final class EventHandle extends WinHandle {

  private final Function createEventFunction;
  private final Function setEventFunction;

  private String eventName;

  EventHandle(String eventName) {
    Kernel32Library library = Kernel32Library.loadLibrary();
    createEventFunction = library.getFunction("CreateEventW");
    setEventFunction = library.getFunction("SetEvent");
    library.getFunction("ResetEvent");

    this.eventName = eventName;

    EventHandle resultHandle = this;

    // The arguments are no security attributes, manual reset and initially unsignaled. A null name
    // creates an unnamed event.
    createEventFunction.invoke(resultHandle,
        new WinHandle(),
        new Bool(true),
        new Bool(false),
        new CallbackWriter((eventName == null) ? null : new WideString(eventName), false));
  }

  final void signal() {
    setEventFunction.invoke(null, this);
  }

}
