/*
 * Thread signal built on this object's monitor. syncNotify wakes one waiter and sets a volatile
 * flag. syncWait returns at once if the flag is already set, and otherwise waits up to the
 * timeout. Each wait clears the flag afterwards, so a notify sent before the wait is still seen
 * but counts only once.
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
public class SyncObject {

  private volatile boolean isNotifySent = false;

  
  public boolean isNotifySent() {
    return isNotifySent;
  }

  

  public void syncNotify() {
    synchronized (this) {
      notify();
      isNotifySent = true;
    }
  }
    

  /**
   * Returns true only if a notify came before or during the wait, and false on timeout. A timeout
   * of 0 waits with no limit, as Object.wait does.
   */
  public boolean syncWait(long timeout) throws InterruptedException {
    boolean isSent = false;
    try {
      synchronized(this) {
        if (!isNotifySent) {
          wait(timeout);
        }
        
        isSent = isNotifySent;
      }
    } finally {
      // The flag is cleared even when the wait is interrupted.
      isNotifySent = false;
    }
    
    return isSent;
  }

  

  /**
   * Returns the time read after waking, or currentMilliSeconds unchanged if the flag was already
   * set and no wait happened.
   */
  public long syncWait(long timeout, long currentMilliSeconds) throws InterruptedException {
    long newCurr = currentMilliSeconds;
    try {
      synchronized(this)  {
        if (!isNotifySent) {
          wait(timeout);
          newCurr = System.currentTimeMillis();
        }
      }
    } finally {
      isNotifySent = false;
    }
    
    return newCurr;
  }



  public void reset() {
    isNotifySent = false;
  }
}
