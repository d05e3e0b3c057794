/*
 * Sets up java.util.logging file output for the "driver" and "dbmodel" logger trees, and dumps the
 * cluster and database model at FINER level for debugging. setupLogs picks a log directory,
 * creates it and a "driver" subfolder, and attaches one FileHandler to both loggers. print
 * dispatches on the model type. A CRSCluster is dumped twice: once node by node in printCRSUp, and
 * once grouped by component kind in printCRSDown, which uses the smaller per-type printers. The
 * static printAttributes flag is read by all of these printers, and the FINER output reaches the
 * file only after setupLogs has raised both logger levels to ALL.
 */
package com.oracle.glcm.patch.auto.db.product.driver.crs.util;

import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.LogInfo;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanEnv;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanUserException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.BaseSWComponent;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.ACFS;
import dbmodel.db_crs.ASMCluster;
import dbmodel.db_crs.ASMInstance;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.DB;
import dbmodel.db_crs.DBInstance;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.OracleListener;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class CRSutil {

    /**
     * The package sits below "com.oracle.glcm.patch.auto.db.product.driver", so with default
     * parent-handler use its records go to the FileHandler that setupLogs attaches to that
     * ancestor logger.
     */
    private static Logger logger = Logger.getLogger(CRSutil.class.getName());
    /**
     * One static switch shared by every printer; when true, the printers also log the attribute
     * maps of clusters, homes, hosts, components and instances.
     */
    public static boolean printAttributes = false; //if true print lots of additional detail attributes. This is a helper for debugging

    /**
     * Must run before the print methods for their FINER output to land in a file. Any exception in
     * the body is rethrown as PatchPlanUserException with key "UNABLE_TO_CREATE_LOGS" and the
     * original message.
     */
    public static void setupLogs() {
        Logger rootLogger = Logger.getLogger("");

        // disable the console handler in the root logger if present
        if (rootLogger.getHandlers().length >= 1) {
            if (rootLogger.getHandlers()[0] instanceof ConsoleHandler) {
                rootLogger.getHandlers()[0].setLevel(Level.OFF);
            }
        }

        Logger driverLogger = Logger.getLogger(
                "com.oracle.glcm.patch.auto.db.product.driver");
        Logger modelLogger = Logger.getLogger("dbmodel");
        // ALL on both parent loggers lets finer() calls through for child loggers, such as this
        // class's logger, that have no level of their own.
        driverLogger.setLevel(Level.ALL);
        modelLogger.setLevel(Level.ALL);
        try {
            // Directory choice order: a non-empty "logDir" property, else <OracleHome
            // property>/cfgtoollogs/opatchautodb when ORACLE_HOME is set in the process
            // environment, else <java.io.tmpdir>/opatchautodb. For example, with neither set and
            // tmpdir "/tmp", the handler folder becomes /tmp/opatchautodb/driver.
            PatchPlanEnv env = PatchPlanner.getInstance().getOPlanEnv();
            String logDir;
            if (env.getProperty("logDir") != null
                    && env.getProperty("logDir").length() > 0) {
                logDir = env.getProperty("logDir");
            } else if (System.getenv("ORACLE_HOME") != null
                    && System.getenv("ORACLE_HOME").length() > 0) {
                // <OracleHome>/cfgtoollogs/opatchautodb
                logDir = env.getProperty("OracleHome") + File.separator
                        + "cfgtoollogs" + File.separator + "opatchautodb";
            } else {
                logDir = System.getProperty("java.io.tmpdir")
                        + File.separator + "opatchautodb";
            }
            File oplanDir = new File(logDir);
            if (!oplanDir.exists()) {
                oplanDir.mkdirs();
            }
            // Permissions are applied on every call, including when the directory already existed.
            IOUtils.chmodTo775(oplanDir, null);
            logDir = logDir + File.separator + "driver";
            File logFolder = new File(logDir);
            if (!logFolder.exists()) {
                logFolder.mkdirs();
            }
            IOUtils.chmodTo775(logFolder, null);
            // A new file handler is added only when at least one logger has no handlers. Both
            // loggers are cleared first, so each ends up with exactly this one handler. If both
            // already have handlers, nothing changes and no new file is opened.
            if (checkAndRemoveLogHandles(driverLogger, modelLogger)) {
                // The file name inside the "driver" folder is chosen by LogInfo; only its absolute
                // path is used here.
                LogInfo logInfo = new LogInfo(logFolder);
                File logFile = logInfo.getLogFile().getAbsoluteFile();

                // A single handler shared by both loggers, so driver and model records interleave
                // in one file. SimpleFormatter replaces FileHandler's default XML format with
                // plain text.
                FileHandler fh = new FileHandler(logFile.getAbsolutePath());
                fh.setFormatter(new SimpleFormatter());
                fh.setLevel(Level.ALL);
                // Add to the desired logger
                driverLogger.addHandler(fh);
                modelLogger.addHandler(fh);
            }
        } catch (Exception e) {
            throw new PatchPlanUserException(e, "UNABLE_TO_CREATE_LOGS",
                    e.getMessage());
        }
    }

    /**
     * Returns true and clears both loggers when either has zero handlers. Example: driver has 1
     * handler and model has 0, so both are emptied and the result is true. When both have
     * handlers, neither is touched and the result is false.
     */
    private static boolean checkAndRemoveLogHandles(Logger driverLogger,
            Logger modelLogger) {
        boolean haveRemovedHandle = false;
        if (driverLogger.getHandlers().length == 0
                || modelLogger.getHandlers().length == 0) {
            removeLogHandles(driverLogger);
            removeLogHandles(modelLogger);
            haveRemovedHandle = true;
        }
        return haveRemovedHandle;
    }

    private static void removeLogHandles(Logger logger) {
        // getHandlers returns an array snapshot, so removing handlers inside the loop does not
        // disturb the iteration.
        Handler[] handles = logger.getHandlers();
        for (int i = 0; i < handles.length; i++) {
            logger.removeHandler(handles[i]);
        }
    }

    /**
     * Prints the objects in list order, each preceded by the separator line from print(BaseClass).
     */
    public static void print(List<BaseClass> all) {
        for (BaseClass obj : all) {
            print(obj);
        }
    }

    /**
     * print any model object
     */
    public static void print(BaseClass obj) {
        logger.finer(" ****************** ");
        // The first matching instanceof branch wins, and everything unmatched falls back to
        // toString. Branches that meet a null instance list return early, which ends only this
        // call.
        if (obj instanceof DB) {
            printDB((DB) obj);
        } else if (obj instanceof OracleHome) {
            logger.finer(obj.toString());
            logger.finer(((OracleHome) obj).getOracleBaseLocation());
        } else if (obj instanceof CRSCluster) {
            // A cluster is shown in both views, the per-node one first and then the per-kind one.
            printCRSUp((CRSCluster) obj);
            printCRSDown((CRSCluster) obj);
        } else if (obj instanceof ASMCluster) {
            logger.finer(obj.toString());
            List<ASMInstance> instances = ((ASMCluster) obj).getASMinstances();
            if (instances == null) {
                return;
            }
            for (ASMInstance instance : instances) {
                logger.finer(instance.toString());
            }
        } else if (obj instanceof RACDatabase) {
            logger.finer(obj.toString());
            List<RACDBInstance> instances = ((RACDatabase) obj).getDbInstances();
            if (instances == null) {
                return;
            }
            for (RACDBInstance instance : instances) {
                logger.finer(instance.toString());
                // getCRS here is the HAS that manages this RAC instance.
                logger.finer("HAS is managing this RAC instance is "
                        + instance.getCRS());
                OracleHome home = instance.getRuns_from();
                // Logs the OracleHome attribute next to the runs_from association so a mismatch
                // between them is visible. The path is blank when the association is null.
                logger.finer(" OracleHome attribute=" + instance.getOracleHome()
                        + " home=" + home
                        + " path=" + (home == null ? "" : home.getPath()));
            }
        } else {
            logger.finer(obj.toString());
        }
    }

    public static void printCRS(SystemInstance sys) {
        logger.finer(" ****************** ");
        CRSCluster crs = null;
        // Every CRSCluster among the entities is printed; crs keeps only the last one and serves
        // only to detect that none was found.
        for (BaseClass obj : sys.getEntities()) {
            if (obj instanceof CRSCluster) {
                crs = (CRSCluster) obj;
                print(obj);
            }
        }
        if (crs == null) {
            logger.finer(" Failed to find CRS !!!!!");
        }
        logger.finer(" ****************** ");
    }

    /**
     * lists the cluster from top to bottom: its nodes, the components each
     * node hosts and how they are related
     */
    public static void printCRSUp(CRSCluster crs) {
        logger.finer(" ********UP********** ");
        if (crs == null) {
            return;
        }
        List<Host> nodes = crs.getNodes();
        // noNodes covers both a null and an empty node list. The header still prints, and the
        // method returns after the optional GI home attributes.
        boolean noNodes = (nodes == null || nodes.size() == 0);
        logger.finer("\n CRS " + crs.toString() + "  " + crs.getHWtype() + " cluster name=" + crs.getClusterName()
                + (noNodes ? " There is no nodes!" : " has " + nodes.size() + " nodes."));
        if (printAttributes) {
            logger.finer(" CRS attributes:" + crs.getAttributes().toString());
        }

        OracleHome giHome = crs.getGIHome();
        if (printAttributes) {
            logger.finer(" GIhome attributes:" + giHome.getAttributes().toString());
        }
        if (noNodes) {
            return;
        }
        for (Host host : nodes) {
            List<BaseSWComponent> comps = host.getSWComponents();
            logger.finer("    The " + host.toString() + " host name=" + host.getHostName() + " dbmMember=" + host.getDbmMember());
            if (printAttributes) {
                logger.finer("      attributes:" + host.getAttributes().toString());
            }
            logger.finer("     is hosting "
                    + ((comps == null || comps.isEmpty()) ? " nothing!" : ":"));
            // A null list has already been reported as " nothing!" above. An empty list is
            // reported the same way and the loop below simply does not run.
            if (comps == null) {
                continue;
            }
            for (BaseSWComponent comp : comps) {
                OracleHome home = comp.getRuns_from();
                // One entry per component: the instance name for a DBInstance, the node name for a
                // HAS, then either the home's owner, OUI name, path and inventory, or a warning
                // that runs_from is unset.
                logger.finer("      " + comp.toString()
                        + ((comp instanceof DBInstance) ? "instance name="
                        + ((DBInstance) comp).getInstanceName() : "")
                        + ((comp instanceof HAS) ? "node name="
                        + ((HAS) comp).getNodeName() : "")
                        + ((null == home) ? "\n        OracleHome assoc is not set!"
                        : "\n            runs from " + home.toString()
                        + " owner=" + home.getOwner() + " homeName(OUI)=" + home.getHomeName()
                        + " path=" + home.getPath()
                        + " inventoryLocation=" + home.getInventoryLocation()));
                if (printAttributes) {
                    logger.finer("        attributes:" + comp.getAttributes().toString());
                }
                if (home != null && printAttributes) {
                    logger.finer("       home attributes:" + home.getAttributes().toString());
                }
                if (comp instanceof HAS) {
                    HAS has = (HAS) comp;
                    // Reports a HAS whose cluster reference has a different GUID from the cluster
                    // being printed; a HAS with no cluster reference is not reported.
                    if (has.getCluster() != null && has.getCluster().getGUID() != crs.getGUID()) {
                        logger.finer("         HAS belongs to a different CRS " + has.getCluster().getGUID());
                    }
                    if (!(has.getInstanceASM() == null || has.getInstanceASM().size() == 0)) {
                        logger.finer("      " + has.getInstanceASM().toString());
                        // Only the first ASM instance is used to reach the ASM cluster; the other
                        // instances of this HAS are not followed.
                        ASMCluster asmCluster = has.getInstanceASM().get(0).getASMcluster();
                        if (asmCluster != null) {
                            logger.finer("         " + asmCluster.toString());
                        }

                    }
                    if (!(has.getListeners() == null || has.getListeners().size() == 0)) {
                        logger.finer(has.getListeners().toString());
                    }
                    if (!(has.getDBInstance() == null || has.getDBInstance().size() == 0)) {
                        logger.finer("            manages " + has.getDBInstance().toString());
                        // Likewise, only the first managed DB instance decides whether a RAC
                        // database is shown.
                        if (has.getDBInstance().get(0) instanceof RACDBInstance) {
                            RACDatabase rac = ((RACDBInstance) has.getDBInstance().get(0)).getDbRAC();
                            if (rac != null) {
                                logger.finer("            " + rac.toString());
                            }
                        }
                    }
                }
                // These are separate ifs rather than else-ifs, so a component matching several
                // types gets each matching section.
                if (comp instanceof RACDBInstance) {
                    logger.finer("            is managed by HAS "
                            + ((RACDBInstance) comp).getCRS());
                    RACDatabase rac = ((RACDBInstance) comp).getDbRAC();
                    if (rac != null) {
                        logger.finer("            belongs to " + rac.toString());
                    } else {
                        logger.finer("            RACInstance to RAC is not set ");
                    }
                }
                if (comp instanceof ASMInstance) {
                    ASMCluster asm = ((ASMInstance) comp).getASMcluster();
                    if (asm != null) {
                        logger.finer("            belongs to " + asm.toString());
                    } else {
                        logger.finer("            ASMInstance to ASM is not set ");
                    }
                }
                if (comp instanceof OracleListener) {
                    // For a listener, getDbInstances yields a single DBInstance, not a list.
                    DBInstance db = ((OracleListener) comp).getDbInstances();
                    if (db != null) {
                        logger.finer("         " + db.toString());
                    }
                }
            }
        }
        logger.finer(" ****************** ");
    }

    /**
     * lists the cluster as plain lists: its nodes, the active HAS instances,
     * the ASM cluster, the RAC databases and the SI databases
     */
    public static void printCRSDown(CRSCluster crs) {
        logger.finer(" ********DOWN********** ");
        if (crs == null) {
            return;
        }
        // With no HAS entries, the node list and active-node sections are skipped, but the ASM,
        // RAC and SI sections below are still printed.
        if (crs.getHAS() == null || crs.getHAS().size() == 0) {
            logger.finer("#CRS " + crs.toString() + "\n does NOT have any active nodes:");
        } else {
            logger.finer("CRS " + crs.toString() + "  " + crs.getHWtype() + "\n consists of the following nodes:");
            List<Host> nodes = crs.getNodes();
            for (Host host : nodes) {
                logger.finer("       " + host.toString());
                if (printAttributes) {
                    logger.finer("       attributes:" + host.getAttributes().toString());
                }
            }

            logger.finer(" active nodes:");
            // The "active nodes" are the cluster's HAS entries, each dumped with its managed
            // resources by printHas.
            for (HAS has : crs.getHAS()) {
                printHas(has);
            }
        }
        // The cluster name is passed only for the message logged when there is no ASM cluster.
        printASMCluster(crs.getASMCluster(), crs.getName());
        List<RACDatabase> racs = crs.getDbRAC();
        if (racs == null || racs.isEmpty()) {
            logger.finer("CRS " + crs.getName() + " does NOT have any RAC DB ");
        } else {
            for (RACDatabase rac : racs) {
                logger.finer("  manages RAC database \n       " + rac.toString() + "\n"
                        + "       wich consists of the following RAC instances:");
                // Each instance is printed through printRACDBInstance, so printAttributes also
                // applies here.
                for (RACDBInstance racInst : rac.getDbInstances()) {
                    printRACDBInstance(racInst);
                }
            }
        }
        List<SIDatabase> dbs = crs.getDbSI();
        if (dbs == null || dbs.isEmpty()) {
            logger.finer("\nCRS " + crs.getName() + " does NOT have any SI DB ");
        } else {
            for (SIDatabase db : dbs) {
                printSIDababase(db);
            }
        }
        logger.finer(" ****************** ");
    }

    /**
     * Two lines per database: the database itself, then its runs_from home and host.
     */
    public static void printSIDababase(SIDatabase db) {
        logger.finer("  manages SI database \n       " + db.toString());
        logger.finer("         home=" + db.getRuns_from() + " host=" + db.getHost());
    }

    /**
     * Same layout as the SI database printer, plus the attribute map when printAttributes is set.
     */
    public static void printRACDBInstance(RACDBInstance racInst) {
        logger.finer("          " + racInst.toString());
        logger.finer("             home=" + racInst.getRuns_from()
                + " host=" + racInst.getHost());
        if (printAttributes) {
            logger.finer("           attributes:" + racInst.getAttributes().toString());
        }
    }

    /**
     * list the asm cluster and its ASM instances
     */
    public static void printASMCluster(ASMCluster asm, String crsName) {
        if (asm == null) {
            logger.finer("CRS " + crsName + " does NOT have any ASM cluster !!!");
        } else {
            logger.finer(" manages ASM cluster \n       " + asm.toString() + "\n"
                    + " wich consists of the following ASM instances:");
            if (printAttributes) {
                logger.finer("       attributes:" + asm.getAttributes().toString());
            }
            // Each ASM instance gets its own line, followed by its home and host on the next line.
            for (ASMInstance instASM : asm.getASMinstances()) {
                logger.finer("            " + instASM.toString());
                logger.finer("               home=" + instASM.getRuns_from()
                        + " host=" + instASM.getHost());
                if (printAttributes) {
                    logger.finer("               attributes:" + instASM.getAttributes().toString());
                }
            }
        }
    }

    /**
     * Prints the HAS with its home and host, then its DB instances, listeners, ASM instances and
     * ACFS entries. Each group is skipped when its list is null.
     */
    public static void printHas(HAS has) {
        logger.finer("       " + has.toString());
        if (printAttributes) {
            logger.finer("       attributes:" + has.getAttributes().toString());
        }
        logger.finer("            home=" + has.getRuns_from()
                + " host=" + has.getHost());
        if (has.getDBInstance() != null) {
            for (DBInstance inst : has.getDBInstance()) {
                logger.finer("        " + inst.toString());
            }
        }
        if (has.getListeners() != null) {
            for (OracleListener inst : has.getListeners()) {
                logger.finer("        " + inst.toString());
            }
        }
        if (has.getInstanceASM() != null) {
            for (ASMInstance inst : has.getInstanceASM()) {
                logger.finer("        " + inst.toString());
            }
        }
        if (has.getACFS() != null) {
            for (ACFS inst : has.getACFS()) {
                logger.finer("        " + inst.toString());
            }
        }
    }

    /**
     * A null or empty list yields one "no Oracle Homes" line; otherwise each home gets two lines
     * with its type, inventory location, central inventory pointer and Oracle base.
     */
    public static void printOH(List<OracleHome> ohs) {
        if (ohs == null || ohs.isEmpty()) {
            logger.finer("      There is no Oracle Homes ");
        } else {
            for (OracleHome oh : ohs) {
                logger.finer("     " + oh.toString()
                        + " type=" + oh.getHomeType() + " inventoryLocation=" + oh.getInventoryLocation()
                        + "\n                           " + "centralInvPtr=" + oh.getCentralInvPtr()
                        + " OracleBaseLocation=" + oh.getOracleBaseLocation());
            }
        }
    }

    /**
     * The RAC and SI members are shown with " no RAC " and " no SIDB" placeholders, and a missing
     * primary or secondary prints as empty. Only a RAC member with a non-null instance list goes
     * on to list its instances; an SI member gets no instance listing.
     */
    public static void printDB(DB db) {
        RACDatabase rac = db.getRAC();
        SIDatabase sidb = db.getSI();

        logger.finer("\nDB system " + db.toString() + "\n contains:\n "
                + ((null == rac) ? " no RAC " : rac.toString())
                + "\n" + ((null == sidb) ? " no SIDB" : sidb.toString()));
        logger.finer("Primary is " + ((null == db.getPrimary())
                ? "" : db.getPrimary().toString())
                + "\nSecondary is " + ((null == db.getSecondary())
                        ? "" : db.getSecondary().toString()));
        if (rac == null) {
            return;
        }
        List<RACDBInstance> instances = rac.getDbInstances();
        if (instances == null) {
            return;
        }
        logger.finer(rac.toString() + "RAC instances:");
        for (RACDBInstance instDB : instances) {
            logger.finer(instDB.toString());
        }
    }

}
