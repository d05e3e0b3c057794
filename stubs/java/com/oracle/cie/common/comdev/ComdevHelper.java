/* Stand-in for Oracle CIE's com.oracle.cie.common.comdev.ComdevHelper: answers whether this machine runs Windows. */
package com.oracle.cie.common.comdev;

public class ComdevHelper {

  public static boolean isWindows() {
    String os = System.getProperty("os.name");
    return os != null && os.toLowerCase().startsWith("windows");
  }
}
