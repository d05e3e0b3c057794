/*
 * Handles the RAC startup phase, mirroring the RAC shutdown action. isActionRequired uses the same
 * condition as RACShutDownAction: the base check, then non-rolling mode, a RAC shared home, or a
 * non-RAC-One database without GI patching for the primary version, plus a running cluster stack.
 * generateSteps always builds the start-oracle-home steps. It adds them after the base steps only
 * when no-restart is off. Otherwise it reports a warning with the home location and prints each
 * start command instead of adding it.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RAC Startup phase Action.
 * 
 */
public class RACStartupAction extends DBShutDownStartupAction {
  public RACStartupAction() {
    super(StartupPhase.Goal.startup);
  }

  @Override
  public boolean isActionRequired(final PatchTarget patchTarget)
      throws PatchActionException {
    boolean isRequired = super.isActionRequired(patchTarget);
    // Returning early skips the planner version lookup and the cluster stack query when the base
    // class already rejects the target.
    if (!isRequired)
      return isRequired;
    String primarypatchVersion =
        PatchPlanner.getInstance().getPrimaryPatchVersion();
    boolean isNonRollingMode =
        DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions());
    // Example: in rolling mode, a RAC shared home still gives true here, because the shared-home
    // test alone is enough.
    isRequired =
        isNonRollingMode
            // opatchauto to patch rac shared home individually
            || patchTarget.getType().equals(
                DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())
            || (!DBPatchingHelper.isRacOneDatabase(patchTarget) && (!isGIPatchingRequestedForTwelveDB(primarypatchVersion)));
    // A cluster stack that is not running cancels startup, whatever the topology test above
    // decided.
    isRequired =
        isRequired
            && (ClusterInformationLoader.getInstance().isStackRunning());
    return isRequired;
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget)
      throws OPatchAutoException {
    List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
    // get the start commands for oracle home
    List<ExecutionStep> steps =
        getStartOracleHomeCommandExecutionSteps(configGraph, patchTarget, "rac",
            "OracleHome");
    if (!DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions())) {
      generatedSteps.addAll(steps);
    } else {
      // In no-restart mode the returned list holds only the base steps.
      Reporting.report(getLocalizedString("StartAction.norestart.database.warning",
          patchTarget.getHome().getLocation()));
      for (ExecutionStep step : steps) {
        for (ExecutionStep.Command command : step.getCommand()) {
          // Each command's text is reported on its own line.
          Reporting.report(command.getValue() + "\n");
        }
      }
    }
    return generatedSteps;
  }

  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;
  }
}
