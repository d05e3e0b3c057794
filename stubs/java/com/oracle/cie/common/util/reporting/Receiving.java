/*
 * Stand-in for Oracle CIE's com.oracle.cie.common.util.reporting.Receiving: starts and stops Receivers.
 * Message line format (written by the sender, read by the Receiver): <indicator><text>, where a backslash in the text
 * is written as \\ and a line break as \n.
 */
package com.oracle.cie.common.util.reporting;

import java.io.InputStream;

public class Receiving {

  public static Receiver addReceiver(ReceiverTypes type, InputStream in, String indicator) throws ReportingException {
    Receiver receiver = new Receiver(in, indicator);
    receiver.start();
    return receiver;
  }

  /** Asks the receiver to finish: it takes what is left in its stream and its thread ends. */
  public static void stop(Receiver receiver) {
    if (receiver != null) {
      receiver.stop();
    }
  }

  static String decode(String encoded) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < encoded.length(); i++) {
      char c = encoded.charAt(i);
      if (c == '\\' && i + 1 < encoded.length()) {
        char next = encoded.charAt(++i);
        sb.append(next == 'n' ? '\n' : next);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
