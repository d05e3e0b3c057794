/*
 * Builds the shutdown-phase execution steps for a SIHA target by appending to the steps that the
 * CRS shutdown/startup parent produces. generateSteps chooses its extra steps from two facts read
 * at call time: whether the session is a rollback, and whether the planner's primary patch version
 * counts as version twelve. The private helper assembles a manual stop-HAS command from a
 * parameter map, and the parent's getsteps maps that command onto the inherited configuration
 * graph. The supported-type set limits this action to the SIHA product type.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CRSShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Shutdown action child class
 */
public class SIHAShutDownAction extends CRSShutDownStartupAction {

    /**
     * Default Constructor, extending parent class
     */
    public SIHAShutDownAction() {
        super(ShutdownPhase.Goal.shutdown);
    }

    /**
     * Generate steps to be added before actual patch activity
     * @param patchTarget patch Target
     * @return list of commands
     * @throws com.oracle.glcm.patch.auto.OPatchAutoException
     */
    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

        boolean isRollback = getPatchSession().isRollback();
        // The parent's steps stay at the front of the list, and every step built below is appended
        // after them in order.
        List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        // Both branches below depend on this flag, which is read once from the planner singleton.
        // So the version of the primary patch, not anything on the target, decides which commands
        // are emitted.
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);

        List<ExecutionStep> steps = null;
        // The stop-HAS step is added only on apply with version twelve. Apply with twelve gives
        // parent steps, stop-HAS, then rootcrs prepatch. Rollback with twelve gives parent steps,
        // then rootcrs prepatch. Any other version gives parent steps, then shell unlock, whether
        // or not it is a rollback.
        if (!isRollback && isTwelveVersion) {
            steps = getStopHasCommandExecutionSteps(configGraph, patchTarget);
            generatedSteps.addAll(steps);
        }
        // The list holds exactly two readme keys, title first and message second. It is handed to
        // the parent's rootcrs helper together with target home "siha" and status DOWN.
        ArrayList<String> readMeMsg = new ArrayList<String>();
        if (isTwelveVersion) {
            readMeMsg.add("Rootcrs-Prepatch-Title");
            readMeMsg.add("Rootcrs-Prepatch-Message");
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "siha",
                    ServiceStatus.DOWN, readMeMsg, DBCommandActionType.rootcrs.toString(),
                    DBCommandParameters.PREPATCH.getValue());
            generatedSteps.addAll(steps);
        } else {
            // Other versions use a shell action with the unlock parameter instead of the rootcrs
            // action type with prepatch.
            readMeMsg.add("Rootcrs-Unlock-Title");
            readMeMsg.add("Rootcrs-Unlock-Message");
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "siha",
                    ServiceStatus.DOWN, readMeMsg, CommandActionType.shell.toString(),
                    DBCommandParameters.UNLOCK.getValue());
            generatedSteps.addAll(steps);
        }
        return generatedSteps;
    }

    /**
     * Build the manual steps that stop the Oracle High Availability Services.
     * @param configGraph configuration graph
     * @param patchTarget patch target
     * @return list of steps
     * @throws OPatchAutoException
     */

    private List<ExecutionStep> getStopHasCommandExecutionSteps(ConfigGraph configGraph,
                                                                PatchTarget patchTarget)
            throws OPatchAutoException {

        // Each parameter key appears once; a repeated put would overwrite the earlier value.
        // Together the entries describe one command run as the global root user against the
        // oracle.siha stripe of the siha home, with the service expected DOWN afterwards.
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();

        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE,
                    DBCommandActionType.StopHAS.toString());
        argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS,
                    DBCommandParameters.GLOBAL_ROOT_USER.getValue());
        argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, ServiceStatus.DOWN);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME,
                    "oracle.siha");
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME,
                    "siha");
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,
                    "Stop-CRS-Title");
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY,
                    "Stop-CRS-Message");

        // The map becomes a command action type. The planner's command factory then turns it into
        // a command with the MANUAL strategy for the current patching phase.
        ActionType actionType =
            CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION,
                                                       argList);
        PatchingPhase phase = getpatchingPhase();
        Command stopHasCommand =
            PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL,
                                                                      phase);
        // The inherited getsteps maps the action type and command onto the configuration graph for
        // this target, and its steps are returned unchanged.
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopHasCommand);
        return steps;
    }

    /**
     * Get set of target types support by this action.
     * @return content target List
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        // SIHA target
        HashSet<String> targetList = new HashSet<String>();
        // A new set is built on each call and holds only the SIHA product type value.
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        return targetList;
    }

}
