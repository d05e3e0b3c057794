package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CRSShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.db.product.patchlevel.PatchLevelInfoManager;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ServiceStatus;

/**
 * Plugin class for GIStartupAction
 *
 *
 */
public class GIStartupAction extends CRSShutDownStartupAction{
    /**
     * This suffix is appended to the home location as a plain string, so a home at /u01/grid
     * yields /u01/grid/crs/install/patchreport.xml. All three methods build the path this way and
     * must agree on it.
     */
    private static final String PATCH_REPORT_LOCATION = "/crs/install/patchreport.xml";
    /**
     * Constructs a new instance to do the specified task and goal.
     */
    public GIStartupAction() {
        super( StartupPhase.Goal.startup);
    }

    @Override
    public List<ExecutionStep> generateSteps(final PatchTarget patchTarget) throws OPatchAutoException {
        // for 12.2+ CRS, write the patch level report into the home before postpatch runs
        if(DBPatchingUtil.isVersionEqalOrlater(PatchPlanner.getInstance().getConfigGraph().getRootVertex().getVersion(),"12.2.0.0")
                && ClusterInformationLoader.getInstance().getCRSType().equals(ClusterInformationLoader.CrsType.CRS)) {
            // The file is written during step generation, before super.generateSteps runs, not
            // when the steps execute.
            PatchLevelInfoManager.getInstance().persistPatchLevelInfo(
                    patchTarget.getHome().getLocation() + PATCH_REPORT_LOCATION
            );
        }
        // Parent steps come first, then the add-RDBMS step, then the version-dependent rootcrs or
        // shell step.
        List<ExecutionStep> generatedSteps =super.generateSteps(patchTarget);
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);
        boolean isRollback = getPatchSession().isRollback();
        List<ExecutionStep> steps =null;
        // The add-RDBMS root step is appended for every version and for both apply and rollback,
        // ahead of the branch below.
        steps = getRootAddRDBMSCommandExecutionSteps(configGraph, patchTarget, "crs");
        generatedSteps.addAll(steps);
        ArrayList<String> readMeMsg = new ArrayList<String>();
        if (isTwelveVersion) {
            if (isRollback) {
                readMeMsg.add("Rootcrs-Postpatch-Rollback-Title");
                readMeMsg.add("Rootcrs-Postpatch-Rollback-Reboot-Message");
                // This is a prefix match on 12.1.0.1. Those versions get POSTPATCH without
                // ROLLBACK even on rollback, while other 12.x versions also pass ROLLBACK.
                if (primarypatchVersion.startsWith("12.1.0.1")){
                    steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs",
                            ServiceStatus.UP, readMeMsg, DBCommandActionType.rootcrs.toString(),
                            DBCommandParameters.POSTPATCH.getValue());
                }else
                {
                    steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs",
                            ServiceStatus.UP, readMeMsg, DBCommandActionType.rootcrs.toString(),
                            DBCommandParameters.POSTPATCH.getValue(), DBCommandParameters.ROLLBACK.getValue());

                }
            }
            else
            {
                readMeMsg.add("Rootcrs-Postpatch-Title");
                // The startup side uses the Reboot message keys, where the shutdown action uses
                // plain message keys. The title-then-message order is the same.
                readMeMsg.add("Rootcrs-Postpatch-Reboot-Message");
                steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs",
                        ServiceStatus.UP, readMeMsg, DBCommandActionType.rootcrs.toString(),
                        DBCommandParameters.POSTPATCH.getValue());
            }
            generatedSteps.addAll(steps);
        }
        else
        {
            // The non-12 path uses a shell PATCH command, the counterpart of the shell UNLOCK step
            // emitted by the shutdown action.
            readMeMsg.add("Rootcrs-Patch-Title");
            readMeMsg.add("Rootcrs-Patch-Message");
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs",
                    ServiceStatus.UP, readMeMsg, CommandActionType.shell.toString(),
                    DBCommandParameters.PATCH.getValue());
            generatedSteps.addAll(steps);
        }
        return generatedSteps;
    }

    /**
     * Prepare state before the actions are run on remote host
     *
     * @param handler
     * @param container
     * @throws com.oracle.cie.remote.RemoteConnectionException
     * @throws PatchActionException
     */
    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
        // Parent preparation runs first. The report is then handed over only under the same
        // version and CRS-type condition used when it was written.
        super.prepareRemoteActionExecutionHost(handler, container);
        if(DBPatchingUtil.isVersionEqalOrlater(PatchPlanner.getInstance().getConfigGraph().getRootVertex().getVersion(),"12.2.0.0")
                && ClusterInformationLoader.getInstance().getCRSType().equals(ClusterInformationLoader.CrsType.CRS)) {
            // There is one put per target in the container. Both arguments are built from that
            // target's home location, so the remote path matches the local one.
            for(PatchTarget patchTarget : container.getPatchTargets()) {
                handler.put(patchTarget.getHome().getLocation() + PATCH_REPORT_LOCATION, new File(
                        patchTarget.getHome().getLocation() + PATCH_REPORT_LOCATION
                ));
            }
        }
    }

    @Override
    public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {
        super.postExecute(patchTarget, patchActionResult);
        // The local report is deleted after each target. File.delete returns false instead of
        // throwing when the file is absent, and the result is ignored, so targets for which no
        // report was written pass without error.
        new File(patchTarget.getHome().getLocation() + PATCH_REPORT_LOCATION).delete();
    }

    /**
     * Overrides  PluginProvider method.
     *
     * @return Set of supported ProductTypes
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        // Only the CRS product type is accepted, matching the shutdown counterpart.
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }
}
