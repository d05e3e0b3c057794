/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.plan.PatchPlanIncrementContainerImpl: holds the targets of one increment. */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.LinkedHashSet;
import java.util.Set;

public class PatchPlanIncrementContainerImpl implements PatchPlanIncrementContainer {

  private final Set<PatchTarget> targets;

  public PatchPlanIncrementContainerImpl(Set<PatchTarget> targets) {
    this.targets = new LinkedHashSet<PatchTarget>(targets);
  }

  public Set<PatchTarget> getPatchTargets() {
    return targets;
  }

  public String toString() {
    return targets.toString();
  }
}
