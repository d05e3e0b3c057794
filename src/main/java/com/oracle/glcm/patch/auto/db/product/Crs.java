/*
 * Works out what kind of clusterware setup the running home belongs to, and answers questions
 * about it: grid home, version, local node, sorted cluster nodes and whether the stack is up.
 * getInstance builds one shared instance after it checks the planner's inventory pointer and the
 * home's oui directory; the static getCrsType then picks the type and records gridHome and homeMap
 * in static fields. Instance methods read that static type and gridHome, and use the grid home's
 * inventory reader. getClusterNodeList goes through isStackRunning, which calls
 * isClusterwareRunning, which in turn needs getCrsVersion and getLocalNode.
 */
package com.oracle.glcm.patch.auto.db.product;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import oracle.cluster.common.CommonFactory;
import oracle.cluster.common.ManageableEntityException;
import oracle.cluster.database.Database;
import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.cluster.util.NotExistsException;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;
import oracle.opatch.PrereqSession;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.InstalledComponent;
import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.ConfigurationException;
import oracle.sysman.oii.oiip.oiipg.OiipgClusterOps;
import oracle.sysman.oii.oiip.oiipg.OiipgRemoteOpsException;

public class Crs
{
	/**
	 * Set by getCrsType to the detected grid home; stays empty when the type is NONE.
	 */
	private static String gridHome = "";
	private static ClusterwareInfo info = new ClusterwareInfo();
	// created lazily by getInstance()
	private static Crs crsInstance = null;
	private static CrsType type = CrsType.NONE;
	/**
	 * Detected grid home mapped to its type, keyed by File, so a lookup matches only the same path
	 * form that was recorded.
	 */
	private static HashMap<File, CrsType> homeMap = new HashMap<File, CrsType>();
	/**
	 * Inventory reader for the grid home, not the running home; null when the type is NONE.
	 */
	private IIPMReadServices readServices = null;
	static Logger logger = Logger.getLogger(Crs.class.getName());
	
	private Crs(IIPMReadServices rs)
	{
		readServices = rs;
	}
	
	public static enum CrsType
	{
		NONE ,CRS ,SIHA ,SOFTWARE_INSTALLATION_ONLY
	};
	
	public synchronized static Crs getInstance(String runningOracleHome)
	{
		return getInstance(runningOracleHome, "");
	}
	
	/**
	 * Static and synchronized, so the first successful call builds the instance and every later
	 * call returns it, whatever home it is given.
	 */
	public synchronized static Crs getInstance(String runningOracleHome,
	        String invPtr) throws UnsupportedOperationException
	{
		StringBuffer buff = new StringBuffer();
		buff.append("Crs::getInstance() running from Oracle Home \"");
		buff.append(runningOracleHome);
		buff.append("\".");
			
		logger.info("crsInstance: " + crsInstance);
		
		if(crsInstance != null){
			return crsInstance;
		}
		
		boolean badInvPtrFlag = true;
		
		String invPtrLoc = PatchPlanner.getInstance().getOPlanEnv().
				getInvPtrLocation();

		// The pointer counts as valid only when it is non-empty and the central inventory location
		// is not "n/a"; that location is then published as a system property before any inventory
		// is read.
		if(invPtrLoc!=null && !invPtrLoc.equals("")){
			String ctrInvLoc = PatchPlanner.getInstance().getOPlanEnv().
					getCentralInvLoc();

			if(!ctrInvLoc.equals("n/a")){
				badInvPtrFlag = false;

				System.
				setProperty("oracle.installer.custom_inventory", ctrInvLoc);
			}
		}
		
		if (badInvPtrFlag) {
			throw new RuntimeException("Oralce Home's central inventory pointer location " +
			        "\"" + invPtrLoc +"\" is not valid.");
		}
		// check for pre-min requirement
		// should be OUI enabled home
		String ouiLoc = runningOracleHome + File.separator + "oui";
		// The home must contain an oui subdirectory, or detection is never tried.
		File ouiPath = new File(ouiLoc);			
		if (!ouiPath.exists() ){
			throw new UnsupportedOperationException(
			        "The Oracle Home opatch runs from is not an OUI based home.");
		}
		// Any detection failure becomes a RuntimeException; crsInstance stays null, so a later
		// call runs the whole check again.
		try
		{
			type = getCrsType(runningOracleHome);
			logger.info("type: " + type);
		}catch (Exception e){
			logger.info("exception:: " + e.getMessage());
			GILogger.printStackTrace(e);
			throw new RuntimeException("Failed to detect Grid Infrastructure."
			        + "  " + e.getMessage());
		}
		
		IIPMReadServices rs = null;
		// With type NONE, rs stays null and the instance is built without an inventory reader.
		if(type != CrsType.NONE)
		{
			try
			{
				rs = PrereqSession.getReadServices(gridHome);
			}catch (Throwable t){
				GILogger.printStackTrace(t);
				throw new RuntimeException("Failed to load home inventory for " +
				        "\"" + gridHome +"\"", t);
			}
		}
		crsInstance = new Crs(rs);
		return crsInstance;
	}
	
	/**
	 * True for every type but NONE, SOFTWARE_INSTALLATION_ONLY included.
	 */
	public boolean isGridEnv()
	{
		if(type != CrsType.NONE)
			return true;
		else
			return false;
	}

	public CrsType getCrsType(){
		return type;
	}
	
	public String getGridHome(){
		return gridHome;
	}
	
	/**
	 * Checks in this order: on Windows, or when the OLR file exists, CRS is tried first and SIHA
	 * second. If neither is configured, the running home's inventory is asked for a grid home, and
	 * a hit gives SOFTWARE_INSTALLATION_ONLY; otherwise the result is NONE. Each hit also sets
	 * gridHome and adds it to homeMap.
	 */
	private static CrsType getCrsType(String runningOracleHome) 
			throws InstallException{
		
		StringBuffer buff = new StringBuffer();
		buff.append("Crs::getCrsType() called");
			String ouiLoc = runningOracleHome + File.separator + "oui";

			CrsType crstype = CrsType.NONE;

		String olrLoc = DBPatchingUtil.getOLRLocation();

		try
		{
			// This local reader is for the running home and hides the instance field of the same
			// name.
			IIPMReadServices readServices = PrereqSession.
			getReadServices(runningOracleHome);
    	
		if (ComdevHelper.isWindows() || (new File(olrLoc)).exists()){
    		if(info.isCRSConfigured(runningOracleHome)){
    			crstype = CrsType.CRS;
    			gridHome = info.getCRSHome(new Version());
    			homeMap.put(new File(gridHome), crstype);
    		}else if(info.isHAConfigured(runningOracleHome)){
    			crstype = CrsType.SIHA;
    			gridHome = info.getHAHome(ouiLoc);
    			homeMap.put(new File(gridHome), crstype);
    		}
    	}
 
      	if(!(crstype == CrsType.CRS || crstype == CrsType.SIHA)){
      		try
      		{
      			// An unloaded inventory is raised as a NullPointerException so that the catch
      			// below turns it into the message about possible causes; a NullPointerException
      			// from findGridHomeLocation gets the same message.
      			if(!readServices.isInventoryLoaded()){
      				buff = new StringBuffer();
				buff.append("Crs::getCrsType() could not load inventory");
      				throw new NullPointerException(buff.toString());
      			}
  				String gridHomeLoc = readServices.findGridHomeLocation();    			

  				if (gridHomeLoc != null){        		

  					gridHome = gridHomeLoc;
  					crstype = CrsType.SOFTWARE_INSTALLATION_ONLY;
  					homeMap.put(new File(gridHome), crstype);
  				}
      		}catch(NullPointerException e){
      			buff = new StringBuffer("GIPatching cannot load inventory " +
      					"from the given Oracle Home.\n");
      			buff.append("Possible causes are:\n");
      			buff.append("    Oracle Home dir. path does not exist in " +
      				"Central Inventory\n");
      			buff.append("    Oracle Home is a symbolic link\n");
      			buff.append("    Oracle Home inventory is corrupted");
      			throw new RuntimeException(buff.toString());
      		}catch(Throwable e){
  			GILogger.printStackTrace(e);
  			throw new RuntimeException(e.getMessage(), e);
  		}    		
      	}
    }catch(Throwable e){
    	GILogger.printStackTrace(e);
		throw new RuntimeException(e.getMessage(), e);
    }
		return crstype;
	}
	
	/**
	 * A home already in homeMap returns its recorded type. Any other home is judged only by
	 * whether crsctl exists, so it can never come out as CRS or SIHA: a plain directory holding
	 * the crsctl binary gives SOFTWARE_INSTALLATION_ONLY, one without it gives NONE.
	 */
	public CrsType getCrsTypeOfHome(String oracleHomePath){
		
		StringBuffer buff = new StringBuffer();
		buff.append("Crs::getCrsTypeOfHome() called");
		File ghome = new File(oracleHomePath);		
		if(homeMap.get(ghome) != null){
			buff = new StringBuffer();
			buff.append("CrsType is in homeMap. It is ");
			buff.append(homeMap.get(ghome));
			return homeMap.get(ghome);
		}
		
		if(readServices != null && !readServices.isInventoryLoaded()){
			throw new RuntimeException("Home inventory is not loaded.");
		}			
		
		// This local variable hides the static type field.
		CrsType type = CrsType.NONE;
		if(isGridHome(oracleHomePath)){
			type = CrsType.SOFTWARE_INSTALLATION_ONLY;
		}
		
		return type;
	}
	
	/**
	 * Only checks that the file exists: the home path plus CRSCTL_COMMAND, with ".exe" added on
	 * Windows and ".bin" added elsewhere.
	 */
	public static boolean isGridHome(String oracleHomePath){
		String crsctlCmd = oracleHomePath + File.separator + 
				DBCommonPatchingConstants.CRSCTL_COMMAND; 
		
	    if (ComdevHelper.isWindows()){
	    	crsctlCmd = crsctlCmd + ".exe";	    	
	    } else {
	    	//there are multiple crsctl versions, i.e. crsctl.bin crsctl.exe on
	    	//different platforms. Here using the existence of crsctl.bin as the
	    	//criteria for a Oracle Grid Infrastructure Home.	    	
	    	crsctlCmd = crsctlCmd + ".bin";
	    }
		
		File crsctl = new File(crsctlCmd);
		if(crsctl.exists()){
			return true;
		}
		return false;
	}
	
	/**
	 * CRS and SIHA read the version from the clusterware info; SOFTWARE_INSTALLATION_ONLY takes
	 * the version of the first top-level component in the grid home's inventory. Any failure is
	 * logged and the preset default string is returned instead.
	 */
	public String getCrsVersion() 
			throws IllegalAccessException{
		if(type == CrsType.NONE){
			throw new IllegalAccessException("No CRS Enviroment detected " +
					"on current system.");
		}
		String version = "12.1.0.0.0";
		try {
			if (type == CrsType.CRS) {
				version = info.getCRSReleaseVersionString(gridHome);
			} else if (type == CrsType.SIHA) {
				version = info.getSIHAReleaseVersionString(gridHome);
			} else {
				InstalledComponent[] topComps = readServices
						.getTopLevelInstalledComponents();
				if (topComps.length < 1) {
					throw new RuntimeException(
							"No top-level component detected in current Oracle Home.");
				}
				version = topComps[0].getVersion();
			}
		} catch (Exception e) {
			GILogger.printStackTrace(e);
		}
		return version;
	}
	
	/**
	 * Asks the inventory first. If that gives null or empty, the host name is used, cut at the
	 * first dot, so "host.a.b" becomes "host".
	 */
	public String getLocalNode(){
		
		String local = "";
		
		try{
			local = readServices.getLocalNode();
		}catch (Exception e){
			throw new RuntimeException("Failed to fetch the local " +
					"node name by OUI.");
		}
		
		if(local == null || local.equals(""))
		{
			try	{    			
    			InetAddress ia = InetAddress.getLocalHost();
    			local = ia.getHostName().trim();
    		}catch (UnknownHostException e) {
    			GILogger.printStackTrace(e);
    			throw new RuntimeException("Failed to detect local node name.");
    		}
    		
    		int dotPos = local.indexOf('.');
    		if(dotPos!= -1)
    			local = local.substring(0, dotPos);		
		}
		
		return local;
	}
	
	/**
	 * Puts the local node first and sorts the rest by case-sensitive natural order; with local
	 * "n2", the list [n3, n2, n1] sorts to [n2, n1, n3].
	 */
	class NodeComparator implements Comparator<String>
	{
		// local node will be sorted to head
		String localNode = "";
		
		@Override
		public int compare(String node1, String node2) {
			
			if(node1.equalsIgnoreCase(localNode))
				return -1;
			if(node2.equalsIgnoreCase(localNode))
				return 1;
			
			return node1.compareTo(node2);
		}
		
		protected void setLocalNode(String localNode){
			this.localNode = localNode;
		}		
	}
	/**
	 * Returns an empty array unless the type is CRS and the stack is running. Because of the
	 * short-circuit, isStackRunning is only called when the type is CRS.
	 */
	public String[] getClusterNodeList(String oracleHomePath){
		
		StringBuffer buff = new StringBuffer();
		buff.append("Crs::getClusterNodeList() called");
		
		String[] nodes = new String[0];
		try
		{
			if(!(type == CrsType.CRS && isStackRunning())){
				//clusterware is not up, return immediately
				return nodes;
			}
		}catch(IllegalAccessException e){
			//ignored, ensuring CRS is in either not configured
			//or down status.
		}
		
		String localNode = "";
		try
		{			
			// Node names are the keys of the active-roles map, which come in no set order; the
			// sort at the end fixes the order.
			HashMap nodeMap = info.
				getClusterNodeActiveRoles(gridHome);
			nodes = new String[nodeMap.keySet().size()];
			nodeMap.keySet().toArray(nodes);
			
			localNode = Cluster.getLocalNode();
		}catch (Exception e){
			throw new RuntimeException("Failed to retrieve the clusterware "
					+ "nodes.");
		}
		
		try
		{
			// For a home other than the grid home, only the nodes where that home's path exists
			// are kept. If the first database configured on that home is not a cluster database,
			// the list becomes empty.
			if(!((new File(oracleHomePath)).equals(new File(gridHome)))){
			
				CommonFactory cf = CommonFactory.getInstance();
				oracle.cluster.common.Cluster cluster = cf.getCluster();
				List<Database> databases = null; 
				try
				{				
					databases = cluster.fetchDatabases();
				}catch (NotExistsException nee){
					//ignored if no database configured in cluster.
				}
				
				HashSet <String> filterNodes = new HashSet<String>();
				for(int i = 0; i < nodes.length; i++){
					if(OiipgClusterOps.fileExistsOnNode(nodes[i], 
							oracleHomePath)){
						filterNodes.add(nodes[i]);
					}
				}
				
				nodes = new String[filterNodes.size()];
				filterNodes.toArray(nodes);
				
				if(databases != null){
					for(Database sdb : databases){
						if((new File(sdb.getOracleHome())).equals(
								new File(oracleHomePath))){
							if(!sdb.isClusterDatabase()){
								nodes = new String[0];
							}
							break;
						}
					}
				}
			}
		}catch (ManageableEntityException e){
			throw new RuntimeException("Failed to handle configured databases.",
					e);
		}catch (OiipgRemoteOpsException e){
			throw new RuntimeException("Failed to detect if Oracle Home exists"
					+ " in specific node or not.", e);
		}
		
		NodeComparator nc = new NodeComparator();
		buff = new StringBuffer();
		buff.append("Local node is \"");
		buff.append(localNode);
		buff.append("\"");
		
		// The local name and every node are lowercased, so the comparator's case-insensitive match
		// and its case-sensitive compareTo agree.
		nc.setLocalNode(localNode.toLowerCase());
		
		buff = new StringBuffer();
		buff.append("Detected nodes as below: \n");
		for(int i = 0; i < nodes.length;i++){
			nodes[i] = nodes[i].toLowerCase();
			buff.append(nodes[i]+" ");
		}
		Arrays.sort(nodes, nc);	
		return nodes;
	}

	/**
	 * NONE throws; CRS and SIHA check the local node; SOFTWARE_INSTALLATION_ONLY has no case and
	 * returns false.
	 */
	public boolean isStackRunning()
			throws IllegalAccessException{
		boolean isStackRunning = false;
		switch(type){
			case NONE: 
				throw new IllegalAccessException("No CRS Enviroment detected " +
					"on current system.");
			case CRS:
			case SIHA:
				try{
					isStackRunning = isClusterwareRunning(null);
				}catch(IllegalAccessException e){
					throw e;
				}
				break;
		}
		
		return isStackRunning;
	}
	
	/**
	 * Allowed only for CRS or SIHA. For a named node other than the local one, a root user is
	 * answered by DBPatchingUtil.isClusterwareUp. Every other case uses the clusterware info,
	 * checking the named node when a non-empty name is given and the local stack otherwise.
	 */
	public boolean isClusterwareRunning(String nodeName)
			throws IllegalAccessException{
		
		boolean isRunning = false;
		if(!(type == CrsType.CRS || type == CrsType.SIHA)){
			throw new IllegalAccessException("There is no clusterware env " +
					"detected on current platform.");
		}
		boolean isRoot = false;
		try {
			isRoot = OsysUtility.isRootAccess();
		} catch (Exception e1) {
			GILogger.printStackTrace(e1);
			throw new RuntimeException("Failed to check if user is root user.",
					e1);
		}
		
		if(nodeName != null){
			String localNode = getLocalNode();
			if(!nodeName.equalsIgnoreCase(localNode)){
				if(isRoot){
					return DBPatchingUtil.isClusterwareUp(gridHome, nodeName);
				}
			}
		}
		
		// The version string is parsed into a Version, which the CRS running check needs; a parse
		// failure is raised as a RuntimeException.
		String crsVerStr = getCrsVersion();
		Version crsV = null;
		try
		{
			crsV = Version.getVersion(crsVerStr);
		}catch(ConfigurationException e){
			throw new RuntimeException("Failed to get cluster version.", e);
		}
		
		try
		{
			if(nodeName != null && !nodeName.equals("")){
				if(type == CrsType.CRS){
					isRunning = info.isCRSRunning(
							gridHome, nodeName, crsV);
				} else {
					isRunning = info.isHARunning(gridHome, nodeName);
				}
			} else {
				if(type == CrsType.CRS){
					isRunning = info.isCRSRunning(gridHome, 
							crsV);
				} else {
					isRunning = info.isHARunning(gridHome);
				}
			}
		}catch(InstallException e){
			// a failed check is reported as not running
			return isRunning;
		}
		
		return isRunning;
	}
}
