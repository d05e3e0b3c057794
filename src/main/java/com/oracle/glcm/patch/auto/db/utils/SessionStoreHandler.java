/*
 * Keeps an XML record under the OPatchAuto home that maps parent session ids to local session ids,
 * together with the root host and root home of the session. addSessionStore creates this record
 * from the parent session info file on first use and adds to it later. Each time, it checks the
 * file's first line against the given parent id. The main entry point reads the same record for
 * one of two jobs: refusing a resume whose local session id is already recorded, or looking up the
 * local session id for a parent id and writing it to a file. All reads and writes go through
 * readSessionStore and persistSessionStore, which share one file path.
 */
package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.session.SessionOriginStore;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class SessionStoreHandler {

    private static final Logger logger = Logger.getLogger(SessionStoreHandler.class.getName());
    /**
     * This is a relative path; every use prefixes it with OPatchAutoHelper.getOPatchAutoHome(), so
     * all methods address the same file.
     */
    private static final String sessionFilePath = DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + "sessionOriginStore.xml";
    
    /**
     * Runs once at class load, before main or any other method of this class executes.
     */
    static
    {
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/messages");
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/opatchauto-db");
        ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");
    }

    /**
     * Expects args[0] to be the path of the local session info file. args[1] is either the word
     * verify, followed by a local session id in args[2], or a parent session id to look up. Exit
     * code 2 reports a failure or a session already recorded, 0 a verify that passes, and 72052 a
     * failed write.
     */
    public static void main (String[] args) {
        List<String> argsList = new ArrayList<>();
        if(args!=null) {
            argsList.addAll(Arrays.asList(args));
        }
        try {
            // Fewer than two arguments throw IndexOutOfBoundsException here, which the outer catch
            // turns into exit code 2.
            String localSessionInfoFilePath = argsList.get(0);
            String secondParam = argsList.get(1);
            String localSessionid = "";
            SessionOriginStore sessionOriginStore=new SessionOriginStore();
            try {
                // Every path through verify mode ends the process inside this block. Any error in
                // it, including a missing third argument or an unreadable record, is swallowed by
                // the catch and exits with 0.
                if(secondParam.equals("verify")) {
                    sessionOriginStore = readSessionStore();
                    if(null != sessionOriginStore)  {
                        localSessionid = argsList.get(2);
                        // Matches against the map values, which are local session ids, not the
                        // keys. A hit is reported with the root home and host from the record and
                        // exits with 2.
                        if(sessionOriginStore.getLocalSessionMap().values().contains(localSessionid)){
                            Reporting.report("This session has been initiated from a different home. Please run opatchauto resume from "+sessionOriginStore.getRootHome() + " on "+sessionOriginStore.getRootHost());
                            System.exit(2);                            
                        }           
                        else {
                            System.exit(0);
                        }
                    }
                    else {
                        System.exit(0);
                    }
                }
            } catch (Throwable ex) {
                //ignore any failure during verification and exit successfully
                System.exit(0);
            }
            // In lookup mode, a missing record file gives null and exits with 2 and message 72068.
            // A decode failure throws instead and reaches the outer catch.
            sessionOriginStore = readSessionStore();        
            if(null  == sessionOriginStore)  {
                Reporting.report(OPatchAutoHelper.getPublishedMessage("72068", new Object[]{2}));
                System.exit(2);
            }
            // The map is keyed by parent session id, so secondParam is taken as the parent id
            // here.
            String localSessionId = sessionOriginStore.getLocalSessionMap().get(secondParam);
            if(localSessionId == null ){
                Reporting.report(OPatchAutoHelper.getPublishedMessage("72069", new Object[]{2}));
                System.exit(2);
            }
            // Goes two levels up from the info file: for a/b/c/file.txt the parent is a/b/c and
            // its parent is a/b. The owner of that directory is passed to writeContentToFile, with
            // the local session id as the content.
            String opatchAutoPath = new File(localSessionInfoFilePath).getParentFile().getParent();
            String crsOwner = OUIDriver.checkFileOwner(new File(opatchAutoPath));
            boolean sessionIDPersist = DBPatchingUtil.writeContentToFile(localSessionInfoFilePath, crsOwner, null, localSessionId, false, false);
            if(!sessionIDPersist) {
                System.exit(72052);
            }
            }
            catch (Exception e) {
                // Any Exception from the lookup path, including a missing argument or a path
                // without two parent levels, ends here with exit code 2.
                Reporting.report("Unable to read the parent session id");       
                System.exit(2);
            }
    }

    /**
     * Writes the whole store as one XMLEncoder bean document, replacing the file. Any failure
     * surfaces as OPatchAutoException with message 72066, carrying the cause's message.
     */
    private void persistSessionStore(SessionOriginStore sessionOriginStore) throws OPatchAutoException {
        try {
            XMLEncoder enc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(OPatchAutoHelper.getOPatchAutoHome() + sessionFilePath)));
            enc.writeObject(sessionOriginStore);
            enc.close();
        } catch(Exception ex) {
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72066)), new Object[] {ex.getMessage()});
        }
    }

    private static boolean isSessionStoreFileExist() throws OPatchAutoException {
        return new File(OPatchAutoHelper.getOPatchAutoHome() + sessionFilePath).exists();
    }

    /**
     * Returns null only when the file is absent. Every open, decode or cast failure becomes
     * OPatchAutoException with message 72068, so callers must handle both outcomes.
     */
    private static SessionOriginStore readSessionStore() throws OPatchAutoException {
        SessionOriginStore sessionOriginStore;
        try {
            if(isSessionStoreFileExist()) {
                XMLDecoder dec = new XMLDecoder(new BufferedInputStream(new FileInputStream(OPatchAutoHelper.getOPatchAutoHome() + sessionFilePath)));
                sessionOriginStore = (SessionOriginStore)dec.readObject();
                dec.close();
            } else {
                return null;
            }
            return sessionOriginStore;
        } catch(Exception ex) {
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72068)), new Object[0]);
        }
    }

    /**
     * Builds a fresh store from the parent info file, whose first three lines are read as the
     * parent session id, the root host and the root home. A file with fewer lines makes readLine
     * return null and toString throw. A mismatched first line throws before anything is persisted,
     * and both cases leave the method as 72066.
     */
    private SessionOriginStore createSessionStore(String parentSessionId, String sessionID,boolean isDGorOGG) throws OPatchAutoException {
        String parentSessionIdFromFile="";
        try {
            SessionOriginStore sessionOriginStore = new SessionOriginStore();
            
            File parentfile=new File(getParentFileName(isDGorOGG));
            BufferedReader inputFile=new BufferedReader(new FileReader(parentfile));
            parentSessionIdFromFile=inputFile.readLine().toString();
            
            Map<String, String> sessionMap = new HashMap<String, String>();
            sessionMap.put(parentSessionIdFromFile, sessionID);

            sessionOriginStore.setLocalSessionMap(sessionMap);
            sessionOriginStore.setRootHost(inputFile.readLine().toString());
            sessionOriginStore.setRootHome(inputFile.readLine().toString());
            
            inputFile.close();
            if(!parentSessionId.equals(parentSessionIdFromFile))
                throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72067)), new Object[0]);
            
            persistSessionStore(sessionOriginStore);
            
            return sessionOriginStore;
        } catch(Exception ex) {
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72066)), new Object[] {ex.getMessage()});
        }
    }

    /**
     * With no record file this delegates to createSessionStore. Otherwise it checks the parent
     * file's first line against parentSessionId and merges the new pair into the existing record.
     */
    public SessionOriginStore addSessionStore(String parentSessionId, String sessionID, boolean isDGOGG) throws OPatchAutoException {
        SessionOriginStore sessionOriginStore;
        String parentSessionIdFromFile="";
        if(isSessionStoreFileExist()) {
            try{
                File parentfile=new File(getParentFileName(isDGOGG));
                BufferedReader inputFile=new BufferedReader(new FileReader(parentfile));
                parentSessionIdFromFile=inputFile.readLine().toString();
                inputFile.close();
                
                if(!parentSessionId.equals(parentSessionIdFromFile))
                    throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72067)), new Object[0]);
               
            } catch(Exception ex) {
                throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72067)), new Object[] {ex.getMessage()});
            }

            sessionOriginStore = readSessionStore();
            Map<String,String> sessionMap = sessionOriginStore.getLocalSessionMap();
            // put replaces the local id if this parent id is already recorded, and the whole map
            // is then written back.
            sessionMap.put(parentSessionId, sessionID);
            sessionOriginStore.setLocalSessionMap(sessionMap);
            persistSessionStore(sessionOriginStore);
      
        } else {
            sessionOriginStore = createSessionStore(parentSessionId,sessionID,isDGOGG); 
        }
        return sessionOriginStore;
    }

    /**
     * Only a failure to resolve the OPatchAuto home is caught and logged; an absent file is a
     * silent no-op.
     */
    public void deleteSessionStore() {
        try {
            String sessionFile = OPatchAutoHelper.getOPatchAutoHome() + sessionFilePath;
            logger.fine("Deleting sessionOrigin File "+sessionFile);
            
            if(isSessionStoreFileExist()) {
                new File(sessionFile).delete();
            }
        } catch (OPatchAutoException ex) {
            logger.warning("Deleting failed for file "+ex.getMessage());
        }
    }
    
    /**
     * Picks parentSDBSessionInfoFile.txt when isDGOGG is true or the OPatchAuto home is a grid
     * home, and parentDGOGGSessionInfoFile.txt otherwise. Both files sit under the session info
     * directory of that home.
     */
    public String getParentFileName(boolean isDGOGG) throws OPatchAutoException {
        String parentSessionFilePath="";              
        String home=OPatchAutoHelper.getOPatchAutoHome();
        
        if(isDGOGG || ClusterInformationLoader.isGridHome(home)) {
                parentSessionFilePath=home+DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO+"parentSDBSessionInfoFile.txt";
        }
        else{
                parentSessionFilePath=home+DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO+"parentDGOGGSessionInfoFile.txt";
        }           
        logger.fine(" Parent Session Path is : " +parentSessionFilePath);
          
        return parentSessionFilePath;
    }
}
