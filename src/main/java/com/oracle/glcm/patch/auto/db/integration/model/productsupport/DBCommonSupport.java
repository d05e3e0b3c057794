package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.db.framework.sdk.readme.ReadmeFactory;
import com.oracle.glcm.patch.auto.db.integration.model.plan.DBPatchPlanIncrementSetCreatorImpl.DBPatchPlanIncrementType;
import com.oracle.glcm.patch.auto.db.integration.model.plan.PatchingProcessInitializer;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.TopologyBuilder;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.DBVersionInfo;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.utils.PatchPathReader;
import com.oracle.glcm.patch.auto.db.utils.SessionStoreHandler;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.product.CommonProductSupport;
import com.oracle.glcm.patch.auto.session.PatchInfo;
import com.oracle.glcm.patch.auto.session.PatchSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Support shared by the DB product supports (DBBaseProductSupport for
 * CRS/RAC/SIHA/SIDB and SDBProductSupport for sharded databases). It is also
 * the placeholder DBProductSupport holds until initialize picks one of them.
 */
public class DBCommonSupport extends CommonProductSupport {

    private static final Logger _log = Logger.getLogger(DBCommonSupport.class.getName());

    protected static final List<String> UNSUPPORTED_OPTIONS = new ArrayList<String>();
    protected static final List<String> UNVISIBLE_OPTIONS = new ArrayList<String>();

    protected TopologyBuilder _topologyBuilder;

    protected DBPatchingSummaryCreator _summaryCreator;

    protected Map<String, String> libPathMap = new HashMap<String, String>();

    @Override
    public String getId() {
        return DBProductSupport.DB_PRODUCT;
    }

    public String getProductDisplayName() {
        return DBProductSupport.DB_PRODUCT;
    }

    public Set<String> getResourceBundles() {
        return DBPatchingHelper.getDBResourceBundles();
    }

    public Map<String, String> getPluginVersions() {
        return new DBVersionInfo().getPluginVersions(Arrays.asList(DBVersionInfo.VersionKey.OPATCHAUTODB));
    }

    @Override
    public PatchPlanIncrementType getPatchPlanIncrementType(String incrementType) {
        if (DBPatchPlanIncrementType.host_nonrolling.name().equals(incrementType)) {
            return DBPatchPlanIncrementType.host_nonrolling;
        }
        return super.getPatchPlanIncrementType(incrementType);
    }

    public Map<String, String> getLibPathMap() {
        return libPathMap;
    }

    /**
     * Sets up the patch data of the session: the patch (by location or by
     * patch ID) read into the PatchPlanner, and the base properties of the
     * plan. An action run by the core on a node executes the steps generated
     * by the local session, so it needs none.
     */
    @Override
    protected void initializePatchData(OPatchAutoOptions options) throws OPatchAutoException {
        super.initializePatchData(options);
        if (command.isAction()) {
            return;
        }
        final String patchLocation = options.getOption("patch.location").getValue();
        final String patchBaseDirectory = options.getOption("patch.base.directory").getValue();
        final String patchId = options.getOption("id").getValue();
        PatchInfo patchInfo = new PatchInfo() {
            public String getPatchId() {
                return patchId;
            }

            public String getPatchLocation() {
                return patchLocation;
            }

            public String getPatchBaseDirectory() {
                return patchBaseDirectory;
            }
        };
        boolean isNonRolling = Boolean.parseBoolean(
                options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).getValue());

        // a resumed session works on the patch as the apply or rollback it resumes (its session tells which)
        OPatchAutoCommand operation = command;
        if (command.isResumed()) {
            PatchSession session = (PatchSession) ObjectStoreManager.getObjectStore("opatchauto").retrieveObject("patch.session");
            operation = session.isRollback() ? OPatchAutoCommand.rollback : OPatchAutoCommand.apply;
        }
        PatchingProcessInitializer initializer = new PatchingProcessInitializer();
        initializer.processInit(patchInfo, operation, isNonRolling, options);
        initializer.setCommonProperty(options, System.getProperty("ORACLE_HOME"));
    }

    /**
     * The summary creator of the session; when none was made yet (an action
     * run by the core on a node), it is made for the session whose ID the
     * local session sent to this home.
     */
    public DBPatchingSummaryCreator getDBPatchingSummaryCreator(OPatchAutoCommand command) {
        if (null == _summaryCreator) {
            _summaryCreator = new DBPatchingSummaryCreator();
            _summaryCreator.initializePatchingSummary(command, readSessionID());
        }
        return _summaryCreator;
    }

    /**
     * Ends the session: the generated steps (ApplyInstructions.txt / RollbackInstructions.txt and the command
     * script) that ReadmeFactory wrote in a -generatesteps session are closed, so they are complete on disk.
     */
    @Override
    public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
        super.closeSession(command, isSuccessful);
        try {
            ReadmeFactory.getInstance().close();
        } catch (Exception e) {
            _log.log(Level.WARNING, "Unable to close the generated steps files", e);
        }
    }

    protected PatchActionExecutorContainer deserializePath(String containerFile) throws OPatchAutoException {
        return PatchPathReader.deserializePath(containerFile);
    }

    /**
     * Stores the pointer of the opatchauto session (its ID) in
     * OPatch/auto/dbsessioninfo/localSessionInfoFile_<host>.txt of the
     * opatchauto home, and, for a session started by a parent session
     * (-parentid), records the parent to local session mapping.
     */
    protected void storeSessionFile(String sessionID, OPatchAutoOptions options) throws OPatchAutoException {
        String localFilePath = OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO
                + "localSessionInfoFile_" + getShortHostName() + ".txt";
        // owned like SessionStoreHandler writes it: by the owner of the opatchauto home
        String owner = OUIDriver.checkFileOwner(new File(OPatchAutoHelper.getOPatchAutoHome()));
        try {
            if (!DBPatchingUtil.writeContentToFile(localFilePath, owner, null, sessionID, false, false)) {
                _log.severe("Failed to save current session information in " + localFilePath);
                throw new OPatchAutoException(Integer.toString(72052));
            }
        } catch (IOException e) {
            _log.severe("Failed to save session information due to " + e.getMessage());
            throw new OPatchAutoException(Integer.toString(72052));
        }

        String parentId = options.getOption(DBProductParameterConstants.PARENTID.getValue()).getValue();
        if (!StringUtil.isNullOrEmpty(parentId, true)) {
            boolean isDGOGG = Boolean.parseBoolean(options.getOption(DBProductParameterConstants.DG.getValue()).getValue())
                    || !StringUtil.isNullOrEmpty(options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue())
                    || !StringUtil.isNullOrEmpty(options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue());
            new SessionStoreHandler().addSessionStore(parentId.trim(), sessionID, isDGOGG);
        }
    }

    /*
     * The session ID sent to this home by the local session (sessioninfo.txt),
     * else the one this host stored (localSessionInfoFile_<host>.txt), else
     * none.
     */
    private String readSessionID() {
        try {
            String sessionInfoDir = OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO;
            File sessionFile = new File(sessionInfoDir + "sessioninfo.txt");
            if (!sessionFile.isFile()) {
                sessionFile = new File(sessionInfoDir + "localSessionInfoFile_" + getShortHostName() + ".txt");
            }
            if (sessionFile.isFile()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(sessionFile))) {
                    String sessionID = reader.readLine();
                    return sessionID == null ? null : sessionID.trim();
                }
            }
        } catch (OPatchAutoException | IOException e) {
            _log.log(Level.FINE, "Session ID not readable: " + e.getMessage());
        }
        return null;
    }

    private static String getShortHostName() {
        String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
        if (currentHostName != null && currentHostName.indexOf(".") != -1) {
            currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
        }
        return currentHostName;
    }
}
