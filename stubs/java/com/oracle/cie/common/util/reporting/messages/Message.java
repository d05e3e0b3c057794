/* Stand-in for Oracle CIE's com.oracle.cie.common.util.reporting.messages.Message: one reported text. */
package com.oracle.cie.common.util.reporting.messages;

public class Message {

  private String message;

  public Message(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String toString() {
    return message;
  }
}
