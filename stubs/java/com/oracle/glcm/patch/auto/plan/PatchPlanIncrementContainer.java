/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.plan.PatchPlanIncrementContainer: the targets patched together in one increment of a plan. */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Set;

public interface PatchPlanIncrementContainer {

  Set<PatchTarget> getPatchTargets();
}
