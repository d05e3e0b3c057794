/*
 * Produces and runs the online product-patching steps for a single-instance database. Steps are
 * generated only for a version the 12 check accepts: first redo-apply start steps, then SQL patch
 * steps for either apply or rollback, depending on the session direction. When those SQL steps
 * hold no command, it works out whether the database is up, preferring the state recorded under
 * the SIDB_ONLY option over a live check, and reports a warning if the database is down. At run
 * time it reports an apply/rollback banner and any warning message before handing the steps to the
 * parent executor.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.OnlineAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SIDBOnlineAction extends OnlineAction {
    public SIDBOnlineAction() {
        super(OnlinePhase.Goal.product_patching);
    }

    @Override
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
        // The banner and warning are reported before any step runs, so they appear ahead of step
        // output.
        displayMessage(patchTarget);
        // A null or empty warning message is not reported.
        if (!StringUtil.isNullOrEmpty(getWarningMessage())) {
            Reporting.report(getWarningMessage());
        }
        return super.executeSteps(executionSteps, patchTarget);
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> generatedSteps = new ArrayList<>();
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);
        List<ExecutionStep> steps = null;
        // For any version the 12 check rejects, the method returns an empty list, not null.
        if (isTwelveVersion) {
            steps = getStartRedoApplyCommandExecutionSteps(configGraph, patchTarget, null, "SIDatabase");
            generatedSteps.addAll(steps);
        }
        if (isTwelveVersion) {
            // Rollback sessions use the SqlPatchRollback action and all others use SqlPatchApply;
            // both target the SIDatabase type.
            if (getPatchSession().isRollback()) {
                steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchRollback.toString(), "SIDatabase");
            } else {
                steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchApply.toString(), "SIDatabase");
            }
            // The database state is checked only when the generated steps carry no SQL command.
            // The steps are appended below in either case.
            if (!isSQLCOmmandAvailable(steps)) {
                // A live check against the target home with the host credentials gives the default
                // answer; SIDB_ONLY mode overrides it below.
                boolean isDBUp = DBPatchingUtil.isDatabaseUp(patchTarget.getHome().getLocation(), patchTarget.getHost().getUsername(), patchTarget.getHost().getPassword(), null);
                try {
                    // Any value other than "true" (in any case) parses to false, which keeps the
                    // live result.
                    Boolean isSidbOnly = Boolean.parseBoolean(getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue());
                    if (isSidbOnly) {
                        SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
                        // In SIDB_ONLY mode the first SIDatabase in the system instance decides
                        // the state: "Y" in any case means up, and any other value, null included,
                        // means down.
                        SIDatabase siDatabase = (SIDatabase) systemInstance.getTargetsOfType(SIDatabase.class).get(0);
                        String sidbDbUp = siDatabase.getShardProperty().getIsDatabaseUp();
                        if ("Y".equalsIgnoreCase(sidbDbUp)) {
                            isDBUp = true;
                        } else {
                            isDBUp = false;
                        }
                    }
                } catch (OPatchAutoException ex) {
                    _logger.warning(" The  sidbonly parameter is not found " + ex.getMessage());
                }
                if (!isDBUp) {
                    // The warning names the home location and says whether the session is a
                    // rollback or an apply.
                    String session = getPatchSession().isRollback() ? getLocalizedString("rolledback.session.value") : getLocalizedString("applied.session.value");
                    Reporting.report(getLocalizedString("SQLAction.sidbdown.sql.warning", patchTarget.getHome().getLocation(), session));
                }
            }
            generatedSteps.addAll(steps);
        }
        return generatedSteps;
    }

    private void displayMessage(PatchTarget patchTarget) {
        String type;
        // Both RAC variants are reported as the plain RAC type. Any other type is shown as it is,
        // then upper-cased, so a value such as abc is shown as ABC.
        if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue()) || patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())) {
            type = DBProductTypes.PRODUCT_TYPE_RAC.getValue();
        } else {
            type = patchTarget.getType();
        }
        type = type.toUpperCase();
        String sessionVal = getPatchSession().isRollback() ? getLocalizedString("rollback.value") : getLocalizedString("apply.value");
        Reporting.report(getLocalizedString("OnlineAction.RAC.message", sessionVal, type));
    }

    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }
}
