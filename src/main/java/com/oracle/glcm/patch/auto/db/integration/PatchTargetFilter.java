/*
 * Groups a topology's homes by the version found for them in a configuration graph, then picks one
 * reference home per version. A home's version comes from the graph's OracleHome target that has
 * the same path and host. Homes with no version are left out, so every grouped list holds at least
 * one home.
 */
package com.oracle.glcm.patch.auto.db.integration;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.sysman.oii.oiii.OiiiVersion;

public class PatchTargetFilter
{
  private Logger _logger = Logger.getLogger(PatchTargetFilter.class
    .getName());

  /**
   * Visits every home on every host. The version string is the map key, and each list keeps the
   * order in which its homes were visited.
   */
  public Map<String, List<Home>> filter(Topology topology, ConfigGraph graph)
  {
    Map filterdHomeList = new HashMap();
    Set hosts = topology.getHosts();
    Iterator hostList = hosts.iterator();

    while (hostList.hasNext()) {
      Host host = (Host)hostList.next();
      Iterator homeList = host.getHomes().iterator();

      while (homeList.hasNext()) {
        Home home = (Home)homeList.next();

        String version = findVersion(home, graph);
        if (version == null)
          continue;
        if (filterdHomeList.containsKey(version)) {
          ((List)filterdHomeList.get(version)).add(home);
        } else {
          List sortedHomes = new ArrayList();
          sortedHomes.add(home);
          filterdHomeList.put(version, sortedHomes);
        }
      }
    }

    return filterdHomeList;
  }

  /**
   * For each version, the choice is the sole home; else the current home, if the list contains it
   * by equals; else the first home on a non-remote host; else the first home. Input lists must be
   * non-empty, since get(0) throws on an empty one.
   */
  public Map<String, Home> findReferenceOpatchHome(Map<String, List<Home>> filteredHomeList, Home currentOpatchAutoHome)
  {
    Map opatchReferenceHomeList = new HashMap();
    /// get the version's list so that we will have the homes grouped with their version e.g. <version<homes list>>
    Set<String> versionList = filteredHomeList.keySet();
    //for each version we need to find a home from its list. 
    for(String version:versionList){
    	List<Home> tmpList = filteredHomeList.get(version);
    	//the list has only one item therefore this is our target home
		if(tmpList.size() == 1){
			opatchReferenceHomeList.put(version,tmpList.get(0));
			continue;
		}
		//if current opatchauto home is in the list. we have to move it up as reference home
		if(currentOpatchAutoHome != null && tmpList.contains(currentOpatchAutoHome)){
			opatchReferenceHomeList.put(version,currentOpatchAutoHome);
			continue;
		}
		
		//we need to find a local host not remote
		boolean isFound = false;
		for(Home tmpHome:tmpList){
			try{
				boolean isLocalHost = ! tmpHome.getHost().isRemote();
				if(isLocalHost){
					opatchReferenceHomeList.put(version,tmpHome);
					isFound = true;
					break;
				}
				
			}
			catch(OPatchAutoException e){
				continue;
			}
		}
		
		if(!isFound){
			opatchReferenceHomeList.put(version,tmpList.get(0));
		}
		
    }
    return opatchReferenceHomeList;
  }

  /**
   * Matches on path with trailing separators removed and on the host's short name, so a home at
   * /x/h/ on host a.b matches a target at /x/h listed under host a. Returns null when no matching
   * target yields a version.
   */
  private String findVersion(Home home, ConfigGraph graph)
  {
    String version = null;

    List targets = graph.getTargets(OracleHome.class);
    Iterator dbTargetsList = targets.iterator();

    while (dbTargetsList.hasNext())
    {
      OracleHome ohTarget = (OracleHome)dbTargetsList.next();

      if ((PatchPlanUtils.removeFileSeperatorAtEnd(ohTarget.getPath())
        .equals(PatchPlanUtils.removeFileSeperatorAtEnd(home.getLocation()))) && 
        (findHostFromHome(home.getHost(), ohTarget) != null))
      {
        // crs and siha read the graph's root vertex, while rac and sidb read the first connected
        // RACDBInstance or SIDatabase. Other home types leave the version unset, and the scan
        // continues to later targets.
        if ("crs".equals(ohTarget.getHomeType())) {
          AbstractBaseTarget crs = graph.getRootVertex();
          if (crs != null) {
            version = new OiiiVersion(crs.getVersion()).getVerString();
          }
        } else if ("rac".equals(ohTarget.getHomeType())) {
          List racInst = graph.getConnectedTargets(ohTarget, RACDBInstance.class);
          if ((racInst != null) && (racInst.size() > 0))
            version = new OiiiVersion(((RACDBInstance)racInst.get(0)).getVersion()).getVerString();
        } else if ("sidb".equals(ohTarget.getHomeType())) {
          List sidb = graph.getConnectedTargets(ohTarget, SIDatabase.class);
          if ((sidb != null) && (sidb.size() != 0))
            version = new OiiiVersion(((SIDatabase)sidb.get(0)).getVersion()).getVerString();
        } else if ("siha".equals(ohTarget.getHomeType())) {
          AbstractBaseTarget siha = graph.getRootVertex();
          if (siha != null) {
            version = new OiiiVersion(siha.getVersion()).getVerString();
          }
        }

        if (!StringUtil.isNullOrEmpty(version)) {
          break;
        }
      }

    }

    // Logged at FINEST even when no version was found, in which case the message shows null.
    this._logger.finest("Version for home:" +
      home.getLocation() + ", Host:" + home.getHost().getHost() + "=" + 
      version);

    return version;
  }

  /**
   * Returns the first host of the OracleHome whose short name equals the topology host's short
   * name, or null when none does.
   */
  private dbmodel.common.Host findHostFromHome(Host selectedHost, OracleHome oh)
  {
    dbmodel.common.Host targetHost = null;

    for (dbmodel.common.Host host : oh.getHosts()) {
      if (getHostName(host.getHostName()).equals(getHostName(selectedHost.getHost()))) {
        targetHost = host;
        break;
      }
    }
    return targetHost;
  }

  /**
   * Keeps the text before the first dot, so a.b.c becomes a; null and dotless names are returned
   * unchanged.
   */
  private String getHostName(String hostName) {
    String currentHostName = hostName;
    if ((currentHostName != null) && 
      (currentHostName.indexOf(".") != -1)) {
      currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
    }

    return currentHostName;
  }
}
