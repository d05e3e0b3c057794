/*
 * Builds the host-and-home patching topology for a sharded database deployment.
 * createSystemInstance first obtains the system instance model from one of three sources: the
 * stored file on a resumed session, discovery from the catalog database through SDBProductDriver,
 * or a user-supplied topology file. It publishes that model to the PatchPlanner singleton and
 * caches the matching data guards, shard groups or shard spaces in fields. buildTopology later
 * reads the model back, optionally validates it, and filters its database, cluster and HAS targets
 * with isShardNeeded. createHost then turns each selected target into a host carrying a
 * DBHomeImpl. createSystemInstance must therefore run before buildTopology, because the filter
 * depends on the mode flags, option values and lists it fills.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.DatabaseProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.GISDBProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.OGGDatabaseProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.PrimaryProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.SIHASDBProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.StandbyProductType;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.driver.sdb.SDBProductDriver;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationController;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.DataGuard;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardGroup;
import dbmodel.db_crs.ShardSpace;
import dbmodel.db_crs.ShardedDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Sharded Database (SDB) implementation of TopologyBuilder - acts as adaptor
 * for SDB specific topology
 */
public class SDBTopologyBuilder extends AbstractTopologyBuilder {
    /**
     * Set from the sharded database option in createSystemInstance. When true, buildTopology runs
     * the discovery-phase validation first, and isShardNeeded selects targets by primary role or
     * by OGG grouping, ignoring the other modes.
     */
    private boolean isShardedDatabase = false;
    /**
     * Data guard mode flag; isShardNeeded checks it only when isShardedDatabase is false, and it
     * takes precedence over the shard group and shard space options.
     */
    private boolean isDataGuard = false;
    /**
     * Holds the shard group option value, or stays null when the option has no value; the space
     * option below follows the same rule.
     */
    private String shardGroupOption = null;
    private String shardSpaceOption = null;

    /**
     * Rebuilt on each buildTopology call from SI databases, RAC databases, HAS and CRS clusters,
     * in that order. The order matters for OGG selection, because the first target seen for a
     * group or space name is the one kept.
     */
    private List<AbstractBaseTarget> shardingTargets = null;
    /**
     * Filled only when a topology file is read on a fresh run with the data guard option.
     * isShardNeeded walks it in data guard mode.
     */
    private List<DataGuard> dataGuards =null;
    /**
     * Filled from every shard space of the first sharded database, on a resumed run with a group
     * or space option or from a topology file with the group option.
     */
    private List<ShardGroup> shardGroups = null;
    private List<ShardSpace> shardSpaces = null;
    /**
     * Records the shard group or shard space names already accepted for OGG patching, so each name
     * yields one target; it is reset in every buildTopology call.
     */
    private List<String> oggTargetList = null;

    /**
     * Passes command and options to the base class. The options, logger, credentialManager,
     * _linkedHomeList and topology fields used below are inherited, not declared here.
     */
    public SDBTopologyBuilder(OPatchAutoCommand command, OPatchAutoOptions options) {
        super(command, options);
    }

    /**
     * Example of the branch choice: a fresh run with only the sharded option set to true triggers
     * catalog discovery. A fresh run with a shard group option reads the topology file instead,
     * and a resumed run reads the stored file whatever options are set.
     */
    @Override
    public void createSystemInstance() throws OPatchAutoException {
        // Read up front but used only on a fresh run that has a data guard, shard group or shard
        // space option.
        OPatchAutoOption topologyFileOption = options.getOption("topology");;

        /*
        * The main method to retrieve sharding topology.
        * 1. For a resumed session the stored system instance file is read.
        * 2. Without dataGuard, shard group or shard space option, the sharding topology is
        *    discovered from the catalog database if the sharded database option is set.
        * 3. If dataGuard, shard group or shard space option is given, a topology file must be
        *    provided to allow opatchauto to determine the shards
        */
        isShardedDatabase = Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SDB.getValue()).getValue());
        // Boolean.parseBoolean yields false for null or for any text other than "true" (case
        // ignored), so a missing value turns the mode off.
        isDataGuard = Boolean.parseBoolean(options.getOption(DBProductParameterConstants.DG.getValue()).getValue());

        // An empty string still passes this null check. The fresh-run branch and createHost use
        // StringUtil.isNullOrEmpty and treat it as absent, but isShardNeeded only tests for null.
        if (options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue() != null)
        {
            shardGroupOption = options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue();
        }

        if (options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue() != null)
        {
            shardSpaceOption = options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();
        }

        File systemInstanceFile = null;

        logger.finer("command.isResumed() : " + command.isResumed());
        if(command.isResumed())
        {
            // readSystemInstanceXML comes from the base class and gives the stored model file. A
            // resumed session cannot proceed without it, so a missing file raises an error rather
            // than falling back to discovery.
            File file = readSystemInstanceXML();
            if (!file.exists())
            {
                logger.log(Level.WARNING, "File not found " + file.getAbsolutePath());
                throw new OPatchAutoException(Integer.toString(72035),
                        new Object[] { 245 });
            }
            else
            {
                try
                {
                    systemInstanceFile = file;
                    SystemInstance topologySystemInstance = new SystemInstance();
                    // readFile returns the parsed model, which replaces the empty instance created
                    // on the previous line.
                    topologySystemInstance = topologySystemInstance.readFile(systemInstanceFile);

                    // Publishing to the PatchPlanner singleton is what lets buildTopology find the
                    // model later, since no model is kept in this class.
                    PatchPlanner.getInstance().setSystemInstance(topologySystemInstance);
                    List<ShardedDatabase> shardedDatabases = topologySystemInstance.getTargetsOfType(ShardedDatabase.class);
                    // On resume only the group and space lists are rebuilt, both of them
                    // regardless of which option was given. Shard groups are gathered from every
                    // space of the first sharded database only. Data guard lists are not rebuilt
                    // here.
                    if ((shardGroupOption != null || shardSpaceOption != null) && !shardedDatabases.isEmpty()) {
                        List<ShardSpace> shardspaces = shardedDatabases.get(0).getShardSpaces();
                        shardGroups = new ArrayList<>();
                        shardSpaces = new ArrayList<>();
                        if (null != shardspaces) {
                            for (ShardSpace shardSpace : shardspaces)
                            {
                                shardGroups.addAll(shardSpace.getShardGroups());
                            }
                            shardSpaces.addAll(shardspaces);
                        }
                    }
                }
                catch (FileNotFoundException e) {
                    logger.log(Level.WARNING, "File not found : " + file.getAbsolutePath() + "   " + e.getMessage());
                    throw new OPatchAutoException(Integer.toString(72035),
                        new Object[] { 245 + e.getMessage()});
                }
            }
            logger.finer("System instance file is : " + systemInstanceFile);
        }
        else //fresh run
        {
            // Discovery happens only when none of the data guard, group or space options is set.
            // If the sharded option is also false, nothing is loaded and PatchPlanner keeps
            // whatever model it already had.
            if((!isDataGuard) && (StringUtil.isNullOrEmpty(shardGroupOption) && StringUtil.isNullOrEmpty(shardSpaceOption)))
            {
                if (isShardedDatabase)
                {
                    try
                    {
                        // Initial scan mode
                        createShardedSystemInstance();
                    }
                    catch (OPatchAutoException ex)
                    {
                        // Rewraps the discovery failure with its message and no message arguments.
                        throw new OPatchAutoException(ex.getMessage(), new Object[] { });
                    }
                }
            }
            else
            {
                // read the provided topology file
                if(topologyFileOption == null || topologyFileOption.getValue() == null)
                {
                    // Data guard, group and space modes cannot discover shards themselves, so a
                    // topology file path is required for them.
                    throw new OPatchAutoException("Topology file is not found.", new Object[] { });
                }
                else
                {
                    // The option value is used as a path as given, relative to the working
                    // directory if it is not absolute.
                    File file = new File(topologyFileOption.getValue());

                    if (!file.exists())
                    {
                        throw new OPatchAutoException("Topology file does not exist here: " + file.getAbsolutePath(), new Object[] { });
                    }
                    else
                    {
                        systemInstanceFile = file;

                        SystemInstance topologySystemInstance = new SystemInstance();
                        if(systemInstanceFile.exists()) {
                            try {
                                topologySystemInstance = topologySystemInstance.readFile(systemInstanceFile);

                                PatchPlanner.getInstance().setSystemInstance(topologySystemInstance);
                                // Consume topology file
                                ShardedDatabase shardedDatabase = topologySystemInstance.getTargetsOfType(ShardedDatabase.class).get(0);
                                // Only the first sharded database in the file is considered. A
                                // file with none makes get(0) throw, which the catch below turns
                                // into a published error.
                                List<ShardSpace> shardspaces = shardedDatabase.getShardSpaces();
                                // Precedence is data guard, then shard group, then shard space,
                                // and only the list for the chosen mode is filled. For example,
                                // data guard plus a group option fills dataGuards alone.
                                if (isDataGuard) {
                                    dataGuards = new ArrayList<>();
                                    if (null!= shardspaces) {
                                        for (ShardSpace shardSpace : shardspaces)
                                        {
                                            dataGuards.addAll(shardSpace.getDataGuards());
                                        }
                                    }
                                } else if (shardGroupOption != null) {
                                    shardGroups = new ArrayList<>();
                                    if (null!= shardspaces) {
                                        for (ShardSpace shardSpace : shardspaces)
                                        {
                                            shardGroups.addAll(shardSpace.getShardGroups());
                                        }
                                    }
                                } else if (shardSpaceOption != null) {
                                    shardSpaces = new ArrayList<>();
                                    shardSpaces.addAll(shardspaces);
                                }
                            }
                            catch (Exception e) {
                                // Any failure while reading or consuming the file is logged and
                                // rethrown with a published message built from the exception text.
                                logger.throwing("Detailed Execption while creating SystemInstance : ", e.getMessage(), e);
                                logger.log(Level.SEVERE, e.getMessage());
                                throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(e.getMessage(),
                                        new Object[] { Integer.valueOf(72063) }), new Object[] {});
                            }
                        }
                        logger.finer("System instance file is : " + systemInstanceFile);
                    }
                }
            }
        }
    }

    /**
     * Graph-based variant: it returns 0 without inspecting its arguments, so callers of this
     * overload always see success.
     */
    @Override
    public int validate(SystemInstance systemInstance, ConfigGraph configGraph) {
        return 0;
    }

    /**
     * SDB precheck logic specific to discovery topology phase
     * @param systemInstance : instance of systems object
     * @return : return status
     */
    public int validate(SystemInstance systemInstance) {
        // Parameters are stored by ValidationParamKey ordinal, and DBValidationController reads
        // them back under the same keys.
        ValidationParam params = new ValidationParam();

        String walletFile = null;

        try
        {
            OPatchAutoOption sdbOption = options.getOption(DBProductParameterConstants.SDB.getValue());
            OPatchAutoOption walletOption = options.getOption("wallet");

            // The flag is set whenever the option has any value, including "false"; only a null
            // value leaves it unset.
            if (null != sdbOption.getValue())
            {
                params.set(ValidationParamKey.SDB_OPTION.ordinal(),true);
            }
            else
            {
                logger.fine("SDB option is null");
            }

            // A failure to read options is only logged, so validation still runs, with a null
            // wallet location.
            if(walletOption != null && walletOption.getValue() != null)
            {
                walletFile = walletOption.getValue();
            }
        }
        catch (OPatchAutoException e)
        {
            logger.fine("Exception while fetching opatchauto options : " + e.getMessage());
        }

        params.set(ValidationParamKey.WALLET_LOC.ordinal(), walletFile);
        params.set(ValidationParamKey.SYSTEM_INST.ordinal(), systemInstance);
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.BUILD_TOPOLOGY);

        DBValidationController validationController = new DBValidationController();
        // Status is the error code of the first failed validation, or 0 when the returned list is
        // empty. Later failures are not reported.
        List<ValidationResult> failedValidations = validationController.invoke(params);

        int status = 0;
        if(failedValidations.isEmpty() == false) {
            status = failedValidations.get(0).getFailureReason().getErrorCode();
        }

        return status;
    }

    @Override
    public void buildTopology(CredentialManager credentialManager) throws OPatchAutoException
    {
        // Reads the model that createSystemInstance published, so calling this first would work on
        // whatever model PatchPlanner held before.
        SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
        int status = 0;

        // Only sharded mode is validated; data guard, group and space modes go straight on with
        // status 0.
        if(isShardedDatabase) {
            // Validate discovery of topology for shardedDatabase
            status = validate(systemInstance);
        }

        if (0 == status)
        {
            // The base class step runs before hosts are assembled here, and the collected hosts
            // are then passed to getTopology.
            super.buildTopology(credentialManager);

            List<Host> hostList = new ArrayList<>();
            shardingTargets = new ArrayList<>();

            List<dbmodel.common.Host> hostModelList = systemInstance.getTargetsOfType(dbmodel.common.Host.class);
            List<RACDatabase> racDatabases = systemInstance.getTargetsOfType(RACDatabase.class);
            List<SIDatabase> siDatabases = systemInstance.getTargetsOfType(SIDatabase.class);
            List<CRSCluster> cRSClusters = systemInstance.getTargetsOfType(CRSCluster.class);
            List<HAS> hases = systemInstance.getTargetsOfType(HAS.class);

            // SI databases come first, so in OGG mode an SI database is chosen over a RAC database
            // in the same group or space.
            shardingTargets.addAll(siDatabases);
            shardingTargets.addAll(racDatabases);
            shardingTargets.addAll(hases);
            shardingTargets.addAll(cRSClusters);

            // Both values are derived once from the model and passed to every isShardNeeded and
            // createHost call.
            boolean isOgg = PatchActionUtil.isOgg(systemInstance);
            String shardingType = PatchActionUtil.getShardingType(systemInstance);
            oggTargetList = new ArrayList<>();

            dbmodel.common.Host hostModel = null;
            HostImpl host = null;
            // Maps host names to the HostImpl built for them, so several targets on one node share
            // one host and that host appears in hostList once. Example: a RAC database and a CRS
            // cluster on node1 produce one host with two homes.
            Map<String, HostImpl> currentHostMap = new HashMap<>();
            for (AbstractBaseTarget shardingTarget : shardingTargets)
            {
                if (isShardNeeded(shardingTarget, isOgg, shardingType)) {
                    // A selected target whose host name is not among the model's Host targets
                    // aborts the build with published message 68149 naming that host.
                    hostModel = getHost(hostModelList, shardingTarget.getHostName());
                    host = null;

                    if (hostModel == null) {
                        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage("68149",
                                new Object[]{shardingTarget.getHostName()}), new Object[] {});
                    }
                    else {
                        logger.fine("hostModel created for : " + hostModel.getHostName());
                        // When the host already exists, createHost adds another home to it and
                        // sets its host name and credential again.
                        if (currentHostMap.size() != 0 && currentHostMap.keySet().contains(hostModel.getHostName())) {
                            host = createHost(shardingTarget, currentHostMap.get(hostModel.getHostName()), true, isOgg, shardingType);
                        } else {
                            // A new HostImpl is registered in both the map and hostList, so later
                            // targets on the same node reuse it.
                            host = createHost(shardingTarget, new HostImpl(), false, isOgg, shardingType);
                            currentHostMap.put(hostModel.getHostName(), host);
                            hostList.add(host);
                        }
                    }
                }
            }

            // hostList is never null here. An empty list means no target passed isShardNeeded,
            // which is reported as published message 68036.
            if(hostList == null || hostList.size() == 0)
            {
                throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage("68036",
                        new Object[] { }), new Object[] { });
            }

            //Fill shared home information for shared Oracle homes
            if (!_linkedHomeList.isEmpty())
            {
                // _linkedHomeList is filled by createHost for RAC and CRS homes marked as shared.
                fillSharedHomeInformation(hostList, true);
            }

            logger.finer("hostList " + hostList.size());

            // Stores the result in the inherited topology field.
            topology = getTopology(hostList);
            logger.finer("topology " + topology);
        }
        else
        {
            // A non-zero validation code becomes a published message looked up by that code.
            throw new OPatchAutoException("\n"+
                    OPatchAutoHelper.getPublishedMessage(Integer.toString(status), new Object[] {}), new Object[] {});
        }
    }

    @Override
    protected String getSystemInstanceFileName() throws OPatchAutoException {
        // Matches the file name that createSystemInstanceXML writes.
        return "opatch_sdb_config.xml";
    }

    /**
     * Validates if the given shard target is part of patching operation
     * @param shard : sharding target
     * @param isOgg : true if the topology uses OGG
     * @param shardingType : sharding type of the topology
     * @return : boolean true if the shard is needed for patching else false
     */
    private boolean isShardNeeded(AbstractBaseTarget shard, boolean isOgg, String shardingType) {
        logger.finer("Verifying shard " + shard.getName());
        // Modes are checked in a fixed order: sharded, data guard, shard group, then shard space.
        // Only the first one that is set decides; there is no fall-through to the next mode.
        if(isShardedDatabase) {
            if (shard instanceof RACDatabase) {
                RACDatabase racDatabase = (RACDatabase) shard;
                // With OGG, one database is picked per shard space for user-defined sharding and
                // per shard group otherwise. Example: group g1 holds databases a then b, so a is
                // accepted and recorded, and b is rejected.
                if(isOgg) {
                    if (shardingType.equalsIgnoreCase("user-defined")) {
                        if (!oggTargetList.contains(racDatabase.getShardProperty().getShardSpaceName())) {
                            oggTargetList.add(racDatabase.getShardProperty().getShardSpaceName());
                            return true;
                        }
                    } else {
                        if (!oggTargetList.contains(racDatabase.getShardProperty().getShardGroupName())) {
                            oggTargetList.add(racDatabase.getShardProperty().getShardGroupName());
                            return true;
                        }
                    }
                }
                else {
                    // Without OGG, only primary databases are patched in sharded mode.
                    if(racDatabase.getPrimary()) {
                        return true;
                    }
                }
            } else if (shard instanceof SIDatabase) {
                SIDatabase siDatabase = (SIDatabase)shard;
                if(isOgg) {
                    if (shardingType.equalsIgnoreCase("user-defined")) {
                        if (!oggTargetList.contains(siDatabase.getShardProperty().getShardSpaceName())) {
                            oggTargetList.add(siDatabase.getShardProperty().getShardSpaceName());
                            return true;
                        }
                    } else {
                        if (!oggTargetList.contains(siDatabase.getShardProperty().getShardGroupName())) {
                            oggTargetList.add(siDatabase.getShardProperty().getShardGroupName());
                            return true;
                        }
                    }
                }
                else {
                    if (siDatabase.getPrimary()) {
                        return true;
                    }
                }
            } else if (shard instanceof CRSCluster) {
                // Cluster and HAS targets are always included in sharded mode, whatever their
                // shard membership.
                return true;
            } else if (shard instanceof HAS) {
                return true;
            }
        }
        else if(isDataGuard)
        {
            // patching databases based on dboption
            try {
                // The database option names a data guard primary. Only configurations whose
                // primary matches it, case ignored, contribute: the primary itself and all of its
                // standbys, whether SI or RAC. Standby names must match exactly.
                OPatchAutoOption dboption = options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue());
                logger.fine(" dboption " + dboption);
                //SIDB Dataguard related information
                for(DataGuard dataGuard : dataGuards)
                {
                    // Primary-to-target name matching ignores case for SI primaries, but uses
                    // exact equals for RAC primaries below.
                    if(shard instanceof SIDatabase) {
                        if(dataGuard.getPrimary() instanceof SIDatabase) {
                            SIDatabase sidbPrimary = (SIDatabase) dataGuard.getPrimary();
                            if(sidbPrimary.getName().equalsIgnoreCase(dboption.getValue())) {
                                if (sidbPrimary.getName().equalsIgnoreCase(shard.getName())) {
                                    return true;
                                }
                                List<AbstractBaseTarget> standbys = dataGuard.getStandbyDatabases();
                                for (AbstractBaseTarget standby : standbys) {
                                    if (standby instanceof SIDatabase) {
                                        SIDatabase sidbStandby = (SIDatabase) standby;
                                        if (sidbStandby.getName().equals(shard.getName())) {
                                            return true;
                                        }
                                    } else if (standby instanceof RACDatabase) {
                                        // Standby is RAC
                                        RACDatabase racStandby = (RACDatabase)standby;
                                        if (racStandby.getName().equals(shard.getName())) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    } else if(shard instanceof RACDatabase){
                        // RAC Dataguard related information
                        if(dataGuard.getPrimary() instanceof RACDatabase) {
                            RACDatabase racPrimary = (RACDatabase) dataGuard.getPrimary();
                            List<AbstractBaseTarget> standbys = dataGuard.getStandbyDatabases();
                            if(racPrimary.getName().equalsIgnoreCase(dboption.getValue())) {
                                if (racPrimary.getName().equals(shard.getName())) {
                                    return true;
                                }
                                for (AbstractBaseTarget standby : standbys) {
                                    if (standby instanceof RACDatabase) {
                                        RACDatabase racStandby = (RACDatabase) standby;
                                        if (racStandby.getName().equals(shard.getName()) &&
                                                racPrimary.getName().equalsIgnoreCase(dboption.getValue())) {
                                            return true;
                                        }
                                    } else if (standby instanceof SIDatabase) {
                                        // Standby is SIDB
                                        SIDatabase sidbStandby = (SIDatabase)standby;
                                        if (sidbStandby.getName().equals(shard.getName())) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch(Exception ex)
            {
                // Any exception during data guard matching is logged and the target is then
                // rejected by the final return false.
                logger.warning("Error in collecting Dataguard information " + ex.getMessage());
                logger.log(Level.FINE, "Detailed Execption in  collecting Dataguard information : ", ex);
            }
        }
        else if(shardGroupOption!= null)
        {
            logger.fine(" shardGroupOption :: " + shardGroupOption);
            // The group must match the option exactly, while databases are matched to the target
            // by name with case ignored. Cluster and HAS targets are chosen only if their name
            // appears among the group's databases.
            for ( ShardGroup shardGrp : shardGroups) {
                if (shardGroupOption.equals(shardGrp.getShardGroupName())) {
                    for (AbstractBaseTarget abt : shardGrp.getDatabases()){
                        logger.fine("Comparing abt name " + abt.getName() + " and shard name " + shard.getName());
                        if( shard.getName().equalsIgnoreCase(abt.getName())) {
                            return true;
                        }
                    }
                }
            }
        }
        else if(shardSpaceOption != null)
        {
            logger.fine(" shardSpaceOption :: " + shardSpaceOption);
            // Same rule as shard group mode, applied to the databases of the shard space whose
            // name equals the option.
            for( ShardSpace shardSpc : shardSpaces) {
                logger.fine(" shardSpc.getShardSpaceName() :: " + shardSpc.getShardSpaceName());
                if (shardSpaceOption.equals(shardSpc.getShardSpaceName())) {
                    for (AbstractBaseTarget abt : shardSpc.getDatabases()){
                        logger.fine("Comparing abt name " + abt.getName() + " and shard name " + shard.getName());
                        if( shard.getName().equalsIgnoreCase(abt.getName())) {
                            return true;
                        }
                    }
                }

            }
        }
        logger.finer("Shard " + shard.getName() + " is not added to to patch target");
        // Reached when no rule in the active mode accepted the target, or when no mode flag or
        // option is set at all.
        return false;
    }

    /**
     * Creates and returns Host instance based on shard details that is used for patching.
     * @param shard : sharded database object
     * @param host : target host instance
     * @param addHomeToHost : true when the host instance already exists, else false
     * @return : Host instance
     */
    private HostImpl createHost(AbstractBaseTarget shard, HostImpl host, boolean addHomeToHost, boolean isOgg, String shardingType)
            throws OPatchAutoException {
        // Each type branch below replaces this with the target's real home, and its path and owner
        // then feed targetHome and the patch location.
        OracleHome oracleHome = new OracleHome();
        boolean isPrimary = false;
        ProductType productType = null;
        String shdGrpName = null;
        String shdSpcName = null;

        DBHomeImpl targetHome = new DBHomeImpl();

        // Set on every call, including when an existing host is reused; the value equals the map
        // key used by buildTopology.
        host.setHost(shard.getHostName());
        try
        {
            // Uses the inherited credentialManager field. When it is null, the host gets no
            // credential; when lookup fails, the message is rethrown without arguments.
            if(credentialManager != null)
            {
                Credential credential = credentialManager.getCredential(host.getHost());
                host.setCredential(credential);
            }
        }
        catch(OPatchAutoException ex)
        {
            throw new OPatchAutoException(ex.getMessage(), new Object[] { });
        }
        if(shard instanceof SIDatabase) {
            SIDatabase siDatabase = (SIDatabase) shard;
            oracleHome = siDatabase.getRuns_from();

            targetHome.setDrsetNumber(siDatabase.getShardProperty().getDrsetNumber());
            targetHome.setTargetName(siDatabase.getDatabaseName());
            targetHome.setOwner(oracleHome.getOwner());

            isPrimary = siDatabase.getPrimary();
            shdGrpName = siDatabase.getShardProperty().getShardGroupName();
            shdSpcName = siDatabase.getShardProperty().getShardSpaceName();

            // NON_RAC maps to sidb_only and SIHA to sidb; any other dbType leaves the target type
            // unset.
            if(siDatabase.getShardProperty().getDbType().equalsIgnoreCase("NON_RAC")) {
                targetHome.setTargetType("sidb_only");
            } else if(siDatabase.getShardProperty().getDbType().equalsIgnoreCase("SIHA")) {
                targetHome.setTargetType("sidb");
            }

            // Without a group or space option, the product type is OGG when OGG is in use,
            // otherwise primary or standby with the DG flag set. With either option, the generic
            // database type is used, and the group option wins if both are set.
            if(StringUtil.isNullOrEmpty(shardGroupOption) && StringUtil.isNullOrEmpty(shardSpaceOption)) {
                if(isOgg) {
                    productType = new OGGDatabaseProductType();
                    targetHome.setOgg(true);
                    targetHome.setDg(false);
                } else {
                    targetHome.setDg(true);
                    if (isPrimary) {
                        productType = new PrimaryProductType();
                        targetHome.setPrimary(true);
                    } else {
                        productType = new StandbyProductType();
                        targetHome.setPrimary(false);
                    }
                }
            } else {
                productType = new DatabaseProductType();
                if(!StringUtil.isNullOrEmpty(shardGroupOption)) {
                    targetHome.setShardGroupName(shardGroupOption);
                } else {
                    targetHome.setShardSpaceName(shardSpaceOption);
                }
            }

            // The patch location is set only by the first target placed on a host: its home path
            // plus OPATCH_AUTO_DBTMP. Later homes on that host leave it unchanged.
            if(host.getPatchLocation() == null) {
                host.setPatchLocation(oracleHome.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP);
            }
        } else if(shard instanceof RACDatabase){
            RACDatabase racDatabase = (RACDatabase)shard;
            // A RAC database's home comes from its first instance, which is cast to RACDBInstance.
            oracleHome = ((RACDBInstance)racDatabase.getDbInstances().get(0)).getRuns_from();
            targetHome.setTargetType("rac");
            targetHome.setDrsetNumber(racDatabase.getShardProperty().getDrsetNumber());
            targetHome.setTargetName(racDatabase.getDatabaseName());
            targetHome.setOwner(oracleHome.getOwner());

            isPrimary = racDatabase.getPrimary();
            shdGrpName = racDatabase.getShardProperty().getShardGroupName();
            shdSpcName = racDatabase.getShardProperty().getShardSpaceName();

            if(StringUtil.isNullOrEmpty(shardGroupOption) && StringUtil.isNullOrEmpty(shardSpaceOption)) {
                if(isOgg) {
                    productType = new OGGDatabaseProductType();
                    targetHome.setOgg(true);
                    targetHome.setDg(false);
                } else {
                    targetHome.setDg(true);
                    if (isPrimary) {
                        productType = new PrimaryProductType();
                        targetHome.setPrimary(true);
                    } else {
                        productType = new StandbyProductType();
                        targetHome.setPrimary(false);
                    }
                }
            } else {
                productType = new DatabaseProductType();
                if(!StringUtil.isNullOrEmpty(shardGroupOption)) {
                    targetHome.setShardGroupName(shardGroupOption);
                } else {
                    targetHome.setShardSpaceName(shardSpaceOption);
                }
            }

            // Shared homes are queued for fillSharedHomeInformation in buildTopology; only RAC and
            // CRS homes are checked for sharing.
            if(oracleHome.getIsShared())
            {
                addToLinkedHomeList(targetHome);
            }

            if(host.getPatchLocation() == null) {
                host.setPatchLocation(oracleHome.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP);
            }
        } else if(shard instanceof CRSCluster){
            CRSCluster crsCluster = (CRSCluster)shard;
            // A cluster's home comes from its first HAS entry.
            oracleHome = ((HAS)(crsCluster.getHAS().get(0))).getRuns_from();
            productType = new GISDBProductType();
            targetHome.setTargetType("crs");
            targetHome.setTargetName(crsCluster.getClusterName());
            targetHome.setOwner(oracleHome.getOwner());

            if(oracleHome.getIsShared())
            {
                addToLinkedHomeList(targetHome);
            }

            if(host.getPatchLocation() == null) {
                host.setPatchLocation(oracleHome.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP);
            }
        } else if(shard instanceof HAS){
            HAS has = (HAS)shard;
            oracleHome = has.getRuns_from();
            productType = new SIHASDBProductType();
            targetHome.setTargetType("siha");
            targetHome.setTargetName(has.getName());
            targetHome.setOwner(oracleHome.getOwner());

            if(host.getPatchLocation() == null) {
                host.setPatchLocation(oracleHome.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP);
            }
        }

        // This runs after the type branches, so the recorded names come from the target's shard
        // properties and replace any option value set above. For cluster and HAS targets both
        // names are null.
        targetHome.setShardGroupName(shdGrpName);
        targetHome.setShardSpaceName(shdSpcName);
        targetHome.setShardingType(shardingType);
        // Each call adds exactly one home with one product type to the host and links the home
        // back to that host.
        targetHome.addProductType(productType);
        targetHome.setLocation(oracleHome.getPath());
        targetHome.setHost(host);
        host.addHome(targetHome);

        return host;
    }

    /**
     * SDB initial scanning phase of catalog database.
     * Creates system instance that contains information about catalog,shared home,list of shards
     * for the provided catalog depending on options provided by the user.
     * @throws OPatchAutoException
     */
    private void createShardedSystemInstance() throws OPatchAutoException
    {
        OPatchAutoOption sidOption;
        OPatchAutoOption portOption;
        OPatchAutoOption hostOption;
        OPatchAutoOption walletOption;

        // Host, SID and port are filled in when missing and written back into the options, so
        // later steps that read them see the values actually used.
        sidOption = options.getOption(DBProductParameterConstants.SID.getValue());
        portOption = options.getOption(DBProductParameterConstants.PORT.getValue());
        hostOption = options.getOption("host");
        walletOption = options.getOption("wallet");

        String catalogDbHost = null;
        if(hostOption != null && hostOption.getValue() != null) {
            catalogDbHost = hostOption.getValue();
        } else {
            // Defaults to the machine opatchauto runs on when no host option is given.
            catalogDbHost = OPatchAutoHelper.getOPatchAutoHost();
            options.getOption("host").setValue(catalogDbHost);
        }

        String sid = null;
        if (sidOption != null && sidOption.getValue() != null) {
            sid = sidOption.getValue();
        } else {
            // Falls back to the ORACLE_SID environment variable, which may itself be unset, giving
            // null.
            sid = System.getenv("ORACLE_SID");
            options.getOption(DBProductParameterConstants.SID.getValue()).setValue(sid);
        }

        String port = null;
        if (portOption != null && portOption.getValue() != null) {
            port = portOption.getValue();
        } else {
            // Default port
            port = "1521";
            // Example: with no port option, discovery connects on 1521, and the port option then
            // reads "1521".
            options.getOption(DBProductParameterConstants.PORT.getValue()).setValue(port);
        }

        String walletFile = null;
        if(walletOption != null && walletOption.getValue() != null)
        {
            walletFile = walletOption.getValue();
        }

        // Discovery needs a wallet to connect to the catalog, so a missing wallet stops the run
        // with published message 68081.
        if(null == walletFile)
        {
            logger.log(Level.WARNING, "Wallet File not provided.");
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage("68081",
                    new Object[] {}), new Object[] { });
        }

        try {
            CredentialManager credentialManager = new CredentialManager();
            char[] pwd = null;

            // The wallet is opened with a null password.
            credentialManager.setWallet(new File(walletFile), pwd);
            Reporting.report(getLocalizedString("TopologyBuilder.executing.start.message"));

            // The driver builds the full sharded model from the catalog database reached through
            // host, SID and port, using the wallet's credentials.
            SDBProductDriver sdbPD = new SDBProductDriver(catalogDbHost, sid, port, credentialManager);
            SystemInstance sdbSystemInstance = new SystemInstance();

            sdbSystemInstance = sdbPD.buildSystemInstance();

            if (sdbSystemInstance == null) {
                throw new OPatchAutoException(Integer.toString(72050, 245), new Object[] {});
            }

            // The discovered model is written to disk under the name getSystemInstanceFileName
            // returns, and it is also published to PatchPlanner for buildTopology.
            File systemInstanceFile = createSystemInstanceXML();
            sdbSystemInstance.writeFile(systemInstanceFile);
            PatchPlanner.getInstance().setSystemInstance(sdbSystemInstance);

            logger.info("System instance file is : " + systemInstanceFile);
            Reporting.report(getLocalizedString("TopologyBuilder.executing.completed.message"));
        }
        catch (FileNotFoundException e) {
            logger.throwing("Detailed Execption in execute steps : ", e.getMessage(), e);
            logger.log(Level.WARNING, "File not found : " + e.getMessage());
            throw new OPatchAutoException(Integer.toString(72035),
                    new Object[] { 245 + e.getMessage() });
        }
        catch (Exception e) {
            logger.throwing("Detailed Execption in execute steps : ", e.getMessage(), e);
            logger.log(Level.WARNING, "Not able to retrieve system instance details : " + e.getMessage());
            throw new OPatchAutoException(Integer.toString(72050), new Object[] { 245 + e.getMessage() });
        }

    }

    /**
     * Get localized string
     *
     * @param key name of the string
     * @param messageFormatting arguments used in the string
     * @return the localized string
     */
    private String getLocalizedString(String key, Object... messageFormatting)
    {
        // Thin wrapper that forwards the key and formatting arguments to OPatchAutoHelper.
        return OPatchAutoHelper.getLocalizedString(key, messageFormatting);
    }

    /**
     * Creates the system instance XML file opatch_sdb_config.xml under the system instance
     * file path, owned by the Oracle Home owner.
     *
     * @return configXML file
     * @throws OPatchAutoException
     */
    @Override
    protected File createSystemInstanceXML() throws OPatchAutoException
    {
        // Below code is used to get Oracle Home owner
        File file = new File(System.getProperty("ORACLE_HOME"),
                DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT);
        // The owner of the OPATCHAUTO_DB_SCRIPT file under the ORACLE_HOME system property becomes
        // the owner of the directory and file created below.
        String ohOwner = OUIDriver.checkFileOwner(file);

        String path = getSystemInstanceFilePath();
        // The directory is created first so that the config file can be created inside it with the
        // same owner.
        DBPatchingUtil.mkdirs(path, ohOwner, null);

        String filePath = path + File.separator + "opatch_sdb_config.xml";
        DBPatchingUtil.createNewFile(filePath, ohOwner, null);

        File configXML = new File(filePath);

        return configXML;
    }

    /**
     * Get the host corresponding to given host name
     * @param hostModelList list of hosts
     * @param hostname hostname
     * @return Host corresponding to given hostname if found, otherwise null
     */
    private dbmodel.common.Host getHost(List<dbmodel.common.Host> hostModelList, String hostname)
    {
        // Linear search returning the first model Host whose getName equals the given name
        // exactly, case included. buildTopology then keys its host map by that model's
        // getHostName.
        for(dbmodel.common.Host hostModel : hostModelList)
        {
            logger.fine("Comparing hosts: " + hostModel.getName() + " and " + hostname);
            if(hostModel.getName().equals(hostname))
            {
                return hostModel;
            }
        }
        return null;
    }
}
