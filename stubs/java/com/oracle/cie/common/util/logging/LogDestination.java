/* Stand-in for the log destination of Oracle CIE's LogFactory: names the file the log is written to. */
package com.oracle.cie.common.util.logging;

public class LogDestination {

  private final String destName;

  public LogDestination(String destName) {
    this.destName = destName;
  }

  public String getDestName() {
    return destName;
  }
}
