/*
 * Returns the message on a new line indented four spaces, then each element on its own line
 * indented six; a null or empty list leaves just the message.
 */
package com.oracle.glcm.patch.auto.db.framework.validation;

import java.util.List;

public class ValidationUtil {

  public static String getFormattedMessage(final List<? extends Object> list, String msg) {
    StringBuffer str = new StringBuffer();
    str.append("\n" + "    " + msg);
    if ((list == null ) || (list.isEmpty())) return str.toString();
    for (Object obj : list) {
      String addToBuffer = "\n      " + obj;
      str.append(addToBuffer);
    }
    return str.toString();
  }
}
