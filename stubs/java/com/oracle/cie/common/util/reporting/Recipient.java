/* Stand-in for Oracle CIE's reporting recipient: gets each message that Reporting or a Receiver hands on. */
package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Message;

public interface Recipient {

  void received(Message message);
}
