/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.plan.PatchPlanManager: the plan of the session (its name) and its targets, looked up by product type. */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.LinkedHashSet;
import java.util.Set;

public class PatchPlanManager {

  private final String planName;
  private final Set<PatchTarget> targets;

  public PatchPlanManager(String planName, Set<PatchTarget> targets) {
    this.planName = planName;
    this.targets = new LinkedHashSet<PatchTarget>(targets);
  }

  public String getPlanName() {
    return planName;
  }

  public Set<PatchTarget> getPatchTargets() {
    return targets;
  }

  /** The plan's targets of that product type. */
  public Set<PatchTarget> getPatchTargets(String productType) {
    Set<PatchTarget> result = new LinkedHashSet<PatchTarget>();
    for (PatchTarget target : targets) {
      if (target.getType().equals(productType)) {
        result.add(target);
      }
    }
    return result;
  }
}
