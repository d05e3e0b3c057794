/*
 * Decides whether and how a single-instance database is shut down for patching. The decision first
 * defers to the parent. In SIDB_ONLY mode it then follows the up/down flag recorded on the first
 * SIDatabase's shard property; otherwise it runs only while the cluster stack is running. The
 * steps are the parent's steps plus steps that stop the Oracle home. After a step succeeds, the
 * databases named by its first srvctl command are reported to the user.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;
import dbmodel.db_crs.SIDatabase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SIDBShutDownAction extends DBShutDownStartupAction {
    public SIDBShutDownAction() {
        super(ShutdownPhase.Goal.shutdown);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isRequired = super.isActionRequired(patchTarget);
        if (!isRequired) {
            // If the parent returns false, the check ends here.
            return isRequired;
        }
        // Any exception raised while reading the option or the target is rethrown as a
        // PatchActionException that carries only the original message.
        try {
            Boolean isSidbOnly = Boolean.parseBoolean(getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue());
            if (isSidbOnly) {
                SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
                SIDatabase siDatabase = (SIDatabase) systemInstance.getTargetsOfType(SIDatabase.class).get(0);
                String sidbDbUp = siDatabase.getShardProperty().getIsDatabaseUp();
                // "Y" in any case means the database is up and the action runs. Any other value,
                // null included, skips the action.
                if ("Y".equalsIgnoreCase(sidbDbUp)) {
                    isRequired = true;
                } else {
                    isRequired = false;
                }
                // In SIDB_ONLY mode the result is returned here, so the stack state is never
                // consulted.
                return isRequired;
            }
        } catch (Exception e) {
            throw new PatchActionException("Exception : " + e.getMessage(), new Object[0]);
        }
        // Outside SIDB_ONLY mode, the result depends only on whether the stack is running.
        isRequired = ClusterInformationLoader.getInstance().isStackRunning();
        return isRequired;
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
        // The Oracle home stop steps are appended after the parent's steps, built with the
        // arguments "sidb" and "OracleHome".
        List<ExecutionStep> steps = getStopOracleHomeCommandExecutionSteps(this.configGraph, patchTarget, "sidb", "OracleHome");
        generatedSteps.addAll(steps);
        return generatedSteps;
    }

    @Override
    protected ExecutionResult runCommand(PatchTarget patchTarget, ExecutionStep executionStep) throws CommandFailureException {
        ExecutionResult status = super.runCommand(patchTarget, executionStep);
        // A null or unsuccessful result is returned unchanged and nothing is reported.
        if (status != null && status.isSuccessful()) {
            // Report the databases stopped by the first srvctl command of the step.
            Iterator iterator = executionStep.getCommand().iterator();
            ExecutionStep.Command command;
            // Commands are scanned in order and the scan stops at the first one containing
            // "srvctl". If no command contains it, the status is returned with nothing reported.
            do {
                if (!iterator.hasNext()) {
                    return status;
                }
                command = (ExecutionStep.Command) iterator.next();
            } while (command.getValue().indexOf("srvctl") == -1);
            String listOfDBStopped = listOfDatabasesStopped(command.getValue());
            // A null or empty list from the parser produces no message.
            if (listOfDBStopped != null && listOfDBStopped.length() > 0) {
                Reporting.report(getLocalizedString("ShutdownAction.sidb.down.message", listOfDBStopped));
            }
        }
        return status;
    }

    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }
}
