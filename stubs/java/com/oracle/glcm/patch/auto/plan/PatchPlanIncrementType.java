/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType: a named way of splitting a plan (a product support answers it by name). */
package com.oracle.glcm.patch.auto.plan;

public interface PatchPlanIncrementType {

  PatchPlanIncrementSetCreator getPatchPlanIncrementSetCreator();
}
