package com.teamdev.filewatch.mac;

import com.jniwrapper.CallbackWriter;
import com.jniwrapper.Function;
import com.jniwrapper.ArrayParameter;
import com.jniwrapper.Parameter;
import com.jniwrapper.NativeLong2;
import com.jniwrapper.Instruction;
import com.teamdev.filewatch.WatchingAttributes;

import java.util.Set;

/**
 * Native kqueue descriptor which provides access to watching.
 */
final class KQueue extends Instruction {

  private final Function keventFunction;
  /**
   * -1 marks a queue with no open descriptor. closeQueue resets the handle to it only after a
   * successful close.
   */
  private static int invalidHandle = -1;

  public KQueue() {
    super(invalidHandle);

    keventFunction = SystemFramework.loadLibrary().getFunction("kevent");
    Function kqueueFunction = SystemFramework.loadLibrary().getFunction("kqueue");
    // A failed kqueue call does not throw here, so callers should check isValid after
    // construction.
    kqueueFunction.invoke(this);
  }

  /**
   * Checks whether the handle is valid or not.
   *
   * @return <code>true</code> if the handle is valid
   */
  public final boolean isValid() {
    long temp = getHandle();
    return (temp != invalidHandle);
  }

  /**
   * Registers a file for watching.
   *
   * @param eventStructure Array of {@link KEvent} structures that describe
   * file for watching.
   */
  public final void registerFile(ArrayParameter eventStructure) {
    Instruction result = new Instruction();

    // The whole array is the change list and the event list is empty, so this call only registers
    // and returns without waiting for events.
    keventFunction.invoke(result, new Parameter[] {
        this, // descriptor
        eventStructure, // KEvent structure
        new Instruction(eventStructure.getLength()), // KEvent count in eventStructure
        new CallbackWriter.RawPointer(), // null
        new Instruction(), // size of the event list
        new CallbackWriter.RawPointer() // null timeout
    });

    if (result.getHandle() == -1) {
      throw new RuntimeException(ErrnoHelper.lastErrorMessage());
    }
  }

  /**
   * Reads pending events into the given structure.
   *
   * @return the number of events read
   */
  public final int queryFile(ArrayParameter structure) {
    Instruction result = new Instruction();

    // With an empty change list and a null timeout, kevent blocks until an event is pending. -1 is
    // returned as is rather than thrown.
    keventFunction.invoke(result, new Parameter[]{
        this,
        new CallbackWriter.RawPointer(),
        new Instruction(),
        structure,
        new Instruction(structure.getLength()),
        new CallbackWriter.RawPointer()
    });

    return (int) result.getHandle();
  }

  /**
   * Starts watching on given file with specified watching flags.
   *
   * @param fileHandle File descriptor for watching file.
   * @param attributes Set of watching attributes.
   */
  public final void watch(FileHandle fileHandle, Set<WatchingAttributes> attributes, boolean includeSubfolders, boolean watched) {
    // Delete and rename are always watched. Example: with Subtree and Attributes the mask is 33 |
    // 2 | 8 = 43.
    long watchingFlags = 33L; // NOTE_DELETE | NOTE_RENAME

    if (includeSubfolders || watched || attributes.contains(WatchingAttributes.Subtree)) {
      watchingFlags |= 2L; // NOTE_WRITE
    }
    if (attributes.contains(WatchingAttributes.Attributes)) {
      watchingFlags |= 8L; // NOTE_ATTRIB
    }

    // EVFILT_VNODE, EV_ADD | EV_ENABLE | EV_CLEAR
    KEvent event = new KEvent(fileHandle, (short) -4, 37, watchingFlags);
    Instruction result = new Instruction();
    Instruction eventCount = new Instruction(1);

    // EV_CLEAR resets the event state after each delivery, so one change is reported once rather
    // than on every query.
    keventFunction.invoke(result, new Parameter[] {
        this, // kqueue descriptor
        new CallbackWriter(event), // event structure
        eventCount, // specified event structure count
        new CallbackWriter.RawPointer(), // null
        new Instruction(), // size of the event list
        new CallbackWriter.RawPointer() // null timeout
    });

    if (result.getHandle() == -1) {
      throw new RuntimeException(ErrnoHelper.lastErrorMessage());
    }
  }

  /**
   * Stops watching on collection of <code>descriptors</code>.
   *
   * @param descriptors Collection of handles.
   */
  public final void unwatchAll(Set descriptors) {

    // TODO remove unnecessary parameters
    for (Object descriptor : descriptors) {
      FileHandle descriptor0 = (FileHandle) descriptor;
      KQueue descriptor1 = this;
      FileHandle descriptor2 = (FileHandle) descriptor;

      KEvent event = new KEvent(
          descriptor2,
          (short) -4, // EVFILT_VNODE
          2 // EV_DELETE
      );

      // The registration is removed before the descriptor is closed. A failure throws and leaves
      // the remaining handles in the set registered and open.
      Instruction result = new Instruction();
      keventFunction.invoke(result, new Parameter[]{
          descriptor1,
          new CallbackWriter(event),
          new Instruction(1),
          new CallbackWriter.RawPointer(),
          new Instruction(),
          new CallbackWriter.RawPointer()
      });

      if (result.getHandle() == -1) {
        throw new RuntimeException(ErrnoHelper.lastErrorMessage());
      }

      descriptor0.close();
    }
  }

  /**
   * Closes queue handle.
   *
   * @return <code>true</code> on success
   */
  public final boolean closeQueue() {
    // Returns false if the queue was never opened or close fails. Because the handle is reset only
    // on success, a failed close can be retried.
    if (isValid()) {
      NativeLong2 returnValue = new NativeLong2();
      Function closeFunction = SystemFramework.loadLibrary().getFunction("close");
      closeFunction.invoke(returnValue, this);

      if (returnValue.getHandle() != -1) {
        setHandle(invalidHandle);
        return true;
      }
    }
    return false;
  }
}
