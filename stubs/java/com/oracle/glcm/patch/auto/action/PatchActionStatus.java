/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.action.PatchActionStatus: how an action ended. */
package com.oracle.glcm.patch.auto.action;

public enum PatchActionStatus {
  success, failure
}
