/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.lifecycle.InitPhase: the init phase; its goal init runs the checks before anything is changed. */
package com.oracle.glcm.patch.auto.lifecycle;

public final class InitPhase {

  private InitPhase() {
  }

  public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
    init;

    public String getName() {
      return name();
    }
  }
}
