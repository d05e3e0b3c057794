/*
 * Static helpers that the database command translator uses to decide where and how patch commands
 * run against the database model. Most methods narrow a target to RACDatabase or SIDatabase and
 * read its Data Guard status string and DB system interface to find the primary and standby
 * databases, with their Oracle homes and hosts. shouldExecuteSqlCommand combines those lookups
 * with the cluster at the root of the PatchPlanner config graph and with the patch list of each
 * Oracle home. Other methods read planner-wide state through PatchPlanner.getInstance()
 * (system-instance entities, the patches bag, the skipped-target map), so their answers reflect
 * that singleton at call time. The last helpers rewrite patch paths and pull values out of command
 * strings.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.SkipTargetCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.BasePatch;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.DB;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.patchmodel.Bundle;
import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.GenericSingletonPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * Every member is static and no method here writes to the fields, so callers share nothing but the
 * logger.
 */
@SuppressWarnings("squid:S3776")
public class DBCommandUtils {
    private static Logger logger = Logger.getLogger(DBCommandUtils.class
            .getName());
    /**
     * Both action-type names are compared case-sensitively with ActionType.getType() in
     * shouldExecuteSqlCommand, and either one sends that method to its restore branch.
     */
    private static String restoreType = "restore";
    private static String sqlPatchRestoreType = "SqlPatchRestore";


    /**
     * True when the target is any kind of standby, or is a primary with at least one secondary;
     * targets other than RACDatabase or SIDatabase keep a null status and give false.
     */
    public static boolean isDataGuardConfig(AbstractBaseTarget abt) {
        String dataguardStatus = null;
        DB db = null;

        if (abt instanceof RACDatabase) {
            RACDatabase racDatabase = (RACDatabase) abt;
            dataguardStatus = racDatabase.getDataguardStatus();
            db = racDatabase.getDBsystemInterface();
        } else if (abt instanceof SIDatabase) {
            SIDatabase siDatabase = (SIDatabase) abt;
            dataguardStatus = siDatabase.getDataguardStatus();
            db = siDatabase.getDBsystemInterface();
        }

        // The status is lowercased first, so "Physical Standby" and "PHYSICAL STANDBY" both match
        // "standby", while "primary" must match the whole string.
        if (dataguardStatus != null) {
            if (dataguardStatus.toLowerCase().contains("standby")) {
                return true;
            } else if (dataguardStatus.toLowerCase().equals("primary")) {
                // A primary whose DB reports an empty or null secondary list is not counted as
                // Data Guard, so a lone primary gives false.
                List<DB> secondarys = db.getSecondary();
                if (secondarys != null && secondarys.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the broker flag from the database's DB system interface; any other target type, or a
     * null DB, gives false without logging.
     */
    public static boolean isUsingBroker(AbstractBaseTarget abt) {
            DB db = null;
            String dbName = null;
            if (abt instanceof RACDatabase) {
                RACDatabase racDatabase = (RACDatabase) abt;
                db = racDatabase.getDBsystemInterface();
                dbName = racDatabase.getDatabaseName();
            } else if (abt instanceof SIDatabase) {
                SIDatabase siDatabase = (SIDatabase) abt;
                db = siDatabase.getDBsystemInterface();
                dbName = siDatabase.getDatabaseName();
            }
            if (db != null && db.getUsingDataGuardBroker()) {
                logger.info("Database" + dbName + " si using dataguard broker");
                return true;
            } else {
                return false;
            }

    }
    /**
     * Resolves the primary DB from the target's own point of view: a standby asks its DB for
     * getPrimary(), a primary returns its own DB, and any other status, a null status or a
     * non-database target gives null.
     */
    public static DB getPrimaryDB(AbstractBaseTarget abt) {
        DB primaryDB = null;
        if (abt instanceof RACDatabase) {
            RACDatabase rac  = (RACDatabase) abt;
            if (rac.getDataguardStatus() != null
                    && rac.getDataguardStatus().toLowerCase().contains(
                    "standby")) {
                primaryDB = rac.getDBsystemInterface().getPrimary();
            } else if (rac.getDataguardStatus() != null
                    && rac.getDataguardStatus().toLowerCase().equals("primary")) {
                primaryDB = rac.getDBsystemInterface();
            }
        } else if (abt instanceof SIDatabase) {
            SIDatabase sidb = (SIDatabase) abt;
            if (sidb.getDataguardStatus() != null
                    && sidb.getDataguardStatus().toLowerCase().contains(
                    "standby")) {
                primaryDB = sidb.getDBsystemInterface().getPrimary();
            } else if (sidb.getDataguardStatus() != null
                    && sidb.getDataguardStatus().toLowerCase()
                    .equals("primary")) {
                primaryDB = sidb.getDBsystemInterface();
            }
        }
        return primaryDB;
    }
    /**
     * Decides whether the SQL step may run on this database. For non-restore actions, a primary
     * and standbys in one local cluster run it everywhere except on physical standbys; across
     * clusters it runs only once every other member's home holds all the patches. For restore
     * actions only physical standbys are excluded.
     */
    public static boolean shouldExecuteSqlCommand(AbstractBaseTarget abt, List<GenericPatch> patches, ActionType actionType) {
        //phase 1: actions other than restore
        if (!restoreType.equals(actionType.getType()) && !sqlPatchRestoreType.equals(actionType.getType())) {
            // Fetched before the same-cluster check because the cross-cluster path below needs the
            // primary and its secondary list.
            DB primaryDB = getPrimaryDB(abt);

            //phase 1.1: Primary and standby are on the same cluster
            if (isPrimaryAndStandbyONSameCluster(abt)) {
                //the standby on the same cluster, should not execute the sql command
                if (isPhysicalStandbyDatabase(abt)) {
                    return false;
                }

                return true;
            }

            //phase 1.2: primary and standby is on the different cluster
            String dbName = null;
            // dbName is only read when the target is a physical standby, and that implies it is a
            // RACDatabase or SIDatabase, so the short-circuit in the loop never reaches a null
            // name.
            if (abt instanceof RACDatabase) {
                RACDatabase racDB = (RACDatabase) abt;
                dbName = racDB.getDatabaseName();
            } else if (abt instanceof SIDatabase) {
                SIDatabase sidb = (SIDatabase) abt;
                dbName = sidb.getDatabaseName();
            }

            // With no known primary, or a primary without secondaries, nothing can block the SQL
            // step and the method falls through to true.
            if (primaryDB != null && primaryDB.getSecondary() != null && primaryDB.getSecondary().size() > 0) {
                //N: N >=1
                List<DB> secondaryDBs = primaryDB.getSecondary();
                for (DB secondary : secondaryDBs) {
                    String secondaryDBName = getDBName(secondary);
                    // Example: the target is physical standby B, and primary A has secondaries B
                    // and C. B is skipped by name; C's home must hold every patch in the list, or
                    // the method returns false.
                    if ( ( isPhysicalStandbyDatabase(abt) && dbName.equals(secondaryDBName) ) ||
                         allPatchesAppliedONHome(patches, getDBOracleHomeObject(secondary)) ) {
                        continue;
                    } else {
                        return false;
                    }
                }

                // A physical standby also waits for the primary's home, so the SQL runs there only
                // after both the primary and the other standbys are patched.
                if (isPhysicalStandbyDatabase(abt)) {
                    if (!allPatchesAppliedONHome(patches, getDBOracleHomeObject(primaryDB))) {
                        return false;
                    }
                }

                return true;
            }

            return true;
        }


        // Restore and SqlPatchRestore skip the cluster and patch checks and only keep physical
        // standbys from running the SQL.
        if (isPhysicalStandbyDatabase(abt)) {
            return false;
        }

        return true;
    }

    /**
     * True when every secondary of the primary is one of the cluster's RAC or single-instance
     * databases, matched with List.contains; no secondaries gives true.
     */
    private static boolean allStandbyInSameCluster(DB primaryDB, CRSCluster crs) {
        List<RACDatabase> racList = crs.getDbRAC();
        List<SIDatabase> siList = crs.getDbSI();
        if (primaryDB != null && primaryDB.getSecondary() != null && primaryDB.getSecondary().size() > 0) {
            //N: N >=1
            List<DB> secondaryDBs = primaryDB.getSecondary();
            for (DB secondary : secondaryDBs) {
                // A secondary with neither an SI nor a RAC link matches no branch and does not
                // make the result false.
                if (secondary.getSI() != null) {
                    SIDatabase si = secondary.getSI();
                    if (siList != null && siList.contains(si)) {
                        continue;
                    } else {
                        return false;
                    }
                } else if (secondary.getRAC() != null) {
                    RACDatabase rac = secondary.getRAC();
                    if (racList != null && racList.contains(rac)) {
                        continue;
                    } else {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * True only when a primary is found, the config graph root is a CRSCluster, the primary's RAC
     * or SI database is listed in that cluster, and so is every standby; any other root type gives
     * false.
     */
    private static boolean isPrimaryAndStandbyONSameCluster(AbstractBaseTarget abt) {
        DB primaryDB = getPrimaryDB(abt);
        if (primaryDB != null) {
            ConfigGraph configgraph = PatchPlanner.getInstance().getConfigGraph();
            AbstractBaseTarget root = configgraph.getRootVertex();
            if (root instanceof CRSCluster) {
                CRSCluster crs = (CRSCluster) root;
                List<RACDatabase> racList = crs.getDbRAC();
                List<SIDatabase> siList = crs.getDbSI();
                if (primaryDB.getRAC() != null) {
                    RACDatabase primaryRac = primaryDB.getRAC();
                    if (racList != null && racList.contains(primaryRac)) {
                        if (allStandbyInSameCluster(primaryDB, crs)) {
                            return true;
                        }
                    }
                } else if (primaryDB.getSI() != null) {
                    SIDatabase primarySi = primaryDB.getSI();
                    if (siList != null && siList.contains(primarySi)) {
                        if (allStandbyInSameCluster(primaryDB, crs)) {
                            return true;
                        }
                    }

                }
            }
        }

        return false;
    }

    /**
     * For RAC the home of the first instance stands for the whole database; a DB with neither link
     * gives null.
     */
    private static OracleHome getDBOracleHomeObject(DB db) {
        if (db.getRAC() != null) {
            return db.getRAC().getDbInstances().get(0).getRuns_from();
        } else if (db.getSI() != null) {
            return db.getSI().getRuns_from();
        }

        return null;
    }

    /**
     * Returns the RAC name before the SI name when both are present, and null for a null DB or a
     * DB with no link.
     */
    private static String getDBName(DB db) {
        if (db != null) {
            if (db.getRAC() != null) {
                return db.getRAC().getDatabaseName();
            } else if (db.getSI() != null) {
                return db.getSI().getDatabaseName();
            }
        }

        return null;
    }

    /**
     * Checks, by patch ID equality, that every requested patch is listed on the home. Example:
     * patches 101 and 102 against a home listing 101 and 205 give false at 102; an empty request
     * list gives true without looking at the home.
     */
    private static boolean allPatchesAppliedONHome(List<GenericPatch> patches, OracleHome oh) {
        List<BasePatch> standbyPatches = oh.getPatches();
        boolean isApplied =false;
        for (GenericPatch patch : patches) {
            logger.info("Check if the patch " + patch.getPatchID() + " has been applied " +
                    "on oracle home of standby db " + oh.getName());
            // The flag is reset for each patch, so one earlier match cannot carry over to a later
            // patch.
            isApplied = false;
            if ( standbyPatches != null && standbyPatches.size() > 0) {
                for (BasePatch basePatch : standbyPatches) {
                    if (basePatch.getPatchID() .equals(patch.getPatchID())) {
                        logger.info("patch " + patch.getPatchID() + " has been applied on standby database");
                        isApplied = true;
                        break;
                    }
                }

                if ( !isApplied) {
                    logger.severe("Patch " + patch.getPatchID() + " has not been patched on oracle home " + oh.getPath());
                    return false;
                }
            } else {
                // A home with a null or empty patch list fails as soon as there is at least one
                // patch to look for.
                logger.info("No patch in oracle home " + oh.getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Narrower than isDataGuardConfig: only a status containing "physical standby", in any case,
     * counts, so a status such as "logical standby" gives false.
     */
    public static boolean isPhysicalStandbyDatabase(AbstractBaseTarget db){
        String dataGuardStatus  = null;

        if (db instanceof RACDatabase ) {
            RACDatabase database = (RACDatabase) db;
            dataGuardStatus = database.getDataguardStatus();
        } else if (db instanceof SIDatabase) {
            SIDatabase database = (SIDatabase) db;
            dataGuardStatus = database.getDataguardStatus();
        }

        if (dataGuardStatus != null) {
            if (dataGuardStatus.toLowerCase().contains("physical standby")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isPhysicalStandbyDatabase for a caller that already holds a RACDatabase.
     */
    public static boolean isPhysicalStandbyRACDatabase(RACDatabase racDatabase){
        String dataGuardStatus  = racDatabase.getDataguardStatus();
        if (dataGuardStatus != null) {
            if (dataGuardStatus.toLowerCase().contains("physical standby")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the primary of this database's DB and returns the home of its first RAC instance, or
     * the SI home when the RAC side has no instances.
     */
    public static OracleHome getPrimaryOHForStandbyRACDatabase(RACDatabase database){
        DB db = database.getDBsystemInterface();
        DB primaryDB = db.getPrimary();
        if (primaryDB.getRAC() != null) {
            RACDatabase primaryRAC = primaryDB.getRAC();
            List<RACDBInstance> racInsts = primaryRAC.getDbInstances();
            if (racInsts != null && racInsts.size() > 0) {
                return racInsts.get(0).getRuns_from();
            }
        }

        if (primaryDB.getSI() != null) {
            SIDatabase primarySI = primaryDB.getSI();
            return primarySI.getRuns_from();
        }

        // Reached when the primary has neither usable RAC instances nor an SI database.
        throw new PatchPlanInternalException("Can not found the primary host information for standby database "
                + database.getName());
    }

    /**
     * Mirrors getPrimaryOHForStandbyRACDatabase but returns the host: the first RAC instance's
     * host, else the SI host, else a PatchPlanInternalException.
     */
    public static Host getPrimaryHostForStandbyRACDatabase(RACDatabase database){
        DB db = database.getDBsystemInterface();
        DB primaryDB = db.getPrimary();
        if (primaryDB.getRAC() != null) {
            RACDatabase primaryRAC = primaryDB.getRAC();
            List<RACDBInstance> racInsts = primaryRAC.getDbInstances();
            if (racInsts != null && racInsts.size() > 0) {
                return racInsts.get(0).getHost();
            }
        }

        if (primaryDB.getSI() != null) {
            SIDatabase primarySI = primaryDB.getSI();
            return primarySI.getHost();
        }

        throw new PatchPlanInternalException("Can not found the primary host information for standby database "
                + database.getName());
    }

    /**
     * Builds a fresh command context around a database target; targets that are neither
     * RACDatabase nor SIDatabase give null.
     */
    public static CommandContext resetContext(AbstractBaseTarget db){
        if (db instanceof RACDatabase) {
          return resetContextByRACDatabase((RACDatabase)db);
        } else if (db instanceof SIDatabase) {
          return resetContextBySIDatabase((SIDatabase)db);
        }
        return null;
    }

    /**
     * The context names the SI database as primary target and carries its one host and one Oracle
     * home.
     */
    public static CommandContext resetContextBySIDatabase(SIDatabase sidb) {
        CommandContext context = new CommandContext();
        List<Host> hosts = new ArrayList<Host>();
        List<OracleHome> oracleHomeList = new ArrayList<OracleHome>();
        oracleHomeList.add(sidb.getRuns_from());
        hosts.add(sidb.getHost());
        context.setPrimaryTarget(sidb);

        context.putTargets(hosts);
        context.putTargets(oracleHomeList);

        return context;
    }

    /**
     * The context names the RAC database as primary target and carries its instances, hosts and
     * homes.
     */
    public static CommandContext resetContextByRACDatabase(RACDatabase racDB) {
        CommandContext context = new CommandContext();
        List<RACDBInstance> instances = new ArrayList<RACDBInstance>();
        List<Host> hosts = new ArrayList<Host>();
        List<OracleHome> oracleHomeList = new ArrayList<OracleHome>();

        // The three lists are filled in instance order, one entry per instance, so a host or home
        // shared by two instances is added twice.
        for (RACDBInstance inst : racDB.getDbInstances()) {
            instances.add(inst);
            hosts.add(inst.getHost());
            oracleHomeList.add(inst.getRuns_from());
        }

        context.setPrimaryTarget(racDB);
        context.putTargets(instances);
        context.putTargets(hosts);
        context.putTargets(oracleHomeList);

        return context;
    }

    /**
     * Builds the context for the database that the given target's DB names as its primary, not for
     * the target itself; null when no primary is reported or the primary has neither a RAC nor an
     * SI link.
     */
    public static CommandContext resetContextForStandbyDB(AbstractBaseTarget primaryTarget) {
        DB primaryDB = null;
        CommandContext context = null;

        if (primaryTarget instanceof RACDatabase) {
            RACDatabase rac = (RACDatabase) primaryTarget;
            primaryDB = rac.getDBsystemInterface().getPrimary();

        } else if (primaryTarget instanceof SIDatabase) {
            SIDatabase si = (SIDatabase) primaryTarget;
            primaryDB = si.getDBsystemInterface().getPrimary();
        }

        if (primaryDB != null && primaryDB.getRAC() != null) {
            context = resetContextByRACDatabase(primaryDB.getRAC());
        } else if (primaryDB != null && primaryDB.getSI() != null) {
            context = resetContextBySIDatabase(primaryDB.getSI());
        }

        return context;
    }
    /*
     * Whether standby db is on remote cluster or not.
     */
    public static boolean isRemoteDB(AbstractBaseTarget target) {
        // A database counts as local when an equal entity of the same type is in the planner's
        // system instance; any other target type, or no match, gives true.
        SystemInstance si = PatchPlanner.getInstance().getSystemInstance();
        if (target instanceof RACDatabase) {
            RACDatabase rac = (RACDatabase) target;
            List<RACDatabase> racList = si.getTargetsOfType(RACDatabase.class);
            for (RACDatabase entity : racList) {
                if (entity.equals(rac)) {
                    return false;
                }
            }
        } else if (target instanceof SIDatabase) {
            SIDatabase sidb = (SIDatabase) target;
            List<SIDatabase> sidbList = si
                    .getTargetsOfType(SIDatabase.class);

            for (SIDatabase entity : sidbList) {
                if (entity.equals(sidb)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Picks the SID a step should use: an instance's own name, the SI instance name, or for a RAC
     * database the instance on the step's host; other target types throw PatchPlanException.
     */
    public static String getOracleSID(ExecutionStep executionStep,
            AbstractBaseTarget primaryTarget) {
        if (primaryTarget instanceof RACDBInstance) {
            RACDBInstance instance = (RACDBInstance) primaryTarget;
            return instance.getInstanceName();
        } else if (primaryTarget instanceof RACDatabase) {
            RACDatabase racDB = (RACDatabase) primaryTarget;
            for (RACDBInstance rdbi : racDB.getDbInstances()) {
                // Hosts are matched by exact host-name string equality, so names that differ only
                // in case or domain suffix do not match and the method throws.
                if (executionStep.getHost().getHostName()
                        .equals(rdbi.getHost().getHostName())) {
                    return rdbi.getInstanceName();
                }
            }
            throw new PatchPlanException(
                    "There is no RAC DB Instance running on"
                            + executionStep.getHost().getHostName());
        } else if (primaryTarget instanceof SIDatabase) {
            SIDatabase siDB = (SIDatabase) primaryTarget;
            return siDB.getInstanceName();
        } else {
            throw new PatchPlanException("Can not get OracleSID from "
                    + primaryTarget.getClass().getName());
        }
    }

    /**
     * Finds the version of a RAC database with an instance running from this home, compared by
     * path; null when none does.
     */
    public static String getRACDBVersionForCurrentHome(OracleHome oh) {

        String dbVersion = null;
        RACDatabase racDB = null;

        OracleHome oracleHome = oh;
        // A home with an original home is looked up by that original's path, so the version is
        // found from the instance path of the original.
        if (oh.getOriginalOracleHome() != null) {
            oracleHome = oh.getOriginalOracleHome();
        }

        for (BaseClass bc : PatchPlanner.getInstance().getConfigGraph()
                .getSystemInstance().getEntities()) {
            if (bc instanceof RACDatabase) {
                racDB = (RACDatabase) bc;
                for (RACDBInstance racDBInst : racDB.getDbInstances()) {
                    if (racDBInst.getRuns_from().getPath()
                            .equals(oracleHome.getPath())) {
                        dbVersion = racDB.getVersion();
                        // The break ends only the instance loop, so the scan goes on through later
                        // RAC databases and the last matching one sets the version.
                        break;
                    }
                }
            }
        }
        return dbVersion;
    }

    /**
     * True when some Oracle home has the CRS home type, the patches bag holds patches for the CRS
     * applicability type, the skipped-target map has no CRSCluster entry, and the cluster carries
     * no skip cookie.
     */
    @SuppressWarnings("squid:S3776")
    public static boolean isGIPatchingRequested() {

        boolean isGIPatchingRequested = false;

        OracleHome oh = null;

        for (BaseClass bc : PatchPlanner.getInstance().getConfigGraph()
                .getSystemInstance().getEntities()) {

            if (bc instanceof OracleHome) {
                oh = (OracleHome) bc;

                // The entity is OH and the home type is CRS
                // Also ensure CRS is not skipped
                if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs
                        .toString().equals(oh.getHomeType())
                        && !PatchPlanner
                                .getInstance()
                                .getOPlanEnv()
                                .getPatchesBag()
                                .getPatchesForTargetType(
                                        CommandUtils
                                                .getApplicabilityTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs.toString()))
                                .isEmpty()
                        && PatchPlanner.getInstance().getOPlanEnv()
                                .getSkippedTargetMap()
                                .get(CRSCluster.class) == null
                        && !isGIMarkedForSkip()) {
                    isGIPatchingRequested = true;
                    break;
                }
            }
        }
        return isGIPatchingRequested;
    }

    /**
     * True when the first CRSCluster in the system instance carries a SkipTargetCookie property.
     */
    public static boolean isGIMarkedForSkip() {
        boolean isGIMarkedForSkip = false;

        List<CRSCluster> crss = PatchPlanner.getInstance().getConfigGraph()
                .getSystemInstance().getTargetsOfType(CRSCluster.class);
        // Assumes at least one CRSCluster is in the system instance; only the first one found is
        // checked.
        CRSCluster crs = crss.get(0);
        logger.fine("Checking CRSCluster: " + crs);
        if (crs.getProperty(SkipTargetCookie.class) != null) {
            isGIMarkedForSkip = true;
        }

        return isGIMarkedForSkip;
    }
    /**
     * Same test as isGIMarkedForSkip for the first HAS target, and it likewise assumes at least
     * one exists.
     */
    public static boolean isSIHAMarkedForSkip() {

        boolean isSIHAMarkedForSkip = false;

        List<HAS> hasList = PatchPlanner.getInstance().getConfigGraph()
                .getSystemInstance().getTargetsOfType(HAS.class);
        HAS has = hasList.get(0);
        logger.fine("Checking HAS: " + has);

        if (has.getProperty(SkipTargetCookie.class) != null) {
            isSIHAMarkedForSkip = true;
        }

        return isSIHAMarkedForSkip;
    }



    /**
     * True when the homes, taken together, hold a requested GI home and a requested RAC home; the
     * two can be different homes. A RAC home is requested when it has the RAC home type, RAC
     * patches exist, and the skipped-target map does not list the home name under RACDatabase.
     */
    public static boolean isGIAndRACPatchingRequested() {
        boolean isGIAndRACPatchingRequested = false;
        boolean isGIRequested = false;
        boolean isRACRequested = false;

        OracleHome oh = null;

        for (BaseClass bc : PatchPlanner.getInstance().getConfigGraph()
                .getSystemInstance().getEntities()) {

            // Each flag's own guard stops its test once it is set, so the patches bag, skip map
            // and cluster cookie are not queried again for later homes.
            if (bc instanceof OracleHome) {
                oh = (OracleHome) bc;

                // Check GI is requested
                // Also ensure CRS is not skipped
                if (!isGIRequested
                        && CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs
                                .toString().equals(oh.getHomeType())
                        && !PatchPlanner
                                .getInstance()
                                .getOPlanEnv()
                                .getPatchesBag()
                                .getPatchesForTargetType(
                                        CommandUtils
                                                .getApplicabilityTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs.toString()))
                                .isEmpty()
                        && PatchPlanner.getInstance().getOPlanEnv()
                                .getSkippedTargetMap()
                                .get(CRSCluster.class) == null && !isGIMarkedForSkip()) {
                    isGIRequested = true;

                }

                // Check RAC is requested
                if (!isRACRequested
                        && CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac
                                .toString().equals(oh.getHomeType())
                        && !PatchPlanner
                                .getInstance()
                                .getOPlanEnv()
                                .getPatchesBag()
                                .getPatchesForTargetType(
                                        CommandUtils
                                                .getApplicabilityTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString()))
                                .isEmpty()
                        && (PatchPlanner
                                .getInstance()
                                .getOPlanEnv()
                                .getSkippedTargetMap()
                                .get(RACDatabase.class) == null ||
                                !PatchPlanner
                                .getInstance()
                                .getOPlanEnv()
                                .getSkippedTargetMap()
                                .get(RACDatabase.class)
                                .contains(oh.getName()))
                        && oh.getProperty(SkipTargetCookie.class) == null) {

                    // Unlike the GI test, a RAC home can also be skipped on its own, through the
                    // map entry for its name or a SkipTargetCookie on the home.
                    isRACRequested = true;
                }

                // break the loop when both settings found
                if (isGIRequested && isRACRequested) {
                    // Both flags must be true; reaching the end of the entities with only one
                    // gives false.
                    isGIAndRACPatchingRequested = true;
                    break;
                }
            }
        }
        return isGIAndRACPatchingRequested;
    }

    /**
     * True when the primary patch package, or any OPatchSingleton inside a Bundle or
     * CompositePatch, reports SQL patch upgrade mode; other package types give false.
     */
    public static boolean isSQLPatchUpgradeMode() {
        boolean isSQLPatchUpgradeMode = false;

        PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();

        if (patch instanceof Bundle) {
            List<GenericPatch> subPatches = ((Bundle) patch).getSubPatches();

            for (GenericPatch subPatch : subPatches) {
                if (subPatch instanceof OPatchSingleton) {
                    OPatchSingleton subpatch = (OPatchSingleton) subPatch;
                    // A null upgrade-mode value counts as false, and the first true sub-patch
                    // returns at once.
                    if (null != subpatch.getSqlPatchUpgradeMode()) {
                        isSQLPatchUpgradeMode = subpatch
                                .getSqlPatchUpgradeMode();
                    } else {
                        isSQLPatchUpgradeMode = false;
                    }
                    if (isSQLPatchUpgradeMode)
                        return isSQLPatchUpgradeMode;
                }
            }

        } else if (patch instanceof OPatchSingleton) {
            // A standalone singleton returns its own flag, with null read as false.
            if (null != ((OPatchSingleton) patch).getSqlPatchUpgradeMode()) {
                isSQLPatchUpgradeMode = ((OPatchSingleton) patch)
                        .getSqlPatchUpgradeMode();
            } else {
                isSQLPatchUpgradeMode = false;
            }
        } else if (patch instanceof CompositePatch) {
            // Composite packages are scanned like bundles, but only their OPatchSingleton
            // sub-patches are looked at.
            List<GenericSingletonPatch> subPatches = ((CompositePatch) patch)
                    .getSubPatches();

            for (GenericSingletonPatch singlePatch : subPatches) {
                if (singlePatch instanceof OPatchSingleton) {
                    OPatchSingleton subpatch = (OPatchSingleton) singlePatch;

                    if (null != subpatch.getSqlPatchUpgradeMode()) {
                        isSQLPatchUpgradeMode = subpatch
                                .getSqlPatchUpgradeMode();
                    } else {
                        isSQLPatchUpgradeMode = false;
                    }

                    if (isSQLPatchUpgradeMode)
                        return isSQLPatchUpgradeMode;
                }
            }
        }

        return isSQLPatchUpgradeMode;
    }

    /**
     * Replaces everything in patchLoc up to and including the first occurrence of mainPatchLoc
     * with the TEMP_PATCH_LOC value. Example: main "/stage/p1" and location "/stage/p1/sub/9" give
     * that value plus "/sub/9"; with no occurrence patchLoc comes back unchanged.
     */
    public static String getTemPatchLocForRemoteNode(String mainPatchLoc, String patchLoc) {
        int mainPatchLocIndex = patchLoc.indexOf(mainPatchLoc);
        if (mainPatchLocIndex != -1) {
            int index = mainPatchLocIndex + mainPatchLoc.length();
            String subPatch = patchLoc.substring(index);
            patchLoc = DBCommandParameters.TEMP_PATCH_LOC.getValue() + subPatch;
        }

        return patchLoc;
    }

    /**
     * Splits the command on whitespace and returns the word right after the first exact match of
     * the token. Example: "opatch apply -oh /u01/home" with "-oh" gives "/u01/home"; a missing
     * token gives null.
     */
    public static String getTokenValueFromCommand(String cmd, String token) {
        String retVal = null;
        StringTokenizer st = new StringTokenizer(cmd);
        while (st.hasMoreTokens()) {
            String param = st.nextToken();
            if ( param.equals(token) ) {
                // When the token is the last word, StringTokenizer.nextToken throws
                // NoSuchElementException here instead of returning null.
                retVal = st.nextToken();
                break;
            }
        }

        return retVal;
    }

}
