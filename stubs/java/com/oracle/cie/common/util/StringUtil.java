/* Stand-in for Oracle CIE's com.oracle.cie.common.util.StringUtil: small string checks and padding. */
package com.oracle.cie.common.util;

public class StringUtil {

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNullOrEmpty(String s, boolean trim) {
    if (s == null) {
      return true;
    }
    return (trim ? s.trim() : s).length() == 0;
  }

  /** Returns pad repeated size times. */
  public static String getPad(String pad, int size) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < size; i++) {
      sb.append(pad);
    }
    return sb.toString();
  }
}
