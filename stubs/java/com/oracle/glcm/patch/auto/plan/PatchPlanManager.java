/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.plan.PatchPlanManager: the targets of the session's plan, looked up by product type. */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PatchPlanManager {

  private final List<PatchTarget> targets;

  public PatchPlanManager(List<PatchTarget> targets) {
    this.targets = targets;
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
