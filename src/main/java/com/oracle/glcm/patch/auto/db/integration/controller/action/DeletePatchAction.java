/*
 * Finalize-phase action that removes the patch folder extracted from a zip, when the zip location
 * system property is set. generateSteps builds one step whose command is rm -rf on home location
 * plus OPATCH_AUTO_DBTMP plus the zip name before its first dot. The step's host is named after
 * the target host. executeSteps reports a message and runs that step's first command through
 * GISystemCall with the target's password. A failed command is only logged as a warning, and the
 * returned result is the same either way.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.lifecycle.FinalizePhase;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ActionType;

public class DeletePatchAction extends DBCommonPatchAction {

    public DeletePatchAction() {
        super(FinalizePhase.Goal.finalize);
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        // Same weight for every goal, used to order this action relative to others.
        return 200;
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // Requires a non-null, non-empty zip location property. generateSteps tests the same
        // property, so a required action always has exactly one step.
        String zipPatchLocation = System.getProperty(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue());
        return !StringUtil.isNullOrEmpty(zipPatchLocation);
    }

    @Override
    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
        Reporting.report(getLocalizedString("DeletePatchAction.OH.message", patchTarget.getType().toUpperCase()));
        // Relies on generateSteps having produced the single step; only its first command runs.
        deleteLocalPatch(patchTarget, executionSteps.get(0));
        return new PatchActionResult();
    }

    /**
     * Returns whether the command succeeded, but executeSteps ignores the value.
     */
    private boolean deleteLocalPatch(PatchTarget patchTarget, ExecutionStep executionStep) {
        byte[] password = getPassword(patchTarget);
        String cmd = executionStep.getCommand().get(0).getValue();
        _logger.info("Command::" + cmd);
        GISystemCall.ExecReturn ret = GISystemCall.process(cmd, password);
        if (!ret.isOK()) {
            _logger.warning("Failed to execute command:" + cmd + "Reason::" + ret.getErrorMessage());
        }
        return ret.isOK();

    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // A new set on each call holding the RAC, CRS, SIHA and SIDB product types.
        Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }

    @Override
    public boolean isRollbackSupported() {
        return true;
    }

    @Override
    public boolean isAnalyzeSupported() {
        return true;
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        String zipPatchLocation = System.getProperty(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue());
        if (StringUtil.isNullOrEmpty(zipPatchLocation)) {
            return executionList;
        }
        // An empty ActionType is enough here because the step carries a literal shell command
        // rather than a planned one.
        ActionType actionType = new ActionType();

        ExecutionStep executionStep = new ExecutionStep(actionType);
        String homeLocation = patchTarget.getHome().getLocation();
        File zipFile = new File(zipPatchLocation);
        // Patch is extracted under the home's temp dir in a folder named after the zip
        String folderName = zipFile.getName().split("\\.")[0];
        File patchLocationParentFile = new File(homeLocation + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP);
        File patchLocationFile = new File(patchLocationParentFile.getAbsolutePath() + File.separator + folderName + File.separator);
        // The absolute path drops the trailing separator, so the command ends with the folder name
        // itself.
        String cmd = "rm -rf " + patchLocationFile.getAbsolutePath();
        executionStep.getCommand().add(new ExecutionStep.Command(cmd));
        Host host = new Host();
        // The same host name serves as both the display name and the name.
        host.setDisplayName(patchTarget.getHost().getHost());
        host.setName(patchTarget.getHost().getHost());
        executionStep.setHost(host);
        executionList.add(executionStep);
        return executionList;
    }

}
