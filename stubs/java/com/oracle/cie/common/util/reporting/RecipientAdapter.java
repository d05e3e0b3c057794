/* Stand-in for Oracle CIE's com.oracle.cie.common.util.reporting.RecipientAdapter: a Recipient that ignores messages until a subclass says otherwise. */
package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Message;

public class RecipientAdapter implements Recipient {

  public void received(Message message) {
  }
}
