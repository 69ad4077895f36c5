/*
 * Mirrors the native kevent record as six members in the order ident, filter, flags, fflags, data,
 * udata. The constructors fill it from a FileHandle, with the descriptor in ident and the inode in
 * udata. After kevent fills fflags, the is...Event methods each test a single bit, and
 * toFileHandle maps a returned record back to a FileHandle.
 */
package com.teamdev.filewatch.mac;

import com.jniwrapper.CallbackWriter;
import com.jniwrapper.Parameter;
import com.jniwrapper.Marker;
import com.jniwrapper.bg;
import com.jniwrapper.StructParameter;
import com.jniwrapper.Int16;

/**
 * Native struct for <code>struct kevent</code> structure.
 */
final class KEvent extends StructParameter {

  private CallbackWriter.RawPointer ident = new CallbackWriter.RawPointer();
  private Int16 filter = new Int16();

  private bg flags = new bg();
  private Marker fflags = new Marker();
  private CallbackWriter.RawPointer data = new CallbackWriter.RawPointer();
  private CallbackWriter.RawPointer udata = new CallbackWriter.RawPointer();

  /**
   * Empty record that kevent fills during queryFile; clone also starts from it.
   */
  public KEvent() {
    setMembers(new Parameter[] {ident, filter, flags, fflags, data, udata}, (short) 4);
  }

  /**
   * Used for removal requests such as EV_DELETE. fflags stays at its default, so only ident,
   * filter, flags and udata are set.
   */
  public KEvent(FileHandle handle, short filter, int flags) {
    this.ident.setHandle(handle.getHandle());
    this.filter.setHandle(filter);
    this.flags.setHandle(flags);
    this.udata.setHandle(handle.getInode());

    setMembers(new Parameter[] {this.ident, this.filter, this.flags, this.fflags,
        this.data, this.udata}, (short) 4);
  }

  /**
   * fflags carries the mask built by KQueue.watch. For example, 33 becomes 35 once bit 2 for
   * writes is added.
   */
  public KEvent(FileHandle kqueue, short filter, int flags, long fflags) {
    ident.setHandle(kqueue.getHandle());
    // the filter and flags arguments are not used here
    this.filter.setHandle(-4); // EVFILT_VNODE
    this.flags.setHandle(37); // EV_ADD | EV_ENABLE | EV_CLEAR
    this.fflags.setHandle(fflags);
    this.udata.setHandle(kqueue.getInode());

    setMembers(new Parameter[] {this.ident, this.filter, this.flags, this.fflags,
        this.data, this.udata}, (short) 4);
  }

  public final FileHandle toFileHandle() {
    // ident is narrowed to int because it holds a descriptor. udata returns the inode that was
    // stored at registration.
    return new FileHandle((int) ident.getHandle(), udata.getHandle());
  }

  // NOTE_WRITE
  public final boolean isWriteEvent() {
    // Each test checks one bit, so a record with fflags 3 reports both a write and a delete.
    return ((fflags.getHandle() & 2L) != 0L);
  }

  // NOTE_DELETE
  public final boolean isDeleteEvent() {
    return ((fflags.getHandle() & 1L) != 0L);
  }

  // NOTE_ATTRIB
  public final boolean isAttribEvent() {
    return ((fflags.getHandle() & 8L) != 0L);
  }

  // NOTE_RENAME
  public final boolean isRenameEvent() {
    return ((fflags.getHandle() & 0x20L) != 0L);
  }

  @Override
  public final Object clone() {
    KEvent result = new KEvent();
    result.copyFrom(this);
    return result;
  }
}
