/*
 * Generates the online product-patching steps for a RAC database. Steps are produced only when
 * DBPatchingUtil.isDBVersionTweleve accepts the primary patch version; otherwise generateSteps
 * returns an empty list. The order is: redo apply; then, in sqlpatch upgrade mode, disable
 * cluster, stop the home on all hosts, start up in upgrade mode, and set the upgrade PDB state;
 * then sqlpatch apply or rollback; then, in upgrade mode, enable cluster, start the home on all
 * hosts, and restore the PDB state. Each stop, start or PDB step is added only if the sqlpatch
 * step just before it yielded commands. getPDBStateCommand empties the commands of any step the
 * PDB check says is not needed.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.OnlineAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PDBActions;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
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

public class RACOnlineAction extends OnlineAction {

    public RACOnlineAction() {
        // This action takes part in the product_patching goal only.
        super(OnlinePhase.Goal.product_patching);
    }
    
    @Override
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps,
        PatchTarget patchTarget) throws OPatchAutoException {
        displayMessage(patchTarget);
        // The inherited warning is reported only when it is neither null nor empty, after the RAC
        // message and before the steps run.
        if (!StringUtil.isNullOrEmpty(getWarningMessage())) {
            Reporting.report(getWarningMessage());
        }
        return super.executeSteps(executionSteps, patchTarget);
    }
    
    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget)
        throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        List<ExecutionStep> steps = null;
        // The redo-apply steps are added first, ahead of every sqlpatch step.
        if (isTwelveVersion) {
            steps = getStartRedoApplyCommandExecutionSteps(configGraph, patchTarget, null, "RACDatabase");
            generatedSteps.addAll(steps);
        }
        if (isTwelveVersion) {
            // Upgrade mode is read once, so the enable-cluster and start steps further down pair
            // with the disable-cluster and stop steps added here.
            boolean isSQLPatchInUpgradeMode = DBCommandUtils.isSQLPatchUpgradeMode();
            if (isSQLPatchInUpgradeMode) {
                steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchDisableCluster.toString(), "RACDatabase", "SQL-Disable-Cluster-Step-Title");
                generatedSteps.addAll(steps);
                
                // steps has just been replaced by the disable-cluster steps. The home is stopped
                // on all hosts only if those steps carry at least one command.
                if (isSQLUpgrdeModeCommandRequired(steps)) {
                    steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.stopOnAllHost.toString(), "rac", ServiceStatus.DOWN, "OracleHome", "Stop-Home-Title", "Stop-Home-Message"); 
                    generatedSteps.addAll(steps);
                }
                
                steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchStartupUpgradeMode.toString(), "RACDatabase", "SQL-Startup-Upgrade-Mode-Step-Title");
                generatedSteps.addAll(steps);
                
                // The PDB upgrade state is set only when the startup-upgrade-mode steps produced
                // commands.
                if (isSQLUpgrdeModeCommandRequired(steps)) {
                    steps = getUpgradePDBStateCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance");
                    generatedSteps.addAll(steps);
                }
            }
            
            // The session decides between sqlpatch rollback and apply; exactly one of them is
            // always added for a version-twelve patch.
            if (getPatchSession().isRollback()) {
                steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,DBCommandActionType.SqlPatchRollback.toString(), "RACDatabase");
                generatedSteps.addAll(steps);
            } else {
                steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,DBCommandActionType.SqlPatchApply.toString(), "RACDatabase");
                generatedSteps.addAll(steps);
            }
            
            if (isSQLPatchInUpgradeMode) {
                steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchEnableCluster.toString(), "RACDatabase", "SQL-Startup-Enable-Cluster-Step-Title");
                generatedSteps.addAll(steps);
                
                // The home is started on all hosts and the PDB state restored only when the
                // enable-cluster steps carry commands.
                if (isSQLUpgrdeModeCommandRequired(steps)) {

                    steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.startOnAllHost.toString(), "rac", ServiceStatus.UP, "OracleHome", "Start-Home-Title", "Start-Home-Message");
                    generatedSteps.addAll(steps);                   
                    
                    steps = getStartPDBStateCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance");
                    generatedSteps.addAll(steps);
                }
            }
        }
        return generatedSteps;
    }

    /**
     * Returns true when any step has a non-null, non-empty command list. A null list of steps, or
     * steps whose commands were all cleared, gives false. The loop does not stop early, but the
     * result is the same either way. The outcome is logged.
     */
    private boolean isSQLUpgrdeModeCommandRequired(List<ExecutionStep> steps) {
        boolean isRequired = false;
        if (steps != null) {
            for (ExecutionStep step : steps) {
                if (step.getCommand() != null && step.getCommand().size() > 0) {
                    isRequired = true;
                }
            }
        }
        _logger.info("Is sql upgrde mode commands required: " + isRequired);
        return isRequired;
    }

    private void displayMessage(PatchTarget patchTarget) {
        // The shared and non-shared RAC types are folded into the generic RAC type, then
        // upper-cased for the message.
        String type = patchTarget.getType();

        if (type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
            || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())) {
            type = DBProductTypes.PRODUCT_TYPE_RAC.getValue();
        }
        type = type.toUpperCase();
        String sessionVal = getPatchSession().isRollback() ? getLocalizedString("rollback.value") : getLocalizedString("apply.value");
        Reporting.report(getLocalizedString("OnlineAction.RAC.message", sessionVal, type));
    }

    /**
     * Only the generic RAC product type is accepted, unlike the relocation action, which takes the
     * shared and non-shared types.
     */
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }
    
    private List<ExecutionStep> getStopStartOracleHomeCommandExecutionSteps(ConfigGraph configGraph,
        PatchTarget patchTarget, String commandType, String targetHome, ServiceStatus status, String acts_on, String readMeTitleKey,
        String readMeMsgKey) throws OPatchAutoException {
        // Unlike the RAC One map, this one sets no TAG. It adds a dependency type list holding
        // only OracleHome, and the caller chooses the command type, target home, status, ACTS_ON
        // and readme keys.
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, commandType);
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);
        argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, status);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.server");
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);
        List<String> dependency_type = new ArrayList<String>();
        dependency_type.add("OracleHome");
        argList.put(CommandDetailsGenerator.ActionTypeParams.DEPENDENCY_TYPE, dependency_type);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, readMeTitleKey);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, readMeMsgKey);
        ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.LIFECYCLE_ACTION,argList);
        PatchingPhase phase = getPatchingPhase();
        Command stopStartOracleHomeCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL,phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopStartOracleHomeCommand);
        return steps;
    }
    
    private List<ExecutionStep> getStartPDBStateCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String acts_on)
        throws OPatchAutoException {
        // Each call builds its own PDBActions with the session's rollback flag, then filters the
        // resulting steps through getPDBStateCommand.
        PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
        PDBActions.PDBCOmmandModel startPDBCommandModel =
            pdbAction.getStartPDBStateCommand(configGraph, patchTarget, acts_on);
        List<ExecutionStep> steps =
            getPDBStateCommand(configGraph, patchTarget, startPDBCommandModel.getActionType(),
                startPDBCommandModel.getPdbCommand());
        return steps;
    }
    
    private List<ExecutionStep> getUpgradePDBStateCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String acts_on)
        throws OPatchAutoException {
        PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
        PDBActions.PDBCOmmandModel upgradePDBCommandModel =
            pdbAction.getUpgradePDBStateCommand(configGraph, patchTarget, acts_on);
        List<ExecutionStep> steps =
            getPDBStateCommand(configGraph, patchTarget, upgradePDBCommandModel.getActionType(),
                upgradePDBCommandModel.getPdbCommand());
        return steps;
    }

    /**
     * Expands the PDB command into steps, then checks each step's commands in order. Commands
     * starting with "echo" skip the check and keep the current flag, which begins as true for each
     * step. The first command judged not needed clears all of that step's commands and ends its
     * loop. For example, with [echo x, c] where c is not needed, the step ends up with no
     * commands.
     */
    private List<ExecutionStep> getPDBStateCommand(ConfigGraph configGraph,
        PatchTarget patchTarget, ActionType actionType,
        Command pdbStateCommand) throws OPatchAutoException {

        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, pdbStateCommand);
        for (ExecutionStep step : steps) {
            boolean isRequired = true;
            for (ExecutionStep.Command command : step.getCommand()) {
                // The DB version is looked up from the step's acts-on target, so it is the same
                // for every command in one step.
                String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
                if (!command.getValue().startsWith("echo")) {
                    PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
                    isRequired =
                        pdbAction.isPDBCommandNeedToBeExecuted(getPatchSession(), patchTarget,
                            step.getRunsOnOracleHome().getPath(), step.getUser().getValue(),
                            command.getValue(), actionType.getActsOn(), version);
                }
                if (!isRequired) {
                    step.getCommand().clear();
                    // The break leaves the inner loop right after the list is cleared, so the
                    // emptied list is not iterated any further.
                    break;
                }
            }
        }
        return steps;
    }
}
