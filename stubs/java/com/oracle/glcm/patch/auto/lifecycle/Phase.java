/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.lifecycle.Phase: the lifecycle phases in the order a session runs them, each with its goals in order. */
package com.oracle.glcm.patch.auto.lifecycle;

public enum Phase {
  init(InitPhase.Goal.values()),
  shutdown(ShutdownPhase.Goal.values()),
  offline(OfflinePhase.Goal.values()),
  startup(StartupPhase.Goal.values()),
  online(OnlinePhase.Goal.values()),
  finalize(FinalizePhase.Goal.values());

  private final Goal[] goals;

  Phase(Goal[] goals) {
    this.goals = goals;
  }

  public Goal[] getGoals() {
    return goals.clone();
  }
}
