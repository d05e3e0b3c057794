/*
 * Stand-in for Oracle CIE's com.oracle.cie.common.util.reporting.Reporting: prints each reported text on standard
 * output.
 */
package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Message;

public class Reporting {

  public static void report(String text) {
    report(new Message(text));
  }

  public static void report(Message message) {
    System.out.println(message.getMessage());
    System.out.flush();
  }
}
