/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.action.PatchActionException: an action could not be prepared or run. */
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.util.ResourceBundleManager;

public class PatchActionException extends Exception {

  private static final long serialVersionUID = 1L;

  public PatchActionException(String message) {
    super(message);
  }

  public PatchActionException(String message, Object... messageFormatting) {
    super(ResourceBundleManager.format(message, messageFormatting));
  }

  public PatchActionException(String message, Throwable cause) {
    super(message, cause);
  }

  public PatchActionException(Throwable cause) {
    super(cause);
  }
}
