/*
 * Registers the command builders used for database patching and decides, during plan generation,
 * whether each target gets an execution step. includeTargetByVersion compares a target's version,
 * with its last dotted component dropped, against the root vertex version. When no unskipped GI or
 * SIHA home exists, it compares against the version of the databases that differ from the root
 * instead. Targets left out are recorded by class in the planner environment's skipped-target map.
 * decideBasedOnWhilePatchingTargetAttribute resolves the command's while-patching target type and
 * includes a target when its connected targets of that type pass the skip checks. Dependent state
 * is read from the PatchPlanner singleton and the passed config graph.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleDCLICommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.SkipTargetCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.AllRACOracleHomeLifeCycle;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.CopyDBHome;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.OracleHomeLifecycle;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.OracleHomeRACOneLifecycle;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.PatchRACDBHomeCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.PrePostRACPatchScriptCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.PrePostScriptCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.RACDBShellCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.RACOneDBShellCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.RelinkBinary;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.RelinkBinaryRacOn;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.RootCrsCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.SQLPatchUpgradeModeCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.SpfFilePreReqCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.SqlCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.SqlPatchCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.StopAndStartRacOneDBShellCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.StopCrsCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.StopHasCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.StopStartDbConsole;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.StopStartLogShipping;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.StopStartRedoApply;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.StopStartSidbOnly;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.SwitchGI;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.UnlockOH;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.BaseClass;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.PatchBundle;
import dbmodel.patchmodel.PatchPackage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBCommandFactory extends CommandFactory {

    /**
     * Used only for FINER tracing and for the severe message logged before a planning exception is
     * thrown.
     */
    private final Logger logger = Logger.getLogger(DBCommandFactory.class.getName());

    public DBCommandFactory() {
        super();
        // Builders go into the inherited constructables collection. Six of them (pre/post script,
        // stop CRS, unlock OH, switch GI, patch RAC DB home, copy DB home) are wrapped in a
        // SimpleDCLICommand.Builder rather than added directly.
        constructables.add(new OracleHomeLifecycle.Builder());
        constructables.add(new OracleHomeRACOneLifecycle.Builder());
        constructables.add(new SimpleDCLICommand.Builder(new PrePostScriptCommand.Builder()));
        constructables.add(new RelinkBinaryRacOn.Builder());
        constructables.add(new RelinkBinary.Builder());
        constructables.add(new RootCrsCommand.Builder());
        constructables.add(new SqlCommand.Builder());
        constructables.add(new SqlPatchCommand.Builder());
        constructables.add(new SimpleDCLICommand.Builder(new StopCrsCommand.Builder()));
        constructables.add(new StopStartDbConsole.Builder());
        constructables.add(new SimpleDCLICommand.Builder(new UnlockOH.Builder()));
        constructables.add(new SimpleDCLICommand.Builder(new SwitchGI.Builder()));
        constructables.add(new StopStartLogShipping.Builder());
        constructables.add(new StopStartRedoApply.Builder());
        constructables.add(new StopHasCommand.Builder());
        constructables.add(new RACDBShellCommand.Builder());
        constructables.add(new RACOneDBShellCommand.Builder());
        constructables.add(new AllRACOracleHomeLifeCycle.Builder());
        constructables.add(new PrePostRACPatchScriptCommand.Builder());
        constructables.add(new SimpleDCLICommand.Builder(new PatchRACDBHomeCommand.Builder()));
        constructables.add(new StopAndStartRacOneDBShellCommand.Builder());
        constructables.add(new SpfFilePreReqCommand.Builder());
        constructables.add(new SimpleDCLICommand.Builder(new CopyDBHome.Builder()));
        constructables.add(new StopStartSidbOnly.Builder());
        constructables.add(new SQLPatchUpgradeModeCommand.Builder());
    }

    /**
     * Decides whether a target is included by comparing its version with the
     * planning version. If only the databases are being patched, the version of
     * the old databases is used instead. Targets left out are recorded in the
     * skippedTargetMap.
     */
    @Override
    public boolean includeTargetByVersion(ConfigGraph g, AbstractBaseTarget abt, ExecutionMode exeMode) {
        // A null root version skips every check below, so the target is included.
        String version = g.getRootVertex().getVersion();
        PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
        String patchVersion = patch.getVersion();
        boolean isEngSystemPatch = false;
        // For an engineered-system patch or a bundle, the first sub-patch with a non-null version
        // replaces the primary package's version, and break search leaves both the loop and the
        // block. If no sub-patch has a version, the primary version is kept, but isEngSystemPatch
        // is still true.
        search:
        {
            if (patch instanceof EngineeredSystemPatch) {
                isEngSystemPatch = true;
                List<GenericPatch> list = ((EngineeredSystemPatch) patch).getSubPatches();
                for (GenericPatch subPatch : list) {
                    if (subPatch.getVersion() != null) {
                        patchVersion = subPatch.getVersion();
                        break search;
                    }
                }
            } else if (patch instanceof PatchBundle) {
                isEngSystemPatch = true;
                List<GenericPatch> list = ((PatchBundle) patch).getSubPatches();
                for (GenericPatch subPatch : list) {
                    if (subPatch.getVersion() != null) {
                        patchVersion = subPatch.getVersion();
                        break search;
                    }
                }
            }
        }
        // Example: root vertex "19.3.0.0.0", no unskipped GI or SIHA home, and one unskipped
        // database at "12.2.0.1.0" gives version "12.2.0.1.0". Every comparison below then uses
        // that database version.
        String oldDBVersion = version == null ? null : getOldDBVersionIfPatchingOnlyDB(version, patchVersion);
        if (oldDBVersion != null) {
            version = oldDBVersion;
        }
        if (version != null) {
            // Cluster and HAS targets are only filtered by version for engineered-system patches
            // and bundles. For any other patch they fall through and are included.
            if (isEngSystemPatch) {
                if (abt instanceof CRSCluster) {
                    if (!formattedVersion(version).equals(formattedVersion(abt.getVersion()))) {
                        updateSkipppedTargetMap(CRSCluster.class, abt);
                        return false;
                    }
                } else if (abt instanceof HAS) {
                    if (!formattedVersion(version).equals(formattedVersion(abt.getVersion()))) {
                        updateSkipppedTargetMap(HAS.class, abt);
                        return false;
                    }
                }
            }
            if (abt instanceof RACDatabase) {
                if (!formattedVersion(version).equals(formattedVersion(abt.getVersion()))) {
                    updateSkipppedTargetMap(RACDatabase.class, abt);
                    return false;
                }
            } else if (abt instanceof RACDBInstance) {
                if (!formattedVersion(version).equals(formattedVersion(abt.getVersion()))) {
                    return false;
                }
            } else if (abt instanceof OracleHome) {
                // For homes the result of handleOracleHome is final; the return true below is not
                // reached.
                return handleOracleHome(g, abt, version);
            }
        }
        return true;
    }

    /**
     * When no GI or SIHA home is being patched, returns the version of the
     * non-skipped databases whose version differs from the root version. If
     * there are several such versions, the one matching the patch version is
     * returned.
     *
     * @param rootVersion
     * @param patchVersion
     * @return the old database version, or null
     */
    private String getOldDBVersionIfPatchingOnlyDB(String rootVersion, String patchVersion) {
        // Scans every entity of the system instance once. It notes whether a crs or siha home
        // exists whose skip flag is not set, and collects the raw versions of unskipped databases
        // whose major version differs from the root.
        boolean isGIOrSIHAAvailable = false;
        String oldDBVersion = null;
        Set<String> setOfOldDBVersion = new HashSet<String>();
        for (BaseClass bc : PatchPlanner.getInstance().getConfigGraph().getSystemInstance().getEntities()) {
            if (bc instanceof OracleHome) {
                OracleHome oh = (OracleHome) bc;
                if (oh.getHomeType().equals("crs")) {
                    if (!DBCommandUtils.isGIMarkedForSkip()) {
                        isGIOrSIHAAvailable = true;
                    }
                } else if (oh.getHomeType().equals("siha")) {
                    if (!DBCommandUtils.isSIHAMarkedForSkip()) {
                        isGIOrSIHAAvailable = true;
                    }
                }
            }
            if (bc instanceof RACDatabase) {
                RACDatabase racDB = (RACDatabase) bc;
                // Databases without a version, or carrying a SkipTargetCookie, are ignored. The
                // set stores raw strings, so "12.2.0.1.0" and "12.2.0.1.1" are two entries even
                // though they format to the same value.
                if (racDB.getVersion() != null && racDB.getProperty(SkipTargetCookie.class) == null) {
                    if (!formattedVersion(rootVersion).equals(formattedVersion(racDB.getVersion()))) {
                        setOfOldDBVersion.add(racDB.getVersion());
                    }
                }
            }
            if (bc instanceof SIDatabase) {
                SIDatabase sidb = (SIDatabase) bc;
                if (sidb.getVersion() != null && sidb.getProperty(SkipTargetCookie.class) == null) {
                    if (!formattedVersion(rootVersion).equals(formattedVersion(sidb.getVersion()))) {
                        setOfOldDBVersion.add(sidb.getVersion());
                    }
                }
            }

        }
        // If any GI or SIHA home is being patched, null is returned and the root version stays in
        // use. With several old versions, a null patch version aborts planning with a
        // PatchPlanException; otherwise the matching version is used, which may be null.
        if (!isGIOrSIHAAvailable) {
            if (setOfOldDBVersion.size() > 1) {
                if (patchVersion == null) {
                    logger.severe("Unable to determine the Patch version. Please execute individual home compatible to the patch version");
                    throw new PatchPlanException("Unable to determine the Patch version. Please execute individual home compatible to the patch version");
                } else {
                    oldDBVersion = getDBVersionMatchingPatchVersion(patchVersion, setOfOldDBVersion);
                }
            } else if (setOfOldDBVersion.size() == 1) {
                // Exactly one old version, so it is used whatever the patch version is.
                oldDBVersion = (String) setOfOldDBVersion.toArray()[0];
            }
        }
        return oldDBVersion;
    }

    /**
     * Returns the last set element whose formatted version equals the formatted patch version, or
     * null if none matches. Iteration follows HashSet order. Example: patch "12.2.0.1.5" with set
     * {"12.2.0.1.0", "18.0.0.0.0"} yields "12.2.0.1.0".
     */
    private String getDBVersionMatchingPatchVersion(String patchVersion, Set setOfDBVersion) {
        String version = null;
        String[] listOfVersion = new String[setOfDBVersion.size()];
        setOfDBVersion.toArray(listOfVersion);
        for (String ver : listOfVersion) {
            if (formattedVersion(patchVersion).equals(formattedVersion(ver))) {
                version = ver;
            }
        }
        return version;
    }

    /**
     * Picks the version to compare from the home type. For crs and siha it is the root vertex; for
     * rac the first connected RAC instance; for sidb the first connected single-instance database.
     * Any other home type is included. On a mismatch, the crs and siha cases record the root
     * vertex under CRSCluster or HAS, not the home itself.
     */
    private boolean handleOracleHome(ConfigGraph g, AbstractBaseTarget abt, String version) {
        boolean includeTarget = true;
        OracleHome oh = (OracleHome) abt;
        if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs.toString().equals(oh.getHomeType())) {
            AbstractBaseTarget crs = g.getRootVertex();
            if (crs != null && !formattedVersion(version).equals(formattedVersion(crs.getVersion()))) {
                updateSkipppedTargetMap(CRSCluster.class, crs);
                includeTarget = false;
            }
        } else if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString().equals(oh.getHomeType())) {
            // A null or empty instance list leaves the home included.
            List<RACDBInstance> racInst = g.getConnectedTargets(oh, RACDBInstance.class);
            // All RAC instances of this home are expected to share one version, so the first one is used.
            if (racInst != null && racInst.size() > 0) {
                if (!formattedVersion(version).equals(formattedVersion(racInst.get(0).getVersion()))) {
                    // The instance's owning RAC database is recorded, so the map lists database
                    // names rather than instance names.
                    updateSkipppedTargetMap(RACDatabase.class, racInst.get(0).getDbRAC());
                    includeTarget = false;
                }
            }
        } else if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.sidb.toString().equals(oh.getHomeType())) {
            // A null or empty list leaves the home included. Only the first connected database is
            // compared.
            List<SIDatabase> sidb = g.getConnectedTargets(oh, SIDatabase.class);
            if (sidb != null && sidb.size() != 0) {
                if (!formattedVersion(version).equals(formattedVersion(sidb.get(0).getVersion()))) {
                    updateSkipppedTargetMap(SIDatabase.class, sidb.get(0));
                    includeTarget = false;
                }
            }
        } else if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.siha.toString().equals(oh.getHomeType())) {
            AbstractBaseTarget siha = g.getRootVertex();
            if (siha != null && !formattedVersion(version).equals(formattedVersion(siha.getVersion()))) {
                updateSkipppedTargetMap(HAS.class, siha);
                includeTarget = false;
            }
        }
        return includeTarget;
    }

    /**
     * Creates the per-class name list on first use. Target names are added only once, so repeated
     * exclusions of the same target leave a single entry.
     */
    private void updateSkipppedTargetMap(Class cls, AbstractBaseTarget abt) {
        if (PatchPlanner.getInstance().getOPlanEnv().getSkippedTargetMap().get(cls) == null) {
            PatchPlanner.getInstance().getOPlanEnv().getSkippedTargetMap().put(cls, new ArrayList());
        }
        if (!PatchPlanner.getInstance().getOPlanEnv().getSkippedTargetMap().get(cls).contains(abt.getName())) {
            PatchPlanner.getInstance().getOPlanEnv().getSkippedTargetMap().get(cls).add(abt.getName());
        }
    }

    /**
     * Removes the last component (the patch level) of the version.
     *
     * @param version
     * @return the version without its last component
     */
    private String formattedVersion(String version) {
        int index = version.lastIndexOf(".");
        return version.substring(0, index);
    }

    /**
     1. Include the command if the dependent targets are not skipped.
     2. A DB OracleHome (rac/sidb) is included when the HAS running on a host of this OH is being patched.
     3. A CRS OracleHome is included when a RAC Database with an instance on a host of this OH is being patched.
     */
    @Override
    protected boolean decideBasedOnWhilePatchingTargetAttribute(Command command, ConfigGraph g, AbstractBaseTarget abt) {
        // The while-patching attribute of the command's automation action, mapped to a model
        // class. It selects which connected targets decide inclusion.
        Class<? extends AbstractBaseTarget> type = SystemModelUtils.getClassForType(command.getAutomationAction().getWhilePatching());
        if (abt instanceof OracleHome) {
            OracleHome oh = (OracleHome) abt;
            if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.name().equals(oh.getHomeType())
                    || CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.sidb.name().equals(oh.getHomeType())) {
                if (HAS.class.isAssignableFrom(type)) {
                    logger.log(Level.FINER, "DBInstance OH is skipped:" + oh + " so checking if HAS instance is being patched, if so then this DBInstance OH need to be included for this step: " + command.getAutomationAction());
                    // For a rac or sidb home under a HAS-type step, the HAS check alone decides
                    // the result; the installed-component loop below is not used.
                    return shouldIncludeDBInstanceCosHASIsPatched(command, g, oh);
                }
            } else if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs.name().equals(oh.getHomeType())) {
                if (RACDatabase.class.isAssignableFrom(type)) {
                    logger.log(Level.FINER, "CRS OH is skipped:" + oh + " so checking if RAC Database is being patched, if so then this CRS OH need to be included for this step: " + command.getAutomationAction());
                    // For a crs home under a RAC-database-type step, the RAC host check alone
                    // decides the result.
                    return shouldIncludeCRSCosRACIsPatched(command, g, oh);
                }
            }
            // Every other home/type combination reaches this loop. The home is included as soon as
            // the helper accepts the connected targets of any installed component, and excluded if
            // none is accepted.
            logger.log(Level.FINER, "SkipTargetCookie is set on OracleHome target :" + abt + " and while-patching condition(" + command.getAutomationAction().getWhilePatching() + ") is set for step: " + command.getAutomationAction() + " . Going to check all the targets running from OracleHome: " + oh.getInstalledSWComponents());
            for (AbstractBaseTarget dep : oh.getInstalledSWComponents()) {
                if (CommandUtils.shouldIncludeTargetCosDependantsNotSkipped(command, g, abt, g.getConnectedTargets(dep, type))) {
                    return true;
                }
            }
            logger.log(Level.FINER, "All the targets running from this OracleHome is being skipped as well."
                            + " Hence do not generate execution step for this target. ");
            return false;
        } else if (abt instanceof RACDBInstance) {
            if (HAS.class.isAssignableFrom(type)) {
                RACDBInstance racDBInst = (RACDBInstance) abt;
                return shouldIncludeDBInstanceCosHASIsPatched(command, g, racDBInst.getRuns_from());
            }
        }
        // Targets that are not homes, and RAC instances whose step type is not HAS, are judged by
        // their own connected targets of the step type.
        return CommandUtils.shouldIncludeTargetCosDependantsNotSkipped(command, g, abt, g.getConnectedTargets(abt, type));
    }

    /**
     * Applies only when the root vertex is a cluster; any other root returns false. It returns
     * true on the first HAS that runs on one of the home's hosts and has no skip cookie set for
     * this command. Hosts are matched with equals.
     */
    private boolean shouldIncludeDBInstanceCosHASIsPatched(Command command, ConfigGraph g, OracleHome racInstanceOracleHome) {
        AbstractBaseTarget root = g.getRootVertex();
        if (root instanceof CRSCluster) {
            CRSCluster cluster = (CRSCluster) root;
            for (Host host : racInstanceOracleHome.getHosts()) {
                for (HAS has : cluster.getHAS()) {
                    if (has.getHost().equals(host)) {
                        if (!CommandUtils.isSkipTargetCookieSet(command, has)) {
                            logger.log(Level.FINER, "HAS service " + has + " running on host: " + host + "is not being skipped, hence include this step.");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies only when the root vertex is a cluster. It returns true on the first RAC database
     * that has an instance on one of the CRS home's hosts and no skip cookie set for this command.
     * Databases are tested once per matching instance.
     */
    private boolean shouldIncludeCRSCosRACIsPatched(Command command, ConfigGraph g, OracleHome crsOracleHome) {
        AbstractBaseTarget root = g.getRootVertex();
        if (root instanceof CRSCluster) {
            CRSCluster cluster = (CRSCluster) root;
            for (Host host : crsOracleHome.getHosts()) {
                for (RACDatabase rac : cluster.getDbRAC()) {
                    for (RACDBInstance raci : rac.getDbInstances()) {
                        if (raci.getHost().equals(host)) {
                            if (!CommandUtils.isSkipTargetCookieSet(command, rac)) {
                                logger.log(Level.FINER, "RAC Database " + rac + " running on host: " + host + "is not being skipped, hence include this step.");
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

}
