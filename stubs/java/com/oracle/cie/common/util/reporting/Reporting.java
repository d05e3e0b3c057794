/*
 * Stand-in for Oracle CIE's com.oracle.cie.common.util.reporting.Reporting: prints each reported text on standard
 * output and hands it to the registered recipients.
 */
package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Message;

import java.util.ArrayList;
import java.util.List;

public class Reporting {

  private static final List<Recipient> recipients = new ArrayList<Recipient>();

  public static void report(String text) {
    report(new Message(text));
  }

  public static void report(Message message) {
    System.out.println(message.getMessage());
    System.out.flush();
    List<Recipient> current;
    synchronized (recipients) {
      current = new ArrayList<Recipient>(recipients);
    }
    for (Recipient recipient : current) {
      recipient.received(message);
    }
  }

  public static void addRecipient(Recipient recipient) {
    synchronized (recipients) {
      recipients.add(recipient);
    }
  }

  public static void removeRecipient(Recipient recipient) {
    synchronized (recipients) {
      recipients.remove(recipient);
    }
  }
}
