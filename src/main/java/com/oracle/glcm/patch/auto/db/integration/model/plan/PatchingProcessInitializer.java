/*
 * Prepares the shared PatchPlanner singleton before planning. processInit marks the planner as not
 * standalone and registers a new DB integration factory. It builds base properties from the
 * command and options, records the rootcrs temp-location system property and stores the collected
 * patch packages. Last, it passes the factory's host comparator to the HostComparatorCreator
 * singleton. setCommonProperty separately adds the inventory pointer location to the properties
 * already in the planner environment. All state lives in those singletons; this class keeps none
 * between calls.
 */
package com.oracle.glcm.patch.auto.db.integration.model.plan;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanAccessOptParamKeys;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanEnv;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.patch.PatchCollectionException;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.patch.PatchInformationInitializer;
import com.oracle.glcm.patch.auto.db.product.GILogger;
import com.oracle.glcm.patch.auto.db.product.intg.DBPatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.session.PatchInfo;

import dbmodel.common.Host;

import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.HostComparatorCreator;
import oracle.opatch.system.db.automation.jaxb.DeploymentSubType;

/**
 * Initializer of the patching process. Fetches the values from the patch info,
 * command-line options and populates the properties.
 * 
 */
public class PatchingProcessInitializer {

	private final static Logger _log = Logger.getLogger(PatchingProcessInitializer.class
			.getName());

	/**
	 * If patch collection fails, the method throws after the factory and properties are already
	 * set on the planner.
	 */
	public void processInit(PatchInfo patchInfo,
			OPatchAutoCommand command, boolean isNonRolling,
			OPatchAutoOptions options) throws OPatchAutoException {

		if (_log.isLoggable(Level.FINEST)) {
			_log.log(Level.FINEST, "Operation type:" + command.name());
		}

		PatchPlanner oplan = PatchPlanner.getInstance();
		oplan.setRunningStandalone(false);

		PatchPlanEnv env = oplan.getOPlanEnv();
		DBPatchPlanIntgFactory oplanIntgFactory = new DBPatchPlanIntgFactory();
		oplan.setDBPlanInstgFactory(oplanIntgFactory);

		// A non-empty base directory wins over the patch location. For example, base directory B
		// and location L give B, while a null or empty base gives L.
		String patchLocation = StringUtil.isNullOrEmpty(patchInfo
				.getPatchBaseDirectory()) ? patchInfo.getPatchLocation()
				: patchInfo.getPatchBaseDirectory();

		Properties baseProps = getBaseProperties(patchLocation, command,
				isNonRolling, options);
		// Stored in the environment's optional parameters under rootCrsPlTempLoc.
		// System.getProperty yields null when that JVM property is not set.
		PatchPlanner.getInstance()
				.getOPlanEnv()
				.getOptionalParam()
				.put(PatchPlanAccessOptParamKeys.rootCrsPlTempLoc,
						System.getProperty(
								"OPatchauto.ROOTCRS_PL_FILE_TEMP_LOC"));

		env.setProperties(baseProps);

		try {
			PatchPackagesBag patchPackagesBag = PatchInformationInitializer
					.getInstance().createPatch(patchInfo);

			// A null bag leaves the environment's existing bag untouched.
			if (patchPackagesBag != null) {
				env.setPatchesBag(patchPackagesBag);
			}
			
			// Logs the patch ID when no location was found, otherwise the location.
			_log.log(Level.FINER, 
			      StringUtil.isNullOrEmpty(patchLocation) ? "Collected patch for ID =" + patchInfo.getPatchId() 
			                                              : "Collected patch from location =" + patchLocation);
		} catch (PatchCollectionException e) {
			_log.log(Level.WARNING, "Patch Collection failed: " + e.getMessage());
			GILogger.printStackTrace(e);
			// The collection error is logged with its stack trace, then rethrown as the published
			// message with that number, keeping the original as the cause; the host comparator is
			// then not set.
			throw new OPatchAutoException(
					OPatchAutoHelper.getPublishedMessage(Integer
							.toString(72043),
							new Object[] {}), e, new Object[] {});
		}
		// Reached only after patch collection has succeeded.
		setHostComparator(oplanIntgFactory);
	}

	/**
	 * Reads the environment's current properties and adds to them, so when called after
	 * processInit the base properties stay in place. A failing option lookup is treated as absent:
	 * nothing is added, but the properties are still written back, created empty if the
	 * environment had none.
	 */
	public void setCommonProperty(OPatchAutoOptions options, String oracleHome) {
		String invPtrLocation = null;
		try {
			invPtrLocation = options.getOption(
					"inventory.pointer.location").getValue();
		} catch (OPatchAutoException e) {
			invPtrLocation = null;
		}
		Properties properties = PatchPlanner.getInstance().getOPlanEnv()
				.getProperties();
		if (properties == null) {
			properties = new Properties();
		}
		if (invPtrLocation != null) {
			properties.put("invPtrLoc", invPtrLocation);
		}
		PatchPlanner.getInstance().getOPlanEnv().setProperties(properties);
	}

	private void setHostComparator(DBPatchPlanIntgFactory oplanIntgFactory) {
		Comparator<Host> hostComparator = oplanIntgFactory
				.getHostComparator();
		HostComparatorCreator.getInstance().setHostComparator(hostComparator);
	}

	/**
	 * Every result has ExecutionMode OPATCH, ConfigureOCM false, the command name as Operation,
	 * and a rolling or non-rolling autoDeploymentSubType. BundlePatchLocation is set only for a
	 * non-null location. Option lookups may throw OPatchAutoException to the caller.
	 */
	private Properties getBaseProperties(String patchLocation,
			OPatchAutoCommand command, boolean isNonRolling,
			OPatchAutoOptions options) throws OPatchAutoException {

		Properties baseProps = new Properties();

		if (patchLocation != null) {
			baseProps.setProperty("BundlePatchLocation",
					patchLocation);
		}
		baseProps.setProperty("ExecutionMode",
				ExecutionMode.OPATCH.toString());
		baseProps
				.setProperty("ConfigureOCM", "false");
		baseProps.setProperty("Operation",
				command.name());

		// Boolean.parseBoolean returns false for null or for any text other than "true" in any
		// case. So the OCM response file option is read unless analyze is true, and its path is
		// stored only if StringUtil reports it non-empty.
		if (!Boolean.parseBoolean(options.getOption(
				"analyze").getValue())) {
			String ocmrfFile = options.getOption(
					DBProductParameterConstants.OCMRF_KEY.getValue()).getValue();
			if (!StringUtil.isNullOrEmpty(ocmrfFile, true)) {
				baseProps.put("OCMFilePath", ocmrfFile);
			}
		}

		// isNonRolling selects NON_ROLLING_UPGRADE; otherwise ROLLING_UPGRADE is set.
		if (isNonRolling) {
			baseProps.setProperty("autoDeploymentSubType".toString(),
					DeploymentSubType.NON_ROLLING_UPGRADE.toString());
		} else {
			baseProps.setProperty("autoDeploymentSubType".toString(),
					DeploymentSubType.ROLLING_UPGRADE.toString());
		}
		return baseProps;
	}
}
