package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plugin class for RACFinalizeStartAction
 * <p/>
 * RACFinalizeStartAction action restores PDB state and starts the DB console
 * of the RAC database after patching.
 * <p/>
 *
 */
public class RACFinalizeStartAction extends DBShutDownStartupAction {



    /**
     * Constructs a new instance to do the specified task and goal.
     */
    public RACFinalizeStartAction() {
        // Runs in the finalize goal of the startup phase.
        super(StartupPhase.Goal.finalize);
    }

    /**
     * To restore PDB state and start dbconsole
     *
     * @param patchTarget
     * @return
     * @throws OPatchAutoException
     */
    @Override
    public List<ExecutionStep> generateSteps(final PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
        //add the action plan entry even if user choose -norestart, but skip step generation
        boolean isNoRestartEnable = DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions());
        // With -norestart only the base steps are kept, and a PDB warning is reported instead.
        if(isNoRestartEnable){
            Reporting.report(getLocalizedString("StartAction.norestart.pdb.warning"));
            return generatedSteps;
        }

        String primaryPatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        List<ExecutionStep> steps = null;
        if (primaryPatchVersion.startsWith("12.1.0.1")) {
            steps = getStartPDBStateCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance");
            generatedSteps.addAll(steps);
        }

        /**If DB Version is 11.x,then Start DB console*/
        if (DBPatchingUtil.isDBVersionEleven(primaryPatchVersion)) {
            steps = getStopStartDBConsoleCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance", StopStartOperation.STARTUP);
            generatedSteps.addAll(steps);
        }

        return generatedSteps;
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // Required for every target; no per-target check is made.
        return true;
    }


    /**
     * Overrides  PluginProvider method.
     *
     * @return Set of supported ProductTypes
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        // The generic RAC type is listed in addition to shared and non-shared RAC.
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }
}
