/*
 * Builds, runs and summarizes a child opatchauto command for one sharded-database target.
 * isActionRequired gates the action on the SDB option. createSteps assembles the command line, and
 * executeSteps hands it to executeAndCollectOutput. executeScript runs the command through bash -c
 * between localized start and end reports. postExecute walks the result's detail strings and
 * builds success or failure summaries through a fresh SDBPatchActionHelper held in the inherited
 * helper field. It stores them under SummaryID.sdb_patching. Summary XML files are read from /tmp,
 * or first copied back from a remote home, and then deleted.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.helper.SDBPatchActionHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import java.io.File;
import java.util.ArrayList;

public class SDBPatchAction extends SDBCommonPatchAction
{
    public SDBPatchAction()
    {
        // Registers the action for the init goal of the lifecycle.
        super(InitPhase.Goal.init);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so any other option
     * value, including null, makes the action not required.
     */
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException
    {
        try{
            String option = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SDB.getValue()).getValue();
            return Boolean.parseBoolean(option);
        }catch(OPatchAutoException e){
            // Only the message of the OPatchAutoException is kept; its stack trace and cause are
            // not chained into the new exception.
            throw new PatchActionException("Exception : " + e.getMessage());
        }
    }

    @Override
    protected PatchActionResult executeSteps(String executionStep,PatchTarget patchTarget, boolean isCluster)
            throws OPatchAutoException{
        // Delegates to the inherited runner, which eventually calls executeScript with the string
        // built by createSteps.
        return executeAndCollectOutput(executionStep, patchTarget, isCluster, true);
    }

    @Override
    protected String createSteps(PatchTarget patchTarget) throws OPatchAutoException{

        String cmd = "";
        // On resume the command is rebuilt only when the tracked status of this action, target and
        // current goal was failure. It is then "<home>/<script> resume -parentid <sessionId>" and
        // returns early, with none of the shard or topology arguments below.
        if(getPatchSession().getCommand().isResumed()){
            //In Resume, check the previous failure execution. Prepare and attach the resume command if the
            //Previous execution was failure, else no need to set the resume command.
            PatchActionStatus status = getPatchSession().getPatchTracking().getPreviousActionExecutionStatus(this,patchTarget,getCurrentGoal());
            if (status.equals(PatchActionStatus.failure)) {
                cmd = patchTarget.getHome().getLocation() + File.separator + DBCommonPatchingConstants.OPATCHAUTO_SCRIPT + " " + OPatchAutoCommand.resume + " -parentid " +
                getPatchSession().getPatchTracking().getSessionId();
                _logger.finer("WARNING: This resume command must not be executed manually in the command line : " + cmd);
                return cmd;
            }
        }

        // Stays empty when the command is neither apply nor rollback, so getInitialCommand
        // receives "" in that case.
        String operation = "";
        if(getPatchSession().getCommand().isApply()){
            operation = "apply";
        }
        else if(getPatchSession().getCommand().isRollback()){
            operation = "rollback";
        }

        cmd = getInitialCommand(patchTarget,operation);

        /*
                 * Reading the parent session from parentSDBSessionInfoFile.txt
                 */
        helper = new SDBPatchActionHelper();
        // Links the child session to the parent by appending the id read from
        // parentSDBSessionInfoFile.txt through the helper.
        cmd = cmd + " -parentid " + helper.readParentSessionId("parentSDBSessionInfoFile.txt");

        /**
         *  Appending Dgset to PCA command
         */
        DBHomeImpl homeImpl = (DBHomeImpl) patchTarget.getHome();

        // The target name is the database name passed to the data-guard argument in the non-OGG
        // branch below.
        String dbName = homeImpl.getTargetName();

        // Each getArg call returns the command-line key of an option, not a value; the values come
        // from the home below.
        String dgKey= getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.DG.getValue()).getArg();
        String databaseKey= getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.DATABASE_KEY.getValue()).getArg();
        String shrdGrpKey= getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getArg();
        String shrdSpcKey= getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getArg();

        // OGG homes are addressed by shard space when the sharding type is "user-defined", in any
        // case, and by shard group otherwise. Other homes get "<dgKey> <databaseKey> <dbName>",
        // e.g. " <dgKey> <databaseKey> db1".
        if(homeImpl.isOgg()){
            if("user-defined".equalsIgnoreCase(homeImpl.getShardingType())){
                cmd = cmd + " " + shrdSpcKey + " " + homeImpl.getShardSpaceName();
            } else{
                cmd = cmd + " " + shrdGrpKey + " " + homeImpl.getShardGroupName();
            }
        } else {
            cmd = cmd + " " + dgKey + " " + databaseKey + " " + dbName;
        }

        // Adding the path to sdbtmp, inside this instance file will be present
        String topologyKey = getPatchSession().getProductSupportManager().getOptions().getOption("topology").getArg();
        // The home location and the instance constant are concatenated with no separator added, so
        // the constant must supply the path separators around it.
        String dbTmpLocation = patchTarget.getHome().getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE;
        // Produces " <topologyKey> <home><dbtmp-instance>opatch_sdb_config.xml ". The surrounding
        // spaces only add blanks, which bash word splitting drops.
        String topologyFile = " " + topologyKey + " " + dbTmpLocation + "opatch_sdb_config.xml ";

        cmd = cmd + " " + topologyFile + " " ;

        DBHomeImpl home = (DBHomeImpl) patchTarget.getHome();
        // When the home belongs to another user than the connected host user, the whole command is
        // rewrapped to run as the owner, using the credential wallet.
        if (!home.getOwner().equals(patchTarget.getHost().getUsername())) {
            //if oracle-homes running under different user
            File walletFile = getPatchSession().getCredentialManager().getWalletLocation();
            cmd = PatchActionUtil.runAsOwner(cmd, patchTarget, home.getOwner(),walletFile);
        }

        String sudoString = "sudo -S -u ";
        // If runAsOwner added a "sudo -S -u " prefix, only the text from that prefix onward is
        // logged; otherwise the full command is logged.
        if (cmd.contains(sudoString)) {
            _logger.finer("WARNING: This command must not be executed manually in the command line : " + cmd.substring(cmd.indexOf(sudoString)));
        } else {
            _logger.finer("WARNING: This command must not be executed manually in the command line : " + cmd);
        }
        return cmd;
    }

    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler remoteHandler,
            PatchActionExecutorContainer patchActionExecutorContainer)
            throws RemoteConnectionException, PatchActionException{

        // The superclass preparation runs first; then the topology parameter is added to the same
        // container.
        super.prepareRemoteActionExecutionHost(remoteHandler, patchActionExecutorContainer);
        writeInstanceFileToContainer(patchActionExecutorContainer,getDBTmpLocation());

    }

    protected void writeInstanceFileToContainer(PatchActionExecutorContainer patchActionExecutorContainer,
            String dbTmpLocation) throws PatchActionException{

        // The "instance" directory name is appended directly, so dbTmpLocation must already end
        // with a separator, e.g. "/u01/dbtmp/" gives "/u01/dbtmp/instance/".
        String remoteInstanceDir = dbTmpLocation + "instance" + File.separator;
        patchActionExecutorContainer.addPatchActionParameter("topology", remoteInstanceDir);
    }

    protected String getSystemInstanceFilePath(){
        // The patch id is the last path component of the patch location, e.g. "/stage/12345" gives
        // "12345", which becomes "$ORACLE_HOME/cfgtoollogs/opatchautodb/12345/".
        String patchId = new File(DBPatchingHelper.getPatchLocation(getPatchSession())).getName();
        return System.getProperty("ORACLE_HOME") + File.separator + "cfgtoollogs" + File.separator + "opatchautodb" + File.separator + patchId + File.separator;
    }

    @Override
    protected StringBuilder processCommandFailure(PatchTarget target,String outputMsg) {

        StringBuilder outputBuff = new StringBuilder();

        helper = new SDBPatchActionHelper();

        String type = target.getProductType().getType();
        // The superclass failure text always comes first, and the shard-specific log output
        // follows it.
        outputBuff.append(super.processCommandFailure(target, outputMsg));

        // CRS and SIHA shard product types get no extra log output; every other type gets the
        // helper's log listing for the failed output.
        if(type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue()) ||
           type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())){
            // do Nothing
        } else {
            outputBuff.append(helper.logOutput(target, outputMsg));
        }

        // The returned buffer always ends with a newline so the next appended block starts on its
        // own line.
        outputBuff.append("\n");
        return outputBuff;
    }

    protected StringBuilder processCommandOutput(DBPatchingSummaryCreator db_patchingSummaryCreator, PatchTarget patchTarget, String opatcautoOutput)
    throws OPatchAutoException{

        StringBuilder outputBuff = new StringBuilder();
        helper = new SDBPatchActionHelper();

        String perfomPatchingSubHeader = helper.getSummarySubHeader(patchTarget, true).toString();
        outputBuff.append(perfomPatchingSubHeader);

        String summaryFileName = "shardpatchingsummary";
        // Locally the summary is read straight from /tmp/shardpatchingsummary.xml. For a remote
        // target the helper copies it from the home's session-info directory and returns the local
        // path to read instead.
        String summaryFile = "/tmp/" + summaryFileName + ".xml";
        RemoteConnectionHandler remoteHandler = null;
        String remoteLocation = "";

        if (patchTarget.isRemote()) {
            HostImpl hostImpl = (HostImpl) patchTarget.getHome().getHost();
            remoteHandler = PatchActionUtil.getHandler(hostImpl);
            remoteLocation = patchTarget.getHome().getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + summaryFileName + ".xml";
            summaryFile = helper.copySummaryFileFromTmp(summaryFileName, remoteHandler, remoteLocation, hostImpl);
        }

        /*
         * SDB Patching Summary
         */
        String summary = helper.createSummary(db_patchingSummaryCreator, patchTarget, summaryFile,false,true).toString();
        outputBuff.append(summary);

        /*
         * DB Log Files
        */
        String logOutput = helper.logOutput(patchTarget,opatcautoOutput).toString();
        outputBuff.append(logOutput);

        // Deletion runs only after createSummary has read the file. It receives the remote handler
        // and location, which stay null and empty for local targets.
        helper.deleteCopiedSummaryFile(patchTarget, summaryFileName, remoteHandler, remoteLocation);
        return outputBuff;
    }

    @Override
    protected ExecutionResult.CommandExecutionResult executeScript(PatchTarget patchTarget, String executionStep, boolean isCluster)
            throws OPatchAutoException{

        // The assembled step is passed as a single argument after -c, so bash parses the whole
        // command string, including any sudo wrapper and its arguments.
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(PatchActionUtil.getBashCmd());
        cmds.add("-c");
        cmds.add(executionStep);

        DBHomeImpl homeImpl = (DBHomeImpl) patchTarget.getHome();

        // The lower-cased target type is passed to the executor together with the operation name.
        String dbtype = homeImpl.getTargetType().toLowerCase();

        String execStartTime = PatchActionUtil.getCurrentDate();
        // The start message depends on the target: cluster runs report the home location, OGG
        // homes report the shard space or group name, and other homes report the DR set number.
        if(isCluster){
            Reporting.report(getLocalizedString("PatchAction.initiate.start.grid.message", homeImpl.getLocation(), execStartTime));
        } else if(homeImpl.isOgg()){
                if(homeImpl.getShardingType().equalsIgnoreCase("user-defined")){
                    Reporting.report(getLocalizedString("PatchAction.initiate.start.shardspace.message",
                            homeImpl.getShardSpaceName(), execStartTime));
                } else {
                    Reporting.report(getLocalizedString("PatchAction.initiate.start.shardgroup.message",
                            homeImpl.getShardGroupName(), execStartTime));
                }
        } else {
            Reporting.report(getLocalizedString("PatchAction.initiate.start.message", homeImpl.getDrsetNumber(), execStartTime));
        }

        // Resolved the same way as in createSteps, so it stays empty when the command is neither
        // apply nor rollback.
        String operation = "";
        if(getPatchSession().getCommand().isApply()){
            operation = "apply";
        }
        else if(getPatchSession().getCommand().isRollback()){
            operation = "rollback";
        }
        ExecutionResult.CommandExecutionResult result = PatchActionUtil.execute(cmds, true, operation, dbtype);
        String execEndTime = PatchActionUtil.getCurrentDate();

        // The end report follows the same three-way choice as the start report, after the command
        // has returned.
        if(isCluster){
            Reporting.report(getLocalizedString("PatchAction.initiate.end.grid.message", homeImpl.getLocation(), execEndTime));
        } else if(homeImpl.isOgg()){
            if(homeImpl.getShardingType().equalsIgnoreCase("user-defined")){
                Reporting.report(getLocalizedString("PatchAction.initiate.start.shardspace.message",
                        homeImpl.getShardSpaceName(), execStartTime));
            } else {
                Reporting.report(getLocalizedString("PatchAction.initiate.end.shardgroup.message",
                        homeImpl.getShardGroupName(), execEndTime));
            }
        } else {
            Reporting.report(getLocalizedString("PatchAction.initiate.end.message", homeImpl.getDrsetNumber(), execEndTime));
        }
        // The raw execution result is returned unchanged; summaries are built later in postExecute
        // from the result details.
        return result;
    }

    protected StringBuilder processFailureOutput(DBPatchingSummaryCreator db_patchingSummaryCreator, PatchTarget patchTarget)
            throws OPatchAutoException{

        StringBuilder outputBuff = new StringBuilder();

        String type = patchTarget.getProductType().getType();

        String summaryFileName = "";
        // SIHA and CRS shard types read patchingsummary.xml; all other types read
        // shardpatchingsummary.xml, the same file the success path uses.
        if(type.equals(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue()) ||
           type.equals(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())){
            summaryFileName = "patchingsummary";
        } else {
            summaryFileName = "shardpatchingsummary";
        }
        populateFailureSummary(db_patchingSummaryCreator, patchTarget, outputBuff, summaryFileName);
        return outputBuff;
    }

    private void populateFailureSummary(DBPatchingSummaryCreator db_patchingSummaryCreator, PatchTarget patchTarget,
            StringBuilder buff, String summaryFileName) throws OPatchAutoException{

        helper = new SDBPatchActionHelper();

        // Same fetch, read and delete sequence as processCommandOutput, but with failure flags and
        // no sub-header or log section.
        String summaryFile = "/tmp/" + summaryFileName + ".xml";
        RemoteConnectionHandler remoteHandler = null;
        String remoteLocation = "";

        if (patchTarget.isRemote()) {
            HostImpl hostImpl = (HostImpl) patchTarget.getHome().getHost();
            remoteHandler = PatchActionUtil.getHandler(hostImpl);
            remoteLocation = patchTarget.getHome().getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + summaryFileName + ".xml";
            summaryFile = helper.copySummaryFileFromTmp(summaryFileName, remoteHandler, remoteLocation, hostImpl);
        }

        String summary = helper.createSummary(db_patchingSummaryCreator, patchTarget, summaryFile,true,false).toString();
        buff.append(summary);
        helper.deleteCopiedSummaryFile(patchTarget, summaryFileName, remoteHandler, remoteLocation);
    }

    public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException{
        helper = new SDBPatchActionHelper();
        // A null result, an empty or null details list, or missing patch tracking all leave
        // nothing stored.
        if (patchActionResult != null) {

            _logger.info("IS RESUMED : " + getPatchSession().getCommand().isResumed());
            DBProductSupport dbProductSupport = (DBProductSupport) getPatchSession().getProductSupportManager().getProductSupport("db");
            DBPatchingSummaryCreator db_patchingSummaryCreator = dbProductSupport
                    .getDBPatchingSummaryCreator(getPatchSession().getCommand());
            StringBuilder summary = new StringBuilder();
            if (patchActionResult.getDetailsList() != null
                    && !patchActionResult.getDetailsList().isEmpty()
                    && getPatchSession().getPatchTracking() != null) {
                // Each detail string adds its own block. On failure, processFailureOutput is
                // called again for every detail it reaches, so several details repeat the summary
                // file's content.
                for(String tmp : patchActionResult.getDetailsList()){
                    StringBuilder summaryOutput = new StringBuilder();
                    if(patchActionResult.isFailure()){
                        String type = patchTarget.getProductType().getType();
                        DBHomeImpl homeImpl = (DBHomeImpl) patchTarget.getHome();
                        // A sub-header is added only when the detail does not already carry the
                        // localized "summary for" text, which avoids a duplicate header.
                        if(!tmp.contains(getLocalizedString("PatchAction.patch.summaryfor.message"))){
                            String perfomPatchingSubHeader = helper.getSummarySubHeader(patchTarget, true).toString();
                            summary.append(perfomPatchingSubHeader);
                        }

                        if(type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue()) ||
                                type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())){
                            //If the failure strings contains "reason:" then don't prepare the summary again and append the failure string as it is.
                            if(!tmp.contains("reason :"))
                            {
                                summaryOutput = processFailureOutput(db_patchingSummaryCreator, patchTarget);
                                summary.append(summaryOutput);
                                summary.append(tmp);
                            }
                            else
                            {
                                summary.append(tmp);
                            }
                        } else {
                            summaryOutput = processFailureOutput(db_patchingSummaryCreator, patchTarget);
                            summary.append(summaryOutput);
                            // For other shard types the detail text is dropped once the built
                            // failure summary already names the target database.
                            if(summaryOutput != null &&
                                    (summaryOutput == null || summaryOutput.toString().contains(homeImpl.getTargetName()))){
                                continue;
                            }
                            summary.append(tmp);
                        }
                    }else {
                        if(patchTarget.getProductType().getType().equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue()) ||
                                patchTarget.getProductType().getType().equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())){
                            // CRS and SIHA shard types use the inherited Oracle-home output
                            // formatter; the others use processCommandOutput from this class.
                            summaryOutput = processOHCommandOutput(db_patchingSummaryCreator, patchTarget, tmp,true);
                        } else {
                            summaryOutput = processCommandOutput(db_patchingSummaryCreator, patchTarget, tmp);
                        }
                        summary.append(summaryOutput);
                    }
                }

                // Resumed sessions store the summary with the first argument 2, and fresh runs
                // with 0, for both success and failure.
                if (getPatchSession().getCommand().isResumed()) {
                    db_patchingSummaryCreator.storePatchingSummary(
                            2,
                            SummaryID.sdb_patching, patchTarget, summary.toString());
                } else {
                    if (patchActionResult.isFailure()){
                        // The localized no-session-id notice is appended at most once to a failed,
                        // non-resumed summary.
                        if (!(summary.toString().contains(getLocalizedString("PatchAction.command.failure.nosessionid")))){
                            summary.append(getLocalizedString("PatchAction.command.failure.nosessionid"));
                        }
                        db_patchingSummaryCreator.storePatchingSummary(
                                0, SummaryID.sdb_patching,
                                patchTarget, summary.toString());
                    } else {
                        db_patchingSummaryCreator.storePatchingSummary(
                                0, SummaryID.sdb_patching,
                                patchTarget, summary.toString());
                    }
                }


            }
        }
    }
}
