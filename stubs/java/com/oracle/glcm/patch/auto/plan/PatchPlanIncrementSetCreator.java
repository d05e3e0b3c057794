/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.plan.PatchPlanIncrementSetCreator: splits a plan's targets into increments, patched one after the other. */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Set;

public interface PatchPlanIncrementSetCreator {

  Set<PatchPlanIncrementContainer> getContainers(Set<PatchTarget> targets);
}
