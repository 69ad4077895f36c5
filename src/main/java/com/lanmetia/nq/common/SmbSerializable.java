/*
 * Contract for objects that decode themselves from a BufferReader and encode into a BufferWriter.
 * Both operations may throw NqException.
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
public interface SmbSerializable {

  void read(BufferReader reader) throws NqException;
  int write(BufferWriter writer) throws NqException;
}
