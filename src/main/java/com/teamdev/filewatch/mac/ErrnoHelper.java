package com.teamdev.filewatch.mac;

import com.jniwrapper.Function;
import com.jniwrapper.StringPointer;
import com.jniwrapper.Instruction;

/**
 * Usage - <code>ErrnoHelper.lastErrorMessage()</code>.
 */
final class ErrnoHelper {

  private static Instruction errno = new Instruction();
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
    Instruction values = new Instruction((int) errno.getHandle());
    StringPointer result = new StringPointer(false);
    strerror.invoke(result, values);

    return result.readString();
  }
}
