/*
 * Holds a native Windows handle together with the kernel32 functions that close it or block on it;
 * EventHandle and NTFSWatcher build on it.
 */
package com.teamdev.filewatch.win;

import com.jniwrapper.Bool;
import com.jniwrapper.CallbackWriter;
import com.jniwrapper.Function;
import com.jniwrapper.Marker;

class WinHandle extends CallbackWriter.RawPointer {

  private final Function closeHandleFunction;
  private final Function waitFunction;

  WinHandle() {
    Kernel32Library library = Kernel32Library.loadLibrary();
    closeHandleFunction = library.getFunction("CloseHandle");
    waitFunction = library.getFunction("WaitForSingleObject");
  }

  final boolean isValid() {
    // Both -1 and null count as invalid, because failing Win32 calls return one or the other
    // depending on the function.
    return getHandle() != -1L && !isNull();
  }

  final boolean close() {
    if (isNull()) {
      throw new IllegalArgumentException();
    }

    Bool closed = new Bool();
    closeHandleFunction.invoke(closed, this);

    // Returns the CloseHandle result; the stored handle value is left as it was.
    return closed.getValue();
  }

  // waits without a timeout (INFINITE)
  final long waitForSignal() {
    Marker result = new Marker();
    waitFunction.invoke(result, this, new Marker(-1L));
    return result.getHandle();
  }
}
