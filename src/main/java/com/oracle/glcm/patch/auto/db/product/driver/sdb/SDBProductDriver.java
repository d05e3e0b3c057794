/*
 * Builds an in-memory topology of a sharded Oracle database, starting from its shard catalog.
 * buildSystemInstance reads the catalog JDBC credential and queries the catalog for the
 * replication type, the sharding type and one property record per shard. It turns those records
 * into database, host and home entities and groups them into shard groups and shard spaces. It
 * then runs a detection script remotely on clustered or SIHA shard hosts to attach CRS or HAS
 * entities, and finally adds GoldenGate or Data Guard instances. All steps share the inherited ti
 * and fields set by earlier steps, so their order is fixed.
 */
package com.oracle.glcm.patch.auto.db.product.driver.sdb;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Receiver;
import com.oracle.cie.common.util.reporting.ReceiverTypes;
import com.oracle.cie.common.util.reporting.Receiving;
import com.oracle.cie.common.util.reporting.RecipientAdapter;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.ReportingException;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.SIHAProductType;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.driver.dataguard.DataGuardDriver;
import com.oracle.glcm.patch.auto.db.product.driver.jdbc.util.SDBCatalogConnection;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CatalogHomeConnectionValidator;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.GoldenGateInstance;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardGroup;
import dbmodel.db_crs.ShardProperty;
import dbmodel.db_crs.ShardSpace;
import dbmodel.db_crs.ShardedDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;

/**
 * Holds the catalog coordinates and the intermediate lists for one topology build;
 * buildSystemInstance returns the cached ti after the first successful build, so these lists are
 * filled once per driver.
 */
public class SDBProductDriver extends ProductDriver {

    Logger logger = Logger.getLogger(SDBProductDriver.class.getName());
    /**
     * Created in executeQueries from the constructor's host, port and database name plus the
     * catalog credential; every shard record comes through it.
     */
    private SDBCatalogConnection sdbCatalogConnection = null;
    /**
     * Catalog records, one per shard, with defaults applied by initializeValues; the builders skip
     * their work when this is null.
     */
    private List<ShardProperty> shardPropertyList = null;
    /**
     * Shard groups found so far, matched by name ignoring case; stays null until the first shard
     * with a non-empty group name, and is never created for user-defined sharding.
     */
    private List<ShardGroup> shardGroupList = null;
    /**
     * Shard spaces found so far; created lazily like shardGroupList and finally stored on sdb in
     * place of the empty list makeShardedDatabase set.
     */
    private List<ShardSpace> shardSpaceList = null;
    /**
     * RAC and single-instance shard databases in catalog order; the GoldenGate and Data Guard
     * steps iterate this list rather than ti.
     */
    private List<AbstractBaseTarget> shardList = null;
    protected List<OracleHome> homes = new ArrayList<OracleHome>();
    protected LocalInfo localInfo = null;
    private String host = null;
    private String port = null;
    private String dbname = null;
    /**
     * Source of both the catalog credential and the per-host credentials used for remote commands.
     */
    private CredentialManager credentialManager = null;
    /**
     * True only when the catalog reports replication type 1; it picks the replication label on sdb
     * and whether GoldenGate or Data Guard instances are built.
     */
    private boolean isOgg = false;
    /**
     * Catalog code for the sharding method: 1 system-managed, 2 user-defined, 3 composite; any
     * other value leaves sdb's sharding type unset.
     */
    private int shardingType = 0;
    private ShardedDatabase sdb = null;

    /**
     * Only stores the catalog coordinates and the credential source; no connection is made until
     * buildSystemInstance runs.
     */
    public SDBProductDriver(String host, String dbname, String port, CredentialManager credentialManager) {
        this.host = host;
        this.port = port;
        this.dbname = dbname;
        this.credentialManager = credentialManager;
    }

    /**
     * Returns the cached ti when one exists, so catalog queries and remote calls happen once per
     * driver. Only OPatchAutoException from the credential lookup is wrapped here;
     * ProductDriverException from the later steps passes through unchanged.
     */
    public SystemInstance buildSystemInstance() throws ProductDriverException {
        if (null != ti) {
            // Don't build if already built.
            return ti;
        }
        logger.finest("Started building the SystemInstance for SDB");
        String userID = "";
        String password = "";
        try {
            // The catalog credential is looked up by the catalog database name and the type jdbc;
            // its password is turned into a String for the JDBC connection.
            String key = credentialManager.getCredentialKey(dbname, "jdbc");
            Credential credential = credentialManager.getCredentialByKey(key);
            userID = credential.getUsername();
            password = new String(credential.getPassword());
            // Must run before ti and sdb are made, because makeShardedDatabase reads the isOgg and
            // shardingType values this call sets.
            executeQueries(host, dbname, port, userID, password);
            // Every builder below adds its entities to this instance, so it has to exist before
            // makeShardedDatabase.
            ti = new SystemInstance();
            makeShardedDatabase();
            // Shards go into ti first; group and space building then look them up with
            // getTargetsOfType, and for system-managed or composite sharding the spaces are built
            // from the groups.
            buildShards();
            buildShardGroups();
            buildShardSpaces();
            // Runs before the GoldenGate step because it fills each RAC shard's database instances
            // from the cluster data, and GoldenGate linking walks those instances.
            populateCRSOrHAS();
            buildGoldenGateInstances();
            // Runs last and may replace ti with the instance DataGuardDriver returns.
            buildDataGuardInstances();
        } catch (OPatchAutoException e) {
            logger.log(Level.SEVERE, "Failed to create topology :: Unable to access catalog DB credentials" + e.getMessage());
            logger.throwing("Detailed Exception : ", e.getMessage(), e);
            throw new ProductDriverException("Failed to create topology :: Unable to access catalog DB credentials" + e.getMessage());
        }
        logger.finest("Completed building SystemInstance for SDB");
        return ti;
    }

    /**
     * Gives sdb empty shard space, CRS and HAS lists so later steps can add to them without null
     * checks. It labels the replication from isOgg, maps the numeric sharding type to its text,
     * and then registers sdb in ti and makes it the top entity.
     */
    private void makeShardedDatabase() {
        sdb = new ShardedDatabase();
        List<ShardSpace> shard_spaces = new ArrayList<ShardSpace>();
        sdb.setShardSpaces(shard_spaces);
        List<CRSCluster> crs_clusters = new ArrayList<CRSCluster>();
        sdb.setCrs(crs_clusters);
        List<HAS> has = new ArrayList<HAS>();
        sdb.setHas(has);
        if (true == isOgg) {
            sdb.setReplicationType("Goldengate");
        } else {
            sdb.setReplicationType("Dataguard");
        }
        if (shardingType == 1) {
            sdb.setShardingType("system-managed");
        } else if (shardingType == 2) {
            sdb.setShardingType("user-defined");
        } else if (shardingType == 3) {
            sdb.setShardingType("composite");
        }
        // Adding sdb to the entities and setting it as top are separate; both are needed for sdb
        // to appear in ti.
        ti.getEntities().add(sdb);
        ti.setTop(sdb);
    }

    /**
     * Build the shard instances.
     */
    private void buildShards() {
        logger.finest("Building Shards");
        // Recreated on each call; the make methods also add every shard to ti, so this list and ti
        // hold the same objects.
        shardList = new ArrayList<AbstractBaseTarget>();

        if (shardPropertyList != null) {
            ListIterator<ShardProperty> shardItr = shardPropertyList.listIterator();
            while (shardItr.hasNext()) {
                ShardProperty shardProperty = shardItr.next();
                logger.fine("DB Type: " + shardProperty.getDbType());
                logger.fine("Host Name: " + shardProperty.getShardHost());
                // Types compare ignoring case: ADMIN_RAC and POLICY_RAC give a RACDatabase,
                // NON_RAC and SIHA give an SIDatabase; a record of any other type gets no entity
                // and is left out of shardList.
                if (shardProperty.getDbType().equalsIgnoreCase("ADMIN_RAC") || shardProperty.getDbType().equalsIgnoreCase("POLICY_RAC")) {
                    RACDatabase racDatabase = makeRACDatabase(shardProperty);
                    shardList.add(racDatabase);
                } else if (shardProperty.getDbType().equalsIgnoreCase("NON_RAC") || shardProperty.getDbType().equalsIgnoreCase("SIHA")) {
                    SIDatabase siDatabase = makeSIDatabase(shardProperty);
                    shardList.add(siDatabase);
                }
            }
        }
        logger.finest("BuildShards completed");
    }

    /**
     * Build the Shard Group instances.
     */
    private void buildShardGroups() {
        // User-defined sharding has no shard groups, so the whole step is skipped; those shards go
        // straight into shard spaces in buildShardSpaces.
        if (!sdb.getShardingType().equalsIgnoreCase("user-defined")) {
            logger.finest("Started building ShardGroups");
            String shardGroupName = "";
            String shardSpaceName = "";

            if (shardPropertyList != null) {
                // Walks the AbstractBaseTarget entities in ti; any target that is not a
                // RACDatabase or SIDatabase keeps the empty names and is skipped by the emptiness
                // check below.
                ListIterator<AbstractBaseTarget> shardItr = ti.getTargetsOfType(AbstractBaseTarget.class).listIterator();
                while (shardItr.hasNext()) {
                    AbstractBaseTarget shard = shardItr.next();
                    boolean isPresent = false;
                    shardGroupName = "";
                    shardSpaceName = "";
                    if (shard instanceof RACDatabase) {
                        RACDatabase racDB = (RACDatabase) shard;
                        shardGroupName = racDB.getShardProperty().getShardGroupName();
                        shardSpaceName = racDB.getShardProperty().getShardSpaceName();
                    } else if (shard instanceof SIDatabase) {
                        SIDatabase siDB = (SIDatabase) shard;
                        shardGroupName = siDB.getShardProperty().getShardGroupName();
                        shardSpaceName = siDB.getShardProperty().getShardSpaceName();
                    }
                    logger.fine("shardGroupName : " + shardGroupName);
                    if (!StringUtil.isNullOrEmpty(shardGroupName)) {

                        // The first named shard creates the list and its group. Example: shards A
                        // in g1/s1, B in G1/s1 and C in g2/s1 end as group g1 holding A and B
                        // (names match ignoring case) and group g2 holding C.
                        if (null == shardGroupList) {
                            shardGroupList = new ArrayList<ShardGroup>();
                            //create new Shard Group Object
                            ShardGroup shdGrp = createNewShardGrpObj(shardGroupName, shardSpaceName, shard);

                            shardGroupList.add(shdGrp);
                        } else {
                            // Scans every group without stopping at a match; names stay unique
                            // because a group is only created when none matched. A group keeps the
                            // shard space name of the shard that created it.
                            ListIterator<ShardGroup> shdGrpItr = shardGroupList.listIterator();
                            logger.fine("shardGroupList size : " + shardGroupList.size());

                            while (shdGrpItr.hasNext()) {
                                ShardGroup shdGrp = shdGrpItr.next();

                                logger.fine("ShardGroupName : " + shdGrp.getShardGroupName());

                                if (null != shdGrp && shdGrp.getShardGroupName() != null && shdGrp.getShardGroupName().equalsIgnoreCase(shardGroupName)) {
                                    //append a shard to existing group
                                    shdGrp.getDatabases().add(shard);
                                    isPresent = true;
                                }
                            }
                            if (!isPresent) {
                                // create a new one and append the shard to it.
                                ShardGroup shdGrp = createNewShardGrpObj(shardGroupName, shardSpaceName, shard);
                                shardGroupList.add(shdGrp);
                            }
                        }
                        logger.fine("shardGroupList size final: " + shardGroupList.size());
                    }
                }
            }
            logger.finest("Completed building ShardGroups.");
        }
    }

    /**
     * Creates a shard group holding the given shard and adds it to the system instance.
     *
     * @param shardGroupName name of the shard group
     * @param shardSpaceName name of the shard space the group belongs to
     * @param shard first shard of the group
     * @return the new shard group
     */
    private ShardGroup createNewShardGrpObj(String shardGroupName, String shardSpaceName, AbstractBaseTarget shard) {
        ShardGroup shdGrp = new ShardGroup();
        List<AbstractBaseTarget> dbList = new ArrayList<AbstractBaseTarget>();
        shdGrp.setDatabases(dbList);
        shdGrp.setShardGroupName(shardGroupName);
        shdGrp.setShardSpaceName(shardSpaceName);
        shdGrp.getDatabases().add(shard);
        // Registering the group in ti is what lets buildShardSpaces find it through
        // getTargetsOfType(ShardGroup.class).
        ti.getEntities().add(shdGrp);
        return shdGrp;
    }

    /**
     * Build the Shard Space Instances.
     */
    private void buildShardSpaces() {
        logger.finest("Started building ShardSpaces");
        String shardSpaceName = "";
        // Space names are never empty at this point for catalog shards, because initializeValues
        // replaced null or empty ones with cust_shardspace.
        if (shardPropertyList != null) {
            // System-managed and composite sharding nest shard groups inside spaces, keyed by each
            // group's recorded space name; user-defined sharding puts shard databases directly
            // into spaces.
            if (!sdb.getShardingType().equalsIgnoreCase("user-defined")) {

                // Iterates the groups buildShardGroups registered in ti, so on this path a shard
                // without a group name never reaches a space.
                ListIterator<ShardGroup> shardGrpItr = ti.getTargetsOfType(ShardGroup.class).listIterator();
                while (shardGrpItr.hasNext()) {
                    ShardGroup shdGrp = shardGrpItr.next();
                    shardSpaceName = shdGrp.getShardSpaceName();

                    logger.fine("shardSpaceName : " + shardSpaceName);
                    boolean isPresent = false;
                    if (!StringUtil.isNullOrEmpty(shardSpaceName)) {

                        if (null == shardSpaceList) {
                            shardSpaceList = new ArrayList<ShardSpace>();
                            ShardSpace shdSpc = createNewShardSpcObj(shardSpaceName, shdGrp);
                            // Spaces are added to sdb's list as they are made; the final
                            // setShardSpaces call swaps in shardSpaceList, which holds the same
                            // spaces.
                            sdb.getShardSpaces().add(shdSpc);
                            shardSpaceList.add(shdSpc);
                        } else {
                            ListIterator<ShardSpace> shdSpcItr = shardSpaceList.listIterator();
                            logger.fine("shardSpaceList size : " + shardSpaceList.size());

                            while (shdSpcItr.hasNext()) {
                                ShardSpace shdSpc = shdSpcItr.next();
                                logger.fine("ShardSpaceName : " + shdSpc.getShardSpaceName());

                                if (null != shdSpc && shdSpc.getShardSpaceName().equalsIgnoreCase(shardSpaceName)) {
                                    shdSpc.getShardGroups().add(shdGrp);
                                    isPresent = true;
                                }
                            }
                            if (!isPresent) {
                                // create a new one and append the group to it.
                                ShardSpace shdSpc = createNewShardSpcObj(shardSpaceName, shdGrp);
                                sdb.getShardSpaces().add(shdSpc);
                                shardSpaceList.add(shdSpc);
                            }
                        }
                        logger.fine("shardSpaceList size final: " + shardSpaceList.size());
                    }

                }
            } else {
                // Each RAC or single-instance shard lands in a space here, using the overload that
                // fills the space's database list rather than a group list. Example: shards A in
                // s1 and B in S1 share one space named s1, because names compare ignoring case.
                ListIterator<AbstractBaseTarget> shardItr = ti.getTargetsOfType(AbstractBaseTarget.class).listIterator();
                while (shardItr.hasNext()) {
                    AbstractBaseTarget shard = shardItr.next();
                    boolean isPresent = false;
                    shardSpaceName = "";
                    if (shard instanceof RACDatabase) {
                        RACDatabase racDB = (RACDatabase) shard;
                        shardSpaceName = racDB.getShardProperty().getShardSpaceName();
                    } else if (shard instanceof SIDatabase) {
                        SIDatabase siDB = (SIDatabase) shard;
                        shardSpaceName = siDB.getShardProperty().getShardSpaceName();
                    }
                    logger.fine("shardSpaceName : " + shardSpaceName);
                    if (!StringUtil.isNullOrEmpty(shardSpaceName)) {

                        if (null == shardSpaceList) {
                            shardSpaceList = new ArrayList<ShardSpace>();
                            //create new Shard Space Object
                            ShardSpace shdSpc = createNewShardSpcObj(shardSpaceName, shard);
                            shardSpaceList.add(shdSpc);
                        } else {
                            ListIterator<ShardSpace> shdSpcItr = shardSpaceList.listIterator();
                            logger.fine("shardSpaceList size : " + shardSpaceList.size());

                            while (shdSpcItr.hasNext()) {
                                ShardSpace shdSpc = shdSpcItr.next();

                                logger.fine("shard Space Name : " + shdSpc.getShardSpaceName());

                                if (null != shdSpc && shdSpc.getShardSpaceName() != null && shdSpc.getShardSpaceName().equalsIgnoreCase(shardSpaceName)) {
                                    //append a shard to existing space
                                    shdSpc.getDatabases().add(shard);
                                    isPresent = true;
                                }
                            }
                            if (!isPresent) {
                                // create a new one and append the shard to it.
                                ShardSpace shdSpc = createNewShardSpcObj(shardSpaceName, shard);
                                shardSpaceList.add(shdSpc);
                            }
                        }
                        logger.fine("shardSpaceList size final: " + shardSpaceList.size());
                    }
                }
            }
        }
        // Applies to both branches; when shardPropertyList is null or no space name was found,
        // sdb's shard spaces become null.
        sdb.setShardSpaces(shardSpaceList);
        logger.finest("Completed building ShardSpaces.");
    }

    /**
     * Creates a shard space holding the given shard group and adds it to the system instance.
     *
     * @param shardSpaceName name of the shard space
     * @param shdGrp first shard group of the space
     * @return the new shard space
     */
    private ShardSpace createNewShardSpcObj(String shardSpaceName, ShardGroup shdGrp) {
        ShardSpace shdSpc = new ShardSpace();
        List<ShardGroup> shdGrpList = new ArrayList<ShardGroup>();
        shdSpc.setShardGroups(shdGrpList);
        shdSpc.setShardSpaceName(shardSpaceName);
        shdSpc.getShardGroups().add(shdGrp);
        ti.getEntities().add(shdSpc);
        return shdSpc;
    }

    /**
     * Variant for user-defined sharding: the space starts with the shard itself in its database
     * list and gets no group list.
     */
    private ShardSpace createNewShardSpcObj(String shardSpaceName, AbstractBaseTarget shard) {
        ShardSpace shdSpc = new ShardSpace();
        shdSpc.setDatabases(new ArrayList<AbstractBaseTarget>());
        shdSpc.setShardSpaceName(shardSpaceName);
        shdSpc.getDatabases().add(shard);
        ti.getEntities().add(shdSpc);
        return shdSpc;
    }

    /**
     * Adds the Data Guard instances when the replication type is not GoldenGate.
     */
    private void buildDataGuardInstances() {
        if (!isOgg) {
            logger.finest("Started building DataGuard instances");
            DataGuardDriver dgDriver = new DataGuardDriver();
            // Passes shardList, not ti's targets, and keeps whatever SystemInstance the driver
            // returns as the new ti.
            ti = dgDriver.addDataGuardInstances(shardList, ti);
            logger.finest("Completed building DataGuardInstances.");
        }
    }

    /**
     * Adds a GoldenGate instance per shard when the replication type is GoldenGate.
     */
    private void buildGoldenGateInstances() {
        if (isOgg) {
            logger.finest("Started building GoldenGate instances");
            if (shardList != null) {
                // One GoldenGateInstance per shard in shardList, filled from the shard's catalog
                // record: GoldenGate home, version and host.
                for (AbstractBaseTarget abt : shardList) {
                    ShardProperty shardProperty = null;
                    GoldenGateInstance goldenGateInstance = new GoldenGateInstance();
                    if (abt instanceof RACDatabase) {
                        RACDatabase racDB = (RACDatabase) abt;
                        shardProperty = racDB.getShardProperty();
                    } else if (abt instanceof SIDatabase) {
                        SIDatabase siDB = (SIDatabase) abt;
                        shardProperty = siDB.getShardProperty();
                    }
                    if (shardProperty != null) {
                        goldenGateInstance.setGoldenGateHome(shardProperty.getGoldenGateHome());
                        goldenGateInstance.setVersion(shardProperty.getGoldenGateVersion());
                        goldenGateInstance.setHostName(shardProperty.getShardHost());
                        // The owner is read remotely by listing ggsci inside the GoldenGate home
                        // on the shard host.
                        goldenGateInstance.setOwner(getHomeOwner(shardProperty.getShardHost(), shardProperty.getGoldenGateHome(), true));
                        ti.getEntities().add(goldenGateInstance);

                        // Finds the shard in ti by identity, not equality. A single-instance shard
                        // gets the instance directly; a RAC shard hands the same instance to each
                        // of its database instances, which populateCRSOrHAS copied from the
                        // cluster data.
                        for (BaseClass base : ti.getEntities()) {
                            if (base != abt) {
                                continue;
                            }
                            if (base instanceof SIDatabase) {
                                SIDatabase sidb = (SIDatabase) base;
                                sidb.setGoldenGateInstance(goldenGateInstance);
                            } else if (base instanceof RACDatabase) {
                                RACDatabase racdb = (RACDatabase) base;
                                for (RACDBInstance dbInst : racdb.getDbInstances()) {
                                    dbInst.setGoldenGateInstance(goldenGateInstance);
                                }

                            }
                        }
                    }
                }
            }
            logger.finest("Completed building GoldenGateInstances.");
        }
    }

    /**
     * Uses the shard name as name, database name and instance name; the primary flag comes from
     * the catalog's Y value and standby is its negation.
     */
    private SIDatabase makeSIDatabase(ShardProperty shardProperty) {
        logger.finest("makeSIDatabase start");
        SIDatabase siDatabase = new SIDatabase();
        siDatabase.setName(shardProperty.getShardName());
        siDatabase.setDatabaseName(shardProperty.getShardName());
        siDatabase.setInstanceName(shardProperty.getShardName());

        defaultValues(siDatabase);

        siDatabase.setPrimary(readPrimaryFlag(shardProperty.getIsPrimary()));
        siDatabase.setStandby(!siDatabase.getPrimary());
        siDatabase.setVersion(shardProperty.getShardVersion());
        siDatabase.setOracleHome(shardProperty.getOraceHomePath());

        Host host = createHost(shardProperty.getShardHost());
        // addHost leaves ti unchanged when it already has a host with the same host name, ignoring
        // case; the database still keeps this new Host object.
        addHost(host);
        siDatabase.setHost(host);
        siDatabase.setOracleHome(shardProperty.getOraceHomePath());
        siDatabase.setHostName(shardProperty.getShardHost());
        // makeHome gets type sidb, so the check below always holds and the home's host list is
        // replaced with this database's Host object.
        OracleHome oh = makeHome(shardProperty, "sidb");
        if (oh.getHomeType() == null || !oh.getHomeType().equals("rac")) {
            oh.setHostName(shardProperty.getShardHost());
            List<Host> hosts = new ArrayList<Host>();
            hosts.add(host);
            oh.setHosts(hosts);
        }
        // Links both ways: the home lists the database among its installed components and the
        // database runs from the home.
        oh.getInstalledSWComponents().add(siDatabase);
        siDatabase.setRuns_from(oh);
        siDatabase.setShardProperty(shardProperty);
        ti.getEntities().add(siDatabase);
        return siDatabase;
    }

    /**
     * Unlike makeSIDatabase, sets no instance name and attaches no Host object; only the host name
     * is kept, which populateCRSOrHAS reads. Database instances are filled in later from the
     * cluster data by getRacInstances.
     */
    private RACDatabase makeRACDatabase(ShardProperty shardProperty) {
        logger.finest("makeRACDatabase start");
        RACDatabase racDatabase = new RACDatabase();
        racDatabase.setName(shardProperty.getShardName());
        racDatabase.setDatabaseName(shardProperty.getShardName());

        defaultValues(racDatabase);

        racDatabase.setPrimary(readPrimaryFlag(shardProperty.getIsPrimary()));
        racDatabase.setStandby(!racDatabase.getPrimary());
        racDatabase.setVersion(shardProperty.getShardVersion());
        racDatabase.setOracleHome(shardProperty.getOraceHomePath());

        Host host = createHost(shardProperty.getShardHost());
        addHost(host);
        racDatabase.setHostName(shardProperty.getShardHost());
        OracleHome oh = makeHome(shardProperty, "rac");
        racDatabase.setOracleHome(shardProperty.getOraceHomePath());
        racDatabase.setShardProperty(shardProperty);

        List<OracleHome> homes = new ArrayList<OracleHome>();
        homes.add(oh);
        // The new home becomes the only entry in this Host object's home list.
        host.setOracleHomes(homes);
        ti.getEntities().add(racDatabase);
        return racDatabase;
    }

    /**
     * Creates the Oracle home of a shard and determines its owner on the shard host.
     *
     * @param shardProperty shard details from the catalog
     * @param dbtype home type
     * @return the Oracle home
     */
    private OracleHome makeHome(ShardProperty shardProperty, String dbtype) {

        OracleHome oh = new OracleHome();
        oh.setHomeName(shardProperty.getShardName());
        oh.setHostName(shardProperty.getShardHost());

        List<Host> hosts = new ArrayList<Host>();
        hosts.add(createHost(shardProperty.getShardHost()));
        ti.getEntities().add(createHost(shardProperty.getShardHost()));
        oh.setHosts(hosts);

        oh.setPath(shardProperty.getOraceHomePath());
        oh.setHomeType(dbtype);
        oh.setInstalledSWComponents(new ArrayList<>());

        // The owner lookup needs a remote credential for the shard host: a missing credential
        // reports EMPTY_SHARD_CREDENTIAL and a lookup failure logs a warning, and both end the JVM
        // with status 75.
        if (shardProperty.getShardHost() != null) {
            try {
                Credential credential = credentialManager.getCredential(shardProperty.getShardHost());
                if (credential == null) {
                    String message = BundleUtils.getMessage(CatalogHomeConnectionValidator.class, "EMPTY_SHARD_CREDENTIAL", shardProperty.getShardHost());
                    Reporting.report(message);
                    System.exit(75);
                }
            } catch (OPatchAutoException e) {
                logger.warning(e.getMessage());
                System.exit(75);
            }
            // The owner is read remotely from the opatchauto script inside the home and trimmed of
            // surrounding whitespace before it is stored.
            String owner = getHomeOwner(shardProperty.getShardHost(), oh.getPath(), false);
            oh.setOwner(owner.trim());
        }

        // Adds the home to ti only if no home with the same host and path is already there; the
        // caller gets this object either way.
        addHome(oh);
        return oh;
    }

    /**
     * Determines the owner of a home on a remote host.
     *
     * @param hostname host of the home
     * @param ohPath path of the home
     * @param isOggHome whether the home is a GoldenGate home
     * @return the owner of the home
     */
    private String getHomeOwner(String hostname, String ohPath, boolean isOggHome) {
        String owner = null;
        try {
            HostImpl hostImpl = createHostImpl(credentialManager, hostname, ohPath);
            RemoteConnectionHandler handler = PatchActionUtil.getHandler(hostImpl);
            if (isOggHome) {
                // The third field of ls -ld output is the file owner, which awk prints. shellQuote
                // keeps a path with spaces as one argument. GoldenGate homes are probed through
                // ggsci, Oracle homes through OPatch/opatchauto.
                owner = handler.exec("ls -ld " + shellQuote(ohPath + "/ggsci") + " | awk '{print $3}'");
            } else {
                owner = handler.exec("ls -ld " + shellQuote(ohPath + "/OPatch/opatchauto") + " | awk '{print $3}'");
            }
            logger.fine("Home owner of home " + ohPath + " on host " + hostname + " : " + owner);
        } catch (RemoteConnectionException ex) {
            logger.throwing("Detailed Exception while determing home owner : ", ex.getMessage(), ex);
            // A connection failure reports published message 72077 with the path and host, then
            // ends the JVM with status 77.
            Reporting.report(OPatchAutoHelper.getPublishedMessage("72077", new Object[]{ohPath, hostname}));
            System.exit(77);
        }

        return owner;
    }

    /**
     * Returns true only when the host was added. Hosts match on host name ignoring case, so node1
     * and NODE1 count as one; createHost has already cut off any domain, so node1.example.com
     * matches node1 as well.
     */
    private boolean addHost(Host host) {
        boolean found = false;
        for (Host h : ti.getTargetsOfType(Host.class)) {
            if (null != h && null != h.getHostName() && h.getHostName().equalsIgnoreCase(host.getHostName())) {
                found = true;
                break;
            }
        }
        if (!found) {
            ti.getEntities().add(host);
        }
        return !found;
    }

    /**
     * Returns true only when the home was added. Two homes match when host names are equal
     * ignoring case and paths are exactly equal, so /u01/db and /u01/db/ count as different homes.
     */
    private boolean addHome(OracleHome oh) {
        boolean found = false;
        for (OracleHome home : ti.getTargetsOfType(OracleHome.class)) {
            if (null != home && null != home.getHostName() && home.getHostName().equalsIgnoreCase(oh.getHostName())
                    && null != home.getPath() && home.getPath().equals(oh.getPath())) {
                found = true;
                break;
            }
        }
        if (!found) {
            ti.getEntities().add(oh);
        }
        return !found;
    }

    /**
     * Collects the replication type, sharding type and shard details from the catalog.
     *
     * @param host catalog host
     * @param dbname catalog database name
     * @param port catalog port
     * @param userID catalog user
     * @param password catalog password
     * @throws ProductDriverException if the catalog cannot be queried
     */
    private void executeQueries(String host, String dbname, String port, String userID, String password) throws ProductDriverException {
        logger.info("Going to collect shard details from catalog");
        sdbCatalogConnection = new SDBCatalogConnection(host, port, dbname, userID, password);
        try {
            // Code 1 means GoldenGate; every other value leaves isOgg false and selects Data
            // Guard.
            int replType = sdbCatalogConnection.getReplicationType();
            isOgg = false;
            if (replType == 1) {
                isOgg = true;
            }

            shardingType = sdbCatalogConnection.getShardingType();
            // isOgg must already be set here, since it is passed to the catalog query for the
            // shard details.
            shardPropertyList = sdbCatalogConnection.getAllShardDBDetails(isOgg);
            // Defaults are applied right after loading, so every later builder sees the filled
            // values.
            initializeValues();
        } catch (SQLException e) {
            logger.throwing("Unable to retrieve data from catalog database : ", e.getMessage(), e);
            // Only SQL failures are wrapped, with the catalog database name in the message.
            throw new ProductDriverException("Unable to retrieve data from catalog database " + dbname + " : \n" + e.getMessage());
        }
        logger.finest("Finished collecting data from catalog");
    }

    /**
     * Sets the default values to the shard properties.
     */
    void initializeValues() {
        ListIterator<ShardProperty> shardItr = shardPropertyList.listIterator();
        while (shardItr.hasNext()) {
            ShardProperty shardProperty = shardItr.next();
            if (shardProperty.getShardVersion().equalsIgnoreCase("-1")) {
                shardProperty.setShardVersion("12.2.0.0");
            }

            // A null or empty shard space name becomes cust_shardspace, so space building never
            // skips a shard for lack of a space name.
            if (null == shardProperty.getShardSpaceName() || shardProperty.getShardSpaceName().isEmpty()) {
                shardProperty.setShardSpaceName("cust_shardspace");
            }
        }
    }

    /**
     * Returns true only for Y in either case; N, an empty string or any other text means the
     * database is not primary.
     */
    private boolean readPrimaryFlag(String value) {
        logger.fine("Flag from catalog: " + value);
        if (value.equalsIgnoreCase("Y")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Populate CRS instance or HAS instance based on the DB Type.
     *
     * @throws ProductDriverException
     */
    private void populateCRSOrHAS() throws ProductDriverException {

        // Host names already covered by a discovered cluster or HAS; a later shard on one of them
        // does not run the remote script again. Example: a cluster found through a shard on node1
        // lists node1 and node2, so a shard on node2 is skipped. List.contains matches
        // case-sensitively.
        List<String> hostNames = new ArrayList<String>();
        boolean hostFound = false;
        List<AbstractBaseTarget> shards = ti.getTargetsOfType(AbstractBaseTarget.class);
        for (AbstractBaseTarget shard : shards) {
            HostImpl hostImpl = null;
            hostFound = false;
            String shardDbtype = "";
            String hostname = null;
            String oracleHome = null;

            //get the oracle_home
            if (shard instanceof SIDatabase) {
                SIDatabase sidb = (SIDatabase) shard;
                hostname = sidb.getHost().getHostName();
                oracleHome = sidb.getOracleHome();
                shardDbtype = sidb.getShardProperty().getDbType();
                // Single-instance shards are built only for NON_RAC and SIHA, so here only SIHA
                // shards get a HostImpl; NON_RAC shards fail the type check below and are passed
                // over.
                if (shardDbtype.equalsIgnoreCase("ADMIN_RAC") || shardDbtype.equalsIgnoreCase("POLICY_RAC") || shardDbtype.equalsIgnoreCase("SIHA")) {
                    logger.fine("Creating hostimpl for the rac db : '" + sidb.getDatabaseName() + "' on host '" + hostname + "' on home '" + oracleHome + "'");
                    hostImpl = createHostImpl(credentialManager, hostname, oracleHome);
                }

            } else if (shard instanceof RACDatabase) {
                RACDatabase racdb = (RACDatabase) shard;
                hostname = racdb.getHostName();
                oracleHome = racdb.getOracleHome();
                shardDbtype = racdb.getShardProperty().getDbType();
                //create host impl
                logger.fine("Creating hostimpl for the rac db : '" + racdb.getDatabaseName() + "' on host '" + hostname + "' on home '" + oracleHome + "'");
                hostImpl = createHostImpl(credentialManager, hostname, oracleHome);
            }

            // Targets that are neither SIDatabase nor RACDatabase keep the initial empty literal
            // and are skipped here.
            if (shardDbtype == "") {
                continue;
            }

            // if it is the host containing the crs/has, invoke the perl scripts.
            if (shardDbtype.equalsIgnoreCase("ADMIN_RAC") || shardDbtype.equalsIgnoreCase("POLICY_RAC") || shardDbtype.equalsIgnoreCase("SIHA")) {
                if (hostNames.contains(hostname)) {
                    hostFound = true;
                }
                logger.fine("Is host found in the list of hostnames " + hostNames + " :" + hostFound);
                if (!hostFound) {
                    String currentHostName = hostImpl.getHost();
                    // The short name drives the file name: node1.example.com gives node1 and
                    // opatch_remote_node1_config.xml, and postExecute uses the same short name to
                    // pick the matching cluster node.
                    if (currentHostName != null && (currentHostName.indexOf(".") != -1)) {
                        currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
                    }
                    String xmlFileName = "opatch_remote_" + currentHostName + "_config.xml";
                    // Runs detecthas.pl on the shard host and copies the XML it writes into the
                    // local opatchauto home; postExecute then reads that copy.
                    findRemoteHostDetails(oracleHome, hostImpl, xmlFileName);
                    AbstractBaseTarget abt = null;
                    try {
                        abt = postExecute(OPatchAutoHelper.getOPatchAutoHome(), xmlFileName, currentHostName, oracleHome);
                    } catch (OPatchAutoException e) {
                        logger.throwing("Exception while trying to get the localhome : ", e.getMessage(), e);
                        throw new ProductDriverException("Exception while trying to get the localhome : " + e.getMessage());
                    }
                    // For a cluster all node names are recorded, for HAS its single host, and the
                    // entity is added both to sdb and to ti; a null result records nothing, so the
                    // next shard on that host triggers the script again.
                    if (abt != null && (abt instanceof CRSCluster)) {
                        CRSCluster crs = (CRSCluster) abt;
                        for (Host node : crs.getNodes()) {
                            hostNames.add(node.getHostName());
                        }
                        sdb.getCrs().add(crs);
                        logger.fine("Adding the CRSCluster instance to ti " + crs.getName());
                        ti.getEntities().add(crs);
                    } else if (abt != null && abt instanceof HAS) {
                        HAS has = (HAS) abt;
                        hostNames.add(has.getHost().getHostName());
                        sdb.getHas().add(has);
                        logger.fine("Adding the HAS instance to ti " + has.getName());
                        ti.getEntities().add(has);
                    }
                }
            }
        }
    }

    /**
     * Runs the grid detection script on a shard host as root and fetches the XML it writes. Remote
     * output flows through a pipe into a receiver thread: extracted messages are reported as they
     * arrive, and the receiver's junk buffer is scanned for CRS error codes after the run. Setup,
     * execution and detection failures throw ProductDriverException; a failed remote cleanup is
     * only logged.
     */
    private void findRemoteHostDetails(String oracleHome, HostImpl hostImpl, String xmlFileName) throws ProductDriverException {
        RemoteConnectionHandler handler = PatchActionUtil.getHandler(hostImpl);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Obtained remote connection handler [" + handler.getClass() + "] for host "
                    + hostImpl);
        }

        String homeLocation = oracleHome;
        // Both remote tmp directories sit under the remote Oracle home; the XML is expected in the
        // instance directory under the name the caller built.
        String opatchAutoTmp = homeLocation + (DBCommonPatchingConstants.OPATCH_AUTO_DBTMP);
        String opatchAutoTmpInst = homeLocation + (DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE);
        String remoteXmlPath = opatchAutoTmpInst + xmlFileName;
        String localXmlPath;
        try {
            localXmlPath = createLocalXmlFilePath(OPatchAutoHelper.getOPatchAutoHome(), xmlFileName);
        } catch (OPatchAutoException e2) {
            logger.throwing("Exception while trying to get the localhome : ", e2.getMessage(), e2);
            throw new ProductDriverException("Exception while trying to get the localhome : " + e2.getMessage());
        }
        if (homeLocation.endsWith("/")) {
            homeLocation = homeLocation.substring(0, homeLocation.length() - 1);
        }

        String command = getRemoteCommand(oracleHome, hostImpl);
        /*
         * Create remote opatch_auto tmp dirs if they don't exist.
         */
        try {
            RemoteContentTransferHandler.getInstance().mkDirOnRemoteHost(opatchAutoTmp, handler, RemoteContentTransferHandler.DeleteStatus.NONE);
            RemoteContentTransferHandler.getInstance().mkDirOnRemoteHost(opatchAutoTmpInst, handler, RemoteContentTransferHandler.DeleteStatus.NONE);
        } catch (com.oracle.cie.remote.RemoteConnectionException e1) {
            logger.throwing("Exception while putting the container into handler : ", e1.getMessage(), e1);
            throw new ProductDriverException("Exception while putting the container into handler : " + e1.getMessage());
        }

        PipedInputStream pipedInputStream = new PipedInputStream();
        PipedOutputStream pipedOutputStream = new PipedOutputStream();

        Receiver receiver;

        try {

            // Connecting the output pipe to the input pipe is what carries the remote command's
            // output to the receiver; the stream created above only serves until this succeeds.
            pipedOutputStream = new PipedOutputStream(pipedInputStream);
            receiver = null;
        } catch (IOException e1) {
            logger.throwing("Exception : ", e1.getMessage(), e1);
            throw new ProductDriverException("Exception : " + e1.getMessage());
        }

        try {
            // Each message the receiver extracts is prefixed with < Message > : and reported as it
            // arrives, so script progress shows while the command runs.
            receiver = Receiving.addReceiver(ReceiverTypes.jackson, pipedInputStream, OPatchAutoHelper.OPATCHAUTO_REMOTE_MESSAGE_INDICATOR);
            receiver.setKeepStreamOpen(false);
            receiver.addRecipient(new RecipientAdapter() {
                public void received(Message message) {
                    message.setMessage("< Message > : " + message.getMessage());
                    Reporting.report(message);
                }
            });
        } catch (ReportingException e1) {
            logger.throwing("Exception in reciever : ", e1.getMessage(), e1);
            throw new ProductDriverException("Exception in reciever : " + e1.getMessage());
        }
        ByteArrayOutputStream junkOutputStream = new ByteArrayOutputStream();
        // Text collected here is logged after the run and searched for CRS error codes.
        receiver.setJunkOutputStream(junkOutputStream);

        try {
            // The sudo password travels in the environment map under SUDO_PASSWORD_VARIABLE, which
            // the command built by getRemoteCommand reads back.
            handler.exec(command, pipedOutputStream,
                    Collections.singletonMap(PatchActionUtil.SUDO_PASSWORD_VARIABLE, new String(hostImpl.getPassword())));
        } catch (RemoteConnectionException e) {
            logger.warning("Failure while executing : "
                    + "Output:\n****BEGIN REMOTE HOST ACTION OUTPUT****\n"
                    + junkOutputStream.toString() + "\n****END REMOTE HOST ACTION OUTPUT****");
            throw new ProductDriverException("68141 : " + e + " : " + hostImpl.getHost());
        } finally {
            // Runs even when exec fails: after a one-second pause the receiver is stopped and its
            // thread joined, so the buffer is complete before it is logged or scanned. An
            // exception thrown in this block replaces one thrown from the catch above.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.throwing("Exception in sleep : ", e.getMessage(), e);
                throw new ProductDriverException("Exception in sleep : " + e.getMessage());
            }
            Receiving.stop(receiver);
            try {
                receiver.getReceiverThread().join();
            } catch (InterruptedException e) {
                logger.throwing("Exception in join : ", e.getMessage(), e);
                throw new ProductDriverException("Exception in join  : " + e.getMessage());
            }
        }
        try {
            junkOutputStream.flush();
            junkOutputStream.close();
        } catch (IOException e) {
            logger.throwing("Exception while closing junk output stream : ", e.getMessage(), e);
            throw new ProductDriverException("Exception while closing junk output stream : " + e.getMessage());
        }
        logger.info("Output:\n****BEGIN\t REMOTE HOST ACTION OUTPUT****\n"
                + junkOutputStream.toString() + "\n****END REMOTE HOST ACTION OUTPUT****");
        if ((null != junkOutputStream) && (null != junkOutputStream.toString())) {
            // Each of these codes in the output is treated as failed communication with CRS
            // services; the failure is reported and stops topology discovery as a whole.
            if ((junkOutputStream.toString().indexOf("PRKH-3003") != -1)
                    || (junkOutputStream.toString().indexOf("PRKH-1010") != -1)
                    || (junkOutputStream.toString().indexOf("PRCT-1011") != -1)
                    || (junkOutputStream.toString().indexOf("PRCI-1117") != -1)) {
                String message = "Unable to communicate with CRS services on host : " + hostImpl.getHost();
                Reporting.report(message);
                throw new ProductDriverException(message);
            } else if (junkOutputStream.toString().indexOf("Failed to collect grid details") != -1) {
                String message = "Failed to collect details of grid environment on host : " + hostImpl.getHost();
                Reporting.report(message);
                throw new ProductDriverException(message);
            }
        }

        // Get the xml file.
        try {
            // A missing file only logs a warning here; postExecute then fails reading it with a
            // not-found error, so discovery still stops.
            if (handler.exists(remoteXmlPath)) {
                handler.get(remoteXmlPath, new File(localXmlPath));
            } else {
                logger.warning("Remote system instance xml file does not exist : " + remoteXmlPath);
            }
        } catch (RemoteConnectionException e) {
            logger.throwing("Exception while getting remote xml path : ", e.getMessage(), e);
            throw new ProductDriverException("Exception while getting remote xml path : " + e.getMessage());
        }

        // Delete the xml file from the remote host.
        try {
            // Cleanup failures are logged and swallowed; the local copy of the XML is already in
            // place.
            if (handler.exists(remoteXmlPath)) {
                handler.delete(remoteXmlPath);
            } else {
                logger.warning("Remote system instance xml file does not exist : " + remoteXmlPath);
            }
        } catch (RemoteConnectionException e) {
            logger.throwing("Exception while deleting remote xml path : ", e.getMessage(), e);
        }
    }

    /**
     * Creates the local instance directory under the opatchauto home, owned by the owner of the
     * OPATCHAUTO_DB_SCRIPT file there, and returns the XML path inside it; a failed mkdirs throws.
     */
    private String createLocalXmlFilePath(String oracleHome, String fileName) throws ProductDriverException {
        String filePath = oracleHome + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE;
        String owner = OUIDriver.checkFileOwner(new File(oracleHome, DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));

        boolean ok = DBPatchingUtil.mkdirs(filePath, owner, null);
        if (!ok) {
            throw new ProductDriverException("Unable to create the dir : " + filePath);
        }

        String localXmlPath = filePath + File.separator + fileName;
        return localXmlPath;
    }

    /**
     * Reads the system instance xml fetched from the remote host and returns the CRSCluster
     * or HAS instance found in it.
     *
     * @param oracleHome local opatchauto home holding the xml file
     * @return the CRSCluster or HAS instance, or null if none is found
     */
    private AbstractBaseTarget postExecute(String oracleHome, String xmlFileName, String currentHostName, String remoteOracleHome) throws ProductDriverException {

        // Reads the copy written by findRemoteHostDetails; the first CRSCluster or HAS in entity
        // order is returned, and the rest of the file is ignored.
        String filePath = oracleHome + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE + xmlFileName;
        logger.fine("filePath : " + filePath);
        SystemInstance si = new SystemInstance();
        try {
            si = si.readFile(new File(filePath));
        } catch (FileNotFoundException e) {
            logger.throwing("File not found : ", e.getMessage(), e);
            throw new ProductDriverException("File not found : " + filePath + " \n" + e.getMessage());
        }
        logger.fine("System instance from the remote host : \n" + si.toString());

        for (BaseClass abt : si.getEntities()) {
            if (abt instanceof CRSCluster) {
                logger.fine("Getting the CRSCluster instance  " + ((CRSCluster) abt).getName());
                CRSCluster cluster = (CRSCluster) abt;
                cluster.setHostName(currentHostName);
                // The cluster's Oracle home and the home added to ti both come from the cluster's
                // first HAS entry.
                cluster.setOracleHome(((HAS) cluster.getHAS().get(0)).getRuns_from().getPath());
                ti.getEntities().add(((HAS) cluster.getHAS().get(0)).getRuns_from());

                // Copies RAC instances before the nodes are handled, so RAC shards in ti gain
                // their instances from this cluster.
                getRacInstances(cluster);
                for (Host host : cluster.getNodes()) {
                    // Only the node whose name matches the short local host name, ignoring case,
                    // gets the grid home and is added to ti; the other nodes stay only inside the
                    // cluster.
                    if (currentHostName.equalsIgnoreCase(host.getHostName())) {
                        List<OracleHome> oracleHomes = new ArrayList<OracleHome>();
                        oracleHomes.add(((HAS) cluster.getHAS().get(0)).getRuns_from());
                        host.setOracleHomes(oracleHomes);
                        ti.getEntities().add(host);
                    }
                }
                return cluster;
            } else if (abt instanceof HAS) {
                logger.fine("Getting the HAS instance  " + ((HAS) abt).getName());
                HAS has = (HAS) abt;
                has.setHostName(currentHostName);
                // A HAS covers one host, so that host receives the home list and is added to ti.
                has.setOracleHome(has.getRuns_from().getPath());
                ti.getEntities().add(has.getRuns_from());
                List<OracleHome> oracleHomes = new ArrayList<OracleHome>();
                oracleHomes.add(has.getRuns_from());
                has.getHost().setOracleHomes(oracleHomes);
                ti.getEntities().add(has.getHost());
                return has;
            }
        }
        return null;
    }

    /**
     * Matches the cluster's RAC databases to the RACDatabase shards in ti by database name
     * ignoring case. Example: cluster database ORCL with two instances and shard orcl give the
     * shard that instance list, and both instances are added to ti.
     */
    private void getRacInstances(AbstractBaseTarget abt) {
        if (abt instanceof CRSCluster) {
            logger.fine("Getting the RACDatabase instances from CRS " + ((CRSCluster) abt).getName());
            CRSCluster crs = (CRSCluster) abt;
            List<RACDatabase> racdbsFrmCluster = crs.getDbRAC();
            List<RACDatabase> racdbs = ti.getTargetsOfType(RACDatabase.class);

            for (RACDatabase racDatabase : racdbsFrmCluster) {
                for (RACDatabase racdb : racdbs) {
                    logger.fine("Checking if the rac db names matches " + racDatabase.getDatabaseName() + " and " + racdb.getDatabaseName());
                    if (racDatabase.getDatabaseName().equalsIgnoreCase(racdb.getDatabaseName())) {
                        racdb.setDbInstances(racDatabase.getDbInstances());
                        for (RACDBInstance racdbInst : racDatabase.getDbInstances()) {
                            ti.getEntities().add(racdbInst);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the password pipe into sudo -S -u root, followed by the quoted perl path under the
     * home, the quoted detecthas.pl path and the -oh argument; sudo -S reads the password from
     * standard input, and the perl used is the one bundled in the home.
     */
    private String getRemoteCommand(String oracleHome, HostImpl hostImpl) {

        String command = "";
        String ohPath = oracleHome;

        // the password is handed to the shell through its environment (see exec), not its command line.
        command += PatchActionUtil.SUDO_PASSWORD_FROM_ENV + " | sudo -S -u root ";
        // Every path is single-quoted, so a home containing spaces or quotes stays one argument.
        String scriptCommand = shellQuote(getPerlPath(oracleHome)) + " "
                + shellQuote(ohPath + File.separator + "OPatch" + File.separator + "auto" + File.separator + "database" + File.separator + "bin" + File.separator
                + "detecthas.pl") + " " + createArgumentsForRemoteScript(ohPath);
        command += scriptCommand;

        // the password is not logged
        logger.info("command: " + "echo '****' | sudo -S -u root " + scriptCommand);
        return command;
    }

    private String getPerlPath(String oracleHome) {
        String ohPath = oracleHome;
        // Example: home /u01/db gives /u01/db/perl/bin/perl, joined with the local File.separator.
        String path = ohPath + File.separator
                + "perl" + File.separator
                + "bin" + File.separator
                + "perl";
        return path;
    }

    /**
     * Builds the arguments for the remote detecthas.pl script.
     *
     * @param ohPath path of the Oracle home
     */
    private String createArgumentsForRemoteScript(String ohPath) {
        StringBuilder sb = new StringBuilder();
        // The leading space keeps the flag apart from the script path; /u01/db gives  -oh
        // '/u01/db'.
        sb.append(" -oh ");
        sb.append(shellQuote(ohPath));
        return sb.toString();
    }

    /**
     * Wraps a value in single quotes for use as one shell word.
     *
     * @param value the value to quote
     * @return the quoted value
     */
    private static String shellQuote(String value) {
        // Each embedded single quote becomes '\'', which closes the quote, adds an escaped quote
        // and reopens it: it's becomes 'it'\''s'. A null value becomes the word null through
        // String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Builds the connection target for remote calls: the host carries the credential stored for
     * its name, and a single home at the given path, tagged with the SIHA product type, is linked
     * to it both ways. With a null manager no credential is set.
     */
    private HostImpl createHostImpl(CredentialManager credentialManager, String hostname, String oracleHomePath) {
        HostImpl hostImpl = new HostImpl();
        hostImpl.setHost(hostname);
        try {
            if (null != credentialManager) {
                Credential credential = credentialManager.getCredential(hostImpl.getHost());
                hostImpl.setCredential(credential);
            }
        } catch (OPatchAutoException ex) {
            // The method declares no throws clause, so ProductDriverException is unchecked and
            // passes through callers such as getHomeOwner, which catches only
            // RemoteConnectionException.
            throw new ProductDriverException("Exception while creating the host impl : " + ex.getMessage());
        }

        HomeImpl homeImpl = new HomeImpl();
        homeImpl.setLocation(oracleHomePath);
        ProductType productType = new SIHAProductType();
        homeImpl.addProductType(productType);
        homeImpl.setHost(hostImpl);
        logger.fine("homeImpl : " + homeImpl);
        hostImpl.addHome(homeImpl);
        logger.fine("hostImpl : " + hostImpl);

        return hostImpl;
    }

    private Host createHost(String name) {
        Host host = new Host();
        host.setName(name);

        defaultValues(host);

        host.setNodeName(name);

        if (name != null) {
            if (Pattern.matches(".*[a-zA-Z]+.*", name)) {
                if (host.getNodeName().indexOf(".") != -1) {
                    host.setDomainName(host.getNodeName().substring(host.getNodeName().indexOf(".") + 1));
                    host.setHostName(host.getNodeName().substring(0, host.getNodeName().indexOf(".")));
                } else {
                    host.setHostName(name);
                    host.setDomainName(null);
                }
            } else {
                host.setHostName(name);
                host.setDomainName(null);
            }
        }
        return host;
    }

    /**
     * Returns null on every call.
     */
    @Override
    public LocalInfo getLocalInfo() {
        return null;
    }
}
