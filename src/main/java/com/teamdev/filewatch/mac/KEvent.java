package com.teamdev.filewatch.mac;

import com.jniwrapper.ad;
import com.jniwrapper.ax;
import com.jniwrapper.bg;
import com.jniwrapper.bp;
import com.jniwrapper.cn;

/**
 * Native struct for <code>struct kevent</code> structure.
 */
final class KEvent extends bp {

  private com.jniwrapper.c.a ident = new com.jniwrapper.c.a();
  private cn filter = new cn();

  private bg flags = new bg();
  private ax fflags = new ax();
  private com.jniwrapper.c.a data = new com.jniwrapper.c.a();
  private com.jniwrapper.c.a udata = new com.jniwrapper.c.a();

  public KEvent() {
    // Field order must match struct kevent. Every constructor passes the same field list, so a
    // change here must be made in all three.
    a(new ad[] {ident, filter, flags, fflags, data, udata}, (short) 4);
  }

  public KEvent(FileHandle handle, short filter, int flags) {
    this.ident.a(handle.b());
    this.filter.a(filter);
    this.flags.a(flags);
    this.udata.a(handle.getDescriptor());

    a(new ad[] {this.ident, this.filter, this.flags, this.fflags,
        this.data, this.udata}, (short) 4);
  }

  public KEvent(FileHandle kqueue, short filter, int flags, long fflags) {
    ident.a(kqueue.b());
    // the filter and flags arguments are not used here
    this.filter.a(-4); // EVFILT_VNODE
    this.flags.a(37); // EV_ADD | EV_ENABLE | EV_CLEAR
    this.fflags.a(fflags);
    this.udata.a(kqueue.getDescriptor());

    a(new ad[] {this.ident, this.filter, this.flags, this.fflags,
        this.data, this.udata}, (short) 4);
  }

  /**
   * Rebuilds a handle from a returned event: ident gives the descriptor, and udata gives the inode
   * number stored when the file was registered.
   */
  public final FileHandle layout() {
    return new FileHandle((int) ident.b(), udata.b());
  }

  // NOTE_WRITE
  public final boolean checkInitialized() {
    // Bit 2 is NOTE_WRITE. It is only reported when KQueue.watch included it in the mask.
    return ((fflags.b() & 2L) != 0L);
  }

  // NOTE_DELETE
  public final boolean isDeleteEvent() {
    return ((fflags.b() & 1L) != 0L);
  }

  // NOTE_ATTRIB
  public final boolean isAttribEvent() {
    return ((fflags.b() & 8L) != 0L);
  }

  // NOTE_RENAME
  public final boolean isRenameEvent() {
    return ((fflags.b() & 0x20L) != 0L);
  }

  @Override
  public final Object clone() {
    KEvent result = new KEvent();
    result.a(this);
    return result;
  }
}
