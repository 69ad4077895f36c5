/*
 * Holds shared separator, at-sign and blank-string constants, plus emptiness checks that accept
 * null. The class cannot be instantiated.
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
public class StringUtility {

  public static final char AT_SIGN = '@';
  public static final char SLASH = '/';
  public static final char BACKSLASH = '\\';
  public static final String SLASH_STRING = "/";
  public static final String BACKSLASH_STRING = "\\";
  public static final String DOUBLE_BACKSLASH = "\\\\";
  public static final String AT_SIGN_STRING = "@";
  public static final String BLANK = "";
  public static final String KRBTGT = "krbtgt";

  private StringUtility() {
    // Intentionally empty
  }

  public static boolean isEmpty(String str) {
    // Null counts as empty, so callers need no separate null check. A string that holds only
    // spaces is not empty.
    return null == str || str.isEmpty();
  }

  public static boolean isNotEmpty(String str) {
    // True only for a non-null string with at least one character.
    return !isEmpty(str);
  }
}
