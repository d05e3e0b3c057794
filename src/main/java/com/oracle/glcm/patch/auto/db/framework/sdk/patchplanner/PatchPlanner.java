/*
 * Holds one process-wide planner that builds and caches the objects a patch plan needs: an
 * integration factory, a product driver, the system instance that driver constructs, the config
 * graph derived from that instance, and clone-home and local-host data. Most getters create their
 * object on first call through the integration factory, which is either set directly or loaded by
 * class name from the IntgFactoryClass environment property, so one of those must be in place
 * before the lazy getters run. Setting a new system instance drops the cached config graph so the
 * graph is rebuilt from it. The inner logger class sets the root console handler to the configured
 * level and attaches one shared file handler to three named loggers.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.intg.PatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.db.product.DBPatchVersionSelection;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;

import dbmodel.SystemInstance;
import dbmodel.common.Host;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;

/**
 * Initializes and provides access to various PatchPlan Infrastructure
 * objects as well as holds object cache needed to execute commands.
 *
 */
public class PatchPlanner {
    Logger logger = Logger.getLogger(PatchPlanner.class.getName());
    boolean runningStandalone = true;
    /**
     * Console level the first root handler had before setupLogs overrode it; null means there is
     * nothing to restore.
     */
    private Level intgConsoleLogLevel = null;

    /**
     * Cleared by cleanup, so the next getInstance builds a fresh planner with a new environment.
     */
    private static PatchPlanner oplan;
    private String primaryPatchVersion;

    private PatchPlanLogger logs = new PatchPlanLogger();
    /**
     * Becomes true once setupLogs finishes; later calls then only adjust the console level and
     * skip the file handler setup.
     */
    private boolean logsSetup = false;
    private PatchPlanEnv env = new PatchPlanEnv();
    /**
     * Stays null until setupLogs attaches the file handlers.
     */
    private LogInfo logInfo = null;

    /**
     * Either injected through setProductDriver or chosen on the first getProductDriver call.
     */
    private ProductDriver productDriver;

    private CommandFactory cmdFactory = new CommandFactory();

    MakeCloneHome cloneHomes;
    SystemInstance systemInstance;
    ConfigGraph configGraph;

    /**
     * Instances come only through getInstance.
     */
    private PatchPlanner() {
    }

    /**
     * Creates the instance on the first call and returns that same one until cleanup clears it.
     */
    public static PatchPlanner getInstance() {
        if (oplan == null)
            oplan = new PatchPlanner();

        return oplan;
    }

    /**
     * Clean up all objects for a specific plan
     */
    public void cleanup() {
        primaryPatchVersion = null;
        env = null;
        oplan = null;

        // Removes every root handler, including the console handler whose level setupLogs adjusts.
        Logger rootLogger = Logger.getLogger("");
        for (Handler h : rootLogger.getHandlers()) {
            rootLogger.removeHandler(h);
        }

        intgConsoleLogLevel = null;
    }

    public PatchPlanLogger getLogger() {
        return logs;
    }

    public LogInfo getLogInfo() {
        return logInfo;
    }

    public PatchPlanEnv getOPlanEnv() {
        return env;
    }

    /**
     * Replaces the cached factory with the integration factory's on every call, so the field's
     * initial CommandFactory is only used before the first call.
     */
    public CommandFactory getCommandFactory() {
        PatchPlanIntgFactory oplanIntgFactory = getOPlanIntgFactory();
        cmdFactory = oplanIntgFactory.getCommandFactory();
        return cmdFactory;
    }

    public ProductDriver getProductDriver() {
        // Chooses the driver once: a dummy driver reading the snapshot file when the environment
        // has a configuration snapshot, otherwise the integration factory's driver.
        if (null == productDriver) {
            if (env.hasConfigurationSnapshot()) {
                DummyProductDriver dummyProductDriver = getOPlanIntgFactory().getDummyProductDriver();
                dummyProductDriver.setDummyConfigFile(env.getConfigurationSnapshot());
                productDriver = dummyProductDriver;
                return dummyProductDriver;
            }
            productDriver = (getOPlanIntgFactory().getProductDriver());
        }
        return productDriver;
    }

    /**
     * Set ProductDriver impl.
     *
     * @param pd ProductDriver impl
     */
    public void setProductDriver(ProductDriver pd) {
        productDriver = pd;
    }

    public MakeCloneHome getMakeCloneHome() {
        if (cloneHomes == null) {
            cloneHomes = getOPlanIntgFactory().getMakeCloneHome(getConfigGraph(), getLocalInfo());
        }
        return cloneHomes;
    }

    /**
     * A FileNotFoundException is logged at SEVERE and not rethrown, so the caller carries on.
     */
    public void tryWriteConfig(SystemInstance si, File configFile) {
        try {
            si.writeFile(configFile);
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "Failed to write system configuration file", e);
        }
    }

    /**
     * Captures the current configuration into snapshotFile: it sets up logs, replaces any cached
     * driver, builds a system instance without caching it, writes it, then restores the
     * integration console level that setupLogs saved.
     */
    public void makeConfigSnapshot(File snapshotFile) {
        logs.setupLogs();

        // Require initialized productDriver
        if (env.hasConfigurationSnapshot()) {
            // Same driver choice as getProductDriver, but applied every time, so a previously
            // cached driver is replaced.
            DummyProductDriver dummyProductDriver = getOPlanIntgFactory().getDummyProductDriver();
            dummyProductDriver.setDummyConfigFile(env.getConfigurationSnapshot());
            productDriver = dummyProductDriver;
        } else {
            productDriver = (getOPlanIntgFactory().getProductDriver());
        }

        SystemInstance si = productDriver.constructSystemInstance();
        tryWriteConfig(si, snapshotFile);

        logs.resetIntegrationLog();
    }

    public void setSystemInstance(SystemInstance si) {
        systemInstance = si;

        // setting a new system instance requires
        // a new config graph
        if (configGraph != null)
            setConfigGraph(null);
    }

    /**
     * To check whether the OPlanIntgFactory has been set or loaded before.
     * @return true if the OPlanIntgFactory is available, otherwise false.
     */
    public boolean haveInitIntgFactory() {
        // Reports only a factory that is already set or loaded; unlike getOPlanIntgFactory it does
        // not try loading from IntgFactoryClass.
        if (oplanIntgFactory != null) {
            return true;
        }
        return false;
    }


    /**
     * Builds the instance once through the product driver. A PatchPlanUserException passes through
     * unchanged, a ProductDriverException is mapped to a keyed user exception, and any other
     * exception becomes COULD_NOT_COLLECT_PRODUCT_INFO naming the log file.
     */
    public SystemInstance getSystemInstance() {
        if (systemInstance == null) {
            productDriver = getProductDriver();
            try {
                systemInstance = productDriver.constructSystemInstance();

                // graph requires updating when a new target model instance is set
                if (configGraph != null)
                    setConfigGraph(null);
            } catch (PatchPlanUserException e) {
                throw e;
            } catch (ProductDriverException e) {
                e.printStackTrace();
                throw getResolvedProductDriverException(e);
            } catch (Exception e) {
                // Takes the log file path from logInfo, which setupLogs creates.
                throw new PatchPlanUserException(e, "COULD_NOT_COLLECT_PRODUCT_INFO", e.getLocalizedMessage(), getLogInfo().getLogFile().getAbsolutePath());
            }
        }

        return systemInstance;
    }


    public void setConfigGraph(ConfigGraph cg) {
        configGraph = cg;
    }


    /**
     * Builds the graph only while none is cached, so si must be non-null just in that case. The
     * local host comes from localInfo when set, else from the product driver; with neither, the
     * factory receives a null host.
     */
    public ConfigGraph getConfigGraph(SystemInstance si) {
        if (configGraph == null) {
            logger.info("ConfigGraph is null, get config graph from system instance");
            assert si != null;
            if (si == null){
                throw new IllegalArgumentException("SystemInstance cannot be null");
            }
            Host localhost = null;
            if (null != localInfo) {
                localhost = localInfo.getLocalHost();
                logger.info("get localhost " + (localhost != null ? localhost.getHostName() : "null"));
            } else if (null != productDriver) {
                // Caches the driver's local info so later calls and getLocalInfo reuse it.
                localInfo = productDriver.getLocalInfo();
                if (productDriver.getLocalInfo() != null) {
                    localhost = productDriver.getLocalInfo().getLocalHost();
                    logger.info("get localhost from product driver " + (localhost != null ? localhost.getHostName() : "null"));
                }
            }
            configGraph = getOPlanIntgFactory().getConfigGraph(si, localhost);
        }
        return configGraph;
    }



    /**
     * Calls getSystemInstance even when a graph is already cached, which can construct the system
     * instance.
     */
    public ConfigGraph getConfigGraph() {
        return getConfigGraph(getSystemInstance());
    }


    /**
     * Set through setDBPlanInstgFactory or loadOPlanIntgFactory; getOPlanIntgFactory falls back to
     * loading it by class name.
     */
    PatchPlanIntgFactory oplanIntgFactory = null;

    public void setDBPlanInstgFactory(PatchPlanIntgFactory oplanIntgFactory) {
        this.oplanIntgFactory = oplanIntgFactory;
    }

    /**
     * Instantiates intgClass through its no-argument constructor; lookup and construction failures
     * are wrapped in PatchPlanException, while a class that is not a PatchPlanIntgFactory fails
     * the cast with ClassCastException.
     */
    public void loadOPlanIntgFactory(String intgClass) {
        try {
            oplanIntgFactory = (PatchPlanIntgFactory) Class.forName(intgClass).newInstance();
        } catch (ClassNotFoundException e) {
            throw new PatchPlanException(e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new PatchPlanException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new PatchPlanException(e.getMessage(), e);
        }
    }

    /**
     * Returns the set factory, else loads and caches the class named by IntgFactoryClass, else
     * throws PatchPlanException.
     */
    public PatchPlanIntgFactory getOPlanIntgFactory() {
        if (oplanIntgFactory != null)
            return oplanIntgFactory;

        if (env.getProperty("IntgFactoryClass") != null) {
            loadOPlanIntgFactory(env.getProperty("IntgFactoryClass"));
            return oplanIntgFactory;
        }
        throw new PatchPlanException("Have not init OPlanIntgFactory object");
    }
    
    private LocalInfo localInfo = null;

    /**
     * Set Local information
     *
     * @param localInfo local host info
     */
    public void setLocalInfo(LocalInfo localInfo) {
        this.localInfo = localInfo;
    }

    /**
     * Get Local information
     *
     */
    public LocalInfo getLocalInfo() {
        // Falls back to the product driver, which getProductDriver creates on demand, and caches
        // its answer; the result can still be null.
        if (null != localInfo) {
            return localInfo;
        }

        if (getProductDriver() != null) {
            logger.finest("The product driver is not null, so get local info from product driver.");
            localInfo = getProductDriver().getLocalInfo();
        }
        return localInfo;
    }

    /**
     * This enables subsequent logging within the current patch plan session
     */
    public class PatchPlanLogger {
        /**
         * Records logDir as the environment's logDir property, then runs the normal setup.
         */
        public void setupLogs(String logDir) {
            env.setProperty("logDir", logDir);
            setupLogs();
        }

        /**
         * This resets the integration specific log level.
         */
        public void resetIntegrationLog() {
            // Restores only when setupLogs saved a level and the first root handler is still a
            // console handler; the saved level is then cleared so it is applied once.
            if (intgConsoleLogLevel != null) {
                Logger rootLogger = Logger.getLogger("");
                if (rootLogger.getHandlers().length >= 1 && rootLogger.getHandlers()[0] instanceof ConsoleHandler) {
                    rootLogger.getHandlers()[0].setLevel(intgConsoleLogLevel);
                    intgConsoleLogLevel = null;
                }
            }
        }

        public void setupLogs() {
            Logger rootLogger = Logger.getLogger("");
            // Only the first root handler is checked; its previous level is saved for
            // resetIntegrationLog.
            if (rootLogger.getHandlers().length >= 1 && rootLogger.getHandlers()[0] instanceof ConsoleHandler) {
                // Override any setting done by any integrations here
                intgConsoleLogLevel = rootLogger.getHandlers()[0].getLevel();
                rootLogger.getHandlers()[0].setLevel(env.getConsoleLogLevel());
            }

            //do not reset log files if they are already set.
            //we dont want the log entries to be multiple times
            if (logsSetup) {
                return;
            }
            
            Logger oplanLogger = Logger.getLogger("oracle.oplan");
            Logger osysLogger = Logger.getLogger("oracle.osysmodel");
            Logger modelLogger = Logger.getLogger("model");

            // Level ALL lets every record reach the shared file handler, whose own level from the
            // environment does the filtering.
            oplanLogger.setLevel(Level.ALL);
            osysLogger.setLevel(Level.ALL);
            modelLogger.setLevel(Level.ALL);

            try {
                File logDir = env.getLogDir();
                // For the target home log directory a failed mkdirs is a user error, while
                // elsewhere the mkdirs result is not checked; both branches then set mode 775
                // using the local host's credential.
                if (logDir.equals(env.getTargetHomeLogDir())) {
                    if (!logDir.exists()) {
                        boolean created = logDir.mkdirs();
                        if (!created) {
                            throw new PatchPlanUserException("DIRECTORY_CREATION_FAILED", logDir.getAbsolutePath());
                        }
                    }
                    IOUtils.chmodTo775(logDir, getPassword());
                } else {
                    if (!logDir.exists()) {
                        logDir.mkdirs();
                    }
                    IOUtils.chmodTo775(logDir, getPassword());
                }

                // logsSetup is false here, so checkAndRemoveLogHandles always clears the handlers
                // and returns true, and a new file handler is attached.
                if (checkAndRemoveLogHandles(oplanLogger, osysLogger, modelLogger)) {

                    logInfo = new LogInfo(logDir);
                    File logFile = logInfo.getLogFile().getAbsoluteFile();
                    // One FileHandler is shared by all three loggers so their records go to the
                    // same file.
                    FileHandler fh = new FileHandler(logFile.getAbsolutePath());
                    fh.setFormatter(new SimpleFormatter());
                    fh.setLevel(env.getLogFileLevel());

                    oplanLogger.addHandler(fh);
                    osysLogger.addHandler(fh);
                    modelLogger.addHandler(fh);
                }
            } catch (Exception e) {
                // Any failure, including the directory error above, is rewrapped as
                // UNABLE_TO_CREATE_LOGS, and logsSetup stays false so a later call tries again.
                throw new PatchPlanUserException(e, "UNABLE_TO_CREATE_LOGS", e.getMessage());
            }
            logsSetup = true;
        }

        /**
         * Looks up the credential for the local host's short name, the text before the first dot
         * (node1.domain gives node1), in the credential manager of the session stored under
         * patch.session. It returns null when no credential exists or the lookup fails, the
         * failure being logged.
         */
        private byte[] getPassword() throws UnknownHostException {
            Logger logger = Logger.getLogger(IOUtils.class.getName());
            MutablePatchSession patchSession = (MutablePatchSession) ObjectStoreManager.getObjectStore("opatchauto").retrieveObject("patch.session");
            byte[] passWd = null;
            String hostName = InetAddress.getLocalHost().getHostName();
            if (hostName != null) {
                if (hostName.indexOf(".") != -1) {
                    hostName = hostName.substring(0, hostName.indexOf("."));
                }
                CredentialManager credentialMgr = patchSession.getCredentialManager();
                try {
                    Credential credential = credentialMgr.getCredential(hostName);
                    if (credential != null) {
                        passWd = new String(credential.getPassword()).getBytes();
                    }
                } catch (OPatchAutoException e) {
                    logger.severe("No credential available for host " + hostName);
                }
            }
            return passWd;
        }

        /**
         * Clears all three loggers when setup has not finished or any of them has no handler, and
         * reports whether it did so.
         */
        private boolean checkAndRemoveLogHandles(Logger oplanLogger, Logger osysLogger, Logger modelLogger) {
            boolean haveRemovedHandle = false;
            if (!logsSetup || oplanLogger.getHandlers().length == 0 || osysLogger.getHandlers().length == 0 || modelLogger.getHandlers().length == 0) {
                removeLogHandles(oplanLogger);
                removeLogHandles(osysLogger);
                removeLogHandles(modelLogger);
                haveRemovedHandle = true;
            }
            return haveRemovedHandle;
        }

        private void removeLogHandles(Logger logger) {
            Handler[] handles = logger.getHandlers();
            for (int i = 0; i < handles.length; i++) {
                logger.removeHandler(handles[i]);
            }
        }
    }

    /**
     * Needs logInfo from setupLogs; an IOException while printing is logged and not rethrown.
     */
    protected void printFileLocations() {
        logger.finest("Starting: printing plan summary");
        try {
            getLogInfo().printLogSummary();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not print summary", e);
        }
        logger.finest("End: printing plan summary");
    }

    /**
     * Computed once through DBPatchVersionSelection unless set explicitly; cleanup resets it.
     */
    public String getPrimaryPatchVersion() {
        if (primaryPatchVersion == null) {
            DBPatchVersionSelection patchVersionSelection = new DBPatchVersionSelection();
            primaryPatchVersion = patchVersionSelection.getPrimaryPatchVersion();
        }
        return primaryPatchVersion;
    }

    /**
     * Set the primary patch version.
     *
     * @param primaryPatchVersion Primary patch version
     */
    public void setPrimaryPatchVersion(String primaryPatchVersion) {
        this.primaryPatchVersion = primaryPatchVersion;
    }

    /**
     * Copies ORACLE_HOME into OracleHome; Properties.put throws NullPointerException when the
     * variable is unset.
     */
    protected static void addDefaultProperties(Properties planProps) {
        planProps.put("OracleHome", System.getenv("ORACLE_HOME"));
    }

    /**
     * Get a resolved RuntimeException from the passed ProductDriverException
     *
     * @param e A ProductDriverException
     * @return A RuntimeException that has a key
     */
    public RuntimeException getResolvedProductDriverException(ProductDriverException e) {
        // Keeps a dedicated message key for the two listed driver error types; every other type
        // becomes COULD_NOT_COLLECT_PRODUCT_INFO with the log file path added.
        switch (e.getType()) {
            case IncompatibleProductVersion:
                return new PatchPlanUserException(e, "IncompatibleProductVersion-PD-Exception", e.getMessage());
            case ConfigurationNotSupported:
                return new PatchPlanUserException(e, "ConfigurationNotSupported-PD-Exception", e.getMessage());
            default:
                return new PatchPlanUserException(e, "COULD_NOT_COLLECT_PRODUCT_INFO", e.getMessage(), getLogInfo().getLogFile().getAbsolutePath());
        }
    }

    public boolean isRunningStandalone() {
        return runningStandalone;
    }

    public void setRunningStandalone(boolean runningStandalone) {
        this.runningStandalone = runningStandalone;
    }

    public static void print2Console(String message) {
        System.out.println(message);
    }
    
    
}
