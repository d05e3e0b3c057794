package com.oracle.glcm.patch.auto.db.product.patchlevel;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

import dbmodel.common.OracleHome;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * Defines the behaviour and exposes the API to persist the initial patch level
 * information of the selected oracle homes. This also updates the current patch
 * level information for the specific oH and hosts
 * 
 * Class is a singleton object
 */
public class PatchLevelInfoManager implements PatchLevelReportingListener {
    
    
    /* Map is created for easy tracking of patch level info for a oH */
    private Map<Host,OracleHomePatchLevel> hostOHMap = new ConcurrentHashMap<Host,OracleHomePatchLevel>();
 
    /**
     * Private constructor, so the eagerly created instance is the only one and all callers share
     * one hostOHMap.
     */
    private PatchLevelInfoManager() {}
    
    private static final PatchLevelInfoManager instance = new PatchLevelInfoManager();
    
    public static PatchLevelInfoManager getInstance() {
        return instance;
    }
    
    private Logger logger = Logger.getLogger(PatchLevelInfoManager.class
            .getName());
    
    /**
     * This method initiates the report fetching operation
     * 
     * @param hosts
     * @param libPath
     * @throws OPatchAutoException
     */
    public void getInitialPatchLevelInfo(List<Host> hosts, Map<String, String> libPath) throws OPatchAutoException {
        
        /* initiate the task */
        new OracleHomePatchLevelReporter().report(hosts,libPath,this);
    }
    
    /**
     * This method gets the result from the call
     * back and fills the local map
     */
    @Override
    public void notifyResult(int resultID, String message, Object payload) {
        
        logger.info("resultID: "+resultID);
        if(resultID == PatchLevelReportingListener.SUCCESS){
            // On success the whole map is replaced by the payload, which must be a Map<Host,
            // OracleHomePatchLevel>. The cast is unchecked, so a wrong type fails only later, on
            // use.
            hostOHMap = (Map<Host, OracleHomePatchLevel>) payload;
        } else {
            logger.info("message: "+message);
            Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72086), new Object[] { message}));
            // Any result other than SUCCESS, including FAILED, reports message 72086 and ends the
            // JVM with status -1.
            System.exit(-1);
        }
        
    }
    
    /**
     * The payload must be an ArrayList of patch IDs, or the cast throws ClassCastException. The
     * given host is always updated; for a shared home, every tracked host named by the model host
     * list is updated too.
     */
    public void updatePatchLevelInfo(Host host, Home home, Object payload, OPatchAutoCommand operationType) {
        
        Set<Host> hostList = hostOHMap.keySet();
        logger.info("host: "+host.getHost());
        logger.info("Home: "+home.getLocation());
        
        /* get the already applied/rollbacked patch list */
        List<String> appliedPatches = (ArrayList<String>) payload;
        logger.info("appliedPatches: "+appliedPatches);
        
        List<GenericPatch> patches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getAllPatches();
        
        /* the given host is always updated */
        Set<Host> sharedHosts = new HashSet<Host>();
        sharedHosts.add(host);
        /*
         * special handling for shared oracle home
         */
        List<OracleHome> ohList = PatchPlanner.getInstance().getConfigGraph()
                .getTargets(OracleHome.class);
        for (OracleHome oh : ohList) {
            // Only the first model home whose path equals the location is looked at; the break
            // follows it whether or not the home is shared.
            if(!oh.getPath().equals(home.getLocation())) continue;
            if (oh.getIsShared()) {
                for (dbmodel.common.Host modelhost : oh.getHosts()) {
                    Iterator<Host> topologyHostItr = hostList.iterator();
                    while (topologyHostItr.hasNext()) {
                        Host topologyHost = topologyHostItr.next();
                        // Host names are compared as exact strings, so a short name and a fully
                        // qualified name do not match.
                        if (modelhost.getHostName().equals(
                                topologyHost.getHost())) {
                            sharedHosts.add(topologyHost);
                        }
                    }
                }
            }
            break;
        }
        // Any operation that is not an apply is handled as a rollback.
        if (operationType.isApply()) {
            handleApplyUpdate(sharedHosts, home, appliedPatches, patches);
        } else {
            handleRollbackUpdate(sharedHosts, home, appliedPatches);
        }
    }
    /**
     * This method updates the patch list hosted by the oH in case of rollback
     * @param hostList
     * @param home
     * @param appliedPatches the patches to remove from the list
     */
    private void handleRollbackUpdate(Set<Host> hostList, Home home,
            List<String> appliedPatches) {
        Iterator<Host> hostItr = hostList.iterator();
        while (hostItr.hasNext()) {
            Host host = hostItr.next();
            // Hosts missing from the map, and homes not tracked on a host, are skipped silently.
            if (hostOHMap.containsKey(host)) {
                OracleHomePatchLevel patchLevel = hostOHMap.get(host);
                Map<String, List<OPatchPatchInfo>> patchMap = patchLevel
                        .getOracleHomePatchLevel();
                if (patchMap.containsKey(home.getLocation())) {
                    List<OPatchPatchInfo> info = patchMap.get(home
                            .getLocation());
                    Iterator<OPatchPatchInfo> itr = info.iterator();
                    // Every entry whose ID is in the list is removed, duplicates included.
                    while (itr.hasNext()) {
                        String patchID = itr.next().getPatchID();
                        if (appliedPatches.contains(patchID)) {
                            itr.remove();
                        }
                    }
                }
            }
        }
    }
    /**
     * This method updates the patch list for a oH in case of apply
     * @param hostList
     * @param home
     * @param appliedPatches
     * @param patches the planned patches used to populate the patch attributes
     */
    private void handleApplyUpdate(Set<Host> hostList, Home home,
            List<String> appliedPatches, List<GenericPatch> patches) {
        // The patch info objects are built once, and the same instances are added to every shared
        // host's list. Applied IDs absent from the patches bag are never added.
        List<OPatchPatchInfo> patchInfos = new ArrayList<OPatchPatchInfo>();
        for (GenericPatch patch : patches) {
            // Every patch in the bag must be an OPatchSingleton, or this cast throws.
            OPatchSingleton singletonPatch = (OPatchSingleton) patch;
            if(appliedPatches.contains(singletonPatch.getPatchID())){
                OPatchPatchInfo patchInfo = new OPatchPatchInfo();
                patchInfo.setPatchID(singletonPatch.getPatchID());
                patchInfo.setUniquePatchID(singletonPatch.getUPI());
                patchInfo.setSQLPatch(singletonPatch.getSqlPatch());
                patchInfos.add(patchInfo);
                
            }
        }
        Iterator<Host> hostItr = hostList.iterator();
        while (hostItr.hasNext()) {
            Host host = hostItr.next();
            if (hostOHMap.containsKey(host)) {
                OracleHomePatchLevel patchLevel = hostOHMap.get(host);
                Map<String, List<OPatchPatchInfo>> patchMap = patchLevel
                        .getOracleHomePatchLevel();
                if (patchMap.containsKey(home.getLocation())) {
                    // Entries are appended without checking for duplicates, so reporting the same
                    // apply twice lists the patch twice.
                    patchMap.get(home.getLocation()).addAll(patchInfos);
                }
            }
        }
        
    }
    
    /**
     * This method persist the patch level information on to the disk location
     * 
     * @param location
     * @throws OPatchAutoException
     */
    public void persistPatchLevelInfo(String location) throws OPatchAutoException{
        logger.info("location: "+location);
        // Writes the map as it stands now, with all apply and rollback updates made since the
        // initial fetch.
        new OracleHomePatchLevelXMLFormatter().formatReport(location, hostOHMap);
    }
}
