/*
 * Builds a SystemInstance model of the local Grid Infrastructure setup, either a cluster or a
 * single-instance HA stack, by querying ClusterwareInfo, CommonFactory, ASMFactory and
 * DatabaseFactory. Each build entry first detects the crs type and whether the stack runs, which
 * sets the inherited crsType field that later steps branch on. It then creates the top object,
 * nodes, grid homes, ASM and databases in that order, and ends with setHomeIds. The database steps
 * share driver state: per-home database counts and an admin/policy mixed-setup flag are filled
 * before RAC and single-instance objects are made, and they decide whether a database with no
 * instances is dropped. Model objects accumulate in the inherited ti instance, and per-database
 * patch and skip maps are exposed through getters.
 */
package com.oracle.glcm.patch.auto.db.product.driver.crs;

import com.oracle.glcm.patch.auto.db.product.driver.crs.util.CRSutil;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.ASMCluster;
import dbmodel.db_crs.ASMInstance;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.PDB;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cluster.asm.ASM;
import oracle.cluster.asm.ASMFactory;
import oracle.cluster.common.Cluster;
import oracle.cluster.common.ClusterException;
import oracle.cluster.common.CommonFactory;
import oracle.cluster.common.ManageableEntityException;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.crs.CRSException;
import oracle.cluster.crs.CRSResource;
import oracle.cluster.crs.NoVersionAvailableException;
import oracle.cluster.database.Database;
import oracle.cluster.database.DatabaseException;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.database.DatabaseInstance;
import oracle.cluster.database.DatabaseType;
import oracle.cluster.database.InstanceException;
import oracle.cluster.database.Service;
import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.cluster.server.Node;
import oracle.cluster.server.Server;
import oracle.cluster.server.ServerException;
import oracle.cluster.server.ServerGroup;
import oracle.cluster.server.ServerGroupException;
import oracle.cluster.util.AlreadyStoppedException;
import oracle.cluster.util.NotExistsException;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;
import oracle.ops.mgmt.cluster.ClusterInfoException;
import oracle.ops.mgmt.cluster.NoSuchCRSHomeException;
import oracle.ops.mgmt.cluster.NoSuchExecutableException;
import oracle.ops.mgmt.nodeapps.NodeException;

/**
 * Instances come only from the two static factories. State held in fields lives as long as the
 * driver object, so a fresh driver gives a fresh build.
 */
public class CrsProductDriver extends AbstractCrsProductDriver {
   
    /** logger object */
    Logger logger = Logger.getLogger(CrsProductDriver.class.getName());
    /**
     * Non-grid Oracle homes named by the caller of buildSystemInstance(List). They are used both
     * to build database homes and, when homes were named, as the filter that decides which
     * databases are modelled.
     */
    ArrayList<File> dbHomes = new ArrayList<File>();
    /**
     * Set once a scan of databases sees both an admin-managed and a policy-managed database.
     * makeDBInstances then treats a database with no instances as skipped rather than patchable.
     * Nothing in this class sets it back to false.
     */
    private boolean isAdminPolicyDBMixedSetup= false;
    /**
     * Maps a database's user-assigned name to "adminManagedDB" or "policyManagedDB" for databases
     * left out because they have no instances in a mixed setup. It is filled by makeDBInstances
     * and read through getDBForSkipping.
     */
    private Map<String, String> dbForSkipping = new HashMap<String, String>();
    /**
     * Uses the same key and value form for RAC databases accepted for patching. It is filled by
     * makeDBInstances only, so single-instance databases never appear here.
     */
    private Map<String, String> dbForPatching = new HashMap<String, String>();
    /**
     * Created lazily on the first PRCD-1027 or PRCD-1229 fallback that finds info for a database,
     * so it stays null when none did. It holds the first entry of each such database's info list.
     */
    private List<String> lowerVersionSkippedDBHomeList = null;
    /**
     * Counts the databases seen per Oracle home path, filled by updateDBPerHome during the
     * database scans. makeRACDatabase and makeSIDatabase drop a database with no instances only
     * when its home's count is above 1.
     */
    private Map<String, Integer> databasePerHome = new HashMap<String, Integer>();

    /**
     * Private, so drivers come only from the two static factories below.
     */
    private CrsProductDriver() {
    }
    
    /**
     * This method should be called when required to instantiate a CrsProductDriver. 
     * Used when the root access to crs/rac binaries/scripts is available.
     * @return the instance of CrsProductDriver
     */
    public static final CrsProductDriver getCrsProductDriverForRootAccess() {
        CrsProductDriver driver = new CrsProductDriver();
        return driver;
    }
    
    /**
     * This method should be called when required to instantiate a CrsProductDriver. 
     * Used when the root access to crs/rac binaries/scripts is not available.
     * @param password the password stored in the driver
     * @return the instance of CrsProductDriver
     */
    public static final CrsProductDriver getCrsProductDriverForNonRootAccess(String password) {
        CrsProductDriver driver = new CrsProductDriver();
        // Stored in the inherited password field. The root-access factory leaves that field as it
        // is.
        driver.password = password;
        return driver;
    }

    /**
     * Builds the model for the listed homes only. Each path is sorted into one of three groups: a
     * software-only grid home (a member of crsSftwareInsOnly), the configured grid home returned
     * by detectCrsHome, or a database home. File.equals compares abstract pathnames, so a path
     * written differently to the same directory, for example through a symlink, falls into the
     * database-home group. Null or empty input is rejected before the model is created.
     */
    public SystemInstance buildSystemInstance(List<String> oracleHomes) throws ProductDriverException {
        CRSutil.setupLogs();
        logger.entering(this.getClass().getName(), "constructConfigGraphForSepecifiedHomes");
        if (oracleHomes == null || oracleHomes.size() < 1) {
            throw new ProductDriverException("Invalid oracle home targets", ProductDriverException.Type.UnableToCollectKnownInformation);
        }
        // Starts a fresh model; each make step below appends to this instance.
        ti = new SystemInstance();
        
        boolean giHomeSpecified = false;
        boolean sfwOnlySpecified = false;
        // detectCrsHome is called once here, so every input path is compared with the same grid
        // home.
        File farmHome = new File(detectCrsHome());
        ArrayList<File> softwareOnlyGridHomes = new ArrayList<File>();
        
        for (String path : oracleHomes) {
            File ohpath = new File(path);
            // Every input path is remembered, whatever its group. Later database scans treat a
            // non-empty userSpecifiedHomes as the signal to filter by dbHomes.
            userSpecifiedHomes.add(ohpath);
            if (crsSftwareInsOnly.contains(ohpath)) {
                logger.log(Level.FINE, "Software-only grid home is specified.");
                sfwOnlySpecified = true;
                softwareOnlyGridHomes.add(ohpath);
            } else if (farmHome.equals(ohpath)) {
                logger.log(Level.FINE, "Configured grid home is specified.");
                giHomeSpecified = true;
            } else {
                dbHomes.add(ohpath);
            }
        }
        // crsSftwareInsOnly is narrowed to the software-only homes the caller named. This has to
        // happen before isStackRunning, which falls back to SOFTWARE_ONLY only when this list is
        // non-empty. Example: the system has two software-only homes, the caller names neither,
        // and the grid home is not configured. The list becomes empty and isStackRunning throws
        // ConfigurationNotSupported.
        crsSftwareInsOnly = softwareOnlyGridHomes;
        
        // isStackRunning also sets crsType, so it must run before the crsType checks below.
        boolean stackRunning = isStackRunning();
        Cluster cluster = null;
        String clusterName = "";
        // SOFTWARE_ONLY shares the cluster branch, so crsCluster is created for it as well.
        if (crsType == CrsType.CRS || crsType == CrsType.SOFTWARE_ONLY) {
            if (stackRunning) {
                // cluster is set only in this branch with a running stack. makeDBs(cluster) is
                // called only for CRS with a running stack, so it always receives the cluster
                // fetched here.
                cluster = getSrvmCluster();
                clusterName = cluster.getName();
            } else {
                // crs stack is down, so read the cluster name from the config properties
                Properties prop = getConfigProperties();
                // An absent CLUSTER_NAME yields an empty name rather than null.
                clusterName = prop.getProperty("CLUSTER_NAME", "");
                
            }
            if (!giHomeSpecified) clusterName = ""; // don't show the crs info cluster name when crs home not in input
            crsCluster = makeClusterObj(clusterName);
            // The hardware type rests only on the Exadata marker file that isExadata checks.
            if (isExadata()) {
                crsCluster.setHWtype("EXADATA");
            } else {
                crsCluster.setHWtype("NON-EXADATA");
            }

            // getLocalInfo runs before the version and node steps in both branches. The later home
            // lookups through getLocalInfo().getHome read the same local info.
            getLocalInfo();
            crsCluster.setVersion(getCrsVersion(stackRunning));
            makeNodes();
            addHostToLocalInfo();
        } else if (crsType == CrsType.SIHA) {
            siha = makeSIHAObj();
            getLocalInfo();
            siha.setVersion(getCrsVersion(stackRunning));
            makeNodesForSIHA();
            addHostToLocalInfo();
        }
        // Runs after either branch, whatever the crs type.
        getLocalInfo();
        addHostToLocalInfo();
        
        // Grid homes are modelled only when a grid home was named. ASM, crs daemons and the SIHA
        // home link also need the configured grid home and a running stack, because they query the
        // live clusterware.
        if (giHomeSpecified || sfwOnlySpecified) {
            makeCrsHomes();
            if (giHomeSpecified && stackRunning) {
                if (crsType == CrsType.CRS) {
                    makeCrsDaemons();
                    makeASM();
                } else if (crsType == CrsType.SIHA) {
                    makeASMForSIHA();
                    makeSIHAHome();
                }
            }
        }
        
        // With the stack running, naming the grid home models the databases, filtered as described
        // in makeDBs. Naming only database homes first builds those homes and then the databases.
        // With the stack down, only database homes are built, with no database objects.
        if (stackRunning) {
            if (giHomeSpecified) {
                if (crsType == CrsType.CRS) {
                    makeDBs(cluster);
                } else if (crsType == CrsType.SIHA) {
                    makeDBsForSIHA();
                }
            } else if (dbHomes.size() > 0) {
                makeDBHomes(dbHomes);
                if (crsType == CrsType.CRS) {
                    makeDBs(cluster);
                } else if (crsType == CrsType.SIHA) {
                    makeDBsForSIHA();
                }
            }
        } else {
            makeDBHomes(dbHomes);
        }
        setHomeIds(); 
        return ti;
    }
    
    /**
     * Sets crsType from the grid home's state. A configured CRS takes precedence over a configured
     * HA stack. An unconfigured home counts as SOFTWARE_ONLY only when software-only homes are
     * known; otherwise ConfigurationNotSupported is thrown. An InstallException from
     * ClusterwareInfo is only logged and leaves crsType as it was.
     */
    private void checkCRSSIHA() {
        File farmHome = new File(detectCrsHome());
        ClusterwareInfo crsInfo = new ClusterwareInfo();
        try {
            if (crsInfo.isCRSConfigured(farmHome.getAbsolutePath())) {
                crsType = CrsType.CRS;
            } else if (crsInfo.isHAConfigured(farmHome.getAbsolutePath())) {
                crsType = CrsType.SIHA;
            } else {
                if (crsSftwareInsOnly.size() > 0) {
                    crsType = CrsType.SOFTWARE_ONLY;
                } else {
                    throw new ProductDriverException("No any valid Grid Home detected on current system", ProductDriverException.Type.ConfigurationNotSupported);
                }
            }
        } catch (InstallException e) {
            logger.log(Level.FINE, e.getMessage());
        }
    }
    
    /**
     * Asks ClusterwareInfo whether the stack matching crsType is running. SOFTWARE_ONLY, any other
     * type and an InstallException all give false. It relies on crsType having been set earlier.
     */
    private boolean isCRSHASRunning() {
        boolean isRunning = false;
        File farmHome = new File(detectCrsHome());
        ClusterwareInfo crsInfo = new ClusterwareInfo();
        try {
            if (crsType == CrsType.CRS) {
                isRunning = crsInfo.isCRSRunning(farmHome.getAbsolutePath());
            } else if (crsType == CrsType.SIHA) {
                isRunning = crsInfo.isHARunning(farmHome.getAbsolutePath());
            }
        } catch (InstallException e) {
            logger.log(Level.FINE, e.getMessage());
        }
        logger.log(Level.INFO, "isRunning: " + isRunning);
        return isRunning;
    }
    
    /**
     * Reflects the crsType last set by checkCRSSIHA or isStackRunning.
     */
    public boolean isSIHA() {
        if (crsType == CrsType.SIHA) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Determines the crs type of the grid home and then asks ClusterwareInfo
     * whether the CRS or HA stack is running.
     */
    @Override
    boolean isStackRunning() {
        boolean running = false;
        String crsHomePath = detectCrsHome();
        File farmHome = new File(crsHomePath);
        ClusterwareInfo crsInfo = new ClusterwareInfo();
        try {
            if (crsInfo.isCRSConfigured(crsHomePath)) {
                crsType = CrsType.CRS;
            } else if (crsInfo.isHAConfigured(crsHomePath)) {
                crsType = CrsType.SIHA;
            } else {
                // The detection matches checkCRSSIHA. This throw is not an InstallException, so it
                // leaves the method rather than being logged.
                if (crsSftwareInsOnly.size() > 0) {
                    crsType = CrsType.SOFTWARE_ONLY;
                } else {
                    throw new ProductDriverException("No any valid Grid Home detected on current system", ProductDriverException.Type.ConfigurationNotSupported);
                }
            }
            logger.log(Level.INFO, "crsType: " + crsType);
            // A SOFTWARE_ONLY home reports false, so build steps that need a running stack are
            // skipped for it.
            if (crsType == CrsType.CRS) {
                running = crsInfo.isCRSRunning(farmHome.getAbsolutePath());
            } else if (crsType == CrsType.SIHA) {
                running = crsInfo.isHARunning(farmHome.getAbsolutePath());
            } 
        } catch (InstallException e) {
            logger.log(Level.FINE, e.getMessage());
        }
        logger.log(Level.INFO, "running: " + running);
        return running;
    }

    /**
     * Creates the HAS top object with empty database and ASM lists, so later steps such as
     * makeDBsForSIHA can add to them directly. It registers the object both as an entity and as
     * the model's top.
     */
    protected HAS makeSIHAObj(){
        HAS has = new HAS();
        defaultValues(has);
        has.setDBInstance(new ArrayList<SIDatabase>());
        has.setInstanceASM(new ArrayList<ASMInstance>());
        ti.getEntities().add(has);
        ti.setTop(has);
        
        return has;
    }

    /**
     * Builds the single-instance HA model in a fixed order: the HAS object, local info and
     * version, nodes, grid homes, then ASM only when HA is running, then databases, and last the
     * link from HAS to its grid home. A new SystemInstance replaces whatever ti held before.
     */
    protected void buildSIHASystemInstance() throws ProductDriverException {
        logger.entering(this.getClass().getName(), "buildSIHASystemInstance");
        ti = new SystemInstance();

        siha = makeSIHAObj();
        getLocalInfo();
        // isStackRunning re-detects crsType as well as reporting the stack state.
        siha.setVersion(getCrsVersion(isStackRunning()));

        makeNodesForSIHA();
        addHostToLocalInfo();

        makeCrsHomes();
        // ASM is queried only with the stack up. Databases are attempted either way, and
        // makeDBsForSIHA skips some failures of a stopped stack through its PRCD-1027 fallback.
        if (isCRSHASRunning()) {
            makeASMForSIHA();
        }
        makeDBsForSIHA();
        makeSIHAHome();
        setHomeIds();
    }
    
    /**
     * Links HAS to the grid home recorded for its host and types that home "siha". When no grid
     * home is recorded for the host, nothing is linked.
     */
    private void makeSIHAHome() {
        if (gihomes.get(siha.getHost()) != null) {
            gihomes.get(siha.getHost()).getInstalledSWComponents().add(siha);
            OracleHome home = gihomes.get(siha.getHost());
            home.setHomeType("siha");
            siha.setRuns_from(home);
        }
    }

    /**
     * Builds the cluster model. It fetches the live cluster first, so a failure of the clusterware
     * API stops the build here as a ProductApiException. Nodes and grid homes are created before
     * ASM and databases attach to them, and the report of databases with no local home runs last.
     */
    protected void buildCRSSystemInstance() throws ProductDriverException {
        Cluster cluster = null;
        String clusterName = null;
        cluster = getSrvmCluster();
        clusterName = cluster.getName();
 
        crsCluster = makeClusterObj(clusterName);
      
        getLocalInfo();
        // isStackRunning also refreshes crsType before the version is read.
        crsCluster.setVersion(getCrsVersion(isStackRunning()));
        if (isExadata()) {
            crsCluster.setHWtype("EXADATA");
        } else {
            crsCluster.setHWtype("NON-EXADATA");
        }
       
        makeNodes();
        addHostToLocalInfo();
 
        makeCrsHomes();
        if (isCRSHASRunning()) {
	        makeASM();
        }
        makeDBs(cluster);
        makeCrsDaemons();
        
        setHomeIds();
        checkDBUnpresentOnLocalNode(cluster);
    }

    /* 
     * This method constructs the system instance.
     * First it determines whether the grid home is configured as SIHA or CRS
     * and then builds the system instance for that configuration.
     */
	public SystemInstance buildSystemInstance() throws ProductDriverException {
      // Builds the model without a caller-given list of homes.
      CRSutil.setupLogs();
      logger.entering(this.getClass().getName(), "buildSystemInstance");
      ti = new SystemInstance();

      // checkCRSSIHA must run first, because isSIHA reads the crsType it sets. Any type other than
      // SIHA, SOFTWARE_ONLY included, goes to the cluster builder.
      checkCRSSIHA();
      if (isSIHA()) {
          buildSIHASystemInstance();
      } else {
          buildCRSSystemInstance();
      }

      // Logs each model entity's leaf class name and id at FINE level.
      for (BaseClass b : ti.getEntities()) {
          logger.log(Level.FINE, b.getLeafClassName() + " object:" + b.getId());
      }
      logger.exiting(this.getClass().getName(), "buildSystemInstance");
      return ti;
    }
    
    /**
     * Wraps both failures of the cluster lookup in ProductDriverException. That exception is
     * unchecked, since this method throws it without declaring it, so callers need no try blocks.
     */
    Cluster getSrvmCluster() {
        try {
            CommonFactory cf = CommonFactory.getInstance();
            // get srvm object
            return cf.getCluster();
        } catch (ClusterException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (ManageableEntityException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        }
    }
    
    /**
     * Prints to standard output each cluster database whose Oracle home is not among the local
     * homes, with its name, home and the host of each configured instance. The header line prints
     * once, before the first such database, and the closing hint prints only when at least one
     * database was listed. A NotExistsException ends the report quietly; the other API failures
     * become ProductApiExceptions.
     */
    public void checkDBUnpresentOnLocalNode(Cluster cluster) {
    	boolean existed = false;
        try {
	        for (Database sdb : cluster.fetchDatabases()) {
	        	OracleHome localHome = getLocalInfo().getHome(sdb.getOracleHome());
	        	if (localHome == null) {
	        		if (!existed) {
	        			System.out.println("Could not generate patching steps for the following databases as they do not run from the current host.");
	        			existed = true;
	        		}
	                System.out.println("	Database Name: " + sdb.getDBName());
	                System.out.println("	Oracle Home: " + sdb.getOracleHome());
	                System.out.print("	Host: ");
	                for (DatabaseInstance inst : sdb.configuredInstances()) {
	                	System.out.print(" " + inst.node().getHostName());
	                }
	                System.out.println();
	            }
	        }

	        if (existed) {
        		System.out.println("To generate the patching steps for the above databases, execute it on host where the databases are running.");
        	}
        } catch (ClusterException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NotExistsException e) {
        } catch (DatabaseException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (InstanceException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NodeException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        }
    }
	
    
    /**
     * Retrieves the crs version, from ClusterwareInfo when the stack is running
     * and via OUI otherwise.
     * @param stackRunning 
     * @return
     */
    private String getCrsVersion(boolean stackRunning) {
        logger.entering(CrsProductDriver.class.getName(), "getCrsVersion");        
        if (!stackRunning) {
            logger.log(Level.FINE, "CRS stack is down. Now getting crs version by OUI.");
            haVersion = getCrsVersion();
        } else {
            File ohpath =  new File(detectCrsHome());
            ClusterwareInfo crsInfo = new ClusterwareInfo();
            try {
                // Every type other than CRS, SOFTWARE_ONLY included, reads the SIHA release
                // version. Only CRS reads the cluster active version.
                if (crsType != CrsType.CRS) {
                    haVersion = crsInfo.getSIHAReleaseVersionString(ohpath.getAbsolutePath());
                } else {
                    haVersion = crsInfo.getCRSActiveVersionString(ohpath.getAbsolutePath());
                }
            } catch (NoSuchExecutableException e) {
                // A missing home path is reported as UnableToCollectKnownInformation, as are other
                // ClusterInfoExceptions. Executable and install failures are reported as
                // ProductApiException.
                throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
            } catch (NoSuchCRSHomeException e) {
                throw new ProductDriverException("OracleHome Path given does not exist", e, ProductDriverException.Type.UnableToCollectKnownInformation);
            } catch (ClusterInfoException e) {
                throw new ProductDriverException(e, ProductDriverException.Type.UnableToCollectKnownInformation);
            } catch (InstallException e) {
                throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
            }
        }
        
        // The result is also kept in the inherited haVersion field.
        return haVersion;
    }
    
    /**
     * Retrieves the ORACLE_HOME defined by environment variable. Throws if it
     * is not set or does not exist.
     * @return the path as File of ORACLE_HOME
     */
    private static File getTargetHome() {
        String oh = System.getenv("ORACLE_HOME");
        if (oh == null) {
            StringBuffer msg = new StringBuffer(" ORACLE_HOME environment variable is not set.");
            throw new ProductDriverException(msg.toString());
        }
        File f = new File(oh);
        // Only existence is checked, so a plain file named by ORACLE_HOME passes.
        if (!f.exists()) {
            StringBuffer msg = new StringBuffer("OracleHome:");
            msg.append(f.getAbsolutePath());
            msg.append(" doesn't exist.");
            throw new ProductDriverException(msg.toString());
        }
        return f;
    }

    /**
     * This method creates the ASM cluster object from data derived from 
     * the srvm class with the same name that represents the asm cluster
     */
    public void makeASM() {
        try {
            ASMFactory factory = ASMFactory.getInstance();
            ASM srvmAsm = factory.getASM();
            ASMCluster asmCluster = new ASMCluster();
            // makeASMInstances also registers each instance as an entity and links it to its grid
            // home before the cluster object is filled in.
            asmCluster.setASMinstances(makeASMInstances(srvmAsm));
            asmCluster.setName(srvmAsm.getName());
            defaultValues(asmCluster);
            crsCluster.setASMCluster(asmCluster);
            ti.getEntities().add(asmCluster);

        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NotExistsException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (AlreadyStoppedException e) {
            // A stopped ASM is not fatal. It is logged, crsCluster gets no ASM cluster, and the
            // build goes on.
            logger.log(Level.INFO, "Unable to detect ASM information", e);
        }
    }
    
    /**
     * In the SIHA variant, ASM instances go straight onto the HAS object, with no ASMCluster
     * entity. A stopped ASM leaves the empty list from makeSIHAObj in place.
     */
    public void makeASMForSIHA() {
        try {
            ASMFactory factory = ASMFactory.getInstance();
            ASM srvmAsm = factory.getASM();
            siha.setInstanceASM(makeASMInstances(srvmAsm));

        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NotExistsException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (AlreadyStoppedException e) {
            logger.log(Level.INFO, "Unable to detect ASM information", e);
        }
    }

    /**
     * This method is used to create asm instances and also
     * link to the home the asm instance is running from.
     * @param srvmAsm
     * @return
     * @throws AlreadyStoppedException
     */
    private List<ASMInstance> makeASMInstances(ASM srvmAsm) throws AlreadyStoppedException {
        try {
            List<oracle.cluster.asm.ASMInstance> srvmAsmInstances = srvmAsm.instances();
            List<ASMInstance> asmInstances = new ArrayList<ASMInstance>();

            for (int i = 0; i < srvmAsmInstances.size(); i++) {
                // ASM may have instance entries on crs home that is not on any nodes
                if (srvmAsmInstances.get(i).node().getName() == null || srvmAsmInstances.get(i).node().getName().length() == 0) {
                    continue;
                }
                ASMInstance asmInstance = new ASMInstance();
                asmInstances.add(asmInstance);
                // get the asminstance name
                asmInstance.setName(srvmAsmInstances.get(i).getName()); 
                defaultValues(asmInstance);
                String nodeName = srvmAsmInstances.get(i).node().getName();
                // The node's host must already have a grid home in gihomes. Both builders call
                // makeCrsHomes before the ASM step.
                Host host = findHostByName(nodeName);
                gihomes.get(host).getInstalledSWComponents().add(asmInstance);
                asmInstance.setRuns_from(gihomes.get(host));
            }
            
            // Entities are added only after the loop, so an exception part-way through leaves none
            // of this call's instances in ti's entity list.
            for (int i = 0; i < asmInstances.size(); i++) {
                ti.getEntities().add(asmInstances.get(i));
            }
            
            return asmInstances;
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NodeException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        }
    }
    
    /**
     * Fetches the HA managed databases of the grid home and creates the
     * SIDatabase objects of those that run from a local home.
     * Databases that cannot be loaded because of PRCD-1027 or PRCD-1229
     * have their home recorded as skipped.
     */
    public void makeDBsForSIHA() {
        ClusterwareInfo info = new ClusterwareInfo();
        try {
            // Names come from ClusterwareInfo for the detected grid home. Each database is then
            // loaded separately, so one that fails in a tolerated way does not stop the rest.
            List<String> dbuniqnames = info.getHAManagedDatabases(detectCrsHome());
            DatabaseFactory fact = DatabaseFactory.getInstance();
            Database sdb;
            for (String dbname : dbuniqnames) {
                try {
                    sdb = fact.getDatabase(dbname);
                } catch (Exception e) {
                    //check for the two exception related available resource -PRCD-1027 
                    //that is due to HAS service is not up and PRCD-1229, thrown when database version differ than oracle grid version
                    String message = e.getMessage();
                    logger.info("exception message: " + message);
                    // Only the two PRCD codes are tolerated. The database's entry in
                    // getDatabaseInfos is found by case-insensitive name, its first element is
                    // recorded, and the database is skipped. Example: loading "ORCL" fails with
                    // PRCD-1229, and getDatabaseInfos has the key "orcl" with a non-empty list.
                    // That list's first element is added to lowerVersionSkippedDBHomeList and the
                    // loop moves on. Any other message is rethrown and ends up wrapped as a
                    // ProductApiException.
                    if (message.indexOf("PRCD-1027") != -1 || message.indexOf("PRCD-1229") != -1) {
                        Map<String, LinkedList> dbInfo = fact.getDatabaseInfos();
                        Set<String> keySet  = dbInfo.keySet();
                     
                        for (String s: keySet) {
                            logger.info("keySet: " + s);
                            if (s.equalsIgnoreCase(dbname)) {                                
                                List list = dbInfo.get(s); 
                                logger.info("list: " + list);
                                if (list != null && list.size()>0) {                                    
                                    if (lowerVersionSkippedDBHomeList ==  null) {
                                        lowerVersionSkippedDBHomeList = new ArrayList<String>();
                                    }
                                    lowerVersionSkippedDBHomeList.add((String)list.get(0));
                                }                                
                                break;
                            }
                        }     
                        continue;
                    } else {
                        throw e;
                    }
                }
                
                // When the caller named homes, only databases from named non-grid homes pass. If
                // just the grid home was named, dbHomes is empty and no database passes.
                if (userSpecifiedHomes.size() > 0 && !dbHomes.contains(new File(sdb.getOracleHome()))) {
                    continue;
                }
                // Counting happens inside this same loop, so makeSIDatabase sees a count that
                // covers only the databases handled so far, this one included.
                updateDBPerHome(sdb);
                // A database whose home is not local gets no model object; it is only counted.
                OracleHome localHome = getLocalInfo().getHome(sdb.getOracleHome());
                if (localHome != null) {
                    SIDatabase sidb = makeSIDatabase(sdb);
                    if (sidb != null) {
                        siha.getDBInstance().add(sidb);
                    }
                } 
            }
        } catch (NotExistsException e) {
            logger.log(Level.WARNING, "Unable to detect any databases in SIHA", e);
            System.out.println("Warning: Unable to detect any databases in SIHA.");
        } catch (InstallException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (Exception e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        }
    }
    
    /**
     * Fetches the databases of the cluster, falling back to the HA managed
     * databases on PRCD-1027 or PRCD-1229, detects a mixed admin/policy managed
     * setup and creates the RACDatabase and SIDatabase objects of the databases
     * that run from a local home.
     * @param cluster
     */
    public void makeDBs(Cluster cluster) {
        try {
            List<Database> dbList = new ArrayList<Database>(); 
            try {
                // fetchDatabases returns all cluster databases in one call. If it fails with
                // PRCD-1027 or PRCD-1229, the list is rebuilt from the HA managed databases one by
                // one, and those that fail the same way are skipped and recorded just as in
                // makeDBsForSIHA.
                dbList = cluster.fetchDatabases();
                logger.info("dbList.size: " + dbList.size());   
            } catch(Exception e) {                   
                    //check for the two exception related available resource -PRCD-1027 
                    //that is due to HAS service is not up and PRCD-1229, thrown when database version differ than oracle grid version
                    String message = e.getMessage();
                    logger.info("exception message: " + message);
                    if (message.indexOf("PRCD-1027") != -1 || message.indexOf("PRCD-1229") != -1) {
                        ClusterwareInfo info = new ClusterwareInfo();
                        List<String> dbuniqnames = info.getHAManagedDatabases(detectCrsHome());
                        DatabaseFactory fact = DatabaseFactory.getInstance();

                        Database sdb;
                        for (String dbname : dbuniqnames) {
                            try {
                                sdb = fact.getDatabase(dbname);
                            } catch (Exception ex) {
                                //check for the two exception related available resource -PRCD-1027 
                                //that is due to HAS service is not up and PRCD-1229, thrown when database version differ than oracle grid version
                                String msg = ex.getMessage();
                                logger.info("exception msg: " + msg);
                                if (msg.indexOf("PRCD-1027") != -1 || msg.indexOf("PRCD-1229") != -1) {
                                    Map<String, LinkedList> dbInfo = fact.getDatabaseInfos();
                                    Set<String> keySet  = dbInfo.keySet();
                                 
                                    for (String s: keySet) {
                                        logger.info("keySet: " + s);
                                        if (s.equalsIgnoreCase(dbname)) {                                
                                            List list = dbInfo.get(s); 
                                            logger.info("list: " + list);
                                            if (list != null && list.size()>0) {                                    
                                                if (lowerVersionSkippedDBHomeList ==  null) {
                                                    lowerVersionSkippedDBHomeList = new ArrayList<String>();
                                                }
                                                lowerVersionSkippedDBHomeList.add((String)list.get(0));
                                            }                                
                                            break;
                                        }
                                    }     
                                    continue;
                                } else {
                                    throw ex;
                                }
                            }
                            dbList.add(sdb);
                        }                            
                    } else {
                        throw e;
                    }
            }
            // The first pass counts databases per home and flags a mixed setup before any objects
            // are made, because makeRACDatabase and makeDBInstances read databasePerHome and
            // isAdminPolicyDBMixedSetup. Example: database A (admin managed) and then B (policy
            // managed) pass the filter. After B both local flags are true, so the mixed flag is
            // set.
            boolean isAdminDB = false;
            boolean isPolicyDB = false;
            for (Database sdb : dbList) {
                if (userSpecifiedHomes.size() > 0 && !dbHomes.contains(new File(sdb.getOracleHome()))) {
                    continue;
                }
                if (isAdminManagedDB(sdb)) {
                    isAdminDB = true;
                }else {    
                    isPolicyDB = true;
                }
                
                if (isAdminDB && isPolicyDB && !isAdminPolicyDBMixedSetup) {
                    isAdminPolicyDBMixedSetup = true;                    
                }
                updateDBPerHome(sdb);
            }            
            logger.info("isAdminPolicyDBMixedSetup: " + isAdminPolicyDBMixedSetup);
            
            // The second pass applies the same home filter and models only databases with a local
            // home. Cluster databases become RACDatabase objects that add themselves to
            // crsCluster. Single-instance databases are added here when makeSIDatabase does not
            // return null.
            for (Database sdb : dbList) {
                if (userSpecifiedHomes.size() > 0 && !dbHomes.contains(new File(sdb.getOracleHome()))) {
                    continue;
                }
                OracleHome localHome = getLocalInfo().getHome(sdb.getOracleHome());
                if (localHome != null) {
                    if (sdb.isClusterDatabase()) {
                        makeRACDatabase(sdb);
                    } else {
                        SIDatabase sidb = makeSIDatabase(sdb);
                        if (sidb != null) {
                            crsCluster.getDbSI().add(sidb);
                        }
                    }
                }
            }
        } catch (NotExistsException e) {
            // Finding no databases is a warning, not a failure; the build continues without
            // database objects.
            logger.log(Level.WARNING, "Unable to detect any databases in this cluster", e);
        } catch (ClusterException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (DatabaseException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        }
    }

    /**
     * Counts one more database for the home. Example: a home's first database stores 1, and three
     * databases from /u01/db1 leave the value 3.
     */
    private void updateDBPerHome(Database sdb) throws DatabaseException {
        String ohPath = sdb.getOracleHome();
        if (databasePerHome.containsKey(ohPath)) {
            int count = databasePerHome.get(ohPath);
            count = count + 1;
            databasePerHome.put(ohPath, count);
        } else {
            databasePerHome.put(ohPath, 1);
        }
    }

    /**
     * This method creates new rack database and appends to list of rackdbs under cluster.
     * Once rackdb object is linked to cluster it then create rackdbinstances for 
     * the given rackdb.
     * @param sdb
     * @throws Exception 
     */
    public RACDatabase makeRACDatabase(Database sdb) throws Exception {
        try {
            RACDatabase db = new RACDatabase();
            // Only RAC and RAC One Node set a type; other database types leave it unset.
            if (DatabaseType.RAC == sdb.databaseType()) {
                db.setDatabaseType("rac");
            } else if (DatabaseType.RACOneNode == sdb.databaseType()) {
                db.setDatabaseType("racone");
            }

            // Reduces the CRS resource name to the bare name, so "ora.orcl.db" becomes "orcl".
            db.setName(stripPrefixSuffix(sdb.getName(), "ora.", ".db"));
            defaultValues(db);
            db.setDatabaseName(sdb.getUserAssignedName());
            db.setVersion(sdb.version().toString());
            db.setDbInstances(new ArrayList<RACDBInstance>());
            
            // Instances are made before the drop check, because that check needs their count.
            // Example: home /u01/db1 was counted with 2 databases and this database got no
            // instances. null is returned, and per the log the other database on that home serves
            // for binary patching.
            makeDBInstances(sdb, db);
            if (db.getDbInstances().size() < 1 && databasePerHome.containsKey(sdb.getOracleHome()) && databasePerHome.get(sdb.getOracleHome()) > 1) {
                logger.log(Level.INFO, "Database home " + sdb.getOracleHome() + " has multiple database configured, so ignoring the RAC DB " + sdb.getUserAssignedName() + " which doesn't have "
                        + "instances as binary patching can be done using the other configured RAC database");
                return null;
            }
            // PDBs are attached and linked back before the database is registered. findPDB has
            // already added each PDB to the entities.
            db.setPDB(findPDB(sdb));
            setPDBWithRACDatabase(db);
            ti.getEntities().add(db);
            crsCluster.getDbRAC().add(db);
            return db;
        } catch (DatabaseException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NoVersionAvailableException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.UnableToCollectKnownInformation);
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (Exception e) {
           // makeDBInstances signals a skipped database in a mixed setup with this message. Such a
           // database returns null and is not registered, having already been recorded in
           // dbForSkipping. Other exceptions propagate.
           if (e.getMessage().equalsIgnoreCase("ADMIN_POLICY_MIXED_DB")) {
               logger.log(Level.INFO, "Unable to detect information for database " + sdb.getUserAssignedName());
               return null;
           } else {
               throw e;
           }
        }
    }
    
    /**
     * Points each PDB back to its RAC database, so the link runs both ways.
     */
    public void setPDBWithRACDatabase(RACDatabase db) {
        List<PDB> pdbList = db.getPDB();
        for (PDB pdb : pdbList) {
            pdb.setRACDatabase(db);
        }
    }
    
    /**
     * Points each PDB back to its single-instance database, so the link runs both ways.
     */
    public void setPDBWithSIDatabase(SIDatabase db) {
        List<PDB> pdbList = db.getPDB();
        for (PDB pdb : pdbList) {
            pdb.setSIDatabase(db);
        }
    }
    
    /**
     * Collects the PDB names of the database's services through a reflective getPDB call. Each
     * distinct non-empty name yields one PDB, which is registered as an entity. Example: services
     * on pdb1, pdb1 and pdb2 give two PDBs. When no getPDB method exists, the scan ends and
     * returns the PDBs found so far. Other reflection or database failures throw.
     */
    public List<PDB> findPDB(Database sdb) {
        List<PDB> pdbList = new ArrayList<PDB>();
        Map<String, PDB> pdbMap = new HashMap<String, PDB>();
        Object obj;

        try {
            List<Service> services = sdb.services();
            for (Service serv : services) {
                Method getPDBMethod = serv.getClass().getMethod("getPDB");
                obj = getPDBMethod.invoke(serv);
                // Results that are not strings are ignored.
                if (obj instanceof String) {
                    String pdbName = (String) obj;
                    if (pdbName != null && pdbName.length() > 0 && !pdbMap.containsKey(pdbName)) {
                        PDB pdb = new PDB();
                        logger.log(Level.FINE, "Found PDB " + pdbName);
                        pdb.setName(pdbName);
                        pdbList.add(pdb);
                        pdbMap.put(pdbName, pdb);
                        ti.getEntities().add(pdb);
                    }
                }
            }

        } catch (NoSuchMethodException e) {
            logger.config("Method not found" + e.getMessage());

        } catch (IllegalAccessException e) {
            throw new ProductDriverException(e.getMessage());

        } catch (InvocationTargetException e) {
            throw new ProductDriverException(e.getMessage());
        } catch (DatabaseException e) {
            throw new ProductDriverException("Exception when get the pdb service:\t" + e.getMessage());
        } 

        return pdbList;
    }

    /**
     * This method creates rack db instances and appends 
     * to list of rackdbinstances under rackdb. It then creates
     * the nodes and homes that a rackdb was found to be on.
     * @param sdb
     * @param rdb
     * @throws Exception 
     */
    public void makeDBInstances(Database sdb, RACDatabase rdb)  throws Exception {
        try {
            List<DatabaseInstance> dbis = sdb.instances();
            boolean isAdminManaged = isAdminManagedDB(sdb);            
            logger.info("isAdminManaged: " + isAdminManaged);
            // Candidate servers come from the first server group only: its configured servers for
            // an admin-managed database, its current servers otherwise. The node of a server that
            // throws is left out of the candidates.
            List<Server> candServer;
            if (isAdminManaged) {
                candServer = sdb.serverGroups().get(0).configuredServers();
            } else {
                candServer = sdb.serverGroups().get(0).servers();                
            }
            logger.info("No of candidate Server: " + candServer.size());
            List<Node> candidateNodes = new ArrayList<Node>(candServer.size());
            for (Server server : candServer) {
                logger.info("server: " + server);
                try {
                    candidateNodes.add(server.node());
                } catch(ServerException e) {
                    logger.warning("ServerException: " + e.getMessage());
                }
            }
            String dbConfigType = isAdminManaged ? "adminManagedDB" : "policyManagedDB";
            logger.info("dbConfigType: " + dbConfigType);
            // A database with no instances in a mixed admin/policy setup is recorded for skipping
            // and aborts with ADMIN_POLICY_MIXED_DB, which makeRACDatabase turns into null.
            // Outside a mixed setup it continues and is recorded for patching.
            if (dbis.size() == 0) {
                logger.log(Level.WARNING, "Warning: There are no RAC Database Instances running for " + sdb);
                if (isAdminPolicyDBMixedSetup) {
                    dbForSkipping.put(sdb.getUserAssignedName(), dbConfigType);
                    throw new Exception("ADMIN_POLICY_MIXED_DB");    
                }                
            }
            dbForPatching.put(sdb.getUserAssignedName(), dbConfigType);
            logger.log(Level.INFO, "There are " + dbis.size() + " RAC database insatnces running for database: " + sdb);
            for (DatabaseInstance inst : dbis) {
                // log whether the instance runs on a leaf node of a PQ pool, if the API supports it
                try {
                    // isPQInstance is looked up reflectively. When the API lacks it or the call
                    // fails, only a blank line is printed and the instance is still modelled.
                    Method isPQ = inst.getClass().getMethod("isPQInstance");
                    if ((Boolean) isPQ.invoke(inst)) {
                        logger.info("the instance " + inst.getName() + " : " + inst.getUserAssignedName() + " runs on leaf node that belongs to PQ pools ");
                    } else {
                        logger.info("the instance " + inst.getName() + " : " + inst.getUserAssignedName() + " runs on hub node that belongs to server pools ");
                    }
                } catch (NoSuchMethodException e) {
                    System.out.println();
                } catch (IllegalAccessException e) {
                    System.out.println();
                } catch (InvocationTargetException e) {
                    System.out.println();
                }

                RACDBInstance dbInst = new RACDBInstance();
                dbInst.setName(inst.getUserAssignedName());
                dbInst.setInstanceName(inst.getUserAssignedName());
                defaultValues(dbInst);
                dbInst.setDbRAC(rdb);
                dbInst.setVersion(sdb.version().toString());
                Node node = inst.node();
                // Nodes with an instance are struck from the candidates, so the nodes that remain
                // have no instance.
                updateCandidateNode(node, candidateNodes);
                logger.info("updated candidateNode: " + candidateNodes.isEmpty());
                String nodename = node.getName();
                dbInst.setHost(findHostByName(nodename));
                if (inst.isRunning()) {
                    dbInst.setIsRunning("yes");
                }
                else {
                    dbInst.setIsRunning("no");
                }
                // The home path is requested per node, because the API can report a different path
                // for each node.
                String ohPath = sdb.getOracleHome(node);
                OracleHome oh = findOrMakeHome(nodename, ohPath);
                oh.setHomeType("rac");
                oh.getInstalledSWComponents().add(dbInst);
                dbInst.setRuns_from(oh);
                logger.fine("Found DB Instance " + dbInst.getInstanceName() + " running on " + nodename + " from " + ohPath);
                rdb.getDbInstances().add(dbInst);
                ti.getEntities().add(dbInst);
            }
            // need to find an inactive RacOne database
            if (!candidateNodes.isEmpty() && sdb.databaseType() == DatabaseType.RACOneNode) {
                for (Node node: candidateNodes) {                
                    RACDBInstance dbInst = new RACDBInstance();
                    dbInst.setName("InactiveRACOne");
                    dbInst.setInstanceName("InactiveRACOne");
                    defaultValues(dbInst);
                    dbInst.setDbRAC(rdb);
                    dbInst.setVersion(sdb.version().toString());
        
                    String nodename = node.getName();
                    dbInst.setHost(findHostByName(nodename));
                    dbInst.setIsRunning("no");
                    String ohPath = sdb.getOracleHome(node);
                    OracleHome oh = findOrMakeHome(nodename, ohPath);
                    oh.setHomeType("rac");              
                    oh.getInstalledSWComponents().add(dbInst);
                    dbInst.setRuns_from(oh);
                    logger.info("Found RACOne candidate home on " + nodename + " from " + ohPath);     
                    rdb.getDbInstances().add(dbInst);
                    ti.getEntities().add(dbInst);
                }
            }
            // Runs for every database, to add homes on nodes that the CRS resource knows but that
            // have no instance.
            makeDBHomeWithNoInstance(sdb, rdb, dbis);
            
        } catch (NotExistsException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (DatabaseException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (InstanceException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NodeException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NoVersionAvailableException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (ServerGroupException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        }
        
    }

    /**
     * Starts from the nodes where the database's CRS resource reports a status and removes each
     * node that has an instance. Each remaining node gets a home typed "rac" with no instance in
     * it. Example: status on n1 and n2 with an instance on n1 means only n2's home is made.
     * Database, lookup, CRS and instance failures are ignored and keep the homes made so far. A
     * NodeException becomes a ProductApiException.
     */
    private void makeDBHomeWithNoInstance(Database sdb, RACDatabase rdb, List<DatabaseInstance> dbis) throws Exception {
        List<Node> inactiveInstanceNode = new ArrayList<Node>();
        try {
            CRSResource resource = sdb.crsResource();
            Map<Node, CRSResource.ResourceStatusOnNode> resList = resource.fetchStatusByNodes();
            if (!resList.isEmpty()) {
                Set<Node> nodeList = resList.keySet();
                inactiveInstanceNode.addAll(nodeList);
                for (DatabaseInstance inst : dbis) {
                    Node node = inst.node();
                    if (inactiveInstanceNode.contains(node)) {
                        inactiveInstanceNode.remove(node);
                    }
                }
            }
            if (!inactiveInstanceNode.isEmpty()) {
                for (Node node: inactiveInstanceNode) {
                    String nodename = node.getName();
                    String ohPath = sdb.getOracleHome(node);
                    OracleHome oh = findOrMakeHome(nodename, ohPath);
                    oh.setHomeType("rac");
                    logger.info("No RAC instance candidate home on " + nodename + " from " + ohPath);
                }
            }
        } catch (DatabaseException | NotExistsException e) {            
        } catch (CRSException e) {
        } catch (InstanceException e) {
        } catch (NodeException e) {
             throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        }
    }

    /**
     * Admin managed means exactly one server group that is not a server pool. No groups, several
     * groups, or a single server pool all count as policy managed.
     */
    private boolean isAdminManagedDB(Database sdb) throws ServerGroupException {
        boolean isAdminManaged = false;
        List<ServerGroup> serverGrp = sdb.serverGroups();
        if ((serverGrp.size() == 1) && !serverGrp.get(0).isServerPool()) {
            isAdminManaged = true;
        }
        logger.info("isAdminManaged: " + isAdminManaged);        
        return isAdminManaged;
    }

    /**
     * Removes the first candidate whose name matches the instance node's name. The loop breaks
     * right after the removal, because continuing to iterate an ArrayList changed under its
     * iterator could throw ConcurrentModificationException. A failed name lookup is logged and
     * that candidate is kept.
     */
    private void updateCandidateNode(Node instanceNode, List<Node> candidateNodes) {
        for (Node node : candidateNodes) {
            try {
                if (instanceNode.getName().equals(node.getName())) {
                    logger.info("Removing Node: " + node.getName());
                    candidateNodes.remove(node);
                    break;
                }
            } catch (NodeException e) {
                logger.warning("NodeException: " + e.getMessage());
            }           
        }
    }

    /**
     * This method sets the instance name of the given sidb
     * from the instances of the srvm database.
     * @param sdb
     * @param sidb
     */
    public void makeSIDBInstances(Database sdb, SIDatabase sidb) {
        try {
            List<DatabaseInstance> dbis = sdb.instances();
            logger.info("There are " + dbis.size() + " SI database instances running for database: " + sdb);
            for (DatabaseInstance inst : dbis) {
                // log whether the instance runs on a leaf node of a PQ pool, if the API supports it
                try {
                    // Uses the same reflective PQ logging as for RAC instances; failures only
                    // print a blank line.
                    Method isPQ = inst.getClass().getMethod("isPQInstance");
                    if ((Boolean) isPQ.invoke(inst)) {
                        logger.info("the instance " + inst.getName() + " : " + inst.getUserAssignedName() + " runs on leaf node that belongs to PQ pools ");
                    } else {
                        logger.info("the instance " + inst.getName() + " : " + inst.getUserAssignedName() + " runs on hub node that belongs to server pools ");
                    }
                } catch (NoSuchMethodException e) {
                    System.out.println();
                } catch (IllegalAccessException e) {
                    System.out.println();
                } catch (InvocationTargetException e) {
                    System.out.println();
                }
                
                // With several instances, the name of the last one listed is kept. With none, the
                // instance name stays unset.
                sidb.setInstanceName(inst.getUserAssignedName()); 
            }
        } catch (DatabaseException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } 
    }
    
    /**
     * This method creates a si database, links it to the home
     * of its single node and sets its instance name.
     * Returns null when the database has no instances and its home
     * has other databases configured.
     * @param sdb
     * @return the created SIDatabase or null
     */
    public SIDatabase makeSIDatabase(Database sdb) {
        try {
            SIDatabase db = new SIDatabase();
            db.setName(stripPrefixSuffix(sdb.getName(), "ora.", ".db"));
            defaultValues(db);
            db.setPDB(findPDB(sdb));
            setPDBWithSIDatabase(db);
            db.setDatabaseName(sdb.getUserAssignedName());
            db.setVersion(sdb.version().toString());

            List<Node> nodes = sdb.nodes();
            // Only a database on exactly one node is accepted; zero or several nodes raise
            // InvalidConfiguration.
            if (nodes.size() == 1) {
                Node node = nodes.get(0);
                String nodename = node.getName();
                db.setHost(findHostByName(nodename));
                String ohPath = sdb.getOracleHome(node);
                OracleHome oh = findOrMakeHome(nodename, ohPath);
                // A home already typed "rac" keeps that type, so a home shared with RAC instances
                // is not retyped to "sidb".
                if (oh.getHomeType() == null || !oh.getHomeType().equals("rac")) {
                    oh.setHomeType("sidb");
                }
                oh.getInstalledSWComponents().add(db);
                db.setRuns_from(oh);
            } else {
                throw new ProductDriverException("Non-cluster database " + db.getName() + " has " + nodes.size() + " nodes", ProductDriverException.Type.InvalidConfiguration);
            }
            
            makeSIDBInstances(sdb, db);
            // The drop check uses the per-home count. Example: no instances and 2 databases
            // counted for the home means null is returned and the database is not registered.
            if (sdb.instances().size() < 1 && databasePerHome.containsKey(sdb.getOracleHome()) && databasePerHome.get(sdb.getOracleHome()) > 1) {
                logger.log(Level.INFO, "Database home " + sdb.getOracleHome() + " has multiple database configured, so ignoring the Single instance DB " + sdb.getUserAssignedName() + " which doesn't have "
                        + "instances as binary patching can be done using the other configured Single instance database");
                return null;
            }
            
            ti.getEntities().add(db);
            return db;
        } catch (NodeException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (DatabaseException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NotExistsException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
        } catch (NoVersionAvailableException e) {
            throw new ProductDriverException(e, ProductDriverException.Type.UnableToCollectKnownInformation);
        }
    }
    
    /**
     * Returns the field itself, so callers see later additions.
     */
    public Map<String, String> getDBForSkipping() {
        return this.dbForSkipping;    
    }

    public Map<String, String> getDBForPatching() {
        return this.dbForPatching;
    }

    // example: given "ora.orclcdb.db"
    // return "orclcdb"
    // prefix= "ora."
    // suffix= ".db"
    // name "ora.orclcdb.db" will be returned unchanged when not starting with prefix or not ending with suffix.
    String stripPrefixSuffix(String name, String prefix, String suffix) {
        if (name.startsWith(prefix) && name.endsWith(suffix)) {
            return name.substring(prefix.length(), name.length() - suffix.length());
        } else {
            return name;
        }
    }

    /**
     * Checks if the installation is Exadata
     * @return true if the Exadata cell OS setup file exists. false otherwise.
     */
    public static boolean isExadata() {
        Logger logger = Logger.getLogger(CrsProductDriver.class.getName());
        logger.info("Checking for Exadata. Looking for /opt/oracle.cellos/ORACLE_CELL_OS_IS_SETUP file.");
        File imageinfo = new File("/opt/oracle.cellos/ORACLE_CELL_OS_IS_SETUP");
        if (imageinfo.exists()) {
            logger.info("Found Exadata!");
            return true;
        } else {
            logger.info("This is not an Exadata environment");
            return false;
        }
    }
    
    /**
     * An alternative Exadata check that runs skgxpinfo from the bin directory of ORACLE_HOME and
     * reads only the first line of its output. The answer is true only when that line equals
     * "rds", ignoring case. A missing command or no output gives false. getTargetHome throws when
     * ORACLE_HOME is unset or missing, and an IOException from running or reading becomes a
     * ProductDriverException of type Unknown.
     */
    @SuppressWarnings("unused")
    public static boolean isExadata_skgxpinfo() {
        Logger logger = Logger.getLogger(CrsProductDriver.class.getName());
        logger.entering(CrsProductDriver.class.getName(), "isExadata");
        try {
            File ohpath = getTargetHome();
            File skgxpinfo = new File(ohpath, File.separator + "bin" + File.separator + "skgxpinfo");
            if (!skgxpinfo.isFile()) {
                logger.info("Non-Exadata environment: skgxpinfo command does not exists at " + skgxpinfo.getPath());
                return false;
            }
            
            // The process is not waited for; readLine blocks only until a first line is written or
            // the stream ends.
            Process p = Runtime.getRuntime().exec(new String[] { skgxpinfo.getPath() });

            BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s = b.readLine();
            b.close();
            logger.info("skgxpinfo returned: " + s);
            if (s != null && s.equalsIgnoreCase("rds")) {
                logger.info("Found Exadata env");
                logger.entering(CrsProductDriver.class.getName(), "isExadata");
                return true;
            } else {
                logger.info("Found non-Exadata env");
                logger.exiting(CrsProductDriver.class.getName(), "isExadata"); 
                return false;
            }
        } catch (IOException e) {
            throw new ProductDriverException(e.getMessage(), e, ProductDriverException.Type.Unknown);
        }
    }
}
