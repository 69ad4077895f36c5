package com.teamdev.filewatch.mac;

import com.jniwrapper.Function;
import com.jniwrapper.aj;
import com.jniwrapper.cj;

/**
 * Usage - <code>ErrnoHelper.lastErrorMessage()</code>.
 */
final class ErrnoHelper {

  private static cj errno = new cj();
  private static Function strerror;

  static {
    // bind the native "errno" variable to the "errno" parameter
    SystemFramework.loadLibrary().bindFunction("errno", errno);
    strerror = SystemFramework.loadLibrary().getFunction("strerror");
  }

  /**
   * Gets the message of the last occurred error.
   *
   * @return String representation of the error message
   */
  public static String lastErrorMessage() {
    // errno has to be read right after the failing call, because any native call in between can
    // overwrite it.
    cj values = new cj((int) errno.b());
    aj result = new aj(false);
    strerror.a(result, values);

    return result.e();
  }
}
