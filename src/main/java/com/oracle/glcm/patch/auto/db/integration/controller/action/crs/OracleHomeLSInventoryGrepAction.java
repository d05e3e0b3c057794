/*
 * Builds a finalize-goal check that runs an OPatch lsinventory grep for patches, with the DETAILS
 * parameter, against a patched home. generateSteps returns an empty list in rollback sessions and
 * when isStepExecutionRequiredForSharedHome returns false. Otherwise,
 * getlsInventoryCommandExecutionSteps assembles an ActionType from a parameter map and obtains a
 * MANUAL-strategy Command for the current PatchingPhase from the planner's command factory. It
 * then turns both into steps. executeSteps reports a localized message naming the target type
 * before delegating to the parent.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.FinalizePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * OracleHomeLSInventoryGrepAction
 *
 * Checks the inventory of the patched home for the applied patches.
 */
public class OracleHomeLSInventoryGrepAction extends DBCommonPatchAction {

    public OracleHomeLSInventoryGrepAction() {
        super(FinalizePhase.Goal.finalize);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // Defaults to true, so only database-home targets consult isCommandNeedsToBeExecuted, and
        // every other target requires the action.
        boolean isActionRequired = true;
        if (DBPatchingHelper.isDatabaseHomeTarget(patchTarget))
        {
            try {
                isActionRequired = isCommandNeedsToBeExecuted(patchTarget);
            }
            catch (OPatchAutoException e)
            {
                // The checked OPatchAutoException is wrapped because this override may only throw
                // PatchActionException.
                throw new PatchActionException(e);
            }

        }
        return isActionRequired;
    }

    /**
     * Returns true if the action is supposed to run only for local
     * hosts, false otherwise
     *
     * @return
     */
    @Override
    public boolean isActionRequiredLocalOnly() {
        // Always true, so the check is limited to local hosts.
        return true;
    }

    /**
     * Overrides overloaded interface method from parent class
     *
     * @param patchTarget
     * @return
     * @throws OPatchAutoException
     */
    @Override
    public List<ExecutionStep> generateSteps(final PatchTarget patchTarget) throws OPatchAutoException {
        // The graph is fetched from the planner singleton and passed down to step building.
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        // On rollback the list stays empty, so no inventory check is generated. This is consistent
        // with isRollbackSupported returning false.
        if (!this.getPatchSession().isRollback()) {
            // This is the second gate. When the helper returns false, the empty list from above is
            // returned unchanged.
            boolean isRequired =isStepExecutionRequiredForSharedHome(patchTarget);
            if(isRequired){
                generatedSteps = getlsInventoryCommandExecutionSteps(configGraph, patchTarget);
            }
        }
        return generatedSteps;
    }

    /**
     * Executes given set of steps on the patchTarget using the custom executor
     *
     * @param executionSteps
     * @param patchTarget
     * @return
     * @throws OPatchAutoException
     */
    @Override
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
        // The target type is upper-cased for the message, so a type of crs is shown as CRS.
        Reporting.report(getLocalizedString("OracleHomeLSInventoryGrepAction.OH.message", patchTarget.getType().toUpperCase()));
        return super.executeSteps(executionSteps, patchTarget);
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        // Four product types are accepted: RAC, CRS, SIHA and SIDB.
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }

    @Override
    public boolean isRollbackSupported() {
        return false;
    }

    private List<ExecutionStep> getlsInventoryCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget) throws OPatchAutoException
    {
        // The map is keyed by ActionTypeParams and holds mixed values: strings for the action type
        // and readme keys, and a nested Map for the OPatch parameters.
        HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();
        argList.put(ActionTypeParams.TYPE, CommandActionType.lsinventorygrepforpatches.toString());
        Map<String, String> prereqParamList = new HashMap<String,String>();
        // The nested map holds a single entry, keyed by the literal "no name", that carries the
        // DETAILS parameter value.
        prereqParamList.put("no name",DBCommandParameters.DETAILS.getValue());
        argList.put(ActionTypeParams.OPATCHACTION_PARAMETER , prereqParamList);
        argList.put(ActionTypeParams.README_TITLE_KEY, "OPatch-Check-Inventory-Title");
        argList.put(ActionTypeParams.README_MSG_KEY, "OPatch-Check-Inventory-Message");
        // Turns the assembled map into an OPATCH_ACTION ActionType, which is then used both to
        // look up the command and to build the steps.
        ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.OPATCH_ACTION, argList);
        PatchingPhase phase = getPatchingPhase();
        // The phase passed here is always APPLY, because generateSteps calls this method only
        // outside rollback sessions.
        Command lsInventoryGrepCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, lsInventoryGrepCommand);
        return steps;
    }

    /**
     * Both branches use ServiceStatus.LIMITED. Only the PhaseType differs, ROLLBACK or APPLY,
     * following the session's rollback flag.
     */
    private PatchingPhase getPatchingPhase() {
        PatchingPhase phase = null;
        if (getPatchSession().isRollback())
        {
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK,ServiceStatus.LIMITED);
        }
        else
        {
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY,ServiceStatus.LIMITED);
        }
        return phase;
    }
}
