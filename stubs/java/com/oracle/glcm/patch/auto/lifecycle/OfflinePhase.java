/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.lifecycle.OfflinePhase: the offline phase; goals prepare, binary_patching, finalize (the homes are patched while stopped). */
package com.oracle.glcm.patch.auto.lifecycle;

public final class OfflinePhase {

  private OfflinePhase() {
  }

  public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
    prepare, binary_patching, finalize;

    public String getName() {
      return name();
    }
  }
}
