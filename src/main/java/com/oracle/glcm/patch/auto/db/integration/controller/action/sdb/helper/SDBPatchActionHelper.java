package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.helper;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.credential.ValueHolder;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.Summary;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryTarget;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryTargetList;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Utility class for SDB patch actions: action output, summary creation
 * and setup of the remote action execution environment.
 *
 */

public class SDBPatchActionHelper {

    protected final Logger _logger = Logger.getLogger(this.getClass().getName());

    /**
     * Helps construct a target summary.
     *
     * @param target         The target host to find the result for.
     * @param outputMsg      The output of the the action.
     * @return StringBuilder The Summary of the action.
     */
    public StringBuilder logOutput(PatchTarget target, String outputMsg) {
        StringBuilder outputBuff = new StringBuilder();
        //get the log file created on the remote host after the action execution
        String logFile = getLogFileFrmConsole(outputMsg);
        String fileMsg = "";
        if (logFile != null) {
            DBHomeImpl home = (DBHomeImpl) target.getHome();
            // Data Guard is checked first, so a DG home is reported as such even if it also has a
            // shard group or shard space. A home with none of the three gives only a newline.
            if (home.isDg()) {
                fileMsg = "\n\n"
                        + getLocalizedString("PatchAction.dg.log.summary.host",
                        target.getHost().getHost(), logFile);
            } else if (!StringUtil.isNullOrEmpty(home.getShardGroupName())) {
                fileMsg = "\n\n"
                        + getLocalizedString("PatchAction.shardgroup.log.summary.host",
                        target.getHost().getHost(), logFile);
            } else if (!StringUtil.isNullOrEmpty(home.getShardSpaceName())) {
                fileMsg = "\n\n"
                        + getLocalizedString("PatchAction.shardspace.log.summary.host",
                        target.getHost().getHost(), logFile);
            }
        }
        outputBuff.append(fileMsg);
        outputBuff.append("\n");
        return outputBuff;
    }

    /**
     * Helps to get the log file path from the output message
     */
    public String getLogFileFrmConsole(String outputMsg) {
        // Adding this to the index of the marker gives where the path is taken to begin. The path
        // is then cut right after ".log", whose length is this constant. For example, if the
        // marker starts at index 10, the path begins at 29; if ".log" sits at index 40 of the
        // rest, chars 0 to 44 are kept, including ".log".
        final int logLength = 4;
        final int logOutputLength = 19;
        String logFile = null;
        if (outputMsg != null && outputMsg.indexOf(getLocalizedString("PatchAction.sessionlog" +
                ".summary")) != -1) {
            // This offset counts from the first occurrence of the marker, not the last, so only
            // the first session log named in the output is returned.
            int sessionIndex = logOutputLength + outputMsg.indexOf(getLocalizedString
                    ("PatchAction.sessionlog" +
                            ".summary"));
            String modOutput = outputMsg.substring(sessionIndex);
            logFile = modOutput.substring(0, logLength + modOutput.indexOf(".log"));
        }
        return logFile;
    }

    /**
     * Helper method to get localized string.
     *
     * @param name             String.
     * @param messageFormatting the parameters.
     * @return                String.
     */
    private String getLocalizedString(final String name, Object... messageFormatting) {
        return OPatchAutoHelper.getLocalizedString(name, messageFormatting);
    }


    /**
     * Helps construct a target summary.
     *
     * @param target         The target host to find the result for.
     * @param host           The host name.
     * @return StringBuilder The Summary of the action.
     */
    public StringBuilder createTargetSummary(PatchTarget target, String host) {
        StringBuilder outputBuff = new StringBuilder();
        DBHomeImpl homeImpl = (DBHomeImpl) target.getHome();
        String type = target.getProductType().getType();
        outputBuff.append("\n");
        // The SDB variants of CRS and SIHA are shown under the plain CRS and SIHA names. Plain and
        // OGG databases show just "database", and any other type is shown as "<type> database".
        if (type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())) {
            outputBuff.append("\n" + DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        } else if (type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())) {
            outputBuff.append("\n" + DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        } else if (type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_DATABASE.getValue()) ||
                type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_OGG_DATABASE.getValue())) {
            outputBuff.append("\ndatabase");
        } else {
            outputBuff.append("\n" + type + " database");
        }

        outputBuff.append(" name : " + homeImpl.getTargetName());
        // The host line is left out when host is null; the home line is always written.
        if (host != null) {
            outputBuff.append("\nhost : " + host);
        }
        outputBuff.append("\nhome : " + homeImpl.getLocation());
        return outputBuff;

    }

    /**
     * Function to get the remote summary to the local location.
     * @throws OPatchAutoException if the local file cannot be created.
     * @return the local summary file path.
     */
    public String copySummaryFileFromTmp(String summaryFileName,
                                         RemoteConnectionHandler handler,
                                         String remoteLoc, HostImpl host) throws
            OPatchAutoException {
        String localXmlPath = OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants
                .OPATCH_AUTO_DBTMP_INSTANCE;
        // The host name in the file name keeps copies fetched from different hosts from
        // overwriting each other.
        String localXmlFile = localXmlPath + summaryFileName + "_" + host.getHost() + ".xml";
        _logger.fine("remoteLoc : " + remoteLoc);
        _logger.fine("localXmlFile : " + localXmlFile);

        try {
            // The new directory and file take the owner of the DB script in the OPatchAuto home,
            // so that they match that script's owner.
            String owner = OUIDriver.checkFileOwner(new File(OPatchAutoHelper.getOPatchAutoHome(),
                    DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
            boolean ok = DBPatchingUtil.mkdirs(localXmlPath, owner, null);
            if (!ok) {
                throw new OPatchAutoException("Unable to create the dir : " + localXmlPath);
            }
            // The local file is created before the fetch. If the fetch below fails, it is only
            // logged, so the returned path can point to an empty or stale file.
            DBPatchingUtil.createNewFile(localXmlFile, owner, null);
        } catch (OPatchAutoException e) {
            _logger.throwing("Detailed Exception while trying to get the localhome : ",
                    e.getMessage(), e);
            throw new OPatchAutoException("Exception while trying to get the localhome : " + e
                    .getMessage());
        }
        try {
            handler.get(remoteLoc, new File(localXmlFile));
        } catch (RemoteConnectionException e) {
            _logger.throwing("Detailed Exception while getting remote xml path : ", e.getMessage(),
                    e);
        }
        // Removal of this copy is left to JVM exit; deleteCopiedSummaryFile removes only the
        // remote original or the session-info file.
        String summaryFile = localXmlFile;
        //clean the temporary file after the session is over.
        (new File(localXmlFile)).deleteOnExit();
        return summaryFile;
    }

    /**
     * Delete the copied summary file.
     * @throws OPatchAutoException
     */
    public void deleteCopiedSummaryFile(PatchTarget target, String summaryFileName,
                                        RemoteConnectionHandler handler, String remoteLoc)
            throws OPatchAutoException {
        if (target.isRemote()) {
            _logger.info("Deleting remote summary file : " + remoteLoc + " on host " + target
                    .getHost().getHost());
            String command = "rm -rf " + remoteLoc;
            try {
                // The remote file is removed only if it exists, and connection failures are logged
                // rather than thrown, so cleanup never stops the caller.
                if (handler.exists(remoteLoc)) {
                    handler.exec(command);
                }
            } catch (RemoteConnectionException e) {
                _logger.throwing("Detailed Exception while deleting remote xml path : ", e
                        .getMessage(), e);
            }

        } else {
            String localXmlFile = OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants
                    .OPATCH_AUTO_DBSESSIONINFO + summaryFileName + ".xml";
            _logger.info("Deleting local summary file : " + localXmlFile + " on host " + target
                    .getHost().getHost());
            // Locally the file under the session-info directory of the OPatchAuto home is removed;
            // the result of delete is ignored.
            if (new File(localXmlFile).exists()) {
                new File(localXmlFile).delete();
            }
        }
    }



    /**
     * To create summary for database targets
     *
     * @param summaryCreator the summary creator form the driver.
     * @return StringBuilder
     */
    public StringBuilder createSummary(DBPatchingSummaryCreator summaryCreator,
                                       PatchTarget target, String summaryFile, boolean
                                               isFailure, boolean isSdbPass) {
        StringBuilder buff = new StringBuilder();
        try {
            Set<SummaryID> summaryIDSet = summaryCreator.getSummaryIDList(summaryFile);
            if (summaryIDSet != null) {
                for (SummaryID id : summaryIDSet) {
                    SummaryTargetList targetList = summaryCreator.getSummary(summaryFile, id);
                    if (targetList != null) {
                        for (Map.Entry<SummaryTarget, Summary> summaryEntry : targetList
                                .getSummaryList().entrySet()) {
                            // In the SDB pass or on failure, the stored details are printed as
                            // they are. Otherwise each entry gets a header built from this
                            // target's home but the entry's own host.
                            if (isSdbPass || isFailure) {
                                buff.append("\n" + summaryEntry.getValue().getSummaryDetails());
                            } else {
                                buff.append(createTargetSummary(target,
                                        summaryEntry.getKey().getHost()));
                                buff.append("\nstatus : " + summaryEntry.getValue()
                                        .getSummaryDetails());
                            }

                        }
                    }
                }
            }

            //Also get the general summary completed task.
            Set<SummaryID> genSummaryIDSet = summaryCreator.getGeneralSummaryIDList(summaryFile);
            if (genSummaryIDSet != null) {
                for (SummaryID id : genSummaryIDSet) {
                    List<String> genSummaryLst = summaryCreator.getGeneralSummary(summaryFile, id);
                    if (genSummaryLst != null) {
                        buff.append("\n\n");
                        for (String summary : genSummaryLst) {
                            buff.append(summary);
                        }
                    }
                }
            }
        } catch (Exception e) {
            _logger.throwing("Detailed Exception while reading summary : ", e.getMessage(), e);
        }

        return buff;
    }

    /**
     * To get the sub header for each patch summary being displayed.
     * @param target target for summary generation.
     * @param issdb whether the sub header is to be generated.
     * @return StringBuilder summary sub header.
     */
    public StringBuilder getSummarySubHeader(PatchTarget target, boolean issdb) {
        StringBuilder buff = new StringBuilder();
        DBHomeImpl homeImpl = (DBHomeImpl) target.getHome();
        String type = target.getProductType().getType();
        // When issdb is false, an empty buffer is returned and no header is shown.
        if (issdb) {
            if (type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue()) ||
                    type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())) {
                buff.append(getLocalizedString("PatchAction.patch.summary.message",
                        homeImpl.getTargetName()));
            } else if (homeImpl.isOgg()){
                // For OGG homes the sharding type must not be null. "user-defined" sharding is
                // summarized by shard space, any other type by shard group.
                if (homeImpl.getShardingType().equalsIgnoreCase("user-defined")) {
                    buff.append(getLocalizedString("PatchAction.patch.summary.shardspace.message",
                            homeImpl.getShardSpaceName()));
                } else {
                    buff.append(getLocalizedString("PatchAction.patch.summary.shardgroup.message",
                            homeImpl.getShardGroupName()));
                }
            } else {
                buff.append(getLocalizedString("PatchAction.patch.summary.drset.message",
                        homeImpl.getDrsetNumber()));
            }
            buff.append("\n------------------------------------------------------");
        }
        return buff;

    }

    /**
     * Check if patch has to be picked from patch base.
     *
     * @param patchBaseDir patch base directory
     * @return boolean
     */
    public boolean isPatchBaseDir(String patchBaseDir) {
        boolean isPatchbaseDir = false;
        // True for any non-empty string; the directory is not checked for existence.
        if (!StringUtil.isNullOrEmpty(patchBaseDir)) {
            isPatchbaseDir = true;
        }
        return isPatchbaseDir;
    }

    /**
     * To read the parent session id.
     * @param fileName the file name where it is to be stored.
     * @return String the parent id.
     */
    public String readParentSessionId(String fileName) throws OPatchAutoException {
        try {
        BufferedReader inputFile = new BufferedReader(new
                FileReader(OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants
                .OPATCH_AUTO_DBSESSIONINFO + fileName));
        // Only the first line is read. An empty file makes readLine return null, and the resulting
        // exception is reported as an OPatchAutoException.
        String parentId = inputFile.readLine().toString();
        inputFile.close();
        return parentId;
            } catch (Exception ex) {
            _logger.throwing("Detailed Execption while reading parent session id file : ", ex
                    .getMessage(), ex);
            throw new OPatchAutoException("Exception in reading parent session id file : \n" + ex
                    .getMessage());
        }
    }

    /**
     * To populate the summary at the parent from the summary files write by
     * any remote node.
     *
     * @param summaryCreator the summary creator
     * @param target         the db target on which the summary needs to be searched.
     * @param outputBuff     the output buffer to be appended to.
     */
    public void populateSummary(DBPatchingSummaryCreator summaryCreator, PatchTarget target,
                                StringBuilder outputBuff, String summaryFileName)
            throws OPatchAutoException {
        // Local targets read the summary straight from /tmp; remote targets replace this with a
        // fetched copy of the file under the home's session-info directory.
        String summaryFile = "/tmp/" + summaryFileName + ".xml";
        RemoteConnectionHandler handler = null;
        String remoteLoc = "";
        if (target.isRemote()) {
            HostImpl host = (HostImpl) target.getHome().getHost();
            handler = PatchActionUtil.getHandler(host);
            remoteLoc = target.getHome().getLocation() + DBCommonPatchingConstants
                    .OPATCH_AUTO_DBSESSIONINFO + summaryFileName + ".xml";
            //get the remote summary to the local location.
            summaryFile = copySummaryFileFromTmp(summaryFileName, handler, remoteLoc, host);
        }
        outputBuff.append(createSummary(summaryCreator, target, summaryFile, false, false));
        // Deletion must follow createSummary, which reads the file that this removes.
        deleteCopiedSummaryFile(target, summaryFileName, handler, remoteLoc);
    }

    /**
     * Helps construct a target summary.
     *
     * @param target         The target host to find the result for.
     * @param errorOutput    The error output of the the action.
     * @param patchSession   The patch session for deatiled information.
     * @return StringBuilder The Summary of the action.
     */
    public StringBuilder makeFailureOutput(PatchTarget target, String errorOutput,
                                           PatchSession patchSession) {
        StringBuilder outputBuff1 = new StringBuilder();
        outputBuff1.append(createTargetSummary(target, target.getHost().getHost()));
        // Analyze takes precedence over rollback; anything else is reported as an apply failure.
        if (patchSession.isAnalyze()) {
            outputBuff1.append("\nstatus : " + getLocalizedString("PatchAction.log.failure" +
                    ".analyze.summary"));
        } else if (patchSession.isRollback()) {
            outputBuff1.append("\nstatus : " + getLocalizedString("PatchAction.log.failure" +
                    ".rollback.summary"));
        } else {
            outputBuff1.append("\nstatus : " + getLocalizedString("PatchAction.log.failure" +
                    ".apply.summary"));
        }
        // errorOutput must not be null.
        outputBuff1.append("\nreason : " + errorOutput.trim());
        outputBuff1.append("\n");
        return outputBuff1;
    }

    /**
     * Checks whether the output reports a failed datapatch step.
     *
     * @param outputMsg the output of the action.
     * @return true if the command error message is present or the last failed
     *         step (quoted in the output) is a datapatch step.
     */
    public boolean checkDataPatchFailure(String outputMsg) {
        // The output must mention "datapatch" somewhere before either check runs. With the command
        // error message present anywhere, that mention alone is enough.
        if (outputMsg != null && outputMsg.indexOf("datapatch") != -1) {
            if (outputMsg != null && outputMsg.indexOf(getLocalizedString
                    ("PatchAction.command.error.message")) != -1) {
                return true;
            }
            if (outputMsg != null && outputMsg.indexOf(getLocalizedString
                    ("PatchAction.step.failed.message")) != -1) {
                // Only the last failed-step message counts, and only the first single-quoted text
                // after it. For example, "<step failed message> 'run datapatch'" yields "run
                // datapatch", which contains "datapatch", so true. An unclosed quote yields false.
                int failureIndx = outputMsg.lastIndexOf(getLocalizedString
                        ("PatchAction.step.failed.message"));
                outputMsg = outputMsg.substring(failureIndx);
                if (outputMsg != null && outputMsg.indexOf("'") != -1) {
                    int quoteIndex = outputMsg.indexOf("'");
                    outputMsg = outputMsg.substring(quoteIndex + 1);
                    if (outputMsg != null && outputMsg.indexOf("'") != -1) {
                        outputMsg = outputMsg.substring(0, outputMsg.indexOf("'"));
                        if (outputMsg != null && outputMsg.indexOf("datapatch") != -1) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;

    }

    /**
     * Fetch the container specific parameters into the patch
     * session for remote execution
     * @param patchSession Patch session for modification.
     * @param container parameter container
     * @throws PatchActionException exception while reading from container.
     */

    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
                                                      PatchActionExecutorContainer container)
            throws PatchActionException {
        String patchId = null;
        if (patchSession.isRollback()) {
            patchId = (String) container.getPatchActionParameterValue("id");
        }
        try {
            // A non-blank id is read only for rollback, and it makes the patch location and base
            // directory parameters unused. Every other case takes the zip/location path.
            if (!StringUtil.isNullOrEmpty(patchId, true)) {
                patchSession.setPatchInfo(null, null, patchId);
            } else {
                String zipLocation = (String) container.getPatchActionParameterValue
                        (DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue());
                // This is a JVM-wide system property, so it persists after this call. A missing
                // zip location parameter makes setProperty throw NullPointerException, which this
                // catch does not handle.
                System.setProperty(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue(),
                        zipLocation);
                patchSession.setPatchInfo((String) container
                        .getPatchActionParameterValue("patch.location"), (String) container
                        .getPatchActionParameterValue("patch.base.directory"), null);
            }
        } catch (OPatchAutoException e) {
            throw new PatchActionException(e);
        }
        // The wallet and OCMRF settings are applied on both branches, including rollback by id.
        readWalletFromContainer(patchSession, container);
        readOCMRFInfo(patchSession, container);
    }

    /**
     * To read OCMRF file location and set it in the patch planner environment properties
     * @param patchSession Patch session for modification.
     * @param container parameter container
     * @throws PatchActionException exception while reading from container.
     */

    private void readOCMRFInfo(MutablePatchSession patchSession,
                               PatchActionExecutorContainer container)
            throws PatchActionException {
        String ocmrfFile = (String) container.getPatchActionParameterValue(DBProductParameterConstants.OCMRF_KEY.getValue());
        if (!StringUtil.isNullOrEmpty(ocmrfFile, true)) {
            Properties properties = PatchPlanner.getInstance().getOPlanEnv().getProperties();
            // The properties are created when absent and set back explicitly, so a newly made
            // object is stored. Existing entries are kept and only OCMFilePath is replaced.
            if(properties == null){
                properties = new Properties();
            }
            properties.put("OCMFilePath",ocmrfFile);
            PatchPlanner.getInstance().getOPlanEnv().setProperties(properties);
        }
    }
    /**
     * Reads the wallet supplied to patch action and sets the credential manager on the session.
     * @param patchSession Patch session for modification.
     * @param container parameter container
     * @throws PatchActionException exception while reading from container.
     */
    private void readWalletFromContainer(MutablePatchSession patchSession,
                                         PatchActionExecutorContainer container)
            throws PatchActionException {
        CredentialManager credentialManager = new CredentialManager();
        String wallet = (String) container.getPatchActionParameterValue("wallet");
        if (!StringUtil.isNullOrEmpty(wallet, true)) {
            try {
                ValueHolder valueHolder = (ValueHolder) container.getPatchActionParameterValue
                        ("value" +
                                ".holder");
                // The value holder is optional; without it the wallet is opened with a null value.
                credentialManager.setWallet(new File(wallet), (valueHolder != null ? valueHolder
                        .getValue() : null));
            } catch (OPatchAutoException e) {
                throw new PatchActionException("Unable to configure wallet in credential manager.",
                        e);
            }

        }
        // The manager is set even when no wallet is supplied, so the session always ends up with a
        // credential manager, empty in that case.
        patchSession.setCredentialManager(credentialManager);
    }
}
