/*
 * Builds and runs the steps that move a RAC One Node database off an Oracle home while it is
 * patched, then move it back. During the shutdown goal, generateSteps produces relocate-out steps;
 * during any other goal, it produces relocate-back steps. Both directions go through
 * getRACOneCommandExecutionSteps. That method fills a parameter map, turns it into a lifecycle
 * ActionType, and gets a MANUAL-strategy command for the apply or rollback phase from the
 * planner's command factory. It then expands that command into steps over the planner's config
 * graph. isActionRequired gates the whole action, and executeSteps reports a start or stop message
 * before the parent runs the steps.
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
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class RACOneAction extends DBCommonPatchAction {
    public RACOneAction() {
        // Registers the two goals this action takes part in. generateSteps and displayMessage test
        // for one goal and treat every other goal as the opposite one.
        super(ShutdownPhase.Goal.shutdown, StartupPhase.Goal.startup);
    }

    /**
     * Accepts both the shared and the non-shared RAC product types. A new set is built on every
     * call.
     */
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        return targetList;
    }

    @Override
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps,
        PatchTarget patchTarget) throws OPatchAutoException {
        // The message is reported before the parent runs the steps, so the user sees which
        // relocation is about to happen.
        displayMessage();
        return super.executeSteps(executionSteps, patchTarget);
    }

    private void displayMessage() {
        Goal goal = getCurrentGoal();
        // Only the startup goal gets the start message; any other goal, shutdown included, falls
        // through to the stop message.
        if(goal.equals(StartupPhase.Goal.startup)) {
            Reporting.report(getLocalizedString("RACOneAction.start.message"));
        } else {
            Reporting.report(getLocalizedString("RACOneAction.stop.message"));
        }
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
        throws OPatchAutoException {
        // The graph comes from the PatchPlanner singleton, so the planner must already hold its
        // config graph when steps are generated.
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        // The shutdown goal relocates out, paired with ServiceStatus.UP; every other goal
        // relocates back, paired with ServiceStatus.DOWN.
        if (getCurrentGoal().equals(ShutdownPhase.Goal.shutdown)) {
            generatedSteps = getRelocateOutRACOneCommandExecutionSteps(configGraph, patchTarget);
        } else {
            generatedSteps = getRelocateBackRACOneCommandExecutionSteps(configGraph, patchTarget);

        }
        return generatedSteps;
    }

    @Override
    protected void displayNoStepMessage(PatchTarget patchTarget) {
        // Reported when no steps were produced for the target, naming the Oracle home's location.
        Reporting.report(getLocalizedString("RACOneAction.no.step.message",
            patchTarget.getHome().getLocation()));
    }

    public boolean isRollbackSupported() {
        return true;
    }

    /**
     * Startup gets weight 50, and every other goal gets 150. The goal is compared by reference
     * here, while the rest of the class uses equals.
     */
    public int getOrderingWeight(Goal goal) {
        int weight = 150;
        if (goal == StartupPhase.Goal.startup) {
            weight = 50;
        }
        return weight;
    }
    
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The && short-circuits, so isRacOneDatabase is consulted only when the session options
        // are not in non-rolling mode.
        boolean isActionRequired =
            !DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions())
                && DBPatchingHelper.isRacOneDatabase(patchTarget);
        // Only when both checks pass is the inherited command check asked, and it can still turn
        // the answer to false. Its OPatchAutoException is wrapped so the method keeps its declared
        // PatchActionException.
        if(isActionRequired) {
            try {
                isActionRequired = isCommandNeedsToBeExecuted(patchTarget);
            } catch (OPatchAutoException e) {
                throw new PatchActionException(e);
            } 
        }
        return isActionRequired; 
    }

    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    protected Class<? extends AbstractBaseTarget> getApplicableTargetHome(ActionType actionType) {
        // Steps always target OracleHome, whatever the action type.
        return OracleHome.class;
    }

    
    private List<ExecutionStep> getRelocateBackRACOneCommandExecutionSteps(ConfigGraph configGraph,
        PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> steps =
            getRACOneCommandExecutionSteps(configGraph, patchTarget,
                DBCommandActionType.relocateback.toString(), ServiceStatus.DOWN);
        return steps;

    }
    
    private List<ExecutionStep> getRelocateOutRACOneCommandExecutionSteps(ConfigGraph configGraph,
        PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> steps =
            getRACOneCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.relocateout.toString(), ServiceStatus.UP);
        return steps;

    }
    
    /**
     * Both directions share this map. ACTS_ON is OracleHomeRACOne, the stripe is oracle.server on
     * the rac target home, the tag is DO_NOT_SKIP, and the readme keys are the relocate title and
     * message. Only the command type and service status differ between the two callers.
     */
    private List<ExecutionStep> getRACOneCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String commandType, ServiceStatus status) throws OPatchAutoException{
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, commandType);
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, "OracleHomeRACOne");
        argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, status);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.server");
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, "rac");
        argList.put(CommandDetailsGenerator.ActionTypeParams.TAG, DBCommandParameters.DO_NOT_SKIP.getValue());
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Relocate-Home-Title");
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Relocate-Home-Message");
        // The map is turned into a LIFECYCLE_ACTION ActionType, which is used both to fetch the
        // command and to expand the steps.
        ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.LIFECYCLE_ACTION,argList);
        PatchingPhase phase = getPatchingPhase();
        // The command uses the MANUAL strategy, and the phase depends on whether the session is a
        // rollback.
        Command stopStartOracleHomeCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL,phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopStartOracleHomeCommand);
        return steps;
    }
    
    /**
     * A rollback session maps to PhaseType.ROLLBACK, and any other session maps to APPLY. The
     * service status is LIMITED in both cases.
     */
    private PatchingPhase getPatchingPhase() {
        PatchingPhase phase = null;
        if (getPatchSession().isRollback()) {
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
        } else {
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
        }
        return phase;
    }
}
