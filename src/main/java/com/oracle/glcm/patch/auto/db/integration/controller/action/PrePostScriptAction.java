/*
 * Base action that runs the patch's prepatch.sh during the prepare goal, and postpatch.sh in any
 * other goal, against a stripe home. getPrePostScriptSteps builds a command ActionType that names
 * the script, the DB home parameter and the apply or rollback readme keys. It asks the
 * PatchPlanner's command factory for a MANUAL-strategy command in a limited-service apply or
 * rollback phase and expands that command into steps over the config graph. executeSteps then puts
 * the real patch location into the commands, reports a prepare or finalize banner and passes the
 * steps to the parent. Subclasses can override the action type, command action type, script name
 * and phase.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypes;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Common class to execute pre/post scripts at prepare/finalize phase.
 *
 */
public abstract class PrePostScriptAction extends DBCommonPatchAction {
  private static final String POSTPATCH_SH = "postpatch.sh";
  private static final String PREPATCH_SH = "prepatch.sh";

  public PrePostScriptAction(Goal... goals) {
    super(goals);
  }

  /**
   * An OPatchAutoException from either check is rethrown as PatchActionException.
   */
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    boolean isActionRequired = true;

    try {
      isActionRequired = isCommandNeedsToBeExecuted(patchTarget);
      if (isActionRequired) {
        // Do not run this action in case of rollback using patch id
        isActionRequired = !DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
      }

      return isActionRequired;
    } catch (OPatchAutoException e) {
      throw new PatchActionException(e);
    }
  }

  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  /**
   * The stripe name and home travel inside the ActionType. The command is resolved for
   * Strategy.MANUAL and the phase from getpatchingPhase, and getsteps then expands it against the
   * planner's config graph for this target.
   */
  protected List<ExecutionStep> getPrePostScriptSteps(PatchTarget patchTarget, String stripeName, String stripeTargetHome) throws OPatchAutoException {
    ActionType actionType = constructActionType(stripeName, stripeTargetHome);
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    PatchingPhase phase = getpatchingPhase();

    Command prePostScriptCommand = PatchPlanner.getInstance().getCommandFactory()
                                           .getCommand(actionType, Strategy.MANUAL, phase);
    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, prePostScriptCommand);

    return steps;
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
    String patchLocation = DBPatchingHelper.getPatchLocation(getPatchSession());
    if (!DBPatchingHelper.isGenerateStepCommand(getPatchSession().getOptions())) {
      if (isUpdatedPatchLocationRequired(executionSteps)) {
        patchLocation = findUpdatedPatchLocation(executionSteps, patchTarget);
      }
    }

    // Replace the temporary patch location placeholder in the step commands with the patch location
    for (ExecutionStep executionStep : executionSteps) {
      List<ExecutionStep.Command> commands = executionStep.getCommand();
      for (ExecutionStep.Command cmd : commands) {
        cmd.setValue(cmd.getValue().replace(DBCommandParameters.TEMP_PATCH_LOC.getValue(), patchLocation));
      }
    }

    _logger.info("Updated patch location is " + patchLocation);

	// To propagate different messages during prepare/finalize phase
	displayMessage(patchTarget);
    return super.executeSteps(executionSteps, patchTarget);
  }

  
  /**
   * Shared and non-shared RAC targets are both shown as the generic RAC type, and any other target
   * as its own type, in upper case. Only the prepare and finalize goals report anything.
   * getCurrentGoal is cast to Goal, so it must return one.
   */
  private void displayMessage(PatchTarget target) {
	  
      Goal goal = (Goal) getCurrentGoal();
      String type = (!(target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())||
          target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())) ? 
              target.getType() :
              DBProductTypes.PRODUCT_TYPE_RAC.getValue());
      type = type.toUpperCase();
      
      if (goal.equals(OfflinePhase.Goal.prepare)) {
        // report the message
        Reporting.report(getLocalizedString("PrePostScriptAction.prepare.message", type));
      }
      else if (goal.equals(OfflinePhase.Goal.finalize)) {
        // report the message
        Reporting.report(getLocalizedString("PrePostScriptAction.finalize.message", type));
      }
  }
  	
  /**
   * COMMAND_DETAILS maps the script name to the DBHOME parameter and the %OracleHome.path% token.
   * The readme title and message keys choose rollback or apply text according to the session.
   */
  private ActionType constructActionType(String stripeName, String stripeTargetHome) {
	    HashMap<ActionTypeParams, Object> argList = new HashMap<>();
	    argList.put(ActionTypeParams.TYPE, getCommandActionType());
	
	    String prePostScriptCommandStr = getScriptName();

	    Map<String, List<String>> commandDetails = new HashMap<>();
	    List<String> paramList = new ArrayList<>();
	    paramList.add(DBCommandParameters.DBHOME.getValue());
	    paramList.add("%OracleHome.path%");

	    argList.put(ActionTypeParams.STRIPE_NAME, stripeName);
	    argList.put(ActionTypeParams.STRIPE_TARGETHOME, stripeTargetHome);

	    if (getPatchSession().isRollback()) {
	      argList.put(ActionTypeParams.README_TITLE_KEY, "OPatch-Rollback-Title");
	      argList.put(ActionTypeParams.README_MSG_KEY, "OPatch-Rollback-Message");
	    } else {
	      argList.put(ActionTypeParams.README_TITLE_KEY, "OPatch-Apply-Title");
	      argList.put(ActionTypeParams.README_MSG_KEY, "OPatch-Apply-Message");
	    }

	    commandDetails.put(prePostScriptCommandStr, paramList);
	    argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);

	    ActionType actionType = CommandDetailsGenerator.generateActionType(getActionType(), argList);
	    return actionType;

  }

  /**
   * Hooks for subclasses; by default this is a plain command action tagged PrePostScript.
   */
  protected ActionTypes getActionType() {
    return ActionTypes.COMMAND_ACTION;
  }

  protected String getCommandActionType() {
    return DBCommandActionType.PrePostScript.toString();
  }

  /**
   * Any goal other than prepare selects postpatch.sh, not only finalize.
   */
  protected String getScriptName() {
    String prePostScriptCommandStr;

    if (OfflinePhase.Goal.prepare.equals(getCurrentGoal())) {
      prePostScriptCommandStr = PREPATCH_SH;
    } 
    else {
      prePostScriptCommandStr = POSTPATCH_SH;
    }
    return prePostScriptCommandStr;
  }

  /**
   * Both branches use ServiceStatus.LIMITED, and only the phase type follows the session's
   * rollback flag.
   */
  protected PatchingPhase getpatchingPhase() {
    PatchingPhase phase = null;

    if (getPatchSession().isRollback()) {
      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
    } else {
      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
    }
    return phase;
  }

  public boolean isRollbackSupported() {
    return true;
  }
}
