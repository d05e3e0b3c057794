/*
 * Stops Clusterware on a remote node during prepare-shutdown for the CRS product type.
 * isActionRequired passes only for a version that isDBVersionTweleve accepts, in non-rolling mode,
 * on a remote target whose cluster stack reports CRS_RUNNING. generateSteps builds a single
 * StopCRS command action, picks an APPLY or ROLLBACK phase from the session, and gets a
 * MANUAL-strategy Command from the planner's command factory. It then turns that into steps with
 * getsteps on the planner's config graph. executeSteps reports a stop message and then delegates
 * to the base class.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Remote GI Stop Action.
 * 
 */
public class RemoteGIStopAction extends DBCommonPatchAction {

  public RemoteGIStopAction() {
    super(ShutdownPhase.Goal.prepare_shutdown);
  }

  /**
   * Local Action Only for stop GI
   */
  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  public boolean isActionRequired(final PatchTarget patchTarget)
      throws PatchActionException {
    // Starts false, so failing any condition below leaves the action not required.
    boolean isRequired = false;
    String primarypatchVersion =
        PatchPlanner.getInstance().getPrimaryPatchVersion();
    boolean isTwelveVersion =
        DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);
    try {
      // With &&, evaluation stops at the first false test, so the remote status query below runs
      // only for remote targets in non-rolling mode.
      isRequired =
          isTwelveVersion
              && DBPatchingHelper.isNonRollingMode(getPatchSession()
                  .getOptions()) && patchTarget.isRemote();
      if (isRequired) {
        // The remote stack status is looked up by the target's host name.
        ClusterInformationLoader.ClusterStatus status =
            ClusterInformationLoader.getInstance().isStackRunningOnRemote(
                patchTarget.getHost().getHost());
        // Any status other than CRS_RUNNING clears the requirement, so no stop is issued on that
        // node.
        if (status != ClusterInformationLoader.ClusterStatus.CRS_RUNNING) {
          isRequired = false;
        }
      }
    } catch (OPatchAutoException e) {
      // Wrapped so callers only see the PatchActionException that this method declares.
      throw new PatchActionException(e);
    }

    return isRequired;
  }

  protected PatchActionResult executeSteps(
      List<ExecutionStep> executionSteps, PatchTarget patchTarget)
      throws OPatchAutoException {
    // The message is reported before any step runs, even if the step list is empty.
    Reporting.report(getLocalizedString("RemoteGIStopAction.stop.message"));
    return super.executeSteps(executionSteps, patchTarget);
  }

  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
      throws OPatchAutoException {
    // The config graph is read from the PatchPlanner singleton on every call.
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    List<ExecutionStep> generatedSteps =
        getStopCrsCommandExecutionSteps(configGraph, patchTarget);
    return generatedSteps;
  }

  public boolean isRollbackSupported() {
    return true;
  }

  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    return targetList;
  }

  private List<ExecutionStep> getStopCrsCommandExecutionSteps(
      ConfigGraph configGraph, PatchTarget patchTarget)
      throws OPatchAutoException {
    // These parameters describe a StopCRS command run as the global root user that leaves the
    // service DOWN. It targets the "oracle.crs" stripe and the "crs" home and carries the readme
    // title and message keys.
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList =
        new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
    argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE,
        DBCommandActionType.StopCRS.toString());
    argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS,
        DBCommandParameters.GLOBAL_ROOT_USER.getValue());
    argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS,
        ServiceStatus.DOWN);
    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME,
        "oracle.crs");
    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME,
        "crs");
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,
        "Stop-CRS-Title");
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY,
        "Stop-CRS-Message");
    
    ActionType actionType =
        CommandDetailsGenerator.generateActionType(
            CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

    PatchingPhase phase = getpatchingPhase();

    // The command is requested with the MANUAL strategy for the phase chosen above.
    Command stopHasCommand =
        PatchPlanner.getInstance().getCommandFactory()
            .getCommand(actionType, Strategy.MANUAL, phase);
    // getsteps combines the action type and the command into execution steps for this target.
    List<ExecutionStep> steps =
        getsteps(configGraph, patchTarget, actionType, stopHasCommand);
    return steps;
  }

  private PatchingPhase getpatchingPhase() {
    // Both branches use LIMITED service status; only the phase type follows the session. Example:
    // a rollback session gives ROLLBACK/LIMITED, and any other session gives APPLY/LIMITED.
    PatchingPhase phase = null;
    if (getPatchSession().isRollback()) {
      phase =
          CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK,
              ServiceStatus.LIMITED);
    } else {
      phase =
          CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY,
              ServiceStatus.LIMITED);
    }
    return phase;
  }
}
