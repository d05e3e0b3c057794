/*
 * Builds the startup-phase execution steps for a SIHA target by appending to the steps that the
 * CRS shutdown/startup parent produces. Unlike the shutdown action it does not check for rollback.
 * It always appends the root add-RDBMS steps, then one rootcrs step chosen by whether the
 * planner's primary patch version counts as version twelve. The supported-type set restricts it to
 * the SIHA product type.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CRSShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ServiceStatus;

/**
 * Startup action child class
 */
public class SIHAStartupAction extends CRSShutDownStartupAction {

    /**
     * Default Constructor, extending parent class
     */
    public SIHAStartupAction() {
        super(StartupPhase.Goal.startup);
    }

    /**
     * Generate steps to be added after actual patch activity
     * @param patchTarget patch target
     * @return list of commands
     * @throws com.oracle.glcm.patch.auto.OPatchAutoException
     */
    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

        // Parent steps stay first in the list; the steps below are appended after them in order.
        List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);

        List<ExecutionStep> steps = null;
        // These steps are added on every call, for both version branches and for both apply and
        // rollback, and always before the rootcrs step.
        steps =
                getRootAddRDBMSCommandExecutionSteps(configGraph, patchTarget, "siha");
        generatedSteps.addAll(steps);

        // Title key first and message key second, the order in which the parent helper takes them.
        ArrayList<String> readMeMsg = new ArrayList<String>();
        // With version twelve this uses the rootcrs action with the postpatch parameter and the
        // rollback/reboot readme keys, for apply as well, since no rollback check is made here.
        // Other versions use a shell action with the patch parameter. Both expect the service UP
        // afterwards.
        if (isTwelveVersion) {
            readMeMsg.add("Rootcrs-Postpatch-Rollback-Title");
            readMeMsg.add("Rootcrs-Postpatch-Rollback-Reboot-Message");
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "siha",
                    ServiceStatus.UP, readMeMsg, DBCommandActionType.rootcrs.toString(),
                    DBCommandParameters.POSTPATCH.getValue());
            generatedSteps.addAll(steps);
        } else {
            readMeMsg.add("Rootcrs-Patch-Title");
            readMeMsg.add("Rootcrs-Patch-Message");
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "siha",
                    ServiceStatus.UP, readMeMsg, CommandActionType.shell.toString(),
                    DBCommandParameters.PATCH.getValue());
            generatedSteps.addAll(steps);
        }
        return generatedSteps;
    }

    /**
     * Get set of target types support by this action.
     * @return content target List
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        // SIHA target
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        return targetList;
    }

}
