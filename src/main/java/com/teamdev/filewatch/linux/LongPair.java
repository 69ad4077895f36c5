package com.teamdev.filewatch.linux;

import com.jniwrapper.ad;
import com.jniwrapper.ba;
import com.jniwrapper.bp;

/**
 * Native structure of two fields aligned to 8 bytes; both start at 0.
 */
final class LongPair extends bp
{
  private ba first;
  private ba second;

  public LongPair()
  {
    this(0,0);
  }

  private LongPair(long first, long second)
  {
    this.first = new ba();
    this.second = new ba();

    this.first.a(0);
    this.second.a(0);
    a(
      new ad[]{
       this.first,
       this.second,
      },
      (short)8
    );
  }
}
