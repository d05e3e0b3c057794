/*
 * Builds the prepare-shutdown step list for RAC database homes. It starts from the base
 * shutdown/startup action's steps and appends DB console stop steps when
 * DBPatchingUtil.isDBVersionEleven accepts the primary patch version. It then appends PDB
 * state-saving steps for later versions. The primary version comes from the PatchPlanner
 * singleton, and the inherited configGraph field feeds both step builders.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RAC Prepare Shutdown phase Action.
 * 
 */
public class RACPrepareShutDownAction extends DBShutDownStartupAction {
  public RACPrepareShutDownAction() {
    super(ShutdownPhase.Goal.prepare_shutdown);
  }

  @Override
  public boolean isActionRequired(final PatchTarget patchTarget)
      throws PatchActionException {
    // Unlike the RAC shutdown and startup actions, this applies no base-class, rolling-mode or
    // cluster-stack check, so every supported target goes through this phase.
    return true;
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget)
      throws OPatchAutoException {
    // Version-specific steps are appended after these base steps, so the base steps always stay at
    // the front of the returned list.
    List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
    // Reused by both optional blocks; if neither version check passes it stays null and is never
    // read.
    List<ExecutionStep> steps = null;
    String primaryPatchVersion =
        PatchPlanner.getInstance().getPrimaryPatchVersion();
    // The two version checks are independent, so if both pass, the console stop steps land before
    // the PDB save steps.
    if (DBPatchingUtil.isDBVersionEleven(primaryPatchVersion)) {
      steps =
          getStopStartDBConsoleCommandExecutionSteps(configGraph, patchTarget,
              "RACDBInstance",
              DBShutDownStartupAction.StopStartOperation.STOP);
      generatedSteps.addAll(steps);
    }

    // save the PDB state for 12.1.0.2 and later
    if (DBPatchingUtil.isVersionEqalOrlater(primaryPatchVersion, "12.1.0.2")) {
      steps =
          getSavePDBStateCommandExecutionSteps(configGraph, patchTarget,
              "RACDBInstance");
      generatedSteps.addAll(steps);
    }

    return generatedSteps;
  }

  /**
   * A fresh set is built on each call, so a caller changing it does not affect later calls.
   */
  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;
  }
}
