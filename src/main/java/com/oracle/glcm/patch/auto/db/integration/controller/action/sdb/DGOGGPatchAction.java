/*
 * Runs patch steps on database homes when the DG option is true or a shard group or shard space
 * option is set. It reports the apply or rollback session, builds Oracle home steps, and runs each
 * step through bash. Before remote execution, a target of type sidb_only gets a DBTYPE parameter
 * and a topology parameter for each matching SIDatabase in the planner's system instance. After
 * execution, the detail lines are turned into a summary and stored under the shard patching ID,
 * with 2 for resumed sessions and 0 otherwise.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DGOGGPatchAction extends SDBCommonPatchAction {

    public DGOGGPatchAction() {
        super(InitPhase.Goal.init);
    }

    /**
     * Shard group is checked before shard space, and shard space is read only when the group value
     * is null. Boolean.parseBoolean yields false for null or any text other than "true" in any
     * case, so for example DG "yes" with no shard options gives false.
     */
    public boolean isActionRequired(PatchTarget patchTarget)
            throws PatchActionException {
        try {
            String option = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.DG.getValue()).getValue();
            String shdOption = null;
            if (getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue() != null)
                shdOption = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue();
            else if (getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue() != null)
                shdOption = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();
            return (Boolean.parseBoolean(option) || shdOption != null);
        } catch (Exception e){
            // Any failure while reading options, such as a missing option, is rewrapped with only
            // its message text.
            throw new PatchActionException("Exception : " + e.getMessage());
        }
    }

    @Override
    protected PatchActionResult executeSteps(String executionStep,
                                             PatchTarget patchTarget,
                                             boolean isCluster) throws OPatchAutoException {
        return executeAndCollectOutput(executionStep, patchTarget, isCluster, false);
    }

    @Override
    protected String createSteps(PatchTarget patchTarget) throws OPatchAutoException {

        DBHomeImpl home = (DBHomeImpl)patchTarget.getHome();
        // Stays empty when the command is neither apply nor rollback; with analyze on, apply
        // becomes "apply [analyze]", while an empty operation becomes " [analyze]".
        String operation = "";
        if (getPatchSession().getCommand().isApply())
            operation = "apply";
        else if (getPatchSession().getCommand().isRollback())
            operation = "rollback";
        if (getPatchSession().isAnalyze())
            operation = operation + " [analyze]";

        DBHomeImpl homeImpl = (DBHomeImpl)patchTarget.getHome();
        String dbName = homeImpl.getTargetName();
        // Homes that are OGG or belong to a shard group or shard space are reported without a
        // role; only the remaining homes are reported as primary or standby.
        if (home.isOgg() || !StringUtil.isNullOrEmpty(home.getShardGroupName()) ||
                !StringUtil.isNullOrEmpty(home.getShardSpaceName())) {
            Reporting.report("Initializing " + operation +
                    " session on database " + dbName + " on host "
                    + patchTarget.getHost().getHost()
                    + " on home " + home.getLocation());
        } else {
            if (home.isPrimary()) {
                Reporting.report("Initializing " + operation+
                        " session on primary database " + dbName + " on host "
                        + patchTarget.getHost().getHost()
                        + " on home " + home.getLocation());
            } else {
                Reporting.report("Initializing " + operation +
                        " session on standby database " + dbName + " on host "
                        + patchTarget.getHost().getHost()
                        + " on home " + home.getLocation());
            }
        }

        // The branches above only report; the returned steps are the same for every home kind.
        return createOhSteps(patchTarget, false);
    }

    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
        // The superclass preparation runs first, so the parameters below are added to a container
        // it has already set up.
        super.prepareRemoteActionExecutionHost(handler, container);
        PatchPlanner planner = PatchPlanner.getInstance();
        SystemInstance sysInst = planner.getSystemInstance();
        // Only the first patch target of the container is used; an empty target collection makes
        // next() throw.
        PatchTarget target = (PatchTarget)container.getPatchTargets().iterator().next();
        DBHomeImpl homeImpl = (DBHomeImpl)target.getHome();
        String dbName = homeImpl.getTargetName();
        String dbType = homeImpl.getTargetType();
        // The type match ignores case, and a null type skips both the DBTYPE and topology
        // parameters.
        if (null != dbType && dbType.equalsIgnoreCase("sidb_only")) {
            container.addPatchActionParameter("DBTYPE", dbType);
            writeSysInstValueForSIDBToContainer(container, getDBTmpLocation(), dbName, sysInst);
        }
    }

    protected void writeSysInstValueForSIDBToContainer(PatchActionExecutorContainer container, String tmpLoc, String patchTargetName, SystemInstance sysInst) throws RemoteConnectionException, PatchActionException {
        RemoteContentTransferHandler contentTransferHandler = RemoteContentTransferHandler.getInstance();
        // A null system instance adds no topology parameter and raises no error.
        if (sysInst != null) {
            try {
                List<SIDatabase> siDatabases = sysInst.getTargetsOfType(SIDatabase.class);
                for (SIDatabase sidb : siDatabases) {
                    // Names are compared ignoring case, and every matching SIDatabase triggers
                    // another write of the same topology value.
                    if (sidb.getName().equalsIgnoreCase(patchTargetName))
                        writeSIDBInstanceFileToContainer(container, tmpLoc, contentTransferHandler, sidb);
                }
            } catch (OPatchAutoException e) {
                // The OPatchAutoException is kept as the cause, while a FileNotFoundException
                // below passes on only its message.
                throw new PatchActionException(e);
            } catch (FileNotFoundException e) {
                throw new PatchActionException(e.getMessage());
            }
        }
    }

    private void writeSIDBInstanceFileToContainer(PatchActionExecutorContainer container, String tmpLoc, RemoteContentTransferHandler contentTransferHandler, AbstractBaseTarget shard) throws RemoteConnectionException, OPatchAutoException, FileNotFoundException {
        // tmpLoc is joined without a separator, so it must already end with one; for example
        // "/tmp/p/" gives "/tmp/p/instance/".
        String remoteInstanceDir = tmpLoc + "instance" + File.separator;

        container.addPatchActionParameter("topology", remoteInstanceDir);
    }

    @Override
    protected ExecutionResult.CommandExecutionResult executeScript(PatchTarget patchTarget,
                                                   String executionStep,
                                                   boolean isCluster) throws OPatchAutoException {
        // The whole step string goes to bash -c, so bash parses it as one shell command line,
        // including quoting, pipes and separators.
        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(PatchActionUtil.getBashCmd());
        cmds.add("-c");
        cmds.add(executionStep);
        DBHomeImpl homeImpl = (DBHomeImpl)patchTarget.getHome();
        // The target type is lowercased for execution, and a null type is passed on as null.
        String dbtype = homeImpl.getTargetType() == null ? null : homeImpl.getTargetType().toLowerCase();
        ExecutionResult.CommandExecutionResult result = PatchActionUtil.execute(cmds, false, "", dbtype);
        return result;
    }

    public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException{
        // A null result skips summary work; so do an empty or null details list and a session
        // without patch tracking.
        if(patchActionResult != null) {
            _logger.info("IS RESUMED : " + getPatchSession().getCommand().isResumed());
            DBPatchingSummaryCreator summaryCreator = ((DBProductSupport) getPatchSession()
                    .getProductSupportManager()
                    .getProductSupport("db"))
                    .getDBPatchingSummaryCreator(getPatchSession().getCommand());
            StringBuilder summary = new StringBuilder();
            if (patchActionResult.getDetailsList() != null && !patchActionResult.getDetailsList().isEmpty() &&
                    getPatchSession().getPatchTracking() != null) {
                for (String tmp : patchActionResult.getDetailsList()) {
                    // On failure, lines already carrying "reason :" are kept verbatim and the rest
                    // go through processCommandFailure; continue keeps failed lines out of the
                    // success parser below.
                    if (patchActionResult.isFailure()) {
                        if (tmp.contains("reason :")) {
                            summary.append(tmp);
                        } else {
                            StringBuilder summaryOutput = processCommandFailure(patchTarget, tmp);
                            summary.append(summaryOutput);
                        }
                        continue;
                    }
                    // Only reached for a successful result, so every detail line is parsed as
                    // Oracle home command output.
                    StringBuilder summaryOutput = processOHCommandOutput(summaryCreator, patchTarget, tmp, false);
                    summary.append(summaryOutput);
                }

                // A resumed session stores the summary with 2 and never appends the no-session-id
                // note, even when the result failed.
                if (getPatchSession().getCommand().isResumed()) {
                    summaryCreator.storePatchingSummary(2, SummaryID.shard_patching, patchTarget, summary.toString());
                } else {
                    if (patchActionResult.isFailure()) {
                        // The localized note is appended after all detail lines, so it ends the
                        // stored summary for a non-resumed failure.
                        summary.append(getLocalizedString("PatchAction.command.failure.nosessionid"));
                        summaryCreator.storePatchingSummary(0, SummaryID.shard_patching, patchTarget, summary.toString());
                    } else {
                        summaryCreator.storePatchingSummary(0, SummaryID.shard_patching, patchTarget, summary.toString());
                    }
                }
            }
        }
    }
}
