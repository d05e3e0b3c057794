package com.oracle.glcm.patch.auto.db.product.driver.sidb;

import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.driver.crs.AbstractCrsProductDriver;
import com.oracle.glcm.patch.auto.db.product.graphlib.CRSConfigGraph;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

/**
 * Product driver for -sidbonly: patching one single-instance database (a shard) and its home on this
 * host. It builds the system instance from the database the sharded-database session wrote (the
 * database, its host and home) and the home as the local inventory describes it; the database is the
 * top target. It also loads such a system instance into the patch planner.
 */
public class SIDBProductDriver extends ProductDriver {
    private static final Logger logger = Logger.getLogger(SIDBProductDriver.class.getName());

    private SIDatabase sidb;
    private String oracleHomePath;

    public SIDBProductDriver() {
    }

    public SIDBProductDriver(SIDatabase sidb, String oracleHomePath) {
        this.sidb = sidb;
        this.oracleHomePath = oracleHomePath;
    }

    /**
     * Loads the single-instance system instance file and sets it, with its config graph, on the
     * patch planner.
     */
    public void createSIDBSystemInstance(File systemInstanceFile) throws FileNotFoundException {
        if (systemInstanceFile == null) {
            throw new FileNotFoundException("no single-instance database configuration file");
        }
        SystemInstance systemInstance = new SystemInstance().readFile(systemInstanceFile);
        logger.log(Level.FINE, "Creating config graph from sidb instance " + systemInstanceFile);
        // the graph finds the local host among the hosts of the instance
        CRSConfigGraph configGraph = new CRSConfigGraph(systemInstance, null);
        PatchPlanner.getInstance().setSystemInstance(systemInstance);
        PatchPlanner.getInstance().setConfigGraph(configGraph);
    }

    /**
     * @return the system instance of the database, its host and its home, or null when the home is
     *         not in the local inventory
     */
    @Override
    public SystemInstance buildSystemInstance() {
        String path = oracleHomePath != null ? oracleHomePath : sidb.getOracleHome();
        OracleHome localHome = getLocalInfo().getHome(path);
        if (localHome == null) {
            logger.log(Level.SEVERE, "The Oracle home " + path + " is not in the local inventory.");
            return null;
        }

        Host host = sidb.getHost();
        if (host == null) {
            String name = localInfo.getLocalHostName();
            host = new Host();
            host.setName(name);
            host.setNodeName(name);
            host.setHostName(name);
            defaultValues(host);
        }

        OracleHome home = copyHome(localHome);
        // named after its database, as the sharded-database session names a shard's home (StopStartSidbOnly takes
        // the name of the home as the ORACLE_SID of the instance it stops and starts)
        home.setName(sidb.getName());
        home.setHomeType("sidb");
        home.setDescription(AbstractCrsProductDriver.getDescriptionMap().get("sidb"));
        home.setHostName(host.getHostName());
        List<Host> hosts = new ArrayList<Host>();
        hosts.add(host);
        home.setHosts(hosts);
        List<AbstractBaseTarget> components = new ArrayList<AbstractBaseTarget>();
        components.add(sidb);
        home.setInstalledSWComponents(components);

        sidb.setHost(host);
        sidb.setRuns_from(home);
        sidb.setOracleHome(home.getPath());
        if (sidb.getVersion() == null) {
            sidb.setVersion(home.getVersion());
        }

        ti = new SystemInstance();
        ti.getEntities().add(host);
        ti.getEntities().add(home);
        for (OUIComponent component : home.getTopLevelOUI()) {
            ti.getEntities().add(component);
        }
        ti.getEntities().add(sidb);
        ti.setTop(sidb);
        return ti;
    }

    @Override
    public LocalInfo getLocalInfo() {
        if (localInfo == null) {
            localInfo = new LocalInfo();
            localInfo.setOracleHomes(OUIDriver.getLocalInfo());
            String name = OsysUtility.getHostname();
            localInfo.setLocalHostName(name.indexOf('.') == -1 ? name : name.substring(0, name.indexOf('.')));
        }
        return localInfo;
    }
}
