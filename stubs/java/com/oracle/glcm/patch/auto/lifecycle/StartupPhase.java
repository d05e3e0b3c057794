/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.lifecycle.StartupPhase: the startup phase; goals startup, then finalize (start what was stopped). */
package com.oracle.glcm.patch.auto.lifecycle;

public final class StartupPhase {

  private StartupPhase() {
  }

  public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
    startup, finalize;

    public String getName() {
      return name();
    }
  }
}
