/*
 * Stages the working files a database patching run needs on each target home: the OCM response
 * file, a sharded-database config, per-database system-instance XML, session info, the credential
 * wallet and the patch zip. Remote homes receive them through a content-transfer handler, while
 * local homes get copies made with the owner's credentials. The staging methods record destination
 * paths in one static map keyed by connection handler, and deleteRemoteFiles later walks that map
 * with one cleanup thread per handler. prepareLocalAndRemoteFiles writes the parent session file
 * locally and prepares every topology host on its own thread. Static helpers run after patching:
 * they hand log folders back to the script owner, move the shard summary, check the summary XML
 * for homes that did not report, and append a PASSED marker to the parent session file.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler.DeleteStatus;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.TopologyBuilder;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.utils.SDBRemoteFileHandler;
import com.oracle.glcm.patch.auto.db.utils.SessionStoreHandler;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.SIDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class serves as a util class for ProductSupport
 * 
 */
public class ProductSupportHelper {
    private static final Logger _log =Logger.getLogger(ProductSupportHelper.class.getName());
	
	/**
     * Temporary storage to delete after patching
     */
    private static Map<RemoteConnectionHandler, Set<String>> filesToBeDeleted = new HashMap<RemoteConnectionHandler, Set<String>>();
   
    /**
     * SDB Emulated file permissions
     */
    private static final int MODE = 775;

           
    /**
     * prepare Local and Remote Files and set for deletion
     * @param options
     * @param credentialManager
     * @param _topologyBuilder
     * @param command
     * @throws OPatchAutoException
     */
    protected void prepareLocalAndRemoteFiles(OPatchAutoOptions options, CredentialManager credentialManager, TopologyBuilder _topologyBuilder, OPatchAutoCommand command) throws OPatchAutoException{
    	
    	// The session option's value is what persistParentSessionInfoOnLocal writes as the first
    	// line of the parent session file.
    	String sessionID=options.getOption("session").getValue();
    	
        // Boolean.parseBoolean returns false for null or for any text other than "true" in any
        // case, so an unset option counts as not sharded or not Data Guard.
        boolean isShardedDatabase = Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SDB.getValue()).getValue());
        boolean isDataGuard = Boolean.parseBoolean(options.getOption(DBProductParameterConstants.DG.getValue()).getValue());
        String shardingOption = null;
        // A shard group value wins over a shard space value, and shardingOption stays null when
        // neither is set.
        if(options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue()!=null){
        	shardingOption = options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue();
        }else if(options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue()!=null){
        	shardingOption = options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();
        }
        
        // Data Guard or any shard group or space selects the DG/OGG parent file; otherwise a
        // sharded database selects the SDB file; otherwise the name stays empty and the path is
        // just the session-info folder. For example, with isDataGuard false, isShardedDatabase
        // true and a shard group set, the DG/OGG file is chosen.
        String fileName="";
        if(isDataGuard || shardingOption!=null){
        	fileName = DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + "parentDGOGGSessionInfoFile.txt";
        	
        }else if(isShardedDatabase){
        	fileName = DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + "parentSDBSessionInfoFile.txt";
        }
                
         _log.info("Parent Session info file : " + OPatchAutoHelper.getOPatchAutoHome() + fileName);

         //Persist Parent Session Info only in local
         persistParentSessionInfoOnLocal(OPatchAutoHelper.getOPatchAutoHome() + fileName, sessionID);

         // Every failure inside this block, including an exception reported by a host thread, is
         // logged and rethrown as an OPatchAutoException that carries only the message text.
         try{
         SDBRemoteFileHandler remoteFileHandler = null;
         List<Thread> threads = new LinkedList<Thread>();
         // Each topology host gets its own SDBRemoteFileHandler running on a new thread, so hosts
         // are prepared in parallel. The variable keeps the last handler created, and that handler
         // is the one whose results are read after the joins.
         for (Host host : _topologyBuilder.getTopology().getHosts()) {
                 //prepare the remote host files and set them for deletion
                 remoteFileHandler = new SDBRemoteFileHandler(host, credentialManager, options, command);
                 Thread thread = new Thread (remoteFileHandler);
                 threads.add(thread);
                 
                 thread.start();
         }

         // All threads are joined before results are inspected. If an interrupt arrives while
         // waiting, it is swallowed and the loop moves on to the next thread, so the interrupted
         // one may still be running.
         for (Thread thread : threads){
             try {
                 thread.join();
             } catch (InterruptedException e) {
             
                 // nothing to do, loop back
             }
         }

         // check to see if any exception from remotefilehandler
         if(remoteFileHandler != null) {
             // A null results map skips the check entirely. Otherwise hosts are checked in
             // topology order, hosts without an entry are passed over, and the first result
             // holding an exception aborts the method through the catch below.
             Map<Host, PatchActionResult> results = remoteFileHandler.getResults();
             if(results != null){
             for(Host host:_topologyBuilder.getTopology().getHosts()){
                 PatchActionResult result = results.get(host);
                 if(result != null && result.hasException()){
                     throw new PatchActionException(result.getException());
                 }
            }
         }
         }

         }catch (Exception ex) {
             _log.throwing("Detailed Exception while preparing Local And Remote files : ", ex.getMessage(), ex);
          // The message starts with a newline, and the original exception is not attached as the
          // cause.
          throw new OPatchAutoException("\nException while preparing Local And Remote files : " + ex.getMessage());
        }
    	
    }
    
    /**
     * write OCMRF in remote and local and set for deletion
     * 
     * @param handler
     * @param dbHomeImpl
     * @param contentHandler
     * @param isRemote
     * @param owner
     * @param password
     * @throws RemoteConnectionException
     * @throws OPatchAutoException
     */
    public void writeOCMRF(RemoteConnectionHandler handler, DBHomeImpl dbHomeImpl, RemoteContentTransferHandler contentHandler, boolean isRemote, String owner, byte[] password) throws RemoteConnectionException, OPatchAutoException {

        // The destination is the home's temp folder plus "ocmrf". For example, home H gives
        // getDBTmpPath(H) + "ocmrf" + separator + the local file's name.
        String oracleHomeLoc = dbHomeImpl.getLocation();
        File ocmrfFile = new File(PatchPlanner.getInstance().getOPlanEnv().getOCMFilePath());
        _log.info("Ocmrf File Path: " + ocmrfFile.getAbsolutePath());

        if (ocmrfFile != null) {
            String ocmrfDir = getDBTmpPath(oracleHomeLoc) + "ocmrf";
            String destOcmrfLocation = ocmrfDir + File.separator + ocmrfFile.getName();

            _log.info("Destination OCMRF Location : " + destOcmrfLocation);

            // When the remote home belongs to a user other than the connecting owner, the folder
            // is created and chmodded with MODE as the home owner, using the password bytes turned
            // into a String. The transferred file is then chmodded with MODE. When the owners
            // match, a plain mkdir and transfer are enough.
            if (isRemote) {
                if (!dbHomeImpl.getOwner().equals(owner)) {
                	createRemoteFolders(contentHandler, ocmrfDir, handler, DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(), new String(password));
                	contentHandler.transferFileToRemoteHost(destOcmrfLocation, ocmrfFile, handler, DeleteStatus.DELETE_ON_SUCCESS);
                                     contentHandler.chmod(destOcmrfLocation, MODE, handler);
                } else {
                    contentHandler.mkDirOnRemoteHost(ocmrfDir, handler, DeleteStatus.DELETE_ON_SUCCESS);
                    contentHandler.transferFileToRemoteHost(destOcmrfLocation, ocmrfFile, handler, DeleteStatus.DELETE_ON_SUCCESS);
                }
            } else {
                // Do not create OCMRF location and Copy OCMRF for opatchauto-db script as the files are already available in
                // right location
                if (!oracleHomeLoc.equals(OPatchAutoHelper.getOPatchAutoHome())) {
                    // The local copy runs with the given owner and password. When the home is the
                    // OPatchAuto home itself, nothing is copied, yet both paths below are still
                    // registered for deletion.
                    DBPatchingUtil.mkdirs(ocmrfDir, owner, password);
                    DBPatchingUtil.copyFileToDestLoc(ocmrfFile, destOcmrfLocation, owner, password, true);
                }
            }
            // The file path is registered before its folder, and the per-handler set keeps
            // insertion order, so the file comes ahead of the folder in it.
            addFilesToBeDeleted(handler, destOcmrfLocation);
            addFilesToBeDeleted(handler, ocmrfDir);
        }

    }
    
    /**
     * write SDBInstance File for remote and local, and set for deletion
     * 
     * @param handler
     * @param dbHomeImpl
     * @param contentHandler
     * @param options
     * @param isRemote
     * @param owner
     * @param password
     * @throws RemoteConnectionException
     * @throws OPatchAutoException
     */
    public void writeSDBInstanceFile(RemoteConnectionHandler handler, DBHomeImpl dbHomeImpl, RemoteContentTransferHandler contentHandler, OPatchAutoOptions options,
            boolean isRemote, String owner, byte[] password) throws RemoteConnectionException, OPatchAutoException {

        // The source is opatch_sdb_config.xml inside the per-patch cfgtoollogs folder that
        // getSystemInstanceFilePath derives from the patch options.
        String localInstanceDir = getSystemInstanceFilePath(options);
        String fileName = "opatch_sdb_config.xml";
        File instanceFile = new File(localInstanceDir + fileName);
        _log.info("SDB Instance path: " + instanceFile.getAbsolutePath());
        
        String destInstanceDir = getDBTmpInstancePath(dbHomeImpl.getLocation());
        
        String destInstanceLocation = destInstanceDir + fileName;
        
        _log.info("Destination SDB Instance file Location : " + destInstanceLocation);
        
        // No folder is created here. On remote hosts the temp-instance folder is made by
        // createRemoteFolder, so that call comes first.
        if (isRemote) {


                contentHandler.transferFileToRemoteHost(destInstanceLocation, instanceFile, handler, DeleteStatus.DELETE_ON_SUCCESS);
                if(!dbHomeImpl.getOwner().equals(owner)){
                    contentHandler.chmod(destInstanceLocation, MODE, handler);
                }
        } else {
                if(!dbHomeImpl.getLocation().equals(OPatchAutoHelper.getOPatchAutoHome())){
                // The local copy targets the folder, while the remote transfer names the full file
                // path. Both end with the file in the same folder.
                DBPatchingUtil.copyFileToDestLoc(instanceFile, destInstanceDir, owner, password, true);
                }
         }
        addFilesToBeDeleted(handler, destInstanceLocation);
    }


	/**
	 * The patch ID comes from the "id" option, which may hold comma-separated IDs, and only the
	 * first one is used. If "id" is empty, the code falls back to patch.location and then
	 * patch.base.directory, taking the last path element. For example, id "111,222" gives "111",
	 * and patch.location "/stage/111" also gives "111", so the result is
	 * <home>/cfgtoollogs/opatchautodb/111/ with a trailing separator.
	 */
	private String getSystemInstanceFilePath(OPatchAutoOptions options)	throws OPatchAutoException {
        String oracleHomePath = OPatchAutoHelper.getOPatchAutoHome();
		String patchId = null;
		String patchInformation = options.getOption("id").getValue();
		if(StringUtil.isNullOrEmpty(patchInformation)){
		  patchInformation = options.getOption("patch.location").getValue();
		   if(StringUtil.isNullOrEmpty(patchInformation,true)){
		   patchInformation = options.getOption("patch.base.directory").getValue();                 
		   }
		   patchId = new File(patchInformation).getName();
		}else{
		   String[] patchIDList=patchInformation.split(",");
		   patchId = patchIDList[0];
		}
		
		String path = oracleHomePath 
		                       + File.separator + "cfgtoollogs"  
		                       + File.separator + "opatchautodb" 
		                       + File.separator + patchId + File.separator;			    		
		return path;
	}

     /**
     * this method create/modify/transfer will according Sysinst xml to regular
     * dbs running from target oracle home
     * 
     * @param handler
     * @param dbHomeImpl
     * @param contentHandler
     * @param isRemote
     * @param owner
     * @param password
     * @param dbName
     * @throws RemoteConnectionException
     * @throws OPatchAutoException
     */
     public void transferSysInstForSIDB(RemoteConnectionHandler handler, DBHomeImpl dbHomeImpl, RemoteContentTransferHandler contentHandler,
            boolean isRemote, String owner, byte[] password, String dbName) throws RemoteConnectionException, OPatchAutoException {
 
         // Only databases in the planner's system instance whose name equals dbName, ignoring
         // case, get a file. If the instance is null or no name matches, nothing is written or
         // registered.
         SystemInstance sysInst = PatchPlanner.getInstance().getSystemInstance();
         if (sysInst != null) {
             List<SIDatabase> siDatabases = sysInst.getTargetsOfType(SIDatabase.class);
             for (SIDatabase sidb : siDatabases) {
                 if (sidb.getName().equalsIgnoreCase(dbName)) {
                     try {
                         writeSIDBInstanceFile(handler, dbHomeImpl, contentHandler, isRemote, owner, password, sidb);
                     } catch (FileNotFoundException e) {
                         _log.throwing(OPatchAutoHelper.getLocalizedString("File.not.found.message"), e.getMessage(), e);
                         throw new OPatchAutoException(OPatchAutoHelper.getLocalizedString("File.not.found.message" + e.getMessage()));
                     }
             }
         }
     }
     }
 
     /**
      * Builds a reduced SystemInstance holding just this database, its host and the Oracle home it
      * runs from, then writes it to a local XML file and stages that file like the SDB instance
      * file. The cast cannot fail from transferSysInstForSIDB, which passes only targets obtained
      * as SIDatabase.
      */
     private void writeSIDBInstanceFile(RemoteConnectionHandler handler, DBHomeImpl dbHomeImpl, RemoteContentTransferHandler contentHandler,
                 boolean isRemote, String owner, byte[] password, AbstractBaseTarget shard) throws RemoteConnectionException, OPatchAutoException, FileNotFoundException {
       SIDatabase sidb = (SIDatabase) shard;
       
       OracleHome oracleHome = sidb.getRuns_from();
       
       dbmodel.common.Host host = sidb.getHost();
       
       SystemInstance sysInst = new SystemInstance();
       
       sysInst.getEntities().add(sidb);
       sysInst.getEntities().add(host);
       sysInst.getEntities().add(oracleHome);
              
       String localInstanceDir = OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE;
       // The file name carries the database name. For example, a database named "sales" gives
       // opatch_sidb_sales_config.xml in the OPatchAuto home's temp-instance folder.
       String sidbfile = localInstanceDir +  "opatch_sidb_" + sidb.getName() + "_config.xml";
       
       // The file is created on disk first, owned by the script owner, and writeFile then fills
       // it.
       File sysInstFile = createSystemInstanceXML(sidbfile);
       sysInst.writeFile(sysInstFile);
       
       _log.info("created sidb system instance file: " + sidbfile);

       String destInstanceDir = getDBTmpInstancePath(dbHomeImpl.getLocation());

       String destInstance = destInstanceDir + sysInstFile.getName(); 
       _log.info("Destination InstanceDir : " + destInstance); 
       // The remote copy is chmodded with MODE only when the connecting owner differs from the
       // home owner. Locally the copy is skipped when the home is the OPatchAuto home, where the
       // file was already written.
       if (isRemote) {
           contentHandler.transferFileToRemoteHost(destInstance, sysInstFile, handler, DeleteStatus.DELETE_ON_SUCCESS);
           if (!dbHomeImpl.getOwner().equals(owner)) {
               contentHandler.chmod(destInstance, MODE, handler);
           }
       } else {
           if (!dbHomeImpl.getLocation().equals(OPatchAutoHelper.getOPatchAutoHome())) {
               DBPatchingUtil.copyFileToDestLoc(sysInstFile, destInstanceDir, owner, password, true);
           } 
       }
       addFilesToBeDeleted(handler, destInstance);
    }
       
       /**
        * The owner is looked up on the opatchauto DB script under the ORACLE_HOME system property,
        * not under the OPatchAuto home, and the empty file is created with that owner.
        */
       private File createSystemInstanceXML(String filePath) {
    	   String owner = OUIDriver.checkFileOwner(new File( System.getProperty("ORACLE_HOME"), DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
    	   DBPatchingUtil.createNewFile(filePath, owner, null);
    	   File configXML = new File(filePath);
    	   return configXML; 
       }
    

     /**
     * persist Session ID in remote and local
     * 
     * @param handler
     * @param dbHomeImpl
     * @param contentHandler
     * @param isRemote
     * @param owner
     * @param password
     * @throws RemoteConnectionException
     * @throws OPatchAutoException
     */
    public void persistSessionID(RemoteConnectionHandler handler,DBHomeImpl dbHomeImpl, RemoteContentTransferHandler contentHandler, 
    		boolean isRemote, String owner, byte[] password) throws RemoteConnectionException, OPatchAutoException{
    	
    	 // The host name is cut at its first dot, so "node1.lab" becomes "node1". A null host name
    	 // stays null, and string concatenation then yields "localSessionInfoFile_null.txt".
    	 String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
         if (currentHostName != null && currentHostName.indexOf(".") != -1) {
             currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
         }

         String localFilePath = OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO
                 + "localSessionInfoFile_" + currentHostName + ".txt";

        File localSessionInfoFile = new File(localFilePath);
        _log.info("local SessionInfo File : " + localSessionInfoFile.getAbsolutePath());

         // On the target the file is named sessioninfo.txt inside the home's session-info folder,
         // whatever the local file is called.
         String sessionTemp = dbHomeImpl.getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO;
         String destSessionInfoLocation = sessionTemp + "sessioninfo.txt";
          
        _log.info("Destination SessionInfo Location : " + destSessionInfoLocation);
 
        if (isRemote) {
            contentHandler.transferFileToRemoteHost(destSessionInfoLocation, localSessionInfoFile, handler, DeleteStatus.DELETE_ON_SUCCESS);
            if(!dbHomeImpl.getOwner().equals(owner)){
                    contentHandler.chmod(destSessionInfoLocation, MODE, handler);
                }
        } else {
            if (!dbHomeImpl.getLocation().equals(OPatchAutoHelper.getOPatchAutoHome())) {
                // The local copy targets the session-info folder, and the skip for the OPatchAuto
                // home works the same way as in the other staging methods.
                DBPatchingUtil.copyFileToDestLoc(localSessionInfoFile, sessionTemp, owner, password, true);
             }
        }
        addFilesToBeDeleted(handler, destSessionInfoLocation);
    }
    
    /**
     * write wallet in remote and local, and set for deletion
     * 
     * @param handler
     * @param dbHomeImpl
     * @param credentialManager
     * @param contentHandler
     * @param isRemote
     * @param owner
     * @param password
     * @throws RemoteConnectionException
     * @throws OPatchAutoException
     */
    public void writeWallet(RemoteConnectionHandler handler, DBHomeImpl dbHomeImpl, CredentialManager credentialManager,
            RemoteContentTransferHandler contentHandler, boolean isRemote ,String owner, byte[] password) throws RemoteConnectionException, OPatchAutoException {

        // When there is no wallet, nothing is staged or registered for deletion.
        File wallet = credentialManager.getWalletLocation();
        _log.info("Wallet Path : " + (wallet != null ? wallet.getAbsolutePath() : null));
        
        if(wallet != null){
             // walletDir ends with a separator, so the destination is the temp folder + "wallet/"
             // + the wallet's own name.
             String walletDir = getDBTmpPath(dbHomeImpl.getLocation()) + "wallet" + File.separator ;
             String destWalletLocation = walletDir + wallet.getName();
             
             _log.info("Destination Wallet Location : " + destWalletLocation);
             
             if(isRemote){
                 
                 // The owner rules match writeOCMRF: a home owned by another user gets its folder
                 // made and chmodded as that owner, and the transferred wallet is chmodded with
                 // MODE.
                 if (!dbHomeImpl.getOwner().equals(owner)) {
                     
                     createRemoteFolders(contentHandler, walletDir, handler, DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(), new String(password));
                    contentHandler.transferFileToRemoteHost(destWalletLocation, wallet, handler, DeleteStatus.DELETE_ON_SUCCESS);
                    contentHandler.chmod(destWalletLocation, MODE, handler);
                 }else{
                    contentHandler.mkDirOnRemoteHost(walletDir, handler, DeleteStatus.DELETE_ON_SUCCESS);
                    contentHandler.transferFileToRemoteHost(destWalletLocation, wallet, handler, DeleteStatus.DELETE_ON_SUCCESS);
                     
                }
             }else{
                 if(!dbHomeImpl.getLocation().equals(OPatchAutoHelper.getOPatchAutoHome())){
                     DBPatchingUtil.mkdirs(walletDir, owner, password);
                     DBPatchingUtil.copyFileToDestLoc(wallet, walletDir, owner, password, true);
                 }
             }
             
             addFilesToBeDeleted(handler, destWalletLocation);
             addFilesToBeDeleted(handler, walletDir); 
        }
        
    }
    
    
    /**
     * unzip patch in remote and local and set for deletion
     * 
     * @param handler
     * @param contentHandler
     * @param oracleHome
     * @param owner
     * @param password
     * @throws RemoteConnectionException
     * @throws OPatchAutoException
     */
    public void unzipPatch(RemoteConnectionHandler handler, RemoteContentTransferHandler contentHandler, HostImpl host ,DBHomeImpl oracleHome, 
            String owner, byte[] password) throws RemoteConnectionException, OPatchAutoException {

        // The patch.zip.location system property must be set, since new File(null) throws a
        // NullPointerException.
        File patchZipLocationFile = new File(System.getProperty("patch.zip.location"));
        // The patch name is the text before the first dot of the zip file name. For example,
        // "p123_19_linux.zip" gives "p123_19_linux", and the unzip target becomes the home's temp
        // folder plus that name and a separator.
        String patchName = (patchZipLocationFile.getName().split("\\."))[0];
        // The zip is read from the host's patch location, which is where copyPatchZip puts it, so
        // on remote hosts copyPatchZip has to run first.
        String patchZipLocation = host.getPatchLocation() + patchZipLocationFile.getName();
        _log.info("Destination Patch Zip Location : " + patchZipLocation);

        String destPatchZipLocation = oracleHome.getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP+ patchName + File.separator;
        _log.info("Destination PatchLocation : " + destPatchZipLocation);

        // If the connecting owner is not the home owner, the remote unzip runs as the home owner
        // with the password. Otherwise it runs as the connected user.
        if (host.isRemote()) {
            if (!owner.equals(oracleHome.getOwner())) {
                contentHandler.unzipPatchOnRemote(handler, oracleHome.getLocation(), patchZipLocation, destPatchZipLocation, oracleHome.getOwner(),
                        new String(password), null);

            } else {
                contentHandler.unzipPatchOnRemote(handler, oracleHome.getLocation(), patchZipLocation, destPatchZipLocation, null);
            }
        } else {
            if (!oracleHome.getLocation().equals(OPatchAutoHelper.getOPatchAutoHome())) {
                // Locally the source is the original zip path rather than the host patch location,
                // and the files are unzipped into the home's temp folder. This step is skipped for
                // the OPatchAuto home.
                DBPatchingUtil.unzip(oracleHome.getLocation(), patchZipLocationFile.getAbsolutePath(), getDBTmpPath(oracleHome.getLocation()), owner, password);
            }
        }
        // Both paths are registered even for a local host, where the zip was never copied to the
        // patch location.
        addFilesToBeDeleted(handler, destPatchZipLocation);
        addFilesToBeDeleted(handler, patchZipLocation);

    }
    
    /**
     * copy Patch Zip in remote and set for deletion
     * 
     * @param handler
     * @param contentHandler
     * @param host
     * @param owner
     * @throws RemoteConnectionException
     * @throws OPatchAutoException
     */
    public void copyPatchZip(RemoteConnectionHandler handler, RemoteContentTransferHandler contentHandler, HostImpl host ,
            String owner) throws RemoteConnectionException, OPatchAutoException {

        
        String patchZipLocation = System.getProperty("patch.zip.location");
        File localZipLocationFile = new File(patchZipLocation);
        _log.info("Local Zip Location : " + localZipLocationFile.getAbsolutePath());

        String destPatchZipLocation = host.getPatchLocation() + localZipLocationFile.getName();
        _log.info("Destination PatchZipLocation : " + destPatchZipLocation);

        if (host.isRemote()) {
        	//only remote host has copy patchzip location
            contentHandler.transferFileToRemoteHost(destPatchZipLocation, localZipLocationFile, handler, DeleteStatus.DELETE_ON_SUCCESS);
            // Unlike the other staging methods, the zip is chmodded with MODE whatever the owner.
            contentHandler.chmod(destPatchZipLocation, MODE, handler);
            
        } 

        // The path is registered for a local host too, even though nothing was transferred.
        addFilesToBeDeleted(handler, destPatchZipLocation);
        

    }

    
    /**
     * Both path helpers concatenate the home location and a constant without inserting a
     * separator, so the two strings join exactly as given.
     */
    private String getDBTmpInstancePath(String oracleHomeLoc) {
        return oracleHomeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE;
    }
    private String getDBTmpPath(String oracleHomeLoc) {
        return oracleHomeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP;
    }
    
    /**
     * pesist Parent Session Info on remote/local depending on option
     * and set for deletion
     * 
     * @param handler
     * @param oracleHome
     * @param contentHandler
     * @param isRemote
     * @param fileName
     * @param sessionID
     * @param owner
     * @throws OPatchAutoException
     * @throws RemoteConnectionException
     */
    public void persistParentSessionInfo(RemoteConnectionHandler handler, DBHomeImpl oracleHome, RemoteContentTransferHandler contentHandler,
    boolean isRemote , String fileName, String sessionID, String owner) throws OPatchAutoException, RemoteConnectionException {

        // The destination is the home location plus fileName, so the same relative name is used on
        // the source and target sides.
        String destParentSessionLocation = oracleHome.getLocation() + fileName;

        if(isRemote){

            _log.info("Destination Parent Session Location : " + destParentSessionLocation);

            // On remote hosts the file that prepareLocalAndRemoteFiles wrote under the OPatchAuto
            // home is transferred. The copy is chmodded with MODE only when the owners differ.
            contentHandler.transferFileToRemoteHost(destParentSessionLocation,
            new File(OPatchAutoHelper.getOPatchAutoHome() + fileName), handler, DeleteStatus.DELETE_ON_SUCCESS); 
            if(!owner.equals(oracleHome.getOwner())){
                contentHandler.chmod(destParentSessionLocation, MODE, handler);
            }
        }else {
            if (!oracleHome.getLocation().equals(OPatchAutoHelper.getOPatchAutoHome())) {
                // Locally the file is written again with sessionID at the home location, except
                // for the OPatchAuto home, which already holds it.
                persistParentSessionInfoOnLocal(destParentSessionLocation, sessionID);
            }
        }
        // An empty fileName would make the destination the home location itself, so in that case
        // nothing is registered for deletion.
        if (!StringUtil.isNullOrEmpty(fileName)) {
            addFilesToBeDeleted(handler, destParentSessionLocation);
        }
    
    }

    /**
     * Persist Parent Session Details to local
     * 
     * @param localFilePath File path
     * @param sessionId Session Id
     */
    private void persistParentSessionInfoOnLocal(final String localFilePath, final String sessionId) throws OPatchAutoException {
        boolean isSessionIDAdded;
        boolean isCurrentHostAdded;
        boolean isCurrentHomeAdded;

        // Calculate the current host name

        String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
        // The short host name is derived the same way as in persistSessionID, so both files name
        // the host identically.
        if (currentHostName != null && currentHostName.indexOf(".") != -1) {
            currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
        }

        // Files are written as the owner of the opatchauto DB script in the OPatchAuto home.
        String owner = OUIDriver.checkFileOwner(new File( OPatchAutoHelper.getOPatchAutoHome(), DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
        // Three writes go to the file in order: the session ID, then the short host name, then the
        // ORACLE_HOME system property. Each write is checked, and a false return or an IOException
        // raises the same error code, which can leave a partly written file behind.
        try {
            // adding the session id to the file
            isSessionIDAdded = DBPatchingUtil.writeContentToFile(localFilePath, owner, null, sessionId, false, false);
            if (!isSessionIDAdded) {
                _log.severe("Failed to save current session information : ");
                throw new OPatchAutoException(Integer.toString(72052));
            }

            // adding the current host name to the same file
            isCurrentHostAdded = DBPatchingUtil.writeContentToFile(localFilePath, owner, null, currentHostName, true, true);
            if (!isCurrentHostAdded) {
                _log.severe("Failed to append current host information : ");
                throw new OPatchAutoException(Integer.toString(72052));
            }

            isCurrentHomeAdded = DBPatchingUtil.writeContentToFile(localFilePath, owner, null, System.getProperty("ORACLE_HOME"),true, true);
            if (!isCurrentHomeAdded) {
                _log.severe("Failed to append current home information : ");
                throw new OPatchAutoException(Integer.toString(72052));
            }

        } catch (IOException e) {
        	_log.severe("Failed to save session information due to " + e.getMessage());
            throw new OPatchAutoException(Integer.toString(72052));
       }
    }

    
    /**
     * getter to filesToBeDeleted
     * 
     * @return Map<RemoteConnectionHandler, Set<String>>
     */
    public Map<RemoteConnectionHandler, Set<String>> getFilesToBeDeleted() {
        // Returns the live static map, not a copy, so callers see and can change the same cleanup
        // list that every instance shares.
        return filesToBeDeleted;
    }
    
    /**
     * update filesToBeDeleted
     * 
     * @param remoteHostHandler
     * @param fileName
     */
    private void addFilesToBeDeleted(RemoteConnectionHandler remoteHostHandler, String fileName) {

        // The set for a handler is created on its first path. A repeated path is ignored by the
        // set, and a null handler is a valid HashMap key that deleteRemoteFiles later skips.
        if (filesToBeDeleted.get(remoteHostHandler) == null) {
            Set<String> fileNames = new LinkedHashSet<String>();
            fileNames.add(fileName);
            filesToBeDeleted.put(remoteHostHandler, fileNames);
        } else {
            filesToBeDeleted.get(remoteHostHandler).add(fileName);
        }
    }
    
    /**
     * create Remote Folders
     * 
     * @param contentHandler
     * @param location
     * @param handler
     * @param cleanupLabel
     * @param owner
     * @param password
     * @throws RemoteConnectionException
     */
    private void createRemoteFolders(RemoteContentTransferHandler contentHandler, String location, RemoteConnectionHandler handler,
            DeleteStatus cleanupLabel, String owner,String password) throws RemoteConnectionException {
    	
        // The folder is created as the given owner and then chmodded with MODE as that owner. The
        // DELETE_ON_SUCCESS status is passed to the mkdir call.
        contentHandler.mkDirOnRemoteHost(location, handler, DeleteStatus.DELETE_ON_SUCCESS,owner,password);
        contentHandler.chmod(location, MODE, handler ,owner, password);
        
    }

    
    /**
     * to create remote folders
     * 
     * @param contentHandler
     * @param handler
     * @param dbHomeImpl
     * @param owner
     * @param password
     * @throws RemoteConnectionException
     */
   public void createRemoteFolder(RemoteContentTransferHandler contentHandler, RemoteConnectionHandler handler, DBHomeImpl dbHomeImpl, String owner, String password) throws RemoteConnectionException
   {
        
        // Creates the temp, session-info and temp-instance folders under the home, as the home
        // owner when that owner differs from the connecting one. Of these, only the temp-instance
        // folder is registered for deletion here. The other staging methods then transfer into
        // these folders.
        String oracleHomeLoc = dbHomeImpl.getLocation();
        if(!dbHomeImpl.getOwner().equals(owner)){
            createRemoteFolders(contentHandler, getDBTmpPath(oracleHomeLoc), handler, DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(),password);
            createRemoteFolders(contentHandler, oracleHomeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO, handler,DeleteStatus.DELETE_ON_SUCCESS,dbHomeImpl.getOwner(),password);
            createRemoteFolders(contentHandler, getDBTmpInstancePath(oracleHomeLoc), handler, DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(),password);
                
            addFilesToBeDeleted(handler, getDBTmpInstancePath(oracleHomeLoc));
                
        }else{
                contentHandler.mkDirOnRemoteHost(getDBTmpPath(oracleHomeLoc), handler, DeleteStatus.DELETE_ON_SUCCESS);
                contentHandler.mkDirOnRemoteHost(oracleHomeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO, handler,DeleteStatus.DELETE_ON_SUCCESS);
                contentHandler.mkDirOnRemoteHost(getDBTmpInstancePath(oracleHomeLoc), handler, DeleteStatus.DELETE_ON_SUCCESS);

                addFilesToBeDeleted(handler, getDBTmpInstancePath(oracleHomeLoc));
        }
        
    }

    /**
     * delete remote files on DB Host
     */
    public  void deleteRemoteFiles() {
        // One SDBRemoteFileHandler thread starts per non-null handler and receives that handler's
        // path set. All threads are joined before returning, and the map itself is left unchanged.
        Map<RemoteConnectionHandler, Set<String>> filesTobeDeleted = getFilesToBeDeleted();
        List<Thread> threads = new ArrayList<Thread>();
        if (null != filesTobeDeleted) {
            for (RemoteConnectionHandler handler : filesTobeDeleted.keySet()) {
                if (null != handler) {
                    // delete the collected files from the target
                    SDBRemoteFileHandler remoteFileHandler = new SDBRemoteFileHandler(handler, filesToBeDeleted.get(handler), true);
                    Thread thread = new Thread(remoteFileHandler);
                    threads.add(thread);
                    thread.start();
                    
                }
            }
            for (Thread thread : threads) {
                try {
                    // An interrupt while waiting is swallowed, and the loop moves on to the next
                    // thread.
                    thread.join();
                } catch (InterruptedException e) {
                    // nothing to do, loop back
                }
            }
        }
    }
    
    public static void changeLogFolderPermission() {
        
        try {
           // The ownership change happens only when the JVM runs as root. The three log folders
           // are handed recursively to the script owner and that user's group; for example, owner
           // "dbuser" in group "dbgroup" gives "chown -R dbuser:dbgroup <home><folder>". A failure
           // only logs a warning.
           if("root".equalsIgnoreCase(System.getProperty("user.name"))) {
            String user= OUIDriver.checkFileOwner(new File( OPatchAutoHelper.getOPatchAutoHome()+DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
            String group = OiixEnvironmentOps.ssgetCurrentGroupOfUserux(user);
        
            GISystemCall.process(" chown -R "+ user+":"+group + " "+ OPatchAutoHelper.getOPatchAutoHome()+DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTO, "root", null);
            GISystemCall.process(" chown -R "+ user+":"+group + " "+ OPatchAutoHelper.getOPatchAutoHome()+DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB, "root", null);
            GISystemCall.process(" chown -R "+ user+":"+group + " "+ OPatchAutoHelper.getOPatchAutoHome()+DBCommonPatchingConstants.CFGTOOLLOGS_OPLAN, "root", null);
        }
      }catch(OPatchAutoException e) {
          _log.warning("Unable to chown opatchauto,oplan logs folder \n"+e);
      }
    }
    
    public static void changeSummaryFileDest() {
        // Copies the shard summary from its fixed temp path into the session-info folder as the
        // script owner, then applies 775 to the copy if it exists. A missing source does nothing,
        // and a failed copy only logs a warning naming both paths.
        File summaryFile = new File("/tmp/shardpatchingsummary.xml");
        String destLoc = "";
        try {
			if (summaryFile.exists()) {
				destLoc = OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO;
				File file = new File(OPatchAutoHelper.getOPatchAutoHome(), DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT);

				String ohOwner = OUIDriver.checkFileOwner(file);
				DBPatchingUtil.copyFileToDestLoc(summaryFile, destLoc, ohOwner, null, true);
				if (new File(destLoc+"shardpatchingsummary.xml").exists()) {
					IOUtils.chmodTo775(new File(destLoc+"shardpatchingsummary.xml"), null);
				}
			}
        }catch(OPatchAutoException e) {
        	_log.warning("Unable to copy file "+ summaryFile +" to destination "+ destLoc);
        }
    }
    
    public static void verifyPatching(TopologyBuilder _topologyBuilder, DBPatchingSummaryCreator _summaryCreator, boolean isSdb, boolean isOgg) {
        // A null builder or topology means no check is made and nothing is reported.
        if (_topologyBuilder != null && _topologyBuilder.getTopology() != null) {
            Set<Home> targethomes = _topologyBuilder.getTopology().getHomes();
            ArrayList<String> failedHomeList = new ArrayList<String>();
            DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
            try {
                  // the summary file lives in a shared temp directory, so external entities are not resolved
                  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                  dbf.setExpandEntityReferences(false);
                  DocumentBuilder db = dbf.newDocumentBuilder();
                  File file = null;
                  // The SDB run reads the sdb summary file, and every other run reads the shard
                  // summary.
                  if(isSdb) {
                	  file = new File("/tmp/sdbpatchingsummary.xml");
                  } else {
                	  file = new File("/tmp/shardpatchingsummary.xml");
                  }
                  
                  // File.length returns 0 for a file that does not exist, so an absent or empty
                  // summary marks every target home as failed.
                  if(file.length() > 0) { 
                	  Document doc;
    				  doc = db.parse(file);
    				  doc.getDocumentElement().normalize();
                      // A home counts as patched when any summary-details element's text contains
                      // "name : " followed by its target name. The check is a substring match, so
                      // "db1" also matches "name : db12".
                      NodeList nodeList = doc.getElementsByTagName("summary-details");
                      // A non-empty file with no summary-details elements marks no home as failed.
                      if (nodeList != null && nodeList.getLength() > 0) {
        		         for (Home home : targethomes) {
                             DBHomeImpl homeImpl = (DBHomeImpl) home;
        		             boolean isPresent = false;
        		             for (int j = 0; j < nodeList.getLength(); j++) {
        			             Element el = (Element) nodeList.item(j);
        			             if (el.getTextContent().contains("name : " + homeImpl.getTargetName())) {
                                     isPresent = true;
        			             }
        		             }
        		             if(!isPresent) {
                                 populateFailedHomeList(isSdb, isOgg, failedHomeList, homeImpl);
                             }
                          }
                       }
                   } else {
                       for (Home home : targethomes) {
                           DBHomeImpl homeImpl = (DBHomeImpl) home;
                           populateFailedHomeList(isSdb, isOgg, failedHomeList, homeImpl);
                       }
                   }
                  
                   // SDB failures go straight to the report. Other failures are stored in the
                   // patching summary under shard_patching with key 0.
                   if(failedHomeList != null && failedHomeList.size() > 0) {
                       if(isSdb) {
                           Reporting.report(OPatchAutoHelper.getLocalizedString("ProductSupport.database.failedlist.message",failedHomeList));
                       } else {
                    	   List<String> databaseList = new ArrayList<>();
                    	   databaseList.add(OPatchAutoHelper.getLocalizedString("ProductSupport.database.failedlist.message",	failedHomeList));
                    	   _summaryCreator.storePatchingSummary(0,	SummaryID.shard_patching, databaseList);
                       }
                   } 
              } catch (Exception e) {
            	  // Parse errors and any other failure are only logged, so in that case no failed
            	  // homes are reported.
            	  _log.throwing("Error: Unable to verify patching status : ", e.getMessage(), e);
            	 }
        }
    }

    /**
     * For SDB with OGG, a shard group is preferred over a shard space, and a home with neither is
     * left out. For SDB without OGG, the entry adds the DR-set number. Otherwise only the target
     * name is added. For example, home "db1" in group "g1" gives "db1 in shard group g1".
     */
    private static void populateFailedHomeList(boolean isSdb, boolean isOgg, ArrayList<String> homeList, DBHomeImpl homeImpl) {
        if (isSdb) {
            if(isOgg) {
                if (!StringUtil.isNullOrEmpty(homeImpl.getShardGroupName())) {
                    homeList.add(homeImpl.getTargetName() + " in shard group " + homeImpl.getShardGroupName());
                } else if (!StringUtil.isNullOrEmpty(homeImpl.getShardSpaceName())) {
                    homeList.add(homeImpl.getTargetName() + " in shard space " + homeImpl.getShardSpaceName());
                }
            } else {
                homeList.add(homeImpl.getTargetName() + " with DR-set number " + homeImpl.getDrsetNumber());
            }
        } else {
            homeList.add(homeImpl.getTargetName());
        }
    }
    
    public static void updateParentSessionInfoFile() {
        // Opens the parent session file in append mode and writes a newline, then PASSED with a
        // line separator. The try-with-resources closes the writer, and any failure is only
        // logged.
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(new SessionStoreHandler().getParentFileName(true), true)))) {
            out.println("\nPASSED");
            _log.fine("Added the text 'PASSED' to the session info file : " + new SessionStoreHandler().getParentFileName(true));
        } catch (Exception e) {
            _log.throwing("Error: Unable to update parent session info file : ", e.getMessage(), e);
        }
    }
    
}
