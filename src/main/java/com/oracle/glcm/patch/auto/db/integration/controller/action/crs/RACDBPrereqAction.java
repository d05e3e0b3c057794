/*
 * Builds init-goal prerequisite steps for shared and non-shared RAC database homes. When the
 * primary patch version is 12.x, generateSteps adds an SPFile prerequisite step and then a
 * sqlpatch rollback or apply step, according to the session. For any other version it returns an
 * empty list. The ordering weight of 110 is returned regardless of goal.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PrereqAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RACDBPreReqAction
 */
public class RACDBPrereqAction extends PrereqAction {
    /**
     * Empty Constructor
     */
    public RACDBPrereqAction (){
        super( InitPhase.Goal.init );
    }

    /**
     * Generates SPFile prereq and sqlpatch apply/rollback command execution steps
     * for 12.x versions.
     *
     * @param patchTarget
     * @return
     * @throws OPatchAutoException
     */
    @Override
    public List<ExecutionStep> generateSteps(final PatchTarget patchTarget) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        // Starts as an empty list, so versions that are not 12.x return no steps rather than null.
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);
        List<ExecutionStep> steps =null;

        if (isTwelveVersion) {
            // The SPFile check is appended before the sqlpatch step, so it precedes that step in
            // list order.
            steps = getSPFilePreReqCommandExecutionSteps(configGraph, patchTarget,
                    "RACDatabase");
            generatedSteps.addAll(steps);

        }
        // Repeats the version test. Both blocks run under the same condition, so the SPFile and
        // sqlpatch steps are produced together or not at all.
        if (isTwelveVersion) {
            if (this.getPatchSession().isRollback()) {
                // The action-type string alone selects rollback or apply. Both helper calls use
                // the same "RACDatabase" component name.
                steps = getSQLpatchApplyCommandExecutionSteps(configGraph, patchTarget,DBCommandActionType.SqlPatchRollback.toString(),"RACDatabase");
                generatedSteps.addAll(steps);
            }
            else
            {
                steps = getSQLpatchApplyCommandExecutionSteps(configGraph, patchTarget,DBCommandActionType.SqlPatchApply.toString(),"RACDatabase");
                generatedSteps.addAll(steps);
            }
        }

        return generatedSteps;
    }

    /**
     * Overrides  PluginProvider method.
     * Returns the list of products supported by this action
     * @return Set of supported ProductTypes
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        // Only the shared and non-shared RAC types are listed, not the plain RAC type.
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        return targetList;
    }

    /**
     * Ordering weight of this action.
     *
     * @return the value of the weight.
     */
    @Override
    public int getOrderingWeight(Goal goal) {
        // The goal argument is ignored, so the same weight, 110, is returned for every goal.
        return 110;
    }
}
