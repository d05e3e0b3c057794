/*
 * Builds the patching topology from the patch planner's system instance, leaving subclasses to
 * name the file it is saved to. buildTopology stores the credential manager and runs
 * createSystemInstance only when the planner has no config graph yet. It then validates the system
 * instance against that graph and, unless the configuration is static, writes the instance to the
 * subclass's file. Subclasses record homes by location through addToLinkedHomeList before calling
 * fillSharedHomeInformation, which gives each home the other homes found at its location.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyImpl;

import dbmodel.SystemInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractTopologyBuilder implements TopologyBuilder {

	 Logger logger = Logger.getLogger(AbstractTopologyBuilder.class.getName());
	/**
	 * Stays null unless a subclass assigns it, because getTopology(List) builds a new topology
	 * without storing it here.
	 */
	protected Topology topology = null;
	protected final OPatchAutoOptions options;
	protected final OPatchAutoCommand command;
	protected boolean isDefaultProductTypeRequired = false;
	protected CredentialManager credentialManager;
	// homes grouped by home location
	protected HashMap<String, List<Home>> _linkedHomeList = new HashMap<String, List<Home>>();
	/**
	 * Keyed by host name with one home path per host, so a second putLibPath for the same host
	 * replaces the first.
	 */
	private Map<String, String> libPathMap = new HashMap<String, String>();

	public AbstractTopologyBuilder(OPatchAutoCommand command, OPatchAutoOptions options) {
		this.command = command;
		this.options = options;
	}

	@Override
	public void buildTopology(CredentialManager credentialManager) throws OPatchAutoException {
		logger.log(Level.FINE,"Topology creation started...");

		this.credentialManager = credentialManager;

		// On the first build the planner has no graph, so createSystemInstance runs and the graph
		// is read again; the system instance is always read after this step.
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		if (configGraph == null) {
			createSystemInstance();
			configGraph = PatchPlanner.getInstance().getConfigGraph();
		}
		SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();

		// A nonzero status is itself the published message id used for the exception text.
		int status = validate(systemInstance, configGraph);
		if( status != 0) {
			throw new OPatchAutoException(
					OPatchAutoHelper.getPublishedMessage(
							Integer.toString(status)
							, new Object[] { })
					, new Object[0]);
		} 

		// In a static configuration nothing is written.
		if (! DBPatchingHelper.isStaticConfiguration(this.options)) {
			try {
				systemInstance.writeFile(createSystemInstanceXML());
			} catch (FileNotFoundException e1) {
				// Failure to open the output file becomes message 72035 with an empty argument.
				throw new OPatchAutoException(
						OPatchAutoHelper.getPublishedMessage(
								Integer.toString(72035)
								, new Object[] { ""})
						, new Object[0]);
			}
		}
	}

	@Override
	public void setDefaultProductTypeRequired(boolean isDefaultProductTypeRequired) {
		this.isDefaultProductTypeRequired = isDefaultProductTypeRequired;
	}

	/**
	 * Returns the file the system instance is written to.
	 */
	abstract protected File createSystemInstanceXML() throws OPatchAutoException;


	public Topology getTopology(List<Host> hosts) {
		logger.log(Level.FINE,"Creating topology from system instance...");
		TopologyImpl topology = new TopologyImpl();
		// A null host list gives an empty topology instead of an exception.
		if(hosts != null){
			for( Host host : hosts){
				topology.addHost(host);
			}
		}
		return topology;
	}

	@Override
	public Topology getTopology(){
		return this.topology;
	}

	@Override
	public Map<String, String> getLibPathMap(){
		return this.libPathMap;
	}

	protected File readSystemInstanceXML() throws OPatchAutoException {
		String path = getSystemInstanceFilePath();
		String sysInstanceConfigXML = path + File.separator
				+ getSystemInstanceFileName();
		return new File(sysInstanceConfigXML);
	}

	protected String getSystemInstanceFilePath() throws OPatchAutoException {
		String oracleHomePath = OPatchAutoHelper
				.getOPatchAutoHome();
		String patchId = null;
		// With id "123,456" the patch id is "123". Without an id, patch.location "/stage/789"
		// gives "789". If patch.location is also empty, the last element of patch.base.directory
		// is used instead.
		String patchInformation = options.getOption("id").getValue();
		if (StringUtil.isNullOrEmpty(patchInformation)) {
			patchInformation = options.getOption("patch.location").getValue();
			if (StringUtil.isNullOrEmpty(patchInformation, true)) {
				patchInformation = options.getOption("patch.base.directory").getValue();
			}
			patchId = new File(patchInformation).getName();
		} else {
			String[] patchIDList = patchInformation
					.split(",");
			patchId = patchIDList[0];
		}

		// For patch id "123" the path is the OPatchAuto home, then cfgtoollogs/opatchautodb/123.
		String path = oracleHomePath + File.separator
				+ "cfgtoollogs" + File.separator
				+ "opatchautodb" + File.separator
				+ patchId;

		return path;
	}

	abstract protected String getSystemInstanceFileName()
			throws OPatchAutoException;

	/**
	 * Add home to shared home list
	 * @param home
	 */
	protected void addToLinkedHomeList(Home home){
		// A home already in its location's list, by equals, is not added twice, so each group
		// holds distinct homes.
		if(_linkedHomeList.containsKey(home.getLocation())){
			List<Home> sharedHomeList = _linkedHomeList.get(home.getLocation());
			if(!sharedHomeList.contains(home)){
				sharedHomeList.add(home);
			}
		} else {
			List<Home> sharedHomeList = new ArrayList<Home>();
			sharedHomeList.add(home);
			_linkedHomeList.put(home.getLocation(), sharedHomeList);
		}
	}

	/**
	 * Fill shared home list for each home
	 * @param hostList
	 * @param isShardedDatabase
	 */
	protected void fillSharedHomeInformation(List<Host> hostList, boolean isShardedDatabase){
		// Only homes registered through addToLinkedHomeList get a shared list, and a home that is
		// alone at its location gets an empty one.
		for(Host host : hostList){
			Set<Home> homeList = host.getHomes();
			for(Home home : homeList){
				if(_linkedHomeList.containsKey(home.getLocation())){
					List<Home> sharedHomeList = _linkedHomeList.get(home.getLocation());
					/* DO NOT WANT TO MODIFY ^sharedHomeList in the FOR-EACH LOOP */
					List<Home> copySharedHomeList = new ArrayList<Home>(sharedHomeList);
					if(copySharedHomeList.contains(home)){
						/*
						 * A home is not listed among its own shared homes.
						 */
						copySharedHomeList.remove(home);
						// The flag picks the cast, so a home that is not the matching
						// implementation class throws ClassCastException here.
						if(isShardedDatabase) {
							((DBHomeImpl) home).setSharedHomeList(copySharedHomeList);
						} else {
							((HomeImpl) home).setSharedHomeList(copySharedHomeList);
						}
						logger.log(Level.FINE,"Adding shared home list to"+home+", list is "+copySharedHomeList);
					}
				}
			}
		}
	}

	/**
	 * Called by subclasses to fill the map returned by getLibPathMap.
	 */
	protected void putLibPath(final String hostName, final String homePath) {
		this.libPathMap.put(hostName, homePath);
	}
}
