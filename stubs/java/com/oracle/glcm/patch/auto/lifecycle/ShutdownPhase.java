/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase: the shutdown phase; goals prepare_shutdown, then shutdown (stop what runs from the homes). */
package com.oracle.glcm.patch.auto.lifecycle;

public final class ShutdownPhase {

  private ShutdownPhase() {
  }

  public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
    prepare_shutdown, shutdown;

    public String getName() {
      return name();
    }
  }
}
