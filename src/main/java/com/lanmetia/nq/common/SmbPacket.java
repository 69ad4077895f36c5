/*
 * Abstract base for packets that report their encoded size through getSize and write themselves
 * into a Buffer through writeBuffer.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public abstract class SmbPacket {

  protected SmbPacket() {}

  public abstract int getSize();
  public abstract int writeBuffer(Buffer buff);

}
