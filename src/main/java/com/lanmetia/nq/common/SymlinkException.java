/*
 * NqException subtype that carries SymbolicLinkData alongside the error code, so a catcher can
 * read the link details through getSymlinkData. toString adds that data to the parent's text.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.client.SymbolicLinkData;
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
public class SymlinkException extends NqException {

  /**
   * Stays null when null is passed to the constructor, and getSymlinkData then returns null.
   */
  private SymbolicLinkData symlinkData = null;

  private static final long serialVersionUID = -4633334600979066540L;

  public SymlinkException(int errCode, SymbolicLinkData symlinkData) {
    super(errCode);
    this.symlinkData = symlinkData;
  }

  @Override
  public String toString() {
    return "SymlinkException [" + super.toString() + " ;symlinkData=" + symlinkData + "]";
  }

  /**
   * Returns the symbolic link data
   * 
   * @return symbolic link data
   */
  public SymbolicLinkData getSymlinkData() {
    return symlinkData;
  }

}
