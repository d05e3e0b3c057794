/*
 * Handles the RAC shutdown phase: it decides whether the oracle home's databases must be stopped,
 * and it appends stop-oracle-home steps to the base steps. After a successful run it reports the
 * databases that an srvctl command stopped. The required check needs the base check to pass, then
 * one of non-rolling mode, a RAC shared home, or a non-RAC-One database without GI patching
 * requested for the primary version. It also needs a running cluster stack. runCommand only adds
 * reporting and returns the base result unchanged.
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
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RAC Shutdown phase Action.
 * 
 */
public class RACShutDownAction extends DBShutDownStartupAction {
  public RACShutDownAction() {
    super(ShutdownPhase.Goal.shutdown);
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
    // Example: in rolling mode, a RAC nonshared home running a RAC One database gives false here
    // and shutdown is skipped. The same home in non-rolling mode gives true.
    isRequired =
        isNonRollingMode
            // opatchauto to patch rac shared home individually
            || patchTarget.getType().equals(
                DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())
            || (!DBPatchingHelper.isRacOneDatabase(patchTarget) && (!isGIPatchingRequestedForTwelveDB(primarypatchVersion)));
    // Even when the topology calls for a shutdown, the action is dropped if
    // ClusterInformationLoader reports the stack as not running.
    isRequired =
        isRequired
            && (ClusterInformationLoader.getInstance().isStackRunning());

    return isRequired;
  }

  @Override
  protected ExecutionResult runCommand(PatchTarget patchTarget,
      ExecutionStep executionStep) throws CommandFailureException {
    ExecutionResult status = super.runCommand(patchTarget, executionStep);
    // A null or failed result skips all reporting and is passed back as is.
    if (status != null && status.isSuccessful()) {
      for (ExecutionStep.Command command : executionStep.getCommand()) {
        // Only commands whose text contains "srvctl" are examined; the others are skipped.
        if (command.getValue().indexOf("srvctl") == -1)
          continue;
        final String listOfDBStopped =
            listOfDatabasesStopped(command.getValue());
        // A null or empty list of stopped databases produces no message.
        if (listOfDBStopped != null && listOfDBStopped.length() > 0)
          Reporting.report(getLocalizedString("ShutdownAction.racdatabase.down.message",
              listOfDBStopped));

        // Only the first srvctl command is reported, even if later commands in the same step also
        // contain srvctl.
        break;
      }
    }
    return status;
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget)
      throws OPatchAutoException {
    List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
    // get the shutdown commands for oracle home
    // get related executions steps for oracle home shutdown commands
    List<ExecutionStep> steps =
        getStopOracleHomeCommandExecutionSteps(configGraph, patchTarget, "rac",
            "OracleHome");
    generatedSteps.addAll(steps);
    return generatedSteps;
  }

  /**
   * Returns a new set of the three RAC product types on each call.
   */
  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;
  }
}
