package com.teamdev.filewatch.win;

import com.jniwrapper.Function;
import com.jniwrapper.bf;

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

    // Manual-reset event, created unsignaled. Once signal sets it, it stays set, so every later
    // wait returns at once.
    createEventFunction.a(resultHandle,
        new WinHandle(),
        new com.jniwrapper.f(true),
        new com.jniwrapper.f(false),
        new com.jniwrapper.c((eventName == null) ? null : new bf(eventName), false));
  }

  final void signal() {
    setEventFunction.a(null, this);
  }

}
