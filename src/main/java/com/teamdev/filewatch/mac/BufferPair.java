package com.teamdev.filewatch.mac;

import com.jniwrapper.Parameter;
import com.jniwrapper.ba;
import com.jniwrapper.StructParameter;

/**
 * A native struct that consists of two long values.
 * It is used for the time fields of <code>struct stat</code>.
 */
final class BufferPair extends StructParameter {

  /**
   * Member order is the native layout: seconds first, then nanoseconds. StatBuffer embeds three of
   * these in sequence.
   */
  private ba sec = new ba();
  private ba nsec = new ba();

  public BufferPair() {
    this(0, 0);
  }

  private BufferPair(long sec, long nsec) {
    this.sec.setHandle(0L);
    this.nsec.setHandle(0L);

    setMembers(new Parameter[] {this.sec, this.nsec});
  }
}
