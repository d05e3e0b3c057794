/* Stand-in for Oracle CIE's com.oracle.cie.common.util.reporting.ReportingException. */
package com.oracle.cie.common.util.reporting;

public class ReportingException extends Exception {

  private static final long serialVersionUID = 1L;
}
