/*
 * Runs the RAC home's pre- and post-patch scripts during the offline prepare and finalize goals.
 * For a shared home in either goal, generateSteps first asks the inherited
 * isStepExecutionRequiredForSharedHome. If that check says no, it reports the skip and returns an
 * empty list. Otherwise it builds the script steps for the oracle.server stripe on the rac target
 * home. getCommandActionType chooses PatchRACDBHome when the primary patch version counts as
 * twelve, and otherwise uses the parent's choice.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PrePostScriptAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RACPatchingAction extends PrePostScriptAction {
    public RACPatchingAction() {
        super(OfflinePhase.Goal.prepare,OfflinePhase.Goal.finalize);
    }
    
    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget)
        throws OPatchAutoException {
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        // Only shared homes in prepare or finalize go through the skip check; non-shared homes go
        // straight to the script steps.
        if (patchTarget.getHome().isSharedHome()
            && (getCurrentGoal().equals(OfflinePhase.Goal.prepare) || getCurrentGoal().equals(
                OfflinePhase.Goal.finalize))) {
            boolean isRequired = isStepExecutionRequiredForSharedHome(patchTarget);
            if (!isRequired) {
                Reporting.report(getLocalizedString(
                    "BinaryAction.script.execution.skipped", getScriptName()));
                return generatedSteps;
            }
        }
        generatedSteps = getPrePostScriptSteps(patchTarget, "oracle.server", "rac");
        return generatedSteps;
    }

    @Override
    protected String getCommandActionType() {
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        // A version-twelve primary patch overrides the parent's action type; any other version
        // keeps the parent's.
        if (DBPatchingUtil.isDBVersionTweleve(primarypatchVersion)) {
            return DBCommandActionType.PatchRACDBHome.toString();
        }
        return super.getCommandActionType();
    }

    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }
}
