/*
 * Supplies pre- and post-patch script steps for a single-instance database in the offline phase,
 * registered for the prepare and finalize goals. The action runs only when the parent's check
 * passes and the primary patch version is recognised as 11. Its steps come entirely from the
 * parent's script helper, called with "oracle.server" and "sidb".
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PrePostScriptAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SIDBPatchingAction extends PrePostScriptAction {
    public SIDBPatchingAction() {
        super(OfflinePhase.Goal.prepare, OfflinePhase.Goal.finalize);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The parent's check acts as a gate: a false result is returned at once and the version
        // test is skipped.
        boolean retVal = super.isActionRequired(patchTarget);
        if (!retVal) {
            return retVal;
        }
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        // Any version not recognised as 11 switches the action off, even when the parent allowed
        // it.
        if (DBPatchingUtil.isDBVersionEleven(primarypatchVersion)) {
            retVal = true;
        } else {
            retVal = false;
        }
        return retVal;
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> generatedSteps = null;
        // Nothing is added to or removed from the helper's result.
        generatedSteps = getPrePostScriptSteps(patchTarget, "oracle.server", "sidb");
        return generatedSteps;
    }

    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }
}
