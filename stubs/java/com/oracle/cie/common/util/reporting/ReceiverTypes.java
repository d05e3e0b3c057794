/* Stand-in for Oracle CIE's com.oracle.cie.common.util.reporting.ReceiverTypes: how a Receiver reads its stream (one kind: indicator-marked lines). */
package com.oracle.cie.common.util.reporting;

public enum ReceiverTypes {
  jackson
}
