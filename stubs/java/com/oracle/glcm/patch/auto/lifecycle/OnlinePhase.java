/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.lifecycle.OnlinePhase: the online phase; goal product_patching (patching done while running, e.g. SQL). */
package com.oracle.glcm.patch.auto.lifecycle;

public final class OnlinePhase {

  private OnlinePhase() {
  }

  public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
    product_patching;

    public String getName() {
      return name();
    }
  }
}
