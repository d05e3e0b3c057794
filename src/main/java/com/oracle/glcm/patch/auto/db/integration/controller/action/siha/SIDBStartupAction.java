/*
 * Decides whether a single-instance database is started after patching and builds the steps that
 * start its Oracle home. The decision defers first to the parent. In SIDB_ONLY mode it then
 * follows the up/down flag recorded on the first SIDatabase's shard property; otherwise it runs
 * only while the cluster stack is running. In norestart mode the start commands are still
 * generated but not added to the plan. They are reported instead, one per line, after a warning
 * that names the home.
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
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;
import dbmodel.db_crs.SIDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SIDBStartupAction extends DBShutDownStartupAction {
    public SIDBStartupAction() {
        super(StartupPhase.Goal.startup);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isRequired = super.isActionRequired(patchTarget);
        // If the parent returns false, the check ends here.
        if (!isRequired) {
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
                // A recorded flag of "Y" in any case means the database is started. Any other
                // value, null included, skips the action.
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
        // The start steps are built before the norestart check, so the same commands are either
        // run or shown to the user.
        List<ExecutionStep> steps = getStartOracleHomeCommandExecutionSteps(this.configGraph, patchTarget, "sidb", "OracleHome");
        // When norestart is off, the start steps follow the parent's steps in the list.
        if (!DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions())) {
            generatedSteps.addAll(steps);
        } else {
            // In norestart mode the returned list holds only the parent's steps. The text of each
            // start command is reported with a trailing newline, in step order.
            Reporting.report(getLocalizedString("StartAction.norestart.database.warning", patchTarget.getHome().getLocation()));
            for (ExecutionStep step : steps) {
                for (ExecutionStep.Command command : step.getCommand()) {
                    Reporting.report(command.getValue() + "\n");
                }
            }
        }
        return generatedSteps;
    }

    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }
}
