/*
 * Builds init-phase prerequisite steps for a single-instance database. The version that drives
 * these choices is normally the primary patch version. When the SIDB_ONLY option carries any
 * value, the version is taken instead from the shard property of the first SIDatabase in the
 * config graph. For a version the 12 check accepts, SPFile prerequisite steps go before the
 * parent's general prerequisite steps and SQL patch steps go after them, with the SQL steps chosen
 * by whether the session is a rollback.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PrereqAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SIDBPrereqAction extends PrereqAction {
    public SIDBPrereqAction() {
        super(InitPhase.Goal.init);
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<ExecutionStep> generatedSteps = new ArrayList<>();
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        // Any non-null option value, including "false", switches the version source to the first
        // SIDatabase target's recorded shard version.
        if (getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue() != null) {
            primarypatchVersion = configGraph.getTargets(SIDatabase.class).get(0).getShardProperty().getShardVersion();
        }
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);
        List<ExecutionStep> steps = null;
        if (isTwelveVersion) {
            // List order is SPFile checks, then the parent's checks, then SQL patch checks, and
            // execution follows that order.
            steps = getSPFilePreReqCommandExecutionSteps(configGraph, patchTarget, "SIDatabase");
            generatedSteps.addAll(steps);
        }
        // The parent's steps are added for every version, so a target rejected by the 12 check
        // still gets them.
        steps = super.generateSteps(patchTarget);
        generatedSteps.addAll(steps);
        if (isTwelveVersion) {
            // Rollback sessions use the SqlPatchRollback action and all others use SqlPatchApply;
            // both are built against the SIDatabase type.
            if (getPatchSession().isRollback()) {
                steps = getSQLpatchApplyCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchRollback.toString(), "SIDatabase");
                generatedSteps.addAll(steps);
            } else {
                steps = getSQLpatchApplyCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchApply.toString(), "SIDatabase");
                generatedSteps.addAll(steps);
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
