/*
 * Checks the local node's database homes in a ConfigGraph before patching. validate takes the
 * local node name from the first host of the first OracleHome target. populateHomesList then walks
 * every home on that node: it stops on a home whose top-level component has no version, sets aside
 * homes older than 11.2.0.2.0 in sessionNAHomes, and keeps rac and sidb homes, one per path, in
 * sessionHomes. Unless REMOTE_PATCHING is set, isDBRunningOnSharedHome then checks each kept
 * shared home for databases up on other nodes, so it must run after the lists are filled.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * Validates the homes of the given ConfigGraph that belong to the local node.
 *
 * The validation includes
 *    1. do the homes have recognizable top level components?
 *    2. is the home version supported (homes older than 11.2.0.2.0 are skipped)?
 *    3. unless patching remotely, are databases of shared homes running on remote nodes?
 */

public class DBStatusValidation implements IValidator {
    Logger logger = Logger.getLogger(DBStatusValidation.class.getName());
    /**
     * Holds homes on the local node with a supported version and a rac or sidb home type. Entries
     * are added but never removed, so repeated validate calls on one instance accumulate them.
     */
    private List<OracleHome> sessionHomes = new ArrayList<OracleHome>();
    /**
     * Holds homes on the local node whose top-level component version is earlier than 11.2.0.2.0.
     * They are skipped by the later checks and become the payload of the failure result when home
     * collection stops.
     */
    private List<OracleHome> sessionNAHomes = new ArrayList<OracleHome>();
    /**
     * The home type given at construction. When it equals "crs", the running-database check is
     * pointed at each remote host by name; otherwise no host is passed.
     */
    private String homeType;

    public DBStatusValidation(String homeType) {
        this.homeType = homeType;
    }
    
    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // Parameters are looked up by the ordinal of the ValidationParamKey, so the caller must
        // have stored the graph at that index.
        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        List<OracleHome> oracleHomes=configGraph.getTargets(OracleHome.class);
        // Only the first home is used to find the node name; an empty target list makes get(0)
        // throw.
        OracleHome oraclehome = oracleHomes.get(0);
        List<Host> hostList = oraclehome.getHosts();
        String nodeName=null;
        // The loop stops after its first pass, so nodeName is the first host's name, or stays null
        // when that home has no hosts.
        for (Iterator iterator = hostList.iterator(); iterator.hasNext();) {
            Host host = (Host) iterator.next();
            nodeName=host.getName();
            break;
        }
        boolean homeListCreated = populateHomesList(configGraph, nodeName);
        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        // A false result means some home on this node had no usable top-level component version.
        // At that point sessionNAHomes holds only the too-old homes found before it.
        if (!homeListCreated) {
            multipleValidationResult.addValidationResult(
                       new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                               DBValidationFailureReason.FAILED_COLLECT_TOP_COMPONENTS, sessionNAHomes));
            return multipleValidationResult;
        }
        // The value is unboxed directly, so the caller must supply this parameter.
        boolean remotePatching = (Boolean)params.get(ValidationParamKey.REMOTE_PATCHING.ordinal());
        if (!remotePatching) {
            boolean passed = isDBRunningOnSharedHome(nodeName, multipleValidationResult);
            if (!passed) {
                return multipleValidationResult;
            }
        }
        // Reached when collection succeeded and either patching is remote or no shared home has a
        // database up elsewhere.
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
        return multipleValidationResult;
    }

    /**
     * Returns true when no shared home in sessionHomes has a database up on a node other than
     * nodeName. Otherwise it adds one FAILED result listing the offending homes and returns false.
     * For a shared home on node1, node2 and node3 checked from node1, a database up on node3 gives
     * the message "...running on following remote node(s) : [node3].". A home is added to the list
     * once for each remote node where its database is up.
     */
    private boolean isDBRunningOnSharedHome(String nodeName, MultipleValidationResult multipleValidationResult) {
        StringBuffer buff=new StringBuffer();
        boolean passed = true;
        StringBuilder message = new StringBuilder();
        List<OracleHome> sharedHomeList = new ArrayList<OracleHome>();
        for (OracleHome home : sessionHomes) {
            List<Host> hosts = home.getHosts();
            if (home.getIsShared()) {
                buff=new StringBuffer("Resources of shared database home \""+home.getPath()+"\" are running on following remote node(s) : ");
                ArrayList<String> runningNodes=new ArrayList<String>();
                for(Host host :hosts){
                    // The local node is skipped by comparing nodeName with each host's host name.
                    if(!nodeName.equals(host.getHostName())){
                        String homePath = home.getPath();
                        boolean isDBUp = false;
                        byte[] pass = null;
                        if(homeType.equals("crs")){
                            isDBUp = DBPatchingUtil.isDatabaseUp(homePath, System.getProperty("user.name"), pass, host.getHostName());
                        } else {
                            isDBUp = DBPatchingUtil.isDatabaseUp(homePath, System.getProperty("user.name"), pass, null);
                        }                                               
                        if(isDBUp){
                            passed = false;
                            runningNodes.add(host.getHostName());
                            sharedHomeList.add(home);
                        }
                    } 
                }
                if(!passed){
                    buff.append(runningNodes.toString()+".\n");
                    message.append(buff.toString());
                }             
            }
        }
        // The full message is only logged at FINE; the result carries just the failure reason and
        // the homes.
        if(!passed){
            logger.log(Level.FINE, message.toString());
            multipleValidationResult.addValidationResult(
             new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                     DBValidationFailureReason.DB_RUNNING_OTHER_NODES_SHARED_HOME, sharedHomeList));
        }
        return passed;
    }
    
    /**
     * Fills sessionHomes and sessionNAHomes from all OracleHome targets whose hosts include
     * nodeName, compared case-insensitively. It returns false as soon as a matching home lacks a
     * top-level component or has a null or empty version, leaving later homes unexamined.
     * Otherwise it returns true.
     */
    private boolean populateHomesList(ConfigGraph configGraph, String nodeName) {
        StringBuffer buff=new StringBuffer();
        List<OracleHome> ohList=configGraph.getTargets(OracleHome.class);
        OiiiVersion minVersionSpt = new OiiiVersion("11.2.0.2.0");
        for(OracleHome oh:ohList){
            List<Host> hosts = oh.getHosts();
            ArrayList<String> hostNames=new ArrayList<String>();
            for(Host host :hosts){
               hostNames.add(host.getNodeName().toLowerCase());
            }
            buff=new StringBuffer("Collected hosts names are "+hostNames.toString());
            buff.append(" Local node name is [ ");
            buff.append(nodeName);
            buff.append(" ]\n");
            logger.log(Level.FINE, buff.toString());
            // Node names are lowercased on both sides, so "NODE1" matches "node1". nodeName must
            // not be null here.
            if(hostNames.contains(nodeName.toLowerCase())){
                String path = oh.getPath();
                String hometype = oh.getHomeType();
                String owner = oh.getOwner();                
                List<OUIComponent> topLevelComps=oh.getTopLevelOUI();
                StringBuffer configInfo = new StringBuffer();
                OUIComponent comp=null;
                // Only the first top-level component supplies the version.
                if(topLevelComps.size()>0){
                    comp=topLevelComps.get(0);
                }
                configInfo.append(hometype+"_home"+path+"\t");
                if(comp==null || comp.getVersion()==null || comp.getVersion().equals("")){                  
                    // Log that there was no top component for this home.
                    String msg = BundleUtils.getMessage(DBStatusValidation.class, "NO_TOP", path);
                    logger.log(Level.INFO, msg);
                    Reporting.report(msg);
                    return false;                    
                }else{
                    configInfo.append("version="+comp.getVersion()+"\t");
                    configInfo.append("owner="+owner);
                    OiiiVersion desiredVer = new OiiiVersion(comp.getVersion());
                    // laterThan on the minimum means the home is older. For example, a component
                    // version of 11.2.0.1.0 lands here, while 12.1.0.2.0 goes on to the home type
                    // check.
                    if (minVersionSpt.laterThan(desiredVer)) {
                        // For Oracle Home: '$ORACLE_HOME_PATH' version:'$VERSION' is not supported.
                        buff = new StringBuffer("Oracle Home \"" + path + "\"");
                        buff.append(" version [ ");
                        buff.append(comp.getVersion());
                        buff.append(" ] is earlier than ");
                        buff.append("11.2.0.2.0");
                        buff.append(" and it is not supported by 'opatchauto'. ");
                        buff.append("Please patch this home manually and separately.");
                        Reporting.report(buff.toString());
                        logger.log(Level.INFO, buff.toString());

                        // Add the home to sessionNAHomes
                        sessionNAHomes.add(oh);
                        continue;
                    } else if (hometype.equalsIgnoreCase("rac") || hometype.equalsIgnoreCase("sidb")) {
                        // The path comparison keeps one entry per home path, even when the graph
                        // holds several targets with the same path.
                        if(!sessionHomes.isEmpty()){
                            boolean alreadyListed = false;
                            ListIterator<OracleHome> iterator = sessionHomes.listIterator();
                            while(iterator.hasNext()){
                                OracleHome oh1=iterator.next();
                                if(oh1.getPath().equals(oh.getPath())){
                                    alreadyListed = true;
                                }
                            }
                            if(!alreadyListed){
                                sessionHomes.add(oh);
                            }
                        }else{
                            sessionHomes.add(oh);
                            continue;
                        }
                    } else {
                        continue;
                    }                   
                }              
            }
            
        }
        return true;
    }
}
