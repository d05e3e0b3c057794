/*
 * Builds the patching topology for cluster and single-instance database homes from a
 * system-instance XML description. createSystemInstance picks the XML source, turns it into a
 * SystemInstance and ConfigGraph, and stores both in the PatchPlanner singleton; for SIDB-only
 * runs it hands the file to SIDBProductDriver instead. buildTopology then reads hosts and homes
 * back from the planner's graph and groups homes by host name in hostVsHomeMap. It converts each
 * host into a topology host with credentials, homes and product types, runs post-topology
 * validation, and on 12.2 or later clusters records the initial patch level. isSidbOnly and crsPD
 * are set by createSystemInstance and read later, so that method has to run before buildTopology
 * and createSystemInstanceXML.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.common.IListComparator;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.readme.ReadmeFactory;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.OPatchautoBootStrappingConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.GIProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.RACNonSharedProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.RACProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.RACSharedProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.SIDBProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.SIHAProductType;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CRSDummyProductDriver;
import com.oracle.glcm.patch.auto.db.product.driver.sidb.SIDBProductDriver;
import com.oracle.glcm.patch.auto.db.product.graphlib.CRSConfigGraph;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.db.product.patchlevel.PatchLevelInfoManager;
import com.oracle.glcm.patch.auto.db.product.sequence.HostListComparator;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationController;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * CRSTopologyBuilder
 * <p/>
 * This topology builder will get the list of hosts and homes 
 * from the model.sdk built objects.
 */
public class CRSTopologyBuilder extends AbstractTopologyBuilder {

    /*
     * For storing Host->list<Home>
     */
    private Map<String, List<OracleHome>> hostVsHomeMap = null;
    
    /**
     * Set only by createSystemInstance when not in SIDB-only mode; createSystemInstanceXML reads
     * its local host name to pick the credential, so it is still null in SIDB-only runs.
     */
    private CRSDummyProductDriver crsPD;
    
    /*
     * boolean set to indicate of only SIDB patching. 
     */
    private boolean isSidbOnly = false;
    
    /**
     * Only passes the command and options to the base builder; the other fields are filled later
     * by createSystemInstance and buildTopology.
     */
    public CRSTopologyBuilder(
        OPatchAutoCommand command, 
        OPatchAutoOptions options) {
        super(command, options);
    }

    @Override
    public void buildTopology(
        CredentialManager credentialManager) 
        throws OPatchAutoException {
        // The map is rebuilt on every call, so homes from an earlier build are not carried over.
        hostVsHomeMap = new HashMap<String, List<OracleHome>>();
        super.buildTopology(credentialManager);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("\nSystem information captured::\n");
            if (!isSidbOnly) {
                // The config tree text is logged only for cluster runs; SIDB-only runs log just
                // the header line.
                logger.finest(ReadmeFactory.getInstance().getConfigTreeText()+"\n");
            }
        }
        // The graph read here is the one that createSystemInstance stored in the planner.
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        try {
            List<Host> hostModelList = 
                configGraph.getTargets(Host.class);
            List<OracleHome> homeModelList = configGraph.getTargets(OracleHome.class);
            
            // Prepare the Host->vsList<Home>
            for (Host host : hostModelList) {
                // Every host gets an empty list first, so a host with no homes still appears in
                // the topology with an empty home set.
                hostVsHomeMap.put(host.getHostName(), new ArrayList<OracleHome>());
            }

            for (OracleHome oh : homeModelList) {
                for (Host host : oh.getHosts()) {
                    List<OracleHome> homeList = hostVsHomeMap.get(host.getHostName());
                    // Homes placed on a host that is not a graph target are skipped. For example,
                    // with hosts n1 and n2 and a home H on n1 and n3, the map ends as n1:[H] and
                    // n2:[], and n3 is ignored.
                    if (homeList != null) {
                        homeList.add(oh);
                    }
                }
            }

            OPatchAutoOption remoteOption = 
                options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());

            // Boolean.valueOf is true only for the text "true" in any case; a null value gives
            // false, which means local patching.
            Boolean isRemote = Boolean.valueOf(remoteOption.getValue());
            
            IListComparator<Host> hostListComparator = getHostListComparator();
             // Sorting of hosts only if it is remote patching.
            if (isRemote && hostListComparator != null) {
                hostModelList = hostListComparator.sequence(hostModelList);
            }
            List<com.oracle.glcm.patch.auto.topology.Host> 
            hostList = 
            new ArrayList<com.oracle.glcm.patch.auto.topology.Host>();
            for (Host host : hostModelList) {
                hostList.add(getHost(host));
            }
			// completeHostList keeps every host, remote ones included, for the patch level step
			// below, while hostList may be trimmed.
			List<com.oracle.glcm.patch.auto.topology.Host> completeHostList = new ArrayList<com.oracle.glcm.patch.auto.topology.Host>();
			completeHostList.addAll(hostList);
			// In local mode hosts flagged as remote are removed from the topology, so only the
			// hosts this run works on directly are patched.
			if(!isRemote){
				Iterator<com.oracle.glcm.patch.auto.topology.Host> itr = hostList.iterator();
				while(itr.hasNext()){
					com.oracle.glcm.patch.auto.topology.Host host = itr.next();
					if(host.isRemote()){
						itr.remove();
					}
				}
			}
            
            // Shared homes are put on the linked home list by addHomeToHost, and it is only filled
            // in further when that list has entries.
            if (!_linkedHomeList.isEmpty()) {
                fillSharedHomeInformation(hostList, false);
            }
            
            // topology must be assigned before validate runs, because the private validate reads
            // this field as the TOPOLOGY parameter.
            topology = getTopology(hostList);

            int status = validate(options);

            // A non-zero status is the error code of the first failed validation; it is turned
            // into the published message for that code and thrown.
            if (status != 0) {
               	throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(
                    status), new Object[0]), new Object[0]);

            }
			boolean initPatchLevelInfo = false;
			if(DBPatchingUtil.isVersionEqalOrlater(PatchPlanner.getInstance().getConfigGraph().getRootVertex().getVersion(),"12.2.0.0")){
				// Only the homes of the first host in the full host list are checked for a CRS
				// home.
				Iterator<Home> itr = completeHostList.get(0).getHomes().iterator();
				while(itr.hasNext()){
					Home home = itr.next();
					if(DBPatchingUtil.isCrsHome(home)){
						initPatchLevelInfo = true;
						break;
					}
				}
				//Set the initial patch level info
				if(initPatchLevelInfo && ClusterInformationLoader.getInstance().getCRSType().equals(ClusterInformationLoader.CrsType.CRS)){
					PatchLevelInfoManager.getInstance().getInitialPatchLevelInfo(completeHostList, getLibPathMap());
				}
			}
        }catch(OPatchAutoException ote) {
            // Only OPatchAutoException is caught here: it is logged and rethrown unchanged.
            // UnsupportedOperationException from addHomeToHost is unchecked and passes through
            // without being logged here.
            logger.log(Level.SEVERE, "Failed to create topology :: " 
                + "Unable to determine opatch auto home :: " + ote.getMessage());
            throw ote;
        }
    }    

   /**
    * Function used for validation
    * 
    * @param options the command options
    * @return error code of the first failed validation, 0 on success
    * @throws OPatchAutoException
    */
    private int validate(OPatchAutoOptions options) throws OPatchAutoException {

        // Runs the POST_TOPOLOGY validations against the built topology, the planner's graph and
        // the Perl library path map. It returns the error code of the first failure, or 0 when the
        // controller reports none.
        int status = 0; //Status is set to 0 assuming success
        
        ValidationParam params = new ValidationParam();
        
        params.set(ValidationParamKey.TOPOLOGY.ordinal(), topology);
        params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(),
                   PatchPlanner.getInstance().getConfigGraph());
        params.set(ValidationParamKey.PERL_LIB_MAP.ordinal(), getLibPathMap());
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(),
                   ValidationPhase.POST_TOPOLOGY);
        params.set(ValidationParamKey.GENERATE_STEP_OPTION.ordinal(),
                   DBPatchingHelper.isGenerateStepCommand(options));
        DBValidationController validationController = new DBValidationController();
        List<ValidationResult> failedValidations =
            validationController.invoke(params);
        if (!failedValidations.isEmpty()) {
            status = failedValidations.get(0).getFailureReason().getErrorCode();
        }
        
        return status;
    }

    @Override
    public void createSystemInstance() throws OPatchAutoException {
        // Chooses the system-instance XML in a fixed order: the saved file of a resumed session,
        // then the snapshot option, then the topology option, then a file under /tmp named after
        // the command. Each candidate is used only if it exists; otherwise systemInstanceFile
        // stays null.
        SystemInstance systemInstance = null; // Creation of
                                              // SystemInstance
        ConfigGraph configGraph = null; // {Configuration Graph}

        OPatchAutoOption systemSnapShotFileOption =
            options.getOption(DBProductParameterConstants.SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue());

        OPatchAutoOption topologyOption = options.getOption("topology");
        
        OPatchAutoOption sidbOnlyOption = options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue());
        
        // parseBoolean gives false for a null value, so a missing SIDB_ONLY value means a cluster
        // run.
        isSidbOnly = Boolean.parseBoolean(sidbOnlyOption.getValue());
        
        logger.fine("SIDBonly is set to "+ isSidbOnly);
        
        File systemInstanceFile = null;
        //In case of resume read the previously saved system instance file
        if (command.isResumed()) {
            File file = readSystemInstanceXML();
            if (file.exists()) {
                systemInstanceFile = file;
            }
        } else if(systemSnapShotFileOption != null && systemSnapShotFileOption.getValue() != null){
            File file = new File(systemSnapShotFileOption.getValue());
            if (file.exists()) {
                systemInstanceFile = file;
            }
        } else if(topologyOption != null && topologyOption.getValue() != null){
            File file = null;
            // In SIDB-only mode the topology file is not used as is. A complete SIDB instance is
            // built from it and written out, and the written file becomes the candidate.
            if(isSidbOnly) {
                logger.fine("Going to create sidb system instance.");
                file = createCompleteSIDBInstance(
                    command.name(), topologyOption.getValue());
            }else{
                file = new File(topologyOption.getValue());
            }
            if (file.exists()) {
                systemInstanceFile = file;
            }
        }else {
            // Fallback name: for a command named apply it would be
            // /tmp/opatch_gi_apply_config.xml.
            File file = new File("/tmp/opatch_gi_" + command.name() + 
                                 "_config.xml");
            if (file.exists()) {
                systemInstanceFile = file;
            }
        }
        
        // SIDB-only runs skip the config graph setup below; SIDBProductDriver builds its own
        // instance from the chosen file.
        if (isSidbOnly) {
            try {
                SIDBProductDriver sidbProductDriver = new SIDBProductDriver();
                sidbProductDriver.createSIDBSystemInstance(systemInstanceFile);
            }catch(FileNotFoundException fe) {
                throw new OPatchAutoException(
                    "System instance file not found: "+fe.getMessage()
                    , new Object[0]);
            }
            
        } else {
            if (systemInstanceFile == null) {
                // Integer.toString with a radix above 36 falls back to radix 10, so the message
                // key is the text "72050".
                throw new OPatchAutoException(Integer.toString(72050,245), new Object[0]);
            }

            // The dummy driver reads the chosen XML. Its local host becomes the graph's local
            // host, and the planner then holds both the instance and the graph for buildTopology.
            crsPD = new CRSDummyProductDriver();
            crsPD.setDummyConfigFile(systemInstanceFile); //{Setting
                                                                                // Dummy
                                                                                // Configuration
                                                                                // File}
            systemInstance = crsPD.constructSystemInstance();
            LocalInfo localInfo = crsPD.getLocalInfo();
    
            logger.log(Level.FINE, "Creating config graph from instance");
    
            configGraph =
                    new CRSConfigGraph(systemInstance, localInfo.getLocalHost());
            PatchPlanner.getInstance().setSystemInstance(systemInstance);
            PatchPlanner.getInstance().setConfigGraph(configGraph);
        }

        // Only the /tmp fallback file is deleted, because the condition is true only when neither
        // a resumed file nor either option supplied the source.
        if (!command.isResumed() && (systemSnapShotFileOption == null || systemSnapShotFileOption.getValue() == null) && (topologyOption == null || topologyOption.getValue() == null)) {
            systemInstanceFile.delete();
        }
    }

    @Override
    public int validate(SystemInstance systemInstance, 
        ConfigGraph configGraph) throws OPatchAutoException {
        // Runs the BUILD_TOPOLOGY validations. It returns the error code of the first failed one,
        // or 0 when none fail.
        ValidationParam params = new ValidationParam();

        params.set(ValidationParamKey.SYSTEM_INST.ordinal(), systemInstance);
        params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), configGraph);

        OPatchAutoOption option =
            options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
        boolean isRemote = Boolean.valueOf(option.getValue());
        params.set(ValidationParamKey.REMOTE_PATCHING.ordinal(), isRemote);
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), 
                   ValidationPhase.BUILD_TOPOLOGY);
        // The patches bag is added unless this is a rollback with a non-empty id. For example,
        // apply always gets it, rollback with an id does not, and rollback without an id does.
        if (!command.isRollback() || StringUtil.isNullOrEmpty(options.getOption("id").getValue()) ) {    
            PatchPlanner _patchPlanner = PatchPlanner.getInstance();
            PatchPackagesBag patchPackagesBag =
                _patchPlanner.
                getOPlanEnv().
                getPatchesBag();
            params.set(ValidationParamKey.PATCHPACKAGESBAG.ordinal(), 
                   patchPackagesBag);
        }
        params.set(ValidationParamKey.OPERATION.ordinal(), command);
        boolean sidbOnlyOption = Boolean.valueOf(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue());
        // The SIDB_ONLY parameter is set only when true; otherwise it is left unset.
        if (sidbOnlyOption) {
            params.set(ValidationParamKey.SIDB_ONLY.ordinal(), true);
        }
        
        boolean isOhOptionSpecified = false;
        // If reading the home or database option fails, the flag stays false and validation goes
        // on.
        try {
            isOhOptionSpecified =
                    DBPatchingHelper.isOHOrDatabaseOptionSpecified(options);
            
        }catch(OPatchAutoException e) {
            //no op
        }
        params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), isOhOptionSpecified);
        // The nonrolling option may be absent, so a failure to read it is ignored.
        try {
            params.set(ValidationParamKey.NONROLLING_OPTION.ordinal(),options.getOption(
                                DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).getValue());
        }
        catch(OPatchAutoException e) {
            //no op
        }
        DBValidationController validationController =
            new DBValidationController();
        List<ValidationResult> failedValidations =
            validationController.invoke(params);
        // Same rule as the post-topology check: only the first failure's error code is reported.
        int status = 0;
        if (!failedValidations.isEmpty()) {
            status = failedValidations.get(0).getFailureReason().getErrorCode();
        }
        return status;
    }

    /**
     * Writes a complete SIDB system instance to the session's system-instance directory and
     * returns that file. The directory and file are created as the owner of the OPatchAuto DB
     * script under the ORACLE_HOME system property.
     */
    private File createCompleteSIDBInstance(
        String command, 
        String fileName) throws OPatchAutoException {
        SystemInstance systemInstance = createSIDBSystemInstance(fileName);
        
        String owner =
            OUIDriver.checkFileOwner(new File(System.getProperty("ORACLE_HOME"),
                                              DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
        
        // The mkdirs result is overwritten below, so only file creation decides whether error
        // 72035 is thrown.
        boolean ok = DBPatchingUtil.mkdirs(getSystemInstanceFilePath(), owner
                                   , null);
        String filePath = getSystemInstanceFilePath() + 
            File.separator + getSystemInstanceFileName();

        ok = DBPatchingUtil.createNewFile(
                    filePath,
                        owner,
                    null);
        if (!ok) {
            throw new OPatchAutoException(OPatchAutoHelper.
                getPublishedMessage(
                    Integer.toString(72035), new Object[] { 
                        getSystemInstanceFilePath() }), new Object[0]);
        }
        File configXML = new File(filePath);
        try {
            // A FileNotFoundException while writing is reported with the same 72050 code used for
            // a missing config file.
            systemInstance.writeFile(configXML);
        } catch (FileNotFoundException e) {
            throw new OPatchAutoException(Integer.toString(72050,245), new Object[0]);
        } 
        return configXML;
    }
    
    /**
     * Reads the topology file and takes its first SIDatabase target, or an empty SIDatabase when
     * the list is null. It then lets SIDBProductDriver rebuild the instance for the home given by
     * the home option.
     */
    private SystemInstance createSIDBSystemInstance(
        String topologyFile) throws OPatchAutoException {
        SIDatabase sidb = new SIDatabase();
        SystemInstance sysInst = new SystemInstance();
        try { 
            sysInst = sysInst.readFile(new File(topologyFile));
            List<SIDatabase> sidbs = sysInst.getTargetsOfType(SIDatabase.class);
            if (sidbs != null) {
                sidb = sidbs.get(0);
            }
            String oh = options.getOption("home").getValue();
            SIDBProductDriver sidbPrdDr = new SIDBProductDriver(sidb, oh);
            sysInst = sidbPrdDr.buildSystemInstance();
            // This exception is thrown inside the try, so the handler below replaces it with the
            // generic config-creation failure; the detail goes only to the log.
            if (sysInst == null) {
                throw new OPatchAutoException(Integer.toString(72050,245), new Object[0]);
            }
            return sysInst;
        } catch (OPatchAutoException e) {
            logger.throwing("Detailed Exception : " , e.getMessage(), e);
            throw new OPatchAutoException(Integer.toString(72050), OPatchautoBootStrappingConstants.TOPOLOGY_CREATOR_CONFIG_CREATION_FAILED);
        } catch (FileNotFoundException e) {
            logger.throwing("Detailed Exception : " , e.getMessage(), e);
            throw new OPatchAutoException(Integer.toString(72050), OPatchautoBootStrappingConstants.TOPOLOGY_CREATOR_CONFIG_CREATION_FAILED);
        }
    }
    
    @Override
    protected String getSystemInstanceFileName() throws OPatchAutoException {
        // SIDB runs use one fixed name. Cluster runs name the file after the session, so session
        // abc gives opatch_gi_abc_config.xml.
        if(isSidbOnly) {
            return "opatch_sidb_config.xml";
        } else {
            return "opatch_gi_" + options.getOption("session").getValue() + 
                "_config.xml";
        }
    }
    
    private IListComparator<Host> getHostListComparator() {
        return new HostListComparator();
    }

    /**
     * A blank host name yields a HostImpl with no host, credential or homes. Otherwise a
     * credential is looked up when a credential manager exists, and homes are attached when the
     * map has an entry.
     */
    private com.oracle.glcm.patch.auto.topology.Host getHost(
        Host hostModel) throws OPatchAutoException {
        HostImpl host = new HostImpl();
        String hostName = hostModel.getHostName();
        if (!StringUtil.isNullOrEmpty(hostName,true)) {
            host.setHost(hostName);
            if (credentialManager != null) {
                Credential credential = 
                    credentialManager.getCredential(host.getHost());
                host.setCredential(credential);
            }
            if (hostVsHomeMap.get(hostModel.getHostName()) != null) {
                addHomeToHost(hostModel, host);
            }
        } 
        return host;
    }

    private void addHomeToHost(
        Host hostModel, HostImpl host) throws OPatchAutoException {
        // usrName stays null when the host has no credential, so no home on a remote host can
        // match the owner test.
        List<OracleHome> list = hostVsHomeMap.get(hostModel.getHostName());
        String usrName = null;
        if (host.getCredential() != null) {
            usrName = host.getCredential().getUsername();
        }
        for (OracleHome oracleHome : list) {
            String hostName = host.getHost();
            // For a remote host, the library path is taken from the first home owned by the
            // credential user, compared without case, and never overwritten. For the local host,
            // the OPatchAuto home is always used.
            if (host.isRemote()) {
                if (oracleHome.getOwner().equalsIgnoreCase(usrName)
                    && !getLibPathMap().containsKey(hostName)) {
                    putLibPath(hostName, oracleHome.getPath());
                }
            } else {
                putLibPath(hostName, OPatchAutoHelper.getOPatchAutoHome());
            }

            HomeImpl home = new HomeImpl();
            home.setHost(host);
            home.setInvPtrLoc(oracleHome.getInventoryLocation());
            home.setLocation(oracleHome.getPath());
            ProductType productType = null;
            // Each home gets one product type from its home type. Any other type is logged and
            // stops the build with an unchecked UnsupportedOperationException.
            switch (oracleHome.getHomeType()) {
            case "rac":
                productType = new RACProductType();
                break;
            case "crs":
                productType = new GIProductType();
                break;
            case "siha":
                productType = new SIHAProductType();
                break;
            case "sidb":
                productType = new SIDBProductType();
                break;
            default:
                logger.log(Level.SEVERE, "Home of type ::" + 
                           oracleHome.getHomeType() + 
                           " is not supported.");
                throw new UnsupportedOperationException
                    ("Home of type ::" +oracleHome.getHomeType() + 
                         " is not supported.");
            }

            home.addProductType(productType);
            // RAC homes also get a shared or non-shared product type from the home's shared flag.
            if (oracleHome.getHomeType().equals("rac")) {  
                if (oracleHome.getIsShared()){                 
                    home.addProductType(new RACSharedProductType());
                } else {
                    home.addProductType(new RACNonSharedProductType());
                }
            }
            // The default product type is home-scoped and uses the marker files below.
            if (isDefaultProductTypeRequired) {
                ProductType _defaultProductType = 
                    new ProductTypeImpl("default", SupportType.home, 
                                        getMarkerFilePaths(), true);
                home.addProductType(_defaultProductType);
            }
            // Shared homes of any type go on the linked home list that buildTopology checks after
            // all hosts are built.
            if (oracleHome.getIsShared())
                addToLinkedHomeList(home);
            host.addHome(home);
        }
    }
    
    private Set<String> getMarkerFilePaths() {
        // A LinkedHashSet keeps the markers in insertion order; the paths are relative.
        Set<String> markers = new LinkedHashSet<String>();
        markers.add("inventory/registry.xml");
        markers.add("inventory/ContentsXML/comps.xml");
        return markers;
    }

 	@Override
 	protected File createSystemInstanceXML() throws OPatchAutoException {
        // Creates the directory and the empty system-instance XML file as the owner of oraInst.loc
        // in the planner's Oracle home, using the local host's credential password when one
        // exists.
        String oracleHome =  PatchPlanner.
            getInstance().
            getOPlanEnv().
            getOracleHome();
        String crsOwner = OUIDriver.checkFileOwner(new File(oracleHome, 
                                                      "oraInst.loc"));
        String path = getSystemInstanceFilePath();
        Credential credential = null;
        if(isSidbOnly) {
            String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
            if (currentHostName != null && 
                currentHostName.indexOf(".") != -1) {
                // The domain part is removed before the credential lookup, so host1.domain becomes
                // host1.
                currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
            }
            credential = credentialManager.getCredential(currentHostName);
        } else {
            credential = credentialManager.getCredential(
                crsPD.getLocalInfo().getLocalHostName());
        }
        char[] password = null;
        byte[] pass = null;
        if (credential != null) {
            password = credential.getPassword();
            if (password != null) {
                // The password chars are turned into bytes with the platform default charset.
                pass = new String(password).getBytes();                
            }
        }
        
        boolean ok = DBPatchingUtil.mkdirs(path, crsOwner, pass);
        String sysInstanceConfigXML = path + File.separator + 
            getSystemInstanceFileName();
        // As in createCompleteSIDBInstance, only the file-creation result is checked; the mkdirs
        // result is replaced here.
        ok = DBPatchingUtil.createNewFile(sysInstanceConfigXML, 
                                          crsOwner, pass); 
        if (!ok) {
            throw new OPatchAutoException(OPatchAutoHelper.
                getPublishedMessage(Integer.toString(72035), new Object[] { 
                    sysInstanceConfigXML }), new Object[0]);
        }
        return new File(sysInstanceConfigXML);
 	}
}
