/*
 * Picks the database version that patch automation should target. getPrimaryPatchVersion starts
 * from the version of the config graph's root. If no non-skipped GI or SIHA home is present and
 * non-skipped databases run a version other than the root's, that database version is used
 * instead. When there are several such versions, the one matching the primary patch package's
 * version is chosen. The result is kept only if it starts with a supported version prefix. All
 * lookups go through the PatchPlanner singleton, so its config graph and patches bag must already
 * be populated.
 */
package com.oracle.glcm.patch.auto.db.product;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.SkipTargetCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;

import dbmodel.BaseClass;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.PatchBundle;
import dbmodel.patchmodel.PatchPackage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class DBPatchVersionSelection {
	private Logger logger = Logger.getLogger(DBPatchVersionSelection.class.getName());
	boolean higherOplanVersion = false;

	/**
	 * Prefixes are tested with startsWith, and the full version is returned rather than the
	 * prefix, so the order of this list does not change the result.
	 */
	private static ArrayList<String> supportedVersions = new ArrayList();
	static{
		supportedVersions.add("12.2");
		supportedVersions.add("12.1.0.2");
		supportedVersions.add("12.1.0.1");
		supportedVersions.add("11.2.0.4");
		supportedVersions.add("11.2.0.3");
		supportedVersions.add("11.2.0.2");
	}
	/**
	 * Determines the primary patch version from the config root version, or from the
	 * old database version when only databases are patched.
	 * @return primary patch version, or null if it matches no supported version
	 */
	public String getPrimaryPatchVersion(){
		logger.config("Searching for automations for the patches");
		String version = getConfigRootVersion();
		String patchVersion = getPatchVersion();
		String oldDBVersion = getOldDBVersionIfPatchingOnlyDB(version, patchVersion);
		if (oldDBVersion != null)
			version = formattedVersion(oldDBVersion);

		String primaryVersion = null;
		for (String ver : supportedVersions)
		{
			if (version.startsWith(ver))
			{
				primaryVersion = version;
				break;
			}
		}

		logger.fine("Primary patch version ::" + primaryVersion);
		return primaryVersion;
	}

	/**
	 * This method returns root object version using plan Planner.
	 * @return root object version(Example :12.1.0.2.0)
	 */
	protected String getConfigRootVersion(){
		AbstractBaseTarget root = PatchPlanner.getInstance().getConfigGraph().getRootVertex();
		// The assert is checked only when assertions are enabled; otherwise a null root fails at
		// the log line or later.
		assert (root != null && root.getVersion() != null);
		logger.info("Found " + root + " with version: " + root.getVersion());
		return root.getVersion();

	}

	/**
	 * When no GI or SIHA home takes part, returns the version of the non-skipped databases
	 * whose version differs from the root version; null otherwise.
	 */
	private String getOldDBVersionIfPatchingOnlyDB(String rootVersion, String patchVersion)
	{
		boolean isGIOrSIHAAvailable = false;
		String oldDBVersion = null;
		Set<String> setOfOldDBVersion = new HashSet();
		
		for (Iterator<?> iterator = PatchPlanner.getInstance().getConfigGraph().getSystemInstance().getEntities().iterator(); iterator.hasNext();)
		{
			BaseClass bc = (BaseClass)iterator.next();
			if (bc instanceof OracleHome) {
				OracleHome oh = (OracleHome)bc;
				// A crs home counts only when GI is not marked for skip, and a siha home only when
				// SIHA is not marked for skip; either one makes the root version win.
				if (oh.getHomeType().equals("crs")) 
				{
					if (!DBCommandUtils.isGIMarkedForSkip()){
						isGIOrSIHAAvailable = true;
					}
				}
				else if (oh.getHomeType().equals("siha") && !DBCommandUtils.isSIHAMarkedForSkip())
				{
					isGIOrSIHAAvailable = true;
				}

			}
			if ((bc instanceof RACDatabase)) 
			{
				RACDatabase racDB = (RACDatabase)bc;
				if (racDB.getVersion() != null && racDB.getProperty(SkipTargetCookie.class) == null && !formattedVersion(rootVersion).equals(formattedVersion(racDB.getVersion())))
				{
					setOfOldDBVersion.add(racDB.getVersion());
				}
			}
			if ((bc instanceof SIDatabase)) 
			{
				SIDatabase sidb = (SIDatabase)bc;
				if (sidb.getVersion() != null && sidb.getProperty(SkipTargetCookie.class) == null && !formattedVersion(rootVersion).equals(formattedVersion(sidb.getVersion())))
				{
					setOfOldDBVersion.add(sidb.getVersion());
				}

			}
		}

		if (!(isGIOrSIHAAvailable) && setOfOldDBVersion.size() > 1) 
		{
			if (patchVersion == null){
				logger.severe("Unable to determine the Patch version. Please execute individual home compatible to the patch version");
				throw new PatchPlanException("Unable to determine the Patch version. Please execute individual home compatible to the patch version");
			}
			oldDBVersion = getDBVersionMatchingPatchVersion(patchVersion, setOfOldDBVersion);
		}
		else if (!(isGIOrSIHAAvailable) && setOfOldDBVersion.size() == 1)
		{
			// Exactly one differing version, so it is taken without consulting the patch version.
			oldDBVersion = (String) setOfOldDBVersion.toArray()[0];
		}
		return oldDBVersion;
	}

	private String getDBVersionMatchingPatchVersion(String patchVersion, Set<String> setOfDBVersion)
	{
		String version = null;
		String[] listOfVersion =  new String[setOfDBVersion.size()];
		setOfDBVersion.toArray(listOfVersion);
		for (String ver : listOfVersion)
		{
			// If several entries trim to the patch version, the last one in set iteration order
			// wins.
			if (formattedVersion(patchVersion).equals(formattedVersion(ver)))
				version = ver;
		}

		return version;
	}

	// Drops the last component of a five-part version.
	private String formattedVersion(String version) {
		String formattedVersion = version;

		if (formattedVersion.split("\\.").length == 5) {
			int index = version.lastIndexOf(".");
			formattedVersion = version.substring(0, index);
		}
		return formattedVersion;
	}

	private String getPatchVersion()
	{
		String version = null;
		PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
		// For engineered-system patches and bundles, the first sub-patch with a non-null version
		// supplies the version; other packages report their own version.
		if ((patch instanceof EngineeredSystemPatch)) 
		{
			List<GenericPatch> subPatches = ((EngineeredSystemPatch)patch).getSubPatches();
			for (GenericPatch subPatch : subPatches)
			{
				if (subPatch.getVersion() != null) {
					version = subPatch.getVersion();
					break;
				}
			}
		}
		else if ((patch instanceof PatchBundle)) 
		{
			List<GenericPatch> subPatches = ((PatchBundle)patch).getSubPatches();
			for (GenericPatch subPatch : subPatches)
			{
				if (subPatch.getVersion() != null) {
					version = subPatch.getVersion();
					break;
				}
			}
		}
		else {
			version = patch.getVersion();
		}

		return version;

	}


}
