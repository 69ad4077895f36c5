package com.teamdev.filewatch.mac;

import com.jniwrapper.ad;
import com.jniwrapper.ba;
import com.jniwrapper.bp;

/**
 * A native struct that consists of two long values.
 * It is used for the time fields of <code>struct stat</code>.
 */
final class BufferPair extends bp {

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
    this.sec.a(0L);
    this.nsec.a(0L);

    a(new ad[] {this.sec, this.nsec});
  }
}
