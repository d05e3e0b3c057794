/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.lifecycle.FinalizePhase: the finalize phase; goal finalize (clean-up at the end). */
package com.oracle.glcm.patch.auto.lifecycle;

public final class FinalizePhase {

  private FinalizePhase() {
  }

  public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
    finalize;

    public String getName() {
      return name();
    }
  }
}
