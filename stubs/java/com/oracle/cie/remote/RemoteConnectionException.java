/* Stand-in for Oracle CIE's com.oracle.cie.remote.RemoteConnectionException. */
package com.oracle.cie.remote;

public class RemoteConnectionException extends Exception {

  private static final long serialVersionUID = 1L;

  public RemoteConnectionException(String message) {
    super(message);
  }

  public RemoteConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
