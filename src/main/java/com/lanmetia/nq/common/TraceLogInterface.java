/*
 * Callback that receives log events. Each call carries the text, an int level and a
 * TraceLog.RecordType.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
@Keep
public interface TraceLogInterface {
  void onLogEvent(String text, int level, TraceLog.RecordType recordType);
}
