/*
 * Builds the shutdown-goal steps that stop the Grid Infrastructure stack on a CRS home before
 * patching. generateSteps first takes the steps generated by the parent CRSShutDownStartupAction.
 * It then appends one rootcrs or shell command, chosen by the primary patch version and by whether
 * the session is a rollback. Every appended command requests ServiceStatus.DOWN and carries a
 * readme title key and message key.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CRSShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ServiceStatus;

/**
 * Plugin class for GIShutDownAction
 * GIShutDownAction action generates the rootcrs prepatch / unlock steps
 * that bring down the GI stack before patching.
 *
 */
public class GIShutDownAction extends CRSShutDownStartupAction{

    /**
     * Constructs a new instance to do the specified phase and goal.
     */
    public GIShutDownAction() {
        // Binds this action to the shutdown goal of ShutdownPhase.
        super( ShutdownPhase.Goal.shutdown);
    }

    @Override
    public List<ExecutionStep> generateSteps(final PatchTarget patchTarget) throws OPatchAutoException {
        boolean isRollback = getPatchSession().isRollback();
        // Parent steps are placed ahead of the rootcrs or unlock steps appended below.
        List<ExecutionStep> generatedSteps =super.generateSteps(patchTarget);
        List<ExecutionStep> steps =null;
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        // When isDBVersionTweleve returns false, the else branch emits a shell UNLOCK step instead
        // of a rootcrs PREPATCH step.
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);
        // Each branch adds the title key first and the message key second, and that order is kept
        // throughout.
        ArrayList<String> readMeMsg = new ArrayList<String>();
        if (isTwelveVersion) {
            if (isRollback) {
                readMeMsg.add("Rootcrs-Prepatch-Rollback-Title");
                readMeMsg.add("Rootcrs-Prepatch-Rollback-Message");
                if (primarypatchVersion.startsWith("12.1.0.1")){
                    steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs",
                            ServiceStatus.DOWN, readMeMsg, DBCommandActionType.rootcrs.toString(),
                            DBCommandParameters.PREPATCH.getValue());
                }else
                {
                    steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs",
                            ServiceStatus.DOWN, readMeMsg, DBCommandActionType.rootcrs.toString(),
                            DBCommandParameters.PREPATCH.getValue(), DBCommandParameters.ROLLBACK.getValue());

                }
            }
            else
            {
                readMeMsg.add("Rootcrs-Prepatch-Title");
                readMeMsg.add("Rootcrs-Prepatch-Message");
                steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs",
                        ServiceStatus.DOWN, readMeMsg, DBCommandActionType.rootcrs.toString(),
                        DBCommandParameters.PREPATCH.getValue());
            }
            generatedSteps.addAll(steps);
        }
        else
        {
            // The pre-12 path uses the shell action type rather than rootcrs, with UNLOCK as its
            // only parameter.
            readMeMsg.add("Rootcrs-Unlock-Title");
            readMeMsg.add("Rootcrs-Unlock-Message");
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs",
                    ServiceStatus.DOWN, readMeMsg, CommandActionType.shell.toString(),
                    DBCommandParameters.UNLOCK.getValue());
            generatedSteps.addAll(steps);
        }
        return generatedSteps;
    }

    /**
     * Overrides  PluginProvider method.
     *
     * @return Set of supported ProductTypes
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        // Only the CRS product type is listed here, unlike the prereq action, which also accepts
        // RAC.
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }
}
