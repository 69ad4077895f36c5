package com.teamdev.filewatch.win;

import com.jniwrapper.Function;
import com.jniwrapper.ax;

class WinHandle extends com.jniwrapper.c.a {

  private final Function closeHandleFunction;
  private final Function waitFunction;

  WinHandle() {
    Kernel32Library library = Kernel32Library.loadLibrary();
    closeHandleFunction = library.getFunction("CloseHandle");
    waitFunction = library.getFunction("WaitForSingleObject");
  }

  final boolean isValid() {
    // -1 also counts as invalid, because CreateFileW reports failure with INVALID_HANDLE_VALUE.
    return b() != -1L && !d();
  }

  final boolean close() {
    if (d()) {
      throw new IllegalArgumentException();
    }

    com.jniwrapper.f closed = new com.jniwrapper.f();
    closeHandleFunction.a(closed, this);

    return closed.b();
  }

  // waits without a timeout (INFINITE)
  final long waitForSignal() {
    ax result = new ax();
    waitFunction.a(result, this, new ax(-1L));
    return result.b();
  }
}
