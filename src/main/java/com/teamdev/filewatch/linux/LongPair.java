/*
 * A native structure of two ba members, both set to zero, passed to setMembers together with the
 * value 8.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.ba;
import com.jniwrapper.StructParameter;

final class LongPair extends StructParameter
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

    this.first.setHandle(0);
    this.second.setHandle(0);
    setMembers(
      new Parameter[]{
       this.first,
       this.second,
      },
      (short)8
    );
  }
}
